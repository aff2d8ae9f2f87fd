package com.raltavik.app;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, consent, and the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test public void firstStartAsksConsentOpensTheLegalPagesAndAgreeingShowsTheGuide() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.svStatus).getVisibility());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.rowDialogPrivacy).performClick();
        Intent legal = shadowOf(a).getNextStartedActivity();
        LegalActivity l = Robolectric.buildActivity(LegalActivity.class, legal).setup().get();
        assertEquals("隐私政策", ((TextView) l.findViewById(R.id.tvLegalTitle)).getText().toString());

        d.findViewById(R.id.btnConsentOk).performClick();
        assertTrue(Prefs.eulaOk(a));
        assertFalse(d.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.eulaCard).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardGuide).getVisibility());
        assertTrue(a.findViewById(R.id.swMaster).isEnabled());
    }

    @Test public void disagreeingKeepsTheMasterSwitchOff() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConsentNo).performClick();
        assertFalse(Prefs.eulaOk(a));
        Switch master = a.findViewById(R.id.swMaster);
        assertFalse(master.isChecked());
        assertFalse(master.isEnabled());
        assertFalse(Prefs.masterOn(a));
        assertEquals("先同意两份协议", ((TextView) a.findViewById(R.id.tvMainTitle)).getText().toString());
    }

    @Test public void settingsSwitchesLogClearingAndGestureAreStoredWithinTheirBounds() {
        Prefs.setEulaOk(TestKit.app(), true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.tabSettings).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.svSettings).getVisibility());
        ((Switch) a.findViewById(R.id.swSkip)).setChecked(false);
        ((Switch) a.findViewById(R.id.swHud)).setChecked(false);
        ((Switch) a.findViewById(R.id.swVerbose)).setChecked(true);
        ((Switch) a.findViewById(R.id.swMaster)).setChecked(false);
        assertFalse(Prefs.skipAdOn(a));
        assertFalse(Prefs.hudOn(a));
        assertTrue(Prefs.verboseLog(a) && LogBus.isVerbose());
        assertFalse(Prefs.masterOn(a));
        assertEquals("总开关已关闭", ((TextView) a.findViewById(R.id.tvMainTitle)).getText().toString());
        LogBus.i("一行记录");
        TestKit.idle(300);
        a.findViewById(R.id.btnClearLog).performClick();
        assertEquals("", ((TextView) a.findViewById(R.id.tvLogCount)).getText().toString());

        EditText percent = a.findViewById(R.id.etPercent);
        EditText duration = a.findViewById(R.id.etDuration);
        percent.setText("200");
        duration.setText("10");
        ((EditText) a.findViewById(R.id.etMaxAd)).setText("abc");
        a.findViewById(R.id.btnSaveGesture).performClick();
        assertEquals(90, Prefs.swipePercent(a));
        assertEquals(80, Prefs.swipeDurationMs(a));
        assertEquals(150, Prefs.maxAdSeconds(a));
        assertEquals("90", percent.getText().toString());
        LogBus.setVerbose(false);
    }
}
