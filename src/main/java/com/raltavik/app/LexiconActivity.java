/*
 * Lets the user edit twelve keyword lists, six categories for portrait and six for landscape, and
 * move collected candidate words into one of them. onCreate binds the edit boxes by category
 * index, loads their text from Prefs and builds one checkbox per stored candidate; the buttons
 * then save, reset, clear or merge. The category index is shared: position i in both arrays, in
 * Prefs.kw/setKw and in the dialog's choice all mean the same category, so the id arrays and the
 * label list must stay in the same order.
 */
package com.raltavik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 词库编辑页：竖屏、横屏各六类判页关键词（动作词/内容词/等待词…），
 * 以及候选词的勾选与加入。
 */
public class LexiconActivity extends Activity {

    /**
     * Slot i holds the portrait box for category i; onCreate fills every slot before fillWords or
     * save reads them.
     */
    private final EditText[] kwPortrait = new EditText[6];
    private final EditText[] kwLandscape = new EditText[6];
    /** 候选词的复选框，每条一个。加入前从这里挑要留下的。 */
    private final List<CheckBox> candBoxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lexicon);

        // This order (action, content, wait, page, ad, pre) defines the category index and must
        // match idsL and the labels in addCandidates.
        int[] idsP = {R.id.etPAction, R.id.etPContent, R.id.etPWait,
                R.id.etPPage, R.id.etPAd, R.id.etPPre};
        int[] idsL = {R.id.etLAction, R.id.etLContent, R.id.etLWait,
                R.id.etLPage, R.id.etLAd, R.id.etLPre};
        for (int i = 0; i < idsP.length; i++) {
            kwPortrait[i] = findViewById(idsP[i]);
            kwLandscape[i] = findViewById(idsL[i]);
        }
        // Both calls come after the loop because fillWords writes into every bound box.
        fillWords();
        refreshCandidates();

        findViewById(R.id.btnAddCand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCandidates();
            }
        });
        findViewById(R.id.btnClearCand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is rebuilt so checkboxes for the cleared words disappear and candBoxes
                // no longer holds them.
                Prefs.clearCandidates(LexiconActivity.this);
                refreshCandidates();
                Toast.makeText(LexiconActivity.this, "候选词已清空", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                Toast.makeText(LexiconActivity.this, "词库已保存", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        findViewById(R.id.btnResetKw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Afterwards the boxes are only refilled from Prefs; nothing typed in them is
                // written until Save is pressed.
                Prefs.resetKeywords(LexiconActivity.this);
                fillWords();
                Toast.makeText(LexiconActivity.this, "已恢复默认词库，点保存后生效", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void fillWords() {
        fillWords(kwPortrait, false);
        fillWords(kwLandscape, true);
    }

    /**
     * 刷新候选词列表，每条一个勾选框。
     */
    private void refreshCandidates() {
        TextView tv = findViewById(R.id.tvCandidates);
        LinearLayout box = findViewById(R.id.llCandidates);
        // If the layout lacks either view, this returns before clearing, so candBoxes keeps
        // whatever it held.
        if (tv == null || box == null) return;
        // Clearing the views and candBoxes together keeps each entry in candBoxes matched to a
        // visible row.
        box.removeAllViews();
        candBoxes.clear();
        String[] words = Prefs.candidates(this);
        if (words.length == 0) {
            tv.setText("还没有候选词。识别到像广告提示、但词库没认出来的那一条，会自动记在这里。");
            return;
        }
        tv.setText("攒到 " + words.length + " 条。勾选要留下的，再点下面的「加入勾选的」。");
        float density = getResources().getDisplayMetrics().density;
        for (String w : words) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // 6 dp converted to pixels: at density 2.0 this gives 12 px of top and bottom padding.
            int pad = (int) (6 * density);
            row.setPadding(0, pad, 0, pad);
            CheckBox cb = new CheckBox(this);
            cb.setText(w);
            cb.setTextSize(12);
            cb.setTextColor(getResources().getColor(R.color.text));
            // Zero width with weight 1 lets the checkbox take the row's full width.
            row.addView(cb, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            box.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            candBoxes.add(cb);
        }
    }

    /** 把勾选的候选词加入某一类，先让用户选类别。 */
    private void addCandidates() {
        final String[] picked = pickedCandidates();
        // With nothing ticked, no dialog is shown and nothing is merged.
        if (picked.length == 0) {
            Toast.makeText(this, "先勾上要留下的那几条", Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] labels = {
                "动作词（上滑/滑动…）", "内容词（继续观看…）", "等待词（倒计时/秒后…）",
                "页面词（选集/金币/任务…）", "广告词（广告/跳过…）", "预告词（即将播放广告…）"};
        new AlertDialog.Builder(this)
                .setTitle("把勾选的 " + picked.length + " 条加进")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Prefs.mergeCandidateWords(LexiconActivity.this, picked, which);
                        // fillWords reloads every box from Prefs, replacing text typed but not yet
                        // saved; refreshCandidates then rebuilds the checkboxes from the stored
                        // candidates.
                        fillWords();
                        refreshCandidates();
                        LogBus.i("候选词已加入「" + labels[which] + "」" + picked.length + " 条");
                        Toast.makeText(LexiconActivity.this, "已加入词库并生效", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Collects the text of ticked boxes in list order; returns an empty array when none is ticked.
     */
    private String[] pickedCandidates() {
        List<String> out = new ArrayList<>();
        for (CheckBox cb : candBoxes) {
            if (cb.isChecked()) out.add(cb.getText().toString());
        }
        return out.toArray(new String[0]);
    }

    /**
     * Box i gets category i of the chosen orientation, joined into one editable line.
     */
    private void fillWords(EditText[] boxes, boolean landscape) {
        for (int i = 0; i < boxes.length; i++) {
            boxes[i].setText(join(Prefs.kw(this, landscape, i)));
        }
    }

    /**
     * Each box is split with Prefs.splitWords and stored under the same orientation and index it
     * was loaded from; both arrays have six entries, so one loop covers both.
     */
    private void save() {
        for (int i = 0; i < kwPortrait.length; i++) {
            Prefs.setKw(this, false, i, Prefs.splitWords(kwPortrait[i].getText().toString()));
            Prefs.setKw(this, true, i, Prefs.splitWords(kwLandscape[i].getText().toString()));
        }
        LogBus.i("词库已保存");
    }

    /**
     * Puts the ideographic comma only between words: {"广告","跳过"} gives "广告、跳过", and an empty array
     * gives an empty string.
     */
    private static String join(String[] a) {
        StringBuilder sb = new StringBuilder();
        for (String s : a) {
            if (sb.length() > 0) sb.append('、');
            sb.append(s);
        }
        return sb.toString();
    }
}
