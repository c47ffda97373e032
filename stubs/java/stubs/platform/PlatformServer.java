// Stand-in for the book platform's server: a loopback HTTP server over the data set in stubs/data that checks passwords, keeps users, gold, purchases and progress in memory, and serves book files with Range.
package stubs.platform;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Routes: /api/ACTION (form or query parameters; answers a Result JSON: success, errorCode, message,
 * returnJSON, extendInfo), /api/GetCover2 (the book key as plain text), /books/[LINE/]FILE (book
 * files, with Range) and /covers/NAME, /images/NAME (drawn placeholder PNGs).
 * Error codes: 1 refused, 400 wrong name or password, 401 not signed in (unknown user or token),
 * 402 too little gold.
 */
public final class PlatformServer {

    static final int FAIL = 1;
    static final int LOGIN_FAILED = 400;
    static final int NEED_LOGIN = 401;
    static final int GOLD_TOO_LITTLE = 402;

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int PAGE_SIZE = 10;
    private static final int LOOK_LIMIT = 6;

    private static volatile PlatformServer current;

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, JsonObject> books = new LinkedHashMap<>();
    private final Map<String, String> bookIdByFile = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<JsonObject>> chapters = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final Map<String, Integer> tagViews = new HashMap<>();
    private final List<String> vipDownloads = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final JsonObject config;
    private final JsonElement adverts;
    private int seq = 10000;

    /** A user: password is "" for a device's temporary account; a platform account's is its first access token. */
    static final class Account {
        final String id;
        String password;
        String nickName;
        int gold;
        long vipEndTime;
        boolean temp;
        String platform;
        String deviceId = "";
        final List<String> favorites = new ArrayList<>();
        final Set<String> boughtBooks = new HashSet<>();
        final Map<String, Set<String>> boughtChapters = new HashMap<>();
        final Map<String, JsonObject> progress = new LinkedHashMap<>();
        final Set<String> goldGiven = new HashSet<>();

        Account(String id, String password, String nickName) {
            this.id = id;
            this.password = password;
            this.nickName = nickName;
        }

        boolean vipActive() {
            return vipEndTime > System.currentTimeMillis();
        }

        Set<String> chaptersOf(String bookId) {
            return boughtChapters.computeIfAbsent(bookId, k -> new HashSet<>());
        }
    }

    /** A refused request: its code and message go back in the Result. */
    static final class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private PlatformServer(int port) throws IOException {
        for (JsonElement e : PlatformData.json("books.json").getAsJsonArray()) {
            JsonObject book = e.getAsJsonObject();
            String id = book.get("bookID").getAsString();
            String file = fileName(str(book, "bookURL"));
            if (!file.isEmpty()) {
                byte[] data = PlatformData.bytes("books/" + file);
                files.put(file, data);
                bookIdByFile.put(file, id);
                book.addProperty("bookSize", data.length);
            }
            books.put(id, book);
        }
        for (Map.Entry<String, JsonElement> e : PlatformData.json("chapters.json").getAsJsonObject().entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement c : e.getValue().getAsJsonArray()) {
                list.add(c.getAsJsonObject());
            }
            chapters.put(e.getKey(), list);
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : PlatformData.json("users.json").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            Account a = new Account(str(u, "userID"), str(u, "password"), str(u, "nickName"));
            a.gold = u.get("androidGoldNum").getAsInt();
            int vipDays = u.get("vipDays").getAsInt();
            a.vipEndTime = vipDays > 0 ? now + vipDays * DAY : 0;
            for (JsonElement b : u.getAsJsonArray("favorites")) {
                a.favorites.add(b.getAsString());
            }
            for (JsonElement b : u.getAsJsonArray("boughtBooks")) {
                a.boughtBooks.add(b.getAsString());
            }
            for (Map.Entry<String, JsonElement> b : u.getAsJsonObject("boughtChapters").entrySet()) {
                for (JsonElement c : b.getValue().getAsJsonArray()) {
                    a.chaptersOf(b.getKey()).add(c.getAsString());
                }
            }
            accounts.put(lower(a.id), a);
        }
        config = PlatformData.json("config.json").getAsJsonObject();
        adverts = PlatformData.json("adverts.json");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static PlatformServer start(int port) throws IOException {
        PlatformServer server = new PlatformServer(port);
        server.http.start();
        current = server;
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (current == this) {
            current = null;
        }
    }

