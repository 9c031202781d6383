package kr.misalix.podo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends RunningApp {
  @Test public void startOpensTheLocalPage() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) screen(activity);
    assertEquals("http://127.0.0.1:8787/", shadowOf(web).getLastLoadedUrl());
    // With a query string the page is still served, so the route is matched on the path alone.
    String page = request("GET /?from=test HTTP/1.1\r\n\r\n");
    assertTrue(page.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8"));
    assertTrue(page.contains("<head><meta name=\"podo-native\" content=\"android\"><meta name=\"podo-native-updates\" content=\"true\">"));
    assertTrue(page.contains("<script src=\"/app.js\""));
  }

  @Test public void serverThatCannotStartLeavesOnlyTheFailureMessage() throws Exception {
    // Holding port 8787 on the loopback address first makes the app's server fail to bind, and
    // try-with-resources frees the port again for the tests that follow.
    try (ServerSocket taken = new ServerSocket(8787, 1, InetAddress.getByName("127.0.0.1"))) {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      assertEquals("칭찬포도를 시작할 수 없어요. 앱을 닫고 다시 열어 주세요.", ((TextView) screen(activity)).getText().toString());
    }
  }

  @Test public void bundledFilesAndBadRequests() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup();
    String script = request("GET /app.js HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
    assertTrue(script.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/javascript; charset=utf-8"));
    assertTrue(script.contains("fetch('/native-release')"));
    String unknown = request("GET /secret.txt HTTP/1.1\r\n\r\n");
    assertTrue(unknown.startsWith("HTTP/1.1 404 Error"));
    assertEquals("페이지를 찾을 수 없어요.", json(unknown).getString("error"));
    assertEquals("파일을 찾을 수 없어요.", json(request("GET /style.css HTTP/1.1\r\n\r\n")).getString("error"));
    // A request line that isn't method, path and version gets no reply at all: the socket closes
    // with nothing read.
    assertEquals("", request("GARBAGE\r\n\r\n"));
    assertTrue(request("GET / HTTP/1.1\r\n: no name\r\n\r\n").startsWith("HTTP/1.1 400 Error"));
    // Forty well-formed header lines are still refused with 400, so the server bounds the header
    // block.
    assertTrue(request("GET / HTTP/1.1\r\n" + "X: y\r\n".repeat(40) + "\r\n").startsWith("HTTP/1.1 400 Error"));
  }

  @Test public void releaseVersionRules() {
    assertTrue(ReleaseVersion.isNewer("1.10.0", "1.9.3"));
    assertTrue(ReleaseVersion.isNewer("1.4.2", "1.4"));
    // Traced: 1 equals 1, 4 equals 4, then the missing third part counts as 0 against 0, so the
    // loop ends and gives false.
    assertFalse(ReleaseVersion.isNewer("1.4", "1.4.0"));
    assertFalse(ReleaseVersion.isNewer("1.9.3", "1.10.0"));
    assertFalse(ReleaseVersion.isNewer("", "1.0.0"));
    assertFalse(ReleaseVersion.isNewer("1.x", "1.0.0"));
    assertFalse(ReleaseVersion.isNewer(null, "1.0.0"));
  }
}
