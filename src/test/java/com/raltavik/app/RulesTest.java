package com.raltavik.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules tab: target apps, common mode and its zone dialog, the zones backup; the lexicon. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before public void consent() { Prefs.setEulaOk(TestKit.app(), true); }

    private static OcrProbe.Result classify(String text) {
        OcrProbe.Result r = new OcrProbe.Result();
        r.text = text;
        OcrProbe.classify(r, TestKit.app());
        return r;
    }

    private static void set(Dialog d, int id, String text) { ((EditText) d.findViewById(id)).setText(text); }

    @Test public void checkedTargetAppsAreStoredWithASeededZone() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.drama.app";
        ri.activityInfo.name = "com.drama.app.Main";
        ri.nonLocalizedLabel = "好看短剧";
        shadowOf(TestKit.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        TargetAppsActivity t = Robolectric.buildActivity(TargetAppsActivity.class).setup().get();
        ((EditText) t.findViewById(R.id.etSearch)).setText("短剧");
        ListView list = t.findViewById(R.id.listApps);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Arrays.asList("com.drama.app"), Arrays.asList(Prefs.targets(t).toArray()));
        assertArrayEquals(OcrProbe.REGIONS_PORTRAIT[0], Prefs.zone(t, false, "com.drama.app"), 1e-4);
    }

    @Test public void commonZoneDialogSavesChecksCopiesAndImports() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) a.findViewById(R.id.cbCommon)).setChecked(true);
        a.findViewById(R.id.btnCommonEdit).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        set(d, R.id.etZoneP, "0.1,0.8,0.9,0.95");
        set(d, R.id.etZoneL, "0.05,0.1,0.6,0.2");
        d.findViewById(R.id.btnZoneSave).performClick();
        assertEquals("已保存，下次识别就用这个位置", ShadowToast.getTextOfLatestToast());
        // common mode: an app with no zone of its own reads the common one
        assertArrayEquals(new double[]{0.1, 0.8, 0.9, 0.95}, Prefs.zone(a, false, "com.any.app"), 1e-9);

        set(d, R.id.etZoneP, "abc");
        d.findViewById(R.id.btnZoneSave).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("格式看不懂"));
        set(d, R.id.etZoneP, "0.5,0.5,0.4,0.9");
        d.findViewById(R.id.btnZoneSave).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("坐标不对"));

        d.findViewById(R.id.btnZoneCopy).performClick();
        EditText code = d.findViewById(R.id.etZoneCode);
        assertEquals("P:0.1,0.8,0.9,0.95;L:0.05,0.1,0.6,0.2", code.getText().toString());
        d.findViewById(R.id.btnZoneReset).performClick();
        assertNull(Prefs.zone(a, true, "__common__"));
        d.findViewById(R.id.btnZoneImport).performClick();
        assertArrayEquals(new double[]{0.05, 0.1, 0.6, 0.2}, Prefs.zone(a, true, "__common__"), 1e-9);
        code.setText("P:0.1,0.8");
        d.findViewById(R.id.btnZoneImport).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("这串内容看不懂"));
    }

    @Test public void zonesBackupExportsFramedZonesAndImportsThemBack() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Prefs.setZoneByText(a, false, "com.x", "0.1,0.2,0.3,0.4");
        Prefs.seedZone(a, "com.y");
        a.findViewById(R.id.btnExportZones).performClick();
        EditText box = a.findViewById(R.id.etZoneBackup);
        String pack = box.getText().toString();
        assertTrue(pack, pack.endsWith("\ncom.x=P:0.1,0.2,0.3,0.4"));
        assertFalse(pack.contains("com.y"));

        Prefs.clearZoneAll(a, "com.x");
        a.findViewById(R.id.btnImportZones).performClick();
        assertEquals("已导入 1 个软件的位置", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new double[]{0.1, 0.2, 0.3, 0.4}, Prefs.zone(a, false, "com.x"), 1e-9);
        box.setText("com.x=P:0.1,0.2,0.3,0.4");
        a.findViewById(R.id.btnImportZones).performClick();
        assertEquals("这不是本应用的备份串，请整段复制过来", ShadowToast.getTextOfLatestToast());
    }

    @Test public void lexiconEditsResetAndCandidatesDecideWhatIsAnAd() {
        LexiconActivity l = Robolectric.buildActivity(LexiconActivity.class).setup().get();
        EditText ad = l.findViewById(R.id.etPAd);
        String defaults = ad.getText().toString();
        ad.setText(defaults + "、好戏开场");
        l.findViewById(R.id.btnSave).performClick();
        assertTrue(classify("好戏开场了").ad);
        // a swipe word alone is no ad; with a content word it is
        assertFalse(classify("上滑").ad);
        assertTrue(classify("上滑继续观看").canSwipe);

        // a read that hits no word is offered as a candidate and can be added to 广告词
        assertFalse(classify("今晚八点/九点见").ad);
        l = Robolectric.buildActivity(LexiconActivity.class).setup().get();
        ViewGroup cands = l.findViewById(R.id.llCandidates);
        CheckBox cb = (CheckBox) ((ViewGroup) cands.getChildAt(0)).getChildAt(0);
        assertEquals("今晚八点/九点见", cb.getText().toString());
        cb.setChecked(true);
        l.findViewById(R.id.btnAddCand).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertTrue(classify("今晚八点/九点见").ad);
        assertEquals(0, Prefs.candidates(l).length);
        assertTrue(((TextView) l.findViewById(R.id.etLAd)).getText().toString().endsWith("今晚八点/九点见"));

        l.findViewById(R.id.btnResetKw).performClick();
        assertEquals(defaults, ((EditText) l.findViewById(R.id.etPAd)).getText().toString());
        assertFalse(classify("好戏开场了").ad);
    }
}
