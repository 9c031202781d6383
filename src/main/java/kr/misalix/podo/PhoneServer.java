package kr.misalix.podo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class PhoneServer {
  private static final String RELEASE = "https://release.example/app/release";
  /**
   * Runs on pool threads, so each use copies it into a local first; a concurrent reassignment then
   * cannot turn it null between the null check and the call.
   */
  volatile Consumer<String> updateListener;
  private final Context context;
  private final ServerSocket server;
  private final String upstream;
  private final String appVersion;
  /**
   * With a bounded queue, threads beyond the four core ones start only once 30 connections are
   * already waiting. With 12 running and 30 queued, execute throws and accept closes the new
   * socket unanswered. Idle extra threads stop after 30 seconds.
   */
  private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
    4,
    12,
    30,
    TimeUnit.SECONDS,
    new ArrayBlockingQueue<>(30)
  );

  PhoneServer(Context context, int port, String upstream) throws IOException {
    this.context = context;
    this.upstream = upstream;
    try {
      // Read once here because every relayed API call sends it as X-Podo-App-Version. A lookup
      // failure is rethrown as IOException so callers handle one exception type.
      appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException error) {
      throw new IOException("Cannot read app version", error);
    }
    server = new ServerSocket();
    // Must be set before bind to take effect; it lets the port be bound again while an earlier
    // socket on it is still closing.
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    // Started last, so the listener only ever sees a bound socket and fully assigned fields.
    new Thread(this::accept, "podo-listener").start();
  }

  String appVersion() {
    return appVersion;
  }

  private void accept() {
    // Any accept failure, including one caused by closing the socket, exits the loop for good.
    while (!server.isClosed()) {
      try {
        Socket client = server.accept();
        try { workers.execute(() -> handle(client)); } catch (RejectedExecutionException error) { client.close(); }
      } catch (IOException ignored) { break; }
    }
  }

  /**
   * Reads one byte at a time up to LF and drops CR, so "Host: a\r\n" yields "Host: a". End of
   * stream returns what was read, so an empty stream gives "". A line that reaches 8192 bytes
   * without LF throws.
   */
  private static String line(InputStream in) throws IOException {
    var value = new ByteArrayOutputStream();
    for (var i = 0; i < 8192; i += 1) {
      var next = in.read();
      if (next < 0 || next == '\n') return value.toString("US-ASCII");
      if (next != '\r') value.write(next);
    }
    throw new IOException("header");
  }

  /**
   * Copies until end of stream, failing once the total would pass limit. With limit 16000, 12288
   * bytes read and 4096 more arriving, 16384 > 16000 throws; exactly limit bytes is allowed.
   */
  private static byte[] read(InputStream in, int limit) throws IOException {
    var out = new ByteArrayOutputStream();
    var buffer = new byte[4096];
    while (true) {
      var count = in.read(buffer);
      if (count == -1) return out.toByteArray();
      if (out.size() + count > limit) throw new IOException("size");
      out.write(buffer, 0, count);
    }
  }

  /**
   * Anything not matched falls back to JSON, which is how version.json gets its type.
   */
  private static String type(String path) {
    if (path.endsWith(".js")) return "text/javascript; charset=utf-8";
    if (path.endsWith(".css")) return "text/css; charset=utf-8";
    if (path.endsWith(".png")) return "image/png";
    if (path.endsWith(".svg")) return "image/svg+xml";
    if (path.endsWith(".webmanifest")) return "application/manifest+json";
    return "application/json; charset=utf-8";
  }

  // Serves the bundled web assets and forwards API calls to the upstream server.
  private void handle(Socket client) {
    try (client) {
      // Every read waits at most six seconds; a timeout lands in the inner catch and becomes a 503
      // reply.
      client.setSoTimeout(6000);
      var input = new BufferedInputStream(client.getInputStream());
      var output = client.getOutputStream();
      int status;
      String content;
      byte[] body;
      try {
        // The limit of 3 keeps the protocol version, and anything after it, in the third part.
        var first = line(input).split(" ", 3);
        // A malformed request line is dropped without a response.
        if (first.length != 3) return;
        var method = first[0];
        // The query string is dropped, so "/?x=1" routes as "/".
        var path = first[1].split("\\?", 2)[0];
        var headers = new HashMap<String, String>();
        // Up to 39 headers are accepted. A 40th non-empty line, or one with no colon or a colon
        // first, gives 400. Names are lowercased, and a repeated name keeps its last value.
        for (var i = 0; i < 40; i += 1) {
          var value = line(input);
          if (value.isEmpty()) break;
          var index = value.indexOf(':');
          if (index < 1 || i == 39) throw new Http(400, "잘못된 요청이에요.");
          headers.put(value.substring(0, index).toLowerCase(Locale.ROOT), value.substring(index + 1).trim());
        }
        // The release JSON goes back unchanged. Body text that is not JSON throws JSONException,
        // which becomes a 400.
        if (method.equals("GET") && path.equals("/native-release") && client.getInetAddress().isLoopbackAddress()) {
          body = fetchRelease();
          var listener = updateListener;
          if (listener != null) {
            listener.accept(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("version"));
          }
          status = 200;
          content = "application/json; charset=utf-8";
        } else if (method.equals("GET") && path.equals("/")) {
          try (var page = context.getAssets().open("web/index.html")) {
            // Only the exact text "<head>" is replaced, every occurrence of it, so a head tag with
            // attributes gets no injected meta tags.
            body = new String(read(page, 500_000), StandardCharsets.UTF_8)
              .replace(
                "<head>",
                "<head><meta name=\"podo-native\" content=\"android\"><meta name=\"podo-native-updates\" content=\"true\">"
                  + "<meta name=\"podo-internet\" content=\"true\">"
              )
              .getBytes(StandardCharsets.UTF_8);
          }
          status = 200;
          content = "text/html; charset=utf-8";
        } else if (method.equals("GET") && path.matches("/(?:(?:marks/[a-z]+|icon(?:-192)?)\\.png|(?:app|peer|records|marks|sound|sw)\\.js|style\\.css|loungepop\\.svg|manifest\\.webmanifest|version\\.json)")) {
          try (var file = context.getAssets().open("web" + path)) {
            body = read(file, 2_000_000);
            content = type(path);
          } catch (FileNotFoundException error) {
            throw new Http(404, "파일을 찾을 수 없어요.");
          }
          status = 200;
        } else if (method.equals("POST") && path.matches("/api/(?:create|join|login|logout|invite|state|action|bootstrap|spaces|link-space|switch-space|pair-child|member-start|member-finish|member-profile)")) {
          // The body is read by Content-Length alone, so chunked bodies are refused.
          if (!headers.getOrDefault("content-type", "").startsWith("application/json") || headers.containsKey("transfer-encoding")) {
            throw new Http(415, "잘못된 요청이에요.");
          }
          // A non-numeric length throws NumberFormatException, which the outer catch maps to 503.
          var length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
          if (length < 1 || length > 180_000) throw new Http(400, "잘못된 요청이에요.");
          var request = new byte[length];
          // Wraps the same buffered stream, so body bytes already buffered while reading headers
          // are included.
          new DataInputStream(input).readFully(request);
          var remote = (HttpURLConnection) new URL(upstream + path).openConnection();
          try {
            remote.setConnectTimeout(3000);
            remote.setReadTimeout(6500);
            // Redirects are not followed; a 3xx and its body go to the client as is.
            remote.setInstanceFollowRedirects(false);
            remote.setRequestMethod("POST");
            remote.setDoOutput(true);
            remote.setRequestProperty("Content-Type", "application/json");
            remote.setRequestProperty("X-Podo-App-Version", appVersion);
            remote.setRequestProperty("Authorization", headers.getOrDefault("authorization", ""));
            var auth = headers.getOrDefault("authorization", "");
            // Push headers go only with state and logout calls; substring(7) strips "Bearer ".
            if (auth.startsWith("Bearer ")
              && (path.equals("/api/state") || path.equals("/api/logout"))) {
              var push = PodoNotifications.pushCredentials(context, auth.substring(7));
              if (push != null) {
                remote.setRequestProperty("X-Podo-Push-Token", push[0]);
                remote.setRequestProperty("X-Podo-Push-Binding", push[1]);
                var manager = context.getSystemService(
                  NotificationManager.class
                );
                remote.setRequestProperty(
                  "X-Podo-Push-Enabled",
                  Boolean.toString(
                    manager != null && manager.areNotificationsEnabled()
                  )
                );
              }
            }
            // The upstream expects exactly length bytes, which the single write of request
            // supplies.
            remote.setFixedLengthStreamingMode(length);
            try (var out = remote.getOutputStream()) { out.write(request); }
            status = remote.getResponseCode();
            // For error codes the error stream can be null, which gives an empty body.
            try (var reply = status >= 400 ? remote.getErrorStream() : remote.getInputStream()) {
              body = reply == null ? new byte[0] : read(reply, 8_000_000);
              if (auth.startsWith("Bearer ")) {
                var token = auth.substring(7);
                // The else-if means a successful state call seen while foreground is true never
                // clears the session. A logout with 200, or a 401 on any path, does clear it.
                if (
                  path.equals("/api/state")
                    && status == 200
                    && PodoNotifications.foreground
                ) {
                  var state = new JSONObject(
                    new String(body, StandardCharsets.UTF_8)
                  );
                  if (state.has("notificationCursor")) {
                    PodoNotifications.activeSession(
                      context,
                      token,
                      state.optLong("notificationCursor")
                    );
                  }
                } else if (
                  (path.equals("/api/logout") && status == 200) || status == 401
                ) {
                  PodoNotifications.clearSession(context, token);
                }
              }
              var listener = updateListener;
              // A 426 body that is not JSON throws, so the client gets a 400 instead of the
              // upstream reply.
              if (status == 426 && listener != null) {
                listener.accept(
                  new JSONObject(new String(body, StandardCharsets.UTF_8))
                    .optString("requiredVersion")
                );
              }
            }
          } finally { remote.disconnect(); }
          content = "application/json; charset=utf-8";
        } else {
          throw new Http(404, "페이지를 찾을 수 없어요.");
        }
      } catch (Exception error) {
        // Http keeps its own status and message. JSONException maps to 400. Everything else, such
        // as timeouts or refused connections, maps to 503 with a generic connection hint.
        status = error instanceof Http http ? http.status : error instanceof JSONException ? 400 : 503;
        var message = error instanceof Http ? error.getMessage() : "서버 연결과 인터넷 상태를 확인해 주세요.";
        body = new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8);
        content = "application/json; charset=utf-8";
      }
      // The reason phrase is " OK" only for 200; every other status, including relayed 3xx, reads
      // " Error".
      output.write((
        "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
          + "Content-Type: " + content + "\r\n"
          + "Content-Length: " + body.length + "\r\n"
          + "Cache-Control: no-store\r\nConnection: close\r\n"
          + "X-Content-Type-Options: nosniff\r\n"
          + "Content-Security-Policy: default-src 'self'; img-src 'self' data: blob:; object-src 'none'; base-uri 'none'; frame-ancestors 'none'\r\n\r\n"
      ).getBytes(StandardCharsets.US_ASCII));
      output.write(body);
      output.flush();
    } catch (Exception ignored) {}
  }

  /**
   * Takes at most 16000 bytes, and caching is disabled. A non-2xx reply makes getInputStream
   * throw, which handle reports as 503.
   */
  static byte[] fetchRelease() throws Exception {
    var remote = (HttpURLConnection) new URL(RELEASE).openConnection();
    try {
      remote.setConnectTimeout(3500);
      remote.setReadTimeout(3500);
      remote.setInstanceFollowRedirects(false);
      remote.setUseCaches(false);
      remote.setRequestProperty("Cache-Control", "no-cache");
      try (var input = remote.getInputStream()) { return read(input, 16_000); }
    } finally { remote.disconnect(); }
  }

  /**
   * Carries the status and the Korean message that handle sends as the JSON error text; other
   * exception messages never reach the client.
   */
  private static final class Http extends Exception {
    final int status;

    Http(int status, String message) { super(message); this.status = status; }
  }
}
