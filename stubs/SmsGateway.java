// Stand-in for the SMS gateway that NicSmsService posts to: no SMS leaves this machine.
// It takes the POST at /failsafe/HttpLink, prints one line per SMS and answers "Accepted".
// Run: java stubs/SmsGateway.java [port]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/failsafe/HttpLink", exchange -> {
            Map<String, String> fields = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String number = fields.getOrDefault("mnumber", "");
            String message = fields.getOrDefault("message", "");
            String answer;
            int status;
            if (number.isEmpty() || message.isEmpty()) {
                answer = "Rejected: mnumber and message are required";
                status = 400;
            } else {
                System.out.println("SMS to " + number + " template " + fields.get("dlt_template_id") + ": " + message);
                answer = "Accepted";
                status = 200;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("SMS gateway stand-in on http://localhost:" + port + "/failsafe/HttpLink");
    }
}
