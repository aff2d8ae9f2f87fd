package com.raltavik.app;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃记录：未捕获的异常存下堆栈，同时写一份到「下载」目录，交给错误上报，
 * 下次打开主页时显示兜底页。
 */
public final class CrashLog {

    private CrashLog() {}

    private static final String FILE_NAME = "追剧助手-崩溃记录.txt";
    private static boolean installed;
    private static volatile Context app;

    /** 每个进程装一次异常兜底；也把上下文交给错误上报，W/E 日志才会发出去。 */
    public static synchronized void install(Context ctx) {
        app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Reporter.attach(ctx);
        if (installed) return;
        installed = true;
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try { record(app, t, e); } catch (Throwable ignored) {}
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    private static void record(final Context c, Thread t, Throwable e) throws Exception {
        final String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                + " 线程 " + t.getName() + "\n" + stack(e);
        // commit：进程马上就没了，必须当场写盘
        c.getSharedPreferences("crash", Context.MODE_PRIVATE).edit().putString("last", text).commit();
        try { saveToDownloads(c, text); } catch (Throwable ignored) {}
        // 上报走网络，不能在主线程上发：换个线程发，最多等 3 秒
        Thread send = new Thread(new Runnable() {
            @Override public void run() { Reporter.crash(c, text); }
        }, "crash-report");
        send.start();
        send.join(3000);
    }

    private static void saveToDownloads(Context c, String text) throws Exception {
        OutputStream out = null;
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, FILE_NAME);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            Uri uri = c.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri != null) out = c.getContentResolver().openOutputStream(uri);
        }
        if (out == null) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            out = new FileOutputStream(new File(dir, FILE_NAME));
        }
        try { out.write(text.getBytes("UTF-8")); } finally { out.close(); }
    }

    /** 上次存下的崩溃；没有返回 null */
    public static String lastCrash(Context c) {
        return c.getSharedPreferences("crash", Context.MODE_PRIVATE).getString("last", null);
    }

    public static void clear(Context c) {
        c.getSharedPreferences("crash", Context.MODE_PRIVATE).edit().remove("last").commit();
    }

    /** 完整堆栈文字（含 Caused by） */
    public static String stack(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
