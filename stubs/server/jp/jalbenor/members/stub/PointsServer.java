/*
 * Stand-in for the points service (CPAPI and myPoint) and the store's app page, which cannot be
 * reached here. One HTTPS server on 127.0.0.1:443 answers every host name the app uses (the test
 * JVM's hosts file points them here; its key is made by the build). Members, AppKeys, sessions,
 * device tokens, withdrawals, coupon uses, notice history and points live in memory; master
 * data and the seed member come from masterdata.json beside this file.
 */
package jp.jalbenor.members.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes every request through one handler that switches on the path. It merges the query string
 * and any POST form body into one parameter map. The handler looks up the caller's member from a
 * JSESSIONID cookie, which only login issues. CPAPI paths answer XML with a success or error
 * status tag, and myPoint paths answer JSON. Purchase points take four calls in order:
 * getGrantPointByDetail quotes them, getSlipNo numbers a slip, updPurchasePointByDetail records
 * it, and fixGrantPoint adds the slip's points to the member. Because the handler runs on four
 * threads, shared maps and lists are synchronized and counters are atomic.
 */
public class PointsServer {

    /** A member of the points service. */
    public static class Member {
        /**
         * Also the member's AppID, held as its decimal string, which keys members and is sent back
         * as netShopMemberId or memberId.
         */
        public final int memberId;
        /**
         * Both keys are random per member; login accepts a member only when id matches appKey1 and
         * pw matches appKey2.
         */
        public final String appKey1 = UUID.randomUUID().toString();
        public final String appKey2 = UUID.randomUUID().toString();
        public String mail;
        public String password;
        /**
         * Set by updMember from customAttribute98; a request without that parameter sets it to
         * null.
         */
        public String deviceToken;
        public boolean withdrawn;
        /**
         * When false, login answers an error with cookie ACCOUNT_AVAILABLE=0 and opens no session.
         */
        public boolean available = true;
        public int points;
        public String leaveReasonId;
        /**
         * Written as yyyy-MM-dd by updateMemberBrandAppStartUsingDate for the session's member.
         */
        public String appStartDate;

        Member(int memberId) {
            this.memberId = memberId;
        }

        /**
         * For memberId 100001 this gives "100001".
         */
        public String getAppId() {
            return String.valueOf(memberId);
        }
    }

    private static PointsServer instance;

    /**
     * Parsed masterdata.json; the master tables, purchaseItems and requiredOSVersion are read from
     * it on each request.
     */
    private final JSONObject data;
    /**
     * Kept in insertion order, so scans by mail find the earliest matching member first.
     */
    private final Map<String, Member> members = Collections.synchronizedMap(new LinkedHashMap<String, Member>());
    /**
     * Session id to member, filled only by login.
     */
    private final Map<String, Member> sessions = Collections.synchronizedMap(new HashMap<String, Member>());
    /**
     * Slip number to {memberId, points}, held from updPurchasePoint until fixGrantPoint removes
     * it.
     */
    private final Map<Integer, int[]> slips = Collections.synchronizedMap(new HashMap<Integer, int[]>());
    /**
     * Keys "memberId:itemCd" of items already recorded, so each member gets an item's special
     * points only once.
     */
    private final Map<String, Boolean> granted = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * The first seed member gets 100001, the next 100002, and so on in file order.
     */
    private final AtomicInteger nextMemberId = new AtomicInteger(100001);
    private final AtomicInteger nextSlipNo = new AtomicInteger(1);
    private final AtomicInteger nextNotificationId = new AtomicInteger(1);

    /** Every coupon use reported (JSON items with memberId added). */
    public final List<JSONObject> couponUses = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Every notice history row received, in T_TT_BCN_BEACON_NOTIFICATION_HIS's shape. */
    public final List<JSONObject> notificationHistory = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Visit points granted: "memberId:eventId:shopId". */
    public final List<String> visitPoints = Collections.synchronizedList(new ArrayList<String>());
    /** Paths of the requests received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * These three start from masterdata.json and are volatile so a test thread can change them
     * while handler threads read them.
     */
    public volatile String storeVersion;
    public volatile String beaconFunctionSetting;
    public volatile int sessionTimeoutSeconds;
    /** While true every request is answered 500, as when the service is down. */
    public volatile boolean failing;

