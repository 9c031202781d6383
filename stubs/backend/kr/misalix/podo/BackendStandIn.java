/*
 * Stand-in for the app's backend (app.example, release.example and service.example), which can't
 * be had here: a small HTTPS server on 127.0.0.1:443 that keeps its users and notifications in
 * memory. stubs/hosts points the three names at this machine, and the certificate that the build
 * makes (target/stub.p12) is both its key store and the test JVM's trust store. Its settings are
 * system properties, read at each request: podo.release (the released version, by default the
 * app's own), podo.required (the oldest app version that the API still takes; none by default)
 * and podo.apk (the file served as the release's APK, by default the build's resources apk).
 */
package kr.misalix.podo;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackendStandIn {
  /** Signed-in sessions by token: the name, and the push headers last sent for them. */
  static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
  /** Every member's notifications, {"id", "message"}; an id is its place in the list plus one. */
  private static final List<JSONObject> notifications = new ArrayList<>();
  private static HttpsServer server;
  private static String appVersion;

  static synchronized void start(Context context) throws Exception {
    if (server != null) return;
    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", BackendStandIn::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  private static String release() {
    return System.getProperty("podo.release", appVersion);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String route = exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
    int status = 200;
    byte[] body;
    try {
      if (route.equals("release.example/app/release")) {
        body = new JSONObject().put("version", release()).toString().getBytes(StandardCharsets.UTF_8);
      } else if (route.equals("app.example/downloads/chingchan-podo-" + release() + ".apk")) {
        body = Files.readAllBytes(Path.of(System.getProperty("podo.apk", "target/podo.apk")));
      } else {
        body = api(route, exchange).toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Reply reply) {
      status = reply.status;
      body = reply.body.toString().getBytes(StandardCharsets.UTF_8);
    } catch (Exception error) {
      status = 400;
      body = "{\"error\":\"잘못된 요청이에요.\"}".getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", route.endsWith(".apk")
        ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  private static JSONObject api(String route, HttpExchange exchange) throws Exception {
    if (!route.matches("(app|service)\\.example/podo/api/.*")) throw error(404, "없는 주소예요.");
    String required = System.getProperty("podo.required", "");
    if (ReleaseVersion.isNewer(required, exchange.getRequestHeaders().getFirst("X-Podo-App-Version"))) {
      throw new Reply(426, new JSONObject().put("requiredVersion", required));
    }
    JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    if (route.equals("app.example/podo/api/login")) {
      String name = request.optString("name").trim();
      if (name.isEmpty()) throw error(400, "이름을 적어 주세요.");
      String token = UUID.randomUUID().toString().replace("-", "");
      sessions.put(token, new JSONObject().put("name", name));
      return new JSONObject().put("token", token);
    }
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    JSONObject session = sessions.get(token);
    if (session == null) throw error(401, "다시 로그인해 주세요.");
    synchronized (notifications) {
      switch (route) {
        case "app.example/podo/api/state":
          for (String header : new String[] { "X-Podo-Push-Token", "X-Podo-Push-Binding", "X-Podo-Push-Enabled" }) {
            String value = exchange.getRequestHeaders().getFirst(header);
            if (value != null) session.put(header, value);
          }
          if (session.has("X-Podo-Push-Token")) System.out.println("backend stand-in: push for " + session);
          return new JSONObject().put("name", session.getString("name"))
              .put("notificationCursor", notifications.size()).put("notifications", new JSONArray(notifications));
        case "app.example/podo/api/action":
          String message = request.optString("message").trim();
          if (message.isEmpty()) throw error(400, "칭찬을 적어 주세요.");
          notifications.add(new JSONObject().put("id", notifications.size() + 1).put("message", message));
          return new JSONObject().put("id", notifications.size());
        case "app.example/podo/api/logout":
          sessions.remove(token);
          return new JSONObject();
        case "service.example/podo/api/notifications":
          long after = request.optLong("after");
          JSONArray newer = new JSONArray();
          for (JSONObject notification : notifications) {
            if (notification.getLong("id") > after) newer.put(notification);
          }
          return new JSONObject().put("notifications", newer);
        default:
          throw error(404, "없는 주소예요.");
      }
    }
  }

  private static Reply error(int status, String message) throws JSONException {
    return new Reply(status, new JSONObject().put("error", message));
  }

  private static final class Reply extends Exception {
    final int status;
    final JSONObject body;

    Reply(int status, JSONObject body) { this.status = status; this.body = body; }
  }
}
