package com.raltavik.app;

import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 识别主循环的一步：前台在范围内时读一帧、定性，是广告就上滑或点击跳过；
 * 倒计时就等，最多等「广告最长等多久」再动手。由无障碍服务的 ticker 调用。
 */
final class Engine {

    /** 同一广告页动过手之后这么久内不再动，免得一页划两次 */
    private static final long COOL_MS = 2500L;

    private final DramaAccessibilityService svc;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean busy;
    private boolean loadStarted, failShown;
    private String lastAct = "";
    /** 倒计时开始的时刻（elapsedRealtime），0 = 没在倒计时 */
    private long lockSince;
    private long actedAt;

    Engine(DramaAccessibilityService svc) { this.svc = svc; }

    void tick(final String pkg, String activityClass) {
        if (!Prefs.eulaOk(svc) || Prefs.paused(svc) || svc.isCalibrating()) return;
        if (!Prefs.masterOn(svc)) { svc.hud("总开关已关"); return; }
        if (!svc.inScope(pkg)) {
            lockSince = 0;
            svc.hud("待命");
            return;
        }
        if (!OcrRec.isReady()) {
            if (OcrRec.isFailed()) {
                if (!failShown) LogBus.w("识别引擎没加载上，自动跳过用不了");
                failShown = true;
                svc.hud("识别引擎没加载上");
            } else {
                load();
                svc.hud("识别引擎加载中");
            }
            return;
        }
        if (!CaptureService.isReady()) {
            svc.hud("录屏未授权");
            return;
        }
        // 换了界面：倒计时从头算
        String act = activityClass == null ? "" : activityClass;
        if (!act.equals(lastAct)) { lastAct = act; lockSince = 0; }
        if (busy) return;
        busy = true;
        worker.execute(new Runnable() {
            @Override public void run() {
                OcrProbe.Result r = null;
                try { r = OcrProbe.probeScenes(svc, pkg); } catch (Throwable t) { LogBus.e("识别出错：" + t); }
                final OcrProbe.Result res = r;
                main.post(new Runnable() {
                    @Override public void run() {
                        busy = false;
                        handle(res, pkg);
                    }
                });
            }
        });
    }

    private void load() {
        if (loadStarted) return;
        loadStarted = true;
        new Thread(new Runnable() {
            @Override public void run() { OcrRec.ensure(svc.getApplicationContext()); }
        }, "ocr-load").start();
    }

    private void handle(OcrProbe.Result r, String pkg) {
        if (r == null) { svc.hud("识别中"); return; }
        if (!r.ad && !r.preAd) { lockSince = 0; svc.hud("识别中"); return; }
        if (!Prefs.skipAdOn(svc)) { svc.hud("广告 · 自动跳过已关"); return; }
        if (r.preAd) { svc.hud("预告 · 广告快来了"); return; }
        long now = SystemClock.elapsedRealtime();
        if (r.locked) {
            if (lockSince == 0) lockSince = now;
            long waited = (now - lockSince) / 1000;
            if (waited < Prefs.maxAdSeconds(svc)) {
                svc.hud("倒计时 " + (r.seconds >= 0 ? r.seconds : waited) + "s");
                return;
            }
            LogBus.i("倒计时已等满 " + waited + " 秒，不再等了");
        }
        if (now - actedAt < COOL_MS) return;
        actedAt = now;
        lockSince = 0;
        act(r, pkg);
    }

    /** 场景的动作优先，没有就按软件的设置：tap 点识别区中间，其余上滑 */
    private void act(OcrProbe.Result r, String pkg) {
        String action = r.sceneAction != null && r.sceneAction.length() > 0 ? r.sceneAction : Prefs.action(svc, pkg);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) svc.getSystemService(android.content.Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(dm);
        int w = dm.widthPixels, h = dm.heightPixels;
        Path path = new Path();
        long dur;
        String did;
        if ("tap".equals(action)) {
            double[] z = r.sceneIndex >= 0 ? Prefs.sceneZone(svc, r.landscape, pkg, r.sceneIndex)
                    : OcrProbe.regions(svc, r.landscape, pkg)[0];
            path.moveTo((float) ((z[0] + z[2]) / 2 * w), (float) ((z[1] + z[3]) / 2 * h));
            dur = 60;
            did = "已点击";
        } else {
            float half = h * Prefs.swipePercent(svc) / 200f;
            path.moveTo(w / 2f, h / 2f + half);
            path.lineTo(w / 2f, h / 2f - half);
            dur = Prefs.swipeDurationMs(svc);
            did = "已上滑";
        }
        GestureDescription g = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, dur)).build();
        boolean ok = svc.dispatchGesture(g, null, null);
        LogBus.i((r.sceneName != null && r.sceneName.length() > 0 ? "场景「" + r.sceneName + "」" : "")
                + "广告页「" + r.text + "」→ " + (ok ? did : "手势没发出去"));
        svc.hud("广告 · " + did);
    }
}
