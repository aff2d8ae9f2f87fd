package com.raltavik.app;

import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.StubScreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The skip job: accessibility service -> Engine -> capture -> OCR -> classify -> gesture. */
@RunWith(RobolectricTestRunner.class)
public class SkipJobTest {

    private static final String PKG = "com.drama.app";
    private ServiceController<CaptureService> capture;
    private ServiceController<DramaAccessibilityService> a11y;
    private DramaAccessibilityService svc;

    @Before public void setUp() throws Exception {
        Context c = TestKit.app();
        Prefs.setEulaOk(c, true);
        Prefs.setTargets(c, Collections.singleton(PKG));
        StubScreen.show(TestKit.screen("我们明天再见吧"));
        // the user grants screen capture from the guide's step 3
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnGuide2).performClick();
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, StubScreen.grant());
        TestKit.idle(400);
        capture = Robolectric.buildService(CaptureService.class, shadowOf(TestKit.app()).getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(CaptureService.isReady());
        a11y = Robolectric.buildService(DramaAccessibilityService.class).create();
        svc = a11y.get();
        svc.onServiceConnected();
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(PKG);
        e.setClassName(PKG + ".PlayerActivity");
        svc.onAccessibilityEvent(e);
    }

    @After public void tearDown() throws Exception {
        StubScreen.show((java.awt.image.BufferedImage) null);
        a11y.destroy();
        capture.destroy();
    }

    private List<ShadowAccessibilityService.GestureDispatch> gestures() {
        return shadowOf(svc).getGesturesDispatched();
    }

    /** The window added last (the HUD, or the picker over it). */
    private View overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(svc.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews().get(wm.getViews().size() - 1);
    }

    private void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        TestKit.idle(ViewConfiguration.getLongPressTimeout() + 100);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test public void adPromptIsSwipedAwayOnceSubtitlesAreNotAndPauseStopsIt() throws Exception {
        Context c = TestKit.app();
        Prefs.setSwipePercent(c, 50);
        Prefs.setSwipeDurationMs(c, 400);
        // an ordinary subtitle: read (and kept as a candidate word), nothing done
        TestKit.waitFor("the subtitle read", () -> Prefs.candidates(c).length > 0);
        assertEquals("我们明天再见吧", Prefs.candidates(c)[0]);
        assertTrue(gestures().isEmpty());

        // long-press on the HUD pauses: an ad prompt is then left alone
        View hud = overlay();
        longPress(hud);
        assertTrue(Prefs.paused(c));
        StubScreen.show(TestKit.screen("上滑继续观看短剧"));
        TestKit.idle(3000);
        assertTrue(gestures().isEmpty());

        // resumed: one upward swipe through the centre over half the screen in 400 ms
        longPress(hud);
        assertFalse(Prefs.paused(c));
        TestKit.waitFor("a swipe", () -> !gestures().isEmpty());
        TestKit.idle(600);
        assertEquals(1, gestures().size());
        GestureDescription.StrokeDescription s = gestures().get(0).description().getStroke(0);
        assertEquals(400, s.getDuration());
        RectF r = new RectF();
        s.getPath().computeBounds(r, true);
        assertEquals(540f, r.centerX(), 1f);
        assertEquals(1200f, r.height(), 1f);
        assertTrue(LogBus.dump().contains("广告页「上滑继续观看短剧」→ 已上滑"));
    }

    @Test public void doubleTapFramesANewZoneForTheAppAndReadsIt() throws Exception {
        Context c = TestKit.app();
        // 去框选 once named another target app; the one in front is framed
        Prefs.setTargets(c, new java.util.HashSet<>(java.util.Arrays.asList(PKG, "com.other.app")));
        Prefs.setPendingZonePkg(c, "com.other.app");
        TestKit.waitFor("the OCR engine", OcrRec::isReady);
        View hud = overlay();
        long t = SystemClock.uptimeMillis();
        hud.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        hud.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        hud.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 5, 5, 0));
        hud.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(svc.isCalibrating());
        // the HUD's self-check leaves it hidden under the picker
        TestKit.idle(2500);
        assertNotSame(hud, overlay());

        // the box starts at the app's zone; drag it up by 480 px (a fifth of the screen)
        android.view.ViewGroup picker = (android.view.ViewGroup) overlay();
        View box = picker.getChildAt(0);
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, -470, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, -470, 0));
        StubScreen.show(TestKit.screen("点击领取奖励", 0.755));
        LogBus.clear();
        ((Button) TestKit.find(picker, "确定")).performClick();

        double[] z = Prefs.zone(c, false, PKG);
        assertEquals(OcrProbe.REGIONS_PORTRAIT[0][1] - 0.2, z[1], 0.001);
        assertEquals(OcrProbe.REGIONS_PORTRAIT[0][3] - 0.2, z[3], 0.001);
        assertFalse(svc.isCalibrating());
        TestKit.waitFor("the test read", () -> LogBus.dump().contains("框选后试读"));
        assertTrue(LogBus.dump(), LogBus.dump().contains("读到「点击领取奖励」"));
    }

    @Test public void inLandscapeTheBandThatLastReadTextIsTriedWhenTheNarrowZoneReadsNone() throws Exception {
        Context c = TestKit.app();
        Prefs.setLandMode(c, 2);
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        StubScreen.show(TestKit.screen("上滑继续观看短剧", 0.9, 2400, 1080));
        TestKit.waitFor("a swipe", () -> !gestures().isEmpty());
        assertTrue(LogBus.dump().contains("广告页「上滑继续观看短剧」→ 已上滑"));
    }

    @Test public void withTheMasterSwitchOffTheHudSaysSo() {
        Prefs.setMasterOn(TestKit.app(), false);
        TestKit.idle(9000);
        assertNotNull(TestKit.find(overlay(), "总开关已关"));
    }
}
