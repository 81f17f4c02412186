/*
 * Drives MainActivity under Robolectric through the shadow of its inner platform WebView. It
 * checks the WebView setup, the diagnostic page built from Build and connectivity data, the
 * delayed home load with its timeout, the page-event handlers, and how remote keys become
 * JavaScript calls. Each test gets a freshly set-up activity from start(). bind() must run again
 * whenever the controller is rebuilt or recreated, so the fields follow the new screen. idle()
 * advances time on the paused main looper, and press() reads back the script the activity last
 * asked the page to run.
 */
package com.pelrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * URL the activity is expected to load after startup and to show on its diagnostic and timeout
     * pages.
     */
    private static final String HOME = "https://tutor.example/PelroFen";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The X5 SDK view found by id; its getView() returns the platform WebView that the shadow
     * below records.
     */
    private com.tencent.smtt.sdk.WebView x5;
    private WebView inner;
    /**
     * Records loads, evaluated scripts, installed clients and history calls, which the assertions
     * read instead of a real page.
     */
    private ShadowWebView web;

    @Before
    public void start() {
        // setup() runs create, start and resume, so launch-time work (the diagnostic page and the
        // posted timers) is queued before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
    }

    /**
     * Refreshes every cached reference from the controller's current activity; skipping it after a
     * rebuild leaves assertions reading the old screen's WebView.
     */
    private void bind() {
        activity = controller.get();
        x5 = activity.findViewById(R.id.webView);
        inner = (WebView) x5.getView();
        web = shadowOf(inner);
    }

    /**
     * Runs every delayed post that falls due within the given span, for example the X5 fallback
     * and the later home load.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A remote's key press: down then up, as the system hands it to the activity. */
    private String press(int keyCode) {
        // If a key triggers no script, the return value is simply the previous script, so callers
        // must not read it as that key's own call.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return web.getLastEvaluatedJavascript();
    }

    /**
     * Data of the latest loadDataWithBaseURL, which holds the diagnostic or error HTML; it throws
     * NullPointerException if no such load has happened.
     */
    private String page() {
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void launchScreenSetsUpWebViewAndShowsDiagnostics() {
        assertEquals(Color.WHITE, web.getBackgroundColor());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        assertEquals(Color.WHITE, ((ColorDrawable) swipe.getBackground()).getColor());
        WebSettings settings = inner.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The user agent must keep the desktop Linux prefix and end with the app's own token.
        assertTrue(settings.getUserAgentString().startsWith("Mozilla/5.0 (X11; Linux x86_64)"));
        assertTrue(settings.getUserAgentString().endsWith("PelroFen/1.0"));
        assertTrue(settings.supportZoom());
        assertFalse(settings.getDisplayZoomControls());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        assertTrue(CookieManager.getInstance().acceptCookie());

        // The diagnostic page is loaded at launch and lists the Build fields and connectivity;
        // Robolectric's default active network is reported as cellular.
        String page = page();
        assertTrue(page.contains(Build.BRAND + " / " + Build.MANUFACTURER));
        assertTrue(page.contains(Build.MODEL));
        assertTrue(page.contains("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"));
        assertTrue(page.contains(Arrays.toString(Build.SUPPORTED_ABIS)));
        assertTrue(page.contains("系统 WebView 可用"));
        assertTrue(page.contains("网络已连接 (Cellular)"));
        assertTrue(page.contains("目标 URL: " + HOME));
    }

    @Test
    public void diagnosticPageTellsWifiOrNoNetwork() {
        // The page is built at creation, so the network state is changed first and a new activity
        // is built to see it.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
        assertTrue(page().contains("网络已连接 (WiFi)"));

        // With no active network info, a third activity reports the no-network text.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
        assertTrue(page().contains("无网络连接"));
    }

    @Test
    public void homePageLoadsAfterX5AndTimesOutUnlessAPageFinishes() {
        idle(11000); // X5's result (at the latest its 8 s fallback), then the 3 s diagnostic page
        assertEquals(HOME, web.getLastLoadedUrl());
        // No onPageFinished arrives, so 15 s after the home load the timeout error page replaces
        // it and names HOME.
        idle(15000);
        String error = page();
        assertTrue(error.contains("错误码: 超时"));
        assertTrue(error.contains("URL: " + HOME));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
        idle(11000);
        // A finished page cancels the pending timeout, so after the same 15 s the last loaded data
        // is still the diagnostic page.
        web.getWebViewClient().onPageFinished(inner, HOME);
        idle(15000);
        assertTrue(page().contains("环境诊断"));
    }

    @Test
    public void pageEventsDriveProgressLinksErrorsAndScript() {
        WebViewClient client = web.getWebViewClient();
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);

        client.onPageStarted(inner, HOME, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        web.getWebChromeClient().onProgressChanged(inner, 40);
        assertEquals(40, bar.getProgress());
        // Refresh is turned on and focus dropped so the test can see onPageFinished stop the
        // spinner, refocus the view and inject the script defining window.__tvNav.
        swipe.setRefreshing(true);
        x5.clearFocus();
        client.onPageFinished(inner, HOME);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(swipe.isRefreshing());
        assertTrue(x5.hasFocus());
        assertTrue(web.getLastEvaluatedJavascript().contains("window.__tvNav=function(dir)"));

        // Returning true means the app handles the link itself by loading it in the same view.
        assertTrue(client.shouldOverrideUrlLoading(inner, "https://tutor.example/next"));
        assertEquals("https://tutor.example/next", web.getLastLoadedUrl());

        // The error page lists code, description and URL, and its retry button's onclick reloads
        // the failing URL.
        client.onReceivedError(inner, -2, "net::ERR_NAME_NOT_RESOLVED", "https://tutor.example/next");
        String error = page();
        assertTrue(error.contains("错误码: -2"));
        assertTrue(error.contains("描述: net::ERR_NAME_NOT_RESOLVED"));
        assertTrue(error.contains("URL: https://tutor.example/next"));
        assertTrue(error.contains("onclick='location.href=\"https://tutor.example/next\"'"));
        // A null description shows as empty and a null URL falls back to HOME.
        client.onReceivedError(inner, -6, null, null);
        assertTrue(page().contains("描述: </p>"));
        assertTrue(page().contains("URL: " + HOME));

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(inner, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME));
        // SSL errors are cancelled, not proceeded.
        assertTrue(shadowOf(handler).wasCancelCalled());

        web.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "page.js", 7, ConsoleMessage.MessageLevel.LOG));
        // Console output goes to the PelroFenJS log tag as the message followed by its line and
        // source.
        assertTrue(ShadowLog.getLogsForTag("PelroFenJS").get(0).msg.contains("hello  [line:7, source:page.js]"));
    }

    @Test
    public void remoteKeysCallThePageScript() {
        // CENTER and ENTER both map to __tvClick; each call checks that the function exists first,
        // so pages without the injected script are unaffected.
        assertEquals("window.__tvNav&&window.__tvNav('up')", press(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("window.__tvClick&&window.__tvClick()", press(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("window.__tvNav&&window.__tvNav('down')", press(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("window.__tvClick&&window.__tvClick()", press(KeyEvent.KEYCODE_ENTER));
        assertEquals("window.__tvNav&&window.__tvNav('left')", press(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("window.__tvNav&&window.__tvNav('right')", press(KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    /** Runs the script that the app injects, and the calls its keys send, in headless Chromium. */
    @Test
    public void keysMoveFocusClickOnceAndDriveTheMouseCursor() throws Exception {
        // The script injected at onPageFinished is captured as the last evaluated script.
        web.getWebViewClient().onPageFinished(inner, HOME);
        String script = web.getLastEvaluatedJavascript();

        List<String> calls = new ArrayList<>();
        int[] keys = {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_LEFT};
        // The calls become RIGHT nav, DOWN nav, CENTER click, toggle (MUTE then RIGHT), mouse
        // click (ENTER), and LEFT mouse move. MUTE is skipped because press() would only return
        // the previous call again.
        for (int key : keys) {
            String call = press(key);
            if (key != KeyEvent.KEYCODE_VOLUME_MUTE) {
                // Single quotes are escaped so each call can sit inside a single-quoted JS string
                // literal passed to eval.
                calls.add("'" + call.replace("'", "\\'") + "'");
            }
        }

        // A sits at the left edge, B and the checkbox are offset, H is hidden, and the fixed div m
        // covers the middle of the viewport, where the mouse click lands. Listeners on a, b, c and
        // m log mousedown, mouseup and click.
        String page = "<html><head></head><body style='margin:0'>"
                + "<button id=a>A</button><button id=b style='margin-left:200px'>B</button><br>"
                + "<input type=checkbox id=c style='margin-left:200px'><button id=h style='display:none'>H</button>"
                + "<div id=m style='position:fixed;left:25%;top:25%;width:50%;height:50%'></div><pre id=out></pre>"
                + "<script>var log=[];"
                + "['a','b','c','m'].forEach(function(id){['mousedown','mouseup','click'].forEach(function(t){"
                + "document.getElementById(id).addEventListener(t,function(){log.push(t+' '+id);});});});"
                + script
                + "setTimeout(function(){log.push('first '+document.activeElement.id);"
                + "[" + String.join(",", calls) + "].forEach(function(call,i){"
                + "if(i==5){for(var n=0;n<30;n++)eval(call);}else eval(call);"
                + "log.push(document.activeElement.id||'none');});"
                + "log.push('checked '+document.getElementById('c').checked,'x '+__tvMouseX);"
                + "document.getElementById('out').textContent=log.join(',');},1000);</script></body></html>";
        // A private profile directory keeps the run isolated, and the virtual-time budget lets the
        // 1000 ms setTimeout fire before --dump-dom prints the DOM.
        Path dir = Files.createTempDirectory("remote");
        Path file = Files.writeString(dir.resolve("page.html"), page);
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + dir.resolve("profile"), "--virtual-time-budget=5000", "--dump-dom",
                file.toUri().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // stdout is read to the end before waitFor, so the process cannot stall on a full output
        // pipe.
        String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        chromium.waitFor();

        // Focus starts on a, moves right to b, then down to c (skipping hidden h), and the click
        // checks c. The toggle leaves nothing focused and the mouse click hits m. Thirty left
        // moves of 40 px leave the cursor X at 10, not negative.
        assertEquals("first a,b,c,click c,c,none,mousedown m,mouseup m,click m,none,none,checked true,x 10",
                dom.replaceAll("(?s).*<pre id=\"out\">(.*?)</pre>.*", "$1"));
    }

    @Test
    public void muteThenRightTogglesMouseMode() {
        // A MUTE down is not consumed by the activity; it only starts the combo.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_MUTE));
        // RIGHT soon after MUTE toggles mouse mode, where arrows move the cursor 40 px and ENTER
        // clicks.
        assertEquals("window.__tvToggleMode&&window.__tvToggleMode()", press(KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(300); // the app sends MUTE again after 200 ms
        assertEquals("window.__tvMouseMove&&window.__tvMouseMove(40,0)", press(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("window.__tvMouseMove&&window.__tvMouseMove(0,-40)", press(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("window.__tvMouseMove&&window.__tvMouseMove(-40,0)", press(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("window.__tvMouseMove&&window.__tvMouseMove(0,40)", press(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("window.__tvMouseClick&&window.__tvMouseClick()", press(KeyEvent.KEYCODE_ENTER));

        // MUTE then RIGHT again toggles back, after which arrows resume focus navigation.
        press(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals("window.__tvToggleMode&&window.__tvToggleMode()", press(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("window.__tvNav&&window.__tvNav('right')", press(KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void muteComboOnlyWithinTwoSecondsAndNewPageLeavesMouseMode() {
        press(KeyEvent.KEYCODE_VOLUME_MUTE);
        // Once the combo window has passed, 2001 ms after MUTE, RIGHT navigates normally.
        idle(2001);
        assertEquals("window.__tvNav&&window.__tvNav('right')", press(KeyEvent.KEYCODE_DPAD_RIGHT));

        press(KeyEvent.KEYCODE_VOLUME_MUTE);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Starting a new page leaves mouse mode, so UP navigates again.
        web.getWebViewClient().onPageStarted(inner, "https://tutor.example/next", null);
        assertEquals("window.__tvNav&&window.__tvNav('up')", press(KeyEvent.KEYCODE_DPAD_UP));
    }

    @Test
    public void menuSpaceAndPullReloadAndRestartTimeoutMenuLeavesMouseMode() throws Exception {
        // MENU, SPACE and the pull gesture each reload, for three reloads in all. Each reload
        // restarts the 15 s timeout, so 14999 ms after the last one the diagnostic page remains
        // and 1 ms more shows the timeout.
        web.getWebViewClient().onPageFinished(inner, HOME);
        press(KeyEvent.KEYCODE_VOLUME_MUTE);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_MENU);
        // MENU also left the mouse mode entered just before.
        assertEquals("window.__tvNav&&window.__tvNav('up')", press(KeyEvent.KEYCODE_DPAD_UP));
        idle(14999);
        press(KeyEvent.KEYCODE_SPACE);
        idle(14999);
        // The spinner calls its listener when its animation ends, and Robolectric draws no frames.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The private listener field is read reflectively to fire the pull-to-refresh callback
        // directly.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefresh))).onRefresh();
        assertEquals(3, web.getReloadInvocations());
        idle(14999);
        assertTrue(page().contains("环境诊断"));
        idle(1);
        assertTrue(page().contains("错误码: 超时"));
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        // With history, both the BACK key and onBackPressed go back without finishing; with none,
        // BACK finishes the activity.
        web.setCanGoBack(true);
        press(KeyEvent.KEYCODE_BACK);
        activity.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreateRestoresWebViewStateWithoutDiagnosticPage() {
        // After recreate the saved state is restored, with no diagnostic page and back history
        // kept, and the later load is the restored current entry rather than HOME.
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory("https://tutor.example/next");
        controller.recreate();
        bind();
        assertNull(web.getLastLoadDataWithBaseURL());
        assertTrue(inner.canGoBack());
        idle(30000);
        assertEquals("https://tutor.example/next", web.getLastLoadedUrl());
    }

    @Test
    public void destroyDropsPendingCallbacksAndTheWebView() throws Exception {
        // Clearing the static X5 result makes a second activity wait on the fallback. It is
        // destroyed before the result arrives, and after the fallback fires nothing is loaded.
        Field ready = PelroFenApplication.class.getDeclaredField("x5Ready");
        ready.setAccessible(true);
        ready.set(null, null); // a second screen that closes before X5 reports
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        controller.destroy();
        assertTrue(web.wasDestroyCalled());
        idle(30000); // the 8 s fallback reports to the closed screen
        assertNull(web.getLastLoadedUrl());
    }
}
