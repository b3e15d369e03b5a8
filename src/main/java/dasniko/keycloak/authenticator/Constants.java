/*
 * Holds the keys under which the OTP authenticator reads its settings from the authenticator
 * config map, and under which the factory declares them as admin properties.
 */
package dasniko.keycloak.authenticator;

public interface Constants {
	/**
	 * Both flags are read with Boolean.parseBoolean, so any value other than "true" (ignoring
	 * case) counts as false.
	 */
	String CONF_IS_EMAIL_ENABLED = "emailEnabled";
    String CONF_IS_SMS_ENABLED = "smsEnabled";

    String CONF_LENGTH = "length";
    String CONF_TTL = "ttl";

    // SMS Gateway Service Specific
    String CONF_NIC_SMS_SERVICE_ENDPOINT = "smsServiceEndpoint";
    String CONF_NIC_SMS_SERVICE_USER = "smsServiceUser";
    String CONF_NIC_SMS_SERVICE_PWD = "smsServicePassword";
    String CONF_NIC_SMS_SERVICE_ENTITY_ID = "smsServiceEntityid";
    String CONF_NIC_SMS_SIGNATURE = "smsServiceSignature";

    String CONF_NIC_SMS_LOGIN_TEMPLATE_ID = "smsServiceLoginTemplateId";

    String CONF_NIC_SMS_LOG_RESPONSES = "smsServiceLogResponse";

    String CONF_AUTH_OTP_TEMPLATE = "smsLoginTemplate";
    String CONF_FORGOT_OTP_TEMPLATE = "smsForgotTemplate";

    // Email templates
    String CONF_NIC_LOGIN_EMAIL_TEMPLATE = "loginEmailTemplate";
    String CONF_NIC_FORGOT_EMAIL_TEMPLATE = "forgotEmailTemplate";

}
