package com.pelrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelroFenApplicationTest {

    @Test
    public void waiterHearsTheFirstX5ResultOnceWithEightSecondFallback() throws Exception {
        // The app from the manifest has started X5 init; no WebView exists, so the SDK stays silent
        // here. Its result is static and may be left by an earlier test: clear it.
        Field ready = PelroFenApplication.class.getDeclaredField("x5Ready");
        ready.setAccessible(true);
        ready.set(null, null);
        List<Boolean> heard = new ArrayList<>();
        PelroFenApplication.waitForX5Ready(available -> {
            heard.add(available);
            throw new IllegalStateException("a waiter that fails");
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(false), heard);
        assertTrue(ShadowLog.getLogsForTag("SmartTutorX5").stream().anyMatch(l -> l.msg.contains(">8s")));

        PelroFenApplication.waitForX5Ready(heard::add); // known: called at once
        Method report = PelroFenApplication.class.getDeclaredMethod("notifyX5Ready", boolean.class);
        report.setAccessible(true);
        report.invoke(null, true); // the SDK reporting late
        PelroFenApplication.waitForX5Ready(heard::add);
        assertEquals(List.of(false, false, true), heard);
    }
}
