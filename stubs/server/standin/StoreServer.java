package standin;

import com.common.util.CryptUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the market (the app list),
 * the ad server, the video CMS and the file host behind iconurl and downurl. It answers from a
 * catalogue (stubs/catalogue.json, or the file the system property store.catalogue names) on
 * 127.0.0.1, one listener a port: 8989 (videocms.example) and the market hosts' ports. A port left
 * out of start() is a host that is down.
 */
public class StoreServer {
    public static final int[] PORTS = {8989, 8981, 8982, 8983};
    private static final String SIGN_KEY = "com.iplay.launcher";

    private final JsonObject catalogue;
    private final byte[] icon;
    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<String, byte[]> apks = new HashMap<>();

    public StoreServer(Path cataloguePath) throws IOException {
        catalogue = JsonParser.parseString(Files.readString(cataloguePath)).getAsJsonObject();
        icon = Files.readAllBytes(cataloguePath.resolveSibling("icon.png"));
        for (JsonElement e : catalogue.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject();
            apks.put(app.get("pkgname").getAsString(), apkBytes(app));
        }
    }

    public static Path defaultCatalogue() {
        return Paths.get(System.getProperty("store.catalogue", "stubs/catalogue.json"));
    }

    /** Starts with the default catalogue on every port. */
    public static StoreServer startDefault() throws IOException {
        return new StoreServer(defaultCatalogue()).start(PORTS);
    }

    public StoreServer start(int... ports) throws IOException {
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            servers.add(server);
        }
        return this;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** The APK bytes served for a package: its catalogue line repeated to apkSize bytes. */
    public byte[] apk(String pkg) {
        return apks.get(pkg);
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] apkBytes(JsonObject app) {
        byte[] line = (app.get("pkgname").getAsString() + ":" + app.get("versioncode").getAsInt() + "\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[app.has("apkSize") ? app.get("apkSize").getAsInt() : 4096];
        for (int i = 0; i < data.length; i++) {
            data[i] = line[i % line.length];
        }
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (path.equals("/market/app/list")) {
                send(ex, 200, "application/json", market(readBody(ex), host));
            } else if (path.equals("/bosscms/ad/info")) {
                send(ex, 200, "application/json", ads(query(ex.getRequestURI().getRawQuery())));
            } else if (path.equals("/VodManageCms/spider/info.action")) {
                JsonArray urls = new JsonArray();
                for (JsonElement name : catalogue.getAsJsonArray("vod")) {
                    urls.add("http://" + host + "/icons/" + name.getAsString());
                }
                send(ex, 200, "application/json", urls.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/icons/")) {
                // Every /icons/ path, app or VOD, gets the same icon.png bytes; the name after
                // /icons/ is not read.
                send(ex, 200, "image/png", icon);
            } else if (path.startsWith("/apk/")) {
                sendFile(ex, path.substring("/apk/".length()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** {launcher, versioncode, mac, sign} -> the catalogue's apps, encrypted; code 1 unreadable, 2 unknown launcher. */
    private byte[] market(String body, String host) {
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return reply(1, null);
        }
        // Of the request only the launcher field is checked against the catalogue's list;
        // versioncode, mac and sign are not read, so any body with a listed launcher gets the full
        // catalogue.
        if (!request.has("launcher") || !catalogue.getAsJsonArray("launchers").contains(request.get("launcher"))) {
            return reply(2, null);
        }
        JsonArray apps = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject().deepCopy();
            String pkg = app.get("pkgname").getAsString();
            app.remove("apkSize");
            app.addProperty("iconurl", "http://" + host + "/icons/" + pkg + ".png");
            // The file named here is the filler from apkBytes, not an APK archive; the MD5 in its
            // name is of those bytes and is what sendFile checks.
            app.addProperty("downurl", "http://" + host + "/apk/" + pkg + "_" + md5(apks.get(pkg)) + ".apk");
            apps.add(app);
        }
        return reply(0, apps);
    }

    /** The signed, encrypted device parameters -> the account and the ads; code 1 unreadable, 3 a wrong sign. */
    private byte[] ads(Map<String, String> query) {
        String content = new CryptUtil().ifc_decrypt(query.get("content"));
        Map<String, String> params;
        try {
            params = new Gson().fromJson(content, new com.google.gson.reflect.TypeToken<Map<String, String>>() {
            }.getType());
        } catch (RuntimeException e) {
            params = null;
        }
        if (params == null || !params.containsKey("sign")) {
            return reply(1, null);
        }
        String sign = params.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        sb.append("key=").append(SIGN_KEY);
        if (!md5(sb.toString().getBytes(StandardCharsets.UTF_8)).equals(sign)) {
            return reply(3, null);
        }
        // The reply does not depend on the device parameters: any correctly signed request gets
        // the same catalogue accountId and ads list.
        JsonObject result = new JsonObject();
        result.add("accountId", catalogue.get("accountId"));
        result.add("list", catalogue.get("ads"));
        return reply(0, result);
    }

    private static byte[] reply(int code, JsonElement content) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        if (content != null) {
            json.addProperty("content", new CryptUtil().ifc_encrypt(content.toString()));
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** <pkg>_<md5 of its bytes>.apk, with Range: 206 from an offset, 416 past the end. */
    private void sendFile(HttpExchange ex, String name) throws IOException {
        int cut = name.lastIndexOf('_');
        byte[] data = cut < 0 ? null : apks.get(name.substring(0, cut));
        if (data == null || !name.equals(name.substring(0, cut) + "_" + md5(data) + ".apk")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(ex, 200, "application/vnd.android.package-archive", data);
            return;
        }
        // Only the first offset of a Range header is read: bytes=100-199 on a 4096-byte file still
        // gets 206 with bytes 100-4095, where HTTP range rules ask for just bytes 100-199.
        int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        byte[] part = new byte[data.length - from];
        System.arraycopy(data, from, part, 0, part.length);
        send(ex, 206, "application/vnd.android.package-archive", part);
    }

    /** Sends the body at a network's pace, 64 KB every 20 ms: a large APK takes a while to download. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int from = 0; from < body.length; from += 65536) {
                if (from > 0) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                out.write(body, from, Math.min(65536, body.length - from));
                out.flush();
            }
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
