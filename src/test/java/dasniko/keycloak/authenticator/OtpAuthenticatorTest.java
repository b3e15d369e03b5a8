/*
 * Tests the OTP authenticator against a Keycloak flow context built from Mockito deep stubs, with
 * a local HTTP server on a free port taking the SMS gateway's place and recording every POST body
 * in posts. Auth notes are backed by the notes map, so a test can read the code that authenticate
 * stored, send it back through action via submit, or overwrite the ttl note. setUp rebuilds
 * config, theme messages and the context stubs before each test, while the server and posts are
 * static and shared by the whole class. Tests cover provider registration, SMS and email delivery,
 * simulation mode, skipped users, wrong or expired codes, resend limits, cancel, brute-force
 * lockout, and the NicSmsService encoding and TLS checks.
 */
package dasniko.keycloak.authenticator;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import dasniko.keycloak.authenticator.gateway.NicSmsService;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.core.MultivaluedHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.email.DefaultEmailSenderProvider;
import org.keycloak.email.EmailException;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.AuthenticationExecutionModel.Requirement;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.keycloak.theme.Theme;
import org.mockito.MockedConstruction;

class OtpAuthenticatorTest {
    static HttpServer gateway;
    /**
     * A CopyOnWriteArrayList, because the server thread appends while the test thread reads; setUp
     * clears it since the list is static and outlives each test.
     */
    static final List<String> posts = new CopyOnWriteArrayList<>();
    /**
     * Stores the raw body without URL-decoding, so assertions see values exactly as sent on the
     * wire.
     */
    static final HttpHandler accept = exchange -> {
        posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // The length 8 is the byte count of "Accepted"; a different length would break the
        // exchange.
        exchange.sendResponseHeaders(200, 8);
        exchange.getResponseBody().write("Accepted".getBytes());
        exchange.close();
    };

    final OtpAuthenticator authenticator = new OtpAuthenticator();
    final Map<String, String> config = new HashMap<>();
    final Map<String, String> notes = new HashMap<>();
    final MultivaluedHashMap<String, String> formData = new MultivaluedHashMap<>();
    /**
     * Deep stubs let one when() stub a chain such as context.getAuthenticatorConfig().getConfig(),
     * and every call returns the same nested mock.
     */
    final AuthenticationFlowContext context = mock(AuthenticationFlowContext.class, RETURNS_DEEP_STUBS);
    final KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
    /**
     * RETURNS_SELF makes builder chains on the form provider return this same mock, so
     * verify(forms) sees each call in the chain.
     */
    final LoginFormsProvider forms = mock(LoginFormsProvider.class, RETURNS_SELF);
    final UserModel user = mock(UserModel.class);
    /**
     * The email test verifies send() against this exact map.
     */
    final Map<String, String> smtp = Map.of("host", "localhost");

