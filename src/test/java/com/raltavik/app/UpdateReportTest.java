package com.raltavik.app;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The update check and the error-report address, from the settings tab, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateReportTest {

    private File dir;
    private HttpServer server;
    private MainActivity a;

    @Before public void setUp() throws Exception {
        dir = Files.createTempDirectory("upd").toFile();
        // the port raltavik.update.base names (pom.xml)
        server = StubServer.start(18089, dir);
        Prefs.setEulaOk(TestKit.app(), true);
        Prefs.setUpdateIntervalDays(TestKit.app(), 0);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.tabSettings).performClick();
    }

    @After public void tearDown() { server.stop(0); }

    private String click(int id, String busy) throws Exception {
        a.findViewById(id).performClick();
        TestKit.waitFor("an answer", () -> !busy.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    private void manifest(String json) throws Exception {
        Files.write(new File(dir, "version.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void checkNowTellsNewLatestAndBadManifests() throws Exception {
        manifest("{\"versionCode\":7,\"versionName\":\"1.7\",\"apk\":\"drama-1.7.apk\"}");
        assertEquals("发现新版本 1.7，点下面「去下载新版本」", click(R.id.btnUpdateCheck, "正在检查…"));
        assertTrue(((TextView) a.findViewById(R.id.tvUpdateHint)).getText().toString().contains("有新版本 1.7"));
        View open = a.findViewById(R.id.btnUpdateOpen);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18089/drama-1.7.apk", view.getDataString());

        manifest("{\"versionCode\":1,\"versionName\":\"1.0\"}");
        assertEquals("已是最新版本", click(R.id.btnUpdateCheck, "正在检查…"));
        assertEquals(View.GONE, open.getVisibility());

        manifest("<html>");
        assertEquals("没连上更新服务器：清单格式不对", click(R.id.btnUpdateCheck, "正在检查…"));
    }

    @Test public void reportAddressGetsTheTestMessageInItsFormatAndMustBeHttp() throws Exception {
        EditText url = a.findViewById(R.id.etReportUrl);
        url.setText("ftp://127.0.0.1/report");
        a.findViewById(R.id.btnReportSave).performClick();
        assertEquals("地址要以 http:// 或 https:// 开头", ShadowToast.getTextOfLatestToast());
        assertEquals("", Prefs.reportUrl(a));

        StubServer.POSTS.clear();
        url.setText("http://127.0.0.1:18089/report");
        a.findViewById(R.id.btnReportSave).performClick();
        assertEquals("测试消息已发出，去机器人里看一眼", click(R.id.btnReportTest, "正在发…"));
        assertTrue(StubServer.POSTS.get(0), StubServer.POSTS.get(0).startsWith("/report {\"app\":\"DramaHelper\""));
        assertTrue(StubServer.POSTS.get(0).contains("\"text\":\"追剧助手 1.0(1) · 测试"));

        url.setText("http://127.0.0.1:18089/robot/dingtalk/send");
        a.findViewById(R.id.btnReportSave).performClick();
        click(R.id.btnReportTest, "正在发…");
        assertTrue(StubServer.POSTS.get(1), StubServer.POSTS.get(1).startsWith(
                "/robot/dingtalk/send {\"msgtype\":\"text\",\"text\":{\"content\":\"追剧助手"));
    }
}
