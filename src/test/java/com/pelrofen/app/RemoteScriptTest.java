package com.pelrofen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs the script that the app injects, and the calls its keys send, in headless Chromium. */
@RunWith(RobolectricTestRunner.class)
public class RemoteScriptTest {

    @Test
    public void keysMoveFocusClickOnceAndDriveTheMouseCursor() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.tencent.smtt.sdk.WebView x5 = activity.findViewById(R.id.webView);
        WebView inner = (WebView) x5.getView();
        ShadowWebView web = shadowOf(inner);
        web.getWebViewClient().onPageFinished(inner, "https://tutor.example/PelroFen");
        String script = web.getLastEvaluatedJavascript();

        List<String> calls = new ArrayList<>();
        int[] keys = {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_LEFT};
        for (int key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            if (key != KeyEvent.KEYCODE_VOLUME_MUTE) {
                calls.add("'" + web.getLastEvaluatedJavascript().replace("'", "\\'") + "'");
            }
        }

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
        Path dir = Files.createTempDirectory("remote");
        Path file = Files.writeString(dir.resolve("page.html"), page);
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + dir.resolve("profile"), "--virtual-time-budget=5000", "--dump-dom",
                file.toUri().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        chromium.waitFor();

        assertEquals("first a,b,c,click c,c,none,mousedown m,mouseup m,click m,none,none,checked true,x 10",
                dom.replaceAll("(?s).*<pre id=\"out\">(.*?)</pre>.*", "$1"));
    }
}
