package com.raltavik.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubScreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The scenes page, the About page (withdrawing consent) and the help page. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String PKG = "com.drama.app";

    private static ScenesActivity openScenes(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.tabRules).performClick();
        ((ViewGroup) main.get().findViewById(R.id.llRuleApps)).getChildAt(0).performClick();
        Intent i = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PKG, i.getStringExtra("pkg"));
        return Robolectric.buildActivity(ScenesActivity.class, i).setup().get();
    }

    @Test public void aSceneAddedOnItsPageDecidesTheReadAndShowsInTheRuleRow() throws Exception {
        Context c = TestKit.app();
        Prefs.setEulaOk(c, true);
        Prefs.setTargets(c, Collections.singleton(PKG));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ScenesActivity s = openScenes(main);
        assertEquals(View.VISIBLE, s.findViewById(R.id.tvScenesEmpty).getVisibility());
        s.findViewById(R.id.btnAddScene).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etSceneName)).setText("片中弹窗");
        ((EditText) d.findViewById(R.id.etSceneKw)).setText("领取奖励");
        ((EditText) d.findViewById(R.id.etZoneP)).setText("0.05,0.72,0.95,0.79");
        d.findViewById(R.id.btnZoneSave).performClick();
        assertEquals("关键词「领取奖励」 · 上滑 · 竖屏已框 · 横屏未框",
                ((TextView) s.findViewById(R.id.sceneSub)).getText().toString());

        // the scene's own box and keyword decide the read
        ServiceController<CaptureService> cap = TestKit.capture();
        try {
            StubScreen.show(TestKit.screen("点击领取奖励", 0.755));
            OcrRec.ensure(c);
            OcrProbe.Result r = OcrProbe.probeScenes(c, PKG);
            assertTrue(r.describe(), r.ad && r.canSwipe);
            assertEquals("片中弹窗", r.sceneName);
        } finally {
            StubScreen.show((java.awt.image.BufferedImage) null);
            cap.destroy();
        }
        main.pause().resume();
        assertEquals("1 个场景：片中弹窗", ((TextView) main.get().findViewById(R.id.ruleP)).getText().toString());
    }

    @Test public void removingTheAppTakesItOutOfTheRules() {
        Context c = TestKit.app();
        Prefs.setEulaOk(c, true);
        Prefs.setTargets(c, Collections.singleton(PKG));
        Prefs.seedZone(c, PKG);
        Prefs.setPendingZonePkg(c, PKG);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ScenesActivity s = openScenes(main);
        s.findViewById(R.id.btnScenesRemoveApp).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestKit.idle(0);
        assertTrue(s.isFinishing());
        assertTrue(Prefs.targets(c).isEmpty());
        assertNull(Prefs.zone(c, false, PKG));
        assertEquals("", Prefs.pendingZonePkg(c));
        main.pause().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tvRulesEmpty).getVisibility());
    }

    @Test public void withdrawingConsentStopsTheSwitchAndHudAndTheMainScreenAsksAgain() {
        Context c = TestKit.app();
        Prefs.setEulaOk(c, true);
        ServiceController<DramaAccessibilityService> a11y = Robolectric.buildService(DramaAccessibilityService.class).create();
        a11y.get().onServiceConnected();
        assertTrue(hudShown(a11y.get()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Prefs.masterOn(c));
        main.get().findViewById(R.id.rowAbout).performClick();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        assertEquals(Device.modelLine(), ((TextView) about.get().findViewById(R.id.tvDevice)).getText().toString());
        main.pause();
        about.get().findViewById(R.id.rowRevoke).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestKit.idle(0);
        assertFalse(Prefs.eulaOk(c));
        assertFalse(Prefs.masterOn(c));
        assertFalse(hudShown(a11y.get()));
        assertTrue(about.get().isFinishing());

        main.resume();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnConsentOk));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        a11y.destroy();
    }

    /** The HUD pill is among the service's overlay windows. */
    private static boolean hudShown(DramaAccessibilityService svc) {
        org.robolectric.shadows.ShadowWindowManagerImpl wm = org.robolectric.shadow.api.Shadow.extract(
                svc.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) if (v instanceof TextView && ((TextView) v).getText().toString().equals("待命")) return true;
        return false;
    }

    @Test public void theHelpPageNamesTheDetectedBrandsSection() {
        Prefs.setEulaOk(TestKit.app(), true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnHelpEntry).performClick();
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView hint = h.findViewById(R.id.tvVendorHint);
        assertEquals(Device.vendorHint(), hint.getText().toString());
        // the section the hint points to is on the page
        assertTrue(hint.getText().toString().contains("原生 Android"));
        assertNotNull(TestKit.find((View) hint.getParent(), "设置 → 应用 → 追剧助手 → 电池"));
    }
}
