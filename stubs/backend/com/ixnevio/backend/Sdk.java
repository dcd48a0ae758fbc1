// Stand-in for the SDK's servers (HTTPS, all the SDK's *.example hosts; part of Backend): accounts (quick
// login makes them, kept in memory), login, password change, payment orders and their check, order list,
// reward events and serial numbers, customer service questions, fan/news/cashier/Hami pages. Answers are
// the JSON the SDK parses: {"auth":"1",...}, or {"auth":"0","desc":reason} for a missing parameter, an
// unknown account, a wrong password or token. Signs are required but not checked (their keys are
// placeholders).
package com.ixnevio.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Sdk {
    /** The reward events (SerEvent): SerID, SerName, SerMemo. */
    public static final List<Map<String, Object>> events = new ArrayList<>(List.of(
            Backend.map("SerID", "1", "SerName", "新手禮包", "SerMemo", "新帳號可領取一次，內含金幣與體力藥水。"),
            Backend.map("SerID", "2", "SerName", "週年慶禮包", "SerMemo", "週年慶期間每個帳號可領取一次。")));
    /** Game logins (game_loginlog): "Guid|GameID|ServerID". */
    public static final List<String> loginLog = new ArrayList<>();

    private static final Map<String, Account> accounts = new LinkedHashMap<>(); // by Uid
    private static final Map<String, Order> orders = new LinkedHashMap<>(); // by OrderID
    private static final Map<String, Question> questions = new LinkedHashMap<>(); // by id
    private static final Map<String, String> serials = new LinkedHashMap<>(); // "Uid|SerID|ServerID" -> SerNum
    private static final SecureRandom random = new SecureRandom();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Account {
        String uid, pwd, guid, accId, token, deviceId;
    }

    static final class Order {
        String orderId, uid, gameId, serverId, item, channel, point, payDate;
    }

    static final class Question {
        String id, uid, serverId, chaName, title, replied = "0";
        final List<Map<String, Object>> replies = new ArrayList<>();
    }

    private Sdk() {
    }

    static synchronized void handle(HttpExchange ex, String[] path, Map<String, String> p) throws IOException {
        String head = path[0] + "/" + (path.length > 1 ? path[1] : "");
        String last = path.length > 2 ? path[2] : "";
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        switch (head) {
            case "auth_sdk/Login": Backend.json(ex, login(p)); return;
            case "auth_sdk/QuickLogin": Backend.json(ex, quickLogin(p)); return;
            case "auth_sdk/change_Pwd": Backend.json(ex, changePwd(p)); return;
            case "auth_sdk/payTracking": Backend.json(ex, payTracking(p)); return;
            case "auth_sdk/SerEvent": Backend.json(ex, serEvent(p)); return;
            case "auth_sdk/GetSerNum": Backend.json(ex, getSerNum(p)); return;
            case "auth_sdk/service_list": Backend.json(ex, serviceList(p)); return;
            case "auth_sdk/service_ask": Backend.json(ex, serviceAsk(p)); return;
            case "auth_sdk/service_new": Backend.json(ex, serviceNew(last, p)); return;
            case "auth_sdk/game_loginlog": Backend.json(ex, gameLoginLog(p)); return;
            case "auth_sdk/FansUrl":
                Backend.json(ex, Backend.map("auth", "1", "desc", "https://" + host + "/page/fans/" + last));
                return;
            case "auth_sdk/SDK_NewsUrl":
                Backend.json(ex, Backend.map("auth", "1", "desc", "https://" + host + "/page/news/" + last));
                return;
            case "api_service/Get_GameNo": Backend.json(ex, Backend.map("auth", "1", "desc", Backend.gameNo)); return;
            case "fac_service/ServerList": Backend.json(ex, serverList(path.length > 3 ? path[3] : "")); return;
            case "pay/google": Backend.json(ex, "key".equals(last) ? googleKey(p) : "verify".equals(last) ? verify(p)
                    : Backend.refuse("無此服務")); return;
            case "mobile_main/api_askpay": Backend.json(ex, askPay(p)); return;
            case "mobile_main/index": Backend.page(ex, "遊戲儲值", p); return;
            case "ExternalReward/Hami": Backend.page(ex, "Hami 獎勵 " + (path.length > 3 ? path[3] : ""), p); return;
            case "page/fans": Backend.page(ex, "粉絲團 " + last, p); return;
            case "page/news": Backend.page(ex, "最新消息 " + last, p); return;
            default: Backend.notFound(ex);
        }
    }

    /** The first of the named parameters that is missing or empty, or null. */
    static String missing(Map<String, String> p, String... names) {
        for (String name : names) {
            if (p.get(name) == null || p.get(name).isEmpty()) {
                return name;
            }
        }
        return null;
    }

    static Map<String, Object> lacks(String name) {
        return Backend.refuse("缺少參數 " + name);
    }

    /** The account whose Uid and current Token the request carries, or null. */
    private static Account session(Map<String, String> p) {
        Account account = accounts.get(p.get("Uid"));
        return account != null && account.token.equals(p.get("Token")) ? account : null;
    }

    /** True if guid and token are those of a logged-in account (the game's GameHub asks this). */
    static synchronized boolean loggedIn(String guid, String token) {
        for (Account account : accounts.values()) {
            if (account.guid.equals(guid)) {
                return account.token.equals(token);
            }
        }
        return false;
    }

    private static String code(int length, String alphabet) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static Map<String, Object> loggedInAnswer(Account account) {
        account.token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> answer = Backend.map("auth", "1", "desc", "登入成功", "Uid", account.uid,
                "Guid", account.guid, "Token", account.token, "AccID", account.accId);
        for (String key : new String[] { "Float_Acc", "Float_Order", "Float_Service", "Float_Fans", "Float_News",
                "Float_Award", "Float_Award_Hami" }) {
            answer.put(key, Backend.floatMenu.getOrDefault(key, "0"));
        }
        return answer;
    }

    // Login/<GameID>/: Account (the Uid), Pwd, timecall, sign
    private static Map<String, Object> login(Map<String, String> p) {
        String lack = missing(p, "Account", "Pwd", "timecall", "sign");
        if (lack != null) {
            return lacks(lack);
        }
        Account account = accounts.get(p.get("Account"));
        if (account == null || !account.pwd.equals(p.get("Pwd"))) {
            return Backend.refuse("帳號或密碼錯誤");
        }
        return loggedInAnswer(account);
    }

    // QuickLogin/<GameID>/: DeviceID, timecall, sign. The device's account, made on its first quick login.
    private static Map<String, Object> quickLogin(Map<String, String> p) {
        String lack = missing(p, "DeviceID", "timecall", "sign");
        if (lack != null) {
            return lacks(lack);
        }
        Account account = null;
        for (Account known : accounts.values()) {
            if (p.get("DeviceID").equals(known.deviceId)) {
                account = known;
            }
        }
        if (account == null) {
            account = new Account();
            account.accId = String.valueOf(100001 + accounts.size());
            account.uid = "guest" + account.accId;
            account.pwd = code(8, "abcdefghijkmnpqrstuvwxyz23456789");
            account.guid = UUID.randomUUID().toString().replace("-", "");
            account.deviceId = p.get("DeviceID");
            accounts.put(account.uid, account);
        }
        Map<String, Object> answer = loggedInAnswer(account);
        answer.put("RecoveryID", account.pwd);
        return answer;
    }

    // change_Pwd/<GameID>/: AccID, Uid, Token, timecall, sign, New_pwd, Re_pwd
    private static Map<String, Object> changePwd(Map<String, String> p) {
        String lack = missing(p, "AccID", "Uid", "Token", "timecall", "sign", "New_pwd", "Re_pwd");
        if (lack != null) {
            return lacks(lack);
        }
        Account account = session(p);
        if (account == null) {
            return Backend.refuse("登入已失效，請重新登入");
        }
        String pwd = p.get("New_pwd");
        if (!pwd.equals(p.get("Re_pwd"))) {
            return Backend.refuse("兩次輸入的密碼不一致");
        }
        if (pwd.length() < 6 || pwd.length() > 12) {
            return Backend.refuse("密碼長度需為6至12字元");
        }
        account.pwd = pwd;
        return Backend.map("auth", "1", "desc", "密碼修改成功");
    }

    // payTracking: AccID, Uid, CardID, Token, timecall, GameID, sign -> the account's paid orders
    private static Map<String, Object> payTracking(Map<String, String> p) {
        String lack = missing(p, "AccID", "Uid", "Token", "timecall", "GameID", "sign");
        if (lack != null) {
            return lacks(lack);
        }
        Account account = session(p);
        if (account == null) {
            return Backend.refuse("登入已失效，請重新登入");
        }
        List<Object> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.uid.equals(account.uid) && order.gameId.equals(p.get("GameID")) && order.payDate != null) {
                list.add(Backend.map("OrderID", order.orderId, "PayDate", order.payDate, "Point", order.point,
                        "ServerName", Game.serverName(order.serverId)));
            }
        }
        return Backend.map("auth", "1", "desc", list);
    }

    // SerEvent: AccID, Uid, Token, timecall, GameID, sign -> the reward events
    private static Map<String, Object> serEvent(Map<String, String> p) {
        String lack = missing(p, "AccID", "Uid", "Token", "timecall", "GameID", "sign");
        if (lack != null) {
            return lacks(lack);
        }
        if (session(p) == null) {
            return Backend.refuse("登入已失效，請重新登入");
        }
        return Backend.map("auth", "1", "desc", events);
    }

    // GetSerNum: AccID, Uid, Token, ServerID, timecall, GameID, SerID, sign -> one serial per account, event, server
    private static Map<String, Object> getSerNum(Map<String, String> p) {
        String lack = missing(p, "AccID", "Uid", "Token", "ServerID", "timecall", "GameID", "SerID", "sign");
        if (lack != null) {
            return lacks(lack);
        }
        Account account = session(p);
        if (account == null) {
            return Backend.refuse("登入已失效，請重新登入");
        }
        boolean known = false;
        for (Map<String, Object> event : events) {
            known |= p.get("SerID").equals(event.get("SerID"));
        }
        if (!known) {
            return Backend.refuse("活動不存在");
        }
        String key = account.uid + "|" + p.get("SerID") + "|" + p.get("ServerID");
        if (serials.containsKey(key)) {
            return Backend.map("auth", "1", "desc", "您已領取過此序號", "SerNum", serials.get(key));
        }
        serials.put(key, code(12, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"));
        return Backend.map("auth", "1", "desc", "序號領取成功", "SerNum", serials.get(key));
    }

    private static List<Object> questionsOf(Account account) {
        List<Object> list = new ArrayList<>();
        for (Question q : questions.values()) {
            if (q.uid.equals(account.uid)) {
                list.add(Backend.map("id", q.id, "title", q.title, "replied", q.replied, "replies", q.replies));
            }
        }
        return list;
    }

    // service_list/<GameID>/: AccID, Uid, Token, timecall, sign -> the account's questions
    private static Map<String, Object> serviceList(Map<String, String> p) {
        String lack = missing(p, "AccID", "Uid", "Token", "timecall", "sign");
        if (lack != null) {
            return lacks(lack);
        }
        Account account = session(p);
        if (account == null) {
            return Backend.refuse("登入已失效，請重新登入");
        }
        return Backend.map("auth", "1", "data", questionsOf(account));
    }

    // service_ask/<GameID>/: AccID, Uid, Token, timecall, ServerID, ChaName, Content, sign -> a new question
    private static Map<String, Object> serviceAsk(Map<String, String> p) {
        String lack = missing(p, "AccID", "Uid", "Token", "timecall", "Content", "sign");
        if (lack != null) {
            return lacks(lack);
        }
        Account account = session(p);
        if (account == null) {
            return Backend.refuse("登入已失效，請重新登入");
        }
        Question q = new Question();
        q.id = String.valueOf(questions.size() + 1);
        q.uid = account.uid;
        q.serverId = p.get("ServerID");
        q.chaName = p.get("ChaName");
        q.title = p.get("Content");
        q.replies.add(Backend.map("time", now(), "content", p.get("Content")));
        questions.put(q.id, q);
        return Backend.map("auth", "1", "desc", "問題已送出，客服將盡快回覆");
    }

    // service_new/<id>/: AccID, Uid, Token, timecall, GameID, ServerID, Content, sign -> the player's reply
    private static Map<String, Object> serviceNew(String id, Map<String, String> p) {
        String lack = missing(p, "AccID", "Uid", "Token", "timecall", "Content", "sign");
        if (lack != null) {
            return lacks(lack);
        }
        Account account = session(p);
        if (account == null) {
            return Backend.refuse("登入已失效，請重新登入");
        }
        Question q = questions.get(id);
        if (q == null || !q.uid.equals(account.uid)) {
            return Backend.refuse("問題不存在");
        }
        q.replies.add(Backend.map("time", now(), "content", p.get("Content")));
        q.replied = "0";
        return Backend.map("auth", "1", "desc", "回覆已送出");
    }

    /** Customer service answers question id (tests play the staff with this); its replied becomes "1". */
    public static synchronized boolean answer(String id, String content) {
        Question q = questions.get(id);
        if (q == null) {
            return false;
        }
        q.replies.add(Backend.map("time", now(), "content", content));
        q.replied = "1";
        return true;
    }

    // game_loginlog: Guid, GameID, timecall, ServerID, sign
    private static Map<String, Object> gameLoginLog(Map<String, String> p) {
        String lack = missing(p, "Guid", "GameID", "timecall", "sign");
        if (lack != null) {
            return lacks(lack);
        }
        if (accountByGuid(p.get("Guid")) == null) {
            return Backend.refuse("帳號不存在");
        }
        loginLog.add(p.get("Guid") + "|" + p.get("GameID") + "|" + p.get("ServerID"));
        return Backend.map("auth", "1", "desc", "OK");
    }

    private static Account accountByGuid(String guid) {
        for (Account account : accounts.values()) {
            if (account.guid.equals(guid)) {
                return account;
            }
        }
        return null;
    }

    // fac_service/ServerList/<GameID>/<Guid> -> the game's servers
    private static Map<String, Object> serverList(String guid) {
        if (accountByGuid(guid) == null) {
            return Backend.refuse("帳號不存在");
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, String> server : Game.servers) {
            list.add(Backend.map("ServerID", server.get("serverid"), "ServerName", server.get("servername")));
        }
        return Backend.map("auth", "1", "desc", list);
    }

    // pay/google/key/: GameID, timecall, sign -> the billing key
    private static Map<String, Object> googleKey(Map<String, String> p) {
        String lack = missing(p, "GameID", "timecall", "sign");
        return lack != null ? lacks(lack) : Backend.map("auth", "1", "desc", Backend.googleKey);
    }

    // mobile_main/api_askpay/: Uid, ChannelID, GameID, timecall, ServerID, sign, chaname, CardPayID -> a new order
    private static Map<String, Object> askPay(Map<String, String> p) {
        String lack = missing(p, "Uid", "ChannelID", "GameID", "timecall", "sign", "CardPayID");
        if (lack != null) {
            return lacks(lack);
        }
        if (!accounts.containsKey(p.get("Uid"))) {
            return Backend.refuse("帳號不存在");
        }
        Order order = new Order();
        order.orderId = "OD" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
                + String.format("%05d", orders.size() + 1);
        order.uid = p.get("Uid");
        order.gameId = p.get("GameID");
        order.serverId = p.get("ServerID");
        order.item = p.get("CardPayID");
        order.channel = p.get("ChannelID");
        Matcher point = Pattern.compile("(\\d+)$").matcher(order.item); // "Google_300": 300 points
        order.point = point.find() ? point.group(1) : "0";
        orders.put(order.orderId, order);
        if (order.channel.equals("G")) {
            return Backend.map("auth", "1", "desc", Backend.map("FacPayID", order.item, "OrderID", order.orderId,
                    "Uid", order.uid, "GoogleKey", Backend.googleKey));
        }
        return Backend.map("auth", "1", "desc", "訂單 " + order.orderId + " 已建立");
    }

    // pay/google/verify/: Uid, GameID, OrderID, PaySite, timecall, ServerID, sign, Desc (the store's purchase)
    private static Map<String, Object> verify(Map<String, String> p) {
        String lack = missing(p, "Uid", "GameID", "OrderID", "timecall", "sign", "Desc");
        if (lack != null) {
            return lacks(lack);
        }
        Matcher item = Pattern.compile("\"FacPayID\"\\s*:\\s*\"([^\"]*)\"").matcher(p.get("Desc"));
        String bought = item.find() ? item.group(1) : null;
        Order order = orders.get(p.get("OrderID"));
        for (Order open : orders.values()) { // naming no order: the account's oldest unpaid one for the item
            if (order == null && open.uid.equals(p.get("Uid")) && open.gameId.equals(p.get("GameID"))
                    && open.item.equals(bought) && open.payDate == null) {
                order = open;
            }
        }
        if (order == null || !order.uid.equals(p.get("Uid"))) {
            return Backend.refuse("訂單不存在");
        }
        if (bought == null || !bought.equals(order.item)) {
            return Backend.refuse("購買項目與訂單不符");
        }
        if (order.payDate != null) {
            return Backend.refuse("訂單已處理");
        }
        order.payDate = now();
        return Backend.map("auth", "1", "desc", "儲值成功，獲得 " + order.point + " 點");
    }
}
