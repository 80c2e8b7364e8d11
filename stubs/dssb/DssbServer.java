/*
 * Stand-in for the DSSB web API (which can't be had here): the two calls of MedicalMobile's password reset.
 * Its accounts are the emails it is started with, their passwords and reset codes kept in memory;
 * it "sends" the reset email by printing the link. Run: java stubs/dssb/DssbServer.java <port> <email>...
 */
package dssb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DssbServer {

    private static final String RESET_PATH = "/dssb/resetpwd/";

    private final Map<String, String> passwords = new HashMap<>();

    private final Map<String, String> codes = new HashMap<>(); // open reset code -> account email

    private final String base;

    private final HttpServer server;

    public DssbServer(int port, String... emails) throws IOException {
        for (String email : emails) {
            passwords.put(email, "");
        }
        base = "http://localhost:" + port;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/dssb/forgotpwd", this::forgotPassword);
        server.createContext(RESET_PATH, this::resetPassword);
        server.start();
        System.out.println("DSSB stand-in at " + base + ", accounts " + passwords.keySet());
    }

    public static void main(String[] args) throws IOException {
        new DssbServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String password(String email) {
        return passwords.get(email);
    }

    /** The link of the account's open reset code, or null. */
    public synchronized String resetLink(String email) {
        for (Map.Entry<String, String> open : codes.entrySet()) {
            if (open.getValue().equals(email)) {
                return base + "/dssb/resetpwd?code=" + open.getKey();
            }
        }
        return null;
    }

    private synchronized void forgotPassword(HttpExchange exchange) throws IOException {
        String email = field(exchange, "email");
        if (!passwords.containsKey(email)) {
            answer(exchange, 404, "Please provide email of a registered account");
            return;
        }
        codes.values().removeIf(email::equals);
        codes.put(UUID.randomUUID().toString().replace("-", ""), email);
        System.out.println("Email to " + email + ": reset your password at " + resetLink(email));
        answer(exchange, 200, "Reset email sent");
    }

    private synchronized void resetPassword(HttpExchange exchange) throws IOException {
        String code = exchange.getRequestURI().getPath().substring(RESET_PATH.length());
        String password = field(exchange, "password");
        if (!codes.containsKey(code)) {
            answer(exchange, 404, "Reset link is not valid or was used");
        } else if (password.isEmpty()) {
            answer(exchange, 400, "Password must not be empty");
        } else {
            String email = codes.remove(code);
            passwords.put(email, password);
            System.out.println("Password of " + email + " changed");
            answer(exchange, 200, "Password changed");
        }
    }

    /** A string field of the request's JSON object, with \" \\ and \/ unescaped; "" where it is missing. */
    private static String field(HttpExchange exchange, String name) throws IOException {
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return value.find() ? value.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body = ("{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
