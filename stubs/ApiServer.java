/*
 * Stand-in for the app's server (Pref.qpApiUrl), which can't be had here. A small HTTP server on
 * the JDK's com.sun.net.httpserver that does the four calls the sign-up screens make:
 *   GET  /pincode/?pincode=N      the areas of N as area#taluka#district#state joined by '@'
 *                                 (from pincodes.txt beside this file), or NO
 *   POST /signup_num_verify/      {"Result":"S1"} for a new number, S2 for a registered one
 *   POST /signup_send_otp/        makes and prints a 6-digit OTP (the SMS stand-in), S1; S2 once
 *                                 a number has asked more than three times
 *   POST /signup_confirm_otp/     S1 with a new token "t4" when the OTP is the last one sent (the
 *                                 number is then registered with its password), S2 when it is not
 * Every POST answers S0 when its "api" is below the minimum the server was started with.
 *
 * Run from the project folder: java stubs/ApiServer.java [port, 8080] [minimum api, 1]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    private final HttpServer server;
    private final int minApi;
    private final Map<String, List<String>> areas = new HashMap<>();
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> otpRequests = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The last OTP sent to each number: what the number's phone would get by SMS. */
    public final Map<String, String> otps = new ConcurrentHashMap<>();
    /** The password each registered number signed up with. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();

    public ApiServer(int port, int minApi, Path pincodes) throws IOException {
        this.minApi = minApi;
        for (String line : Files.readAllLines(pincodes, StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t", 2);
            if (parts.length == 2) {
                areas.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pincode/", exchange -> {
            List<String> found = areas.get(form(exchange.getRequestURI().getRawQuery()).get("pincode"));
            send(exchange, found == null ? "NO" : String.join("@", found));
        });
        server.createContext("/signup_num_verify/", post(params ->
                result(registered.contains(params.get("user_id")) ? "S2" : "S1")));
        server.createContext("/signup_send_otp/", post(params -> {
            String user = params.get("user_id");
            if (otpRequests.merge(user, 1, Integer::sum) > 3) {
                return result("S2");
            }
            String otp = String.format("%06d", random.nextInt(1000000));
            otps.put(user, otp);
            System.out.println("SMS to " + user + ": your OTP is " + otp);
            return result("S1");
        }));
        server.createContext("/signup_confirm_otp/", post(params -> {
            String user = params.get("user_id");
            String otp = otps.get(user);
            if (otp == null || !otp.equals(params.get("otp"))) {
                return result("S2");
            }
            otps.remove(user);
            registered.add(user);
            passwords.put(user, params.get("password"));
            return "{\"Result\":\"S1\",\"t4\":\"" + UUID.randomUUID() + "\"}";
        }));
    }

    public ApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    interface Call {
        String answer(Map<String, String> params);
    }

    private HttpHandler post(Call call) {
        return exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = form(body);
            String api = params.getOrDefault("api", "0");
            send(exchange, api.matches("\\d+") && Integer.parseInt(api) >= minApi ? call.answer(params) : result("S0"));
        };
    }

    private static String result(String code) {
        return "{\"Result\":\"" + code + "\"}";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int minApi = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        new ApiServer(port, minApi, Paths.get("stubs", "pincodes.txt")).start();
        System.out.println("Server stand-in listening on localhost:" + port);
    }
}
