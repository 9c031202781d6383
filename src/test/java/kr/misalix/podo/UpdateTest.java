/*
 * Walks the in-app update from the prompt to the relaunch: the start button first needs permission
 * to install unknown apps, then the app downloads the release's APK, commits an installer session
 * and reacts to the installer's status broadcasts. The tests play the system's side by granting or
 * refusing that permission, returning from the settings screen and sending the status intents
 * themselves.
 */
package kr.misalix.podo;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class UpdateTest extends RunningApp {
  /**
   * The app's result action starts with this prefix, so committed() matches on the prefix rather
   * than on the whole action.
   */
  private static final String ACTION = "kr.misalix.podo.INSTALL_RESULT.";

  private MainActivity showPrompt() throws Exception {
    System.setProperty("podo.release", "1.1.0");
    // Refusing installs from unknown sources up front makes the first start click open the
    // settings screen.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    return activity;
  }

  private static String message() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  /** Waits for the session's commit, whose own broadcast carries the action that the app registered. */
  private String committed() throws Exception {
    // A one-element array lets the lambda keep the matched action for the return below.
    String[] action = new String[1];
    waitFor(() -> (action[0] = shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
        .filter(a -> String.valueOf(a).startsWith(ACTION)).findFirst().orElse(null)) != null);
    return action[0];
  }

  /** Sends the installer's verdict as the system does, with the session id and the status. */
  private void verdict(String action, int status, Intent prompt) {
    app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
        .putExtra(EXTRA_SESSION_ID, 1).putExtra(EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, prompt));
    // The receiver runs on the main looper, so it has to be idled before the result is checked.
    ShadowLooper.idleMainLooper();
  }

  @Test public void wholeUpdateInstallsAndRelaunches() throws Exception {
    MainActivity activity = showPrompt();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    assertEquals("package:kr.misalix.podo", settings.intent.getDataString());
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // Granting the permission before the settings screen returns lets the update go on to download
    // and commit.
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

    String action = committed();
    ShadowLooper.idleMainLooper();
    assertEquals("새 버전을 설치하고 있어요.", message());
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // Pending user action: the app must start the confirmation intent that the status carries.
    verdict(action, STATUS_PENDING_USER_ACTION, confirm);
    assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    verdict(action, STATUS_SUCCESS, null);
    Intent relaunch = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test public void updateFailures() throws Exception {
    MainActivity activity = showPrompt();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    Button start = prompt.getButton(AlertDialog.BUTTON_POSITIVE);
    start.performClick();
    // Cancelling the settings screen with the permission still refused ends the attempt with the
    // not-allowed message.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("이 앱의 설치가 허용되지 않아 업데이트를 진행하지 못했어요.", message());

    // The prompt still names 1.1.0 while the backend now serves only the 1.2.0 file, so the
    // download draws a 404 and the start button turns into a retry that stays enabled.
    System.setProperty("podo.release", "1.2.0");
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    start.performClick();
    waitFor(() -> message().equals("서버가 업데이트 파일을 제공하지 못했어요. (HTTP 404)"));
    assertEquals("다시 시도", start.getText().toString());
    assertTrue(start.isEnabled());

    System.setProperty("podo.release", "1.1.0");
    start.performClick();
    verdict(committed(), STATUS_FAILURE_STORAGE, null);
    assertEquals("휴대폰 저장 공간이 부족해요.", message());
    Button web = prompt.getButton(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(View.VISIBLE, web.getVisibility());
    web.performClick();
    Intent download = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    assertEquals("https://app.example/downloads/chingchan-podo-1.1.0.apk", download.getDataString());
  }
}
