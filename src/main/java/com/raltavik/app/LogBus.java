/*
 * Keeps a bounded in-memory log of timestamped lines and pushes each new line to registered
 * listeners on the main thread. Every level method goes through add, which formats the line, hands
 * warnings and errors to Reporter, folds an exact repeat of the last line into a counter, trims
 * the oldest entries past the cap and then notifies listeners. LINES and REPS are parallel queues
 * guarded by the LINES lock, and dump renders them side by side.
 */
package com.raltavik.app;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 轻量日志总线：内存滚动缓存最近的日志（普通 400 条，详细模式 1200 条），
 * 供 App 内「日志」页查看与分享。
 */
public final class LogBus {

    private static final int MAX_NORMAL = 400;
    // 开了详细日志时多留一些。
    private static final int MAX_VERBOSE = 1200;
    /**
     * Guarded by its own monitor together with REPS; every add, trim and clear changes both, so
     * their sizes stay equal.
     */
    private static final ArrayDeque<String> LINES = new ArrayDeque<>();
    // 与 LINES 一一对应：该条日志连续出现了几次。
    private static final ArrayDeque<Integer> REPS = new ArrayDeque<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();
    /**
     * Listener callbacks are posted here, so onLog runs on the main thread whichever thread
     * logged.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final SimpleDateFormat FMT = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

    // 详细日志开关。开着时 d() 才落地。
    private static volatile boolean verbose = false;

    public static void setVerbose(boolean v) { verbose = v; }
    public static boolean isVerbose() { return verbose; }

    public interface Listener { void onLog(String line); }

    private LogBus() {}

    public static void i(String m) { add("I", m); }

    /** 详细日志。只在开启「详细日志」时才记录，关着时完全不落地。 */
    public static void d(String m) { if (verbose) add("D", m); }
    public static void w(String m) { add("W", m); }
    public static void e(String m) { add("E", m); }

    private static void add(String level, String msg) {
        String line;
        // SimpleDateFormat is not thread-safe, so formatting is serialized on FMT itself.
        synchronized (FMT) {
            line = FMT.format(new Date()) + " [" + level + "] " + msg;
        }
        // 刷屏抑制：与上一条完全相同（含时间戳）就不再单开新行，
        // 只把上一条的重复次数 +1。
        // Reporter 在折叠之前调用，重复的 W/E 也都会交给它。
        if ("W".equals(level) || "E".equals(level)) Reporter.offer(level, msg);
        synchronized (LINES) {
            // Timestamps have one-second resolution, so three identical messages logged within the
            // same second become one line with count 3.
            if (!LINES.isEmpty() && LINES.peekLast().equals(line)) {
                REPS.addLast(REPS.pollLast() + 1);
                return;
            }
            LINES.addLast(line);
            REPS.addLast(1);
            // The cap is read on each new line, so turning verbose off trims the buffer down to
            // 400 on the next non-repeat add.
            int cap = verbose ? MAX_VERBOSE : MAX_NORMAL;
            while (LINES.size() > cap) {
                LINES.removeFirst();
                REPS.removeFirst();
            }
        }
        // Repeats returned above, so listeners see only the first line of a run, never the updated
        // count.
        MAIN.post(new Runnable() {
            @Override public void run() {
                synchronized (LISTENERS) {
                    for (Listener l : LISTENERS) l.onLog(line);
                }
            }
        });
    }

    public static String dump() {
        StringBuilder sb = new StringBuilder();
        synchronized (LINES) {
            Iterator<String> it = LINES.iterator();
            Iterator<Integer> rep = REPS.iterator();
            while (it.hasNext() && rep.hasNext()) {
                String line = it.next();
                int n = rep.next();
                sb.append(line);
                // A count of 1 adds nothing; a count of 3 appends the run-length note after the
                // line.
                if (n > 1) {
                    sb.append("（连续 ").append(n).append(" 次）");
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    public static void clear() { synchronized (LINES) { LINES.clear(); REPS.clear(); } }

    public static void register(Listener l) {
        // Registering the same listener twice is ignored, so it is not called twice per line.
        synchronized (LISTENERS) { if (!LISTENERS.contains(l)) LISTENERS.add(l); }
    }

    public static void unregister(Listener l) {
        synchronized (LISTENERS) { LISTENERS.remove(l); }
    }
}
