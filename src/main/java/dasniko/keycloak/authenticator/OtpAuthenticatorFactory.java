/*
 * Registers the OTP authenticator under the id otp-authenticator and describes its admin settings.
 * The props list declares each config key from Constants with a label, help text, type and
 * default. The values an admin saves come back to the authenticator as the string map it reads
 * with getOrDefault. Each create call returns a fresh OtpAuthenticator, which keeps no per-login
 * state of its own.
 */
package dasniko.keycloak.authenticator;

import java.util.Arrays;
import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

public class OtpAuthenticatorFactory implements AuthenticatorFactory {
    /**
     * These defaults only pre-fill the admin form. When a key is absent, the authenticator applies
     * its own fallbacks, and these can differ: the email flag falls back to false there but is
     * pre-filled as true here.
     */
    private static final List<ProviderConfigProperty> props = Arrays.asList(
            new ProviderConfigProperty(Constants.CONF_LENGTH, "Code length", "The number of digits of the generated code.", "String", 6),
            new ProviderConfigProperty(Constants.CONF_TTL, "Time-to-live", "The time to live in seconds for the code to be valid.", "String", "300"),
            new ProviderConfigProperty(Constants.CONF_NIC_SMS_SERVICE_ENDPOINT, "SMS Service Endpoint", "Acme SMS Service Endpoint to be used.", "String", "https://sms-gateway.example/failsafe/HttpLink?"),
            new ProviderConfigProperty(Constants.CONF_NIC_SMS_SERVICE_USER, "SMS Service User", "Acme SMS Service Endpoint to be used.", "String", "sms.user"),
            new ProviderConfigProperty(Constants.CONF_NIC_SMS_SERVICE_PWD, "SMS Service Password", "Acme SMS Service Endpoint to be used.", "Password", "sms.password"),
            new ProviderConfigProperty(Constants.CONF_NIC_SMS_SERVICE_ENTITY_ID, "SMS Service EntityId", "Acme SMS Service EntityId to be used for sending SMS.", "Text", "entityId"),
            new ProviderConfigProperty(Constants.CONF_NIC_SMS_LOGIN_TEMPLATE_ID, "Login Template Id", "Login SMS Template ID to be used.", "Text", "LOGIN_TEMPLATE_ID_PLACEHOLDER"),
            new ProviderConfigProperty(Constants.CONF_NIC_SMS_SIGNATURE, "SMS Service SSID", "Login SMS Signature to be used.", "Text", "ACMESMS"),
            new ProviderConfigProperty(Constants.CONF_IS_EMAIL_ENABLED, "Enable OTP over Email?", "Enable sending OTP over Email.", "boolean", true),
            new ProviderConfigProperty(Constants.CONF_IS_SMS_ENABLED, "Enable OTP over SMS?", "Enable sending OTP over SMS.", "boolean", true),
            new ProviderConfigProperty(Constants.CONF_NIC_SMS_LOG_RESPONSES, "Log SMS Gateway Responses?", "Enable sending OTP over SMS.", "boolean", true),
            new ProviderConfigProperty(Constants.CONF_AUTH_OTP_TEMPLATE, "Login SMS Template", "Login SMS template content.", "Text", "Dear Sir/Madam, Please use OTP: %1$s to login into the Acme Cloud Service Portal. -Regards, Acme Cloud Support"),
            new ProviderConfigProperty(Constants.CONF_FORGOT_OTP_TEMPLATE, "Forgot SMS Template", "Login SMS template content", "Text", "")
    );

    @Override
    public String getId() {
        // Saved flow executions refer to the factory by this id, so changing it detaches
        // executions that are already configured.
        return "otp-authenticator";
    }

    @Override
    public String getDisplayType() {
        return "Acme - OTP Authentication";
    }

    @Override
    public String getHelpText() {
        return "Validates an OTP sent via SMS and Email to the users mobile phone.";
    }

    @Override
    public String getReferenceCategory() {
        return "otp";
    }

    @Override
    public boolean isConfigurable() {
        // True makes the admin console offer the props list for this execution. authenticate calls
        // getConfig() on the config model without a null check, so an execution needs a saved
        // config.
        return true;
    }

    @Override
    public boolean isUserSetupAllowed() {
        // Users cannot enroll this step themselves; setRequiredActions on the authenticator does
        // nothing.
        return false;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        // When the code is wrong, action re-prompts under required but only marks the step
        // attempted under conditional or alternative.
        return new AuthenticationExecutionModel.Requirement[]{
                AuthenticationExecutionModel.Requirement.REQUIRED,
                AuthenticationExecutionModel.Requirement.ALTERNATIVE,
                AuthenticationExecutionModel.Requirement.DISABLED,
                AuthenticationExecutionModel.Requirement.CONDITIONAL
        };
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return props;
    }

    @Override
    public Authenticator create(KeycloakSession session) {
        // Each session gets a new instance rather than the singleton. Either works, because the
        // authenticator keeps only constant fields.
        return new OtpAuthenticator();
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }

    /**
     * Not used by create above; returns the shared instance for callers that want one.
     */
    public Authenticator getSingleton() {
        return OtpAuthenticator.SINGLETON;
    }
}
