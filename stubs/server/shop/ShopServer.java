// Stand-in for the shop's HTTP server, which can't be had here. It does the real work
// of the calls the app makes (SMS codes, log in, register, token check, upload, update info),
// keeping all data in memory and writing to its log what the real server would send by SMS.
package shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ShopServer {
    static final String ACTION = "web/jzfenxiao/userCenterAction!";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    static class User {
        String tel, userName, appstr, inviteCode;
        volatile int vipLevel;
    }

    /** Settings served by appversion.xml. */
    public volatile String version = "1.0.1", minVersion = "1.0.0", title = "发现新版本";
    public volatile String explain = "修复了一些问题\n提升了稳定性";
    /** What time.jsp serves in place of the clock, when set. */
    public volatile String time;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> channelIds = new CopyOnWriteArrayList<>();
    private final byte[] apk = makeApk();
    private final String seedPhone = "13800000000";
    private HttpServer http;
    private ExecutorService executor;

    public static ShopServer start(int port) throws IOException {
        ShopServer s = new ShopServer();
        User seed = s.newUser("店主", s.seedPhone);
        seed.vipLevel = 1;
        s.users.put(seed.tel, seed);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.executor = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.executor);
        s.http.start();
        log("listening at " + s.basePath());
        log("seed user phone " + seed.tel + ", invite code " + seed.inviteCode);
        return s;
    }

    public String basePath() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); executor.shutdownNow(); }

    public String lastCode(String phone) { return codes.get(phone); }
    public String seedPhone() { return seedPhone; }
    public String seedInviteCode() { return users.get(seedPhone).inviteCode; }
    public List<String> channelIds() { return Collections.unmodifiableList(channelIds); }
    public byte[] uploaded(String path) { return files.get(path); }

    public Map<String, Object> user(String phone) {
        User u = users.get(phone);
        return u == null ? null : Map.of("tel", u.tel, "userName", u.userName, "appstr", u.appstr,
                "vipLevel", u.vipLevel, "inviteCode", u.inviteCode);
    }

    public void setVipLevel(String phone, int level) { users.get(phone).vipLevel = level; }

    static void log(String line) { System.out.println("[shop] " + line); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
            log(ex.getRequestMethod() + " " + path + " " + p.keySet());
            if (path.equals("time.jsp")) {
                send(ex, 200, "text/plain;charset=UTF-8", time != null ? time : LocalDateTime.now().format(TIME));
            } else if (path.equals("appversion.xml")) {
                send(ex, 200, "text/xml;charset=UTF-8", updateXml());
            } else if (path.equals("download/qlmaill.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (path.startsWith("upload/") && files.containsKey(path)) {
                String ct = URLConnection.guessContentTypeFromName(path);
                send(ex, 200, ct == null ? "application/octet-stream" : ct, files.get(path));
            } else if (path.equals("FileUploadServlet")) {
                send(ex, 200, "text/plain;charset=UTF-8", upload(p, type, body));
            } else if (path.startsWith(ACTION) && path.endsWith(".action")) {
                String action = path.substring(ACTION.length(), path.length() - ".action".length());
                Map<String, Object> reply = action(action, p);
                if (reply == null) send(ex, 404, "text/plain;charset=UTF-8", "not found");
                else send(ex, 200, "application/json;charset=UTF-8", gson.toJson(reply));
            } else {
                send(ex, 404, "text/plain;charset=UTF-8", "not found");
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            send(ex, 500, "text/plain;charset=UTF-8", "error");
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> action(String action, Map<String, String> p) {
        String phone = p.get("phone");
        switch (action) {
            case "sendMsgrUser": {
                if (blank(phone)) return reply(false, "请输入手机号", null);
                if ("1".equals(p.get("type")) && !users.containsKey(phone)) return reply(false, "该手机号未注册", null);
                if ("0".equals(p.get("type")) && users.containsKey(phone)) return reply(false, "该手机号已注册", null);
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(phone, code);
                log("SMS to " + phone + ": " + code);
                return reply(true, "发送成功", null);
            }
            case "loginUser": {
                if (blank(phone) || !users.containsKey(phone)) return reply(false, "该手机号未注册", null);
                if (blank(p.get("yzm")) || !codes.remove(phone, p.get("yzm"))) return reply(false, "验证码错误", null);
                return reply(true, "登录成功", users.get(phone));
            }
            case "appRegister": {
                if (blank(phone)) return reply(false, "请输入手机号", null);
                if (blank(p.get("userName"))) return reply(false, "请输入姓名", null);
                if (blank(p.get("yzm")) || !p.get("yzm").equals(codes.get(phone))) return reply(false, "验证码错误", null);
                if (users.containsKey(phone)) return reply(false, "该手机号已注册", null);
                String invite = p.get("inviteCode");
                if (blank(invite) || users.values().stream().noneMatch(u -> u.inviteCode.equalsIgnoreCase(invite.trim())))
                    return reply(false, "邀请码不存在", null);
                if (!codes.remove(phone, p.get("yzm"))) return reply(false, "验证码错误", null);
                User u = newUser(p.get("userName"), phone);
                if (users.putIfAbsent(phone, u) != null) return reply(false, "该手机号已注册", null);
                log("registered " + phone + " (" + u.userName + "), invited by " + invite + ", invite code " + u.inviteCode);
                return reply(true, "注册成功", u);
            }
            case "validateLogin": {
                User u = checkToken(p.get("token_name"), p.get("token"));
                return u == null ? reply(false, "登录超时，请重新登录", null) : reply(true, "", u);
            }
            case "updateBaiduChannelid": {
                channelIds.add(String.valueOf(p.get("channelId")));
                log("channelId " + p.get("channelId"));
                return reply(true, "", null);
            }
            default:
                return null;
        }
    }

    private String upload(Map<String, String> p, String contentType, byte[] body) {
        if (checkToken(p.get("name"), p.get("token")) == null) return "err:登录已失效";
        int b = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || b < 0) return "err:没有文件";
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int headStart = at + delim.length + 2;               // skip the CRLF after the boundary
            int headEnd = indexOf(body, crlf2, headStart);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int f = head.indexOf("filename=\"");
            if (f >= 0) {
                String name = head.substring(f + 10, head.indexOf('"', f + 10));
                if (!name.isEmpty()) {
                    int dot = name.lastIndexOf('.');
                    String ext = dot >= 0 ? name.substring(dot).toLowerCase() : "";
                    String path = "upload/" + UUID.randomUUID().toString().replace("-", "") + ext;
                    int end = next - 2;                          // the CRLF before the next boundary
                    files.put(path, Arrays.copyOfRange(body, headEnd + 4, Math.max(end, headEnd + 4)));
                    log("uploaded " + name + " as " + path + " (" + files.get(path).length + " bytes)");
                    return path;
                }
            }
            at = next;
        }
        return "err:没有文件";
    }

    /** The user whose token is md5hex(minute + md5hex(appstr)) for this minute or the one before, else null. */
    private User checkToken(String phone, String token) {
        User u = phone == null ? null : users.get(phone);
        if (u == null || token == null) return null;
        LocalDateTime now = LocalDateTime.now();
        for (LocalDateTime t : List.of(now, now.minusMinutes(1)))
            if (md5hex(t.format(MINUTE) + md5hex(u.appstr)).equalsIgnoreCase(token.trim())) return u;
        return null;
    }

    public static String md5hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private User newUser(String name, String phone) {
        User u = new User();
        u.userName = name;
        u.tel = phone;
        u.appstr = UUID.randomUUID().toString().replace("-", "");
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        u.inviteCode = sb.toString();
        return u;
    }

    private String updateXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><update><title>" + esc(title) + "</title><explain>"
                + esc(explain) + "</explain><version>" + esc(version) + "</version><min-version>" + esc(minVersion)
                + "</min-version><url>" + esc(basePath() + "download/qlmaill.apk") + "</url></update>";
    }

    private static byte[] makeApk() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("README.txt"));
                zip.write("stand-in update package".getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> reply(boolean success, String msg, Object obj) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success);
        m.put("msg", msg);
        m.put("obj", obj);
        return m;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
