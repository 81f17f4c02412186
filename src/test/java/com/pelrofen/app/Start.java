/*
 * Launches MainActivity and prints the diagnostic page as plain text. It then advances the main
 * looper one second at a time until a URL load appears, giving up after 12 s, and prints that URL
 * or null.
 */
package com.pelrofen.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Starts the app under Robolectric, its host here, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.tencent.smtt.sdk.WebView x5 = activity.findViewById(R.id.webView);
        ShadowWebView screen = shadowOf((WebView) x5.getView());
        ShadowWebView.LoadDataWithBaseURL page = screen.getLastLoadDataWithBaseURL();
        // Each tag becomes a newline and runs of newlines collapse, leaving the page's text one
        // piece per line.
        System.out.println(page.data.replaceAll("<[^>]*>", "\n").replaceAll("\n+", "\n"));
        // Stops at the first URL load; if 12 idle seconds pass without one, the printout shows
        // null.
        for (int s = 0; s < 12 && screen.getLastLoadedUrl() == null; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("Loading: " + screen.getLastLoadedUrl());
    }
}
