/*
 * Follows a push from the device's token to a shown notification: the state call carries the token
 * and binding into the backend's session, a data message shaped like Firebase's goes to
 * FirebaseReceiver, and the checks look at which messages end up in the NotificationManager.
 */
package kr.misalix.podo;

import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends RunningApp {
  /**
   * Builds the message from a Bundle holding the same three keys that onMessageReceived reads.
   */
  private static RemoteMessage message(String binding, String id, String text) {
    Bundle data = new Bundle();
    data.putString("binding", binding);
    data.putString("id", id);
    data.putString("message", text);
    return new RemoteMessage(data);
  }

  private ActivityController<MainActivity> signedIn(String name) throws Exception {
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    String token = login(name);
    post("state", token, "{}");
    post("state", token, "{}");
    return activity;
  }

  @Test public void pushGoesFromTokenToNotification() throws Exception {
    ActivityController<MainActivity> activity = signedIn("누나");
    String device = notificationPreferences().getString("fcm-token", "");
    assertFalse(device.isEmpty());
    JSONObject session = BackendStandIn.sessions.values().stream()
        .filter(s -> s.optString("name").equals("누나")).findFirst().get();
    // The backend keeps the last push headers for each session, so this compares what the app sent
    // with what it stored on the device.
    assertEquals(device, session.getString("X-Podo-Push-Token"));
    assertEquals(notificationPreferences().getString("fcm-binding", ""), session.getString("X-Podo-Push-Binding"));
    assertEquals("true", session.getString("X-Podo-Push-Enabled"));

    String id = json(post("action", login("동생"), "{\"message\":\"동생이 칭찬했어요\"}")).getString("id");
    // Pausing takes the app out of the foreground; a push that arrives while it is resumed shows
    // nothing, as the next test checks.
    activity.pause();
    FirebaseReceiver receiver = Robolectric.setupService(FirebaseReceiver.class);
    receiver.onMessageReceived(message(session.getString("X-Podo-Push-Binding"), id, "동생이 칭찬했어요"));
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertEquals("podo:" + id, manager.getActiveNotifications()[0].getTag());
    // After the notifications are cleared, the background poll sees the same id and must not show
    // it again, so the pushed id has been recorded.
    manager.cancelAll();
    runJob();
    assertEquals("the poll doesn't show a seen push again", 0, manager.getActiveNotifications().length);
    receiver.onNewToken("rotated");
    assertEquals("rotated", notificationPreferences().getString("fcm-token", ""));
  }

  @Test public void receivePushRejectsWhatIsNotForThisSession() throws Exception {
    ActivityController<MainActivity> activity = signedIn("형");
    String binding = notificationPreferences().getString("fcm-binding", "");
    FirebaseReceiver receiver = Robolectric.setupService(FirebaseReceiver.class);
    receiver.onMessageReceived(message(binding, "1", "in the foreground"));
    activity.pause();
    receiver.onMessageReceived(message("another-binding", "2", "for another session"));
    // Each of these is dropped: a binding other than the stored one, an id that isn't digits, and
    // a message of 121 characters, so the length limit is at most 120.
    receiver.onMessageReceived(message(binding, "3a", "not a numeric id"));
    receiver.onMessageReceived(message(binding, "4", "x".repeat(121)));
    assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
  }
}
