// Stand-in for the app's server (api.php on api.example / biz.ttsservice.example, its files and uploads) and for Aliyun Green's text scan.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One loopback HTTP server, reached as a proxy: dispatches on path and query, whatever the host. State is in memory. */
public class StubServer implements HttpHandler {

    static final String DATA = "stubs/stubserver/data/";
    static final String[] PROFILE = {"name", "sex", "qq", "weixin", "telephone", "email", "photo"};

    private static HttpHandler handler;
    private static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private static final Map<String, Integer> giftCards = new HashMap<String, Integer>();
    private static final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private static final JSONObject configChanges = new JSONObject();
    private static int nextId = 10000;
    private static String privateKey;

    /**
     * Idempotent. Each Robolectric sandbox loads its own copy of this class: the one HttpServer is kept in the
     * system properties and hands its requests to the copy (and state) of the sandbox that called start last.
     */
    public static synchronized void start(int port) {
        if (handler != null && handler == System.getProperties().get("stubserver.handler")) return;
        try {
            HttpServer server = (HttpServer) System.getProperties().get("stubserver.server");
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                System.getProperties().put("stubserver.server", server);
            } else {
                server.removeContext("/");
            }
            if (handler == null) {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(1024);
                privateKey = Base64.getEncoder().encodeToString(gen.generateKeyPair().getPrivate().getEncoded());
                handler = new StubServer();
            }
            server.createContext("/", handler);
            System.getProperties().put("stubserver.handler", handler);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- test hooks ----

    /** Registers an e-mail account as 1003 would; returns its user id, or null if the e-mail is taken. */
    public static synchronized String addUser(String email, String password) {
        return find("email", email) != null ? null : newUser("email", email, password).getString("userid");
    }

    public static synchronized void setCoins(String userId, int coins) {
        setCoins(users.get(userId), coins);
    }

    public static synchronized int getCoins(String userId) {
        return users.get(userId).getIntValue("coins");
    }

    public static synchronized void addGiftCard(String code, int coins) {
        giftCards.put(code, coins);
    }

    /** Makes the gray-control config announce this version code, with the file served at its update URL. */
    public static synchronized void announceVersion(int versionCode, byte[] file) {
        configChanges.put("newversioncode", String.valueOf(versionCode));
        configChanges.put("newversionurl", "http://api.example/tts/update/tts.apk");
        uploads.put("/tts/update/tts.apk", file);
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Object[] reply;
        try {
            reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Host"), ex.getRequestHeaders().getFirst("Range"),
                    readAll(ex.getRequestBody()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Object[]{500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)};
        }
        byte[] body = (byte[]) reply[2];
        ex.getResponseHeaders().set("Content-Type", (String) reply[1]);
        if (reply.length > 3) ex.getResponseHeaders().set("Content-Range", (String) reply[3]);
        ex.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** Returns {status code, content type, body[, content range]}. */
    static synchronized Object[] answer(String method, String path, String query, String host, String range,
                                        byte[] body) throws Exception {
        if (path.endsWith("/api.php")) {
            Matcher m = Pattern.compile("(^|&)c=(\\d+)").matcher(query == null ? "" : query);
            JSONObject req = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            return json(api(m.find() ? m.group(2) : "", req == null ? new JSONObject() : req));
        }
        if (path.equals("/green/text/scan")) return json(textScan(JSON.parseObject(new String(body, StandardCharsets.UTF_8))));
        if ("POST".equals(method)) {
            uploads.put(path, body);
            JSONObject r = ok("上传成功");
            r.put("url", "http://" + host + path);
            return json(r);
        }
        byte[] data = uploads.get(path);
        if (data == null) {
            File file = path.endsWith("/sample.plist") ? new File("src/main/assets/demo.xml") : new File(DATA + "www" + path);
            if (!file.isFile()) return new Object[]{404, "text/plain", new byte[0]};
            data = Files.readAllBytes(file.toPath());
        }
        String type = path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".html") ? "text/html; charset=utf-8"
                : path.endsWith(".lrc") ? "text/plain; charset=utf-8" : path.endsWith(".plist") ? "text/xml" : "application/octet-stream";
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            return new Object[]{206, type, Arrays.copyOfRange(data, from, data.length), "bytes " + from + "-" + (data.length - 1) + "/" + data.length};
        }
        return new Object[]{200, type, data};
    }

