package com.raltavik.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 错误上报 - 把攒下的关键提示，定时推到用户自己填的地址。
 *
 * 设计原则：
 *   - 不弹窗：只把状态记到本地，供 status() 读取
 *   - 推到用户自己的地址，程序里不写死任何地址和密钥
 *
 * 工作方式：
 *   - 跳过 D/I 级日志，其它级别才上报，避免刷屏
 *   - 攒一段时间（10 分钟）发一次，避免刷爆对方接口
 *   - 相同内容不重复入队
 *   - 普通日志在后台线程发送；崩溃和测试上报是同步发送
 */
public final class Reporter {

    private Reporter() {}

    // 攒在这里待上报的日志行（D/I 以外的级别）
    private static final ArrayDeque<String> QUEUE = new ArrayDeque<>();
    /**
     * Beyond 30 lines the oldest are dropped from the front, so a burst of 35 distinct lines keeps
     * only the newest 30.
     */
    private static final int MAX_LINES = 30;          // 最多攒 30 行，防内存
    /**
     * schedule() waits only what is left of this window since lastSentAt: 4 minutes after a send,
     * the next flush waits 6 minutes.
     */
    private static final long MIN_GAP_MS = 10 * 60_000L;     // 两次上报间隔
    private static final long RETRY_DELAY_MS = 30 * 60_000L; // 失败 30 分钟后再试一次

    /**
     * Created lazily by executor() under the class lock and shared by batch flushes and retries.
     */
    private static ScheduledExecutorService pool;
    /**
     * Zero until the first successful batch, so the first schedule() computes a negative gap that
     * is clamped to 0 and flushes right away.
     */
    private static volatile long lastSentAt = 0L;
    /**
     * Allows only one pending batch flush. The task clears it before calling flush(), so offers
     * that arrive during a slow post can arm the next flush.
     */
    private static volatile boolean flushScheduled = false;
    private static volatile boolean retryArmed = false;  // 是否已排了一次失败重试
    private static volatile Context app;                 // 应用上下文，由 attach 设入

    // 最近一次上报结果（通过 status() 读取）
    private static volatile String lastStatus = "";

