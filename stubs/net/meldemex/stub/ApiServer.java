// Stand-in for the app's API servers (the hosts named in ApiEndpoints): a small HTTP server on
// 127.0.0.1 that answers only what the app calls, from a data folder: servers.json (the server
// list, "{base}" in it replaced by this server's URL), replies.json ({login: [reply, ...]}, "*"
// for replies every new account receives) and the client config files the list names.
// It is the account server: it grants no time unless told so through grantSeconds.
// Start: java ... net.meldemex.stub.ApiServer <port> <dataDir>
package net.meldemex.stub;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.meldemex.app.vpn.server.ApiEndpoints;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements Closeable {
    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer http;
    private final File dataDir;
    private final String url;
    private final SecureRandom random = new SecureRandom();

    /** Accounts by dev_id; each holds its answer fields plus expires_at (ms, 0 for none). */
    private final Map<String, JSONObject> accounts = new HashMap<>();
    /** Replies waiting per login name. */
    private final Map<String, List<JSONObject>> replies = new HashMap<>();
    /** Replies that every account made from now on receives once ("*" of replies.json). */
    private final List<JSONObject> welcomeReplies = new ArrayList<>();
    private final List<JSONObject> pingReports = new ArrayList<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private long grantSeconds;
    private long nextDeviceId = 1001;

    /** Serves dataDir on 127.0.0.1:port; port 0 takes a free one (see getUrl). */
    public ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        File repliesFile = new File(this.dataDir, "replies.json");
        try {
            JSONObject all = new JSONObject(repliesFile.isFile() ? read(repliesFile) : "{}");
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String login = it.next();
                JSONArray list = all.getJSONArray(login);
                for (int i = 0; i < list.length(); i++) {
                    if ("*".equals(login)) {
                        welcomeReplies.add(list.getJSONObject(i));
                    } else {
                        addReply(login, list.getJSONObject(i));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException(repliesFile + ": " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ApiServer <port> <dataDir>");
            System.exit(2);
        }
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ApiServer at " + server.getUrl() + " serving " + server.dataDir);
    }

    public String getUrl() {
        return url;
    }

    /** Makes the app use this server for every endpoint (api_server_v3 of its online config). */
    public void pointApp(Context context) {
        try {
            JSONObject hosts = new JSONObject().put("default", url).put("backup", url).put("stat", url);
            context.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit()
                    .putString("api_server_v3", hosts.toString()).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ApiEndpoints.loadConfig(context);
    }

    /** Every account, those made later included, has this many seconds left from now. */
    public synchronized void grantSeconds(long seconds) {
        this.grantSeconds = seconds;
        for (JSONObject account : accounts.values()) {
            put(account, "expires_at", expiresAt());
        }
    }

    /** Queues a reply for the next reply fetch of that login. */
    public synchronized void addReply(String login, JSONObject reply) {
        replies.computeIfAbsent(login, k -> new ArrayList<>()).add(reply);
    }

    /** How many ping reports (/stat/server_ping) the server holds. */
    public synchronized int pingReportCount() {
        return pingReports.size();
    }

    /** How many requests reached the given path, e.g. "/client/activate". */
    public synchronized int requestCount(String path) {
        return requestCounts.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                requestCounts.merge(path, 1, Integer::sum);
            }
            if (!post && "/client/get_servers".equals(path)) {
                String list = read(new File(dataDir, "servers.json")).replace("{base}", url);
                send(ex, 200, "text/plain; charset=utf-8", encryptBase64(new JSONObject(list).toString()));
            } else if (post && "/stat/server_ping".equals(path)) {
                synchronized (this) {
                    pingReports.add(new JSONObject(body));
                }
                send(ex, 200, JSON, "{}");
            } else if (post && "/client/activate".equals(path)) {
                send(ex, 200, JSON, activate(new JSONObject(body)).toString());
            } else if (post && "/client/reply".equals(path)) {
                JSONObject answer = takeReplies(new JSONObject(body));
                send(ex, answer == null ? 403 : 200, JSON, answer == null ? "" : answer.toString());
            } else if (!post) {
                File file = new File(dataDir, path).getCanonicalFile();
                boolean served = file.isFile() && !file.getName().endsWith(".json")
                        && file.getPath().startsWith(dataDir.getPath() + File.separator);
                send(ex, served ? 200 : 404, "application/octet-stream", served ? read(file) : "");
            } else {
                send(ex, 404, JSON, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, JSON, "");
        } finally {
            ex.close();
        }
    }

    private synchronized JSONObject activate(JSONObject device) throws Exception {
        String devId = device.optString("dev_id");
        JSONObject account = accounts.get(devId);
        if (account == null) {
            long id = nextDeviceId++;
            account = new JSONObject().put("device_id", id).put("login_name", "u" + id)
                    .put("login_pwd", String.format(Locale.ROOT, "%08x", random.nextInt()))
                    .put("remain_bytes", 0).put("expires_at", expiresAt());
            accounts.put(devId, account);
            for (JSONObject reply : welcomeReplies) {
                addReply(account.getString("login_name"), new JSONObject(reply.toString()));
            }
        }
        account.put("device_country", device.optString("phone_country").toUpperCase(Locale.ROOT));
        long left = Math.max(0, (account.getLong("expires_at") - System.currentTimeMillis()) / 1000);
        JSONObject answer = new JSONObject(account.toString()).put("remain_seconds", left).put("expired_time", left);
        answer.remove("expires_at");
        return answer;
    }

    /** The waiting replies of a login, or null when name and password match no account. */
    private synchronized JSONObject takeReplies(JSONObject login) throws Exception {
        String name = login.optString("name");
        for (JSONObject account : accounts.values()) {
            if (account.getString("login_name").equals(name)
                    && account.getString("login_pwd").equals(login.optString("password"))) {
                List<JSONObject> waiting = replies.remove(name);
                return new JSONObject().put("replies", new JSONArray(waiting == null ? new ArrayList<>() : waiting));
            }
        }
        return null;
    }

    private long expiresAt() {
        return grantSeconds > 0 ? System.currentTimeMillis() + grantSeconds * 1000 : 0;
    }

    private static void put(JSONObject json, String key, long value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's cipher: AES/CBC/PKCS5Padding with its fixed key and IV, then Base64. */
    private static String encryptBase64(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec("REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("REPLACE_WITH_IV_".getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
