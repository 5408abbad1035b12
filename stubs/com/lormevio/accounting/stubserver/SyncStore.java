// Stand-in for the app's own server (which can't be had): the data it keeps for sync. Rows arrive in
// the sync file (the BackupFile form: "code", "desc", "syncversion" and one array per table, keyed
// by column names), are merged by id with the newer "cwritedate" winning, and are handed back to
// every user who may see them: the owner, and for shared books the book's members. Shared books
// (invite code, join, members, remove) and the export mail work on the same rows.
package com.lormevio.accounting.stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class SyncStore {
    /** The id columns of each synced table (the app's primary keys, or the columns it matches on). */
    private static final Map<String, String[]> KEYS = new HashMap<>();
    private static final List<String> SHARED = Arrays.asList("bk_share_books", "bk_share_books_member", "bk_share_books_friends_mark");
    private static final String[] COLORS = {"#f1658c", "#5a98de", "#fdae3d", "#3fb8af", "#a883d8", "#ef6161"};

    static {
        String[][] keys = {
                {"bk_user", "cuserid"}, {"bk_user_bill_type", "cbillid", "cbooksid", "cuserid"},
                {"bk_user_charge", "ichargeid"}, {"bk_fund_info", "cfundid"}, {"bk_charge_period_config", "iconfigid"},
                {"bk_user_budget", "ibid"}, {"bk_books_type", "cbooksid"}, {"bk_member", "cmemberid"},
                {"bk_member_charge", "ichargeid", "cmemberid"}, {"bk_user_remind", "cremindid"}, {"bk_user_credit", "cfundid"},
                {"bk_loan", "loanid"}, {"bk_credit_repayment", "crepaymentid"}, {"bk_transfer_cycle", "icycleid"},
                {"bk_share_books", "cbooksid"}, {"bk_share_books_member", "cbooksid", "cmemberid"},
                {"bk_share_books_friends_mark", "cbooksid", "cuserid", "cfriendid"}, {"bk_wish", "wishid"},
                {"bk_wish_charge", "chargeid"}, {"bk_recycle", "rid"}, {"bk_fixed_finance_product", "cproductid"},
                {"bk_user_fund_bill", "cfbid"}, {"bk_expense_charge", "ecid"}, {"bk_expense_project", "epid"},
                {"bk_user_images", "imageid"}, {"bk_fixed_finance_product_extra", "extraid"}};
        for (String[] k : keys) KEYS.put(k[0], Arrays.copyOfRange(k, 1, k.length));
    }

    private static final class Row {
        final String table;
        final String owner;
        Map<String, Object> data;
        long ver;

        Row(String table, String owner) {
            this.table = table;
            this.owner = owner;
        }
    }

    private final Map<String, Row> rows = new LinkedHashMap<>();
    /** Invite code -> {book id, expiry}. */
    private final Map<String, String[]> secretKeys = new HashMap<>();
    private final File dataDir;
    private final Function<String, String> names;
    private long version;

    SyncStore(File dataDir, Function<String, String> names) {
        this.dataDir = dataDir;
        this.names = names;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    // ---- sync

    /** Merges the uploaded sync zip of the user and answers the zip of what the user doesn't have yet. */
    @SuppressWarnings("unchecked")
    byte[] sync(String userId, long clientVersion, byte[] upload) throws IOException {
        File dir = new File(dataDir, "sync/" + userId);
        dir.mkdirs();
        Map<String, Object> in = (Map<String, Object>) Json.parse(unzipJson(upload));
        long s = Math.max(version, clientVersion);
        for (Object list : in.values()) {
            if (!(list instanceof List)) continue;
            for (Object r : (List<Object>) list) {
                Object v = r instanceof Map ? ((Map<String, Object>) r).get("iversion") : null;
                if (v instanceof Number) s = Math.max(s, ((Number) v).longValue());
            }
        }
        version = ++s;
        Files.write(new File(dir, s + ".zip").toPath(), upload);
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (!(e.getValue() instanceof List)) continue;
            for (Object r : (List<Object>) e.getValue()) {
                if (r instanceof Map) put(e.getKey(), (Map<String, Object>) r, userId, s);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", 1);
        out.put("desc", "");
        out.put("syncversion", s);
        for (Row r : rows.values()) {
            if (r.ver > clientVersion && visible(r, userId)) {
                ((List<Object>) out.computeIfAbsent(r.table, t -> new ArrayList<>())).add(r.data);
            }
        }
        return zip(Json.write(out));
    }

    /** A sync answer that carries only a failure code, in the same file form. */
    static byte[] syncError(int code, String desc) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", code);
        out.put("desc", desc);
        return zip(Json.write(out));
    }

    private static String unzipJson(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().endsWith(".json")) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        throw new IOException("no .json file in the sync zip");
    }

    private static byte[] zip(String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("sync.json"));
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String key(String table, Map<String, Object> data) {
        String[] cols = KEYS.get(table);
        StringBuilder k = new StringBuilder(table);
        for (String c : cols == null ? new String[0] : cols) {
            if (data.get(c) == null) return table + "|" + Json.write(data);
            k.append('|').append(data.get(c));
        }
        return cols == null ? table + "|" + Json.write(data) : k.toString();
    }

    private static boolean newer(Map<String, Object> a, Map<String, Object> b) {
        String wa = str(a.get("cwritedate")), wb = str(b.get("cwritedate"));
        return wa == null || wb == null || wa.compareTo(wb) > 0;
    }

    private static void stamp(Map<String, Object> data, long s) {
        if (data.containsKey("iversion")) data.put("iversion", s);
    }

    /** Keeps the newer of the stored and the incoming row; the kept row is handed out again at s. */
    private Row put(String table, Map<String, Object> data, String owner, long s) {
        String k = key(table, data);
        Row row = rows.get(k);
        if (row == null || newer(data, row.data)) {
            if (row == null) rows.put(k, row = new Row(table, owner));
            row.data = data;
        } else if (!newer(row.data, data)) {
            return row;
        }
        row.ver = s;
        stamp(row.data, s);
        return row;
    }

    private Integer memberState(String booksId, String userId) {
        Row m = rows.get("bk_share_books_member|" + booksId + "|" + userId);
        Object st = m == null ? null : m.data.get("istate");
        return st instanceof Number ? ((Number) st).intValue() : null;
    }

    private boolean visible(Row r, String userId) {
        if (userId.equals(r.owner)) return true;
        String booksId = str(r.data.get("cbooksid"));
        if (booksId == null) return false;
        Integer state = memberState(booksId, userId);
        if (SHARED.contains(r.table)) return state != null;
        return r.table.equals("bk_user_charge") && state != null && state == 0;
    }

    private List<Object> select(String table, String userId, String booksId, String col, String val) {
        List<Object> out = new ArrayList<>();
        for (Row r : rows.values()) {
            if (r.table.equals(table) && (userId == null || visible(r, userId))
                    && (booksId == null || booksId.equals(str(r.data.get("cbooksid"))))
                    && (col == null || val.equals(str(r.data.get(col))))) out.add(r.data);
        }
        return out;
    }

    /** A copy of the user's last synced bk_user row (empty if none). */
    Map<String, Object> storedUser(String userId) {
        Row r = rows.get("bk_user|" + userId);
        return r == null ? new LinkedHashMap<>() : new LinkedHashMap<>(r.data);
    }

    /** Clearing the user's data: everything the user uploaded is dropped. */
    void drop(String userId) {
        rows.values().removeIf(r -> userId.equals(r.owner));
    }

    // ---- shared books

    private Map<String, Object> member(String booksId, String userId, long s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cbooksid", booksId);
        m.put("cmemberid", userId);
        m.put("cjoindate", now("yyyy-MM-dd HH:mm:ss"));
        m.put("istate", 0);
        m.put("cicon", null);
        m.put("ccolor", COLORS[select("bk_share_books_member", null, booksId, null, null).size() % COLORS.length]);
        m.put("cleavedate", null);
        put("bk_share_books_member", m, userId, s);
        return m;
    }

    private Map<String, Object> mark(String booksId, String userId, String friendId, long s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cbooksid", booksId);
        m.put("cuserid", userId);
        m.put("cfriendid", friendId);
        m.put("cmark", names.apply(friendId));
        m.put("iversion", s);
        m.put("operatortype", 0);
        m.put("cwritedate", now("yyyy-MM-dd HH:mm:ss.SSS"));
        put("bk_share_books_friends_mark", m, userId, s);
        return m;
    }

    /** A new shared book with its creator as the first member: the ShareBookDetailData form. */
    Map<String, Object> addShareBook(String userId, String name, String color, String parentType, String writeDate, String operatorType) {
        long s = ++version;
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("cbooksid", UUID.randomUUID().toString());
        book.put("ccreator", userId);
        book.put("cadmin", userId);
        book.put("cbooksname", name);
        book.put("cbookscolor", color);
        book.put("iparenttype", parentType == null || parentType.isEmpty() ? 0 : Integer.parseInt(parentType));
        book.put("iorder", 0);
        book.put("iversion", s);
        book.put("operatortype", operatorType == null || operatorType.isEmpty() ? 0 : Integer.parseInt(operatorType));
        book.put("cwritedate", writeDate == null || writeDate.isEmpty() ? now("yyyy-MM-dd HH:mm:ss.SSS") : writeDate);
        put("bk_share_books", book, userId, s);
        String booksId = (String) book.get("cbooksid");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("shareBook", book);
        out.put("shareMembers", new ArrayList<Object>(List.of(member(booksId, userId, s))));
        out.put("shareFriendsMarks", new ArrayList<Object>(List.of(mark(booksId, userId, userId, s))));
        return out;
    }

    boolean isActiveMember(String booksId, String userId) {
        Integer state = memberState(booksId, userId);
        return state != null && state == 0;
    }

    /** Stores the invite code of the book for a day and answers its expiry; null if another book holds it. */
    String saveSecretKey(String booksId, String key) {
        String[] held = secretKeys.get(key);
        String stamp = now("yyyy-MM-dd HH:mm:ss");
        if (held != null && !held[0].equals(booksId) && held[1].compareTo(stamp) > 0) return null;
        secretKeys.values().removeIf(v -> v[0].equals(booksId));
        String overTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        secretKeys.put(key, new String[]{booksId, overTime});
        return overTime;
    }

    /** The book's current invite code and expiry (SecretKeyData form), empty when it has none. */
    Map<String, Object> querySecretKey(String booksId) {
        Map<String, Object> out = new LinkedHashMap<>();
        String stamp = now("yyyy-MM-dd HH:mm:ss");
        for (Map.Entry<String, String[]> e : secretKeys.entrySet()) {
            if (e.getValue()[0].equals(booksId) && e.getValue()[1].compareTo(stamp) > 0) {
                out.put("secretKey", e.getKey());
                out.put("overTime", e.getValue()[1]);
            }
        }
        return out;
    }

    /** The book id an unexpired invite code opens, or null. */
    String bookOfKey(String key) {
        String[] held = secretKeys.get(key);
        return held != null && held[1].compareTo(now("yyyy-MM-dd HH:mm:ss")) > 0 ? held[0] : null;
    }

    /** Joins the user to the book: the ShareBooksSyncData form. */
    Map<String, Object> join(String booksId, String userId) {
        long s = ++version;
        Row old = rows.get("bk_share_books_member|" + booksId + "|" + userId);
        if (old != null) {
            old.data.put("istate", 0);
            old.data.put("cjoindate", now("yyyy-MM-dd HH:mm:ss"));
            old.data.put("cleavedate", null);
            old.ver = s;
        } else {
            member(booksId, userId, s);
        }
        List<Object> marks = new ArrayList<>();
        for (Object o : select("bk_share_books_member", null, booksId, "istate", "0")) {
            String other = str(((Map<?, ?>) o).get("cmemberid"));
            marks.add(mark(booksId, userId, other, s));
            if (!other.equals(userId)) mark(booksId, other, userId, s);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> book = select("bk_share_books", null, booksId, null, null);
        out.put("share_book", book.isEmpty() ? null : book.get(0));
        out.put("share_member", select("bk_share_books_member", null, booksId, null, null));
        out.put("share_charge", select("bk_user_charge", null, booksId, null, null));
        out.put("share_friends_mark", marks);
        return out;
    }

    /** Sets the member's state (1 left, 2 removed): the ShareBooksChargeData form, or null if no such member. */
    Map<String, Object> setMemberState(String booksId, String memberId, int state) {
        Row row = rows.get("bk_share_books_member|" + booksId + "|" + memberId);
        if (row == null) return null;
        row.data.put("istate", state);
        row.data.put("cleavedate", now("yyyy-MM-dd HH:mm:ss"));
        row.ver = ++version;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("share_member", new ArrayList<Object>(List.of(row.data)));
        out.put("share_charge", select("bk_user_charge", null, booksId, "cuserid", memberId));
        return out;
    }

    // ---- export

    /** Writes the export mail (the user's charges in the date range, as a CSV attachment) and returns its file. */
    File export(String userId, String begin, String end, String email, int type, String ids, File mailDir) throws IOException {
        List<String> wanted = Arrays.asList(ids == null ? new String[0] : ids.split(","));
        Map<String, String> bills = new HashMap<>(), funds = new HashMap<>(), books = new HashMap<>();
        for (Row r : rows.values()) {
            if (!visible(r, userId)) continue;
            if (r.table.equals("bk_user_bill_type")) bills.put(str(r.data.get("cbillid")), str(r.data.get("cname")));
            if (r.table.equals("bk_fund_info")) funds.put(str(r.data.get("cfundid")), str(r.data.get("cacctname")));
            if (r.table.equals("bk_books_type") || r.table.equals("bk_share_books")) {
                Object n = r.data.containsKey("cbooksname") ? r.data.get("cbooksname") : r.data.get("cname");
                books.put(str(r.data.get("cbooksid")), str(n));
            }
        }
        StringBuilder csv = new StringBuilder("日期,类别,金额,账户,账本,备注\r\n");
        int count = 0;
        for (Row r : rows.values()) {
            Map<String, Object> c = r.data;
            String date = str(c.get("cbilldate"));
            if (!r.table.equals("bk_user_charge") || !visible(r, userId) || date == null || "2".equals(str(c.get("operatortype")))) continue;
            String day = date.length() > 10 ? date.substring(0, 10) : date;
            if (day.compareTo(begin) < 0 || day.compareTo(end) > 0) continue;
            if (type == 1 && !wanted.contains(str(c.get("cbooksid"))) || type == 2 && !wanted.contains(str(c.get("ifunsid")))) continue;
            String[] cells = {day, bills.getOrDefault(str(c.get("ibillid")), str(c.get("ibillid"))), str(c.get("imoney")),
                    funds.getOrDefault(str(c.get("ifunsid")), str(c.get("ifunsid"))),
                    books.getOrDefault(str(c.get("cbooksid")), str(c.get("cbooksid"))), str(c.get("cmemo"))};
            for (int k = 0; k < cells.length; k++) {
                String v = cells[k] == null ? "" : cells[k];
                csv.append(k == 0 ? "" : ",").append(v.matches(".*[,\"\r\n].*") ? '"' + v.replace("\"", "\"\"") + '"' : v);
            }
            csv.append("\r\n");
            count++;
        }
        mailDir.mkdirs();
        File mail = new File(mailDir, "export-" + System.currentTimeMillis() + ".eml");
        String text = "To: " + email + "\r\nFrom: server@localhost\r\nDate: " + new Date()
                + "\r\nSubject: 账单数据导出 " + begin + " ~ " + end + " (" + count + ")"
                + "\r\nMIME-Version: 1.0\r\nContent-Type: text/csv; charset=UTF-8"
                + "\r\nContent-Disposition: attachment; filename=\"export-" + begin + "-" + end + ".csv\"\r\n\r\n" + csv;
        Files.write(mail.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return mail;
    }
}
