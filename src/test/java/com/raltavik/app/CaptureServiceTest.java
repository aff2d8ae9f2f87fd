package com.raltavik.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StubScreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The screen-capture channel: grant, foreground notice, frames, rotation, lost grants and accessibility. */
@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest {

    private static NotificationManager nm() {
        return (NotificationManager) TestKit.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test public void aGrantOpensTheChannelWhoseFramesFollowTheScreenAndItsRotation() throws Exception {
        StubScreen.show(TestKit.screen("上滑继续观看"));
        ServiceController<CaptureService> c = TestKit.capture();
        try {
            Notification n = shadowOf(c.get()).getLastForegroundNotification();
            assertEquals("录屏通道已开启（只用于识别广告画面，不保存视频）", n.extras.getString(Notification.EXTRA_TEXT));
            assertTrue(CaptureService.isReady());
            CaptureService.Frame f = CaptureService.openFrame();
            assertEquals(1080, f.w);
            assertEquals(2400, f.h);
            // the prompt bar's white text is in the frame; the top of the screen is dark
            android.graphics.Bitmap crop = CaptureService.frameCropBitmap(f, 0.3, 0.94, 0.7, 0.97);
            int bright = 0;
            for (int x = 0; x < crop.getWidth(); x++) if ((crop.getPixel(x, crop.getHeight() / 2) & 0xFF) > 200) bright++;
            assertTrue(bright > 0);
            assertEquals(0xFF202020, CaptureService.frameCropBitmap(f, 0.5, 0.1, 0.6, 0.2).getPixel(0, 0));
            f.close();

            RuntimeEnvironment.setQualifiers("+land");
            f = CaptureService.openFrame();
            assertEquals(2400, f.w);
            assertEquals(1080, f.h);
            f.close();
        } finally {
            StubScreen.show((java.awt.image.BufferedImage) null);
            c.destroy();
        }
        assertFalse(CaptureService.isReady());
    }

    @Test public void aGrantThatNoLongerWorksAsksForANewOne() {
        Intent stale = new Intent();
        CaptureService.start(TestKit.app(), android.app.Activity.RESULT_OK, stale);
        ServiceController<CaptureService> c = Robolectric.buildService(CaptureService.class,
                shadowOf(TestKit.app()).getNextStartedService()).create().startCommand(0, 1);
        assertFalse(CaptureService.isReady());
        assertFalse(CaptureService.hasToken());
        assertEquals("追剧助手：录屏授权已失效",
                shadowOf(nm()).getNotification(1003).extras.getString(Notification.EXTRA_TITLE));

        // the accessibility service is switched off while capture runs: the user is told
        ServiceController<DramaAccessibilityService> a11y = Robolectric.buildService(DramaAccessibilityService.class).create();
        a11y.get().onUnbind(new Intent());
        assertEquals("追剧助手：无障碍被系统关掉了",
                shadowOf(nm()).getNotification(1004).extras.getString(Notification.EXTRA_TITLE));
        a11y.get().onServiceConnected();
        assertNull(shadowOf(nm()).getNotification(1004));
        a11y.destroy();
        c.destroy();
    }
}
