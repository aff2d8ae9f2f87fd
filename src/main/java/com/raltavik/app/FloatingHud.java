package com.raltavik.app;

import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 悬浮窗：贴在屏幕边上的小药丸，显示当前状态。
 * 可拖动，松手贴回最近的左右边；双击打开框选，长按暂停 / 继续。
 */
final class FloatingHud {

    private final DramaAccessibilityService svc;
    private final WindowManager wm;
    private final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    private TextView view;
    private boolean shown, dragging;
    private String text = "待命";
    private float downX, downY;
    private int startX, startY;

    FloatingHud(DramaAccessibilityService svc) {
        this.svc = svc;
        this.wm = (WindowManager) svc.getSystemService(android.content.Context.WINDOW_SERVICE);
        lp.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
    }

    /** 没同意协议不显示（撤回同意后悬浮窗立即停用） */
    void show() {
        if (shown || !Prefs.eulaOk(svc)) return;
        if (view == null) build();
        DisplayMetrics dm = screen();
        lp.x = dm.widthPixels;
        lp.y = dm.heightPixels / 3;
        try {
            wm.addView(view, lp);
            shown = true;
            rehome();
        } catch (Throwable t) {
            LogBus.w("悬浮窗加不上：" + t);
        }
    }

    void hide() {
        if (!shown) return;
        shown = false;
        try { wm.removeView(view); } catch (Throwable ignored) {}
    }

    boolean isShown() { return shown; }

    void setText(String t) {
        if (t == null || t.equals(text)) return;
        text = t;
        if (view != null) view.setText(t);
    }

    /** 贴回当前屏幕最近的左边或右边，上下不出屏 */
    void rehome() {
        if (!shown) return;
        DisplayMetrics dm = screen();
        int vw = Math.max(view.getWidth(), view.getMeasuredWidth());
        int vh = Math.max(view.getHeight(), view.getMeasuredHeight());
        lp.x = lp.x + vw / 2 < dm.widthPixels / 2 ? 0 : Math.max(0, dm.widthPixels - vw);
        lp.y = Math.max(0, Math.min(lp.y, dm.heightPixels - vh));
        try { wm.updateViewLayout(view, lp); } catch (Throwable ignored) {}
    }

    private DisplayMetrics screen() {
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    private void build() {
        float d = svc.getResources().getDisplayMetrics().density;
        view = new TextView(svc);
        view.setText(text);
        view.setTextSize(12);
        view.setTextColor(0xFFFFFFFF);
        view.setPadding((int) (12 * d), (int) (7 * d), (int) (12 * d), (int) (7 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xD9111827);
        bg.setCornerRadius(18 * d);
        view.setBackground(bg);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final GestureDetector gd = new GestureDetector(svc, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onDoubleTap(MotionEvent e) { svc.openRegionPicker(); return true; }
            @Override public void onLongPress(MotionEvent e) { if (!dragging) svc.togglePause(); }
        });
        final int slop = (int) (8 * d);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dragging = false;
                        downX = e.getRawX(); downY = e.getRawY();
                        startX = lp.x; startY = lp.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                        if (!dragging && Math.abs(dx) + Math.abs(dy) > slop) dragging = true;
                        if (dragging) {
                            lp.x = startX + (int) dx; lp.y = startY + (int) dy;
                            try { wm.updateViewLayout(view, lp); } catch (Throwable ignored) {}
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) rehome();
                        break;
                }
                // 拖动中不再交给手势识别，免得算成长按
                if (dragging) {
                    MotionEvent c = MotionEvent.obtain(e);
                    c.setAction(MotionEvent.ACTION_CANCEL);
                    gd.onTouchEvent(c);
                    c.recycle();
                    return true;
                }
                return gd.onTouchEvent(e);
            }
        });
    }
}
