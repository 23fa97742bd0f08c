/*
 * Stand-in for the game's account and order server and its update files (it can't be had here),
 * on 127.0.0.1 at a free port. The script hands its URLs to the app (loginurl, createorderurl,
 * the update's downUrl and resindex):
 *   /login?...      code 0 and a refresh_token made from the request's code or refresh_token;
 *                   code 1 with msg when the request has neither
 *   /wxorder?...    code 0, prepay_id and app_args (partnerid, sign, timestamp, noncestr) made
 *                   from the order; /aliorder?... code 0 and an orderInfo made from the order;
 *                   an order without a price is refused (code 1 with msg)
 *   /files/NAME     the update files: update.apk, and res.zip under any name that starts with
 *                   res (res.v2.zip, res); cut.zip is res.zip broken off in its first entry; any
 *                   other name is 404
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class GameServer implements AutoCloseable {
    public static final String MCH_ID = "1900000109";
    /** The entries of res.zip: name and text. */
    public static final Map<String, String> RES_FILES = new LinkedHashMap<>();

    static {
        RES_FILES.put("index.js", "console.log('v2');");
        RES_FILES.put("resource/default.res.json", "{\"groups\":[]}");
    }

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The requests so far, each as its path and query. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/login")) {
                send(exchange, 200, login(q).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/wxorder") || path.equals("/aliorder")) {
                send(exchange, 200, order(path.equals("/wxorder"), q).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/files/update.apk")) {
                send(exchange, 200, zip(Collections.singletonMap("AndroidManifest.xml", "update " + q)));
            } else if (path.startsWith("/files/res")) {
                send(exchange, 200, zip(RES_FILES));
            } else if (path.equals("/files/cut.zip")) {
                send(exchange, 200, Arrays.copyOf(zip(RES_FILES), 40));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject login(Map<String, String> q) throws Exception {
        String code = q.getOrDefault("code", "");
        String token = q.getOrDefault("refresh_token", "");
        JSONObject answer = new JSONObject();
        if (code.isEmpty() && token.isEmpty()) {
            return answer.put("code", 1).put("msg", "neither code nor refresh_token");
        }
        String grant = code.isEmpty() ? token : code;
        return answer.put("code", 0)
                .put("account", "wx_" + md5(q.get("appid") + grant).substring(0, 10))
                .put("refresh_token", "rt_" + md5(grant + q.get("gameid")));
    }

    private static JSONObject order(boolean weChat, Map<String, String> q) throws Exception {
        JSONObject answer = new JSONObject();
        String price = q.getOrDefault("price", "0");
        if (Integer.parseInt(price) <= 0) {
            return answer.put("code", 1).put("msg", "no price");
        }
        String orderId = q.get("order_id");
        if (!weChat) {
            return answer.put("code", 0).put("orderInfo", "app_id=" + q.get("game_id")
                    + "&out_trade_no=" + orderId + "&total_amount=" + price
                    + "&subject=" + q.get("goodsname") + "&sign=" + md5(new TreeMap<>(q).toString()));
        }
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = md5(orderId + timestamp).substring(0, 16);
        JSONObject args = new JSONObject()
                .put("partnerid", MCH_ID)
                .put("timestamp", timestamp)
                .put("noncestr", nonce)
                .put("sign", md5(q.get("app_id") + MCH_ID + orderId + nonce + timestamp).toUpperCase());
        return answer.put("code", 0).put("prepay_id", "wx" + md5(orderId).substring(0, 24)).put("app_args", args);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new TreeMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
