/*
 * Sends SMS messages through an HTTP gateway that takes form-encoded POSTs. The constructor reads
 * all gateway settings once from a config map, and every `send` call uses them. `send` escapes a
 * few reserved characters in the text and falls back to the configured template id when none is
 * given. It then posts the form and logs whether the gateway's reply counts as accepted. A
 * transport or URI failure is logged and rethrown as `IllegalStateException`, while a rejected
 * reply is only logged.
 */
package dasniko.keycloak.authenticator.gateway;

import dasniko.keycloak.authenticator.Constants;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jboss.logging.Logger;
import org.keycloak.utils.StringUtil;

public class NicSmsService implements SmsService {
	private static Logger LOG = Logger.getLogger(NicSmsService.class);

	/**
	 * These defaults stay in effect for any setting whose key is absent from the config map.
	 */
	private String gw_url = "https://smsgw.sms.gov.in/failsafe/HttpLink?";
	private String username = "sms-user";
	private String pass = "CHANGE_ME";
	private String signature = "SENDER";
	private String templateId = "TEMPLATE_ID";
	private String entityId = "ENTITY_ID";
	private boolean logResponse = false;

	/**
	 * Settings are read only here, so a config change needs a new instance.
	 */
	public NicSmsService(Map<String, String> config) {
        this.gw_url = config.getOrDefault(Constants.CONF_NIC_SMS_SERVICE_ENDPOINT, this.gw_url);
		this.username = config.getOrDefault(Constants.CONF_NIC_SMS_SERVICE_USER, this.username);
		this.pass = config.getOrDefault(Constants.CONF_NIC_SMS_SERVICE_PWD, this.pass);
		this.entityId = config.getOrDefault(Constants.CONF_NIC_SMS_SERVICE_ENTITY_ID,this.entityId);
		this.signature = config.getOrDefault(Constants.CONF_NIC_SMS_SIGNATURE, this.signature);
		this.templateId = config.getOrDefault(Constants.CONF_NIC_SMS_LOGIN_TEMPLATE_ID, this.templateId);
		// `parseBoolean` yields true only for "true" in any letter case, so values like "yes" or
		// "1" leave response logging off.
		this.logResponse = Boolean.parseBoolean(config.getOrDefault(Constants.CONF_NIC_SMS_LOG_RESPONSES,"false"));
    }

	static SSLContext insecureContext() {
		TrustManager[] noopTrustManager = new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(java.security.cert.X509Certificate[] xcs, String string)
					throws CertificateException {
			}

			public void checkServerTrusted(java.security.cert.X509Certificate[] xcs, String string)
					throws CertificateException {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		} };
		try {
			SSLContext sc = SSLContext.getInstance("ssl");
			sc.init(null, noopTrustManager, null);
			return sc;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void send(String phoneNumber, String message, String templateID) {
		// '%' is swapped out first so the escapes added below are not encoded twice
		message = message.replace("%", "~~~~~");
		message = message.replace("#", "%23");
		message = message.replace("&", "%26");
		message = message.replace("$", "%24");
		message = message.replace("+", "%2B");
		// The placeholder becomes `%25` only after the other escapes, for example "50% #1" becomes
		// "50~~~~~ #1", then "50~~~~~ %231", then "50%25 %231".
		message = message.replace("~~~~~", "%25");
		
		
		// A null, empty or whitespace-only template id falls back to the configured one.
		if(StringUtil.isBlank(templateID)) {
			templateID = this.templateId;
		}
		
		// The '+' in the phone number is escaped because a raw '+' in a form body decodes as a
		// space. The other fields, apart from the message, are appended without escaping.
		String postData = "username="+username+"&pin="+pass+"&message="+message+"&mnumber="+phoneNumber.replace("+", "%2B")+"&signature="+signature+"&dlt_template_id="+templateID+"&dlt_entity_id="+entityId;
		try {
			Properties properties = System.getProperties();
			properties.setProperty("jdk.internal.httpclient.disableHostnameVerification",
					Boolean.FALSE.toString());
			URI uri = URI.create(gw_url);
			// Each call builds its own client, so no connection state carries over between sends.
			HttpClient client = HttpClient.newBuilder().build();

			HttpRequest request = HttpRequest.newBuilder(uri)
					.POST(HttpRequest.BodyPublishers.ofString(postData))
					.headers("Content-Type", "application/x-www-form-urlencoded").build();
			// This blocks until the whole reply body has been read as a string.
			HttpResponse<String> httpResponse = client.send(request, HttpResponse.BodyHandlers.ofString());
			String response = httpResponse.body();
			if(logResponse) {
				LOG.info("Response Code: "+ httpResponse.statusCode());
				LOG.info("Headers: "+httpResponse.headers());
				LOG.info("Data: "+httpResponse.toString());
				LOG.info("Response from SMS GW: "+response);
			}
			// A blank body or any body containing "Accepted" counts as success. Anything else is
			// only logged and does not throw, so the caller is not told of the rejection.
			if(StringUtil.isBlank(response) || response.contains("Accepted")){
				LOG.info(String.format("SMS Sent: To mobile Number:%s TemplateId:%s GWResponse:%s",phoneNumber,templateID,response));
			}else {
				LOG.error("SMS Gateway did not accept the sms request.");
				LOG.error(String.format("SMS Error: To mobile Number:%s TemplateId:%s GWResponse:%s",phoneNumber,templateID,response));
			}

		} catch (Exception ex) {
			// This also catches a malformed endpoint from `URI.create` and wraps it, along with
			// I/O and interrupt failures.
			LOG.error(String.format("SMS Error: To mobile Number:%s TemplateId:%s GWResponse:%s",phoneNumber,templateID,ex.toString()));
			throw new IllegalStateException("SMS could not be sent", ex);
		}
	}

}
