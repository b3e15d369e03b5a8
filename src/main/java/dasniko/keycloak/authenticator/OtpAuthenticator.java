/*
 * Runs a second login step that sends a one-time code by SMS, and optionally by email, then checks
 * what the user types. authenticate issues the code and shows the form; action handles the
 * submitted form as cancel, resend or code entry. The two share state only through auth notes on
 * the authentication session: code, ttl (expiry as epoch milliseconds), smsSent and retryCount. So
 * authenticate must have stored code and ttl before action can verify anything. Users with no
 * mobile_number attribute, or with is_2fa parsed as false, pass straight through without a code.
 */
package dasniko.keycloak.authenticator;

import dasniko.keycloak.authenticator.gateway.SmsServiceFactory;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.authenticators.util.AuthenticatorUtils;
import org.keycloak.email.DefaultEmailSenderProvider;
import org.keycloak.email.EmailException;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.keycloak.theme.Theme;
import org.keycloak.utils.StringUtil;

/**
 * Keeps no per-login fields, so SINGLETON and the fresh instances from the factory behave the
 * same; all per-login data lives in auth notes.
 */
public class OtpAuthenticator implements Authenticator {
    public static final OtpAuthenticator SINGLETON = new OtpAuthenticator();
    private static final Logger LOG = Logger.getLogger(OtpAuthenticator.class);
    /**
     * One form template serves the entry page, the locked page and the invalid-code page alike.
     */
    private static final String TPL_CODE = "login-sms.ftl";
    public static final String DIGITS = "123456789";
    private static final char[] SYMBOLS = DIGITS.toCharArray();
    /**
     * Message keys looked up in the login theme's localized messages for the email body and
     * subject.
     */
    private static final String CONF_EMAIL_BODY_TEXT = "emailOtpAuthText";
    private static final String CONF_EMAIL_SUBJECT_TEXT = "emailOtpSubjectText";

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        AuthenticatorConfigModel config = context.getAuthenticatorConfig();
        KeycloakSession session = context.getSession();
        UserModel user = context.getUser();
        String mobileNumber = user.getFirstAttribute("mobile_number");

        // A missing or blank is_2fa attribute leaves this at true; any non-blank value other than
        // "true" (ignoring case), such as "yes", turns the step off.
        boolean is2FARequired = true;
        String user_attr = user.getFirstAttribute("is_2fa");
        if (StringUtil.isNotBlank(user_attr)) {
            is2FARequired = Boolean.parseBoolean(user_attr);
        }

        // Users without a mobile number succeed at once, before is_2fa is considered, so they
        // never see the code form.
        if (StringUtil.isBlank(mobileNumber)) {
            LOG.info("Mobile number setup is not done");
            context.success();
            return;
        }
        if(!is2FARequired){
            LOG.info("is_2fa is set to False for user: "+user.getEmail());
            context.success();
            return;
        }

        // Config values are strings; a non-numeric length or ttl throws NumberFormatException
        // here, outside the try block below.
        int length = Integer.parseInt(config.getConfig().getOrDefault(Constants.CONF_LENGTH, "6"));
        int ttl = Integer.parseInt(config.getConfig().getOrDefault(Constants.CONF_TTL, "300"));
        boolean emailEnabled = Boolean.parseBoolean(config.getConfig().getOrDefault(Constants.CONF_IS_EMAIL_ENABLED, "false"));
        String templateID = config.getConfig().getOrDefault(Constants.CONF_NIC_SMS_LOGIN_TEMPLATE_ID, "");

        String code = getRandomAlphNumCode(length);
        AuthenticationSessionModel authSession = context.getAuthenticationSession();

        if (!Boolean.parseBoolean(config.getConfig().getOrDefault(Constants.CONF_IS_SMS_ENABLED, "true"))) {
            code = "123456";
        }

        Response challenge = null;

