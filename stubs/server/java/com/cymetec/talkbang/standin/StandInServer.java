/*
 * Serves in-process imitations of the app's JSON back end over HTTPS and of an object store over
 * plain HTTP, both on the loopback address, with all state held in one instance that reset reseeds
 * from the seed file. Service requests go through handleService, which locks the instance and
 * dispatches by path to sts or service. Session tokens handed out at sign-in gate the other
 * services, and security tokens handed out by sts gate object uploads. Tests read state back as
 * copies through account, orders, applications and object.
 */
package com.cymetec.talkbang.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the TalkBang back end, for runs and tests on this machine only: the JSON
 * services and the STS credential URL (HTTPS on 127.0.0.1:8011) and the OSS object store (plain
 * HTTP, path style, on 127.0.0.1:8012). It is not the real back end; it keeps all state in memory,
 * seeded from standin-seed.json, and reads its TLS key from standin.p12 (CN=127.0.0.1, password
 * "standin"). Both files are looked up in the folder "stubs/server" relative to the working
 * directory, or in the folder named by the system property {@code standin.dir}.
 *
 * <p>Services: POST /&lt;service&gt; with a JSON body; the answer is always HTTP 200 with
 * {"errno": 0, "result": {...}} on success or a nonzero errno otherwise. Every service except
 * login, loginwechat and /sts needs the session token (from login) in the request header "token",
 * else errno 401. Requests that act on a uid other than the session's user get errno 403.
 */
public final class StandInServer {
    public static final int HTTPS_PORT = 8011;
    public static final int OSS_PORT = 8012;

    /** updateteacherinfo refuses (update_result 2) an hourly price above this. */
    static final double MAX_PRICE_HOUR = 300;

    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
    private static final Set<String> SERVICES = Set.of("login", "loginwechat", "search",
            "getuserinfo_byeasemobname", "updateuserinfo", "updateusertype", "applytobeteacher",
            "getteacherinfo", "updateteacherinfo", "getremainder", "getWxOrder", "get_token",
            "validate_tokens");
    /** Services whose body names a uid, which must be the session's user. */
    private static final Set<String> OWN_UID_ONLY = Set.of("updateuserinfo", "applytobeteacher",
            "updateusertype", "updateteacherinfo", "getremainder");
    /** The profile fields that updateuserinfo and applytobeteacher store from user_info_dic. */
    private static final String[] PROFILE_FIELDS = {"nick_name", "nationality", "residency",
            "signature", "avatar", "txt_introduction", "audio_introduction"};
    /** Checked in this order by applytobeteacher; the first empty one is named. */
    private static final String[] REQUIRED_TO_TEACH = {"avatar", "nick_name", "nationality",
            "txt_introduction", "audio_introduction"};
    private static final DateTimeFormatter ISO_UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private static StandInServer running;

    private final Path dir;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, JSONObject> accounts = new TreeMap<>();   // by uid
    private final Map<String, Integer> sessions = new HashMap<>();       // session token -> uid
    private final Map<Integer, JSONObject> msgTokens = new HashMap<>();  // mid -> issued token
    private final Set<String> stsTokens = ConcurrentHashMap.newKeySet();  // also read by the OSS side
    private final List<JSONObject> applications = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();  // "bucket/key" -> bytes
    private int lastMid;

    private HttpsServer https;
    private HttpServer oss;
    private ExecutorService httpsPool, ossPool;

