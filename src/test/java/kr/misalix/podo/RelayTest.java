/*
 * Checks what the phone server does with the page's API calls as it relays them to the backend:
 * the token and notification cursor it keeps from a state reply, the background job it schedules
 * and cancels, the release check's update prompt, and the 415, 401 and 426 replies.
 */
package kr.misalix.podo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class RelayTest extends RunningApp {
  /**
   * Job id 1661 is the one the app registers after a state call and cancels on logout or on a 401,
   * as the assertions below show.
   */
  private boolean jobScheduled() {
    return app.getSystemService(JobScheduler.class).getPendingJob(1661) != null;
  }

  @Test public void relayStoresTheSessionAndLogoutClearsIt() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup();
    String token = login("엄마");
    String state = post("state", token, "{}");
    assertTrue(state.startsWith("HTTP/1.1 200 OK"));
    assertEquals("엄마", json(state).getString("name"));
    assertEquals(token, notificationPreferences().getString("token", ""));
    // The kept cursor is the reply's notificationCursor, the number of notifications the backend
    // held at that moment, so the job later asks only for newer ones.
    assertEquals(json(state).getLong("notificationCursor"), notificationPreferences().getLong("cursor", -1));
    assertTrue(jobScheduled());
    assertTrue(post("logout", token, "{}").startsWith("HTTP/1.1 200 OK"));
    assertEquals("", notificationPreferences().getString("token", ""));
    assertFalse(jobScheduled());
  }

  @Test public void updatePromptShowsANewerRelease() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup();
    // Waiting for the podo-release-check thread to end means the first check, against the app's
    // own version, has run before the absence of a prompt is asserted.
    waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("podo-release-check")));
    assertNull("same version, no prompt", ShadowAlertDialog.getLatestAlertDialog());
    System.setProperty("podo.release", "1.1.0");
    // Idling the main looper by 30 seconds runs the next scheduled release check, which now sees
    // 1.1.0.
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("칭찬포도를 계속 사용하려면 최신 버전 1.1.0을 설치해 주세요.", shadowOf(prompt).getMessage());
    prompt.dismiss();
    assertEquals("1.1.0", json(request("GET /native-release HTTP/1.1\r\n\r\n")).getString("version"));
    // A dismissed prompt comes back as a new dialog, so the prompt can't be dismissed for good.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test public void backgroundCheckShowsNewNotificationsOnce() throws Exception {
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    String token = login("아빠");
    // The backend numbers each action by its place in the list, so the two actions below get
    // cursor + 1 and cursor + 2, for example 5 and 6 after a cursor of 4.
    long cursor = json(post("state", token, "{}")).getLong("notificationCursor");
    post("action", token, "{\"message\":\"설거지를 도왔어요\"}");
    post("action", token, "{\"message\":\"숙제를 끝냈어요\"}");
    activity.pause();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    runJob();
    Set<String> tags = new HashSet<>();
    for (StatusBarNotification shown : manager.getActiveNotifications()) tags.add(shown.getTag());
    assertEquals(Set.of("podo:" + (cursor + 1), "podo:" + (cursor + 2)), tags);
    assertEquals(cursor + 2, notificationPreferences().getLong("cursor", 0));
    manager.cancelAll();
    runJob();
    assertEquals("nothing above the cursor", 0, manager.getActiveNotifications().length);
  }

  @Test public void relayAndJobErrorPaths() throws Exception {
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    String token = login("할머니");
    // A text/plain body is refused with 415 even though the request carries no Authorization
    // header.
    assertTrue(request("POST /api/state HTTP/1.1\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\n{}")
        .startsWith("HTTP/1.1 415 Error"));
    post("state", token, "{}");
    // Dropping the session on the backend makes the next relayed call fail with 401, which the app
    // treats as a logout.
    BackendStandIn.sessions.remove(token);
    assertTrue(post("state", token, "{}").startsWith("HTTP/1.1 401 Error"));
    assertEquals("a 401 ends the session", "", notificationPreferences().getString("token", ""));
    assertFalse(jobScheduled());

    String other = login("할아버지");
    post("state", other, "{}");
    activity.pause();
    BackendStandIn.sessions.remove(other);
    runJob();
    assertEquals("a 401 in the job ends the session", "", notificationPreferences().getString("token", ""));

    activity.resume();
    // With podo.required at 2.0.0 the backend answers 426 to an older version header, and the app
    // shows the install prompt naming that version.
    System.setProperty("podo.required", "2.0.0");
    String upgrade = post("login", null, "{\"name\":\"삼촌\"}");
    assertTrue(upgrade.startsWith("HTTP/1.1 426 Error"));
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("칭찬포도를 계속 사용하려면 최신 버전 2.0.0을 설치해 주세요.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }
}