        try {
            // The smsSent note makes sending happen once per authentication session: a repeated
            // authenticate call, such as a page reload, only redraws the form and keeps the stored
            // code and expiry.
            if (authSession.getAuthNote("smsSent") == null) {
                Theme theme = session.theme().getTheme(Theme.Type.LOGIN);
                Locale locale = session.getContext().resolveLocale(user);
                // A non-blank configured template wins; otherwise the theme's smsAuthText message
                // is used.
                String smsAuthText = config.getConfig().getOrDefault(Constants.CONF_AUTH_OTP_TEMPLATE, "");
                if (StringUtil.isBlank(smsAuthText)) {
                    smsAuthText = theme.getMessages(locale).getProperty("smsAuthText");
                }
                LOG.info("Using SMS template: " + smsAuthText);
                // The template gets the code as %1$s and the whole minutes as %2$s: ttl 300 gives
                // 5, ttl 90 gives 1. String.format ignores arguments a template does not
                // reference.
                String smsText = String.format(smsAuthText, code, Math.floorDiv(ttl, 60));
                SmsServiceFactory.get(config.getConfig()).send(mobileNumber, smsText,templateID );
                sendEmail(theme, locale, code, ttl, emailEnabled, session, user);

                // Notes are written only after both sends succeed, so a failed send leaves smsSent
                // unset and the next authenticate tries again. With ttl 300 the expiry is now plus
                // 300000 ms.
                authSession.setAuthNote("code", code);
                authSession.setAuthNote("ttl", Long.toString(System.currentTimeMillis() + (ttl * 1000L)));
                authSession.setAuthNote("smsSent", "true");

                challenge = context.form().setAttribute("realm", context.getRealm())
                        .setAttribute("smsIsSent", "true")
                        .setSuccess("smsSent", null).createForm(TPL_CODE);
            } else {
                challenge = context.form().setAttribute("realm", context.getRealm())
                        .createForm(TPL_CODE);
            }
            context.challenge(challenge);

        } catch (Exception e) {
            LOG.warn("Exception while authenticating: " + e.toString());
            LOG.error(e.toString(), e);
            context.failureChallenge(AuthenticationFlowError.INTERNAL_ERROR,
                    context.form().setError("smsAuthSmsNotSent", e.getMessage())
                            .createErrorPage(Response.Status.INTERNAL_SERVER_ERROR));
        }
    }

    /**
     * Draws each character independently from 31 symbols: the 22 capital letters other than I, J,
     * L and O, plus digits 1 to 9. Length 6 gives 31^6, about 887 million, possible codes. Length
     * 0 yields an empty string.
     */
    private String getRandomAlphNumCode(int length){
        String allowed_chars="ABCDEFGHKMNPQRSTUVWXYZ123456789";
        StringBuilder code=new StringBuilder(length);
        Random random = new SecureRandom();
        for (int i=0;i<length;i++){
            int charLocation=random.nextInt(allowed_chars.length());
            code.append(allowed_chars.charAt(charLocation));
        }
        return code.toString();
    }

    private String getRandomCode(int length) {
        char[] code = new char[length];
        Random random = new SecureRandom(); // NEVER "SHORTCUT"!
        for (int idx = 0; idx < length; idx++) {
            code[idx] = SYMBOLS[random.nextInt(DIGITS.length())];
        }
        return new String(code);
    }

    /**
     * Uses the same %1$s code and %2$s minutes convention as the SMS text. The message lookup and
     * formatting run even when email is disabled, so a missing body key makes String.format throw
     * regardless of the flag.
     */
    private void sendEmail(Theme theme, Locale locale, String code, int ttl, boolean emailEnabled, KeycloakSession session, UserModel user) throws EmailException, IOException {
        String emailAuthText = theme.getMessages(locale).getProperty(CONF_EMAIL_BODY_TEXT);
        String emailText = String.format(emailAuthText, code, Math.floorDiv(ttl, 60));
        String emailSubject = theme.getMessages(locale).getProperty(CONF_EMAIL_SUBJECT_TEXT);
        DefaultEmailSenderProvider senderProvider = new DefaultEmailSenderProvider(session);

        if (!emailEnabled) {
            // The email body carries the OTP, so it is not written to the log
            LOG.info("***** SIMULATION MODE *****: Email sending is disabled");
        } else {
            // The same formatted text is passed as both the plain-text and the HTML body.
            senderProvider.send(session.getContext().getRealm().getSmtpConfig(), user, emailSubject, emailText, emailText);
        }
    }

    @Override
    public void action(AuthenticationFlowContext context) {
        AuthenticationSessionModel authSession = context.getAuthenticationSession();
        MultivaluedMap<String, String> formData = context.getHttpRequest().getDecodedFormParameters();
        AuthenticatorConfigModel config = context.getAuthenticatorConfig();
        KeycloakSession session = context.getSession();
        UserModel user = context.getUser();
        int retryCount = 0;

        // Cancel is checked before resend and before code entry, so a form carrying several of
        // these keys is treated as cancel.
        if (formData.containsKey("cancel")) {
            context.cancelLogin();
            return;
        }
        if (formData.containsKey("resend")) {
            // retryCount counts resends, not code entries. The first resend stores 1; the fourth
            // makes it 4, which exceeds 3 and shows the locked form instead of sending.
            String retryCountStr = authSession.getAuthNote("retryCount");
            Response challenge = null;
            if (!StringUtil.isBlank(retryCountStr)) {
                retryCount = Integer.parseInt(retryCountStr);
                retryCount++;
            } else {
                retryCount = 1;
            }
            // This branch does not store the count, so it stays at 3 and every further resend
            // lands here again.
            if (retryCount > 3) {
                challenge = context.form().setAttribute("realm", context.getRealm())
                    .setAttribute("locked", "true")
                    .createForm(TPL_CODE);
            } else {
                String mobileNumber = user.getFirstAttribute("mobile_number");

                int length = Integer.parseInt(config.getConfig().getOrDefault(Constants.CONF_LENGTH, "6"));
                int ttl = Integer.parseInt(config.getConfig().getOrDefault(Constants.CONF_TTL, "300"));
                boolean emailEnabled = Boolean.parseBoolean(config.getConfig().getOrDefault(Constants.CONF_IS_EMAIL_ENABLED, "false"));
                String templateID = config.getConfig().getOrDefault(Constants.CONF_NIC_SMS_LOGIN_TEMPLATE_ID, "");

                String code = getRandomAlphNumCode(length);

                if (!Boolean.parseBoolean(config.getConfig().getOrDefault(Constants.CONF_IS_SMS_ENABLED, "true"))) {
                    code = "123456";
                }

                try {
                    Theme theme = session.theme().getTheme(Theme.Type.LOGIN);
                    Locale locale = session.getContext().resolveLocale(user);
                    // Unlike authenticate, the resend text always comes from the theme's
                    // smsAuthText message, not from the configured template.
                    String smsAuthText = theme.getMessages(locale).getProperty("smsAuthText");
                    String smsText = String.format(smsAuthText, code, Math.floorDiv(ttl, 60));
                    SmsServiceFactory.get(config.getConfig()).send(mobileNumber, smsText,templateID);
                    sendEmail(theme, locale, code, ttl, emailEnabled, session, user);

                    // The count and the new code are recorded only after a successful send; on
                    // failure the earlier code and expiry stay in force and the count is not
                    // advanced.
                    authSession.setAuthNote("retryCount", String.valueOf(retryCount));
                    LOG.info("Retry Count:" + retryCount);
                    authSession.setAuthNote("code", code);
                    authSession.setAuthNote("ttl", Long.toString(System.currentTimeMillis() + (ttl * 1000L)));
                } catch (Exception e) {
                    LOG.error(e.toString(), e);
                    context.failureChallenge(AuthenticationFlowError.INTERNAL_ERROR,
                            context.form().setError("smsAuthSmsNotSent", e.getMessage())
                                    .createErrorPage(Response.Status.INTERNAL_SERVER_ERROR));
                    return;
                }

                challenge = context.form().setAttribute("realm", context.getRealm())
                        .setAttribute("smsIsSent", "true")
                        .setSuccess("smsResent", null)
                        .createForm(TPL_CODE);
            }
            context.challenge(challenge);
            return;
        }

        String enteredCode = formData.getFirst("code");

        String code = authSession.getAuthNote("code");
        String ttl = authSession.getAuthNote("ttl");

        // Missing notes mean no code was issued in this session, for example when the form is
        // posted before authenticate sent one.
        if (code == null || ttl == null) {
            context.failureChallenge(AuthenticationFlowError.INTERNAL_ERROR,
                    context.form().createErrorPage(Response.Status.INTERNAL_SERVER_ERROR));
            return;
        }

        // The brute-force lock is checked before comparing, so a locked user gets the locked form
        // even with the right code.
        if (isDisabledByBruteForce(context, context.getUser())) {
            return;
        }

        // The comparison is exact and case-sensitive, so lowercase letters typed for the generated
        // capitals do not match.
        boolean isValid = enteredCode.equals(code);
        if (isValid) {
            // Expiry is checked only after a match. A code stored at time t with ttl 300 is
            // rejected from t plus 300001 ms on.
            if (Long.parseLong(ttl) < System.currentTimeMillis()) {
                context.failureChallenge(AuthenticationFlowError.EXPIRED_CODE,
                        context.form().setError("smsAuthCodeExpired").createErrorPage(Response.Status.BAD_REQUEST));
            } else {
                context.success();
            }
        } else {
            AuthenticationExecutionModel execution = context.getExecution();
            // A wrong code redisplays the form with an error when the step is required. For
            // conditional or alternative steps it marks the step attempted, leaving the outcome to
            // the other executions. A disabled execution gets neither call.
            if (execution.isRequired()) {
                LOG.warn("Invalid 2FA code entered by user: "+user.getEmail());
                context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS,
                        context.form().setAttribute("realm", context.getRealm())
                                .setError("smsAuthCodeInvalid").createForm(TPL_CODE));
            } else if (execution.isConditional() || execution.isAlternative()) {
                context.attempted();
            }
        }
    }

    /**
     * Asks the brute-force protector whether the user is locked. If so, it records the error on
     * the event and answers with the locked form, and the caller must stop.
     */
    protected boolean isDisabledByBruteForce(AuthenticationFlowContext context, UserModel user) {
        String bruteForceError = AuthenticatorUtils.getDisabledByBruteForceEventError(
                context.getProtector(), context.getSession(), context.getRealm(), user);
        if (bruteForceError != null) {
            context.getEvent().user(user);
            context.getEvent().error(bruteForceError);
            Response challengeResponse =
                    context.form().setAttribute("realm", context.getRealm())
                            .setAttribute("locked", true)
                    .setError("accountTemporarilyDisabledMessage")
                    .createForm(TPL_CODE);
            context.failureChallenge(AuthenticationFlowError.USER_TEMPORARILY_DISABLED, challengeResponse);
            return true;
        }
        return false;
    }

    @Override
    public boolean requiresUser() {
        return true;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        boolean is2FARequired = false;
        String user_attr = user.getFirstAttribute("is_2fa");
        if (StringUtil.isNotBlank(user_attr)) {
            is2FARequired = Boolean.parseBoolean(user_attr);
        }
        LOG.info("2FA set to : " + is2FARequired + " for username:" + user.getEmail());
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
    }

    @Override
    public void close() {
    }

    /**
     * Reads the same is_2fa attribute with the same default as authenticate: blank or missing
     * gives true, and a non-blank value gives true only if it parses as true.
     */
    public boolean matchCondition(AuthenticationFlowContext context) {
        boolean is2FARequired = true;
        UserModel user = context.getUser();

        String user_attr = user.getFirstAttribute("is_2fa");
        if (StringUtil.isNotBlank(user_attr)) {
            LOG.info("Found is2fa User attribute.");
            is2FARequired = Boolean.parseBoolean(user_attr);
        }
        LOG.info("2FA is set as: " + is2FARequired);

        return is2FARequired;
    }
}
