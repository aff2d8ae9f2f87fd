/*
 * Runs an accessibility service that tracks which app is in the foreground and drives a repeating
 * main-thread loop, which hands that package and its latest window class to Engine.tick.
 * Accessibility events update lastPkg and lastActivity. When events go quiet, or the foreground is
 * out of scope, the loop asks the window list directly instead. A screen-state receiver stops the
 * loop on screen off and restarts it 300ms after screen on or unlock. The floating HUD is hidden
 * while the screen is off, the device is locked or a region is being picked, and restored
 * afterwards.
 */
package com.raltavik.app;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DramaAccessibilityService extends AccessibilityService {

    /**
     * Set in onServiceConnected and cleared in onDestroy, so get() returns null before the service
     * connects or after it is torn down.
     */
    private static volatile DramaAccessibilityService instance;

    public static DramaAccessibilityService get() { return instance; }

    /** 当前前台包名（由无障碍事件持续追踪）。 */
    public String getForegroundPackage() { return lastPkg; }

    /** 当前前台的应用名称（缓存，不反复查询系统）。 */
    public String getForegroundLabel() { return labelOf(lastPkg); }

    /** 包名 → 应用友好名（查不到就回包名），带缓存。 */
    public String labelOf(String pkg) {
        // Null or empty input returns "" without touching the cache.
        if (pkg == null || pkg.isEmpty()) return "";
        String cached = labelCache.get(pkg);
        if (cached != null) return cached;
        String name = pkg;
        try {
            PackageManager pm = getPackageManager();
            // If the package is not installed or has no label, the lookup throws or yields nothing
            // and name stays as the package name.
            android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            CharSequence cs = pm.getApplicationLabel(ai);
            if (cs != null && cs.length() > 0) name = cs.toString();
        } catch (Throwable ignored) {
            // 查不到就回退显示包名
        }
        // Labels longer than 16 characters keep their first 16 plus "…", e.g. a 20-character name
        // becomes 17 characters. The shortened form is what gets cached, so hits and misses return
        // the same text.
        if (name.length() > 16) name = name.substring(0, 16) + "…";
        labelCache.put(pkg, name);
        return name;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Entries are never removed, so a label is looked up at most once per service instance.
     */
    private final Map<String, String> labelCache = new HashMap<>();
    private Engine engine;
    private FloatingHud hud;
    /**
     * Starts as "", which inScope treats as out of scope, so the first loops run at the slower
     * out-of-scope pace.
     */
    private String lastPkg = "";
    /** 前台窗口最近一次的界面类名及其所属包。 */
    private String lastActivity = "";
    /**
     * Kept next to lastActivity so a class name seen for an earlier app is not paired with a later
     * foreground package.
     */
    private String lastActivityPkg = "";

    /** 主循环。目标在前台时由无障碍事件"叫醒"它按 burst 节奏跑。 */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting itself, so while the screen is off the loop stays dead
            // until the screen receiver, onServiceConnected or an in-scope event posts it again.
            if (screenOff) return; // 息屏彻底睡眠：不抓帧、不跑识别、不调度
            try {
                if (engine != null) {
                    // 事件流静默超过 15s 或前台不在识别范围内时，定期向系统要一次前台：
                    //  · 前台在范围内 → 3s/次；
                    //  · 前台不在范围内 → 2s/次。
                    long nowEv = SystemClock.elapsedRealtime();
                    // Example: the last event was 20s ago and the app is in scope, so lazy is true
                    // and the window list is queried at most every 3s. If the app is out of scope,
                    // it is queried every 2s regardless of event flow.
                    boolean lazy = (nowEv - lastEventAt > EVENT_SILENT_MS) || !inScope(lastPkg);
                    if (lazy && (nowEv - lastFocusCheckAt
                            >= (inScope(lastPkg) ? FOCUS_CHECK_MS : OUT_OF_SCOPE_CHECK_MS))) {
                        lastFocusCheckAt = nowEv;
                        String f = focusedPkg();
                        // A polled package is ignored when it is noisy or unchanged. Polling does
                        // not update focusedPkgLast, so a later event for the same package still
                        // counts as a change.
                        if (f != null && f.length() > 0 && !isNoisy(f) && !f.equals(lastPkg)) {
                            lastPkg = f;
                            Prefs.setForeground(DramaAccessibilityService.this, f);
                            LogBus.d("前台已切换（轮询）：" + labelOf(f));
                        }
                    }
                    // HUD 自愈：悬浮窗应显示却没显示时补一次，节流到 2s/次
                    if (nowEv - lastHudCheckAt >= HUD_CHECK_MS) {
                        lastHudCheckAt = nowEv;
                        // Only re-shows the HUD: hiding it for lock, picking or a turned-off
                        // setting is left to refreshHud and the screen receiver.
                        if (!screenOff && !calibrating && hud != null && !hud.isShown()
                                && Prefs.hudOn(DramaAccessibilityService.this)
                                && !isLockedNow()) {
                            hud.show();
                        }
                    }
                    // 界面类名只在与前台同包时才交给 Engine
                    String act = lastPkg.equals(lastActivityPkg) ? lastActivity : "";
                    engine.tick(lastPkg, act);
                }
            } catch (Throwable t) {
                LogBus.e("轮询出错：" + t); // 单轮异常不能让循环断
            }
            // Reposted after every run, including one that threw, with the delay picked from the
            // current switches and scope.
            handler.postDelayed(this, nextInterval());
        }
    };

    @Override
    protected void onServiceConnected() {
        CrashLog.install(this); // 装好崩溃兜底
        super.onServiceConnected();
        instance = this;
        LogBus.setVerbose(Prefs.verboseLog(this));
        // Reuses the existing engine and HUD when the service reconnects in the same instance.
        if (engine == null) engine = new Engine(this);
        if (hud == null) hud = new FloatingHud(this);
        if (Prefs.hudOn(this) && !screenOff) hud.show();
        logConnect();
        CaptureService.clearA11yNotice();
        watchScreen();
        // Removing before posting keeps a single chain alive; without it, each reconnect would add
        // another self-reposting loop.
        handler.removeCallbacks(ticker);
        if (!screenOff) handler.postDelayed(ticker, 300L);
    }

    /** 屏幕状态广播监听：息屏全停、亮屏回归。 */
    private boolean screenRxOn;
    /**
     * Registered once by watchScreen; screenRxOn guards against double registration and against
     * unregistering one that was never registered.
     */
    private final BroadcastReceiver screenRx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent in) {
            String act = in == null ? null : in.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(act)) {
                screenOff = true;
                // 息屏：框选预览立刻关掉，别在黑屏上飘
                RegionPicker.forceClose();
                calibrating = false;
                if (hud != null) hud.hide();
                handler.removeCallbacks(ticker);
                LogBus.d("屏幕已关：识别全部暂停（不抓帧、不识别），亮屏后自动接上");
            } else if (Intent.ACTION_SCREEN_ON.equals(act) || Intent.ACTION_USER_PRESENT.equals(act)) {
                // SCREEN_ON while already on is dropped as a duplicate. USER_PRESENT always
                // proceeds, because only unlock restores the HUD; after plain SCREEN_ON, the HUD
                // comes back later through the loop's self-heal check.
                if (!screenOff && !Intent.ACTION_USER_PRESENT.equals(act)) return; // 去重
                screenOff = false;
                RegionPicker.forceClose();
                calibrating = false;
                if (Intent.ACTION_USER_PRESENT.equals(act)) restoreHudSoon(0);
                handler.removeCallbacks(ticker);
                // 亮屏后稍等一会儿再开工
                handler.postDelayed(ticker, 300L);
                LogBus.d("屏幕已亮：识别接回来了");
            }
        }
    };
    private volatile boolean screenOff;
    /** 最近一次收到无障碍事件的时刻——很久没给消息（全屏播放等）就主动问一次前台。 */
    private long lastEventAt;
    private long lastFocusCheckAt;
    /** HUD 自愈节流时间戳。 */
    private long lastHudCheckAt;
    private static final long HUD_CHECK_MS = 2000L;
    /** 多久没收到事件就算事件流静默。 */
    private static final long EVENT_SILENT_MS = 15000L;
    /** 前台在识别范围内时的前台守望间隔。 */
    private static final long FOCUS_CHECK_MS = 3000L;
    /** 前台不在识别范围内时的守望间隔。 */
    private static final long OUT_OF_SCOPE_CHECK_MS = 2000L;

    private void watchScreen() {
        if (screenRxOn) return;
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_OFF);
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenRx, f);
            screenRxOn = true;
            // Seeds screenOff from PowerManager, since the broadcasts only report later changes.
            screenOff = !isScreenOnNow();
        } catch (Throwable t) {
            // 注册不上就当亮屏处理，至少前台能跑
            LogBus.w("屏幕状态监听起不来（" + t + "），仍按亮屏处理");
            screenOff = false;
        }
    }

    private boolean isScreenOnNow() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A missing PowerManager, or a failure to get one, counts as screen on so the loop is
            // not blocked.
            return pm == null || pm.isInteractive();
        } catch (Throwable t) { return true; }
    }

    public boolean isScreenOn() { return !screenOff; }

    private boolean rapidWarned;

    private void logConnect() {
        try {
            // cr[0] is used as the cumulative connect count and cr[1] as the gap since the
            // previous connect; a gap of 0 means there is no earlier connect to measure against.
            long[] cr = Session.a11yConnected(this);
            int inProc = Session.runConnects();
            long gap = cr[1];
            if (inProc <= 1 && gap == 0) {
                LogBus.i("无障碍服务已连接");
                return;
            }
            LogBus.d("无障碍服务重新连接（本次进程第 " + inProc + " 次，累计 "
                    + cr[0] + " 次" + (gap > 0 ? "，距上次 " + Session.gapText(gap) : "")
                    + "）");
            // 两次连接隔得很短（2 分钟内）又断开，说明系统在反复结束本应用，只提醒一次
            if (gap > 0 && gap < 120_000L && cr[0] > 1 && !rapidWarned) {
                rapidWarned = true;
                LogBus.w("无障碍服务" + Session.gapText(gap) + "前刚连过一次又断开了："
                        + "系统在反复结束本应用（" + Device.label() + "锁屏、横屏全屏时最容易发生，"
                        + "按帮助页把后台限制放开、并在最近任务里锁一下卡片，能明显减少）");
            }
        } catch (Throwable t) {
            LogBus.e("记录服务连接失败：" + t);
        }
    }

    /** 横竖屏一切换：把悬浮窗重新贴到新尺寸的边上。 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 给系统一点时间把窗口新尺寸落定再重贴
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (hud != null && hud.isShown()) {
                    hud.rehome();
                    LogBus.d("切到" + (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE ? "横屏" : "竖屏") + "，浮窗已重新贴回");
                }
            }
        }, 350);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        // Stamped before the package check, so even events without a package keep the stream from
        // counting as silent.
        lastEventAt = SystemClock.elapsedRealtime();
        CharSequence pkg = event.getPackageName();
        if (pkg == null) return;
        String pkgStr = pkg.toString();
        // 本应用自己的窗口：只有界面在场或是本应用的 Activity 时才记为前台
        if (pkgStr.equals(getPackageName())) {
            // 只看窗口状态变化事件
            if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
            CharSequence cls = event.getClassName();
            String c = cls == null ? "" : cls.toString();
            // Counts windows whose class starts with this app's package plus "." and contains
            // "Activity", e.g. "<package>.MainActivity". Other own-package windows, such as the
            // HUD overlay, never become the foreground.
            boolean self = c.startsWith(getPackageName() + ".") && c.contains("Activity");
            if (DramaApp.onScreen() || self) lastPkg = pkgStr;
            return;
        }
        // 系统栏、权限页、安全中心等噪声宿主不算前台
        if (isNoisy(pkgStr)) return;
        // 记住前台窗口的具体界面（Activity 类名），交给 Engine 使用
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence cls = event.getClassName();
            // The class is recorded only on window-state changes, since other event types report
            // view classes rather than the screen's class.
            if (cls != null) { lastActivity = cls.toString(); lastActivityPkg = pkgStr; }
        }
        // 记住前台是谁
        lastPkg = pkgStr;
        // focusedPkgLast makes the preference write and rescheduling happen only when the package
        // actually changes, not on every event.
        if (pkgStr != null && pkgStr.length() > 0 && !pkgStr.equals(focusedPkgLast)) {
            focusedPkgLast = pkgStr;
            Prefs.setForeground(this, pkgStr);
            // 切到识别范围内的应用：立刻重排主循环
            if (inScope(pkgStr)) {
                // Restarts at 300ms so the fast in-scope pace begins at once instead of after up
                // to 8s of idle delay.
                handler.removeCallbacks(ticker);
                if (!screenOff) handler.postDelayed(ticker, 300L);
            }
        }
    }

    private String focusedPkgLast = "";

    /** 该包名是否在识别范围内（宽松模式下所有应用都算）。 */
    boolean inScope(String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        try {
            // Loose mode puts every non-empty package in scope; a preference read failure counts
            // as out of scope.
            return Prefs.looseMode(this) || Prefs.targets(this).contains(pkg);
        } catch (Throwable t) { return false; }
    }

    /** 主动问系统：当前获得焦点的应用窗口是哪个包（用于事件静默时补一刀，全屏等失联场景兜底）。 */
    private String focusedPkg() {
        try {
            // Only the focused window of application type counts, so system, overlay and
            // input-method windows are skipped. Each root node is recycled once its package has
            // been read.
            List<AccessibilityWindowInfo> ws = getWindows();
            if (ws == null) return null;
            for (AccessibilityWindowInfo w : ws) {
                if (w == null || !w.isFocused()) continue;
                if (w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
                AccessibilityNodeInfo root = w.getRoot();
                if (root == null) continue;
                CharSequence p = root.getPackageName();
                try { root.recycle(); } catch (Throwable ignored) {}
                if (p != null && p.length() > 0) return p.toString();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** 总开关关闭或已暂停时的慢巡间隔。 */
    private static final long IDLE_TICK_MS = 8000L;

    /**
     * Worked values: switch off or paused gives 8000ms, in scope gives 300ms, anything else gives
     * 2000ms. A preference read failure falls back to 300ms.
     */
    private long nextInterval() {
        try {
            // 总开关关闭或已暂停
            if (!Prefs.masterOn(this) || Prefs.paused(this)) return IDLE_TICK_MS;
            if (Prefs.looseMode(this) || Prefs.targets(this).contains(lastPkg))
                return 300L;                        // 前台在识别范围内：300ms 节奏
            // 不在识别范围内：放慢，但别完全停转
            return OUT_OF_SCOPE_CHECK_MS;
        } catch (Throwable t) { return 300L; }
    }

    private static boolean isNoisy(String pkg) {
        // Exact match only, so a package that merely starts with a listed name is not noisy.
        for (String n : NOISY) if (n.equals(pkg)) return true;
        return false;
    }

    private static final String[] NOISY = new String[]{
            "com.android.systemui", "android",
            "com.miui.securitycenter", "com.huawei.systemmanager", "com.hihonor.systemmanager",
            "com.oplus.safecenter", "com.coloros.safecenter", "com.vivo.systemui",
            "com.transsion.systemui", "com.android.permissioncontroller",
    };

    // ===== 框选识别区 =====

    /** 是否正在框选识别区。 */
    private volatile boolean calibrating;
    /**
     * Volatile because the flag is also read from the loop and the screen receiver.
     */
    public boolean isCalibrating() { return calibrating; }

    /** 当前是否处于锁屏（键盘锁）状态。 */
    public boolean isLockedNow() {
        try {
            KeyguardManager km =
                    (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            return km != null && km.isKeyguardLocked();
        } catch (Throwable ignored) { return false; }
    }

    /** 打开全屏框选预览（期间先收起悬浮窗）。 */
    public void openRegionPicker() {
        // Guards against opening a second picker while one is already open.
        if (calibrating) return;
        calibrating = true;
        if (hud != null) hud.hide();
        LogBus.d("打开框选识别区（" + (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "横屏" : "竖屏") + "）");
        RegionPicker.show(this);
    }

    /** 选区关闭后恢复悬浮窗；确认了新选区就试读一次，看这套参数管不管用。 */
    public void closeRegionPicker(boolean confirmed) {
        calibrating = false;
        // refreshHud decides between show and hide rather than showing blindly, so a lock or
        // screen off during picking keeps the HUD hidden.
        refreshHud();
        if (confirmed) afterCalibrate();
    }

    private void afterCalibrate() {
        hud("识别区 · 正在试读");
        // The probe runs off the main thread; its result is marshalled back through hudMain,
        // because HUD updates go through the main-thread handler.
        new Thread(new Runnable() { @Override public void run() {
            OcrProbe.Result r = OcrProbe.probe(DramaAccessibilityService.this, Prefs.foreground(DramaAccessibilityService.this));
            hudMain(r);
        }}, "calibrate-probe").start();
    }

    private void hudMain(final OcrProbe.Result r) {
        handler.post(new Runnable() { @Override public void run() {
            if (r == null) {
                LogBus.w("框选后试读：这一帧没取到画面");
                hud("识别区 · 没抓到画面");
                return;
            }
            LogBus.w("框选后试读：" + r.describe() + " | 读到「" + r.text + "」");
            // Three outcomes: prompt text recognised, text found but not the prompt, or an empty
            // region that needs reframing.
            hud(r.ad ? "识别区 · 读到提示字"
                    : (r.text.length() > 0 ? "识别区 · 没读到提示字" : "识别区 · 框里没字，重框一次"));
        }});
    }

    /** 刷新悬浮窗显示的短句。 */
    public void hud(String text) {
        if (hud != null) hud.setText(text);
    }

    /** 解锁后把悬浮窗补回来；仍锁着就隔 250ms 再试，最多重试 4 次。 */
    private void restoreHudSoon(int attempt) {
        // Attempt 0 runs immediately and retries come every 250ms up to attempt 4, so there are at
        // most five checks over about one second.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (screenOff || !Prefs.hudOn(DramaAccessibilityService.this)) return;
                if (isLockedNow()) {
                    // 还锁着：别贴，稍后再瞄一眼
                    if (attempt < 4) restoreHudSoon(attempt + 1);
                    return;
                }
                // Creates the HUD here in case unlock arrives before onServiceConnected has built
                // one.
                if (hud == null) hud = new FloatingHud(DramaAccessibilityService.this);
                if (!hud.isShown()) hud.show();
            }
        }, attempt == 0 ? 0L : 250L);
    }

    /** 切换暂停状态，并在日志和悬浮窗上提示；返回切换后是否暂停。 */
    public boolean togglePause() {
        boolean now = Prefs.togglePaused(this);
        LogBus.i(now ? "已暂停（长按悬浮窗可恢复）" : "已继续识别");
        hud(now ? "已暂停 · 长按恢复" : "已继续 · 长按暂停");
        return now;
    }

    public void refreshHud() {
        // Creates the HUD if needed, so calling this before onServiceConnected still works.
        if (hud == null) hud = new FloatingHud(this);
        // 息屏、锁屏、关了悬浮窗或撤回了同意：隐藏；否则确保显示
        if (screenOff || isLockedNow()
                || !Prefs.hudOn(this) || !Prefs.eulaOk(this)) {
            hud.hide();
        } else if (!hud.isShown()) {
            hud.show();
        }
    }

    @Override
    public void onInterrupt() {
        LogBus.w("无障碍服务被中断");
        // 正在框选识别区：中断后不留残留的选区预览层
        RegionPicker.forceClose();
        // Clearing the flag lets the loop's self-heal check show the HUD again.
        calibrating = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // 服务被系统解绑：记日志并通知，好让 UI 提示
        try {
            LogBus.w("无障碍服务被系统解绑（设置里被关掉，或系统在回收它）");
            CaptureService.notifyA11yLost();
        } catch (Throwable ignored) {}
        RegionPicker.forceClose();
        calibrating = false;
        // Unregistered here as well as in onDestroy; the flag reset makes the second call a no-op.
        if (screenRxOn) { try { unregisterReceiver(screenRx); } catch (Throwable ignored) {} screenRxOn = false; }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        RegionPicker.forceClose();
        calibrating = false;
        instance = null;
        // Drops every pending runnable (ticker, HUD restores, rehome), so none runs after
        // teardown.
        handler.removeCallbacksAndMessages(null);
        if (screenRxOn) { try { unregisterReceiver(screenRx); } catch (Throwable ignored) {} screenRxOn = false; }
        if (hud != null) hud.hide();
        super.onDestroy();
    }
}
