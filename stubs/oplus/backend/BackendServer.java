package oplus.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own server (every https://…example URL the app posts to), which cannot be
 * had here: a JDK HttpsServer on 127.0.0.1:443 keeping users, verification codes, salts, profiles,
 * device tokens, blood requests (a request's donation is its donator and status), reports and the
 * campaigns of campaigns.json in memory, and answering each endpoint from them. The SMS it would
 * send is written to its log. Its key store is the one named by javax.net.ssl.trustStore /
 * trustStorePassword. Endpoints are told apart by the file name of the path, on any host.
 */
@SuppressWarnings("unchecked")
public class BackendServer {
    static final String WAITING = "انتظار", IN_PROGRESS = "جاري التبرع", DONE = "تم التبرع";
    static final String[] REQUEST_FIELDS = {"id", "name", "hospital", "file_number", "bloodType", "status", "donator",
            "province", "region"};
    private static BackendServer running;

    private final SecureRandom random = new SecureRandom();
    /** The AES key (16 ASCII characters) handed out by checkUserActivated. */
    private final String key;
    private final Map<String, String> codes = new HashMap<>(), sentCodes = new HashMap<>(), salts = new HashMap<>();
    private final Map<String, String> devices = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> profiles = new HashMap<>();
    private final Map<String, Map<String, String>> requests = new LinkedHashMap<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final JSONArray campaigns;
    private int nextId = 1;

    /** Starts the server once per class loader and returns the running instance. */
    public static synchronized BackendServer start() {
        if (running == null) {
            try {
                running = new BackendServer();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
        return running;
    }

    public static void main(String[] args) {
        start();
        System.out.println("backend stand-in listening on https://127.0.0.1:443");
    }

    private BackendServer() throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        try (InputStream in = BackendServer.class.getResourceAsStream("campaigns.json")) {
            campaigns = (JSONArray) new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder k = new StringBuilder();
        for (int i = 0; i < 16; i++)
            k.append(letters.charAt(random.nextInt(letters.length())));
        key = k.toString();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    // ---- state readers for tests ----

    /** The last verification code texted to the phone (the SMS stand-in), or null. */
    public static String lastCode(String phone) {
        synchronized (start()) { return running.sentCodes.get(phone); }
    }

    /** The salt the phone's user got at the last confirmed sign-in, or null. */
    public static String salt(String phone) {
        synchronized (start()) { return running.salts.get(phone); }
    }

    /** The AES key checkUserActivated hands out. */
    public static String key() {
        return start().key;
    }

    /** The saved profile (user_name, user_birthdate, province, region, bloodType), or null. */
    public static Map<String, String> profile(String phone) {
        synchronized (start()) { return copy(running.profiles.get(phone)); }
    }

    /** One request (id, phone_number of its owner, name, hospital, file_number, bloodType, province,
     *  region, status, donator), or null. */
    public static Map<String, String> request(String id) {
        synchronized (start()) { return copy(running.requests.get(id)); }
    }

    /** All requests, oldest first. */
    public static List<Map<String, String>> requests() {
        synchronized (start()) {
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> r : running.requests.values())
                list.add(copy(r));
            return list;
        }
    }

    /** All abuse reports (id, reason, phone_number, province, region). */
    public static List<Map<String, String>> reports() {
        synchronized (start()) { return new ArrayList<>(running.reports); }
    }

    /** Registered device tokens and the phone each is registered with ("" when not signed in). */
    public static Map<String, String> devices() {
        synchronized (start()) { return new LinkedHashMap<>(running.devices); }
    }

    private static Map<String, String> copy(Map<String, String> map) {
        return map == null ? null : new LinkedHashMap<>(map);
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            int code = 200;
            byte[] body;
            if (path.startsWith("/media/")) {
                try (InputStream in = BackendServer.class.getResourceAsStream("media/" + name)) {
                    body = in == null ? new byte[0] : in.readAllBytes();
                    code = in == null ? 404 : 200;
                }
                exchange.getResponseHeaders().add("Content-Type", "image/png");
            } else {
                Object reply = answer(name, form(exchange.getRequestBody().readAllBytes()));
                if (reply == null) {
                    code = 403;
                    reply = reply("Refused", "");
                }
                body = ((JSONAware) reply).toJSONString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** Form fields, raw or URL-encoded UTF-8; a '+' in the raw phone number stays a plus. */
    static Map<String, String> form(byte[] bytes) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(bytes, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            String name = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (name.equals("phone_number"))
                value = value.replace("+", "%2B");
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException rawPercent) {
                // a raw value holding a '%' stays as sent
            }
            form.put(name, value);
        }
        return form;
    }

    private static JSONObject reply(String status, String message) {
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        if (!message.isEmpty())
            reply.put("message", message);
        return reply;
    }

    private static JSONObject view(Map<String, String> request) {
        JSONObject view = new JSONObject();
        for (String field : REQUEST_FIELDS)
            view.put(field, request.get(field));
        return view;
    }

    /** The reply to one call, or null when it is refused (the caller's phone and salt don't match). */
    private Object answer(String name, Map<String, String> f) {
        String phone = f.getOrDefault("phone_number", "");
        if (name.equals("verification.php"))
            return verification(phone, f.get("sendOrResend"));
        if (name.equals("confirm_verification.php"))
            return confirm(phone, f.get("verification_code"), f.getOrDefault("device_token", ""));
        // "" is a caller who is not signed in; api_android.php also takes the key checkUserActivated hands out
        String salt = f.getOrDefault("hash_salt", "");
        boolean keyed = name.equals("api_android.php") && salt.equals(key);
        String caller = phone.isEmpty() ? "" : keyed || salt.equals(salts.get(phone)) ? phone : null;
        if (caller == null)
            return null;
        Map<String, String> request = requests.get(f.get("id"));
        switch (name) {
            case "checkUserActivated.php": {
                JSONObject reply = reply("OK", "");
                reply.put("key", key);
                return reply;
            }
            case "api_android.php":
                if (!f.getOrDefault("device_token", "").isEmpty())
                    devices.put(f.get("device_token"), caller);
                return reply("OK", "");
            case "search.php":
            case "myRequests.php": {
                if (name.equals("myRequests.php") && caller.isEmpty())
                    return null;
                JSONArray list = new JSONArray();
                for (Map<String, String> r : requests.values()) {
                    boolean listed = name.equals("search.php")
                            ? Objects.equals(r.get("province"), f.get("province")) && Objects.equals(r.get("region"), f.get("region"))
                              && !r.get("status").equals(DONE)
                            : caller.equals(r.get("donations".equals(f.get("destination")) ? "donator" : "phone_number"));
                    if (listed)
                        list.add(view(r));
                }
                return list;
            }
            case "request_details.php": {
                if (request == null)
                    return reply("NotFound", "الطلب غير موجود");
                JSONObject reply = reply("OK", "");
                reply.put("request", view(request));
                return reply;
            }
            case "campaigns.php": {
                JSONArray list = new JSONArray();
                for (Object c : campaigns) {
                    JSONObject campaign = new JSONObject((Map) c);
                    campaign.remove("images");
                    list.add(campaign);
                }
                JSONObject reply = reply("OK", "");
                reply.put("campaigns", list);
                return reply;
            }
            case "camp_detail.php":
                return campaign(f.get("campaign_id"));
        }
        if (caller.isEmpty())
            return null;
        switch (name) {
            case "getUserInfo.php": {
                if (!profiles.containsKey(caller))
                    return reply("NotFound", "لا توجد معلومات محفوظة");
                JSONObject reply = reply("OK", "");
                reply.putAll(profiles.get(caller));
                return reply;
            }
            case "user_info.php": {
                Map<String, String> profile = new LinkedHashMap<>();
                for (String field : new String[]{"user_name", "user_birthdate", "province", "region", "bloodType"})
                    profile.put(field, f.get(field));
                profiles.put(caller, profile);
                return reply("OK", "تم حفظ المعلومات");
            }
            case "request.php":
                return saveRequest(caller, request, f);
            case "donate.php":
                return donate(caller, request, f.get("current_status"));
            case "donation_comlete_donator.php":
                if (request == null)
                    return reply("NotFound", "الطلب غير موجود");
                if (!request.get("status").equals(IN_PROGRESS) || !caller.equals(request.get("donator")))
                    return reply("NotAllowed", "لا يمكنك إكمال هذا التبرع");
                request.put("status", DONE);
                return reply("OK", "شكرا لك على التبرع");
            case "report.php": {
                if (request == null)
                    return reply("NotFound", "الطلب غير موجود");
                Map<String, String> report = new LinkedHashMap<>();
                for (String field : new String[]{"id", "reason", "phone_number", "province", "region"})
                    report.put(field, f.get(field));
                reports.add(report);
                return reply("OK", "تم إرسال البلاغ، شكرا لك");
            }
        }
        return reply("NotFound", "");
    }

    private JSONObject verification(String phone, String sendOrResend) {
        if (!phone.matches("\\+?[0-9]{9,15}") || !("send".equals(sendOrResend) || "resend".equals(sendOrResend)))
            return reply("Error", "الرجاء التأكد من رقم الجوال");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        sentCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return reply("OK", "تم إرسال رمز التفعيل");
    }

    private JSONObject confirm(String phone, String code, String deviceToken) {
        if (code == null || !code.equals(codes.get(phone)))
            return reply("Error", "رمز التفعيل غير صحيح");
        codes.remove(phone);
        StringBuilder salt = new StringBuilder();
        for (int i = 0; i < 16; i++)
            salt.append(String.format("%02x", random.nextInt(256)));
        salts.put(phone, salt.toString());
        if (!deviceToken.isEmpty())
            devices.put(deviceToken, phone);
        JSONObject reply = reply("OK", "");
        reply.put("hash_salt", salt.toString());
        return reply;
    }

    private JSONObject saveRequest(String caller, Map<String, String> request, Map<String, String> f) {
        String id;
        if ("Send".equals(f.get("request"))) {
            id = Integer.toString(nextId++);
            request = new LinkedHashMap<>();
            request.put("id", id);
            request.put("phone_number", caller);
            request.put("status", WAITING);
            request.put("donator", "");
            requests.put(id, request);
        } else if ("Update".equals(f.get("request"))) {
            if (request == null || !caller.equals(request.get("phone_number")))
                return reply("خطأ", "لا يمكنك تعديل هذا الطلب");
            if (request.get("status").equals(DONE))
                return reply("خطأ", "تم التبرع لهذا الطلب");
            id = request.get("id");
            String status = f.getOrDefault("status", "");
            if (status.equals(WAITING) || status.equals(IN_PROGRESS) || status.equals(DONE))
                request.put("status", status);
        } else {
            return reply("خطأ", "طلب غير معروف");
        }
        for (String field : new String[]{"name", "hospital", "file_number", "bloodType", "province", "region"})
            request.put(field, f.get(field));
        JSONObject reply = reply("تم", "Send".equals(f.get("request")) ? "تم إرسال الطلب" : "تم تحديث الطلب");
        reply.put("id", id);
        return reply;
    }

    private JSONObject donate(String caller, Map<String, String> request, String currentStatus) {
        if (request == null)
            return reply("NotFound", "الطلب غير موجود");
        if ("تبرع".equals(currentStatus)) {
            if (!request.get("status").equals(WAITING))
                return reply("NotAllowed", "هذا الطلب محجوز لمتبرع آخر");
            request.put("status", IN_PROGRESS);
            request.put("donator", caller);
            return reply("Allowed", "شكرا لك، تم تسجيل تبرعك");
        }
        if (!request.get("status").equals(IN_PROGRESS) || !caller.equals(request.get("donator")))
            return reply("NotAllowed", "لا يمكنك إلغاء هذا التبرع");
        request.put("status", WAITING);
        request.put("donator", "");
        return reply("Allowed", "تم إلغاء التبرع");
    }

    private JSONObject campaign(String id) {
        for (Object c : campaigns) {
            JSONObject campaign = (JSONObject) c;
            if (!campaign.get("id").equals(id))
                continue;
            JSONObject reply = reply("OK", "");
            for (String field : new String[]{"id", "title", "description"})
                reply.put(field, campaign.get(field));
            JSONArray images = new JSONArray();
            for (Object i : (JSONArray) campaign.get("images")) {
                JSONObject image = new JSONObject();
                image.put("url", "https://service.example/media/" + ((JSONObject) i).get("file"));
                image.put("caption", ((JSONObject) i).get("caption"));
                images.add(image);
            }
            reply.put("images", images);
            return reply;
        }
        return reply("NotFound", "");
    }
}
