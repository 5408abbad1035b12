// Stand-in for the app's own server (which can't be had): a small HTTP server on loopback that
// answers the paths of net.ApiService and sync.SyncService in their forms (form fields, multipart
// parts, headers) with the server's JSON envelope {"code":1 for success,"desc":text,"results":data}.
// It keeps accounts (verify codes it issues and logs, register, login, phone binding, passwords),
// sync data and shared books (SyncStore), writes export mails to <dataDir>/mail, serves skin
// packages (*.skin, *.apk, listed with the picture <name>.png and the user level <name>.level beside)
// from <dataDir>/skins and images from <dataDir>/images. Content
// platforms (topics, campaigns, lottery, wallet, tips and payments, ads, banners, messages, push
// reports, telemetry, patches) answer "not available" or an empty list; a tip makes an order that no
// payment reaches, so its result answers unpaid. The about-us answer carries the contact channels
// listed in <dataDir>/about.properties. The year-summary page (/app/bill/index.html) is a plain
// page whose script asks the app's JsBridge ("android") for the year's figures.
// Start: StubServer.start(dataDir) and point the app at baseUrl() with AppConstants.setDomain.
package com.lormevio.accounting.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final String NOT_AVAILABLE = "not available";
    /** Content-platform paths: they answer "not available". */
    private static final String[] PLATFORM = {
            "/api/config/get_banner", "/api/config/get_headlines", "/api/lottery/getServerMessage",
            "/api/lottery/participate", "/api/lottery/getDetail", "/api/lottery/getBonus", "/api/topic/getCounts", "/api/topic/getTopicInfo", "/api/topic/changePraiseStatus",
            "/api/topic/changeFollowStatus", "/api/topic/share", "/api/activity/query_activityParticipateState", "/api/activity/clock_account", "/api/useracct/user_sign",
            "/api/useracct/add_gold.go", "/api/wallet/queryWalletMainPage", "/chargebook/config/get_gifts.go",
            "/chargebook/pay/pay_record.go", "/api/pushUser/clickMsg", "/api/account/upload_appLog",
            "/api/account/maintenanceByAndroid", "/oauth/oauthlogin.go", "/chargebook/user/get_imgYzm.go"};

    /** The year summary (EndSummaryActivity): this year's figures, as the app's JsBridge answers them. */
    private static final String BILL_PAGE = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>年度账单</title></head>
            <body>
            <h2 id="year"></h2><p id="records"></p><p id="days"></p>
            <button id="share" onclick="this.disabled = true; android.doShare()">分享</button>
            <script>
            var indexPage = {closeSharePage: function () { document.getElementById('share').disabled = false; }};
            var y = new Date().getFullYear(), start = y + '-01-01', end = y + '-12-31';
            var has = android.getDateRangeHasAnalyseData(start, end), days = android.getAccountDays();
            document.getElementById('year').textContent = y + '年账单';
            document.getElementById('records').textContent = has == -1 ? '今年还没有记账'
                    : '今年的记录已整理 ' + Math.round(android.getDateRangeAnalysedPercent(start, end) * 100) + '%';
            document.getElementById('days').textContent = days < 0 ? '' : '已记账 ' + days + ' 天';
            </script>
            </body></html>
            """;

    private interface Route {
        Reply run(Req r) throws Exception;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Account {
        String userId, mobile, pwd, name, signature, icon;
    }

    /** One request: form fields and query parameters in f, multipart parts in parts (text parts also in f). */
    private static final class Req {
        final HttpExchange ex;
        final Map<String, String> f = new HashMap<>();
        final Map<String, byte[]> parts = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = h("Content-Type");
            if (type == null) return;
            if (type.contains("x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8));
            if (type.contains("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }

        private void form(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                f.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0 && pos + delim.length + 1 < body.length && body[pos + delim.length] != '-') {
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                int next = indexOf(body, delim, headEnd + 4);
                if (headEnd < 0 || next < 0) return;
                String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attr(head, "name"), file = attr(head, "filename");
                parts.put(name, content);
                if (file != null) fileNames.put(name, file);
                else f.put(name, new String(content, StandardCharsets.UTF_8));
                pos = next;
            }
        }

        private static String attr(String head, String key) {
            int at = head.indexOf("; " + key + "=\"");
            if (at < 0) return null;
            int start = at + key.length() + 4;
            return head.substring(start, head.indexOf('"', start));
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }

        String h(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String f(String name) {
            String v = f.get(name);
            return v == null ? "" : v;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File dataDir;
    private final String baseUrl;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, Integer> skinOpens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final SyncStore store;

    private StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        store = new SyncStore(dataDir, this::displayName);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        routes();
    }

    /** Starts the server on 127.0.0.1 and a free port; state files go under dataDir. */
    public static StubServer start(File dataDir) throws IOException {
        StubServer server = new StubServer(dataDir);
        server.http.start();
        log("listening on " + server.baseUrl + ", data in " + dataDir.getAbsolutePath());
        return server;
    }

    /** The address for AppConstants.setDomain, e.g. "http://127.0.0.1:40123" (no trailing slash). */
    public String baseUrl() {
        return baseUrl;
    }

    /** The last verify code issued for the number (also logged), or null. */
    public synchronized String lastVerifyCode(String mobile) {
        return verifyCodes.get(mobile);
    }

    public File mailDir() {
        return new File(dataDir, "mail");
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "target/stub-server"));
    }

    private static void log(String msg) {
        System.out.println("[stub-server] " + msg);
    }

    private void handle(HttpExchange ex) {
        try {
            Reply reply;
            String path = ex.getRequestURI().getPath();
            try {
                Req req = new Req(ex);
                Route route = routes.get(path);
                synchronized (this) {
                    reply = route != null ? route.run(req) : file(path);
                }
            } catch (Exception e) {
                log(path + " failed: " + e);
                reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            log(ex.getRequestMethod() + " " + path + " -> " + reply.status);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        } catch (IOException e) {
            log("reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    private static Reply envelope(int code, String desc, Object results) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("desc", desc);
        if (results != null) m.put("results", results);
        return json(m);
    }

    private static Reply json(Map<String, Object> m) {
        return new Reply(200, "application/json; charset=UTF-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object results) {
        return envelope(1, "", results);
    }

    private static Reply fail(int code, String desc) {
        return envelope(code, desc, null);
    }

    /** Files under <dataDir>/images (/image/...) and <dataDir>/skins (/skins/...). */
    private Reply file(String path) throws IOException {
        File f = path.startsWith("/image/") ? new File(dataDir, "images/" + path.substring(7))
                : path.startsWith("/skins/") ? new File(dataDir, path.substring(1)) : null;
        if (f != null && !f.isFile() && path.startsWith("/image/sync/")) f = new File(f.getPath() + ".webp");
        if (f == null || path.contains("..") || !f.isFile()) return new Reply(404, "text/plain", new byte[0]);
        String type = Files.probeContentType(f.toPath());
        return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    private Account byMobile(String mobile) {
        for (Account a : accounts.values()) if (mobile.equals(a.mobile)) return a;
        return null;
    }

    private String displayName(String userId) {
        Account a = accounts.get(userId);
        return a == null ? userId : a.name != null && !a.name.isEmpty() ? a.name : a.mobile;
    }

    private boolean codeMatches(String mobile, String code) {
        return !code.isEmpty() && code.equals(verifyCodes.get(mobile));
    }

    /** The user object of a login answer: the user row last synced, with the account's fields. */
    private Map<String, Object> userRow(Account a) {
        Map<String, Object> user = store.storedUser(a.userId);
        user.put("cuserid", a.userId);
        user.put("cmobileno", a.mobile);
        if (a.name != null) user.put("crealname", a.name);
        if (a.icon != null) user.put("cicon", a.icon);
        if (a.signature != null) user.put("usersignature", a.signature);
        return user;
    }

    private Map<String, Object> tokens(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("appId", "jzrj-" + a.userId);
        m.put("accessToken", UUID.randomUUID().toString());
        return m;
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private void routes() {
        for (String p : PLATFORM) routes.put(p, r -> fail(0, NOT_AVAILABLE));
        routes.put("/chargebook/config/queryAdverts.go", r -> {
            if (!"service".equals(r.f("position"))) return envelope(1, "查询成功", new ArrayList<>());
            // the service page's answer also carries its tag (MainActivity reads its start date): not open
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", 1);
            m.put("desc", "查询成功");
            m.put("results", new ArrayList<>());
            m.put("serviceTagged", Map.of("open", 0, "sdate", java.time.LocalDate.now().toString(), "edate", ""));
            return json(m);
        });
        // paged content lists: an empty page
        for (String p : new String[]{"/api/topic/getTopicList", "/api/topic/getComments", "/api/activity/query_activityList",
                "/api/lottery/getHistory"}) routes.put(p, r -> ok(Map.of("list", new ArrayList<>())));
        routes.put("/chargebook/pay/reward.go", r -> {
            // an order that no payment reaches: WeChat (payType 1) gets its app link, others a page here
            String tradeNo = "T" + System.currentTimeMillis() + random.nextInt(1000);
            log("reward order " + tradeNo + " of " + r.f("payMoney") + " by payType " + r.f("payType"));
            return ok(Map.of("tradeNo", tradeNo, "payUrl", "1".equals(r.f("payType"))
                    ? "weixin://wap/pay?prepayid=" + tradeNo : baseUrl + "/pay/" + tradeNo));
        });
        routes.put("/chargebook/pay/query_payResult.go", r -> ok(Map.of("status", "0", "integralStatus", "0")));
        routes.put("/admin/announcement.go", r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", 1);
            m.put("desc", "");
            m.put("results", Map.of("new_announcement", 0, "announcements", new ArrayList<>()));
            m.put("pn", 1);
            m.put("tp", 0);
            m.put("tr", 0);
            return json(m);
        });

        // accounts
        routes.put("/chargebook/user/send_sms.go", r -> {
            String mobile = r.f("cmobileNo");
            if (mobile.isEmpty()) return fail(-1, "请输入手机号");
            String code = String.format("%06d", random.nextInt(1000000));
            verifyCodes.put(mobile, code);
            log("verify code for " + mobile + " (type " + r.f("yzmType") + "): " + code);
            return envelope(1, "验证码已发送", null);
        });
        routes.put("/chargebook/user/check_sms.go", r ->
                codeMatches(r.f("cmobileNo"), r.f("yzm")) ? ok(null) : fail(-1, "验证码错误"));
        routes.put("/chargebook/user/check_cphoneExist.go", r ->
                byMobile(r.f("cmobileNo")) != null ? envelope(1, "该手机号已注册", null) : envelope(0, "该手机号未注册", null));
        routes.put("/api/user/query_userInfoByMobileNo.go", r -> {
            Account a = byMobile(r.f("cmobileNo"));
            if (a == null) return envelope(2, "该手机号可以绑定", null);
            Map<String, Object> u = new LinkedHashMap<>();
            u.put("cuserId", a.userId);
            u.put("cmobileNo", a.mobile);
            u.put("crealName", a.name);
            u.put("cicon", a.icon);
            return envelope(-1002, "该手机号已绑定其他账号", Map.of("user", u));
        });
        routes.put("/chargebook/user/mobile_register.go", r -> {
            String mobile = r.f("cmobileno"), userId = r.h("cuserid");
            if (!codeMatches(mobile, r.f("yzm"))) return fail(-1, "验证码错误");
            if (byMobile(mobile) != null) return fail(-1002, "该手机号已注册");
            if (userId == null || userId.isEmpty() || accounts.containsKey(userId)) return fail(-1, "该用户已注册");
            Account a = new Account();
            a.userId = userId;
            a.mobile = mobile;
            a.pwd = r.f("pwd");
            accounts.put(userId, a);
            verifyCodes.remove(mobile);
            log("registered " + mobile + " as user " + userId);
            return ok(tokens(a));
        });
        routes.put("/user/login.go", r -> {
            Account a = byMobile(r.f("mobileNo"));
            if (a == null || !r.f("pwd").equals(a.pwd)) return fail(-1, "手机号或密码错误");
            Map<String, Object> m = tokens(a);
            m.put("user", userRow(a));
            return ok(m);
        });
        routes.put("/chargebook/user/forget_pwd.go", r -> {
            Account a = byMobile(r.f("cmobileNo"));
            if (a == null) return fail(-1, "该手机号未注册");
            if (!codeMatches(a.mobile, r.f("yzm"))) return fail(-1, "验证码错误");
            a.pwd = r.f("newPwd");
            verifyCodes.remove(a.mobile);
            return envelope(1, "密码修改成功", null);
        });
        routes.put("/chargebook/user/check_oldPhone.go", r -> {
            Account a = byMobile(r.f("oldPhone"));
            return a != null && r.f("pwd").equals(a.pwd) ? ok(null) : fail(-1, "手机号或密码错误");
        });
        routes.put("/chargebook/user/binding_cphone.go", r -> {
            String userId = r.f("cuserId"), mobile = r.f("cmobileNo");
            if (!r.f("yzm").isEmpty() && !codeMatches(mobile, r.f("yzm"))) return fail(-1, "验证码错误");
            Account other = byMobile(mobile);
            if (other != null && !other.userId.equals(userId)) return fail(-1002, "该手机号已绑定其他账号");
            Account a = accounts.computeIfAbsent(userId, id -> new Account());
            a.userId = userId;
            a.mobile = mobile;
            if (!r.f("cpwd").isEmpty()) a.pwd = r.f("cpwd");
            return envelope(1, "绑定成功", null);
        });
        routes.put("/api/user/query_isBind.go", r -> {
            Account a = accounts.get(r.f("cuserId"));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("isBindMobile", a != null && a.mobile != null ? "1" : "0");
            m.put("cmobileNo", a == null ? null : a.mobile);
            m.put("isBindWechat", "0");
            m.put("isBindQQ", "0");
            return ok(m);
        });
        routes.put("/chargebook/config/push_userSignature.go", r -> {
            Account a = accounts.get(r.f("cuserId"));
            if (a == null) return fail(-1, "用户未注册");
            a.name = r.f("crealName");
            a.signature = r.f("cuserSignature");
            return ok(null);
        });
        routes.put("/user/uploadIcon.go", r -> {
            String userId = r.f.containsKey("cuserid") ? r.f("cuserid") : r.h("cuserid");
            Account a = accounts.get(userId);
            if (a == null || r.fileNames.isEmpty()) return fail(-1, "上传失败");
            File icon = new File(dataDir, "images/icon/" + userId + ".jpg");
            icon.getParentFile().mkdirs();
            Files.write(icon.toPath(), r.parts.get(r.fileNames.keySet().iterator().next()));
            a.icon = "/image/icon/" + icon.getName();
            return ok(Map.of("icon", a.icon));
        });
        routes.put("/user/initUserData.go", r -> {
            String old = r.f("oldUserId"), renamed = r.f("cuserId");
            store.drop(old);
            Account a = accounts.remove(old);
            if (a != null) {
                a.userId = renamed;
                accounts.put(renamed, a);
            }
            log("cleared the data of " + old + ", now " + renamed);
            return ok(null);
        });

        // sync and images
        routes.put("/sync/syncdata.go", r -> {
            String userId = r.h("cuserid"), imei = r.h("imei"), time = r.h("timestamp"), iversion = r.h("iversion");
            byte[] file = r.parts.get("file");
            byte[] answer;
            boolean signed = false;
            for (String source : r.ex.getRequestHeaders().getOrDefault("source", Collections.singletonList(""))) {
                String sign = md5((userId + (imei == null ? "" : imei) + time + source + iversion + "accountbook").getBytes(StandardCharsets.UTF_8));
                signed |= sign.equalsIgnoreCase(r.h("sign"));
            }
            if (file == null || !md5(file).equalsIgnoreCase(r.h("md5Code"))) answer = SyncStore.syncError(-1, "同步文件校验失败");
            else if (!signed) answer = SyncStore.syncError(-1, "签名错误");
            else if (!accounts.containsKey(userId)) answer = SyncStore.syncError(-1, "用户未注册");
            else answer = store.sync(userId, Long.parseLong(iversion), file);
            return new Reply(200, "application/zip", answer);
        });
        routes.put("/sync/syncimg.go", r -> {
            File dir = new File(dataDir, "images/sync");
            dir.mkdirs();
            for (Map.Entry<String, String> e : r.fileNames.entrySet()) {
                Files.write(new File(dir, new File(e.getValue()).getName()).toPath(), r.parts.get(e.getKey()));
            }
            return r.fileNames.isEmpty() ? fail(-1, "没有图片") : ok(null);
        });
        routes.put("/api/account/query_imgAddr", r -> {
            String name = new File(r.f("location")).getName();
            File dir = new File(dataDir, "images/sync");
            if (!new File(dir, name).isFile()) name = name + ".webp";
            return new File(dir, name).isFile() ? ok(Map.of("url", baseUrl + "/image/sync/" + name)) : fail(-1, "图片不存在");
        });

        // shared books
        routes.put("/chargebook/sharebook/add_shareBook.go", r ->
                ok(store.addShareBook(r.f("cuserId"), r.f("cbookName"), r.f("cbookColor"), r.f("iparentType"), r.f("cwriteDate"), r.f("operatorType"))));
        routes.put("/chargebook/sharebook/save_secretKey.go", r -> {
            if (!store.isActiveMember(r.f("cbooksId"), r.f("cuserId"))) return fail(-1, "你不是该账本的成员");
            String overTime = store.saveSecretKey(r.f("cbooksId"), r.f("secretKey"));
            return overTime == null ? fail(-1, "该暗号已被使用，请换一个") : ok(Map.of("overTime", overTime));
        });
        routes.put("/chargebook/sharebook/query_secretKey.go", r -> ok(store.querySecretKey(r.f("cbooksId"))));
        routes.put("/chargebook/sharebook/get_secretInputState.go", r -> ok(null));
        routes.put("/chargebook/sharebook/join_book.go", r -> {
            String booksId = store.bookOfKey(r.f("secretKey")), userId = r.f("cuserId");
            if (booksId == null) return fail(-1, "暗号不存在或已过期");
            if (store.isActiveMember(booksId, userId)) return fail(-1, "你已经是该账本的成员");
            return ok(store.join(booksId, userId));
        });
        routes.put("/chargebook/sharebook/remove_member.go", r -> {
            Map<String, Object> m = store.setMemberState(r.f("cbooksId"), r.f("cmemberId"), Integer.parseInt(r.f("istate")));
            return m == null ? fail(-1, "成员不存在") : ok(m);
        });

        // export
        routes.put("/user/sendChargeEmail.go", r -> {
            if (!r.f("email").contains("@")) return fail(-1, "邮箱地址不正确");
            File mail = store.export(r.f("cuserId"), r.f("beginDate"), r.f("endDate"), r.f("email"),
                    r.f("itype").isEmpty() ? 0 : Integer.parseInt(r.f("itype")), r.f("ids"), mailDir());
            log("export mail for " + r.f("email") + " written to " + mail);
            return ok(null);
        });

        // configuration, update check, skins
        routes.put("/api/config/about_us", r -> {
            String current = r.h("releaseVersion") != null ? r.h("releaseVersion") : r.h("appVersion");
            Map<String, Object> app = new LinkedHashMap<>();
            app.put("anum", current);
            app.put("type", "0");
            app.put("content", "");
            app.put("url", "");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("app", app);
            m.put("annualBill", 0);
            // the official contact channels, as <dataDir>/about.properties lists them (qq_group, wechat_gzh, ...)
            File about = new File(dataDir, "about.properties");
            if (about.isFile()) {
                java.util.Properties p = new java.util.Properties();
                try (java.io.Reader in = Files.newBufferedReader(about.toPath(), StandardCharsets.UTF_8)) {
                    p.load(in);
                }
                for (String k : p.stringPropertyNames()) m.put(k, p.getProperty(k));
            }
            return ok(m);
        });
        routes.put("/api/config/start_up", r -> {
            Map<String, Object> start = new LinkedHashMap<>();
            start.put("open", 0);
            start.put("type", 0);
            start.put("startVer", r.f("startVer").isEmpty() ? 0 : Integer.parseInt(r.f("startVer")));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("AMapKey", new ArrayList<>());
            m.put("invitation", Map.of("state", 0, "url", ""));
            m.put("startupParameter", start);
            return ok(m);
        });
        routes.put("/api/config/get_themes", r -> {
            List<Object> skins = new ArrayList<>();
            File[] files = new File(dataDir, "skins").listFiles((d, n) -> n.endsWith(".skin") || n.endsWith(".apk"));
            List<String> wanted = java.util.Arrays.asList(r.f("themeIds").split(","));
            if (files != null) {
                java.util.Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getName().replaceAll("\\.(skin|apk)$", "");
                    if (!r.f("themeIds").isEmpty() && !wanted.contains(String.valueOf(i + 1))) continue;
                    // a skin comes with its picture (the list shows it): a package without one is not listed
                    if (!new File(files[i].getParentFile(), name + ".png").isFile()) continue;
                    String picture = baseUrl + "/skins/" + name + ".png";
                    Map<String, Object> skin = new LinkedHashMap<>();
                    skin.put("id", i + 1);
                    skin.put("name", name);
                    skin.put("size", String.format("%.1fM", files[i].length() / 1048576.0));
                    skin.put("ANDROIDHREF", baseUrl + "/skins/" + files[i].getName());
                    skin.put("desc", "");
                    File level = new File(files[i].getParentFile(), name + ".level");
                    skin.put("level", level.isFile() ? Integer.parseInt(new String(Files.readAllBytes(level.toPath())).trim()) : 0);
                    skin.put("imgUrl", picture);
                    skin.put("thumbUrl", picture);
                    skin.put("imgs", new ArrayList<>());
                    skins.add(skin);
                }
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("themeconfig", skins);
            m.put("version", r.f("releaseVersion"));
            return ok(m);
        });
        routes.put("/app/bill/index.html", r -> new Reply(200, "text/html; charset=UTF-8", BILL_PAGE.getBytes(StandardCharsets.UTF_8)));
        routes.put("/user/themeCount.go", r -> {
            skinOpens.merge(r.f("themeId"), 1, Integer::sum);
            return ok(null);
        });
    }

}
