package com.raltavik.app;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 框选识别区：全屏浮层上一个框，从当前识别区开始，拖动移位、拖右下角改大小；
 * 确定后存为目标软件（指定过的优先，否则前台软件）当前方向的识别区。
 */
final class RegionPicker {

    private static RegionPicker cur;

    private final DramaAccessibilityService svc;
    private final WindowManager wm;
    private final FrameLayout root;
    private final View box;
    private final FrameLayout.LayoutParams bl;
    private final int w, h;
    private final boolean landscape;
    private final String target;

    static void show(DramaAccessibilityService svc) {
        forceClose();
        try {
            cur = new RegionPicker(svc);
        } catch (Throwable t) {
            LogBus.w("框选层打不开：" + t);
            svc.closeRegionPicker(false);
        }
    }

    /** 直接收起，不保存、不回调 */
    static void forceClose() {
        RegionPicker p = cur;
        cur = null;
        if (p != null) p.remove();
    }

    private RegionPicker(final DramaAccessibilityService svc) {
        this.svc = svc;
        wm = (WindowManager) svc.getSystemService(android.content.Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        w = dm.widthPixels; h = dm.heightPixels;
        landscape = w > h;
        String pending = Prefs.pendingZonePkg(svc), front = Prefs.foreground(svc);
        // 前台是另一个目标软件时框给它，不框给早先指定的那个
        target = pending.length() > 0 && (front.equals(pending) || !Prefs.targets(svc).contains(front)) ? pending : front;
        double[] z = OcrProbe.regions(svc, landscape, target)[0];
        float d = svc.getResources().getDisplayMetrics().density;

        root = new FrameLayout(svc);
        root.setBackgroundColor(0x66000000);
        box = new View(svc);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0x332563EB);
        frame.setStroke((int) (2 * d), 0xFF60A5FA);
        box.setBackground(frame);
        bl = new FrameLayout.LayoutParams((int) ((z[2] - z[0]) * w), (int) ((z[3] - z[1]) * h));
        bl.gravity = Gravity.TOP | Gravity.LEFT;
        bl.leftMargin = (int) (z[0] * w);
        bl.topMargin = (int) (z[1] * h);
        root.addView(box, bl);
        final int corner = (int) (32 * d);
        box.setOnTouchListener(new View.OnTouchListener() {
            float lx, ly;
            boolean resize;
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    lx = e.getRawX(); ly = e.getRawY();
                    resize = e.getX() > bl.width - corner && e.getY() > bl.height - corner;
                } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    int dx = (int) (e.getRawX() - lx), dy = (int) (e.getRawY() - ly);
                    lx = e.getRawX(); ly = e.getRawY();
                    if (resize) {
                        bl.width = Math.max(corner, Math.min(w - bl.leftMargin, bl.width + dx));
                        bl.height = Math.max(corner / 2, Math.min(h - bl.topMargin, bl.height + dy));
                    } else {
                        bl.leftMargin = Math.max(0, Math.min(w - bl.width, bl.leftMargin + dx));
                        bl.topMargin = Math.max(0, Math.min(h - bl.height, bl.topMargin + dy));
                    }
                    box.setLayoutParams(bl);
                }
                return true;
            }
        });

        LinearLayout bar = new LinearLayout(svc);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView tip = new TextView(svc);
        tip.setText("把框拖到提示字上，拖右下角改大小（" + (landscape ? "横屏" : "竖屏") + "）");
        tip.setTextColor(Color.WHITE);
        bar.addView(tip);
        LinearLayout btns = new LinearLayout(svc);
        Button ok = new Button(svc);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirm(); }
        });
        Button cancel = new Button(svc);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { forceClose(); svc.closeRegionPicker(false); }
        });
        btns.addView(cancel);
        btns.addView(ok);
        bar.addView(btns);
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        root.addView(bar, barLp);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        wm.addView(root, lp);
    }

    /** 存成比例坐标，走识别读的同一份位置 */
    private void confirm() {
        double[] z = {bl.leftMargin / (double) w, bl.topMargin / (double) h,
                (bl.leftMargin + bl.width) / (double) w, (bl.topMargin + bl.height) / (double) h};
        int r = target.isEmpty() ? 1 : Prefs.setZoneByText(svc, landscape, target, Prefs.zoneText(z));
        forceClose();
        if (r != 0) {
            LogBus.w("框选没存上：" + (target.isEmpty() ? "不知道是哪个软件" : "坐标不对"));
            svc.closeRegionPicker(false);
            return;
        }
        LogBus.i("已框选「" + svc.labelOf(target) + "」的" + (landscape ? "横屏" : "竖屏") + "识别区：" + Prefs.zoneText(z));
        svc.closeRegionPicker(true);
    }

    private void remove() {
        try { wm.removeView(root); } catch (Throwable ignored) {}
    }
}
