/*
 * Hosts the app's web interface in a WebView that loads pages from a local server on port 8787,
 * and runs an in-app self-update. onCreate starts the process-wide PhoneServer once and loads its
 * root page. While the activity is in the foreground, a 30-second Handler loop fetches the latest
 * release version on a background thread and shows a non-cancelable update dialog when that
 * version is newer. Starting the update first asks for the install-unknown-apps permission if
 * needed, then streams the APK on a worker thread into a PackageInstaller session and commits it.
 * The result comes back through a receiver registered under a per-instance action and matched
 * against installSession, while the flags updating, checking and foreground keep these steps from
 * overlapping.
 */
package kr.misalix.podo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Request codes that let onActivityResult tell a returning image picker apart from a return from
   * the install-permission settings screen.
   */
  private static final int PICK_IMAGE = 1;
  /**
   * MAX_APK caps the download at 33,554,432 bytes (32 MiB); it is enforced both against the
   * declared length and while streaming.
   */
  private static final int ALLOW_INSTALL = 2, MAX_APK = 32 * 1024 * 1024;
  private static final String UPSTREAM = "https://app.example/podo";
  /**
   * Static, so one server is shared by every instance of this activity in the process; onResume
   * and onPause attach and detach its updateListener.
   */
  private static PhoneServer host;
  private WebView web;
  /**
   * Pending WebView file-chooser callback; it must be answered exactly once, either with the
   * chosen URI or with null.
   */
  private ValueCallback<Uri[]> picker;
  private String origin;
  private AlertDialog upgrade;
  private ProgressBar progress;
  /**
   * updateDownload is the last URI passed to beginInstall and serves as the fallback in
   * openWebDownload; pendingDownload holds the URI while the user is in the permission settings
   * and is consumed in onActivityResult.
   */
  private Uri updateDownload, pendingDownload;
  /**
   * updating spans from the start of a download until resetInstall or a successful install;
   * checking blocks overlapping release fetches; foreground mirrors onResume and onPause.
   */
  private boolean updating, checking, foreground;
  private final Handler checks = new Handler(Looper.getMainLooper());

  private void startLocalWebViewServer() throws Exception {
    // The class lock keeps two instances from each creating a server; port 8787 must match the
    // origin set in open().
    synchronized (MainActivity.class) {
      if (host == null) host = new PhoneServer(getApplicationContext(), 8787, UPSTREAM);
    }
  }

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The action string carries a random suffix, and on API 33+ the receiver is also registered
      // as not exported, so only broadcasts aimed at this instance's PendingIntent reach it; it is
      // unregistered in onDestroy.
      registerReceiver(installResult, new IntentFilter(installResultAction), Context.RECEIVER_NOT_EXPORTED);
    } else registerReceiver(installResult, new IntentFilter(installResultAction));
    getWindow().setStatusBarColor(Color.rgb(0xF5, 0xED, 0xFB));
    getWindow().setNavigationBarColor(Color.rgb(0xFF, 0xFB, 0xF5));
    getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      // On API 35+ the content view is padded by the system-bar insets so the WebView does not sit
      // behind the status and navigation bars.
      getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
        Insets ins = insets.getInsets(WindowInsets.Type.systemBars());
        findViewById(android.R.id.content).setPadding(ins.left, ins.top, ins.right, ins.bottom);
        return insets;
      });
    }
    // Any exception from starting the server or building the WebView replaces the whole UI with a
    // centered message.
    try { startLocalWebViewServer(); open(); }
    catch (Exception e) {
      TextView msg = new TextView(this);
      msg.setText("\uCE6D\uCC2C\uD3EC\uB3C4\uB97C \uC2DC\uC791\uD560 \uC218 \uC5C6\uC5B4\uC694. \uC571\uC744 \uB2EB\uACE0 \uB2E4\uC2DC \uC5F4\uC5B4 \uC8FC\uC138\uC694.");
      msg.setGravity(android.view.Gravity.CENTER); setContentView(msg);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    foreground = true; PodoNotifications.foreground = true;
    PodoNotifications.createChannel(this);
    PodoNotifications.configurePush(getApplicationContext());
    // The flag is saved before the request, so the prompt appears at most once per install even if
    // the user denies it; request code 3 has no result handling here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !getPreferences(MODE_PRIVATE).getBoolean("askedNotifications", false)) {
      getPreferences(MODE_PRIVATE).edit().putBoolean("askedNotifications", true).apply();
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3);
    }
    // The listener may be called off the main thread, so showUpdate is posted to the UI thread; it
    // is cleared in onPause so no dialog appears in the background.
    if (host != null) host.updateListener = release -> runOnUiThread(() -> showUpdate(release));
    // Removing first prevents two loops after repeated resumes; post runs the first check at once
    // instead of waiting 30 seconds.
    checks.removeCallbacks(periodic); checks.post(periodic);
  }
  @Override protected void onPause() {
    foreground = false; PodoNotifications.foreground = false;
    checks.removeCallbacks(periodic);
    if (host != null) host.updateListener = null;
    super.onPause();
  }

  private final Runnable periodic = new Runnable() {
    // Reschedules itself only while in the foreground; onPause also removes any pending run.
    @Override public void run() { checkRelease(); if (foreground) checks.postDelayed(this, 30_000); }
  };

  private void checkRelease() {
    // Once upgrade has been created it is never set back to null in this class, so checks stop for
    // the rest of this activity's life.
    if (checking || host == null || !foreground || upgrade != null) return;
    checking = true;
    new Thread(() -> {
      String release = "";
      try {
        // Any failure, such as a network error or JSON that does not parse, leaves release as an
        // empty string, and the result is still delivered so that checking gets cleared.
        release = new JSONObject(new String(PhoneServer.fetchRelease(), java.nio.charset.StandardCharsets.UTF_8)).optString("version");
      } catch (Exception ignored) {}
      String fetched = release;
      runOnUiThread(() -> { checking = false; showUpdate(fetched); });
    }, "podo-release-check").start();
  }

  private void showUpdate(String release) {
    // Gives up unless the activity is visible and ReleaseVersion reports the fetched version as
    // newer than the server's appVersion.
    if (!foreground || isFinishing() || isDestroyed() || host == null || !ReleaseVersion.isNewer(release, host.appVersion()))
      return;
    if (upgrade != null && upgrade.isShowing()) return;
    // The URL is built from the version string; for example "1.4.2" gives
    // .../chingchan-podo-1.4.2.apk, the same path shape that shouldOverrideUrlLoading accepts.
    Uri download = Uri.parse("https://app.example/downloads/chingchan-podo-" + release + ".apk");
    // Buttons are created with null listeners and wired after show(), because listeners set
    // through the builder dismiss the dialog, and getButton returns null before show().
    upgrade = new AlertDialog.Builder(this).setTitle("업데이트가 필요해요")
        .setMessage("칭찬포도를 계속 사용하려면 최신 버전 " + release + "을 설치해 주세요.")
        .setCancelable(false).setPositiveButton("업데이트 시작", null)
        .setNeutralButton("웹에서 받기", null).create();
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100); progress.setVisibility(android.view.View.GONE);
    android.widget.FrameLayout content = new android.widget.FrameLayout(this);
    // Converts 24dp to pixels; at a density of 2.75 that is 66 px of side padding and 22 px at the
    // bottom.
    int side = (int) (24 * getResources().getDisplayMetrics().density);
    content.setPadding(side, 0, side, side / 3);
    content.addView(progress, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    upgrade.setView(content);
    upgrade.show();
    if (upgrade.getWindow() != null) {
      upgrade.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      upgrade.getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(0xFF, 0xFB, 0xF5)));
    }
    upgrade.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> beginInstall(download));
    // The web-download button stays hidden until a failed attempt, when resetInstall makes it
    // visible.
    upgrade.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(android.view.View.GONE);
    upgrade.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> openWebDownload(download));
  }

  private void beginInstall(Uri download) {
    // Repeated taps or links are ignored while a download or install is running.
    if (updating) return;
    updateDownload = download;
    // Without permission, the method opens the per-app settings screen and returns;
    // onActivityResult calls it again with pendingDownload once the user comes back.
    if (!getPackageManager().canRequestPackageInstalls()) {
      pendingDownload = download;
      try { startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + getPackageName())), ALLOW_INSTALL); }
      catch (ActivityNotFoundException e) {
        pendingDownload = null; resetInstall("이 기기에서 앱 설치 허용 설정을 열 수 없어요.");
      }
      return;
    }
    updating = true;
    if (upgrade != null) {
      upgrade.setMessage("업데이트를 다운로드하고 있어요.");
      upgrade.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      upgrade.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(android.view.View.GONE);
      progress.setIndeterminate(true); progress.setVisibility(android.view.View.VISIBLE);
    }
    // Network and session I/O run off the main thread; the UI is updated only through
    // runOnUiThread.
    new Thread(() -> installUpdate(download), "podo-install-update").start();
  }

  private void installUpdate(Uri download) {
    PackageInstaller installer = getPackageManager().getPackageInstaller();
    int sessionId = -1; HttpURLConnection c = null;
    try {
      URL url = new URL(download.toString());
      c = openDownload(url);
      // openDownload does not follow redirects, so a single 302 is handled here. The target must
      // be https, have a host, carry no user info and keep the original path, so /downloads/x.apk
      // on another host passes but a different path throws.
      if (c.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
        String location = c.getHeaderField("Location"); if (location != null) url = new URL(location);
        if (location == null || !"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null
            || !download.getPath().equals(url.getPath())) throw new IOException("Invalid download location");
        c.disconnect(); c = openDownload(url);
      }
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + c.getResponseCode());
      // The length is -1 when the server does not declare it; 0 is rejected, while an unknown
      // length is accepted and then bounded only by MAX_APK.
      long expected = c.getContentLengthLong();
      if (expected > MAX_APK || expected == 0) throw new IOException("size");
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(getPackageName()); if (expected > 0) params.setSize(expected);
      // On API 31+ the session asks to install without confirmation; the system can still reply
      // STATUS_PENDING_USER_ACTION, which the receiver handles.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
      sessionId = installer.createSession(params);
      PackageInstaller.Session session = installer.openSession(sessionId);
      try {
        // Streams are closed before the session is committed.
        try (InputStream in = c.getInputStream();
             OutputStream out = session.openWrite("base.apk", 0, expected)) {
          // last starts at -1 so that the first computed percentage, even 0, is posted.
          byte[] buffer = new byte[32 * 1024]; long total = 0; int last = -1, read;
          while ((read = in.read(buffer)) != -1) {
            // Aborts as soon as the stream passes the cap or runs past the declared length.
            total += read; if (total > MAX_APK || (expected > 0 && total > expected)) throw new IOException("size");
            out.write(buffer, 0, read);
            if (expected > 0) {
              // For example, 8,000,000 of 16,000,000 bytes gives 50; a UI update is posted only
              // when the value changes, so there are at most 101 posts.
              int percent = (int) (total * 100 / expected);
              if (percent != last) { last = percent; runOnUiThread(() -> updateProgress(percent)); }
            }
          }
          // Rejects an empty body or a body shorter than the declared length.
          if (total == 0 || (expected > 0 && total != expected))
            throw new IOException("incomplete");
          // Flushes the written APK to disk before the stream closes and the session is committed.
          session.fsync(out);
        }
        // Set before commit so the receiver can match the broadcast's session id; it is volatile
        // because it is written here and read on the main thread.
        installSession = sessionId;
        runOnUiThread(() -> { if (upgrade != null) { upgrade.setMessage("새 버전을 설치하고 있어요."); progress.setIndeterminate(true); } });
        // The installer adds status extras to this intent, so on API 31+ it must be explicitly
        // mutable; using sessionId as the request code keeps PendingIntents for different sessions
        // apart.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT |
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent result = PendingIntent.getBroadcast(this, sessionId,
            new Intent(installResultAction).setPackage(getPackageName()), flags);
        session.commit(result.getIntentSender());
      } finally { session.close(); }
    } catch (Exception e) {
      // Abandons the partly written session so nothing is left behind after a failure.
      if (sessionId >= 0) {
        try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
      }
      final String message = downloadFailure(e);
      runOnUiThread(() -> resetInstall(message));
    } finally {
      // Runs on every path, including after a redirect has replaced c.
      if (c != null) c.disconnect();
    }
  }

  private static HttpURLConnection openDownload(URL url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setConnectTimeout(6500);
    c.setReadTimeout(12000);
    // Redirects are left to installUpdate, so it can check the target itself.
    c.setInstanceFollowRedirects(false); return c;
  }

  private void updateProgress(int percent) {
    // Drops progress updates that arrive after a reset or a finished install.
    if (upgrade == null || !updating) return;
    progress.setIndeterminate(false); progress.setProgress(percent);
    upgrade.setMessage("업데이트 다운로드 중 · " + percent + "%");
  }

  /**
   * Maps exceptions to user messages. "HTTP 404" matches the status pattern, and "size" and
   * "incomplete" are the tags thrown in installUpdate; anything else gets the generic message.
   */
  private static String downloadFailure(Exception e) {
    if (e instanceof UnknownHostException) return "예시앱 서버 주소를 찾지 못했어요.";
    if (e instanceof SocketTimeoutException) return "예시앱 서버의 응답 시간이 초과됐어요.";
    if (e instanceof SSLException) return "서버의 HTTPS 보안 연결을 확인하지 못했어요.";
    if (e instanceof ConnectException) return "예시앱 서버에 연결할 수 없어요.";
    if (e instanceof SecurityException) return "휴대폰에서 이 앱의 업데이트 설치를 허용하지 않았어요.";
    String message = e.getMessage();
    if (message != null && message.matches("HTTP [0-9]{3}"))
      return "서버가 업데이트 파일을 제공하지 못했어요. (" + message + ")";
    if ("size".equals(message) || "incomplete".equals(message))
      return "다운로드가 중단됐거나 업데이트 파일 크기가 올바르지 않아요.";
    return "업데이트 파일을 내려받거나 설치 준비를 완료하지 못했어요.";
  }

  /**
   * -1 means no session is awaiting a result.
   */
  private volatile int installSession = -1;
  /**
   * A fresh random suffix per activity instance, matched by both the receiver filter and the
   * PendingIntent.
   */
  private final String installResultAction =
      "kr.misalix.podo.INSTALL_RESULT." + java.util.UUID.randomUUID();

  private final BroadcastReceiver installResult = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // The default of -2 ensures that a broadcast without a session id never matches the idle
      // value of -1.
      if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2) != installSession)
        return;
      int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
          PackageInstaller.STATUS_FAILURE);
      // The system needs the user to confirm, so its prompt intent is launched; the final status
      // arrives in a later broadcast to this same receiver.
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        Intent prompt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (prompt == null) {
          resetInstall("휴대폰에서 설치 확인 화면을 열 수 없어요.");
          return;
        }
        try { startActivity(prompt); }
        catch (ActivityNotFoundException e) {
          resetInstall("휴대폰에서 설치 확인 화면을 열 수 없어요.");
        }
      } else if (status == PackageInstaller.STATUS_SUCCESS) {
        updating = false;
        if (upgrade != null) upgrade.setMessage("업데이트가 끝났어요. 새 버전을 여는 중이에요.");
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Relaunches only in the foreground; CLEAR_TASK replaces the current task, and finish()
        // closes this instance.
        if (launch != null && foreground) {
          launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          startActivity(launch); finish();
        }
      } else resetInstall(installFailure(status));
    }
  };

  /**
   * Unrecognized status codes fall through to a message that includes the raw number.
   */
  private static String installFailure(int status) {
    if (status == PackageInstaller.STATUS_FAILURE_ABORTED) return "업데이트 설치가 취소됐어요.";
    if (status == PackageInstaller.STATUS_FAILURE_STORAGE) return "휴대폰 저장 공간이 부족해요.";
    if (status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) return "이 휴대폰에서는 새 버전을 설치할 수 없어요.";
    if (status == PackageInstaller.STATUS_FAILURE_BLOCKED) return "휴대폰의 보안 설정 또는 설치 정책이 업데이트를 차단했어요.";
    if (status == PackageInstaller.STATUS_FAILURE_CONFLICT) return "설치되어 있는 앱과 업데이트 파일의 서명 또는 패키지가 충돌해요.";
    if (status == PackageInstaller.STATUS_FAILURE_INVALID) return "휴대폰에서 업데이트 파일이 올바르지 않다고 판단했어요.";
    return "안드로이드가 설치를 완료하지 못했어요. (설치 응답 " + status + ')';
  }

  private void resetInstall(String message) {
    // State is cleared before the finishing check, so a retry is possible even when no UI is
    // updated.
    updating = false; installSession = -1;
    if (isFinishing() || isDestroyed()) return;
    if (upgrade != null) {
      upgrade.setMessage(message);
      progress.setVisibility(android.view.View.GONE);
      upgrade.getButton(AlertDialog.BUTTON_POSITIVE).setText("다시 시도");
      upgrade.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
      upgrade.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(android.view.View.VISIBLE);
    }
    // Shows the failure in a separate dialog on top of the update dialog, which stays open with a
    // retry button.
    new AlertDialog.Builder(this).setTitle("업데이트 실패").setMessage(message)
        .setPositiveButton("확인", null).show();
  }

  private void openWebDownload(Uri download) {
    // A null argument falls back to the last URI that beginInstall recorded.
    try { startActivity(new Intent(Intent.ACTION_VIEW, download != null ? download : updateDownload)); }
    catch (ActivityNotFoundException e) { toast("다운로드를 열 브라우저가 없어요."); }
  }
  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

  private void showNotificationSettings() {
    new AlertDialog.Builder(this).setTitle("휴대폰 알림 확인")
        .setMessage(PodoNotifications.checkStatus(this))
        .setNegativeButton("닫기", null)
        .setPositiveButton("테스트 알림", (d, w) -> {
          if (!PodoNotifications.testNotification(this)) toast("먼저 휴대폰에서 칭찬포도 알림을 허용해 주세요.");
        })
        .setNeutralButton("휴대폰 설정", (d, w) -> {
          Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          try { startActivity(intent); }
          catch (ActivityNotFoundException e) { toast("휴대폰 알림 설정을 열 수 없어요."); }
        })
        .show();
  }

  private void open() {
    // Must match port 8787 given to PhoneServer; shouldOverrideUrlLoading uses it to recognise
    // local pages.
    origin = "http://127.0.0.1:8787";
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(true);
    web.setWebViewClient(new WebViewClient() {
      // The local settings path opens the notification dialog, local pages load in place, and APK
      // links on app.example start the in-app install. The site root or a sign-in link go to an
      // external browser, mailto goes to a mail app, and everything else is blocked.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (url.toString().equals(origin + "/android-notification-settings")) {
          showNotificationSettings(); return true;
        }
        // Pages of the local server load inside the WebView.
        if (url.toString().startsWith(origin + "/")) return false;
        if ("https".equals(url.getScheme()) && "app.example".equals(url.getHost())) {
          // Matches paths like "/downloads/chingchan-podo-1.4.2.apk"; a version containing letters
          // does not match and falls through.
          if (url.getPath() != null && url.getPath().matches("/downloads/chingchan-podo-[0-9.]+\\.apk")) {
            beginInstall(url); return true;
          }
        }
        // The sign-in case requires a main-frame tap, no query, and a fragment of "podo-sign-in="
        // followed by 64 lowercase hex characters, a dot and six digits.
        if (url.toString().equals("https://app.example/") || (request.isForMainFrame() && request.hasGesture()
            && "https".equals(url.getScheme()) && "app.example".equals(url.getAuthority())
            && "/account.html".equals(url.getPath()) && url.getQuery() == null
            && url.getFragment() != null && url.getFragment().matches("podo-sign-in=[a-f0-9]{64}\\.[0-9]{6}"))) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, url)); }
          catch (ActivityNotFoundException e) { toast("링크를 열 브라우저를 찾을 수 없어요."); }
          return true;
        }
        if ("mailto".equals(url.getScheme())) {
          try { startActivity(new Intent(Intent.ACTION_SENDTO, url)); }
          catch (ActivityNotFoundException e) { toast("메일 앱을 찾을 수 없어요."); }
        }
        // Returning true cancels every navigation not handled above, including mailto after its
        // intent is sent.
        return true;
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures show a toast; failed subresources are ignored.
        if (request.isForMainFrame()) toast("칭찬포도를 열지 못했어요. 앱을 다시 실행해 주세요.");
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A previous unanswered callback is answered with null first, because WebView will not
        // open another chooser until the old one is answered.
        if (picker != null) picker.onReceiveValue(null);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("image/*");
        picker = callback;
        // Returning false tells WebView that no chooser opened, and picker is cleared so a later
        // result is ignored.
        try { startActivityForResult(intent, PICK_IMAGE); return true; }
        catch (ActivityNotFoundException e) { picker = null; return false; }
      }
    });
    setContentView(web); web.loadUrl(origin + "/");
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == ALLOW_INSTALL) {
      // pendingDownload is consumed here so that a later return cannot restart the install.
      Uri download = pendingDownload; pendingDownload = null;
      if (download != null && getPackageManager().canRequestPackageInstalls()) beginInstall(download);
      else if (download != null) resetInstall("이 앱의 설치가 허용되지 않아 업데이트를 진행하지 못했어요.");
      return;
    }
    if (req != PICK_IMAGE || picker == null) return;
    // A cancelled pick sends null, which lets the page know the chooser closed without a file.
    picker.onReceiveValue(res == RESULT_OK && data != null && data.getData() != null
        ? new Uri[]{data.getData()} : null);
    picker = null;
  }

  @Override public void onBackPressed() {
    if (web == null) { super.onBackPressed(); return; }
    // The page gets the first chance: the script yields the string "true" only when
    // window.podoBack exists and returns true. Otherwise the WebView goes back in its history, or
    // the activity's default back behaviour runs.
    web.evaluateJavascript("typeof window.podoBack === 'function' && window.podoBack()", value -> {
      if (isFinishing() || isDestroyed()) return;
      if ("true".equals(value)) return;
      if (web != null && web.canGoBack()) web.goBack();
      else super.onBackPressed();
    });
  }
  @Override protected void onDestroy() {
    // Pairs with the registration in onCreate.
    unregisterReceiver(installResult);
    if (upgrade != null) upgrade.dismiss();
    if (web != null) {
      // Detaches the WebView from its parent before destroying it.
      if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
      web.destroy();
    }
    super.onDestroy();
  }
}