    static JSONObject api(String c, JSONObject req) throws Exception {
        JSONObject base = req.containsKey("base") ? req.getJSONObject("base") : new JSONObject();
        JSONObject p = req.containsKey("param") ? req.getJSONObject("param") : new JSONObject();
        JSONObject u = users.get(base.getString("userid"));
        JSONObject r = ok("成功");
        switch (c) {
            case "1003": // UserRegister
                if (find(p.getString("authtype"), p.getString("authname")) != null) return fail("该账号已注册");
                u = newUser(p.getString("authtype"), p.getString("authname"), p.getString("authpassword"));
                r.put("userid", u.getString("userid"));
                r.put("sid", u.getString("sid"));
                r.put("descinfo", "注册成功");
                return r;
            case "1004": // UserLogin
                u = find(p.getString("authtype"), p.getString("authname"));
                if (u == null || !u.getString("authpassword").equals(p.getString("authpassword"))) return fail("账号或密码错误");
                return login(u, r);
            case "1005": // UpdateUserInfo
                if (u == null) return fail("请先登录");
                for (String k : PROFILE) if (p.containsKey(k)) u.put(k, p.getString(k));
                r.put("descinfo", "资料已更新");
                return r;
            case "1006": // ForgetPassword
                if (find("email", p.getString("authname")) == null) return fail("该邮箱未注册");
                r.put("descinfo", "重置密码的邮件已发送");
                return r;
            case "1007": // UpdateCoinsInfo: coins only go down by what the client spent since its last sync,
                // counted only when the client's copy of the server state is current (its update index)
                if (u == null) return fail("请先登录");
                int spent = Integer.parseInt(p.getString("servercoinsinclient")) - Integer.parseInt(p.getString("clientcoins"));
                boolean current = String.valueOf(u.getIntValue("coinsupdateindex")).equals(p.getString("serverupdateindexinclient"));
                if (spent > 0 && current) setCoins(u, Math.max(0, u.getIntValue("coins") - spent));
                Set<String> ids = new LinkedHashSet<String>(Arrays.asList(u.getString("musicids").split(",")));
                Set<String> known = catalogueIds();
                for (String id : String.valueOf(p.getString("clientmusicids")).split(",")) if (known.contains(id)) ids.add(id);
                ids.remove("");
                u.put("musicids", String.join(",", ids));
                u.put("speaker", u.getIntValue("speaker") | Integer.parseInt(p.getString("clientspeaker")));
                r.put("delads", "0");
                r.put("coins", String.valueOf(u.getIntValue("coins")));
                r.put("musicids", u.getString("musicids"));
                r.put("speaker", String.valueOf(u.getIntValue("speaker")));
                r.put("coinsupdateindex", String.valueOf(u.getIntValue("coinsupdateindex")));
                return r;
            case "1008": // ActivateRecommendCode
                String code = p.getString("recommenduserid");
                if (u == null) return fail("请先登录");
                if (!users.containsKey(code) || code.equals(u.getString("userid"))) return fail("推荐码无效");
                u.put("recommender", code);
                r.put("descinfo", "推荐码已激活");
                return r;
            case "1009": // ThirdPartyLogin
                u = find(p.getString("authtype"), p.getString("authname"));
                if (u == null) {
                    u = newUser(p.getString("authtype"), p.getString("authname"), p.getString("authpassword"));
                    for (String k : PROFILE) if (p.getString(k) != null && !p.getString(k).isEmpty()) u.put(k, p.getString(k));
                }
                return login(u, r);
            case "1010": // WXPayOrder: an order that is never paid
                r.put("partnerid", "1900000000");
                r.put("prepayid", newOrder("wx"));
                r.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
                r.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                r.put("packagevalue", "Sign=WXPay");
                r.put("sign", md5((r.getString("prepayid") + r.getString("noncestr")).getBytes(StandardCharsets.UTF_8)).toUpperCase());
                return r;
            case "1011": // ALiPayOrder: an order that is never paid
                r.put("partnerid", "2088000000000000");
                r.put("selleraccount", "seller@example.com");
                r.put("tradeno", newOrder("ali"));
                r.put("notifyurl", "http://biz.ttsservice.example/tts/notify.php");
                r.put("privatekey", privateKey);
                return r;
            case "1012": // ActivateGiftCard
                if (u == null) return fail("请先登录");
                Integer value = giftCards.remove(p.getString("code"));
                if (value == null) return fail("礼品卡无效或已使用");
                setCoins(u, u.getIntValue("coins") + value);
                r.put("value", value);
                return r;
            case "1015": // ShareDataUpload
                r.put("ID", String.valueOf(nextId++));
                return r;
            case "1017": // GrayControl
                r.putAll(JSON.parseObject(read("config.json")));
                r.putAll(configChanges);
                return r;
            case "1018": // QueryOnlineMusicList
                r.put("items", JSON.parseArray(read("catalogue.json")));
                return r;
            case "1019": // QueryUserMusicList
                r.put("items", u == null ? new JSONArray() : u.getJSONArray("music"));
                return r;
            case "1020": // AddUserMusic
                if (u == null) return fail("请先登录");
                JSONObject item = new JSONObject();
                item.put("id", String.valueOf(nextId++));
                item.put("score", "0");
                for (String k : new String[]{"name", "url", "md5", "size"}) item.put(k, p.getString(k));
                u.getJSONArray("music").add(item);
                r.put("ID", item.getString("id"));
                return r;
            case "1021": // DelUserMusic
                if (u == null) return fail("请先登录");
                final String id = p.getString("ID");
                u.getJSONArray("music").removeIf(o -> id.equals(((JSONObject) o).getString("id")));
                return r;
            default:
                return fail("未知命令");
        }
    }

