/*
 * The app's start, not a test (surefire's default includes don't match it): runs MainActivity in
 * its host, Robolectric, against the backend stand-in for podo.seconds seconds (60 by default),
 * keeps the main looper going in real time and prints each dialog, toast and notification that
 * the app shows. README: mvn test -Dtest=AppStart -Dpodo.seconds=120
 */
package kr.misalix.podo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test public void run() throws Exception {
    BackendStandIn.start(RuntimeEnvironment.getApplication());
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
    System.out.println("칭찬포도 is running: http://127.0.0.1:8787/");
    NotificationManager notifications = app.get().getSystemService(NotificationManager.class);
    Map<Dialog, String> dialogs = new HashMap<>();
    Set<Notification> shown = new HashSet<>();
    int toasts = 0;
    for (long end = System.currentTimeMillis() + 1000 * Long.getLong("podo.seconds", 60); System.currentTimeMillis() < end; ) {
      Thread.sleep(100);
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
        String text = shadowOf(dialog).getTitle() + ": " + (dialog instanceof AlertDialog alert ? shadowOf(alert).getMessage() : "");
        if (!Objects.equals(dialogs.put(dialog, text), text)) System.out.println("dialog " + text);
      }
      for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
      for (Notification notification : shadowOf(notifications).getAllNotifications()) {
        if (shown.add(notification)) System.out.println("notification " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }
    app.pause().stop().destroy();
  }
}
