<#import "template.ftl" as layout>
<@layout.registrationLayout; section>
    <#if section="header">
        ${msg("smsAuthTitle")}
    <#elseif section="form">
        <form id="kc-sms-code-login-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post">
            <#if locked??>
                <p>${msg("smsAuthLocked")}</p>
            <#else>
                <p>${msg("smsAuthInstruction")}</p>
                <div class="${properties.kcFormGroupClass!}"><div class="${properties.kcInputWrapperClass!}">
                    <label for="code" class="${properties.kcLabelClass!}">${msg("smsAuthLabel")}</label>
                    <input type="text" id="code" name="code" class="${properties.kcInputClass!}" autocomplete="off" autofocus/>
                </div></div>
                <input class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!} ${properties.kcButtonBlockClass!}" type="submit" value="${msg("doSubmit")}"/>
                <input class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!} ${properties.kcButtonBlockClass!}" type="submit" name="resend" value="${msg("smsAuthResend")}"/>
            </#if>
            <input class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!} ${properties.kcButtonBlockClass!}" type="submit" name="cancel" value="${msg("doCancel")}"/>
        </form>
    </#if>
</@layout.registrationLayout>
