// Stands in for every server the app talks to: the shop API (api/v1..v3, see
// shared/api-contract.md), the SMS gateway JAVASMSUtils sends to (/sms/send), WeChat's OAuth code
// exchange (/sns/oauth2/access_token), the Alibaba OSS upload endpoint (PUT/POST of any object) and
// the image/video/APK host. One in-memory store seeded from data.json next to this class; loopback
// only, on a free port. Plain JDK HttpServer + fastjson.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class ShopServer {
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    private static final List<String> BUCKETS = Collections.singletonList("deyuantang");

    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject db;
    private final ShopApi shop;
    private final OrderApi orders;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private ShopServer(JSONObject db, int port) throws IOException {
        this.db = db;
        this.shop = new ShopApi(db);
        this.orders = new OrderApi(db);
        String v = System.getProperty("shop.version");
        if (v != null && !v.isEmpty()) setVersion(v, 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts on a free loopback port with a fresh copy of the seed data. */
    public static ShopServer start() {
        return start(0);
    }

    public static ShopServer start(int port) {
        try {
            return new ShopServer(loadSeed(), port);
        } catch (IOException e) {
            throw new IllegalStateException("shop server failed to start", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- state for tests (live objects: hold the server's lock, or read right after a call) -----

    /** The whole live store (users, goods, cars, orders, addrs, vouchers, aftersales, evals, ...). */
    public synchronized JSONObject db() {
        return db;
    }

    /** The live user row with this phone, or null. */
    public synchronized JSONObject user(String phone) {
        return shop.userByPhone(phone);
    }

    public synchronized String token(String phone) {
        JSONObject u = user(phone);
        return u == null ? null : u.getString("api_token");
    }

    /** A table's rows owned by the user with this phone (table "cars", "orders", "addrs", ...). */
    public synchronized JSONArray rows(String table, String phone) {
        JSONObject u = user(phone);
        JSONArray out = new JSONArray();
        if (u == null) return out;
        for (JSONObject o : shop.rows(table))
            if (o.getIntValue(o.containsKey("uid") ? "uid" : "user_id") == u.getIntValue("id")) out.add(o);
        return out;
    }

    public JSONArray cart(String phone) {
        return rows("cars", phone);
    }

    public JSONArray orders(String phone) {
        return rows("orders", phone);
    }

    /** Settles the orders of a pay number as a payment notification would. */
    public synchronized boolean pay(String payno) {
        return orders.pay(payno);
    }

    /** The merchant ships an order: state 2 → 3 (group_status 5 → 6). */
    public synchronized boolean ship(int orderId) {
        return orders.ship(orderId);
    }

    /** The merchant moves an after-sale to a status (2 refused, 3 await return, 5 shipped with a waybill, 6, 7 done). */
    public synchronized boolean afterSale(int id, int status) {
        JSONObject s = shop.byId("aftersales", id);
        if (s == null) return false;
        if (status == 5) {
            s.put("seller_courier_company", 1);
            s.put("seller_waybill_number", "SF" + (2000000000L + id));
        }
        orders.setAfter(s, status);
        return true;
    }

    /** Marks an open group as failed (group_status 4) and refunds its paid members. */
    public synchronized void failGroup(int orderId) {
        orders.failGroup(orderId);
    }

    /** When true, alipay/pay and wxpay/pay settle the orders at once (as if the wallet paid). */
    public synchronized void setPayOnRequest(boolean on) {
        orders.payOnRequest = on;
    }

    public synchronized void setVersion(String newVersion, int isForce) {
        JSONObject a = db.getJSONObject("version").getJSONObject("android");
        a.put("new_version", newVersion);
        a.put("is_force", isForce);
    }

    /** Bytes uploaded under this key (e.g. "evaluation_image/x.png"), or null. */
    public byte[] object(String key) {
        return objects.get(key.startsWith("/") ? key : "/" + key);
    }

    /** "METHOD /path?query" of every request so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The last code sent to this phone through /sms/send, or null. */
    public static String lastSms(String phone) {
        return SMS.get(phone);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("shop.port", 0);
        ShopServer s = start(port);
        System.out.println(s.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- seed -----------------------------------------------------------------------------------

    static JSONObject loadSeed() throws IOException {
        byte[] b = null;
        String path = System.getProperty("shop.data");
        if (path != null && !path.isEmpty()) b = Files.readAllBytes(Paths.get(path));
        if (b == null) try (InputStream in = ShopServer.class.getResourceAsStream("data.json")) {
            if (in != null) b = read(in);
        }
        if (b == null) {
            Path p = Paths.get("stubs/server/stubs/server/data.json");
            if (Files.exists(p)) b = Files.readAllBytes(p);
        }
        if (b == null) throw new IOException("stubs/server/data.json not found (resource or -Dshop.data)");
        return JSON.parseObject(new String(b, StandardCharsets.UTF_8), Feature.OrderedField);
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    private void serve(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parseForm(rawQuery);
            byte[] raw = read(ex.getRequestBody());
            requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            if (path.startsWith("/api/")) api(ex, method, path, q, body(ex, raw));
            else if (path.startsWith("/sms/")) sms(ex, q, body(ex, raw));
            else if (path.startsWith("/sns/")) sns(ex, path, q);
            else if (path.startsWith("/admin/")) admin(ex, path, q);
            else files(ex, method, path, q, raw);
        } catch (Throwable t) {
            try {
                json(ex, 500, env("0", "服务器错误: " + t, null));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String path, Map<String, String> q, JSONObject body) throws IOException {
        String[] seg = path.split("/");
        if (seg.length < 5) {
            json(ex, 404, env("0", "接口不存在: " + path, null));
            return;
        }
        String key = seg[2] + "/" + seg[3] + "/" + seg[4];
        Api.Req r = new Api.Req(method, path, q, body);
        int status = 200;
        JSONObject reply;
        try {
            Object res;
            synchronized (this) {
                res = shop.handle(key, r);
                if (res == Api.NONE) res = orders.handle(key, r);
            }
            if (res == Api.NONE) {
                status = 404;
                reply = env("0", "接口不存在: " + path, null);
            } else if (res instanceof Api.Msg) {
                reply = env("1", ((Api.Msg) res).message, ((Api.Msg) res).data);
            } else {
                reply = env("1", "请求成功", res);
            }
        } catch (Api.Fail f) {
            status = f.status;
            reply = env(f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            status = 400;
            reply = env("0", "请求参数错误: " + e, null);
        }
        json(ex, status, reply);
    }

    static JSONObject env(String code, String message, Object data) {
        return Api.obj("code", code, "message", message, "data", data);
    }

    private static void json(HttpExchange ex, int status, Object o) throws IOException {
        String s = JSON.toJSONString(o, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
        send(ex, status, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) ex.getResponseBody().write(body);
    }

    /** The request body as JSON: a JSON object, or form fields. */
    private static JSONObject body(HttpExchange ex, byte[] raw) {
        String s = new String(raw, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JSONObject();
        if (s.startsWith("{")) {
            try {
                return JSON.parseObject(s);
            } catch (RuntimeException e) {
                return new JSONObject();
            }
        }
        return new JSONObject(new LinkedHashMap<>(parseForm(s)));
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            m.put(dec(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : dec(part.substring(eq + 1)));
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- SMS gateway, WeChat OAuth, admin hooks -------------------------------------------------

    private void sms(HttpExchange ex, Map<String, String> q, JSONObject body) throws IOException {
        Map<String, Object> p = new LinkedHashMap<>(q);
        p.putAll(body);
        String phone = str(p, "phone", "mobile", "tel", "to");
        String code = str(p, "code", "captcha", "verify");
        String content = str(p, "content", "msg", "text");
        if (code == null && content != null) {
            Matcher m = Pattern.compile("\\d{4,8}").matcher(content);
            if (m.find()) code = m.group();
        }
        if (phone == null || phone.isEmpty()) {
            json(ex, 200, env("0", "缺少手机号", null));
            return;
        }
        SMS.put(phone, code == null ? "" : code);
        json(ex, 200, env("1", "ok", null));
    }

    private static String str(Map<String, Object> p, String... keys) {
        for (String k : keys) if (p.get(k) != null) return String.valueOf(p.get(k));
        return null;
    }

    private void sns(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String code = q.get("code");
        if (path.startsWith("/sns/userinfo")) {
            String openid = q.getOrDefault("openid", "");
            json(ex, 200, Api.obj("openid", openid, "nickname", "微信用户", "headimgurl", "", "unionid", "union-" + openid));
        } else if (code == null || code.isEmpty()) {
            json(ex, 200, Api.obj("errcode", 40029, "errmsg", "invalid code"));
        } else {
            json(ex, 200, Api.obj("access_token", "ACCESS_" + code, "expires_in", 7200, "refresh_token", "REFRESH_" + code,
                    "openid", "wx-openid-" + code, "scope", "snsapi_userinfo", "unionid", "union-" + code));
        }
    }

    private void admin(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String op = path.substring("/admin/".length());
        Object res;
        switch (op) {
            case "db": res = db(); break;
            case "pay": res = pay(q.getOrDefault("payno", "")); break;
            case "ship": res = ship(Integer.parseInt(q.getOrDefault("oid", "0"))); break;
            case "aftersale": res = afterSale(Integer.parseInt(q.getOrDefault("id", "0")), Integer.parseInt(q.getOrDefault("status", "0"))); break;
            case "failGroup": failGroup(Integer.parseInt(q.getOrDefault("oid", "0"))); res = true; break;
            default: json(ex, 404, env("0", "unknown admin call", null)); return;
        }
        synchronized (this) {
            json(ex, 200, env("1", "ok", res));
        }
    }

    // ---- OSS uploads and static files -----------------------------------------------------------

    /** "/oss/<bucket>/<key>" or "/<bucket>/<key>" → "/<key>"; anything else stays. */
    private static String objectKey(String path) {
        String p = path.startsWith("/oss/") ? path.substring(4) : path;
        String[] seg = p.substring(1).split("/", 2);
        return seg.length == 2 && BUCKETS.contains(seg[0]) ? "/" + seg[1] : p;
    }

    private void files(HttpExchange ex, String method, String path, Map<String, String> q, byte[] raw) throws Exception {
        if (method.equals("PUT") || method.equals("POST")) {
            objects.put(path, raw);
            objects.put(objectKey(path), raw);
            ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(raw)) + "\"");
            ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
            ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(raw)));
            send(ex, 200, null, new byte[0]);
            return;
        }
        byte[] stored = objects.get(path);
        if (stored == null) stored = objects.get(objectKey(path));
        String lower = path.toLowerCase();
        String type = lower.matches(".*\\.(png|jpe?g|gif|webp|bmp)$") ? "image/png"
                : lower.endsWith(".mp4") ? "video/mp4"
                : lower.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        if (stored != null) {
            send(ex, 200, type, stored);
        } else if (type.equals("image/png")) {
            int w = 100, h = 100;
            Matcher m = Pattern.compile("w_(\\d+),h_(\\d+)").matcher(q.getOrDefault("x-oss-process", ""));
            if (m.find()) {
                w = Math.max(1, Math.min(720, Integer.parseInt(m.group(1))));
                h = Math.max(1, Math.min(720, Integer.parseInt(m.group(2))));
            }
            send(ex, 200, type, png(w, h, path.hashCode()));
        } else if (lower.endsWith(".mp4")) {
            send(ex, 200, type, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'});
        } else if (lower.endsWith(".apk")) {
            send(ex, 200, type, "PK\u0005\u0006stand-in apk".getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals("/")) {
            send(ex, 200, "text/plain; charset=utf-8", "shop stand-in server".getBytes(StandardCharsets.UTF_8));
        } else {
            json(ex, 404, env("0", "not found: " + path, null));
        }
    }

    /** A solid-colour RGB PNG whose colour is derived from seed. */
    static byte[] png(int w, int h, int seed) throws IOException {
        byte r = (byte) (0x60 | (seed & 0x9f)), g = (byte) (0x60 | ((seed >> 8) & 0x9f)), b = (byte) (0x60 | ((seed >> 16) & 0x9f));
        byte[] rows = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            rows[i++] = 0;
            for (int x = 0; x < w; x++) {
                rows[i++] = r;
                rows[i++] = g;
                rows[i++] = b;
            }
        }
        Deflater d = new Deflater();
        d.setInput(rows);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{(byte) (w >>> 24), (byte) (w >>> 16), (byte) (w >>> 8), (byte) w,
                (byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    /** CRC-64/ECMA-182 as OSS reports it in x-oss-hash-crc64ecma. */
    static long crc64(byte[] b) {
        long crc = -1L;
        for (byte x : b) {
            crc ^= x & 0xff;
            for (int k = 0; k < 8; k++) crc = (crc >>> 1) ^ (0xC96C5795D7870F42L & -(crc & 1));
        }
        return ~crc;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }
}
