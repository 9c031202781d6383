/*
 * Calls MainActivity's WebView clients directly, as the WebView would: which links stay in the
 * WebView, go to other apps or are blocked, how load errors are reported, how the image picker
 * hands back its choice, what the back key does, the notification settings dialog, and the channel
 * and permission request made on resume. open() builds a fresh activity for each test and keeps
 * its controller, activity and WebView in fields for the helpers.
 */
package kr.misalix.podo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class WebViewTest extends RunningApp {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  private void open() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = (WebView) screen(activity);
  }

  /** The request that the WebView hands its client for a navigation. */
  private static WebResourceRequest navigation(String url, boolean mainFrame, boolean gesture) {
    // Only the URL, the frame and the gesture vary; every navigation is a GET without redirect or
    // headers.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * A tap is a main-frame navigation with a user gesture; the result is true when the app handles
   * the link itself instead of loading it.
   */
  private boolean tap(String url) {
    return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation(url, true, true));
  }

  @Test public void linksOpenWhereTheyBelong() {
    open();
    ShadowActivity shadow = shadowOf(activity);
    // Drops the starts made during setup, so each getNextStartedActivity below sees only what a
    // tap started.
    shadow.clearNextStartedActivities();
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertTrue(tap("http://127.0.0.1:8787/android-notification-settings"));
    assertEquals("휴대폰 알림 확인", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertFalse(tap("http://127.0.0.1:8787/records"));
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    // An APK link with a dotted version on the app's site starts the install, which first asks for
    // the unknown-sources permission refused just above.
    assertTrue(tap("https://app.example/downloads/chingchan-podo-1.4.2.apk"));
    assertEquals("the install begins", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        shadow.getNextStartedActivity().getAction());
    assertTrue(tap("https://app.example/"));
    assertEquals("https://app.example/", shadow.getNextStartedActivity().getDataString());
    String signIn = "https://app.example/account.html#podo-sign-in=" + "0a".repeat(32) + ".123456";
    // The sign-in link is swallowed without a gesture and opened in the browser only when tapped.
    assertTrue(client.shouldOverrideUrlLoading(web, navigation(signIn, true, false)));
    assertNull("no tap, no browser", shadow.getNextStartedActivity());
    assertTrue(tap(signIn));
    assertEquals(signIn, shadow.getNextStartedActivity().getDataString());
    assertTrue(tap("mailto:help@app.example"));
    assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());
    // A foreign host and an APK name that isn't a plain dotted version are both handled but start
    // nothing; starts are queued, so the single null below proves it for both.
    assertTrue(tap("https://elsewhere.example/"));
    assertTrue(tap("https://app.example/downloads/chingchan-podo-1.4.2-beta.apk"));
    assertNull("blocked", shadow.getNextStartedActivity());
    // checkActivities(true) makes a start fail when nothing resolves the intent, so the app shows
    // its no-mail-app toast.
    shadowOf(app).checkActivities(true);
    tap("mailto:help@app.example");
    assertEquals("메일 앱을 찾을 수 없어요.", ShadowToast.getTextOfLatestToast());
    // An error on a subresource shows nothing new (the count stays at the one mail toast), while
    // one on the main frame shows the reopen message.
    client.onReceivedError(web, navigation("http://127.0.0.1:8787/app.js", false, false), null);
    assertEquals(1, ShadowToast.shownToastCount());
    client.onReceivedError(web, navigation("http://127.0.0.1:8787/", true, false), null);
    assertEquals("칭찬포도를 열지 못했어요. 앱을 다시 실행해 주세요.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void imagePickerHandsBackTheChoice() {
    open();
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<String> answers = new ArrayList<>();
    ValueCallback<Uri[]> first = value -> answers.add("first " + Arrays.toString(value));
    ValueCallback<Uri[]> second = value -> answers.add("second " + Arrays.toString(value));
    assertTrue(chrome.onShowFileChooser(web, first, null));
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    assertEquals("image/*", pick.getType());
    assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
    // Opening a second chooser while the first is pending answers the first with null, so at most
    // one callback waits at a time.
    chrome.onShowFileChooser(web, second, null);
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/7")));
    chrome.onShowFileChooser(web, first, null);
    shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
    // Traced: the second chooser answers first with null, the OK result gives second the picked
    // URI, and the cancel answers the reopened first with null.
    assertEquals(List.of("first null", "second [content://photos/7]", "first null"), answers);
  }

  @Test public void backAsksThePageFirst() {
    open();
    activity.onBackPressed();
    assertEquals("typeof window.podoBack === 'function' && window.podoBack()", shadowOf(web).getLastEvaluatedJavascript());
    // true from the page means it handled back itself, so nothing else happens.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    // false with history left makes the WebView go back once instead of closing.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    // false with no history left finishes the activity.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  private AlertDialog settings(String status) {
    tap("http://127.0.0.1:8787/android-notification-settings");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(status, shadowOf(dialog).getMessage());
    return dialog;
  }

  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Idling lets the work posted by the click run before the assertions.
    ShadowLooper.idleMainLooper();
  }

  @Test public void notificationSettingsDialog() throws Exception {
    open();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    shadowOf(manager).setNotificationsEnabled(false);
    // With the app's notifications off, the positive button only raises a toast instead of sending
    // anything.
    click(settings("휴대폰 설정에서 칭찬포도 알림이 꺼져 있어요."), AlertDialog.BUTTON_POSITIVE);
    assertEquals("먼저 휴대폰에서 칭찬포도 알림을 허용해 주세요.", ShadowToast.getTextOfLatestToast());
    shadowOf(manager).setNotificationsEnabled(true);
    // Notifications are on but no token is stored, so the dialog asks for a new login.
    settings("백그라운드 알림에 사용할 로그인 정보가 없어요. 다시 로그인해 주세요.");
    post("state", login("이모"), "{}");
    click(settings("알림이 허용되어 있고 백그라운드 확인이 등록되어 있어요. 앱을 닫으면 안드로이드가 다음 확인 시점을 정해요."),
        AlertDialog.BUTTON_POSITIVE);
    // With a session and the job in place, the positive button posts a test notification tagged
    // podo:test.
    assertEquals("podo:test", manager.getActiveNotifications()[0].getTag());
    app.getSystemService(JobScheduler.class).cancelAll();
    // Without the job the dialog says so, and its neutral button opens this app's notification
    // settings.
    click(settings("안드로이드에 백그라운드 알림 확인 작업이 등록되지 않았어요."), AlertDialog.BUTTON_NEUTRAL);
    Intent phone = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, phone.getAction());
    assertEquals("kr.misalix.podo", phone.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test public void resumeMakesTheChannelAndAsksForNotificationsOnce() {
    open();
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("podo_activity"));
    ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
    // The permission request is made once, with request code 3; pausing and resuming doesn't ask
    // again.
    assertEquals(3, ask.requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    controller.pause().resume();
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }
}
