package com.raltavik.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 运行会话：判断上次是不是被系统关掉的（在工作中、又不是用户从最近任务划掉的），
 * 并记无障碍服务的连接次数与间隔。
 */
public final class Session {

    private Session() {}

    /** 已为哪个进程（应用对象）读过上次的记录 */
    private static Object begunFor;
    private static boolean killed;
    private static int runConnects;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** 每个进程一次：先读上次留下的记录，再为这次清空。 */
    public static synchronized void begin(Context c) {
        Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        if (begunFor == app) return;
        begunFor = app;
        SharedPreferences s = sp(c);
        killed = s.getBoolean("alive", false) && !s.getBoolean("removed", false);
        runConnects = 0;
        s.edit().putBoolean("alive", false).putBoolean("removed", false).commit();
    }

    /** 这次运行在工作（录屏服务每分钟记一次） */
    public static void beat(Context c) {
        begin(c);
        sp(c).edit().putBoolean("alive", true).commit();
    }

    /** 用户从最近任务里划掉了：这次结束不算被系统关掉 */
    public static void taskRemoved(Context c) {
        begin(c);
        sp(c).edit().putBoolean("removed", true).commit();
    }

    public static synchronized boolean killedLastTime() { return killed; }

    public static synchronized void ackKilled(Context c) { killed = false; }

    /** 记一次无障碍连接，返回 {累计次数, 距上次连接的毫秒数（第一次为 0）} */
    public static synchronized long[] a11yConnected(Context c) {
        begin(c);
        SharedPreferences s = sp(c);
        long now = System.currentTimeMillis();
        long last = s.getLong("lastConnectAt", 0);
        long total = s.getLong("connects", 0) + 1;
        s.edit().putLong("connects", total).putLong("lastConnectAt", now).apply();
        runConnects++;
        return new long[]{total, last > 0 ? now - last : 0};
    }

    /** 本进程里连了几次 */
    public static synchronized int runConnects() { return runConnects; }

    /** 简短的中文时长：45 秒、3 分钟、2 小时 */
    public static String gapText(long ms) {
        long s = ms / 1000;
        if (s < 60) return s + " 秒";
        if (s < 3600) return s / 60 + " 分钟";
        return s / 3600 + " 小时";
    }
}
