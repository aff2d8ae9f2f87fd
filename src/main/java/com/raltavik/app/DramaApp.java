/*
 * Installs crash handling when the process starts and keeps a count of started activities, so
 * onScreen() reports whether any of this app's activities is visible. The accessibility service
 * uses that count to decide whether its own windows count as foreground.
 */
package com.raltavik.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** 进程入口：尽早装好崩溃兜底。 */
public class DramaApp extends Application {
    /** 本应用已启动（在前台可见）的 Activity 数 */
    private static int started;

    /** 本应用有界面在屏幕上 */
    public static boolean onScreen() { return started > 0; }

    @Override public void onCreate() {
        super.onCreate();
        CrashLog.install(this);
        // The count is reset on process start, and onActivityStopped never lets it go below zero.
        started = 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) { started++; }
            @Override public void onActivityStopped(Activity a) { if (started > 0) started--; }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
