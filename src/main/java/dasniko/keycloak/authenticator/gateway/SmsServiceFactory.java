/*
 * Picks the SMS sender for a config map. When the enabled flag is off, it returns a lambda that
 * only logs the would-be message. Otherwise it builds the gateway sender from the same map.
 */
package dasniko.keycloak.authenticator.gateway;

import dasniko.keycloak.authenticator.Constants;

import java.util.Map;

import org.jboss.logging.Logger;

public class SmsServiceFactory {

    private static final Logger LOG = Logger.getLogger(SmsServiceFactory.class);

    public static SmsService get(Map<String, String> config) {
        // A missing key counts as enabled, but any value other than "true" in some letter case
        // switches to simulation.
        if (!Boolean.parseBoolean(config.getOrDefault(Constants.CONF_IS_SMS_ENABLED, "true"))) {
            return (phoneNumber, text, templateID) -> LOG.warn(String.format("***** SIMULATION MODE ***** Would send SMS to %s with text: %s with templateId: %s", phoneNumber, text, templateID));
        }

        return new NicSmsService(config);
    }

}