    /** Aliyun Green TextScan: "block" with the word's label when the text holds a listed word, "pass" otherwise. */
    static JSONObject textScan(JSONObject req) throws Exception {
        JSONArray data = new JSONArray();
        // Unlike Aliyun Green's TextScan, this stub checks no signature or authorization headers,
        // since only the body reaches it. It also looks at no scene or task options and runs no
        // model: the only test is a plain substring match. Each line of words.txt must split into
        // exactly two whitespace-separated fields, word then label, or it is skipped; the first
        // matching line decides.
        for (Object o : req.getJSONArray("tasks")) {
            JSONObject task = (JSONObject) o;
            String content = task.getString("content");
            JSONObject result = new JSONObject();
            result.put("suggestion", "pass");
            result.put("label", "normal");
            for (String line : read("words.txt").split("\n")) {
                String[] w = line.trim().split("\\s+");
                if (w.length == 2 && content != null && content.contains(w[0])) {
                    result.put("suggestion", "block");
                    result.put("label", w[1]);
                    break;
                }
            }
            // The real service can also answer "review" and puts fields such as rate and scene in
            // each result. Here a result holds only suggestion and label, and each task's code is
            // a fixed 200.
            JSONObject t = new JSONObject();
            t.put("code", 200);
            t.put("results", new JSONArray(Arrays.<Object>asList(result)));
            data.add(t);
        }
        JSONObject r = new JSONObject();
        r.put("code", 200);
        r.put("data", data);
        return r;
    }

    // ---- helpers ----

    static JSONObject newUser(String authType, String authName, String password) {
        JSONObject u = new JSONObject();
        u.put("userid", String.valueOf(nextId++));
        u.put("sid", UUID.randomUUID().toString());
        u.put("authtype", authType);
        u.put("authname", authName);
        u.put("authpassword", password);
        for (String k : PROFILE) u.put(k, "");
        u.put("sex", "0");
        if ("email".equals(authType)) u.put("email", authName);
        u.put("musicids", "");
        u.put("music", new JSONArray());
        users.put(u.getString("userid"), u);
        return u;
    }

    static JSONObject find(String authType, String authName) {
        for (JSONObject u : users.values())
            if (authName != null && authName.equals(u.getString("authname")) && String.valueOf(authType).equals(u.getString("authtype"))) return u;
        return null;
    }

    static JSONObject login(JSONObject u, JSONObject r) {
        u.put("sid", UUID.randomUUID().toString());
        r.put("userid", u.getString("userid"));
        r.put("sid", u.getString("sid"));
        for (String k : PROFILE) r.put(k, u.getString(k));
        r.put("descinfo", "登录成功");
        return r;
    }

    static void setCoins(JSONObject u, int coins) {
        u.put("coins", coins);
        u.put("coinsupdateindex", u.getIntValue("coinsupdateindex") + 1);
    }

    static String newOrder(String prefix) {
        return prefix + System.currentTimeMillis() + (nextId++);
    }

    static Set<String> catalogueIds() throws IOException {
        Set<String> ids = new LinkedHashSet<String>();
        for (Object g : JSON.parseArray(read("catalogue.json")))
            for (Object s : ((JSONObject) g).getJSONArray("item")) ids.add(((JSONObject) s).getString("id"));
        return ids;
    }

    static JSONObject ok(String desc) {
        JSONObject r = new JSONObject(true);
        r.put("status", "0");
        r.put("descinfo", desc);
        return r;
    }

    static JSONObject fail(String desc) {
        JSONObject r = ok(desc);
        r.put("status", "1");
        return r;
    }

    static Object[] json(JSONObject r) {
        return new Object[]{200, "application/json; charset=utf-8", r.toJSONString().getBytes(StandardCharsets.UTF_8)};
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA + name).toPath()), StandardCharsets.UTF_8);
    }

    static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
