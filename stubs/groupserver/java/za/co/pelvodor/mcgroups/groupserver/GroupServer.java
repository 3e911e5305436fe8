/* Stand-in for the group's server (the app's own back end is not in this repo): the app's calls
 * (getfeatures, qrcodedata, register, requestotp, verifyotp) on 127.0.0.1 and a free port, keeping what it is sent. */
package za.co.pelvodor.mcgroups.groupserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupServer {
    public record Sms(String mobile, String text) {}
    public record Member(String card, String password) {}

    /** register calls: token, deviceid, card, mobile */
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());
    /** card -> the QR codes recorded for it */
    public final Map<String, List<String>> accumulations = Collections.synchronizedMap(new HashMap<>());
    /** the OTP SMSes "sent" */
    public final List<Sms> outbox = Collections.synchronizedList(new ArrayList<>());
    /** mobile -> member */
    public final Map<String, Member> members = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, String> otps = Collections.synchronizedMap(new HashMap<>());
    private final Path settings;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private HttpServer server;

    /** @param settings JSON file: endpoint name -> that group's feature settings */
    public GroupServer(Path settings) {
        this.settings = settings;
    }

    public GroupServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        // /{endpoint}/api/{call}/{...}
        String[] path = ex.getRequestURI().getPath().split("/");
        Map<String, Object> answer;
        int status = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject sent = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            JsonObject groups = JsonParser.parseString(Files.readString(settings)).getAsJsonObject();
            if (path.length < 4 || !"api".equals(path[2]) || !groups.has(path[1])) {
                status = 404;
                answer = reply("error", "Unknown endpoint or call: " + ex.getRequestURI().getPath());
            } else {
                switch (path[3]) {
                    case "getfeatures":
                        send(ex, 200, groups.get(path[1]).toString());
                        return;
                    case "qrcodedata":
                        answer = accumulate(path.length > 5 ? path[4] : "-", path.length > 5 ? path[5] : "-", text(sent, "qr_code_result"));
                        break;
                    case "register":
                        Map<String, String> registration = new LinkedHashMap<>();
                        for (String key : new String[]{"token", "deviceid", "card", "mobile"}) registration.put(key, text(sent, key));
                        registrations.add(registration);
                        answer = reply("ok", "Device registered");
                        break;
                    case "requestotp":
                        answer = requestOtp(text(sent, "mobile"), text(sent, "appsignature"));
                        break;
                    case "verifyotp":
                        answer = verifyOtp(text(sent, "mobile"), text(sent, "otp"));
                        break;
                    default:
                        status = 404;
                        answer = reply("error", "Unknown call: " + path[3]);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = reply("error", "Bad request: " + e.getMessage());
        }
        send(ex, status, gson.toJson(answer));
    }

    private Map<String, Object> accumulate(String mobile, String card, String code) {
        if (code.isEmpty()) return reply("error", "No QR code was sent");
        List<String> codes = accumulations.computeIfAbsent(card, c -> Collections.synchronizedList(new ArrayList<>()));
        synchronized (codes) {
            if (codes.contains(code)) return reply("error", "QR code " + code + " was already recorded for card " + card);
            codes.add(code);
        }
        return reply("ok", "Accumulation recorded: QR code " + code + " for card " + card + " (mobile " + mobile + ")");
    }

    private Map<String, Object> requestOtp(String mobile, String appSignature) {
        if (mobile.isEmpty()) return reply("error", "A mobile number is required");
        String otp = String.format("%05d", random.nextInt(100000));
        otps.put(mobile, otp);
        outbox.add(new Sms(mobile, "<#> Your McGroups OTP is " + otp + "\n" + appSignature));
        return reply("ok", "OTP sent to " + mobile);
    }

    private Map<String, Object> verifyOtp(String mobile, String otp) {
        if (otp.isEmpty() || !otp.equals(otps.get(mobile))) return reply("error", "The OTP is not valid for " + mobile);
        otps.remove(mobile);
        Member member = members.computeIfAbsent(mobile, m -> new Member(
                String.format("6001%09d", random.nextInt(1_000_000_000)), Long.toString(random.nextLong() >>> 1, 36)));
        Map<String, Object> answer = reply("ok", "Welcome");
        answer.put("card", member.card());
        answer.put("password", member.password());
        return answer;
    }

    private static Map<String, Object> reply(String status, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("message", message);
        return answer;
    }

    private static String text(JsonObject sent, String key) {
        return sent.has(key) && !sent.get(key).isJsonNull() ? sent.get(key).getAsString() : "";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
