package com.raltavik.app;

import android.app.Application;

/** 进程入口：尽早装好崩溃兜底。 */
public class DramaApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Install crash capture at process start, before any component runs.
        CrashLog.install(this);
    }
}