    @BeforeAll
    static void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, which setUp reads back to build the endpoint
        // URL.
        gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gateway.createContext("/failsafe/HttpLink", accept);
        gateway.start();
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop(0);
    }

    @BeforeEach
    void setUp() throws Exception {
        posts.clear();
        config.put("smsServiceEndpoint", "http://localhost:" + gateway.getAddress().getPort() + "/failsafe/HttpLink?");
        config.put("smsServiceSignature", "ACMESMS");
        config.put("smsServiceLoginTemplateId", "TPL1");
        config.put("smsServiceEntityid", "ENT1");
        config.put("smsEnabled", "true");
        config.put("emailEnabled", "false");
        config.put("ttl", "300");
        Properties messages = new Properties();
        // Loads the project's real English bundle, so the expected email text comes from that
        // file; if the resource is missing, the stream is null and load fails.
        try (InputStream in = getClass().getResourceAsStream("/theme-resources/messages/messages_en.properties")) {
            messages.load(in);
        }
        Theme theme = mock(Theme.class);
        when(theme.getMessages(any(Locale.class))).thenReturn(messages);
        when(session.theme().getTheme(Theme.Type.LOGIN)).thenReturn(theme);
        when(session.getContext().resolveLocale(user)).thenReturn(Locale.ENGLISH);
        when(session.getContext().getRealm().getSmtpConfig()).thenReturn(smtp);
        AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class);
        // These two stubs route auth-note reads and writes to the notes map, so the generated code
        // and the ttl note can be inspected and changed.
        when(authSession.getAuthNote(anyString())).thenAnswer(i -> notes.get(i.getArgument(0)));
        doAnswer(i -> notes.put(i.getArgument(0), i.getArgument(1))).when(authSession).setAuthNote(anyString(), anyString());
        when(context.getAuthenticatorConfig().getConfig()).thenReturn(config);
        when(context.getSession()).thenReturn(session);
        when(context.getUser()).thenReturn(user);
        when(context.getAuthenticationSession()).thenReturn(authSession);
        when(context.getHttpRequest().getDecodedFormParameters()).thenReturn(formData);
        when(context.form()).thenReturn(forms);
        // With the execution required, a wrong code is expected to end in failureChallenge;
        // wrongOrExpiredCodeFails later makes it alternative instead.
        when(context.getExecution().isRequired()).thenReturn(true);
        when(user.getFirstAttribute("mobile_number")).thenReturn("9990001111");
    }

    /**
     * Splits on '&' and on the first '=' of each pair, without decoding; a pair with no '=' makes
     * substring(0, -1) throw.
     */
    private Map<String, String> fields(String post) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : post.split("&")) {
            fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return fields;
    }

    /**
     * Clears the form first, so each call posts exactly one field to action.
     */
    private void submit(String key, String value) {
        formData.clear();
        formData.add(key, value);
        authenticator.action(context);
    }

    @Test
    void providerLoadsThroughServiceLoader() {
        // Provider.type() selects the registered factory without creating the other providers;
        // orElseThrow fails the test if the service registration is missing.
        AuthenticatorFactory factory = ServiceLoader.load(AuthenticatorFactory.class).stream()
                .filter(p -> p.type() == OtpAuthenticatorFactory.class).findFirst().orElseThrow().get();
        assertEquals("otp-authenticator", factory.getId());
        assertInstanceOf(OtpAuthenticator.class, factory.create(session));
    }

    @Test
    void smsLoginSendsCodeAndAcceptsIt() {
        authenticator.authenticate(context);

        assertEquals(1, posts.size());
        Map<String, String> sms = fields(posts.get(0));
        String code = notes.get("code");
        assertEquals("9990001111", sms.get("mnumber"));
        assertTrue(sms.get("message").contains(code));
        assertEquals("ACMESMS", sms.get("signature"));
        assertEquals("TPL1", sms.get("dlt_template_id"));
        assertEquals("ENT1", sms.get("dlt_entity_id"));
        verify(forms).createForm("login-sms.ftl");
        verify(context).challenge(any());

        // Sending back the stored code is expected to complete the flow.
        submit("code", code);
        verify(context).success();
    }

    @Test
    void emailCarriesTheSameCode() throws Exception {
        config.put("emailEnabled", "true");
        try (MockedConstruction<DefaultEmailSenderProvider> senders = mockConstruction(DefaultEmailSenderProvider.class)) {
            authenticator.authenticate(context);
            // "5 minutes" matches the ttl of 300 seconds set in setUp.
            String text = "Your login code is " + notes.get("code") + ". It is valid for 5 minutes.";
            // The same text is expected as both the plain-text body and the HTML body of the email
            // from the first constructed sender.
            verify(senders.constructed().get(0)).send(smtp, user, "Your login code", text, text);
        }
    }

    @Test
    void simulationUsesFixedCodeAndSendsNoSms() {
        // smsEnabled "false" gives the fixed code 123456 and no POST; with the key removed, SMS is
        // used, so a generated code and one POST are expected.
        config.put("smsEnabled", "false");
        authenticator.authenticate(context);
        assertEquals("123456", notes.get("code"));
        assertTrue(posts.isEmpty());

        notes.clear();
        config.remove("smsEnabled");
        authenticator.authenticate(context);
        assertNotEquals("123456", notes.get("code"));
        assertEquals(1, posts.size());
    }

    @Test
    void usersWithoutMobileNumberOrWith2faOffAreSkipped() {
        when(user.getFirstAttribute("mobile_number")).thenReturn(null);
        authenticator.authenticate(context);
        when(user.getFirstAttribute("mobile_number")).thenReturn("9990001111");
        when(user.getFirstAttribute("is_2fa")).thenReturn("false");
        authenticator.authenticate(context);
        // Both the user with no mobile number and the user with is_2fa "false" should pass
        // straight through, hence two success calls and no SMS.
        verify(context, times(2)).success();
        assertTrue(posts.isEmpty());
    }

    @Test
    void wrongOrExpiredCodeFails() {
        authenticator.authenticate(context);
        submit("code", "wrong");
        verify(context).failureChallenge(eq(AuthenticationFlowError.INVALID_CREDENTIALS), any());
        verify(forms).setError("smsAuthCodeInvalid");

        when(context.getExecution().isRequired()).thenReturn(false);
        when(context.getExecution().isAlternative()).thenReturn(true);
        submit("code", "wrong");
        // verify defaults to once, so the earlier INVALID_CREDENTIALS check still holds: the
        // alternative case calls attempted rather than a second failureChallenge.
        verify(context).attempted();

        // Sets the ttl note to one second before now in epoch milliseconds, so the correct code is
        // then expected to be rejected as expired.
        notes.put("ttl", Long.toString(System.currentTimeMillis() - 1000));
        submit("code", notes.get("code"));
        verify(context).failureChallenge(eq(AuthenticationFlowError.EXPIRED_CODE), any());
        verify(context, never()).success();
    }

    @Test
    void resendSendsNewCodeThreeTimesThenLocks() {
        authenticator.authenticate(context);
        // Round i should add one POST, for 1 + i in total; posts.get(i) holds that resend's SMS,
        // whose code must differ from the previous one.
        for (int i = 1; i <= 3; i++) {
            String previous = notes.get("code");
            submit("resend", "");
            assertEquals(i + 1, posts.size());
            assertNotEquals(previous, notes.get("code"));
            assertTrue(fields(posts.get(i)).get("message").contains(notes.get("code")));
        }
        // The null cast to Object[] matches a call that passes no message arguments to the varargs
        // method.
        verify(forms, times(3)).setSuccess("smsResent", (Object[]) null);
        // After three resends there are 4 posts (1 initial + 3); a fourth resend sends nothing and
        // shows the form as locked.
        submit("resend", "");
        assertEquals(4, posts.size());
        verify(forms).setAttribute("locked", "true");
    }

    @Test
    void failedResendShowsOnlyTheError() {
        authenticator.authenticate(context);
        // Email is switched on only after the first send, so the initial code goes out by SMS and
        // only the resend meets the failing sender.
        config.put("emailEnabled", "true");
        try (MockedConstruction<DefaultEmailSenderProvider> senders = mockConstruction(DefaultEmailSenderProvider.class, (sender, c) ->
                doThrow(new EmailException("SMTP down")).when(sender).send(any(), any(UserModel.class), any(), any(), any()))) {
            submit("resend", "");
        }
        verify(context).failureChallenge(eq(AuthenticationFlowError.INTERNAL_ERROR), any());
        verify(forms, never()).setSuccess("smsResent", (Object[]) null);
        // challenge counts once, from the initial authenticate, so the failed resend reports only
        // through failureChallenge and shows no success message.
        verify(context).challenge(any());
    }

    @Test
    void cancelCancelsLogin() {
        submit("cancel", "");
        verify(context).cancelLogin();
    }

    @Test
    void bruteForceLockedUserIsRefused() {
        authenticator.authenticate(context);
        // Lockout is stubbed after the code is issued, so the correct code is refused only because
        // the user is disabled.
        when(context.getRealm().isBruteForceProtected()).thenReturn(true);
        when(context.getProtector().isTemporarilyDisabled(session, context.getRealm(), user)).thenReturn(true);
        submit("code", notes.get("code"));
        verify(context).failureChallenge(eq(AuthenticationFlowError.USER_TEMPORARILY_DISABLED), any());
        verify(context, never()).success();
    }

    @Test
    void nicSmsServiceEscapesTextAndFallsBackToConfiguredTemplate() {
        // Expects %, #, &, $ and + to be percent-escaped while the space is kept, and the blank
        // template id " " to fall back to the configured TPL1.
        new NicSmsService(config).send("9990001111", "a%b#c&d$e f+g", " ");
        Map<String, String> sms = fields(posts.get(0));
        assertEquals("a%25b%23c%26d%24e f%2Bg", sms.get("message"));
        assertEquals("TPL1", sms.get("dlt_template_id"));
    }

    @Test
    void nicSmsServiceChecksTheGatewayCertificateAndHost(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("gateway.p12");
        // keytool writes a self-signed RSA key for CN=localhost; waitFor makes sure the file
        // exists before it is loaded, although the exit code is not checked.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.toString(),
                "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(store.toFile(), "secret".toCharArray()), "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/failsafe/HttpLink", accept);
        https.start();
        config.put("smsServiceEndpoint", "https://localhost:" + https.getAddress().getPort() + "/failsafe/HttpLink?");
        try {
            // The JDK's default trust store does not hold this self-signed certificate, so the
            // send is expected to fail before any body reaches the handler, which is why posts
            // stays empty.
            assertThrows(IllegalStateException.class, () -> new NicSmsService(config).send("9990001111", "code", ""));
        } finally {
            https.stop(0);
        }
        assertTrue(posts.isEmpty());
        // Also checks that sending did not turn off the JDK HttpClient hostname check through this
        // system property.
        assertNotEquals("true", System.getProperty("jdk.internal.httpclient.disableHostnameVerification"));
    }

    @Test
    void matchConditionFollowsIs2fa() {
        // An unstubbed is_2fa returns null, which counts as a match; only "false" turns it off.
        assertTrue(authenticator.matchCondition(context));
        when(user.getFirstAttribute("is_2fa")).thenReturn("false");
        assertFalse(authenticator.matchCondition(context));
    }
}
