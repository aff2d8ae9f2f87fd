package com.raltavik.app;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * App 更新检查：读 version.json 对比本机 versionCode。
 * 只返回结论，不下载、不安装。
 */
public final class UpdateChecker {

    /**
     * Only static helpers; never instantiated.
     */
    private UpdateChecker() {}

    // The system property points the check at another server, e.g. a stand-in on this machine.
    public static final String BASE_URL = System.getProperty("raltavik.update.base", "https://updates.example/raltavik/");
    public static final String MANIFEST_URL = BASE_URL + "version.json";

    public static final int NEW = 0;      // 有新版本
    public static final int LATEST = 1;   // 已是最新
    public static final int FAIL = 2;     // 检查失败

    public static class Result {
        /**
         * Starts as FAIL, so every early return reports failure.
         */
        public int code = FAIL;
        public int remoteCode;
        public String remoteName = "";
        public String apkUrl = "";
        public long size;
        public String note = "";
        public String detail = "";
    }

    /**
     * Any error gives 0, which makes any positive remote versionCode count as NEW.
     */
    public static int localCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pi.versionCode;
        } catch (Throwable e) { return 0; }
    }

    public static String localName(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            if (pi.versionName != null && !pi.versionName.isEmpty()) return pi.versionName;
        } catch (Throwable e) {}
        int code = localCode(c);
        return code > 0 ? String.valueOf(code) : "未知";
    }

    /**
     * An interval of 0 or less disables automatic checks; never having checked counts as due. With
     * days = 3, the gap must reach 259,200,000 ms.
     */
    public static boolean due(Context c) {
        int days = Prefs.updateIntervalDays(c);
        if (days <= 0) return false;
        long last = Prefs.lastUpdateCheckAt(c);
        if (last <= 0) return true;
        return System.currentTimeMillis() - last >= days * 86400000L;
    }

    /**
     * An absolute http(s) URL is used as is; a relative name such as "a.apk" becomes BASE_URL +
     * "a.apk".
     */
    public static String downloadUrl(Context c) {
        String apk = Prefs.updateRemoteApk(c);
        if (apk == null || apk.isEmpty()) return "";
        if (apk.startsWith("http://") || apk.startsWith("https://")) return apk;
        return BASE_URL + apk;
    }

    public static Result check(Context c) {
        Result r = new Result();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");
            int sc = conn.getResponseCode();
            if (sc != 200) {
                r.detail = "服务器返回 " + sc;
                return r;
            }
            String body = read(conn.getInputStream());
            JSONObject o = new JSONObject(body);
            int remoteCode = o.optInt("versionCode", 0);
            // A missing or non-positive versionCode is a failure, and nothing is stored.
            if (remoteCode <= 0) {
                r.detail = "清单里没有版本号";
                return r;
            }
            r.remoteCode = remoteCode;
            r.remoteName = o.optString("versionName", "");
            r.apkUrl = o.optString("apk", "");
            r.size = o.optLong("size", 0);
            r.note = o.optString("note", "");
            r.code = remoteCode > localCode(c) ? NEW : LATEST;
            // The remote info is stored only after a valid manifest; downloadUrl reads the apk
            // value from here.
            Prefs.setUpdateRemote(c, remoteCode, r.remoteName, r.apkUrl, r.note);
        } catch (Throwable e) {
            r.detail = shortReason(e);
        } finally {
            // Runs in finally, so failed checks also restart the interval used by due().
            Prefs.setLastUpdateCheckAt(c, System.currentTimeMillis());
            if (conn != null) conn.disconnect();
        }
        return r;
    }

    private static String read(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return new String(bo.toByteArray(), "UTF-8");
    }

    private static String shortReason(Throwable e) {
        // A null message becomes the text "null"; unknown errors keep at most 40 characters.
        String s = String.valueOf(e.getMessage());
        if (e instanceof java.net.UnknownHostException) return "域名解析不了，检查一下网络";
        if (e instanceof java.net.ConnectException) return "连不上服务器，检查一下网络";
        if (e instanceof java.net.SocketTimeoutException) return "连接超时，网络有点慢";
        if (e instanceof org.json.JSONException) return "清单格式不对";
        return s.length() > 40 ? s.substring(0, 40) : s;
    }
}