    /** 记下应用上下文 */
    public static void attach(Context ctx) {
        // The application context is stored in preference to ctx so the static field does not hold
        // a short-lived context; ctx is used only if that returns null.
        app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * 接收一条日志行。D/I 级直接丢，其它级别才收。
     */
    public static void offer(String level, String msg) {
        if (msg == null) return;
        // 跳过调试和普通信息
        if ("I".equals(level) || "D".equals(level)) return;
        // The queue is shared by callers of offer() and the scheduler thread, so each read or
        // write locks on it.
        synchronized (QUEUE) {
            // Duplicates are judged on the whole line, HH:mm:ss stamp included, so the same
            // message offered again in a later second is queued again.
            String line = now() + " [" + level + "] " + msg;
            // 去重：队列里已有同样的行就不加
            if (!QUEUE.contains(line)) {
                QUEUE.addLast(line);
                while (QUEUE.size() > MAX_LINES) QUEUE.removeFirst();
            }
        }
        // 有地址才排队发送
        Context ctx = app;
        // Until attach() has run, app is null and lines only pile up; a later offer() with a
        // context and a URL arms the flush that sends them.
        if (ctx != null && !Prefs.reportUrl(ctx).isEmpty()) {
            schedule(ctx);
        }
    }

    /** 崩溃时调用 - 立刻发，不等间隔。 */
    public static void crash(Context ctx, String report) {
        String url = Prefs.reportUrl(ctx);
        if (url.isEmpty()) return;
        String head = header(ctx, "崩溃");
        // 崩溃报告单独发一次，不和普通日志混
        String body = head + "\n" + clip(report, 2000);
        boolean ok = post(appContext(ctx), url, body);
        // 发成功才记下这个崩溃已处理，没发出去的下次启动补发
        if (ok) Prefs.setReportSentHash(ctx, fingerprint(report));
        lastStatus = ok ? ("崩溃已上报 " + now()) : "崩溃没发出去（下次启动再试）";
        LogBus.d("崩溃上报：" + lastStatus);
    }

    /** 测试连接 - 立刻发一条测试，返回是否成功 */
    public static boolean testNow(Context ctx) {
        String url = Prefs.reportUrl(ctx);
        if (url.isEmpty()) { lastStatus = "还没填地址"; return false; }
        String body = header(ctx, "测试") + "\n这是一条测试消息，你收到就说明反馈地址配好了。";
        boolean ok = post(appContext(ctx), url, body);
        lastStatus = ok ? ("测试消息已发出 " + now()) : "没发出去，检查地址或网络";
        LogBus.d("测试上报：" + lastStatus);
        return ok;
    }

    /**
     * 补发上次未送出的崩溃。
     * 靠比对"上次上报的那个崩溃"来避免重复发。
     */
    public static void flushLastCrash(Context ctx) {
        String url = Prefs.reportUrl(ctx);
        if (url.isEmpty()) return;
        String last = CrashLog.lastCrash(ctx);
        if (last == null || last.isEmpty()) return;
        String hash = fingerprint(last);
        // A match means this exact crash text was already delivered; otherwise it is sent, and the
        // hash is saved only on success so a failure is retried on a later call.
        if (hash.equals(Prefs.reportSentHash(ctx))) return; // 已经发过
        String body = header(ctx, "崩溃") + "\n" + clip(last, 2000);
        boolean ok = post(appContext(ctx), url, body);
        if (ok) {
            Prefs.setReportSentHash(ctx, hash);
            lastStatus = "上次的崩溃已上报 " + now();
        }
        LogBus.d("补发上次崩溃：" + (ok ? "成功" : "失败"));
    }

    /** 当前上报状态 */
    public static String status() { return lastStatus; }

    // ---- 内部 ----

    private static void schedule(final Context ctx) {
        // Computed before the flushScheduled check. With lastSentAt 3 minutes ago, gap is 10 − 3 =
        // 7 minutes.
        long gap = MIN_GAP_MS - (System.currentTimeMillis() - lastSentAt);
        if (gap < 0) gap = 0;
        if (flushScheduled) return; // 已排了一次就不重复排
        flushScheduled = true;
        executor().schedule(new Runnable() {
            @Override public void run() {
                flushScheduled = false;
                flush(ctx);
            }
        }, gap, TimeUnit.MILLISECONDS);
    }

    private static void flush(Context ctx) {
        String url = Prefs.reportUrl(ctx);
        if (url.isEmpty()) return;
        String[] lines;
        synchronized (QUEUE) {
            if (QUEUE.isEmpty()) return;
            // The snapshot lets the network post run without holding the lock, so offer() is not
            // blocked while it runs.
            lines = QUEUE.toArray(new String[0]);
        }
        String body = header(ctx, "错误") + "\n----\n" + join(lines);
        boolean ok = post(appContext(ctx), url, body);
        if (ok) {
            // Removes only the lines that were sent, so lines queued during the post stay for the
            // next flush.
            synchronized (QUEUE) { for (String l : lines) QUEUE.remove(l); }
            lastSentAt = System.currentTimeMillis();
            retryArmed = false;
            lastStatus = "已上报 " + now();
            LogBus.d("反馈已发出：" + lines.length + " 行");
        } else {
            lastStatus = "没发出去，稍后会再试一次";
            LogBus.d("反馈发送失败，保留队列");
            // 只排一次重试，别越陷越深：30 分钟后再试一次
            if (!retryArmed) {
                retryArmed = true;
                executor().schedule(new Runnable() {
                    @Override public void run() { retryArmed = false; flush(ctx); }
                }, RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** 构造上报内容头 - 版本、机型、时间 */
    private static String header(Context ctx, String kind) {
        String ver;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            ver = pi.versionName + "(" + pi.versionCode + ")";
        } catch (Throwable t) { ver = "未知版本"; }
        String device = Build.MANUFACTURER + " " + Build.MODEL;
        String os = "Android " + Build.VERSION.RELEASE;
        // The header carries a full date and time, while queued lines carry only the HH:mm:ss from
        // now().
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        return "追剧助手 " + ver + " · " + kind + "\n机型：" + device + " · " + os + "\n时间：" + time;
    }

    /**
     * 发 JSON。地址是用户自己填的接口，程序不加密不加签。
     * 成功 = HTTP 2xx。
     */
    private static boolean post(Context ctx, String url, String body) {
        // 用户自己的接口，字段名固定好对接：text 是正文，其它是元信息
        String json = "{"
                + "\"app\":\"DramaHelper\","
                + "\"kind\":\"feedback\","
                + "\"device\":\"" + esc(Build.MANUFACTURER + " " + Build.MODEL) + "\","
                + "\"os\":\"" + esc(Build.VERSION.RELEASE) + "\","
                + "\"version\":\"" + esc(version(ctx)) + "\","
                + "\"text\":\"" + esc(body) + "\""
                + "}";
        // 用户如果是 dingtalk/wecom 机器人地址，上面的格式收不下；
        // 兼容：如果地址像是钉钉/企业微信机器人，走它们的 text 格式
        boolean isDingtalk = url.contains("dingtalk") || url.contains("oapi.dingtalk.com");
        // URLs matching these substrings get a msgtype/text/content shape that carries only the
        // body; all other URLs get the object above with its device, OS and version fields.
        boolean isWecom = url.contains("wecom");
        if (isDingtalk || isWecom) {
            json = "{\"msgtype\":\"text\",\"text\":{\"content\":\"" + esc(body) + "\"}}";
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(8_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(json.getBytes(Charset.forName("UTF-8")));
            os.flush();
            os.close();
            // Only a 2xx code counts as success. Any exception, such as a malformed URL or a
            // timeout after 8 seconds, returns false, and finally always disconnects.
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Throwable t) {
            LogBus.d("上报连接失败：" + t);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String version(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName + "(" + pi.versionCode + ")";
        } catch (Throwable t) { return "未知版本"; }
    }

    // 单线程池，专门跑上报
    private static ScheduledExecutorService executor() {
        synchronized (Reporter.class) {
            if (pool == null) pool = Executors.newSingleThreadScheduledExecutor();
            return pool;
        }
    }

    private static Context appContext(Context ctx) {
        return ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    private static String join(String[] lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) sb.append('\n');
            sb.append(lines[i]);
        }
        return sb.toString();
    }

    /**
     * Example: 2500 characters become the first 2000 plus an ellipsis, 2001 in all; text of 2000
     * or fewer is returned unchanged.
     */
    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) + "…" : s;
    }

    /**
     * Escapes quotes and backslashes, turns newlines into \n, drops CR, turns a tab into two
     * spaces and any other control character below 0x20 into a space, so "a\tb\r\n" becomes a, two
     * spaces, b, then \n.
     */
    private static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': break;
                case '\t': sb.append("  "); break;
                default:
                    if (c < 0x20) sb.append(' ');
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String fingerprint(String s) {
        // 取整段内容 MD5 的前 6 字节，区分同一个崩溃
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Six digest bytes give 12 hex characters. If hashing throws, the fallback is the text
            // length, so two different crashes of equal length get the same value.
            for (int i = 0; i < 6; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Throwable t) {
            return String.valueOf(s.length());
        }
    }

    private static String now() {
        return new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** 当前未上报的行数 */
    public static int pendingCount() {
        // Counts lines still queued, including any already in a post that has not yet finished.
        synchronized (QUEUE) { return QUEUE.size(); }
    }
}
