// Stand-in for the app's backend server (its API host on port 3001, its media hosts and the GCM
// push service), which can't be had: written from what the client sends and reads. JDK only,
// state in memory. API over HTTPS, media files, the video-call page and the push queue over HTTP.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The replacement backend: start(apiPort, mediaPort) (0 = a free port) serves the API at
 * apiBase(), files, the call page and the push queue at mediaBase() and gcmBase().
 */
public class LolaServer {

    private static final char[] PASS = "lolapass".toCharArray();
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final int NEAR_LIMIT = 100;
    private static final int TAIL = 50;
    /** The counted packs' product suffixes and sizes. */
    private static final Map<String, Integer> PACK_SIZES = Map.of("five", 5, "ten", 10, "twenty", 20, "fifty", 50,
            "100", 100, "200", 200);
    private static byte[] avatar, avatarM;

    private HttpsServer api;
    private HttpServer media;
    private ExecutorService pool;

    // state, guarded by this
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<String[]> devices = new ArrayList<>();   // {userid, devicetoken}
    private final List<Map<String, Object>> favorites = new ArrayList<>();
    private final List<Map<String, Object>> blocks = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final List<Map<String, Object>> verifications = new ArrayList<>();
    /** The last verification mail sent to each address: the link that verifies the account. */
    public final Map<String, String> mailbox = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> views = new ArrayList<>();  // oldest first
    private final List<Map<String, Object>> purchases = new ArrayList<>();
    private final List<Map<String, Object>> banned = new ArrayList<>();
    private final Map<String, String> rooms = new HashMap<>();         // "low:high" user ids
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> gcm = new HashMap<>();
    private int nextUserId = 1, nextMsgId = 1, nextRecordId = 1;

    private static class User {
        int userid, verified, femverified;
        String username, password, email, uuid;
        Double lat, lng;
        String lastlocationtime, locationname, birthdate, mood, bodytype, height, aboutuser;
        String picturepath, thumbpath, androidVersion, registerdate, verificationnum;
        String userStatus = "active", availabilityStatus = "offline";
        List<String> pics = new ArrayList<>();
    }

    private static class Msg {
        int msgid, fromuserid, touserid, type, replyid, isread, fromuserhas = 1, touserhas = 1;
        long duration;
        String body, msgdate;
        boolean fromDeleted, toDeleted;
    }

    public static LolaServer start(int apiPort, int mediaPort) {
        LolaServer s = new LolaServer();
        try {
            s.open(apiPort, mediaPort);
        } catch (Exception e) {
            s.stop();
            throw new IllegalStateException("LolaServer could not start", e);
        }
        return s;
    }