    /**
     * Reads the data file named by the stub.data property, creates the seed members, then loads
     * the key and starts serving, so members exist before any request arrives.
     */
    private PointsServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8));
        storeVersion = data.getString("storeVersion");
        beaconFunctionSetting = data.getString("beaconFunctionSetting");
        sessionTimeoutSeconds = data.getInt("sessionTimeoutSeconds");
        JSONArray seed = data.getJSONArray("members");
        for (int i = 0; i < seed.length(); i++) {
            // Seed members are registered through newMember so they get AppIDs like any other
            // member.
            Member m = newMember();
            m.mail = seed.getJSONObject(i).getString("mail");
            m.password = seed.getJSONObject(i).getString("password");
        }

        // The same password opens the PKCS12 store and its key.
        char[] pass = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and randomness take the JSSE defaults.
        ssl.init(kmf.getKeyManagers(), null, null);

        // Port 443 on loopback lets the app's https URLs reach this server without a port number;
        // 50 is the connection backlog.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The one server of this JVM, started on first use (after Robolectric has set up TLS). */
    public static synchronized PointsServer get() {
        // The instance stays null if construction throws, so a later call tries again.
        if (instance == null) {
            try {
                instance = new PointsServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return instance;
    }

    /**
     * Used both for seed members and by getAppID; a new member has no mail or password.
     */
    public Member newMember() {
        Member m = new Member(nextMemberId.getAndIncrement());
        members.put(m.getAppId(), m);
        return m;
    }

    public Member member(String appId) {
        return members.get(appId);
    }

    /**
     * Iterating a synchronizedMap requires holding its lock, which is why the loop holds it; the
     * mail argument must not be null.
     */
    public Member memberByMail(String mail) {
        synchronized (members) {
            for (Member m : members.values()) {
                if (mail.equals(m.mail)) {
                    return m;
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The path is recorded before the failing check, so requests also lists calls answered
            // 500.
            requests.add(path);
            // putAll lets a body parameter replace a query parameter of the same name.
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (failing) {
                send(ex, 500, "text/plain", "error");
                return;
            }
            // Resolved for every path and null without a known JSESSIONID cookie; only the beacon
            // list, visit point and start-date paths use it.
            Member session = session(ex);
            switch (path) {
                // Each call creates and registers a new blank member and returns its AppID.
                case "/cpapi/getAppID": cpapi(ex, "GetAppID", "InsStatus", "AppID", newMember().getAppId()); break;
                case "/cpapi/getAppKey": getAppKey(ex, q); break;
                case "/cpapi/updMember": updMember(ex, q); break;
                case "/cpapi/delMember": delMember(ex, q); break;
                case "/cpapi/getGrantPointByDetail": getGrantPoint(ex, q); break;
                // Slip numbers come from a counter starting at 1 and are not tied to any member
                // until updPurchasePoint.
                case "/cpapi/getSlipNo": cpapi(ex, "GetSlipNo", "Status", "SlipNo", String.valueOf(nextSlipNo.getAndIncrement())); break;
                case "/cpapi/updPurchasePointByDetail": updPurchasePoint(ex, q); break;
                case "/cpapi/fixGrantPoint": fixGrantPoint(ex, q); break;
                case "/myPoint/login/login": login(ex, q); break;
                case "/myPoint/coupon/getBeaconFunctionSetting":
                    json(ex, new JSONObject().put("status", "success").put("beaconFunctionSetting", beaconFunctionSetting));
                    break;
                case "/myPoint/coupon/viewGetShopBeaconList": shopBeaconList(ex, q, session); break;
                case "/myPoint/coupon/updateBeaconNotifHisList": notifHis(ex, q); break;
                case "/myPoint/coupon/addVisitPoint": addVisitPoint(ex, q, session); break;
                case "/myPoint/couponDetail/insEventCouponUsed": couponUsed(ex, q); break;
                case "/myPoint/brand/updateMemberBrandAppStartUsingDate":
                    if (session == null) {
                        send(ex, 401, "application/json", "{\"status\":\"error\"}");
                    } else {
                        // The date follows the server JVM's default time zone.
                        session.appStartDate = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
                        json(ex, new JSONObject().put("status", "success"));
                    }
                    break;
                case "/store/apps/details":
                    // The version and OS values are padded with spaces inside their itemprop divs,
                    // and the OS value is followed by 以上.
                    send(ex, 200, "text/html", "<html><body><div itemprop=\"softwareVersion\"> " + storeVersion
                            + " </div>\n<div itemprop=\"operatingSystems\"> " + data.getString("requiredOSVersion")
                            + " 以上 </div></body></html>");
                    break;
                default: send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            // Any exception from a route becomes a 500 whose body is the exception text.
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * An ID lookup needs no password; a mail lookup defaults to "" and must match the password.
     * E001 means no member was found, and E002 means withdrawn or a wrong password. For example, a
     * withdrawn member looked up by ID gets E002.
     */
    private void getAppKey(HttpExchange ex, Map<String, String> q) throws Exception {
        Member m = q.containsKey("netShopMemberId") ? member(q.get("netShopMemberId")) : memberByMail(q.getOrDefault("mailAddress", ""));
        if (m == null || m.withdrawn || (!q.containsKey("netShopMemberId") && !m.password.equals(q.get("password")))) {
            cpapiError(ex, "GetAppKey", "Status", m == null ? "E001" : "E002", m == null ? "member not found" : "login failed");
            return;
        }
        send(ex, 200, "text/xml", "<?xml version=\"1.0\"?><GetAppKey><Status>success</Status><AppLoginKey1>" + m.appKey1
                + "</AppLoginKey1><AppLoginKey2>" + m.appKey2 + "</AppLoginKey2></GetAppKey>");
    }

    /**
     * Only the device token changes; a withdrawn or unknown member gets E001.
     */
    private void updMember(HttpExchange ex, Map<String, String> q) throws Exception {
        Member m = member(q.getOrDefault("netShopMemberId", ""));
        if (m == null || m.withdrawn) {
            cpapiError(ex, "UpdMember", "UpdStatus", "E001", "member not found");
            return;
        }
        m.deviceToken = q.get("customAttribute98");
        cpapi(ex, "UpdMember", "UpdStatus", null, null);
    }

    /**
     * The member is kept but marked withdrawn, so later calls about it answer E001 or fail login.
     */
    private void delMember(HttpExchange ex, Map<String, String> q) throws Exception {
        Member m = member(q.getOrDefault("netShopMemberId", ""));
        if (m == null || m.withdrawn) {
            cpapiError(ex, "DelMember", "DelStatus", "E001", "member not found");
            return;
        }
        m.withdrawn = true;
        m.leaveReasonId = q.get("leaveReasonId");
        cpapi(ex, "DelMember", "DelStatus", null, null);
    }

    /**
     * Base points are always 0. Special points are the purchaseItems value for ItemCd1 until that
     * item is recorded for the member. With purchaseItems {"A":50}, the first quote for A gives 50
     * and later ones give 0.
     */
    private void getGrantPoint(HttpExchange ex, Map<String, String> q) throws Exception {
        Member m = member(q.getOrDefault("memberId", ""));
        if (m == null || m.withdrawn) {
            cpapiError(ex, "GetGrantPointByDetail", "Status", "E001", "member not found");
            return;
        }
        String item = q.getOrDefault("ItemCd1", "");
        JSONObject items = data.getJSONObject("purchaseItems");
        int special = items.has(item) && !granted.containsKey(m.memberId + ":" + item) ? items.getInt(item) : 0;
        send(ex, 200, "text/xml", "<?xml version=\"1.0\"?><GetGrantPointByDetail><Status>success</Status><PointId>1</PointId>"
                + "<BaseGrantPoint>0</BaseGrantPoint><SpecialGrantPoint>" + special + "</SpecialGrantPoint></GetGrantPointByDetail>");
    }

    /**
     * A missing slipNo also answers E001. A non-numeric point value throws, and handle turns it
     * into a 500.
     */
    private void updPurchasePoint(HttpExchange ex, Map<String, String> q) throws Exception {
        Member m = member(q.getOrDefault("memberId", ""));
        if (m == null || m.withdrawn || !q.containsKey("slipNo")) {
            cpapiError(ex, "UpdPurchasePointByDetail", "Status", "E001", "member not found");
            return;
        }
        int points = Integer.parseInt(q.getOrDefault("baseGrantPoint", "0")) + Integer.parseInt(q.getOrDefault("specialGrantPoint", "0"));
        slips.put(Integer.valueOf(q.get("slipNo")), new int[] {m.memberId, points});
        // The item counts as granted as soon as the slip is recorded, even if fixGrantPoint never
        // follows.
        granted.put(m.memberId + ":" + q.get("ItemCd1"), true);
        cpapi(ex, "UpdPurchasePointByDetail", "Status", null, null);
    }

    private void fixGrantPoint(HttpExchange ex, Map<String, String> q) throws Exception {
        // The slip is removed before the member check, so each slip can be fixed at most once. If
        // slip 1 holds {100001, 50} and is fixed with memberId 100002, the slip is dropped with
        // E003, and a retry with 100001 also gets E003.
        int[] slip = slips.remove(Integer.valueOf(q.getOrDefault("slipNo", "0")));
        if (slip == null || !String.valueOf(slip[0]).equals(q.get("memberId"))) {
            cpapiError(ex, "FixGrantPoint", "Status", "E003", "slip not found");
            return;
        }
        // Looks the member up again by the request's memberId; a member withdrawn since the slip
        // still receives the points.
        member(q.get("memberId")).points += slip[1];
        cpapi(ex, "FixGrantPoint", "Status", null, null);
    }

    /**
     * A missing id or pw makes the equals check false, so the request fails as a wrong login.
     */
    private void login(HttpExchange ex, Map<String, String> q) throws Exception {
        Member found = null;
        synchronized (members) {
            for (Member m : members.values()) {
                if (m.appKey1.equals(q.get("id")) && m.appKey2.equals(q.get("pw")) && !m.withdrawn) {
                    found = m;
                }
            }
        }
        if (found == null) {
            json(ex, new JSONObject().put("status", "error").put("message", "login failed"));
            return;
        }
        if (!found.available) {
            ex.getResponseHeaders().add("Set-Cookie", "ACCOUNT_AVAILABLE=0; Path=/");
            json(ex, new JSONObject().put("status", "error").put("message", "account unavailable"));
            return;
        }
        // The session id is 32 hex characters, a UUID without its dashes.
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, found);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
        // This value is the hex of the session id's hashCode.
        ex.getResponseHeaders().add("Set-Cookie", "AWSELBCORS=" + Integer.toHexString(sessionId.hashCode()) + "; Path=/");
        // The timeout is read at login time, so a change affects only later logins.
        ex.getResponseHeaders().add("Set-Cookie", "SESSION_TIMEOUT_IN_SECONDS=" + sessionTimeoutSeconds + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "ACCOUNT_AVAILABLE=1; Path=/");
        json(ex, new JSONObject().put("status", "success"));
    }

    /**
     * memberId holds one entry with a session and is empty without one. Each master table is cut
     * to rows newer than its query parameter, while news and events always come whole. History is
     * limited to the session member's rows, so it is empty without a session.
     */
    private void shopBeaconList(HttpExchange ex, Map<String, String> q, Member session) throws Exception {
        JSONObject out = new JSONObject();
        JSONArray member = new JSONArray();
        if (session != null) {
            member.put(new JSONObject().put("memberId", session.memberId));
        }
        out.put("memberId", member);
        String[][] tables = {{"T_TD_SHP_SHOP", "shopUpdateTime"}, {"T_TD_SHP_SHOP_ACTION", "shopActionUpdateTime"},
            {"T_TD_BCN_BEACON", "beaconUpdateTime"}, {"T_TD_BCN_BEACON_ACTION", "beaconActionUpdateTime"},
            {"T_TD_BCN_BEACON_SHOP", "beaconShopUpdateTime"}, {"T_TD_NWS_NEWS", null}, {"T_TD_EVT_EVENT", null}};
        for (String[] table : tables) {
            out.put(table[0], newer(data.getJSONArray(table[0]), "UPDATE_DATETIME", table[1] == null ? null : q.get(table[1])));
        }
        JSONArray history = new JSONArray();
        synchronized (notificationHistory) {
            for (JSONObject row : notificationHistory) {
                if (session != null && row.getInt("MEMBER_ID") == session.memberId) {
                    history.put(row);
                }
            }
        }
        out.put("T_TT_BCN_BEACON_NOTIFICATION_HIS", newer(history, "NOTIFICATION_DATETIME", q.get("beaconNotifHisUpdateTime")));
        json(ex, out);
    }

    /**
     * Compares the column as strings, so only values in one fixed-width format order correctly. A
     * null since keeps every row, and a row equal to since is left out.
     */
    private static JSONArray newer(JSONArray rows, String column, String since) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (since == null || row.getString(column).compareTo(since) > 0) {
                out.put(row);
            }
        }
        return out;
    }

    /**
     * Expects json as an array of objects with string controlId, actionId and memberId. Each row
     * gets the next id, the server's current time, DELETE_FLG 0 and, when non-empty, BEACON_ID and
     * SHOP_ID.
     */
    private void notifHis(HttpExchange ex, Map<String, String> q) throws Exception {
        JSONArray rows = new JSONArray(q.get("json"));
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            JSONObject row = new JSONObject().put("BEACON_NOTIFICATION_ID", nextNotificationId.getAndIncrement())
                    .put("CONTROL_ID", r.getString("controlId")).put("ACTION_ID", r.getString("actionId"))
                    .put("MEMBER_ID", Integer.parseInt(r.getString("memberId")))
                    .put("NOTIFICATION_DATETIME", now).put("DELETE_FLG", 0);
            if (!r.optString("beaconId").isEmpty()) {
                row.put("BEACON_ID", r.getString("beaconId"));
            }
            if (!r.optString("shopId").isEmpty()) {
                row.put("SHOP_ID", r.getString("shopId"));
            }
            notificationHistory.add(row);
        }
        json(ex, new JSONObject().put("status", "success"));
    }

    /**
     * Grants 10 points once per member, event and shop. For member 100001, event 3 and shop 7, the
     * first call adds 10 and a repeat answers status "false".
     */
    private void addVisitPoint(HttpExchange ex, Map<String, String> q, Member session) throws Exception {
        if (session == null) {
            json(ex, new JSONObject().put("status", "error"));
            return;
        }
        String visit = session.memberId + ":" + q.get("eventId") + ":" + q.get("shopId");
        if (visitPoints.contains(visit)) {
            json(ex, new JSONObject().put("status", "false"));
            return;
        }
        visitPoints.add(visit);
        session.points += 10;
        json(ex, new JSONObject().put("status", "success"));
    }

    /**
     * Expects json as {"memberId":..., "items":[...]} and stamps each item with memberId. It
     * answers HTTP 200 either way, with true or false in the body, and items stored before a
     * failing one stay stored.
     */
    private void couponUsed(HttpExchange ex, Map<String, String> q) throws Exception {
        try {
            JSONObject body = new JSONObject(q.get("json"));
            JSONArray items = body.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                couponUses.add(items.getJSONObject(i).put("memberId", body.opt("memberId")));
            }
            send(ex, 200, "text/plain", "true");
        } catch (RuntimeException e) {
            send(ex, 200, "text/plain", "false");
        }
    }

    /**
     * Scans every Cookie header for a JSESSIONID whose value is a known session; an unknown value
     * is skipped rather than ending the search.
     */
    private Member session(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    // kv.length is checked first because a cookie with no '=' yields one element.
                    if ("JSESSIONID".equals(kv[0]) && kv.length > 1 && sessions.containsKey(kv[1])) {
                        return sessions.get(kv[1]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Splits only at the first '=', so values may contain '='. A pair without one maps to "", and
     * a repeated key keeps its last value.
     */
    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /**
     * For example, root GetSlipNo, status tag Status, tag SlipNo and value 1 produce
     * <GetSlipNo><Status>success</Status><SlipNo>1</SlipNo></GetSlipNo>. A null tag leaves out the
     * value element.
     */
    private void cpapi(HttpExchange ex, String root, String statusTag, String tag, String value) throws Exception {
        send(ex, 200, "text/xml", "<?xml version=\"1.0\"?><" + root + "><" + statusTag + ">success</" + statusTag + ">"
                + (tag == null ? "" : "<" + tag + ">" + value + "</" + tag + ">") + "</" + root + ">");
    }

    /**
     * Errors still go out as HTTP 200; callers tell them apart by the error status tag, Code and
     * Message.
     */
    private void cpapiError(HttpExchange ex, String root, String statusTag, String code, String message) throws Exception {
        send(ex, 200, "text/xml", "<?xml version=\"1.0\"?><" + root + "><" + statusTag + ">error</" + statusTag + "><Code>" + code
                + "</Code><Message>" + message + "</Message></" + root + ">");
    }

    private void json(HttpExchange ex, JSONObject body) throws Exception {
        send(ex, 200, "application/json", body.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        // The length sent is the UTF-8 byte count, not the character count, so Japanese text is
        // sized correctly.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        // Closing the response body ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