    /** Adds gold to a user of the running server, as a paid recharge would; only tests call this. */
    public static void creditGoldForTest(String userId, int gold) {
        PlatformServer server = current;
        synchronized (server) {
            server.accounts.get(lower(userId)).gold += gold;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.equals("/api/GetCover2")) {
                String key;
                synchronized (this) {
                    JsonObject book = books.get(p.getOrDefault("bookID", ""));
                    key = book != null && !str(book, "bookURL").isEmpty() && canRead(book, signedIn(p)) ? bookKey(book) : "";
                }
                send(ex, 200, "text/plain; charset=utf-8", key.getBytes(StandardCharsets.UTF_8), null);
            } else if (path.startsWith("/api/")) {
                JsonObject result;
                try {
                    synchronized (this) {
                        result = api(path.substring(5), p);
                    }
                } catch (Fail f) {
                    result = new JsonObject();
                    result.addProperty("success", false);
                    result.addProperty("errorCode", f.code);
                    result.addProperty("message", f.getMessage());
                }
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8), null);
            } else if (path.startsWith("/books/")) {
                download(ex, fileName(path), p);
            } else if (path.startsWith("/covers/") || path.startsWith("/images/")) {
                send(ex, 200, "image/png", image(path), null);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private JsonObject api(String action, Map<String, String> p) throws Fail {
        switch (action) {
            case "Login":
                return ok(login(p));
            case "TempUser":
                return ok(tempUser(p.getOrDefault("deviceID", "")));
            case "VerifyPlatformLogin":
                return ok(verifyPlatform(p));
            case "PlatformLogin":
                return ok(platformLogin(p));
            case "GetUserExtraInfo": {
                JsonObject extra = new JsonObject();
                extra.add("vipInfo", vipInfo(account(p.get("userID"))));
                return ok(extra);
            }
            case "OpenVip":
                return ok(openVip(p));
            case "AddGold":
                return ok(addGold(p));
            case "AddTagPageView":
                tagViews.merge(required(p, "tag"), 1, Integer::sum);
                return ok(true);
            case "AddBookPageView": {
                JsonObject book = book(p.get("bookID"));
                book.addProperty("views", book.get("views").getAsInt() + 1);
                return ok(true);
            }
            case "CreateSmsPayOrder":
                return ok(createSmsOrder(p));
            case "SubmitSmsValidateCode":
                if (!orders.containsKey(p.getOrDefault("orderID", ""))) {
                    throw new Fail(FAIL, "订单不存在");
                }
                // billing cannot run here: the order stays unpaid
                return ok(orders.get(p.get("orderID")).get("paid").getAsBoolean());
            case "UploadProgress":
                return ok(uploadProgress(p));
            case "GetBooksByIds": {
                JsonArray list = new JsonArray();
                for (String id : p.getOrDefault("bookIds", "").split(":::")) {
                    if (books.containsKey(id.trim())) {
                        list.add(books.get(id.trim()));
                    }
                }
                return ok(list);
            }
            case "GetFavoriteBooks":
                return ok(favorites(p));
            case "UploadVipBookStatus": {
                JsonObject book = book(p.get("bookID"));
                Account a = account(p.get("userID"));
                if (!bool(book, "vip") || !a.vipActive()) {
                    throw new Fail(FAIL, "不是VIP书籍或VIP已过期");
                }
                vipDownloads.add(a.id + ":" + str(book, "bookID") + ":" + p.getOrDefault("status", ""));
                return ok(true);
            }
            case "GetEverybodyLookBooks":
                return ok(everybodyLook(book(p.get("bookID"))));
            case "GetChapterList": {
                JsonArray list = new JsonArray();
                for (JsonObject c : chapters(p.get("bookID"))) {
                    list.add(chapterInfo(c, p.get("bookID")));
                }
                return ok(list);
            }
            case "GetChapterContent":
                return ok(chapterContent(p));
            case "BuyChapters":
                return ok(buyChapters(p));
            case "GetUpdateFlagList": {
                JsonArray list = new JsonArray();
                for (String id : p.getOrDefault("bookIds", "").split(":::")) {
                    List<JsonObject> cs = chapters.get(id.trim());
                    if (cs != null) {
                        JsonObject flag = new JsonObject();
                        flag.addProperty("bookID", id.trim());
                        flag.addProperty("lastOrderNum", cs.get(cs.size() - 1).get("order").getAsInt());
                        list.add(flag);
                    }
                }
                return ok(list);
            }
            case "GetChapterInfoListByUpdate":
                return chaptersSince(p);
            case "GetBoughtChapterIdList": {
                JsonArray ids = new JsonArray();
                for (String id : account(p.get("userName")).chaptersOf(p.getOrDefault("bookID", ""))) {
                    ids.add(id);
                }
                return ok(ids);
            }
            case "GetConfigInfo":
                return ok(config.get("configInfo"));
            case "GetSplashConfig":
                return ok(config.get("splashConfig"));
            case "GetAdvertLocation":
                return ok(adverts);
            case "GetKeyByFileName": {
                String id = bookIdByFile.get(p.getOrDefault("bookfilename", ""));
                if (id == null || !canRead(books.get(id), signedIn(p))) {
                    throw new Fail(FAIL, "没有该书的密钥");
                }
                JsonObject key = new JsonObject();
                key.addProperty("key", bookKey(books.get(id)));
                return ok(key);
            }
            case "GetComments":
                return ok(comments(p));
            case "AddComment":
                return ok(addComment(p));
            case "GetRelatedBooks":
                return ok(relatedBooks(book(p.get("bookID"))));
            case "GetBookTags": {
                JsonArray tags = new JsonArray();
                for (String name : tagsOf(book(p.get("bookID")))) {
                    JsonObject tag = new JsonObject();
                    tag.addProperty("name", name);
                    tags.add(tag);
                }
                return ok(tags);
            }
            case "BuyBook":
                return ok(buyBook(p));
            case "GetXPathList":
                return ok(config.get("xpathList"));
            case "GetCategoryList":
                return ok(catalog().get("categories"));
            case "GetRankList":
                return ok(catalog().get("ranks"));
            case "GetHotKeywords":
                return ok(catalog().get("hotKeywords"));
            case "GetSpecialList":
                return ok(page(catalog().getAsJsonArray("specials"), number(p, "page")));
            case "GetHomeInfos":
                return ok(homeInfos(number(p, "hobbyID")));
            case "GetBookList":
                return ok(bookList(p));
            case "GetBookReviewList":
                return ok(reviews(number(p, "page")));
            case "CollectBook":
                return ok(collectBook(p));
            case "GetAuthCode":
                return ok(captcha(p.getOrDefault("deviceID", "")));
            case "Register":
                return ok(register(p));
            case "GetBindTelCode":
                return ok(sendPhoneCode(required(p, "phone")));
            case "PhoneLogin":
                return ok(phoneLogin(p));
            default:
                throw new Fail(FAIL, "unknown action " + action);
        }
    }

    private JsonObject login(Map<String, String> p) throws Fail {
        Account a = accounts.get(lower(p.get("userName")));
        if (a == null || a.temp || !a.password.equals(p.getOrDefault("password", ""))) {
            throw new Fail(LOGIN_FAILED, "用户名或密码错误");
        }
        // the gold of this device's temporary account moves to the account signed in to
        Account from = accounts.get(lower(p.get("userID")));
        String device = p.getOrDefault("deviceID", "");
        boolean moved = false;
        if (from != null && from != a && from.temp && from.gold > 0 && !device.isEmpty() && device.equals(from.deviceId)) {
            a.gold += from.gold;
            from.gold = 0;
            moved = true;
        }
        JsonObject user = userJson(a);
        user.addProperty("isSuccess", String.valueOf(moved));
        return user;
    }

    private JsonObject tempUser(String device) {
        if (!device.isEmpty()) {
            for (Account a : accounts.values()) {
                if (a.temp && device.equals(a.deviceId)) {
                    return userJson(a);
                }
            }
        }
        Account a = new Account("guest" + (++seq), "", "");
        a.temp = true;
        a.deviceId = device;
        accounts.put(lower(a.id), a);
        return userJson(a);
    }

    private boolean verifyPlatform(Map<String, String> p) {
        String name = p.getOrDefault("userName", "");
        String platform = lower(name).endsWith("sina") ? "sina" : lower(name).endsWith("qq") ? "qq" : null;
        if (platform == null || name.length() <= platform.length()) {
            return false;
        }
        Account a = accounts.get(lower(name));
        if (a == null) {
            a = new Account(name, "", "");
            a.platform = platform;
            accounts.put(lower(name), a);
        }
        if (a.platform == null) {
            return false;
        }
        a.nickName = p.getOrDefault("nickName", a.nickName);
        return true;
    }

    private JsonObject platformLogin(Map<String, String> p) throws Fail {
        Account a = accounts.get(lower(p.get("userName")));
        String token = p.getOrDefault("accessToken", "");
        if (a == null || a.platform == null || token.isEmpty()) {
            throw new Fail(LOGIN_FAILED, "第三方账号未验证");
        }
        if (a.password.isEmpty()) {
            a.password = token;
        } else if (!a.password.equals(token)) {
            throw new Fail(LOGIN_FAILED, "第三方账号验证失败");
        }
        JsonObject user = userJson(a);
        user.addProperty("isSuccess", "false");
        return user;
    }

    private JsonObject openVip(Map<String, String> p) throws Fail {
        Account a = account(p.get("userName"));
        int gold = number(p, "goldNum");
        int days = 0;
        for (JsonElement plan : config.getAsJsonArray("vipPlans")) {
            if (plan.getAsJsonObject().get("goldNum").getAsInt() == gold) {
                days = plan.getAsJsonObject().get("dayNum").getAsInt();
            }
        }
        if (days == 0) {
            throw new Fail(FAIL, "没有该VIP套餐");
        }
        if (a.gold < gold) {
            throw new Fail(GOLD_TOO_LITTLE, "金币不足，请先充值");
        }
        a.gold -= gold;
        a.vipEndTime = Math.max(a.vipEndTime, System.currentTimeMillis()) + days * DAY;
        return vipInfo(a);
    }

    /** Bonus gold (sign-in, share, binding, campaign): each kind at most once a day. */
    private boolean addGold(Map<String, String> p) throws Fail {
        Account a = account(p.get("userName"));
        int amount = number(p, "amount");
        if (amount <= 0) {
            throw new Fail(FAIL, "金币数量无效");
        }
        String day = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
        if (!a.goldGiven.add(required(p, "pid") + "@" + day)) {
            return false;
        }
        a.gold += amount;
        return true;
    }

    private JsonObject createSmsOrder(Map<String, String> p) throws Fail {
        Account a = account(p.get("userName"));
        String channel = p.getOrDefault("payChannel", "");
        if (!channel.equals("wap") && !channel.equals("sms")) {
            throw new Fail(FAIL, "不支持的支付方式");
        }
        int n = ++seq;
        JsonObject order = new JsonObject();
        order.addProperty("userID", a.id);
        order.addProperty("price", number(p, "price"));
        order.addProperty("goldNum", number(p, "goldNum"));
        order.addProperty("phoneNumber", required(p, "phoneNumber"));
        order.addProperty("paid", false);
        orders.put("SO" + n, order);
        JsonObject reply = new JsonObject();
        reply.addProperty("order_id", "SO" + n);
        reply.addProperty("ext_orderID", "EXT" + n);
        if (channel.equals("sms")) {
            reply.addProperty("service_code", "1066" + (n % 10000));
            reply.addProperty("sms_content", "PAY SO" + n);
        }
        return reply;
    }

    /** Keeps each uploaded book's newest progress and answers every record stored since lastUpdateDate. */
    private JsonArray uploadProgress(Map<String, String> p) throws Fail {
        Account a = signedIn(p.get("userName"), p.get("password"));
        long now = System.currentTimeMillis();
        for (JsonElement e : JsonParser.parseString(p.getOrDefault("progress", "[]")).getAsJsonArray()) {
            JsonObject record = e.getAsJsonObject();
            String bookId = str(record, "bookid");
            JsonObject old = a.progress.get(bookId);
            if (!bookId.isEmpty() && (old == null || number(record, "lastReadTime") >= number(old, "lastReadTime"))) {
                JsonObject stored = record.deepCopy();
                stored.addProperty("serverTime", now);
                a.progress.put(bookId, stored);
            }
        }
        long since = time(p.getOrDefault("lastUpdateDate", ""), "yyyy-MM-dd HH:mm:ss");
        JsonArray changed = new JsonArray();
        for (JsonObject record : a.progress.values()) {
            if (record.get("serverTime").getAsLong() > since) {
                changed.add(record);
            }
        }
        return changed;
    }

    private JsonArray favorites(Map<String, String> p) throws Fail {
        Account a = signedIn(p.get("userID"), p.get("token"));
        int page = Math.max(1, number(p, "page"));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(a.favorites.size(), page * PAGE_SIZE); i++) {
            if (books.containsKey(a.favorites.get(i))) {
                list.add(books.get(a.favorites.get(i)));
            }
        }
        return list;
    }

    /** The other books of the book's category, the most viewed first. */
    private JsonArray everybodyLook(JsonObject book) {
        List<JsonObject> same = new ArrayList<>();
        for (JsonObject b : books.values()) {
            if (b != book && str(b, "categoryId").equals(str(book, "categoryId"))) {
                same.add(b);
            }
        }
        same.sort((x, y) -> Integer.compare(y.get("views").getAsInt(), x.get("views").getAsInt()));
        JsonArray list = new JsonArray();
        for (JsonObject b : same.subList(0, Math.min(LOOK_LIMIT, same.size()))) {
            list.add(b);
        }
        return list;
    }

    /** A chapter's text for free chapters, the rule the reader claims (time-limited free, VIP), or bought ones. */
    private JsonObject chapterContent(Map<String, String> p) throws Fail {
        JsonObject book = book(p.get("bookID"));
        JsonObject chapter = chapter(p.get("bookID"), p.get("chapterID"));
        if (chapter.get("coin").getAsInt() > 0) {
            Account a = signedIn(p.get("userName"), p.get("token"));
            String rule = p.getOrDefault("freeType", "");
            boolean allowed = a.chaptersOf(str(book, "bookID")).contains(str(chapter, "id"))
                    || (rule.equals("free_by_time") && promotion(book, "free"))
                    || (rule.equals("free_by_vip") && bool(book, "vip") && a.vipActive());
            if (!allowed) {
                throw new Fail(FAIL, "本章需要购买后阅读");
            }
        }
        return content(chapter);
    }

    /**
     * Buys count chapters from chapterID (a negative sentinel starts at the first paid chapter not
     * yet bought) at the server's prices: each chapter's coin, or the book's discount price; "-1"
     * (the details screen's whole book, count 10086) costs the book's price.
     */
    private JsonObject buyChapters(Map<String, String> p) throws Fail {
        Account a = signedIn(p.get("userName"), p.get("token"));
        String bookId = p.getOrDefault("bookID", "");
        JsonObject book = book(bookId);
        Set<String> bought = a.chaptersOf(bookId);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : chapters(bookId)) {
            if (c.get("type").getAsInt() == 2) {
                list.add(c);
            }
        }
        String from = p.getOrDefault("chapterID", "");
        int start = -1;
        for (int i = 0; i < list.size() && start < 0; i++) {
            JsonObject c = list.get(i);
            if (from.startsWith("-") ? c.get("coin").getAsInt() > 0 && !bought.contains(str(c, "id")) : str(c, "id").equalsIgnoreCase(from)) {
                start = i;
            }
        }
        if (start < 0) {
            throw new Fail(FAIL, from.startsWith("-") ? "没有需要购买的章节" : "章节不存在");
        }
        boolean discount = "true".equals(p.get("discount"));
        if (discount && !promotion(book, "discount")) {
            throw new Fail(FAIL, "折扣活动已结束");
        }
        List<JsonObject> range = list.subList(start, Math.min(list.size(), start + Math.max(1, number(p, "count"))));
        int cost = 0;
        for (JsonObject c : range) {
            if (c.get("coin").getAsInt() > 0 && !bought.contains(str(c, "id"))) {
                cost += discount ? book.get("discountGoldNum").getAsInt() : c.get("coin").getAsInt();
            }
        }
        if (from.equals("-1")) {
            cost = Math.round(book.get("bookScore").getAsFloat() * 100);
        }
        if (a.gold < cost) {
            throw new Fail(GOLD_TOO_LITTLE, "金币不足，请先充值");
        }
        a.gold -= cost;
        JsonArray contents = new JsonArray();
        for (JsonObject c : range) {
            if (c.get("coin").getAsInt() > 0) {
                bought.add(str(c, "id"));
            }
            contents.add(content(c));
        }
        JsonObject result = new JsonObject();
        result.addProperty("buyCoin", cost);
        result.add("contentlist", contents);
        return result;
    }

    /** From order 0 the whole list replaces the reader's; else the chapters after order or changed since lastUpdateTime. */
    private JsonObject chaptersSince(Map<String, String> p) throws Fail {
        String bookId = p.getOrDefault("bookID", "");
        int order = number(p, "order");
        String since = p.getOrDefault("lastUpdateTime", "");
        JsonArray list = new JsonArray();
        for (JsonObject c : chapters(bookId)) {
            if (order <= 0 || c.get("order").getAsInt() > order || str(c, "updateTime").compareTo(since) > 0) {
                list.add(chapterInfo(c, bookId));
            }
        }
        JsonObject result = ok(list);
        JsonObject extend = new JsonObject();
        extend.addProperty("type", order <= 0 ? "replaceAll" : "merge");
        result.add("extendInfo", extend);
        return result;
    }

    private void download(HttpExchange ex, String file, Map<String, String> p) throws IOException {
        byte[] data;
        boolean allowed;
        synchronized (this) {
            data = files.get(file);
            allowed = data != null && canRead(books.get(bookIdByFile.get(file)), signedIn(p));
        }
        if (data == null) {
            send(ex, 404, "text/plain", "no such book file".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        if (!allowed) {
            send(ex, 403, "text/plain", "book not bought".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, "application/octet-stream", data, null);
            return;
        }
        String[] parts = range.substring(6).split("-", -1);
        int from = Integer.parseInt(parts[0].trim());
        int to = parts.length > 1 && !parts[1].trim().isEmpty() ? Math.min(Integer.parseInt(parts[1].trim()), data.length - 1) : data.length - 1;
        if (from >= data.length || from > to) {
            send(ex, 416, "text/plain", new byte[0], "bytes */" + data.length);
            return;
        }
        byte[] part = new byte[to - from + 1];
        System.arraycopy(data, from, part, 0, part.length);
        send(ex, 206, "application/octet-stream", part, "bytes " + from + "-" + to + "/" + data.length);
    }

    private boolean canRead(JsonObject book, Account a) {
        if (book.get("bookScore").getAsFloat() <= 0 || promotion(book, "free")) {
            return true;
        }
        return a != null && (a.boughtBooks.contains(str(book, "bookID")) || (bool(book, "vip") && a.vipActive()));
    }

    /** Whether the book's "free" or "discount" promotion runs now (until its endDate). */
    private static boolean promotion(JsonObject book, String kind) {
        return bool(book, kind) && time(str(book, "endDate"), "yyyy/MM/dd HH:mm:ss") > System.currentTimeMillis();
    }

    /** The book's key: 128 hex digits derived from its id. */
    private static String bookKey(JsonObject book) {
        String id = str(book, "bookID");
        return sha256("pelverix-book-key/" + id) + sha256(id + "/pelverix-book-key");
    }

    private JsonObject book(String id) throws Fail {
        JsonObject book = id == null ? null : books.get(id);
        if (book == null) {
            throw new Fail(FAIL, "书籍不存在");
        }
        return book;
    }

    private List<JsonObject> chapters(String bookId) throws Fail {
        List<JsonObject> list = bookId == null ? null : chapters.get(bookId);
        if (list == null) {
            throw new Fail(FAIL, "不是连载书籍");
        }
        return list;
    }

    private JsonObject chapter(String bookId, String chapterId) throws Fail {
        for (JsonObject c : chapters(bookId)) {
            if (str(c, "id").equalsIgnoreCase(chapterId)) {
                return c;
            }
        }
        throw new Fail(FAIL, "章节不存在");
    }

    private static JsonObject chapterInfo(JsonObject chapter, String bookId) {
        JsonObject info = chapter.deepCopy();
        info.remove("content");
        info.addProperty("bookId", bookId);
        return info;
    }

    private static JsonObject content(JsonObject chapter) {
        JsonObject content = new JsonObject();
        content.addProperty("id", str(chapter, "id"));
        content.addProperty("content", str(chapter, "content"));
        return content;
    }

    private Account account(String id) throws Fail {
        Account a = accounts.get(lower(id));
        if (a == null) {
            throw new Fail(NEED_LOGIN, "用户不存在，请先登录");
        }
        return a;
    }

    /** The user whose name and token (password) match; else the request is refused as not signed in. */
    private Account signedIn(String id, String token) throws Fail {
        Account a = accounts.get(lower(id));
        if (a == null || !a.password.equals(token == null ? "" : token)) {
            throw new Fail(NEED_LOGIN, "登录已失效，请重新登录");
        }
        return a;
    }

    /** The user of the common parameters userID and token, or null. */
    private Account signedIn(Map<String, String> p) {
        try {
            return signedIn(p.get("userID"), p.get("token"));
        } catch (Fail f) {
            return null;
        }
    }

    private static JsonObject userJson(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("userID", a.id);
        u.addProperty("nickName", a.nickName);
        u.addProperty("androidGoldNum", a.gold);
        u.addProperty("tempUser", a.temp);
        return u;
    }

    private static JsonObject vipInfo(Account a) {
        JsonObject vip = new JsonObject();
        vip.addProperty("userID", a.id);
        vip.addProperty("vipEndTime", a.vipEndTime);
        vip.addProperty("gold", a.gold);
        return vip;
    }

    private JsonObject ok(Object payload) {
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("errorCode", 0);
        result.addProperty("message", "");
        result.add("returnJSON", payload instanceof JsonElement ? (JsonElement) payload : gson.toJsonTree(payload));
        return result;
    }

    private byte[] image(String path) throws IOException {
        synchronized (images) {
            byte[] png = images.get(path);
            if (png == null) {
                BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
                g.fillRect(0, 0, 120, 160);
                g.setColor(Color.WHITE);
                g.fillRect(12, 100, 96, 8);
                g.fillRect(12, 116, 64, 6);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                png = out.toByteArray();
                images.put(path, png);
            }
            return png;
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, String contentRange) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (contentRange != null) {
            ex.getResponseHeaders().set("Content-Range", contentRange);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
        }
        return p;
    }

    private static void decode(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String required(Map<String, String> p, String key) throws Fail {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new Fail(FAIL, "缺少参数 " + key);
        }
        return value;
    }

    private static int number(Map<String, String> p, String key) throws Fail {
        try {
            return Integer.parseInt(p.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            throw new Fail(FAIL, "参数 " + key + " 不是数字");
        }
    }

    private static long number(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsLong() : 0;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    private static String fileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** Milliseconds of a date in the given pattern; 0 for a blank or unreadable one. */
    private static long time(String date, String pattern) {
        try {
            return date.isEmpty() ? 0 : new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every comment, those of comments.json first and then the ones added, kept in memory. */
    private List<JsonObject> comments;

    private List<JsonObject> allComments() throws Fail {
        if (comments == null) {
            comments = new ArrayList<>();
            try {
                for (JsonElement e : PlatformData.json("comments.json").getAsJsonArray()) {
                    comments.add(e.getAsJsonObject());
                }
            } catch (IOException e) {
                throw new Fail(FAIL, "评论数据无法读取");
            }
        }
        return comments;
    }

    /** The book's comments, the newest first; at most count (all when count is 0). */
    private JsonArray comments(Map<String, String> p) throws Fail {
        String bookId = str(book(p.get("bookID")), "bookID");
        int count = number(p, "count");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : allComments()) {
            if (str(c, "bookID").equals(bookId)) {
                list.add(c);
            }
        }
        list.sort((x, y) -> str(y, "date").compareTo(str(x, "date")));
        JsonArray result = new JsonArray();
        for (JsonObject c : count > 0 ? list.subList(0, Math.min(count, list.size())) : list) {
            result.add(c);
        }
        return result;
    }

    /** Stores the signed-in user's comment (rating 0 to 10) on the book. */
    private boolean addComment(Map<String, String> p) throws Fail {
        Account a = signedIn(p);
        if (a == null) {
            throw new Fail(NEED_LOGIN, "请先登录");
        }
        JsonObject book = book(p.get("bookID"));
        JsonObject c = new JsonObject();
        c.addProperty("commentID", "c" + (++seq));
        c.addProperty("bookID", str(book, "bookID"));
        c.addProperty("userID", a.id);
        c.addProperty("nickName", a.nickName == null || a.nickName.isEmpty() ? a.id : a.nickName);
        c.addProperty("content", required(p, "content").trim());
        c.addProperty("rating", Math.max(0, Math.min(10, number(p, "rating"))));
        c.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
        allComments().add(c);
        return true;
    }

    /** The book's tags: the words after "||" in its description. */
    private static List<String> tagsOf(JsonObject book) {
        String desc = str(book, "bookDesc");
        int at = desc.indexOf("||");
        List<String> tags = new ArrayList<>();
        for (String t : at < 0 ? new String[0] : desc.substring(at + 2).trim().split("\\s+")) {
            if (!t.isEmpty()) {
                tags.add(t);
            }
        }
        return tags;
    }

    /** Up to four other books sharing a tag with the book, the most viewed first. */
    private JsonArray relatedBooks(JsonObject book) {
        List<String> tags = tagsOf(book);
        List<JsonObject> same = new ArrayList<>();
        for (JsonObject b : books.values()) {
            if (b != book && !java.util.Collections.disjoint(tags, tagsOf(b))) {
                same.add(b);
            }
        }
        same.sort((x, y) -> Integer.compare(y.get("views").getAsInt(), x.get("views").getAsInt()));
        JsonArray list = new JsonArray();
        for (JsonObject b : same.subList(0, Math.min(4, same.size()))) {
            list.add(b);
        }
        return list;
    }

    /** Buys a paid book with gold (a book bought before costs nothing) and answers the gold left. */
    private int buyBook(Map<String, String> p) throws Fail {
        Account a = signedIn(p.get("userName"), p.get("token"));
        JsonObject book = book(p.get("bookID"));
        int price = Math.round(book.get("bookScore").getAsFloat() * 100);
        if (price <= 0 || a.boughtBooks.contains(str(book, "bookID"))) {
            return a.gold;
        }
        if (a.gold < price) {
            throw new Fail(GOLD_TOO_LITTLE, "金币不足，请先充值");
        }
        a.gold -= price;
        a.boughtBooks.add(str(book, "bookID"));
        return a.gold;
    }

    /** The store's catalog (categories, ranks, specials, hot keywords), read once. */
    private JsonObject catalog;

    private static final String[][] SECTIONS = {{"hot", "热门推荐"}, {"new", "新书上架"}, {"free", "免费专区"}, {"finish", "完本精选"}};
    private static final int SECTION_SIZE = 6;

    private JsonObject catalog() throws Fail {
        if (catalog == null) {
            try {
                catalog = PlatformData.json("catalog.json").getAsJsonObject();
            } catch (IOException e) {
                throw new Fail(FAIL, "书库数据无法读取");
            }
        }
        return catalog;
    }

    /** One page (from 1) of PAGE_SIZE entries of the list. */
    private static JsonArray page(Iterable<? extends JsonElement> list, int page) {
        int from = (Math.max(1, page) - 1) * PAGE_SIZE;
        JsonArray result = new JsonArray();
        int i = 0;
        for (JsonElement e : list) {
            if (i >= from && i < from + PAGE_SIZE) {
                result.add(e);
            }
            i++;
        }
        return result;
    }

    private static JsonObject find(JsonArray list, String key, String value) throws Fail {
        for (JsonElement e : list) {
            if (str(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(FAIL, "书单不存在");
    }

    /** The books of a hobby: those of the categories of that hobbyId; hobby 3 (免费) takes every book free to read. */
    private List<JsonObject> hobbyBooks(int hobby) throws Fail {
        Set<String> categories = new HashSet<>();
        for (JsonElement e : catalog().getAsJsonArray("categories")) {
            if (e.getAsJsonObject().get("hobbyId").getAsInt() == hobby) {
                categories.add(str(e.getAsJsonObject(), "categoryID"));
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : books.values()) {
            if (hobby == 3 ? canRead(b, null) : categories.contains(str(b, "categoryId"))) {
                list.add(b);
            }
        }
        return list;
    }

    /** A home section of the hobby: hot (most viewed first), new (newest first), free (free to read), finish (not being written). */
    private List<JsonObject> sectionBooks(int hobby, String key) throws Fail {
        List<JsonObject> list = hobbyBooks(hobby);
        switch (key) {
            case "hot":
                list.sort((x, y) -> Integer.compare(y.get("views").getAsInt(), x.get("views").getAsInt()));
                break;
            case "new":
                list.sort((x, y) -> str(y, "bookID").compareTo(str(x, "bookID")));
                break;
            case "free":
                list.removeIf(b -> !canRead(b, null));
                break;
            case "finish":
                list.removeIf(b -> number(b, "writestatus") == 101 || number(b, "writestatus") == 102);
                break;
            default:
                throw new Fail(FAIL, "没有该栏目 " + key);
        }
        return list;
    }

    /** The hot tab of a hobby: the section keys in order, their names and their first books. */
    private JsonObject homeInfos(int hobby) throws Fail {
        JsonArray order = new JsonArray();
        JsonObject names = new JsonObject();
        JsonObject lists = new JsonObject();
        for (String[] section : SECTIONS) {
            List<JsonObject> list = sectionBooks(hobby, section[0]);
            order.add(section[0]);
            names.addProperty(section[0], section[1]);
            lists.add(section[0], page(list.subList(0, Math.min(SECTION_SIZE, list.size())), 1));
        }
        JsonObject infos = new JsonObject();
        infos.add("orderList", order);
        infos.add("keyNameMap", names);
        infos.add("bookListMap", lists);
        return infos;
    }

    /**
     * One page of a book list of listType with value: keyword (title or author contains it, or a tag),
     * special, section (of hobbyID), rank (by its orderBy, highest first), partner, tag, author or category.
     */
    private JsonArray bookList(Map<String, String> p) throws Fail {
        String type = p.getOrDefault("listType", "");
        String value = required(p, "value").trim();
        List<JsonObject> list = new ArrayList<>();
        if (type.equals("special")) {
            for (JsonElement id : find(catalog().getAsJsonArray("specials"), "seriesID", value).getAsJsonArray("bookIds")) {
                list.add(book(id.getAsString()));
            }
        } else if (type.equals("section")) {
            list = sectionBooks(number(p, "hobbyID"), value);
        } else if (type.equals("rank")) {
            String orderBy = str(find(catalog().getAsJsonArray("ranks"), "id", value), "orderBy");
            list.addAll(books.values());
            list.sort((x, y) -> Double.compare(y.get(orderBy).getAsDouble(), x.get(orderBy).getAsDouble()));
        } else {
            for (JsonObject b : books.values()) {
                boolean match;
                switch (type) {
                    case "keyword":
                        match = lower(str(b, "bookTitle")).contains(lower(value)) || lower(str(b, "bookAuthor")).contains(lower(value))
                                || tagsOf(b).contains(value);
                        break;
                    case "partner":
                        match = str(b, "bookPartner").equals(value);
                        break;
                    case "tag":
                        match = tagsOf(b).contains(value);
                        break;
                    case "author":
                        match = str(b, "bookAuthor").equals(value);
                        break;
                    case "category":
                        match = str(b, "categoryId").equals(value);
                        break;
                    default:
                        throw new Fail(FAIL, "没有该书单类型 " + type);
                }
                if (match) {
                    list.add(b);
                }
            }
        }
        return page(list, number(p, "page"));
    }

    /** One page of the store's featured reviews (reviews.json), each with its book's title, author, cover and write status. */
    private JsonArray reviews(int page) throws Fail {
        List<JsonObject> list = new ArrayList<>();
        try {
            for (JsonElement e : PlatformData.json("reviews.json").getAsJsonArray()) {
                JsonObject review = e.getAsJsonObject().deepCopy();
                JsonObject book = book(str(review, "bookID"));
                review.addProperty("bookTitle", str(book, "bookTitle"));
                review.addProperty("bookAuthor", str(book, "bookAuthor"));
                review.addProperty("bookCoverURL", str(book, "bookCoverURL"));
                review.addProperty("writeStatus", number(book, "writestatus"));
                list.add(review);
            }
        } catch (IOException e) {
            throw new Fail(FAIL, "书评数据无法读取");
        }
        return page(list, page);
    }

    /** Adds the book to the signed-in user's favourites (collect=true, newest first) or removes it; answers the favourite ids. */
    private JsonArray collectBook(Map<String, String> p) throws Fail {
        Account a = signedIn(p);
        if (a == null) {
            throw new Fail(NEED_LOGIN, "请先登录");
        }
        String id = str(book(p.get("bookID")), "bookID");
        a.favorites.remove(id);
        if ("true".equals(p.get("collect"))) {
            a.favorites.add(0, id);
        }
        JsonArray ids = new JsonArray();
        for (String f : a.favorites) {
            ids.add(f);
        }
        return ids;
    }

    /** A wrong captcha or SMS code (the app's YZMErrorException). */
    static final int WRONG_CODE = 403;

    private final java.security.SecureRandom codeRandom = new java.security.SecureRandom();

    /** Captcha digits by device id, kept until a registration from that device quotes them. */
    private final Map<String, String> captchas = new HashMap<>();

    /** SMS sign-in codes this server sent, by phone number. */
    private final Map<String, String> phoneCodes = new HashMap<>();

    /** The accounts made by signing in with a phone (their id is the number). */
    private final Set<String> phoneAccounts = new HashSet<>();

    /** The digits of the captcha last drawn for the device on the running server; only tests call this. */
    public static String captchaForTest(String deviceId) {
        PlatformServer server = current;
        synchronized (server) {
            return server.captchas.get(deviceId);
        }
    }

    /** A new 4-digit captcha for the device, drawn into a PNG; answers the PNG in base64. */
    private String captcha(String device) throws Fail {
        if (device.isEmpty()) {
            throw new Fail(FAIL, "缺少参数 deviceID");
        }
        String digits = String.format("%04d", codeRandom.nextInt(10000));
        captchas.put(device, digits);
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF4F1E8));
        g.fillRect(0, 0, 100, 40);
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(codeRandom.nextInt(0xFFFFFF)));
            g.drawLine(codeRandom.nextInt(100), codeRandom.nextInt(40), codeRandom.nextInt(100), codeRandom.nextInt(40));
        }
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 26));
        for (int i = 0; i < digits.length(); i++) {
            g.setColor(new Color(codeRandom.nextInt(120), codeRandom.nextInt(120), codeRandom.nextInt(120)));
            g.drawString(digits.substring(i, i + 1), 10 + i * 22, 28 + codeRandom.nextInt(7) - 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new Fail(FAIL, "验证码生成失败");
        }
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Registers a user once the device's captcha digits are quoted right; a wrong one keeps the captcha for another try. */
    private boolean register(Map<String, String> p) throws Fail {
        String device = p.getOrDefault("deviceID", "");
        String digits = captchas.get(device);
        if (digits == null || !digits.equals(p.getOrDefault("authCode", "").trim())) {
            throw new Fail(WRONG_CODE, "验证码错误");
        }
        String name = required(p, "userName").trim();
        String password = required(p, "password");
        String nickName = required(p, "nickName").trim();
        if (!required(p, "email").contains("@")) {
            throw new Fail(FAIL, "邮箱格式不正确");
        }
        if (accounts.containsKey(lower(name))) {
            throw new Fail(FAIL, "用户名已存在");
        }
        accounts.put(lower(name), new Account(name, password, nickName));
        captchas.remove(device);
        return true;
    }

    /** "Sends" a new 4-digit sign-in code by SMS to the phone (the stand-in only logs it). */
    private boolean sendPhoneCode(String phone) throws Fail {
        if (!phone.matches("1\\d{10}")) {
            throw new Fail(FAIL, "手机号不正确");
        }
        String code = String.format("%04d", codeRandom.nextInt(10000));
        phoneCodes.put(phone, code);
        System.out.println("PlatformServer: SMS to " + phone + ": 验证码 " + code);
        return true;
    }

    /**
     * Signs in with a phone's code: one this server sent (channel "server"), or one the SMS SDK
     * sent, checked with the SMS service (channel "smssdk"). The phone's account is made on first
     * sign-in with a random password; newPassword, if given, replaces it. Answers uid and pwd.
     */
    private JsonObject phoneLogin(Map<String, String> p) throws Fail {
        String phone = required(p, "phone").trim();
        String code = p.getOrDefault("code", "").trim();
        boolean right;
        if ("smssdk".equals(p.get("channel"))) {
            right = cn.smssdk.SMSSDK.verifyCode(p.getOrDefault("country", ""), phone, code);
        } else {
            right = code.equals(phoneCodes.get(phone));
            if (right) {
                phoneCodes.remove(phone);
            }
        }
        if (!right) {
            throw new Fail(WRONG_CODE, "验证码错误");
        }
        Account a = accounts.get(lower(phone));
        if (a == null) {
            a = new Account(phone, Long.toHexString(codeRandom.nextLong()), "手机用户" + phone.substring(phone.length() - 4));
            accounts.put(lower(phone), a);
            phoneAccounts.add(lower(phone));
        } else if (!phoneAccounts.contains(lower(phone))) {
            throw new Fail(FAIL, "该手机号已被其他账号使用");
        }
        String newPassword = p.getOrDefault("newPassword", "");
        if (!newPassword.isEmpty()) {
            a.password = newPassword;
        }
        JsonObject result = new JsonObject();
        result.addProperty("uid", a.id);
        result.addProperty("pwd", a.password);
        return result;
    }
}
