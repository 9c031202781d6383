package kr.misalix.podo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs each test against the backend stand-in. The static PhoneServer lives as long as the
 * sandbox and keeps the Application it was made with, so each test closes it for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
  Application app;

  @Before public void startBackend() throws Exception {
    app = RuntimeEnvironment.getApplication();
    BackendStandIn.start(app);
  }

  @After public void closePhoneServer() throws Exception {
    System.clearProperty("podo.release");
    System.clearProperty("podo.required");
    PodoNotifications.foreground = false;
    Field host = MainActivity.class.getDeclaredField("host");
    host.setAccessible(true);
    if (host.get(null) == null) return;
    Field server = PhoneServer.class.getDeclaredField("server");
    server.setAccessible(true);
    ((ServerSocket) server.get(host.get(null))).close();
    host.set(null, null);
  }

  /** Sends a raw request to the app's local server and gives back the whole reply. */
  static String request(String raw) throws Exception {
    try (Socket socket = new Socket("127.0.0.1", 8787)) {
      OutputStream out = socket.getOutputStream();
      out.write(raw.getBytes(StandardCharsets.UTF_8));
      out.flush();
      InputStream in = socket.getInputStream();
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static String post(String api, String token, String body) throws Exception {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    return request("POST /api/" + api + " HTTP/1.1\r\nContent-Type: application/json\r\n"
        + (token == null ? "" : "Authorization: Bearer " + token + "\r\n")
        + "Content-Length: " + bytes.length + "\r\n\r\n" + body);
  }

  static JSONObject json(String reply) throws Exception {
    return new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4));
  }

  static String login(String name) throws Exception {
    return json(post("login", null, "{\"name\":\"" + name + "\"}")).getString("token");
  }

  /** The view that the activity shows: the WebView, or the failure message. */
  static View screen(Activity activity) {
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  SharedPreferences notificationPreferences() {
    return app.getSharedPreferences("podo-notifications", Application.MODE_PRIVATE);
  }

  /** Runs the main looper until the condition holds, as the app's worker threads post to it. */
  static void waitFor(BooleanSupplier condition) throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Runs the background check once, as the system starts it, and waits until it finishes. */
  static void runJob() throws Exception {
    ServiceController<PodoNotifications> job = Robolectric.buildService(PodoNotifications.class).create();
    assertTrue(job.get().onStartJob(null));
    waitFor(() -> shadowOf(job.get()).getIsJobFinished());
    assertFalse(shadowOf(job.get()).getIsRescheduleNeeded());
  }
}