    private void open(int apiPort, int mediaPort) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("lola.keystore", "stubs/server/lola.p12"))) {
            ks.load(in, PASS);
        }
        // the JDK's own TLS, whatever provider a test run put first
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        synchronized (LolaServer.class) {
            if (avatar == null) {
                avatar = jpeg(0xE8A0BF);
                avatarM = jpeg(0x8FA3BF);
            }
        }
        files.put("defaultAvatar.jpeg", avatar);
        files.put("defaultAvatarM.jpeg", avatarM);

        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lola-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress lo = InetAddress.getLoopbackAddress();
        api = HttpsServer.create(new InetSocketAddress(lo, apiPort), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/", this::api);
        api.setExecutor(pool);
        media = HttpServer.create(new InetSocketAddress(lo, mediaPort), 0);
        media.createContext("/", this::media);
        media.setExecutor(pool);
        api.start();
        media.start();
    }

    public String apiBase() {
        return "https://127.0.0.1:" + api.getAddress().getPort() + "/api/";
    }

    public String mediaBase() {
        return "http://127.0.0.1:" + media.getAddress().getPort() + "/";
    }

    public String gcmBase() {
        return mediaBase() + "gcm/";
    }

    public void stop() {
        if (api != null)
            api.stop(0);
        if (media != null)
            media.stop(0);
        if (pool != null)
            pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        LolaServer s = start(Integer.getInteger("lola.port", 3001), Integer.getInteger("lola.mediaport", 3000));
        System.out.println("lola.api=" + s.apiBase());
        System.out.println("lola.media=" + s.mediaBase());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void api(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        Object out;
        int status = 200;
        try {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object> body = new LinkedHashMap<>();
            if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                Object parsed = Json.parse(new String(raw, StandardCharsets.UTF_8));
                if (parsed instanceof Map)
                    body = map(parsed);
            }
            synchronized (this) {
                User me = byToken(ex.getRequestHeaders().getFirst("Authorization"));
                out = path.regionMatches(true, 0, "/api/", 0, 5)
                        ? route(ex.getRequestMethod(), path.substring(5), query(ex), body, raw, ct, me) : null;
            }
            if (out == null) {
                status = 404;
                out = failure(404, "no such route or record: " + path);
            }
        } catch (Exception e) {
            status = 500;
            out = failure(500, String.valueOf(e));
        }
        send(ex, status, Json.write(out).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private void media(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equalsIgnoreCase("/livestream")) {
            String room = query(ex).getOrDefault("roomID", "");
            room = room.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\"><title>Lola video call</title></head>"
                    + "<body style=\"margin:0;background:#222;color:#fff;font-family:sans-serif\">"
                    + "<video id=\"remote\" autoplay playsinline style=\"width:100%\"></video>"
                    + "<video id=\"local\" autoplay playsinline muted style=\"width:30%\"></video>"
                    + "<p id=\"room\" data-room=\"" + room + "\">Video call, room " + room + "</p></body></html>";
            send(ex, 200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            return;
        }
        if (path.startsWith("/verify/")) {
            String[] parts = path.split("/");
            String page = "This link is not valid.";
            synchronized (this) {
                User u = parts.length == 4 ? users.get(num(parts[2])) : null;
                if (u != null && parts[3].equals(u.verificationnum)) {
                    u.verified = 1;
                    page = "Your email is verified.";
                }
            }
            send(ex, 200, page.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
            return;
        }
        if (path.startsWith("/gcm/")) {
            List<Map<String, Object>> queued;
            synchronized (this) {
                // A fetch removes and returns the whole queue for that token, so each push is read
                // once; GCM instead delivers pushes to the device itself, with no fetch.
                queued = gcm.remove(path.substring(5));
            }
            Object out = queued == null ? new ArrayList<>() : queued;
            send(ex, 200, Json.write(out).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            return;
        }
        byte[] file;
        synchronized (this) {
            file = files.get(path.substring(1));
        }
        if (file == null) {
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        String type = "application/octet-stream";
        if (file.length > 3 && file[0] == (byte) 0x89 && file[1] == 'P')
            type = "image/png";
        else if (file.length > 2 && file[0] == (byte) 0xFF && file[1] == (byte) 0xD8)
            type = "image/jpeg";
        send(ex, 200, file, type);
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] jpeg(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- routes

    private Object route(String method, String path, Map<String, String> q, Map<String, Object> b,
                         byte[] raw, String contentType, User me) {
        String r = path.toLowerCase(Locale.ROOT);
        while (r.endsWith("/"))
            r = r.substring(0, r.length() - 1);
        switch (r) {
            case "userslolas/login": return login(b);
            case "userslolas/signup": return signup(b);
            case "userslolas/sendverificationemail": return sendVerification(b, me);
            case "userdevices": return addDevice(b, me);
            case "userslolas/requestpasswordreset": return passwordReset(b);
            case "userslolas/changepassword": return changePassword(b, me);
            case "userslolas/updatelocation": return updateLocation(b, me);
            case "bannedusers": return ban(b);
            case "userslolas/nearby":
            case "userslolas/nearbywithdistance": return nearby(q);
            case "userslolas/nearbywithusername": return nearbyWithUserName(q);
            case "userslolas/usersinmaprect": return usersInMapRect(b, me);
            case "userslolas/usersnearpoint": return usersNearPoint(b, me);
            case "userslolas/profileinfo": return profileInfo(b, me);
            case "userslolas/getuserbyid": return getUserById(b);
            case "containers/lolafilesbucket/upload": return upload(raw, contentType, me);
            case "userspics/findpicsofuser": return findPics(b);
            case "pictures/pictureexists": return pictureExists(b);
            case "userspics/deletepicsofuser": return deletePic(b);
            case "verifiedusers": return verify(b);
            case "favorites": return favorite(b);
            case "favorites/unfavorite": return unfavorite(b);
            case "favorites/getfavoritedusers": return favoritedUsers(q);
            case "reports": return report(b);
            case "blockedusers": return block(b);
            case "blockedusers/deleterecord": return unblock(b);
            case "blockedusers/getblocked": return blockedIds(b, true);
            case "blockedusers/isblocked": return blockedIds(b, false);
            case "messages": return sendMessage(b);
            case "messages/latestchats": return latestChats(me);
            case "messages/getconversationsbyid": return messagesSince(b);
            case "messages/conversationtails": return conversationTails(me);
            case "messages/getolder": return olderMessages(b, me);
            case "messages/markconversationread": return markRead(b, me);
            case "messages/updateconversations": return deleteConversation(b);
            case "messages/deleteforuser": return deleteMessage(b, me);
            case "viewprofiles/updateviewdate": return recordView(b);
            case "viewprofiles/getviewsordered": return viewsOf(b);
            case "lolapurchases": return addPurchase(b);
            case "lolapurchases/getbyimeianduserid": return purchasesOf(q);
            case "lolapurchases/update": return updatePurchases(q, b);
            case "lolapurchases/updatestatus": return updatePurchaseStatus(b);
            case "userslolas/notifyuserforcall": return notifyForCall(b, me);
            default:
        }
        if (r.startsWith("containers/lolafilesbucket/files/"))
            return fileInfo(path.substring("containers/lolafilesbucket/files/".length()));
        if (r.matches("userslolas/\\d+")) {
            User u = users.get(Integer.parseInt(r.substring(11)));
            if (u == null)
                return null;
            if (!method.equals("GET"))
                updateUser(u, b);
            return userJson(u);
        }
        return null;
    }

    // ---------------------------------------------------------------- account

    private Object login(Map<String, Object> b) {
        String name = str(b.get("inputusername"));
        String password = str(b.get("inputpassword"));
        User u = null;
        for (User c : users.values())
            if (name != null && (name.trim().equalsIgnoreCase(c.username) || name.trim().equalsIgnoreCase(c.email)))
                u = c;
        // a deactivated account answers like an unknown one
        if (u == null || password == null || !password.equals(u.password) || "inactive".equals(u.userStatus))
            return obj("status", "notfound");
        if ("banned".equals(u.userStatus) || isBanned(u.email))
            return obj("status", "banned");
        u.androidVersion = str(b.get("androidVersion"));
        u.availabilityStatus = "online";
        Map<String, Object> user = userJson(u);
        user.put("uuid", u.uuid);
        user.put("email", u.email);
        user.put("verified", u.verified);
        List<Object> devs = new ArrayList<>();
        for (String[] d : devices)
            if (d[0].equals(String.valueOf(u.userid)))
                devs.add(obj("devicetoken", d[1]));
        return obj("users", user, "devices", devs);
    }

    private Object signup(Map<String, Object> b) {
        String name = str(b.get("username"));
        String email = str(b.get("email"));
        for (User c : users.values()) {
            if (c.username.equalsIgnoreCase(name))
                return obj("msg", "Username already exists");
            if (c.email != null && c.email.equalsIgnoreCase(email))
                return obj("msg", "Email already exists");
        }
        User u = new User();
        u.userid = nextUserId++;
        u.username = name;
        u.password = str(b.get("password"));
        u.email = email;
        u.uuid = UUID.randomUUID().toString();
        setLocation(u, str(b.get("lastlocation")));
        u.registerdate = str(b.get("registerdate"));
        u.verificationnum = str(b.get("verificationnum"));
        users.put(u.userid, u);
        return obj("userid", u.userid, "uuid", u.uuid);
    }

    private void updateUser(User u, Map<String, Object> b) {
        for (Map.Entry<String, Object> e : b.entrySet()) {
            String v = str(e.getValue());
            switch (e.getKey()) {
                case "birthdate": u.birthdate = v == null ? null : day(v); break;
                case "bodytype": u.bodytype = v; break;
                case "height": u.height = v; break;
                case "mood": u.mood = v; break;
                case "aboutuser": u.aboutuser = v; break;
                case "locationname": u.locationname = v; break;
                case "picturepath": u.picturepath = v; break;
                case "thumbpath": u.thumbpath = v; break;
                case "userStatus": u.userStatus = v; break;
                case "availabilityStatus": u.availabilityStatus = v; break;
                case "androidVersion": u.androidVersion = v; break;
                default:
            }
        }
    }

    private Object sendVerification(Map<String, Object> b, User me) {
        User u = b.containsKey("userid") ? users.get(num(b.get("userid"))) : me;
        if (u == null)
            return null;
        // the mail's link, opened on the media port, verifies the account
        String link = mediaBase() + "verify/" + u.userid + "/" + u.verificationnum;
        mailbox.put(u.email, link);
        System.out.println("mail to " + u.email + ": " + link);
        return obj("userid", u.userid, "verified", u.verified);
    }

    private Object addDevice(Map<String, Object> b, User me) {
        String userid = b.get("userid") != null ? String.valueOf(num(b.get("userid"))) : me == null ? null : String.valueOf(me.userid);
        String token = str(b.get("devicetoken"));
        if (userid == null || token == null)
            return null;
        boolean known = false;
        for (String[] d : devices)
            known |= d[0].equals(userid) && d[1].equals(token);
        if (!known)
            devices.add(new String[]{userid, token});
        return obj("udid", devices.size(), "userid", Integer.valueOf(userid), "devicetoken", token, "type", b.get("type"));
    }

    private Object passwordReset(Map<String, Object> b) {
        String given = str(b.get("email"));
        for (User u : users.values())
            if (given != null && (given.trim().equalsIgnoreCase(u.email) || given.trim().equalsIgnoreCase(u.username)))
                return obj("msg", "a reset link has been sent", "email", u.email);
        return failure(404, "no account for " + given);
    }

    private Object changePassword(Map<String, Object> b, User me) {
        User u = me;
        String id = str(b.get("userid"));
        if (u == null && id != null)
            for (User c : users.values())
                if (id.equals(String.valueOf(c.userid)) || id.equalsIgnoreCase(c.username))
                    u = c;
        if (u == null || u.password == null || !u.password.equals(str(b.get("oldPassword"))))
            return obj("code", 401);
        u.password = str(b.get("newPassword"));
        return obj("code", 100);
    }

    private Object updateLocation(Map<String, Object> b, User me) {
        User u = b.get("userid") != null ? users.get(num(b.get("userid"))) : me;
        if (u == null)
            return null;
        setLocation(u, str(b.get("latitude")) + "," + str(b.get("longitude")));
        u.locationname = str(b.get("locationame"));
        return obj("userid", u.userid, "lastlocation", location(u), "lastlocationtime", u.lastlocationtime,
                "locationname", u.locationname);
    }

    private Object ban(Map<String, Object> b) {
        Map<String, Object> rec = record(b, "banid");
        banned.add(rec);
        for (User u : users.values())
            if (isBanned(u.email))
                u.userStatus = "banned";
        return rec;
    }

    private boolean isBanned(String email) {
        for (Map<String, Object> rec : banned)
            if (email != null && email.equalsIgnoreCase(str(rec.get("banemail"))))
                return true;
        return false;
    }

    // ---------------------------------------------------------------- near users

    private Object nearby(Map<String, String> q) {
        String[] at = q.getOrDefault("location", "0/0").split("/");
        double km = q.containsKey("distance") ? Double.parseDouble(q.get("distance")) : Double.MAX_VALUE;
        return obj("nearbyUsers", near(Double.parseDouble(at[0]), Double.parseDouble(at[1]), intOr(q.get("userid"), 0),
                km, null, NEAR_LIMIT));
    }

    private Object nearbyWithUserName(Map<String, String> q) {
        String[] at = q.getOrDefault("location", "0/0").split("/");
        return obj("nearbyUsersWithUserName", near(Double.parseDouble(at[0]), Double.parseDouble(at[1]),
                intOr(q.get("inputuserid"), 0), Double.MAX_VALUE, q.getOrDefault("userName", ""), NEAR_LIMIT));
    }

    private Object usersNearPoint(Map<String, Object> b, User me) {
        return obj("users", near(dbl(b.get("lat")), dbl(b.get("lng")), me == null ? 0 : me.userid,
                Double.MAX_VALUE, null, NEAR_LIMIT));
    }

    private Object usersInMapRect(Map<String, Object> b, User me) {
        double latMin = dbl(b.get("latMin")), latMax = dbl(b.get("latMax"));
        double lngMin = dbl(b.get("lngMin")), lngMax = dbl(b.get("lngMax"));
        int limit = b.get("limit") == null ? 500 : num(b.get("limit"));
        List<Object> out = new ArrayList<>();
        for (User u : users.values()) {
            if (out.size() >= limit)
                break;
            if (!shown(u) || (me != null && u.userid == me.userid) || u.lat < latMin || u.lat > latMax)
                continue;
            // a rectangle across the antimeridian has lngMin > lngMax
            boolean inLng = lngMin <= lngMax ? u.lng >= lngMin && u.lng <= lngMax : u.lng >= lngMin || u.lng <= lngMax;
            if (inLng)
                out.add(userJson(u));
        }
        return obj("users", out);
    }

    /** Active users with a place (0,0 means hidden), nearest first. */
    private List<Object> near(double lat, double lng, int exclude, double maxKm, String nameLike, int limit) {
        List<User> found = new ArrayList<>();
        for (User u : users.values())
            if (shown(u) && u.userid != exclude && km(lat, lng, u.lat, u.lng) <= maxKm
                    && (nameLike == null || u.username.toLowerCase(Locale.ROOT).contains(nameLike.toLowerCase(Locale.ROOT))))
                found.add(u);
        found.sort(Comparator.comparingDouble(u -> km(lat, lng, u.lat, u.lng)));
        List<Object> out = new ArrayList<>();
        for (User u : found.subList(0, Math.min(limit, found.size())))
            out.add(userJson(u));
        return out;
    }

    private static boolean shown(User u) {
        return "active".equals(u.userStatus) && u.lat != null && !(u.lat == 0 && u.lng == 0);
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- profiles and pictures

    private Object profileInfo(Map<String, Object> b, User me) {
        User u = users.get(num(b.get("userid")));
        if (u == null)
            return null;
        if (me != null && me.userid != u.userid)
            view(me.userid, u.userid);
        return obj("user", userJson(u),
                "favorite", me != null && find(favorites, me.userid, u.userid) != null,
                "blocked", me != null && find(blocks, me.userid, u.userid) != null,
                "pics", picsOf(u));
    }

    private Object getUserById(Map<String, Object> b) {
        User u = users.get(num(b.get("userid")));
        return u == null ? obj("msg", "not found") : obj("user", userJson(u));
    }

    /** Full-size pictures, the profile picture first. */
    private static List<Object> picsOf(User u) {
        List<Object> pics = new ArrayList<>();
        if (u.picturepath != null)
            pics.add(u.picturepath);
        for (String p : u.pics)
            if (!p.equals(u.picturepath))
                pics.add(p);
        return pics;
    }

    private Object upload(byte[] raw, String contentType, User me) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find())
            return failure(400, "not multipart");
        String all = new String(raw, StandardCharsets.ISO_8859_1);   // one char per byte
        String delim = "--" + bm.group(1);
        Map<String, Object> fileParts = new LinkedHashMap<>(), fields = new LinkedHashMap<>();
        List<String[]> stored = new ArrayList<>();   // {field, name}
        int i = all.indexOf(delim);
        while (i >= 0 && !all.startsWith("--", i + delim.length())) {
            int headStart = all.indexOf("\r\n", i) + 2;
            int headEnd = all.indexOf("\r\n\r\n", headStart);
            int next = all.indexOf("\r\n" + delim, headEnd + 4);
            if (headEnd < 0 || next < 0)
                break;
            String head = all.substring(headStart, headEnd);
            byte[] content = Arrays.copyOfRange(raw, headEnd + 4, next);
            String field = header(head, "(?:^|[;\\s])name=\"([^\"]*)\"");
            String filename = header(head, "filename=\"([^\"]*)\"");
            if (filename == null) {
                list(fields, field).add(new String(content, StandardCharsets.UTF_8));
            } else {
                String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
                files.put(name, content);
                stored.add(new String[]{field, name});
                String type = header(head, "(?i)content-type:\\s*(\\S+)");
                list(fileParts, field).add(obj("container", "lolafilesbucket", "name", name,
                        "type", type == null ? "application/octet-stream" : type, "size", content.length));
            }
            i = next + 2;
        }
        Object id = fields.containsKey("userid") ? ((List<?>) fields.get("userid")).get(0) : null;
        User owner = id != null ? users.get(num(id)) : me;
        if (owner != null)
            for (String[] s : stored) {
                boolean profile = "prof".equalsIgnoreCase(s[0]) || "extraPictures".equalsIgnoreCase(s[0]);
                if (!profile || s[1].contains("_thumb"))
                    continue;
                if (!owner.pics.contains(s[1]))
                    owner.pics.add(s[1]);
                // the sign-up upload gives the first profile picture; its thumbnail comes next
                if ("prof".equalsIgnoreCase(s[0]) && owner.picturepath == null) {
                    owner.picturepath = s[1];
                    owner.thumbpath = thumbOf(s[1]);
                }
            }
        return obj("result", obj("files", fileParts, "fields", fields));
    }

    private static String header(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        return (List<Object>) m.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static String thumbOf(String picture) {
        return picture.endsWith("_prof.jpg") ? picture.substring(0, picture.length() - 9) + "_thumb.jpg" : picture;
    }

    private Object findPics(Map<String, Object> b) {
        User u = users.get(num(b.get("inputuserid")));
        List<Object> pics = u == null ? new ArrayList<>() : picsOf(u);
        return obj("result", pics.isEmpty() ? (Object) 0 : pics);
    }

    private Object pictureExists(Map<String, Object> b) {
        String name = str(b.get("picturepath"));
        boolean exists = files.containsKey(name);
        for (User u : users.values())
            exists |= u.pics.contains(name);
        return exists ? obj("exists", true, "picturepath", name) : new ArrayList<>();
    }

    private Object deletePic(Map<String, Object> b) {
        String name = str(b.get("pictodelete"));
        int count = files.remove(name) != null ? 1 : 0;
        for (User u : users.values())
            if (u.pics.remove(name))
                count = 1;
        return obj("count", count);
    }

    private Object fileInfo(String name) {
        byte[] f = files.get(name);
        return f == null ? null : obj("container", "lolafilesbucket", "name", name, "size", f.length);
    }

    private Object verify(Map<String, Object> b) {
        Map<String, Object> rec = record(b, "verid");
        verifications.add(rec);
        User u = users.get(num(b.get("verifieduserid")));
        if (u != null)
            u.femverified = 1;
        return rec;
    }

    // ---------------------------------------------------------------- favourites, blocks, reports

    private Object favorite(Map<String, Object> b) {
        Map<String, Object> old = find(favorites, num(b.get("fromuserid")), num(b.get("touserid")));
        if (old != null)
            return old;
        Map<String, Object> rec = record(b, "favid");
        favorites.add(rec);
        return rec;
    }

    private Object unfavorite(Map<String, Object> b) {
        Map<String, Object> rec = find(favorites, num(b.get("curruser")), num(b.get("notfaveduser")));
        return obj("count", rec != null && favorites.remove(rec) ? 1 : 0);
    }

    private Object favoritedUsers(Map<String, String> q) {
        int me = intOr(q.get("userId"), 0);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : favorites) {
            User u = num(f.get("fromuserid")) == me ? users.get(num(f.get("touserid"))) : null;
            if (u != null) {
                Map<String, Object> uj = userJson(u);
                uj.put("isfavorite", true);
                out.add(uj);
            }
        }
        return out.isEmpty() ? obj() : obj("usersToReturn", out);
    }

    private Object report(Map<String, Object> b) {
        Map<String, Object> rec = record(b, "rid");
        reports.add(rec);
        return rec;
    }

    private Object block(Map<String, Object> b) {
        int from = num(b.get("fromuserid")), to = num(b.get("touserid"));
        Map<String, Object> rec = find(blocks, from, to);
        if (rec == null) {
            rec = record(b, "bid");
            blocks.add(rec);
        }
        push(to, obj("action", "block", "foruserid", String.valueOf(from)));
        return rec;
    }

    private Object unblock(Map<String, Object> b) {
        int from = num(b.get("fromuserid")), to = num(b.get("touserid"));
        Map<String, Object> rec = find(blocks, from, to);
        boolean removed = rec != null && blocks.remove(rec);
        push(to, obj("action", "unblock", "foruserid", String.valueOf(from)));
        return obj("count", removed ? 1 : 0);
    }

    /** mine: whom inputuserid blocked; otherwise who blocked inputuserid. */
    private Object blockedIds(Map<String, Object> b, boolean mine) {
        int me = num(b.get("inputuserid"));
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> rec : blocks)
            if (num(rec.get(mine ? "fromuserid" : "touserid")) == me)
                ids.add(num(rec.get(mine ? "touserid" : "fromuserid")));
        return obj("blockedusers", ids);
    }

    private static Map<String, Object> find(List<Map<String, Object>> recs, int from, int to) {
        for (Map<String, Object> rec : recs)
            if (num(rec.get("fromuserid")) == from && num(rec.get("touserid")) == to)
                return rec;
        return null;
    }

    // ---------------------------------------------------------------- messages

    private Object sendMessage(Map<String, Object> b) {
        Msg m = new Msg();
        m.msgid = nextMsgId++;
        m.fromuserid = num(b.get("fromuserid"));
        m.touserid = num(b.get("touserid"));
        m.type = num(b.get("type"));
        m.body = b.get("body") == null ? "" : str(b.get("body"));
        m.isread = b.get("isread") == null ? 0 : num(b.get("isread"));
        m.duration = b.get("duration") == null ? 0 : (long) dbl(b.get("duration"));
        m.replyid = b.get("replyid") == null ? 0 : num(b.get("replyid"));
        m.msgdate = now();
        // a reply (type 2) carries the invitation's id: the invitation points back at the reply
        if (m.type == 2)
            for (Msg inv : messages)
                if (inv.msgid == m.replyid)
                    inv.replyid = m.msgid;
        messages.add(m);
        if (m.type == 6 || m.type == 7)
            countUse(m.fromuserid, m.type == 6 ? "voice" : "sneaks");
        User from = users.get(m.fromuserid), to = users.get(m.touserid);
        if (from != null && to != null && find(blocks, m.touserid, m.fromuserid) == null) {
            Map<String, Object> push = obj("action", "message", "from_user", from.username, "to_user", to.username,
                    "senderId", String.valueOf(from.userid));
            if (from.thumbpath != null)
                push.put("senderThumbPath", from.thumbpath);
            push(to.userid, push);
        }
        return msgJson(m);
    }

    private Object latestChats(User me) {
        if (me == null)
            return failure(401, "Authorization Required");
        List<Object> rows = new ArrayList<>();
        for (Msg m : latestPerPartner(me.userid).values()) {
            User other = users.get(other(m, me.userid));
            if (other == null)
                continue;
            rows.add(obj("msgid", m.msgid, "type", m.type, "fromuserid", m.fromuserid, "touserid", m.touserid,
                    "userid", other.userid, "username", other.username, "userpic", other.picturepath,
                    "isread", m.isread, "availabilityStatus", other.availabilityStatus,
                    "msgupdatedate", m.msgdate, "text", m.body));
        }
        return rows;
    }

    private Object conversationTails(User me) {
        if (me == null)
            return failure(401, "Authorization Required");
        List<Object> out = new ArrayList<>();
        for (Integer partner : latestPerPartner(me.userid).keySet()) {
            User other = users.get(partner);
            if (other == null)
                continue;
            List<Object> msgs = between(me.userid, partner, Integer.MAX_VALUE, TAIL);
            out.add(obj("user", userJson(other), "messages", msgs));
        }
        return out;
    }

    /** Partner id to the latest message I can see with them, oldest conversation first. */
    private Map<Integer, Msg> latestPerPartner(int me) {
        Map<Integer, Msg> last = new HashMap<>();
        for (Msg m : messages)
            if (sees(m, me))
                last.put(other(m, me), m);
        List<Map.Entry<Integer, Msg>> entries = new ArrayList<>(last.entrySet());
        entries.sort(Comparator.comparingInt(e -> e.getValue().msgid));
        Map<Integer, Msg> sorted = new LinkedHashMap<>();
        for (Map.Entry<Integer, Msg> e : entries)
            sorted.put(e.getKey(), e.getValue());
        return sorted;
    }

    /** The latest limit messages between me and other below beforeId, ascending. */
    private List<Object> between(int me, int other, int beforeId, int limit) {
        List<Object> out = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && out.size() < limit; i--) {
            Msg m = messages.get(i);
            if (m.msgid < beforeId && sees(m, me) && other(m, me) == other)
                out.add(msgJson(m));
        }
        Collections.reverse(out);
        return out;
    }

    private Object messagesSince(Map<String, Object> b) {
        int me = num(b.get("inputuserid"));
        int last = intOr(str(b.get("lastmessageid")), 0);
        int limit = intOr(str(b.get("limit")), 1000);
        List<Object> out = new ArrayList<>();
        for (Msg m : messages)
            if (m.msgid > last && sees(m, me) && out.size() < limit)
                out.add(msgJson(m));
        return obj("result", out);
    }

    private Object olderMessages(Map<String, Object> b, User me) {
        if (me == null)
            return failure(401, "Authorization Required");
        return between(me.userid, num(b.get("withUserId")), intOr(str(b.get("beforeMsgId")), Integer.MAX_VALUE),
                intOr(str(b.get("limit")), TAIL));
    }

    private Object markRead(Map<String, Object> b, User me) {
        if (me == null)
            return failure(401, "Authorization Required");
        int from = num(b.get("fromuserid")), count = 0;
        for (Msg m : messages)
            if (m.fromuserid == from && m.touserid == me.userid && m.isread == 0) {
                m.isread = 1;
                count++;
            }
        return obj("count", count);
    }

    private Object deleteConversation(Map<String, Object> b) {
        int me = num(b.get("ofuserid")), other = num(b.get("withuserid")), count = 0;
        for (Msg m : messages)
            if (sees(m, me) && other(m, me) == other) {
                hide(m, me, true);
                count++;
            }
        return obj("count", count);
    }

    private Object deleteMessage(Map<String, Object> b, User me) {
        if (me == null)
            return failure(401, "Authorization Required");
        int id = num(b.get("msgid"));
        for (Msg m : messages)
            if (m.msgid == id && (m.fromuserid == me.userid || m.touserid == me.userid)) {
                // a snap stays listed for its receiver, with touserhas 0 meaning "opened"
                hide(m, me.userid, !(m.type == 7 && m.touserid == me.userid));
                return obj("count", 1);
            }
        return obj("count", 0);
    }

    private static void hide(Msg m, int user, boolean hidden) {
        if (m.fromuserid == user) {
            m.fromuserhas = 0;
            m.fromDeleted |= hidden;
        } else {
            m.touserhas = 0;
            m.toDeleted |= hidden;
        }
    }

    private static boolean sees(Msg m, int user) {
        return m.fromuserid == user ? !m.fromDeleted : m.touserid == user && !m.toDeleted;
    }

    private static int other(Msg m, int user) {
        return m.fromuserid == user ? m.touserid : m.fromuserid;
    }

    private static Map<String, Object> msgJson(Msg m) {
        return obj("msgid", m.msgid, "fromuserid", m.fromuserid, "touserid", m.touserid, "body", m.body,
                "type", m.type, "replyid", m.replyid, "duration", m.duration, "isread", m.isread,
                "msgdate", m.msgdate, "msgupdatedate", m.msgdate, "fromuserhas", m.fromuserhas, "touserhas", m.touserhas);
    }

    // ---------------------------------------------------------------- profile views

    private Object recordView(Map<String, Object> b) {
        return view(num(b.get("fromUserId")), num(b.get("toUserId")));
    }

    private Map<String, Object> view(int from, int to) {
        Map<String, Object> rec = null;
        for (Map<String, Object> v : views)
            if (num(v.get("fromUserId")) == from && num(v.get("toUserId")) == to)
                rec = v;
        views.remove(rec);
        rec = obj("fromUserId", from, "toUserId", to, "date", now());
        views.add(rec);
        return rec;
    }

    private Object viewsOf(Map<String, Object> b) {
        int me = num(b.get("id"));
        List<Object> out = new ArrayList<>();
        for (int i = views.size() - 1; i >= 0; i--) {
            Map<String, Object> v = views.get(i);
            User u = num(v.get("toUserId")) == me ? users.get(num(v.get("fromUserId"))) : null;
            if (u != null) {
                Map<String, Object> uj = userJson(u);
                uj.put("viewdate", v.get("date"));
                out.add(uj);
            }
        }
        return out.isEmpty() ? obj("msg", "no users found") : obj("views", out);
    }

    // ---------------------------------------------------------------- purchases

    private Object addPurchase(Map<String, Object> b) {
        Map<String, Object> rec = record(b, "inappid");
        purchases.add(rec);
        return rec;
    }

    /**
     * A voice message or flash photo sent: one use more on the pack the app spends it from, her
     * smallest counted pack of that kind with uses left (of two of one size the older), even one the
     * app has already marked consumed on its last use; none while she holds a valid unlimited package
     * of that kind.
     */
    private void countUse(int userid, String kind) {
        Map<String, Object> pack = null;
        int packSize = 0;
        for (Map<String, Object> p : purchases) {
            String name = str(p.get("packagename")), status = str(p.get("status"));
            if (name == null || !String.valueOf(userid).equals(str(p.get("userid")))
                    || "cancelled".equals(status))
                continue;
            if (name.equals("gr.fenlavel.lola." + kind + ".unlimited") || name.equals("gr.fenlavel.lola.unlimited")
                    || name.equals("gr.fenlavel.lola.premiumplusvideo")) {
                if (!"consumed".equals(status) && !expired(str(p.get("expdate"))))
                    return;
                continue;
            }
            Integer size = name.startsWith("gr.fenlavel.lola." + kind + ".")
                    ? PACK_SIZES.get(name.substring(name.lastIndexOf('.') + 1)) : null;
            if (size != null && intOr(str(p.get("timesused")), 0) < size && (pack == null || size < packSize)) {
                pack = p;
                packSize = size;
            }
        }
        if (pack != null)
            pack.put("timesused", intOr(str(pack.get("timesused")), 0) + 1);
    }

    /** An expdate as the app writes it ("yyyy-MM-dd HH:mm:ss", local time) that has passed. */
    private static boolean expired(String expdate) {
        try {
            return expdate != null && new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expdate).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private Object purchasesOf(Map<String, String> q) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : purchases)
            if (q.get("userid") != null && q.get("userid").equals(str(p.get("userid"))))
                out.add(p);
        return obj("result", out);
    }

    private Object updatePurchases(Map<String, String> q, Map<String, Object> b) {
        Map<String, Object> where = q.containsKey("where") ? map(Json.parse(q.get("where"))) : obj();
        String trans = str(where.get("transactionid"));
        String userid = str(where.get("userid"));
        if (userid != null && userid.startsWith("userid="))
            userid = userid.substring(7);
        int count = 0;
        for (Map<String, Object> p : purchases)
            if ((trans == null || trans.equals(str(p.get("transactionid"))))
                    && (userid == null || userid.equals(str(p.get("userid"))))) {
                p.putAll(b);
                count++;
            }
        return obj("count", count);
    }

    private Object updatePurchaseStatus(Map<String, Object> b) {
        String trans = str(b.get("transactionid"));
        int count = 0;
        for (Map<String, Object> p : purchases)
            if (trans != null && trans.equals(str(p.get("transactionid")))) {
                p.put("status", b.get("status"));
                count++;
            }
        return obj("count", count);
    }

    // ---------------------------------------------------------------- calls and pushes

    private Object notifyForCall(Map<String, Object> b, User me) {
        User other = users.get(num(b.get("otherUserId")));
        if (me == null || other == null)
            return null;
        String pair = Math.min(me.userid, other.userid) + ":" + Math.max(me.userid, other.userid);
        String room = rooms.computeIfAbsent(pair, k -> UUID.randomUUID().toString());
        push(other.userid, obj("action", "liveCall", "forUserId", String.valueOf(other.userid),
                "callerId", String.valueOf(me.userid), "callerName", me.username,
                "callerPic", me.picturepath == null ? "defaultAvatar.jpeg" : me.picturepath,
                "roomId", room, "message", me.username + " is calling you"));
        return obj("roomId", room);
    }

    /** Queues a data push for every device token of userid. */
    private void push(int userid, Map<String, Object> data) {
        // Each token gets its own copy of the data, which waits in its queue until the media host
        // is asked for it. A user with no stored token gets nothing queued.
        for (String[] d : devices)
            if (d[0].equals(String.valueOf(userid)))
                gcm.computeIfAbsent(d[1], k -> new ArrayList<>()).add(new LinkedHashMap<>(data));
    }

    // ---------------------------------------------------------------- shapes and helpers

    private User byToken(String token) {
        if (token != null)
            for (User u : users.values())
                if (token.trim().equals(u.uuid))
                    return u;
        return null;
    }

    private Map<String, Object> userJson(User u) {
        return obj("userid", u.userid, "username", u.username, "femverified", u.femverified,
                "lastlocation", location(u), "lastlocationtime", u.lastlocationtime, "locationname", u.locationname,
                "mood", u.mood, "bodytype", u.bodytype, "height", u.height, "birthdate", u.birthdate,
                "userStatus", u.userStatus, "availabilityStatus", u.availabilityStatus,
                "androidVersion", u.androidVersion, "aboutuser", u.aboutuser,
                "picturepath", u.picturepath, "thumbpath", u.thumbpath);
    }

    private static Object location(User u) {
        return u.lat == null ? null : obj("lat", u.lat, "lng", u.lng);
    }

    /** "lat,lng" as the client sends it. */
    private static void setLocation(User u, String latLng) {
        String[] p = latLng == null ? new String[0] : latLng.split(",");
        try {
            u.lat = Double.valueOf(p[0].trim());
            u.lng = Double.valueOf(p[1].trim());
            u.lastlocationtime = now();
        } catch (RuntimeException e) {
            // no usable position: keep the last one
        }
    }

    /** "yyyy-M-d" from the client as "yyyy-MM-dd". */
    private static String day(String date) {
        String[] p = date.trim().split("-");
        try {
            return String.format("%04d-%02d-%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            return date;
        }
    }

    /** A copy of the posted record with a new id under idKey. */
    private Map<String, Object> record(Map<String, Object> b, String idKey) {
        Map<String, Object> rec = new LinkedHashMap<>(b);
        rec.put(idKey, nextRecordId++);
        return rec;
    }

    private static Map<String, Object> failure(int status, String message) {
        return obj("error", obj("status", status, "message", message));
    }

    private static String now() {
        return ISO.format(Instant.now());
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    /** A JSON value as text; whole numbers without ".0". */
    private static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o) && !((Double) o).isInfinite())
            return String.valueOf(((Double) o).longValue());
        return o == null ? null : o.toString();
    }

    private static int num(Object o) {
        return Integer.parseInt(str(o).trim());
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double dbl(Object o) {
        return Double.parseDouble(str(o).trim());
    }
}