    private StandInServer(Path dir) {
        this.dir = dir;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts the server if it is not running (with freshly seeded state); returns the running one. */
    public static synchronized StandInServer start() {
        if (running != null) return running;
        StandInServer s = new StandInServer(locateDir());
        try {
            s.reset();
            s.open();
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            s.close();
            throw new IllegalStateException("stand-in server could not start: " + e, e);
        }
        running = s;
        return s;
    }

    /** Stops the server if it is running and frees both ports. */
    public static synchronized void stop() {
        StandInServer s = running;
        if (s == null) return;
        running = null;
        s.close();
    }

    private static Path locateDir() {
        String configured = System.getProperty("standin.dir");
        Path d = Paths.get(configured != null ? configured : "stubs/server");
        if (!Files.isRegularFile(d.resolve("standin-seed.json"))) {
            throw new IllegalStateException("stand-in files not found in " + d.toAbsolutePath()
                    + " (run from the project root or set -Dstandin.dir)");
        }
        return d;
    }

    private void open() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(dir.resolve("standin.p12"))) {
            keys.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 32);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handleService);
        https.setExecutor(httpsPool = pool("standin-https"));
        oss = HttpServer.create(new InetSocketAddress(loopback, OSS_PORT), 32);
        oss.createContext("/", this::handleObjectStore);
        oss.setExecutor(ossPool = pool("standin-oss"));
        https.start();
        oss.start();
    }

    private static ExecutorService pool(String name) {
        return Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    private void close() {
        if (https != null) https.stop(0);
        if (oss != null) oss.stop(0);
        if (httpsPool != null) httpsPool.shutdownNow();
        if (ossPool != null) ossPool.shutdownNow();
    }

    // ---------------------------------------------------------------- state, for tests

    /** Reseeds all state from the seed file; drops sessions, tokens, orders, applications, objects. */
    public synchronized void reset() {
        try {
            JSONArray seed = new JSONObject(new String(Files.readAllBytes(dir.resolve("standin-seed.json")),
                    StandardCharsets.UTF_8)).getJSONArray("accounts");
            accounts.clear();
            for (int i = 0; i < seed.length(); i++) {
                JSONObject a = copy(seed.getJSONObject(i));
                a.put("easemob_username", a.getString("username"));
                accounts.put(a.getInt("uid"), a);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad stand-in seed file: " + e, e);
        }
        sessions.clear(); msgTokens.clear(); stsTokens.clear();
        applications.clear(); orders.clear(); objects.clear();
        lastMid = 0;
    }

    /** A copy of that account's current state (seed fields plus easemob_username), or null. */
    public synchronized JSONObject account(String easemobUsername) {
        JSONObject a = byName(easemobUsername);
        return a == null ? null : copy(a);
    }

    /** Copies of the recorded teacher applications: {uid, easemob_username, time}. */
    public synchronized List<JSONObject> applications() {
        return copies(applications);
    }

    /** Copies of the recorded WeChat orders: {uid, type, total_fee, prepay_id, paid}. */
    public synchronized List<JSONObject> orders() {
        return copies(orders);
    }

    /** The stored object's bytes, or null. */
    public synchronized byte[] object(String bucket, String key) {
        byte[] data = objects.get(bucket + "/" + key);
        return data == null ? null : data.clone();
    }

    // ---------------------------------------------------------------- services (HTTPS)

    private void handleService(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(1);
            if (!name.equals("sts") && !SERVICES.contains(name)) {
                send(ex, 404, "text/plain", bytes("no such service: " + name + "\n"));
            } else if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", bytes("use POST\n"));
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String token = ex.getRequestHeaders().getFirst("token");
                JSONObject answer;
                synchronized (this) {
                    answer = name.equals("sts") ? sts() : service(name, body, token);
                }
                send(ex, 200, "application/json", bytes(answer.toString()));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", bytes("stand-in server error: " + e + "\n"));
        } finally {
            ex.close();
        }
    }

    private JSONObject sts() {
        String securityToken = hex(32);
        // Security tokens stay valid here until reset. The Expiration field below is only reported
        // and never enforced, unlike real STS tokens, which stop working once they expire.
        stsTokens.add(securityToken);
        return obj("StatusCode", 200, "AccessKeyId", "STS." + hex(8), "AccessKeySecret", hex(16),
                "SecurityToken", securityToken,
                "Expiration", ISO_UTC.format(Instant.now().plusSeconds(3600)));
    }

    private JSONObject service(String name, String body, String token) throws JSONException {
        JSONObject req;
        try {
            req = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            return err(400);
        }
        if (name.equals("login")) {
            JSONObject a = byName(str(req, "username"));
            boolean ok = a != null && a.getString("password").equals(str(req, "authstring"));
            return ok ? ok(loginResult(a)) : err(1);
        }
        if (name.equals("loginwechat")) {
            String code = str(req, "code");
            for (JSONObject a : accounts.values()) {
                if (!code.isEmpty() && code.equals(a.optString("wechat_code"))) {
                    String authString = hex(16);
                    a.put("authentication_string", authString);
                    return ok(loginResult(a).put("authentication_string", authString));
                }
            }
            return err(1);
        }
        Integer sessionUid = token == null ? null : sessions.get(token);
        JSONObject me = sessionUid == null ? null : accounts.get(sessionUid);
        if (me == null) return err(401);
        int myUid = me.getInt("uid");
        if (OWN_UID_ONLY.contains(name) && req.optInt("uid", -1) != myUid) return err(403);
        switch (name) {
            case "search": {
                int type = req.optInt("type", -1);
                if (type != 1 && type != 2) return err(1);
                int wanted = type == 1 ? 2 : 1;
                String nationality = str(req, "nationality").trim();
                JSONArray found = new JSONArray();
                for (JSONObject a : accounts.values()) {
                    if (a.getInt("user_type") == wanted && (nationality.isEmpty()
                            || nationality.equalsIgnoreCase(a.optString("nationality")))) {
                        found.put(pick(a, "uid", "gender", "nick_name", "avatar", "easemob_username",
                                "nationality", "txt_introduction", "audio_introduction", "signature"));
                    }
                }
                return ok(obj("userInfoArray", found));
            }
            case "getuserinfo_byeasemobname": {
                JSONObject a = byName(str(req, "easemob_username"));
                if (a == null) return err(3);
                return ok(obj("user_type", a.getInt("user_type"), "userInfo", pick(a, "uid", "gender",
                        "nick_name", "avatar", "easemob_username", "nationality", "residency", "signature",
                        "txt_introduction", "audio_introduction", "video_introduction")));
            }
            case "updateuserinfo":
            case "applytobeteacher": {
                JSONObject dic = req.optJSONObject("user_info_dic");
                if (dic != null) {
                    for (String field : PROFILE_FIELDS) {
                        if (dic.has(field)) me.put(field, str(dic, field));
                    }
                }
                if (name.equals("updateuserinfo")) return ok(obj("uid", myUid));
                if (me.getInt("user_type") != 1) {
                    return err(21, obj("msgString", "Only language partners can apply to teach"));
                }
                for (String field : REQUIRED_TO_TEACH) {
                    if (me.optString(field).isEmpty()) {
                        return err(22, obj("msgString", field + " is missing"));
                    }
                }
                applications.add(obj("uid", myUid, "easemob_username", me.getString("easemob_username"),
                        "time", Instant.now().toEpochMilli()));
                return ok(obj("uid", myUid));
            }
            case "updateusertype": {
                int type = req.optInt("user_type", -1);
                if (type < 0 || type > 2) return err(1);
                me.put("user_type", type);
                return ok(obj("uid", myUid, "user_type", type));
            }
            case "getteacherinfo": {
                JSONObject t = accounts.get(req.optInt("teacher_uid", -1));
                if (t == null || t.getInt("user_type") != 2) return err(31);
                return ok(obj("uid", t.getInt("uid"),
                        "qualification_activated", t.optBoolean("qualification_activated", false),
                        "price_hour", num(t, "price_hour"), "price_minute", num(t, "price_minute"),
                        "price_second", num(t, "price_second")));
            }
            case "updateteacherinfo": {
                if (me.getInt("user_type") != 2) return err(31, obj("update_result", 0));
                JSONObject dic = req.optJSONObject("teacher_info_dic");
                double hour = dic == null ? Double.NaN : dic.optDouble("price_hour");
                double minute = dic == null ? Double.NaN : dic.optDouble("price_minute");
                double second = dic == null ? Double.NaN : dic.optDouble("price_second");
                if (!(hour >= 0 && minute >= 0 && second >= 0)) {   // also catches NaN (missing)
                    return err(1, obj("update_result", 0));
                }
                if (hour > MAX_PRICE_HOUR) return ok(obj("update_result", 2));
                me.put("price_hour", hour).put("price_minute", minute).put("price_second", second);
                return ok(obj("update_result", 1));
            }
            case "getremainder":
                return ok(obj("remainder", num(me, "balance")));
            case "getWxOrder": {
                double fee = req.optDouble("total_fee");
                int type = req.optInt("type", -1);
                if (!(fee > 0) || type != 1) return err(1);
                String prepayId = "wx" + hex(16);
                orders.add(obj("uid", myUid, "type", type, "total_fee", req.get("total_fee"),
                        "prepay_id", prepayId, "paid", false));
                return ok(obj("prepay_id", prepayId));
            }
            case "get_token": {
                int mid = ++lastMid;
                int measure = req.optInt("measure", 0);
                String msgToken = hex(16);
                long timeSend = Instant.now().toEpochMilli();
                msgTokens.put(mid, obj("mid", mid, "msg_token", msgToken, "from_uid", myUid,
                        "type", req.optInt("type", 0), "measure", measure));
                return ok(obj("mid", mid, "measure", measure, "time_send", timeSend, "msg_token", msgToken));
            }
            case "validate_tokens": {
                JSONArray list = req.optJSONArray("token_array");
                if (list == null || list.length() == 0) return err(1);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject entry = list.optJSONObject(i);
                    JSONObject issued = entry == null ? null : msgTokens.get(entry.optInt("mid", -1));
                    if (issued == null || !issued.getString("msg_token").equals(str(entry, "token"))) {
                        return err(1);
                    }
                }
                return ok(obj("validated", list.length()));
            }
            default:
                throw new IllegalStateException("unhandled service " + name);
        }
    }

    private JSONObject loginResult(JSONObject a) throws JSONException {
        String sessionToken = hex(16);
        sessions.put(sessionToken, a.getInt("uid"));
        // The login's caller keeps what getString gives, so an empty text field goes out as "", not null.
        JSONObject userInfo = new JSONObject();
        for (String f : new String[] {"gender", "nick_name", "avatar", "nationality", "signature",
                "txt_introduction", "audio_introduction"}) {
            userInfo.put(f, a.has(f) ? a.get(f) : "");
        }
        return obj("auth_token", sessionToken, "easemob_userid", a.getString("easemob_username"),
                "userid", a.getInt("uid"), "user_type", a.getInt("user_type"), "user_info", userInfo);
    }

    // ---------------------------------------------------------------- object store (HTTP)

    private void handleObjectStore(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            ex.getResponseHeaders().set("x-oss-request-id", hex(12));
            if ("PUT".equals(ex.getRequestMethod())) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String securityToken = ex.getRequestHeaders().getFirst("x-oss-security-token");
                String authorization = ex.getRequestHeaders().getFirst("Authorization");
                boolean allowed = securityToken != null && stsTokens.contains(securityToken);
                // Real OSS verifies the signature in Authorization against the access key secret.
                // This stub checks only the "OSS " prefix and that the security token is one it
                // issued, so any signature passes and the AccessKeySecret handed out by sts is
                // never used.
                if (!allowed || authorization == null || !authorization.startsWith("OSS ")) {
                    ossError(ex, 403, "AccessDenied", "a valid x-oss-security-token and OSS authorization are required");
                } else if (bucket.isEmpty() || key.isEmpty()) {
                    ossError(ex, 400, "InvalidObjectName", "path must be /<bucket>/<key>");
                } else {
                    objects.put(bucket + "/" + key, body);
                    ex.getResponseHeaders().set("ETag", md5Hex(body));
                    send(ex, 200, null, new byte[0]);
                }
            } else if ("GET".equals(ex.getRequestMethod())) {
                byte[] data = object(bucket, key);
                if (data == null) {
                    ossError(ex, 404, "NoSuchKey", "The specified key does not exist.");
                } else {
                    ex.getResponseHeaders().set("ETag", md5Hex(data));
                    send(ex, 200, "application/octet-stream", data);
                }
            } else {
                // Real OSS also accepts methods such as DELETE and HEAD on objects. This stub
                // refuses every method other than PUT and GET.
                ossError(ex, 405, "MethodNotAllowed", "only PUT and GET are supported");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", bytes("stand-in server error: " + e + "\n"));
        } finally {
            ex.close();
        }
    }

    private static void ossError(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "application/xml", bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>"
                + code + "</Code><Message>" + message + "</Message><RequestId>"
                + ex.getResponseHeaders().getFirst("x-oss-request-id")
                + "</RequestId><HostId>127.0.0.1</HostId></Error>\n"));
    }

    // ---------------------------------------------------------------- helpers

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private JSONObject byName(String easemobUsername) {
        if (easemobUsername == null) return null;
        for (JSONObject a : accounts.values()) {
            if (a.optString("easemob_username").equalsIgnoreCase(easemobUsername)) return a;
        }
        return null;
    }

    /** The named fields of an account; empty (or absent) strings become JSON null. */
    private static JSONObject pick(JSONObject a, String... fields) {
        JSONObject o = new JSONObject();
        for (String f : fields) {
            Object v = a.opt(f);
            put(o, f, v == null || "".equals(v) ? JSONObject.NULL : v);
        }
        return o;
    }

    /** A request string field; absent or JSON null gives "". */
    private static String str(JSONObject o, String field) {
        return o.isNull(field) ? "" : o.optString(field, "");
    }

    private static Object num(JSONObject o, String field) {
        Object v = o.opt(field);
        return v instanceof Number ? v : 0;
    }

    private static JSONObject ok(JSONObject result) {
        return obj("errno", 0, "result", result);
    }

    private static JSONObject err(int errno) {
        return obj("errno", errno);
    }

    private static JSONObject err(int errno, JSONObject result) {
        return obj("errno", errno, "result", result);
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        return list.stream().map(StandInServer::copy).collect(Collectors.toList());
    }

    /** byteCount random bytes as lower-case hex. */
    private String hex(int byteCount) {
        byte[] b = new byte[byteCount];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Upper-case hex MD5, like the ETag the real OSS gives for a simple upload (without quotes). */
    private static String md5Hex(byte[] data) throws GeneralSecurityException {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Starts the server and prints its addresses; runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        System.out.println("TalkBang stand-in server (files in " + s.dir.toAbsolutePath() + ")");
        System.out.println("  services: https://127.0.0.1:" + HTTPS_PORT + "/<service>  (POST JSON)");
        System.out.println("  STS:      https://127.0.0.1:" + HTTPS_PORT + "/sts");
        System.out.println("  OSS:      http://127.0.0.1:" + OSS_PORT + "/<bucket>/<key>");
        Thread.currentThread().join();
    }
}
