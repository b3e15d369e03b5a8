/*
 * Contract for sending one text to a phone number under a template id.
 */
package dasniko.keycloak.authenticator.gateway;

public interface SmsService {

    void send(String phoneNumber, String text, String templateID);

}
