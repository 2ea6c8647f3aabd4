/*
 * Stand-in for the app's own server (www.game-portal.example, api.videoshare.example and the other *.example
 * hosts the code names: one backend), which can't be had here. It answers index.php?s=API/<Module>/<method>
 * with the app's {"code","message","body"} JSON, keeps accounts, follows, games, videos, comments, statuses and
 * uploads in memory, takes what the app can't create (game catalogue, categories, ads, notices, seed users and
 * videos) from seed.json beside it, and serves every other path as a placeholder image or video, or as the
 * bytes uploaded there. Chat media (port 889) are not served here.
 */
package com.ixsaza.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StandInServer {

    private static final String KEY = StandInServer.class.getName();
    private static final String BASE = "http://127.0.0.1";

    /**
     * Starts the server on 127.0.0.1:80 once per JVM (the flag lives in the system properties, which all class
     * loaders share). A port already held by a running stand-in counts as started.
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(KEY) != null) return;
            try {
                // the JDK's server channels set SO_REUSEADDR on Unix, so a quick re-run binds again
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
                final StandInServer state = new StandInServer();
                server.createContext("/", ex -> state.handle(ex));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            } catch (BindException e) {
                if (get("/standin/ping") == null) throw new IllegalStateException("port 80 is held by another program", e);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(KEY, "started");
        }
    }

    /** The last SMS code sent to a phone number (what the user would read on the phone), or null. */
    public static String smsCode(String phone) {
        start();
        return get("/standin/sms?phone=" + phone);
    }

    private static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setConnectTimeout(2000);
            if (c.getResponseCode() != 200 || c.getHeaderField("X-Stand-In") == null) return null;
            return new String(read(c.getInputStream()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- state

    private final Gson gson = new Gson();
    private final JsonObject seed;
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<Integer, double[]> locations = new HashMap<>();
    private final Map<String, Integer> platformIds = new HashMap<>();          // "type:openid" -> uid
    private final Map<Integer, Set<Integer>> followings = new HashMap<>();     // uid -> uids followed
    private final Map<Integer, Set<Integer>> myGames = new HashMap<>();        // uid -> game ids
    private final Map<Integer, JsonObject> games = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> videos = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> collects = new HashMap<>();       // uid -> video ids
    private final List<JsonObject> videoComments = new ArrayList<>();          // VideoComment + "vid"
    private final List<JsonObject> gameComments = new ArrayList<>();           // GameComment + "gid"
    private final List<JsonObject> statuses = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();              // phone -> code
    private final Map<String, String> resetKeys = new HashMap<>();             // phone -> key
    private final Map<Integer, JsonObject> tasks = new HashMap<>();            // upload tasks
    private final Map<Integer, List<byte[]>> slices = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();                 // path -> uploaded bytes
    private final Random random = new Random();
    private int nextId = 1000;

    private StandInServer() {
        seed = new JsonParser().parse(new InputStreamReader(StandInServer.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("games")) games.put(id(e), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = copy(e.getAsJsonObject());
            passwords.put(id(u), str(u.remove("password")));
            JsonArray loc = u.remove("location").getAsJsonArray();
            locations.put(id(u), new double[]{loc.get(0).getAsDouble(), loc.get(1).getAsDouble()});
            Set<Integer> g = new LinkedHashSet<>();
            for (JsonElement gid : u.remove("gameIds").getAsJsonArray()) g.add(gid.getAsInt());
            myGames.put(id(u), g);
            u.addProperty("registerTime", now());
            u.addProperty("lastSignedInTime", now());
            users.put(id(u), u);
        }
        for (JsonElement e : seed.getAsJsonArray("videos")) {
            JsonObject v = copy(e.getAsJsonObject());
            v.addProperty("uploadedTime", now());
            addVideo(v);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> upload = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, p, upload);
            else parseForm(new String(body, StandardCharsets.UTF_8), p);
            ex.getResponseHeaders().add("X-Stand-In", "1");
            if (path.equals("/standin/ping")) {
                send(ex, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/standin/sms")) {
                String code;
                synchronized (this) {
                    code = smsCodes.get(p.get("phone"));
                }
                send(ex, "text/plain", (code == null ? "" : code).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String s = p.get("s");
            if (s != null && s.replaceFirst("^/+", "").startsWith("API/")) {
                String method = s.substring(s.lastIndexOf('/') + 1);
                JsonObject answer = new JsonObject();
                try {
                    JsonElement result;
                    synchronized (this) {
                        result = call(method, p, upload);
                    }
                    answer.addProperty("code", 1);
                    answer.addProperty("message", "成功");
                    if (result != null) answer.add("body", result);
                } catch (Fail f) {
                    answer.addProperty("code", 0);
                    answer.addProperty("message", f.getMessage());
                }
                send(ex, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            // media: an uploaded file, else a placeholder chosen by the extension
            String media = s != null ? s : path;
            byte[] bytes;
            synchronized (this) {
                bytes = files.get(media);
            }
            if (media.endsWith(".mp4")) send(ex, "video/mp4", bytes != null ? bytes : mp4());
            else send(ex, "image/png", bytes != null ? bytes : png(media.hashCode()));
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws java.io.IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws java.io.IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String type, Map<String, String> fields, Map<String, byte[]> files) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) files.put(name.group(1), bytes);
            else fields.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /** A small solid PNG whose colour follows the path, so different images tell apart. */
    private static byte[] png(int seed) throws java.io.IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, 0x404040 | (seed & 0xbfbfbf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The smallest MP4 container: an ftyp box and a movie header with no tracks. */
    private static byte[] mp4() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24 + 8 + 108);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII));
        b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(1000).putInt(0x10000).putShort((short) 0x100).position(b.position() + 10);
        for (int m : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) b.putInt(m);
        b.position(b.position() + 24);
        b.putInt(2);
        return b.array();
    }

    // ---------------------------------------------------------------- API

    private static class Fail extends Exception {
        Fail(String message) {
            super(message);
        }
    }

    private JsonElement call(String method, Map<String, String> p, Map<String, byte[]> upload) throws Fail {
        int uid = num(p.get("uid"));
        switch (method) {
            // ---- accounts
            case "loginAPI": {
                String login = p.get("login"), password = p.get("password");
                if (empty(login) || empty(password)) throw new Fail("账号和密码不能为空");
                JsonObject u = findUser(login);
                if (u == null) throw new Fail("该账号不存在");
                if (!password.equals(passwords.get(id(u)))) throw new Fail("密码错误");
                u.addProperty("lastSignedInTime", now());
                return withOfflineMessages(userView(u, 0));
            }
            case "registerAPI": {
                String type = p.get("type"), value = p.get("value"), password = p.get("password");
                if (empty(value) || empty(password)) throw new Fail("账号和密码不能为空");
                if (findUser(value) != null) throw new Fail("该账号已注册");
                JsonObject u = newUser(value);
                u.addProperty("phone".equals(type) ? "phoneNumber" : "email".equals(type) ? "emailAddress" : "username", value);
                passwords.put(id(u), password);
                return new com.google.gson.JsonPrimitive(String.valueOf(id(u)));
            }
            case "sendPhoneCode": {
                int type = num(p.get("type"));
                String phone = p.get("phone");
                if (empty(phone) || !phone.matches("1\\d{10}")) throw new Fail("手机号码格式不正确");
                JsonObject owner = findUser(phone);
                if (type == 2 && owner == null) throw new Fail("该手机号未注册");
                if (type != 2 && owner != null && id(owner) != uid) throw new Fail("该手机号已被使用");
                smsCodes.put(phone, String.valueOf(100000 + random.nextInt(900000)));
                return null;
            }
            case "checkPhoneCode": {
                int type = num(p.get("type"));
                String phone = p.get("phone");
                if (empty(phone) || !p.get("code").equals(smsCodes.get(phone))) throw new Fail("验证码错误");
                smsCodes.remove(phone);
                if (type == 2) {
                    String key = Long.toHexString(random.nextLong());
                    resetKeys.put(phone, key);
                    return new com.google.gson.JsonPrimitive(key);
                }
                if (users.containsKey(uid)) users.get(uid).addProperty("phoneNumber", phone);
                return null;
            }
            case "findPassword": {
                String phone = p.get("username"), password = p.get("password");
                if (empty(password)) throw new Fail("密码不能为空");
                if (p.get("key") == null || !p.get("key").equals(resetKeys.get(phone))) throw new Fail("验证已失效，请重新获取验证码");
                resetKeys.remove(phone);
                passwords.put(id(findUser(phone)), password);
                return null;
            }
            case "editPasswordAPI": {
                JsonObject u = user(uid);
                if (empty(p.get("oldpass")) || empty(p.get("newpass"))) throw new Fail("密码不能为空");
                if (!p.get("oldpass").equals(passwords.get(id(u)))) throw new Fail("原密码错误");
                passwords.put(id(u), p.get("newpass"));
                return null;
            }
            case "loginBySdk": {
                String type = p.get("type"), openid = p.get("openid");
                if (empty(type) || empty(openid) || empty(p.get("access_token"))) throw new Fail("授权信息不完整");
                Integer known = platformIds.get(type + ":" + openid);
                JsonObject u;
                if (known != null) {
                    u = users.get(known);
                } else {
                    JsonObject info = parseObject(p.get("info"));
                    u = newUser(type + "_" + openid);
                    if (!empty(str(info.get("nickname")))) u.addProperty("nickname", str(info.get("nickname")));
                    if (!empty(str(info.get("headimgurl")))) u.addProperty("avatar", str(info.get("headimgurl")));
                    u.addProperty("gender", "1".equals(str(info.get("sex"))) ? 1 : 0);
                    bind(u, type, openid, p.get("access_token"), p.get("expires_in"));
                }
                u.addProperty("lastSignedInTime", now());
                return withOfflineMessages(userView(u, 0));
            }
            case "sdkBindAPI": {
                JsonObject u = user(uid);
                Integer other = platformIds.get(p.get("type") + ":" + p.get("openid"));
                if (empty(p.get("openid"))) throw new Fail("授权信息不完整");
                if (other != null && other != uid) throw new Fail("该账号已绑定其他用户");
                bind(u, p.get("type"), p.get("openid"), p.get("access_token"), p.get("expires_in"));
                return null;
            }
            case "removeBindAPI": {
                JsonObject u = user(uid);
                platformIds.entrySet().removeIf(e -> e.getKey().startsWith(p.get("type") + ":") && e.getValue() == uid);
                u.remove(bindField(p.get("type")));
                return null;
            }
            case "updateUserStu":
            case "loginOut":
            case "registerSendEmail":
            case "movToComp":
                return null;
            case "saveObject":
                if (users.containsKey(uid)) users.get(uid).addProperty("xgToken", p.get("xg_token"));
                return null;

            // ---- users
            case "getUserInfoByParamAPI": {
                String type = p.get("type"), value = p.get("value");
                JsonObject u = "uid".equals(type) ? users.get(num(value)) : findUser(value);
                if (u == null) throw new Fail("该用户不存在");
                return userView(u, num(p.get("other_value")));
            }
            case "getOwnerInfo":
                return userView(user(uid), uid);
            case "updateUserInfoAPI": {
                JsonObject u = user(uid);
                JsonObject fields = parseObject(p.get("fields"));
                String[][] keys = {{"nickname", "nickname"}, {"signature", "signature"}, {"address", "area"}, {"job", "job"},
                        {"company", "company"}, {"like", "hobby"}, {"remark", "description"}, {"sex", "gender"}, {"birthday", "birthday"},
                        {"qq", "qq"}, {"email", "emailAddress"}};
                for (String[] k : keys) {
                    if (fields.has(k[0])) u.add(k[1], fields.get(k[0]));
                }
                if (fields.has("nickname") && empty(str(fields.get("nickname")))) throw new Fail("昵称不能为空");
                return null;
            }
            case "editUserFaceAPI":
            case "uploadImg": {
                JsonObject u = user(uid);
                if (upload.isEmpty()) throw new Fail("请选择图片");
                String url = store("/Uploads/face/" + uid + "_" + (++nextId) + ".jpg", upload.values().iterator().next());
                JsonObject photo = new JsonObject();
                photo.addProperty("img_id", nextId);
                photo.addProperty("img_url", url);
                photo.addProperty("avatar", method.equals("editUserFaceAPI") ? 1 : 0);
                photos(u).add(photo);
                if (method.equals("editUserFaceAPI")) select(u, nextId);
                return photo;
            }
            case "selectImg":
                select(user(uid), num(p.get("img_id")));
                return null;
            case "deleteImg": {
                JsonArray photos = photos(user(uid));
                for (int i = 0; i < photos.size(); i++) {
                    JsonObject photo = photos.get(i).getAsJsonObject();
                    if (id(photo.get("img_id")) == num(p.get("img_id"))) {
                        if (photo.get("avatar").getAsInt() == 1) throw new Fail("不能删除头像");
                        photos.remove(i);
                        return null;
                    }
                }
                throw new Fail("图片不存在");
            }
            case "followAndUnfollowAPI": {
                user(uid);
                Set<Integer> mine = set(followings, uid);
                for (String f : p.get("fid").split(",")) {
                    int fid = num(f);
                    if (fid == uid) throw new Fail("不能关注自己");
                    user(fid);
                    if (num(p.get("type")) == 1) mine.add(fid);
                    else mine.remove(fid);
                }
                return null;
            }
            case "getFollowsOrFansListAPI": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject u : users.values()) {
                    boolean match = num(p.get("type")) == 1 ? set(followings, uid).contains(id(u)) : set(followings, id(u)).contains(uid);
                    if (match) list.add(u);
                }
                return usersView(page(list, p), uid);
            }
            case "updateLocationAPI":
                user(uid);
                locations.put(uid, new double[]{dbl(p.get("xpoint")), dbl(p.get("ypoint"))});
                return null;
            case "getNearPersonAPI": {
                final double[] here = {dbl(p.get("xpoint")), dbl(p.get("ypoint"))};
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject u : users.values()) {
                    if (id(u) != uid && locations.containsKey(id(u))) list.add(u);
                }
                list.sort(Comparator.comparingDouble(u -> distance(here, locations.get(id(u)))));
                JsonArray out = usersView(page(list, p), uid);
                for (JsonElement u : out) u.getAsJsonObject().addProperty("distance", distance(here, locations.get(id(u))));
                return out;
            }
            case "getNearPersonPlaySameGameAPI": {
                JsonObject v = video(num(p.get("vid")));
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject u : users.values()) {
                    if (id(u) != v.get("userId").getAsInt() && set(myGames, id(u)).contains(v.get("gameId").getAsInt())) list.add(u);
                }
                return usersView(list, 0);
            }
            case "getHomeRankingAPI":
            case "getUserRankingAPI": {
                final int gid = num(p.get("gid"));
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject u : users.values()) {
                    if (gid == 0 || set(myGames, id(u)).contains(gid)) list.add(u);
                }
                list.sort(Comparator.comparingInt((JsonObject u) -> -flowers(id(u))));
                return usersView(list.subList(0, Math.min(list.size(), 20)), uid);
            }
            case "searchUser": {
                String keyword = p.get("keyword");
                if (empty(keyword)) throw new Fail("请输入关键字");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject u : users.values()) {
                    if (contains(u, "nickname", keyword) || contains(u, "oolaId", keyword) || contains(u, "phoneNumber", keyword)) list.add(u);
                }
                return usersView(page(list, p), uid);
            }
            case "getFriendByPhone": {
                Set<String> phones = new LinkedHashSet<>();
                for (String ph : String.valueOf(p.get("phonestr")).split(",")) phones.add(ph.replaceAll("[^0-9]", "").replaceFirst("^86(?=1\\d{10}$)", ""));
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject u : users.values()) {
                    if (id(u) != uid && u.has("phoneNumber") && phones.contains(str(u.get("phoneNumber")))) list.add(u);
                }
                JsonArray out = usersView(page(list, p), uid);
                for (JsonElement u : out) u.getAsJsonObject().addProperty("isRegister", 1);
                return out;
            }
            case "getFriendBySystem": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject u : users.values()) {
                    if (id(u) != uid && !set(followings, uid).contains(id(u))) list.add(u);
                }
                return usersView(page(list, p), uid);
            }
            case "getUserFaceByUidList": {
                JsonArray out = new JsonArray();
                for (String id : String.valueOf(p.get("uidlist")).split(",")) {
                    JsonObject u = users.get(num(id));
                    if (u == null) continue;
                    JsonObject face = new JsonObject();
                    for (String k : new String[]{"id", "username", "nickname", "avatar"}) {
                        if (u.has(k)) face.add(k, u.get(k));
                    }
                    out.add(face);
                }
                return out;
            }

            // ---- games
            case "getHotGamesAPI":
            case "getDyncHotGamesAPI":
            case "getHotRankingGamesAPI": {
                List<JsonObject> list = new ArrayList<>(games.values());
                final String key = num(p.get("type")) == 2 ? "rate" : "playsCount";
                // rising (type 3): by the plays gained since the period before, whose count the seed gives (lastPlaysCount)
                final boolean rising = num(p.get("type")) == 3;
                list.sort(Comparator.comparingInt((JsonObject g) -> -g.get(key).getAsInt() + (rising ? g.get("lastPlaysCount").getAsInt() : 0)));
                return gamesView(list, uid);
            }
            case "searchGamesAPI": {
                if (empty(p.get("keyword"))) throw new Fail("请输入关键字");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject g : games.values()) {
                    if (contains(g, "name", p.get("keyword"))) list.add(g);
                }
                return gamesView(page(list, p), uid);
            }
            case "getUserPlayGamesAPI": {
                List<JsonObject> list = new ArrayList<>();
                for (int gid : set(myGames, uid)) list.add(games.get(gid));
                return gamesView(page(list, p), uid);
            }
            case "getFriendGame": {
                Set<Integer> ids = new LinkedHashSet<>();
                for (int f : set(followings, uid)) ids.addAll(set(myGames, f));
                List<JsonObject> list = new ArrayList<>();
                for (int gid : ids) list.add(games.get(gid));
                return gamesView(list, uid);
            }
            case "addOrDelGameAPI": {
                user(uid);
                for (String g : String.valueOf(p.get("gid")).split(",")) {
                    game(num(g));
                    if ("add".equals(p.get("type"))) set(myGames, uid).add(num(g));
                    else set(myGames, uid).remove(num(g));
                }
                return null;
            }
            case "compareAppList": {
                JsonObject apps = parseObject(p.get("applist"));
                for (JsonObject g : games.values()) {
                    for (Map.Entry<String, JsonElement> app : apps.entrySet()) {
                        if (str(g.get("packageName")).equals(str(app.getValue()))) set(myGames, uid).add(id(g));
                    }
                }
                return null;
            }
            case "getGameInfoAPI": {
                game(num(p.get("gid")));
                JsonElement info = seed.getAsJsonObject("gameInfos").get(p.get("gid"));
                return info != null ? info : new JsonObject();
            }
            case "commentGameAPI": {
                JsonObject u = user(uid);
                game(num(p.get("gid")));
                if (empty(p.get("content"))) throw new Fail("评论内容不能为空");
                JsonObject c = new JsonObject();
                c.addProperty("gid", num(p.get("gid")));
                c.addProperty("text", p.get("content"));
                c.addProperty("createdTime", System.currentTimeMillis()); // GameComment.createdTime is in ms
                c.add("user", userView(u, 0));
                gameComments.add(0, c);
                return null;
            }
            case "getGameCommentsAPI": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject c : gameComments) {
                    if (c.get("gid").getAsInt() == num(p.get("gid"))) list.add(c);
                }
                return gson.toJsonTree(page(list, p));
            }

            // ---- videos
            case "getHotVideoAPI": {
                final int gid = num(p.get("gid"));
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject v : videos.values()) {
                    if (gid == 0 || v.get("gameId").getAsInt() == gid) list.add(v);
                }
                list.sort(Comparator.comparingInt((JsonObject v) -> -v.get("viewsCount").getAsInt() - v.get("praisesCount").getAsInt()));
                return videosView(page(list, p), uid);
            }
            case "getMyVideoAPI":
                return videosView(page(filter("userId", uid), p), uid);
            case "getListByClass":
                return videosView(page(filter("class_id", num(p.get("class_id"))), p), uid);
            case "getClassByOrder": {
                JsonArray out = new JsonArray();
                for (JsonElement c : seed.getAsJsonArray("categories")) {
                    JsonObject cat = copy(c.getAsJsonObject());
                    List<JsonObject> list = filter("class_id", cat.get("class_id").getAsInt());
                    cat.add("list", videosView(list.subList(0, Math.min(list.size(), 4)), 0));
                    out.add(cat);
                }
                return out;
            }
            case "getVideoDetailAPI": {
                JsonObject v = video(num(p.get("vid")));
                v.addProperty("viewsCount", v.get("viewsCount").getAsInt() + 1);
                JsonObject out = videosView(Collections.singletonList(v), uid).get(0).getAsJsonObject();
                out.add("user", userView(users.get(v.get("userId").getAsInt()), uid));
                return out;
            }
            case "getYouWillLikeVideoAPI": {
                JsonObject v = video(num(p.get("vid")));
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject o : filter("gameId", v.get("gameId").getAsInt())) {
                    if (id(o) != id(v)) list.add(o);
                }
                return videosView(list.subList(0, Math.min(list.size(), 10)), 0);
            }
            case "delMyVideoAPI": {
                JsonObject v = video(num(p.get("vid")));
                if (v.get("userId").getAsInt() != uid) throw new Fail("只能删除自己的视频");
                videos.remove(id(v));
                statuses.removeIf(st -> st.get("vid").getAsInt() == id(v));
                return null;
            }
            case "sendFollowerVideoAPI": {
                JsonObject u = user(uid);
                JsonObject v = video(num(p.get("vid")));
                for (String k : new String[]{"praisesCount", "flower"}) v.addProperty(k, v.get(k).getAsInt() + 1);
                addStatus(u, v, 2);
                return null;
            }
            case "collectOrCancelCollectVideoAPI": {
                user(uid);
                int vid = id(video(num(p.get("vid"))));
                if ("collect".equals(p.get("type"))) {
                    if (!set(collects, uid).add(vid)) throw new Fail("已经收藏过了");
                } else if (!set(collects, uid).remove(vid)) {
                    throw new Fail("尚未收藏该视频");
                }
                return null;
            }
            case "getMyLike": {
                List<JsonObject> list = new ArrayList<>();
                for (int vid : set(collects, uid)) {
                    if (videos.containsKey(vid)) list.add(0, videos.get(vid));
                }
                return videosView(page(list, p), uid);
            }
            case "serachAPI": {
                String keyword = p.get("keyword");
                if (empty(keyword)) throw new Fail("请输入关键字");
                if ("2".equals(p.get("type"))) return call("searchUser", p, upload);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject v : videos.values()) {
                    if (contains(v, "title", keyword) || contains(games.get(v.get("gameId").getAsInt()), "name", keyword)) list.add(v);
                }
                return videosView(page(list, p), uid);
            }

            // ---- video comments
            case "getVideoCommentAPI": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject c : videoComments) {
                    if (c.get("vid").getAsInt() == num(p.get("vid"))) list.add(c);
                }
                return gson.toJsonTree(page(list, p));
            }
            case "commentAPI": {
                JsonObject u = user(uid);
                JsonObject v = video(num(p.get("vid")));
                if (empty(p.get("content"))) throw new Fail("评论内容不能为空");
                JsonObject c = new JsonObject();
                c.addProperty("id", ++nextId);
                c.addProperty("vid", id(v));
                c.addProperty("userId", uid);
                c.add("userNickname", u.get("nickname"));
                if (u.has("avatar")) c.add("userAvatar", u.get("avatar"));
                c.addProperty("text", p.get("content"));
                c.addProperty("ctime", now());
                JsonObject to = users.get(num(p.get("touid")));
                if (num(p.get("type")) == 2 && to != null) {
                    c.addProperty("replyUserId", id(to));
                    c.add("replyUserNickname", to.get("nickname"));
                }
                videoComments.add(0, c);
                addStatus(u, v, 3);
                return c;
            }
            case "delVideoCommentAPI": {
                for (JsonObject c : videoComments) {
                    if (id(c) == num(p.get("id"))) {
                        if (c.get("userId").getAsInt() != uid && video(c.get("vid").getAsInt()).get("userId").getAsInt() != uid) {
                            throw new Fail("无权删除该评论");
                        }
                        videoComments.remove(c);
                        return null;
                    }
                }
                throw new Fail("评论不存在");
            }

            // ---- statuses
            case "getMyDync": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject st : statuses) {
                    int owner = st.get("uid").getAsInt();
                    if (owner == uid || set(followings, uid).contains(owner)) list.add(st);
                }
                return gson.toJsonTree(page(list, p));
            }
            case "getOwnerDync": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject st : statuses) {
                    if (st.get("uid").getAsInt() == uid) list.add(st);
                }
                return gson.toJsonTree(page(list, p));
            }
            case "getOneDync":
                return status(num(p.get("did")));
            case "commentDync": {
                JsonObject u = user(uid);
                JsonObject st = status(num(p.get("did")));
                if (empty(p.get("content"))) throw new Fail("评论内容不能为空");
                JsonObject c = new JsonObject();
                c.addProperty("id", ++nextId);
                c.addProperty("uid", uid);
                c.add("nickname", u.get("nickname"));
                c.addProperty("content", p.get("content"));
                JsonObject to = users.get(num(p.get("to_uid")));
                if (to != null) {
                    c.addProperty("replyUserId", id(to));
                    c.add("replyUserNickname", to.get("nickname"));
                }
                st.getAsJsonArray("comments").add(c);
                return new com.google.gson.JsonPrimitive(id(c));
            }
            case "deleteComment":
                for (JsonObject st : statuses) {
                    JsonArray comments = st.getAsJsonArray("comments");
                    for (int i = 0; i < comments.size(); i++) {
                        JsonObject c = comments.get(i).getAsJsonObject();
                        if (id(c) == num(p.get("id"))) {
                            if (c.get("uid").getAsInt() != uid && st.get("uid").getAsInt() != uid) throw new Fail("无权删除该评论");
                            comments.remove(i);
                            return null;
                        }
                    }
                }
                throw new Fail("评论不存在");

            // ---- uploads
            case "uploadVideoTaskAPI": {
                user(uid);
                if (empty(p.get("title"))) throw new Fail("标题不能为空");
                game(num(p.get("ccid")));
                if (num(p.get("count")) < 1) throw new Fail("分片数量不正确");
                JsonObject task = new JsonObject();
                for (Map.Entry<String, String> e : p.entrySet()) task.addProperty(e.getKey(), e.getValue());
                tasks.put(++nextId, task);
                slices.put(nextId, new ArrayList<>());
                return new com.google.gson.JsonPrimitive(nextId);
            }
            case "uploadVideoAPI": {
                task(uid, p);
                if (!upload.containsKey("file")) throw new Fail("没有收到文件");
                slices.get(num(p.get("taskid"))).add(upload.get("file"));
                return null;
            }
            case "isUploadOverAPI": {
                JsonObject task = task(uid, p);
                int taskId = num(p.get("taskid"));
                List<byte[]> parts = slices.get(taskId);
                if (parts.size() < num(str(task.get("count")))) throw new Fail("视频尚未上传完成");
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                for (byte[] b : parts) whole.write(b, 0, b.length);
                JsonObject u = users.get(uid);
                JsonObject g = games.get(num(str(task.get("ccid"))));
                JsonObject v = new JsonObject();
                v.addProperty("id", ++nextId);
                v.add("title", task.get("title"));
                if (task.has("remark")) v.add("description", task.get("remark"));
                v.addProperty("duration", num(str(task.get("length"))));
                v.addProperty("uploadedTime", now());
                v.addProperty("width", num(str(task.get("width"))));
                v.addProperty("height", num(str(task.get("height"))));
                v.addProperty("gameId", id(g));
                v.addProperty("class_id", g.has("class_id") ? g.get("class_id").getAsInt() : 1);
                v.addProperty("userId", uid);
                v.addProperty("url", store("/Uploads/video/" + nextId + ".mp4", whole.toByteArray()));
                v.addProperty("thumbUrl", "/Uploads/thumb/" + nextId + ".png");
                addVideo(v);
                addStatus(u, v, 1);
                tasks.remove(taskId);
                slices.remove(taskId);
                JsonObject out = new JsonObject();
                out.addProperty("vid", id(v));
                return out;
            }
            case "uploadImageAPI": {
                JsonObject v = video(num(p.get("vid")));
                if (v.get("userId").getAsInt() != uid) throw new Fail("只能修改自己的视频");
                if (!upload.containsKey("file")) throw new Fail("没有收到文件");
                v.addProperty("thumbUrl", store("/Uploads/thumb/" + id(v) + ".jpg", upload.get("file")));
                v.add("videoImage", v.get("thumbUrl"));
                for (JsonObject st : statuses) {
                    if (st.get("vid").getAsInt() == id(v)) st.add("img_url", v.get("thumbUrl"));
                }
                return null;
            }
            case "cancelUploadAPI":
                task(uid, p);
                tasks.remove(num(p.get("taskid")));
                slices.remove(num(p.get("taskid")));
                return null;

            // ---- seed lists
            case "getAdvc":
            case "getAdAPI":
                return limit(seed.getAsJsonArray("ads"), num(p.get("limit")));
            case "getNotice":
                return limit(seed.getAsJsonArray("notices"), num(p.get("limit")));
            default:
                throw new Fail("未知的接口：" + method);
        }
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject newUser(String username) {
        JsonObject u = new JsonObject();
        u.addProperty("id", ++nextId);
        u.addProperty("username", username);
        u.addProperty("oolaId", String.valueOf(nextId));
        u.addProperty("nickname", "用户" + nextId);
        u.addProperty("avatar", "/Uploads/face/default.png");
        u.addProperty("registerTime", now());
        users.put(nextId, u);
        return u;
    }

    private JsonObject findUser(String login) {
        for (JsonObject u : users.values()) {
            for (String k : new String[]{"username", "phoneNumber", "emailAddress", "oolaId"}) {
                if (u.has(k) && str(u.get(k)).equals(login)) return u;
            }
        }
        return null;
    }

    private void bind(JsonObject u, String type, String openid, String token, String expiresIn) {
        platformIds.entrySet().removeIf(e -> e.getKey().startsWith(type + ":") && e.getValue() == id(u));
        platformIds.put(type + ":" + openid, id(u));
        if (bindField(type) != null) {
            JsonObject b = new JsonObject();
            b.addProperty("uid", openid);
            b.addProperty("accessToken", token);
            if (expiresIn != null) b.addProperty("expiresIn", expiresIn);
            u.add(bindField(type), b);
        }
    }

    /** The user's field for a platform's binding: Sina Weibo, or Tencent Weibo through a QQ account. */
    private static String bindField(String type) {
        return "sina".equals(type) ? "sinaWeibo" : "qq".equals(type) ? "tencentWeibo" : null;
    }

    private JsonArray photos(JsonObject u) {
        if (!u.has("photos")) u.add("photos", new JsonArray());
        return u.getAsJsonArray("photos");
    }

    private void select(JsonObject u, int imgId) throws Fail {
        JsonObject chosen = null;
        for (JsonElement e : photos(u)) {
            if (id(e.getAsJsonObject().get("img_id")) == imgId) chosen = e.getAsJsonObject();
        }
        if (chosen == null) throw new Fail("图片不存在");
        for (JsonElement e : photos(u)) e.getAsJsonObject().addProperty("avatar", 0);
        chosen.addProperty("avatar", 1);
        u.add("avatar", chosen.get("img_url"));
    }

    /** The signed-in user with the chat messages kept for them while offline ("message", see ChatStandInServer). */
    private JsonObject withOfflineMessages(JsonObject out) {
        JsonArray list = new Gson().toJsonTree(ChatStandInServer.takeOfflineMessages(id(out))).getAsJsonArray();
        for (JsonElement sender : list) {
            JsonObject from = users.get(sender.getAsJsonObject().get("uid").getAsInt());
            if (from != null && from.has("avatar")) sender.getAsJsonObject().add("userface", from.get("avatar"));
        }
        out.add("message", list);
        return out;
    }

    /** A user as another user (viewer) sees it: counts, games and the relationship (1 following, 2 follower, 3 both). */
    private JsonObject userView(JsonObject u, int viewer) {
        photos(u);
        JsonObject out = copy(u);
        int id = id(u);
        int followers = 0;
        for (Set<Integer> f : followings.values()) followers += f.contains(id) ? 1 : 0;
        out.addProperty("followersCount", followers);
        out.addProperty("followingsCount", set(followings, id).size());
        out.addProperty("uploadsCount", filter("userId", id).size());
        out.addProperty("gamesCount", set(myGames, id).size());
        int count = 0;
        for (JsonObject st : statuses) count += st.get("uid").getAsInt() == id ? 1 : 0;
        out.addProperty("statusesCount", count);
        List<JsonObject> mine = new ArrayList<>();
        for (int gid : set(myGames, id)) mine.add(games.get(gid));
        out.add("games", gamesView(mine, id));
        out.addProperty("relationship", (set(followings, viewer).contains(id) ? 1 : 0) + (set(followings, id).contains(viewer) ? 2 : 0));
        return out;
    }

    private JsonArray usersView(List<JsonObject> list, int viewer) {
        JsonArray out = new JsonArray();
        for (JsonObject u : list) out.add(userView(u, viewer));
        return out;
    }

    private JsonArray gamesView(List<JsonObject> list, int uid) {
        JsonArray out = new JsonArray();
        for (JsonObject g : list) {
            JsonObject o = copy(g);
            o.addProperty("playing", set(myGames, uid).contains(id(g)) ? 1 : 0);
            out.add(o);
        }
        return out;
    }

    /** Videos with the names, logos and avatars that lists show beside them, and the viewer's collect flag. */
    private JsonArray videosView(List<JsonObject> list, int viewer) {
        JsonArray out = new JsonArray();
        for (JsonObject v : list) {
            JsonObject o = copy(v);
            JsonObject g = games.get(v.get("gameId").getAsInt()), u = users.get(v.get("userId").getAsInt());
            if (g != null) {
                o.add("gameName", g.get("name"));
                o.add("gameLogo", g.get("logo"));
                o.add("gamePlayersCount", g.get("playsCount"));
            }
            if (u != null) {
                o.add("userNickname", u.get("nickname"));
                if (u.has("avatar")) o.add("userAvatarUrl", u.get("avatar"));
            }
            for (JsonElement c : seed.getAsJsonArray("categories")) {
                if (c.getAsJsonObject().get("class_id").equals(v.get("class_id"))) o.add("class_name", c.getAsJsonObject().get("class_name"));
            }
            o.addProperty("isCollect", set(collects, viewer).contains(id(v)) ? 1 : 0);
            out.add(o);
        }
        return out;
    }

    private void addVideo(JsonObject v) {
        for (String k : new String[]{"viewsCount", "praisesCount", "pop", "flower"}) {
            if (!v.has(k)) v.addProperty(k, 0);
        }
        v.add("videoUrl", v.get("url"));
        v.add("videoImage", v.get("thumbUrl"));
        v.addProperty("shortUrl", "http://www.sharevideo.example/index.php?s=/Home/Video/" + id(v));
        videos.put(id(v), v);
        nextId = Math.max(nextId, id(v));
    }

    private void addStatus(JsonObject u, JsonObject v, int type) {
        JsonObject st = new JsonObject();
        st.addProperty("id", ++nextId);
        st.addProperty("uid", id(u));
        st.addProperty("vid", id(v));
        st.addProperty("type", type);
        st.add("nickname", u.get("nickname"));
        if (u.has("avatar")) st.add("userface", u.get("avatar"));
        st.addProperty("ctime", now());
        st.add("title", v.get("title"));
        st.add("img_url", v.get("thumbUrl"));
        st.add("length", v.get("duration"));
        JsonObject g = games.get(v.get("gameId").getAsInt());
        if (g != null) st.add("game", g.get("name"));
        st.add("pop", v.get("pop"));
        st.add("flower", v.get("flower"));
        st.add("comments", new JsonArray());
        statuses.add(0, st);
    }

    private int flowers(int uid) {
        int sum = 0;
        for (JsonObject v : filter("userId", uid)) sum += v.get("flower").getAsInt();
        return sum;
    }

    private List<JsonObject> filter(String key, int value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject v : videos.values()) {
            if (v.has(key) && v.get(key).getAsInt() == value) list.add(0, v);
        }
        return list;
    }

    private String store(String path, byte[] bytes) {
        files.put(path, bytes);
        return path;
    }

    private JsonObject user(int id) throws Fail {
        if (!users.containsKey(id)) throw new Fail("用户不存在，请重新登录");
        return users.get(id);
    }

    private JsonObject video(int id) throws Fail {
        if (!videos.containsKey(id)) throw new Fail("该视频不存在或已删除");
        return videos.get(id);
    }

    private JsonObject game(int id) throws Fail {
        if (!games.containsKey(id)) throw new Fail("该游戏不存在");
        return games.get(id);
    }

    private JsonObject status(int id) throws Fail {
        for (JsonObject st : statuses) {
            if (id(st) == id) return st;
        }
        throw new Fail("该动态不存在或已删除");
    }

    private JsonObject task(int uid, Map<String, String> p) throws Fail {
        JsonObject task = tasks.get(num(p.get("taskid")));
        if (task == null || num(str(task.get("uid"))) != uid) throw new Fail("上传任务不存在");
        return task;
    }

    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int limit = num(p.get("limit")) > 0 ? num(p.get("limit")) : 10;
        int from = (Math.max(num(p.get("page")), 1) - 1) * limit;
        return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + limit));
    }

    private static JsonArray limit(JsonArray all, int limit) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < all.size() && (limit <= 0 || i < limit); i++) out.add(all.get(i));
        return out;
    }

    private static <K> Set<Integer> set(Map<K, Set<Integer>> map, K key) {
        return map.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    private static JsonObject parseObject(String json) throws Fail {
        try {
            return new JsonParser().parse(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail("参数格式不正确");
        }
    }

    private static boolean contains(JsonObject o, String key, String keyword) {
        return o.has(key) && str(o.get(key)).toLowerCase().contains(keyword.toLowerCase());
    }

    private static JsonObject copy(JsonElement o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    private static int id(JsonElement o) {
        return o.isJsonObject() ? o.getAsJsonObject().get("id").getAsInt() : o.getAsInt();
    }

    private static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
