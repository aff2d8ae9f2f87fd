package com.raltavik.app;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Crash capture and safe boot, error reports, the "killed last time" bubble, reconnect logging. */
@RunWith(RobolectricTestRunner.class)
public class CrashSessionTest {

    @Test public void aCrashIsStoredAndTheNextStartShowsTheSafeBootPage() throws Exception {
        // the report server is down at the crash and up again at the next start
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { port = free.getLocalPort(); }
        Prefs.setReportUrl(TestKit.app(), "http://127.0.0.1:" + port + "/report");
        Prefs.setEulaOk(TestKit.app(), true);
        Thread t = new Thread(new Runnable() {
            @Override public void run() { throw new IllegalStateException("boom", new RuntimeException("root cause")); }
        });
        t.start();
        t.join();
        String crash = CrashLog.lastCrash(TestKit.app());
        assertTrue(crash, crash.contains("IllegalStateException: boom") && crash.contains("Caused by: java.lang.RuntimeException: root cause"));
        // a copy goes to Downloads
        android.content.ContentValues copy = shadowOf(TestKit.app().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("追剧助手-崩溃记录.txt", copy.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));

        StubServer.POSTS.clear();
        HttpServer server = StubServer.start(port, new File("."));
        MainActivity a;
        try {
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            server.stop(0);
        }
        assertTrue(StubServer.POSTS.toString(), StubServer.POSTS.toString().contains("root cause"));
        assertNull(a.findViewById(R.id.tabStatus));
        assertNotNull(TestKit.find(a.getWindow().getDecorView(), "root cause"));
        TestKit.find(a.getWindow().getDecorView(), "清除记录，按正常方式打开").performClick();
        assertNull(CrashLog.lastCrash(a));
        assertNotNull(a.findViewById(R.id.tabStatus));
        assertTrue(((TextView) a.findViewById(R.id.tvBattery)).getText().length() > 0);
    }

    @Test public void warningsAndErrorsReachTheReportUrl() throws Exception {
        HttpServer server = StubServer.start(0, new File("."));
        // an error logged while the first report is on the wire goes in the next one
        server.createContext("/report", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            if (StubServer.POSTS.isEmpty()) LogBus.e("发送途中又出错了");
            StubServer.POSTS.add(body);
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        StubServer.POSTS.clear();
        try {
            Prefs.setEulaOk(TestKit.app(), true);
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((EditText) a.findViewById(R.id.etReportUrl)).setText(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
            a.findViewById(R.id.btnReportSave).performClick();
            LogBus.e("录屏通道出错了");
            TestKit.waitFor("the report", () -> StubServer.POSTS.toString().contains("[E] 录屏通道出错了"));
            TestKit.waitFor("the next report", () -> StubServer.POSTS.toString().contains("[E] 发送途中又出错了"));
        } finally {
            server.stop(0);
        }
    }

    /** What the previous process left: it was working (beat), and whether its task was swiped away. */
    private static void previousRun(boolean removed) {
        session().edit().putBoolean("alive", true).putBoolean("removed", removed).commit();
    }

    private static android.content.SharedPreferences session() {
        return TestKit.app().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    private static boolean bubble(ActivityController<MainActivity> c) {
        return TestKit.find(c.get().getWindow().getDecorView(), "上次是被系统关掉的") != null;
    }

    @Test public void theKillBubbleShowsOnceAfterARunTheSystemEnded() {
        previousRun(false);
        Prefs.setEulaOk(TestKit.app(), true);
        assertTrue(bubble(Robolectric.buildActivity(MainActivity.class).setup()));
        assertFalse(bubble(Robolectric.buildActivity(MainActivity.class).setup()));
    }

    @Test public void noKillBubbleAfterTheUserSwipedTheTaskAway() {
        previousRun(true);
        Prefs.setEulaOk(TestKit.app(), true);
        assertFalse(bubble(Robolectric.buildActivity(MainActivity.class).setup()));
    }

    @Test public void twoConnectsAMinuteApartWarnOfRapidReconnects() {
        LogBus.clear();
        ServiceController<DramaAccessibilityService> first = Robolectric.buildService(DramaAccessibilityService.class).create();
        first.get().onServiceConnected();
        assertTrue(LogBus.dump().contains("无障碍服务已连接"));
        first.destroy();
        // a minute passes (on the wall clock the gap is measured by)
        session().edit().putLong("lastConnectAt", session().getLong("lastConnectAt", 0) - 60_000).commit();
        ServiceController<DramaAccessibilityService> second = Robolectric.buildService(DramaAccessibilityService.class).create();
        second.get().onServiceConnected();
        second.destroy();
        assertTrue(LogBus.dump(), LogBus.dump().contains("[W] 无障碍服务1 分钟前刚连过一次又断开了"));
    }
}
