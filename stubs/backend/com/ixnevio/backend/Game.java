// Stand-in for the game's servers (HTTP; part of Backend): on game.example the server list, zipUpdate,
// the server user info, the GameHub login, resource and dynamic update folders (files made here, their
// list.settings computed from them, Range requests answered 206), the app file, voice upload and the push
// trigger; on stats.example and tjb.example the stats requests, which it keeps.
package com.ixnevio.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Game {
    static final String BASE = "http://game.example";
    /** The game's servers, as the server list gives them. */
    public static final List<Map<String, String>> servers = List.of(server("1", "S1 晨曦"), server("2", "S2 星河"));
    /** The files served, by path ("/res/1/config.txt"); the folders the settings name are made on first use. */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Each stats request: host, path and query. */
    public static final List<String> stats = Collections.synchronizedList(new ArrayList<>());
    /** While true the server list answers 503, as a server that is down. */
    public static volatile boolean serverListDown;
    /** Uploaded voice messages, by key. */
    public static final Map<String, byte[]> voices = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, String>> roles = new LinkedHashMap<>(); // "guid|serverid" -> role
    private static final Set<String> made = new HashSet<>();

    static {
        byte[] apk = new byte[20000]; // stands for the app's package
        byte[] text = "ixnevio game package\n".getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < apk.length; i++) {
            apk[i] = text[i % text.length];
        }
        files.put("/app/game.apk", apk);
    }

    private Game() {
    }

    private static Map<String, String> server(String id, String name) {
        Map<String, String> server = new LinkedHashMap<>();
        server.put("serverid", id);
        server.put("servername", name);
        server.put("status", "1");
        return server;
    }

    static String serverName(String serverId) {
        for (Map<String, String> server : servers) {
            if (server.get("serverid").equals(serverId)) {
                return server.get("servername");
            }
        }
        return String.valueOf(serverId);
    }

    static void stats(HttpExchange ex, String host) throws IOException {
        stats.add(host + ex.getRequestURI());
        Backend.json(ex, Backend.map("auth", "1"));
    }

    static void handle(HttpExchange ex, String[] path, Map<String, String> p, byte[] body) throws IOException {
        String notice = "新版本 " + Backend.appVersion + " 已推出，請更新後進入遊戲。";
        switch (path[0]) {
            case "server_list":
                if (serverListDown) {
                    Backend.send(ex, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Backend.json(ex, Backend.map("data", servers, "domain_url", BASE + "/gamehub",
                        "version", Backend.appVersion, "android_res_url", BASE + "/res/", "app_url", BASE + "/app/game.apk",
                        "update_notice", notice, "res_version", Backend.appVersion + "|" + Backend.resVersion));
                return;
            case "zipUpdate":
                Backend.json(ex, Backend.map("android_res_url", BASE + "/dyn/", "version", Backend.appVersion,
                        "app_url", BASE + "/app/game.apk", "update_notice", notice, "zip_version",
                        Backend.appVersion + "|" + Backend.zipVersion + "|" + Backend.zipAllVersion));
                return;
            case "server_userinfo": Backend.json(ex, rolesOf(p.get("userid"))); return;
            case "gamehub": Backend.json(ex, login(p)); return;
            case "voice": voice(ex, p, body); return;
            case "push":
                if (p.get("user") == null || p.get("content") == null) {
                    Backend.json(ex, Backend.refuse("missing user or content"));
                } else {
                    Backend.json(ex, Backend.push(p.get("user"), p.get("content")) ? Backend.map("auth", "1")
                            : Backend.refuse("unknown user"));
                }
                return;
            default: file(ex, ex.getRequestURI().getPath());
        }
    }

    private static synchronized List<Object> rolesOf(String guid) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> role : roles.entrySet()) {
            if (role.getKey().startsWith(guid + "|")) {
                list.add(role.getValue());
            }
        }
        return list;
    }

    // gamehub?userid=<SDK Guid>&token=<SDK Token>&serverid=: the player's role on that server (made on first login)
    private static synchronized Map<String, Object> login(Map<String, String> p) {
        String lack = Sdk.missing(p, "userid", "token", "serverid");
        if (lack != null) {
            return Sdk.lacks(lack);
        }
        String guid = p.get("userid"), serverId = p.get("serverid");
        if (!Sdk.loggedIn(guid, p.get("token"))) {
            return Backend.refuse("登入驗證失敗");
        }
        if (serverName(serverId).equals(serverId)) {
            return Backend.refuse("伺服器不存在");
        }
        Map<String, String> role = roles.get(guid + "|" + serverId);
        if (role == null) {
            String userId = String.valueOf(10001 + roles.size());
            role = new LinkedHashMap<>();
            role.put("serverid", serverId);
            role.put("servername", serverName(serverId));
            role.put("userid", userId);
            role.put("nickname", "勇者" + userId);
            roles.put(guid + "|" + serverId, role);
        }
        return Backend.map("auth", "1", "data", Backend.map("gamename", "ixnevio", "userid", role.get("userid"),
                "nickname", role.get("nickname"), "plateform_userid", guid, "paycallback", BASE + "/paycallback",
                "paycallback_key", "YOUR_PAYCALLBACK_KEY",
                "goods_list", List.of(Backend.map("goodsid", "Google_300", "name", "300 鑽石", "price", "300"),
                        Backend.map("goodsid", "Google_980", "name", "980 鑽石", "price", "980")),
                "good_list_pro", List.of(Backend.map("goodsid", "Google_4_300", "name", "月卡", "price", "300")),
                "game_tongji_id", "tj" + serverId,
                "loginurl", BASE + "/gamehub/enter?serverid=" + serverId + "&userid=" + role.get("userid"),
                "game_base_url", BASE + "/game/" + serverId + "/"));
    }

    // POST voice?key=K with the recording as body keeps it; GET voice?key=K gives it back.
    private static void voice(HttpExchange ex, Map<String, String> p, byte[] body) throws IOException {
        String key = p.get("key");
        if ("POST".equals(ex.getRequestMethod())) {
            if (key == null || key.isEmpty() || body.length == 0) {
                Backend.send(ex, 400, "text/plain", "key and recording needed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            voices.put(key, body);
            Backend.json(ex, Backend.map("auth", "1", "url", BASE + "/voice?key=" + key));
        } else if (key != null && voices.containsKey(key)) {
            Backend.send(ex, 200, "audio/amr", voices.get(key));
        } else {
            Backend.notFound(ex);
        }
    }

    // Resource folders: /res/<resVersion>/, and /dyn/<zipVersion>/<type>/ (one zip) and /dyn/<zipAllVersion>/<type>/ (files).
    private static synchronized void make(String path) {
        String[] s = path.replaceAll("^/+", "").split("/");
        if (s.length > 2 && s[0].equals("res") && s[1].equals(Backend.resVersion)) {
            String dir = "/res/" + s[1] + "/";
            if (made.add(dir)) {
                put(dir + "config.txt", "version=" + s[1] + "\nserver=1\n");
                put(dir + "news.txt", "resource version " + s[1] + "\n");
            }
        } else if (s.length > 3 && s[0].equals("dyn") && s[1].equals(Backend.zipAllVersion)) {
            String dir = "/dyn/" + s[1] + "/" + s[2] + "/";
            if (made.add(dir)) {
                put(dir + "base/core.txt", s[2] + " core " + s[1] + "\n");
                put(dir + "base/font.txt", s[2] + " font " + s[1] + "\n");
            }
        } else if (s.length > 3 && s[0].equals("dyn") && s[1].equals(Backend.zipVersion)) {
            String dir = "/dyn/" + s[1] + "/" + s[2] + "/";
            if (made.add(dir)) {
                files.put(dir + s[2] + "_" + s[1] + ".zip", zip(Map.of("ui/panel.txt", s[2] + " panel " + s[1] + "\n",
                        "ui/button.txt", s[2] + " button " + s[1] + "\n")));
            }
        }
    }

    private static void put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] zip(Map<String, String> entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, String> e : new TreeMap<>(entries).entrySet()) {
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex MD5 of the bytes: the hash list.settings gives (Basic compares it with the one it keeps). */
    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void file(HttpExchange ex, String path) throws IOException {
        make(path);
        if (path.endsWith("/list.settings")) {
            // One line per file under the folder: n|hash|file|size
            String dir = path.substring(0, path.length() - "list.settings".length());
            StringBuilder list = new StringBuilder();
            int n = 0;
            for (Map.Entry<String, byte[]> e : new TreeMap<>(files).entrySet()) {
                if (e.getKey().startsWith(dir)) {
                    list.append(++n).append('|').append(md5(e.getValue())).append('|')
                            .append(e.getKey().substring(dir.length())).append('|').append(e.getValue().length).append('\n');
                }
            }
            if (n == 0) {
                Backend.notFound(ex);
            } else {
                Backend.send(ex, 200, "text/plain; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        byte[] data = files.get(path);
        if (data == null) {
            Backend.notFound(ex);
            return;
        }
        String type = path.endsWith(".zip") ? "application/zip" : path.endsWith(".apk")
                ? "application/vnd.android.package-archive" : path.endsWith(".txt") ? "text/plain; charset=utf-8"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (!m.matches()) {
            Backend.send(ex, 200, type, data);
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        if (start >= data.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            Backend.send(ex, 416, type, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        Backend.send(ex, 206, type, part);
    }
}
