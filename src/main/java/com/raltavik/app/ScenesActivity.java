package com.raltavik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 某个软件的场景列表：加、改、删场景，去框选，移出规则。 */
public class ScenesActivity extends Activity {

    private String pkg, label;
    private LinearLayout llScenes;
    private TextView tvEmpty;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_scenes);
        pkg = getIntent().getStringExtra("pkg");
        label = getIntent().getStringExtra("label");
        if (label == null) label = pkg;
        ((TextView) findViewById(R.id.tvScenesApp)).setText(label + " 的场景");
        llScenes = findViewById(R.id.llScenes);
        tvEmpty = findViewById(R.id.tvScenesEmpty);
        findViewById(R.id.btnAddScene).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { editScene(-1); }
        });
        findViewById(R.id.btnScenesPick).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { MainActivity.specifyPick(ScenesActivity.this, pkg, label); }
        });
        findViewById(R.id.btnScenesRemoveApp).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmRemove(); }
        });
        findViewById(R.id.btnScenesBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        llScenes.removeAllViews();
        List<Prefs.Scene> list = Prefs.scenes(this, pkg);
        tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        for (int i = 0; i < list.size(); i++) {
            Prefs.Scene s = list.get(i);
            View row = LayoutInflater.from(this).inflate(R.layout.item_scene, llScenes, false);
            ((TextView) row.findViewById(R.id.sceneName)).setText(s.name == null || s.name.isEmpty() ? "场景" : s.name);
            ((TextView) row.findViewById(R.id.sceneSub)).setText(
                    (s.kw == null || s.kw.isEmpty() ? "按词库判断" : "关键词「" + s.kw + "」")
                    + " · " + ("tap".equals(s.action) ? "点击" : "上滑")
                    + " · 竖屏" + (s.p != null ? "已框" : "未框") + " · 横屏" + (s.l != null ? "已框" : "未框"));
            final int index = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { editScene(index); }
            });
            llScenes.addView(row);
        }
    }

    /** 在 dialog_zone 里编辑场景 index（-1 = 新加一个） */
    private void editScene(final int index) {
        final List<Prefs.Scene> list = Prefs.scenes(this, pkg);
        final Prefs.Scene s = index >= 0 ? list.get(index) : new Prefs.Scene();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_zone);
        ((TextView) dialog.findViewById(R.id.tvZoneTitle)).setText(index >= 0 ? "编辑场景" : "新场景");
        for (int id : new int[]{R.id.tvZoneState, R.id.etZoneCode, R.id.btnZoneCopy, R.id.btnZoneImport,
                R.id.btnZonePick, R.id.btnZoneReset}) {
            dialog.findViewById(id).setVisibility(View.GONE);
        }
        final EditText etName = dialog.findViewById(R.id.etSceneName);
        final EditText etKw = dialog.findViewById(R.id.etSceneKw);
        final Switch swTap = dialog.findViewById(R.id.swTapAction);
        final EditText etP = dialog.findViewById(R.id.etZoneP);
        final EditText etL = dialog.findViewById(R.id.etZoneL);
        etName.setText(s.name);
        etKw.setText(s.kw);
        swTap.setChecked("tap".equals(s.action));
        etP.setText(s.p == null ? "" : Prefs.zoneText(s.p));
        etL.setText(s.l == null ? "" : Prefs.zoneText(s.l));
        View remove = dialog.findViewById(R.id.btnZoneRemove);
        if (index < 0) remove.setVisibility(View.GONE);
        else remove.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                list.remove(index);
                Prefs.setScenes(ScenesActivity.this, pkg, list);
                LogBus.i("已删除「" + label + "」的场景「" + s.name + "」");
                dialog.dismiss();
                refresh();
            }
        });
        dialog.findViewById(R.id.btnZoneClose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dialog.dismiss(); }
        });
        dialog.findViewById(R.id.btnZoneSave).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String tp = etP.getText().toString().trim(), tl = etL.getText().toString().trim();
                double[] p = tp.isEmpty() ? null : Prefs.parseZone(tp);
                double[] l = tl.isEmpty() ? null : Prefs.parseZone(tl);
                if ((!tp.isEmpty() && p == null) || (!tl.isEmpty() && l == null)) {
                    Toast.makeText(ScenesActivity.this, "格式看不懂：应该像 0.06,0.86,0.94,0.97 这样四个数",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if ((p != null && !Prefs.zoneInRange(p)) || (l != null && !Prefs.zoneInRange(l))) {
                    Toast.makeText(ScenesActivity.this, "坐标不对：四个数要在 0~1 之间，右边和下边要大于左边和上边",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                s.name = etName.getText().toString().trim();
                s.kw = etKw.getText().toString().trim();
                s.action = swTap.isChecked() ? "tap" : "swipe";
                s.p = p;
                s.l = l;
                if (index < 0) list.add(s);
                Prefs.setScenes(ScenesActivity.this, pkg, list);
                LogBus.i("已保存「" + label + "」的场景「" + s.name + "」");
                dialog.dismiss();
                refresh();
            }
        });
        dialog.show();
        Window w = dialog.getWindow();
        if (w != null) {
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90f);
            w.setAttributes(lp);
        }
    }

    private void confirmRemove() {
        new AlertDialog.Builder(this)
                .setTitle("把「" + label + "」移出规则？")
                .setMessage("移出后不再自动跳过它的广告，它的位置和场景也会一起删掉。")
                .setNegativeButton("留着", null)
                .setPositiveButton("移出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        Prefs.removeTarget(ScenesActivity.this, pkg);
                        LogBus.i("已把「" + label + "」移出规则");
                        finish();
                    }
                })
                .show();
    }
}
