package com.raltavik.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 设置存储：一个 SharedPreferences 文件，各页面、无障碍服务和识别都从这里读写。
 *
 * 识别区（zone）按「软件包名或 __common__」+ 竖/横屏各存一份，四个数是 左,上,右,下 的画面比例。
 * seedZone 预建的默认位置单独存放：不算「框过」，不导出，也不挡通用模式。
 */
public final class Prefs {

    private Prefs() {}

    private static final String FILE = "dramamate";
    static final String COMMON = "__common__";
    /** 位置备份串的首行 */
    private static final String BACKUP_HEAD = "追剧助手位置备份 v1";
    private static final int MAX_CANDIDATES = 30;

    /** 按软件配置的一个识别场景：名字、关键词、动作（swipe/tap），以及竖/横屏各自的框（可为空）。 */
    public static class Scene {
        public String name, kw, action;
        public double[] p, l;
    }

    /* 六类词的内置默认，顺序同 LexiconActivity：动作词、内容词、等待词、页面词、广告词、预告词 */
    private static final String[][] DEFAULT_KW = {
            {"上滑", "滑动", "向上滑", "上划"},
            {"继续观看", "继续看", "看下一集", "观看完整", "解锁"},
            {"倒计时", "秒后", "后可跳过", "后可关闭"},
            {"选集", "金币", "任务", "签到", "评论"},
            {"广告", "跳过", "赞助", "奖励"},
            {"即将播放广告", "广告即将", "即将进入广告"},
    };

    private static SharedPreferences sp(Context c) { return c.getSharedPreferences(FILE, Context.MODE_PRIVATE); }
    private static boolean bool(Context c, String k, boolean def) { return sp(c).getBoolean(k, def); }
    private static void put(Context c, String k, boolean v) { sp(c).edit().putBoolean(k, v).apply(); }
    private static int num(Context c, String k, int def) { return sp(c).getInt(k, def); }
    private static void put(Context c, String k, int v) { sp(c).edit().putInt(k, v).apply(); }
    private static String str(Context c, String k) { return sp(c).getString(k, ""); }
    private static void put(Context c, String k, String v) { sp(c).edit().putString(k, v == null ? "" : v).apply(); }

    // ===== 开关 =====

    public static boolean eulaOk(Context c) { return bool(c, "eulaOk", false); }
    public static void setEulaOk(Context c, boolean v) { put(c, "eulaOk", v); }
    public static boolean masterOn(Context c) { return bool(c, "masterOn", true); }
    public static void setMasterOn(Context c, boolean v) { put(c, "masterOn", v); }
    public static boolean skipAdOn(Context c) { return bool(c, "skipAdOn", true); }
    public static void setSkipAdOn(Context c, boolean v) { put(c, "skipAdOn", v); }
    public static boolean hudOn(Context c) { return bool(c, "hudOn", true); }
    public static void setHudOn(Context c, boolean v) { put(c, "hudOn", v); }
    public static boolean verboseLog(Context c) { return bool(c, "verboseLog", false); }
    public static void setVerboseLog(Context c, boolean v) { put(c, "verboseLog", v); }
    public static boolean commonMode(Context c) { return bool(c, "commonMode", false); }
    public static void setCommonMode(Context c, boolean v) { put(c, "commonMode", v); }
    public static boolean bgGuideDone(Context c) { return bool(c, "bgGuideDone", false); }
    public static void setBgGuideDone(Context c, boolean v) { put(c, "bgGuideDone", v); }
    public static boolean bgHintAgain(Context c) { return bool(c, "bgHintAgain", false); }
    public static void setBgHintAgain(Context c, boolean v) { put(c, "bgHintAgain", v); }
    public static boolean bgRunOk(Context c) { return bool(c, "bgRunOk", false); }
    public static void setBgRunOk(Context c, boolean v) { put(c, "bgRunOk", v); }
    public static boolean guideStep3(Context c) { return bool(c, "guideStep3", false); }
    public static void setGuideStep3(Context c, boolean v) { put(c, "guideStep3", v); }
    public static boolean miPermGuideDone(Context c) { return bool(c, "miPermGuideDone", false); }
    public static void setMiPermGuideDone(Context c, boolean v) { put(c, "miPermGuideDone", v); }
    /** 宽松模式：所有软件都算识别范围（只读，没有界面开关） */
    public static boolean looseMode(Context c) { return bool(c, "looseMode", false); }
    public static boolean paused(Context c) { return bool(c, "paused", false); }

    /** 切换暂停，返回切换后的值 */
    public static boolean togglePaused(Context c) {
        boolean now = !paused(c);
        put(c, "paused", now);
        return now;
    }

    // ===== 数值 =====

    public static int swipePercent(Context c) { return num(c, "swipePercent", 45); }
    public static void setSwipePercent(Context c, int v) { put(c, "swipePercent", v); }
    public static int swipeDurationMs(Context c) { return num(c, "swipeDurationMs", 320); }
    public static void setSwipeDurationMs(Context c, int v) { put(c, "swipeDurationMs", v); }
    public static int maxAdSeconds(Context c) { return num(c, "maxAdSeconds", 150); }
    public static void setMaxAdSeconds(Context c, int v) { put(c, "maxAdSeconds", v); }
    public static int landMode(Context c) { return num(c, "landMode", 0); }
    public static void setLandMode(Context c, int v) { put(c, "landMode", v); }
    public static int updateIntervalDays(Context c) { return num(c, "updateIntervalDays", 7); }
    public static void setUpdateIntervalDays(Context c, int v) { put(c, "updateIntervalDays", v); }
    public static long lastUpdateCheckAt(Context c) { return sp(c).getLong("lastUpdateCheckAt", 0); }
    public static void setLastUpdateCheckAt(Context c, long v) { sp(c).edit().putLong("lastUpdateCheckAt", v).apply(); }
    public static long bgHintAt(Context c) { return sp(c).getLong("bgHintAt", 0); }
    public static void setBgHintAt(Context c, long v) { sp(c).edit().putLong("bgHintAt", v).apply(); }
    public static int updateRemoteCode(Context c) { return num(c, "updRemoteCode", 0); }
    public static String updateRemoteName(Context c) { return str(c, "updRemoteName"); }
    public static String updateRemoteApk(Context c) { return str(c, "updRemoteApk"); }

    public static void setUpdateRemote(Context c, int code, String name, String apk, String note) {
        sp(c).edit().putInt("updRemoteCode", code).putString("updRemoteName", name)
                .putString("updRemoteApk", apk).putString("updRemoteNote", note).apply();
    }

    // ===== 文字 =====

    public static String foreground(Context c) { return str(c, "foreground"); }
    public static void setForeground(Context c, String v) { put(c, "foreground", v); }
    public static String reportUrl(Context c) { return str(c, "reportUrl"); }
    public static void setReportUrl(Context c, String v) { put(c, "reportUrl", v); }
    public static String reportSentHash(Context c) { return str(c, "reportSentHash"); }
    public static void setReportSentHash(Context c, String v) { put(c, "reportSentHash", v); }
    public static String pendingZonePkg(Context c) { return str(c, "pendingZonePkg"); }
    public static void setPendingZonePkg(Context c, String v) { put(c, "pendingZonePkg", v); }

    // ===== 目标软件与动作 =====

    /** 每次返回一份新的可改集合 */
    public static Set<String> targets(Context c) {
        return new HashSet<String>(sp(c).getStringSet("targets", Collections.<String>emptySet()));
    }

    public static void setTargets(Context c, Set<String> s) {
        sp(c).edit().putStringSet("targets", new HashSet<String>(s)).apply();
    }

    /** 移出规则：从目标里拿掉，它的位置（含预建的）和场景一起删 */
    public static void removeTarget(Context c, String pkg) {
        Set<String> s = targets(c);
        s.remove(pkg);
        setTargets(c, s);
        clearZoneAll(c, pkg);
        sp(c).edit().remove("scenes_" + pkg).apply();
        if (pkg.equals(pendingZonePkg(c))) setPendingZonePkg(c, "");
    }

    /** 跳过动作：只有 "tap" 是点击，其它一律上滑 */
    public static String action(Context c, String pkg) {
        return "tap".equals(sp(c).getString("action_" + pkg, "")) ? "tap" : "swipe";
    }

    public static void setAction(Context c, String pkg, String action) { put(c, "action_" + pkg, action); }

    // ===== 识别区 =====

    private static String zoneKey(boolean landscape, String key) { return (landscape ? "zone_L_" : "zone_P_") + key; }
    private static String seedKey(boolean landscape, String key) { return (landscape ? "seed_L_" : "seed_P_") + key; }

    private static double[] read(Context c, String k) {
        String t = sp(c).getString(k, null);
        return t == null ? null : parseZone(t);
    }

    /** 软件自己框的位置；没有就看通用模式；再没有就用预建的默认；都没有返回 null。 */
    public static double[] zone(Context c, boolean landscape, String pkg) {
        double[] z = pkg == null ? null : read(c, zoneKey(landscape, pkg));
        if (z == null && commonMode(c)) z = read(c, zoneKey(landscape, COMMON));
        if (z == null && pkg != null) z = read(c, seedKey(landscape, pkg));
        return z;
    }

    /** 给新加入的软件预建默认位置（识别的默认第一块区域），已有的不动。 */
    public static void seedZone(Context c, String pkg) {
        SharedPreferences.Editor e = sp(c).edit();
        if (!sp(c).contains(seedKey(false, pkg))) e.putString(seedKey(false, pkg), zoneText(OcrProbe.REGIONS_PORTRAIT[0]));
        if (!sp(c).contains(seedKey(true, pkg))) e.putString(seedKey(true, pkg), zoneText(OcrProbe.REGIONS_LANDSCAPE[0]));
        e.apply();
    }

    public static String zoneText(double[] z) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) sb.append(',');
            sb.append(Math.round(z[i] * 10000) / 10000.0);
        }
        return sb.toString();
    }

    /** 四个用逗号隔开的数；读不出来返回 null（不查范围） */
    static double[] parseZone(String text) {
        String[] parts = text.trim().split("\\s*[,，]\\s*");
        if (parts.length != 4) return null;
        double[] z = new double[4];
        try {
            for (int i = 0; i < 4; i++) z[i] = Double.parseDouble(parts[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return z;
    }

    /** 四个数都在 0~1，且右大于左、下大于上 */
    static boolean zoneInRange(double[] z) {
        for (double v : z) if (!(v >= 0 && v <= 1)) return false;
        return z[2] > z[0] && z[3] > z[1];
    }

    /** 按文字存位置：空串清除 → 0；读不出 → 1；越界 → 2；存好 → 0。 */
    public static int setZoneByText(Context c, boolean landscape, String pkg, String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) {
            sp(c).edit().remove(zoneKey(landscape, pkg)).apply();
            return 0;
        }
        double[] z = parseZone(t);
        if (z == null) return 1;
        if (!zoneInRange(z)) return 2;
        put(c, zoneKey(landscape, pkg), zoneText(z));
        return 0;
    }

    /** 一行位置串：P:竖屏;L:横屏（没有的方向不写） */
    public static String zoneCode(Context c, String pkg) {
        return code(zone(c, false, pkg), zone(c, true, pkg));
    }

    private static String code(double[] p, double[] l) {
        StringBuilder sb = new StringBuilder();
        if (p != null) sb.append("P:").append(zoneText(p));
        if (l != null) sb.append(sb.length() > 0 ? ";" : "").append("L:").append(zoneText(l));
        return sb.toString();
    }

    /** 导入位置串：0 = 已导入，1 = 看不懂，2 = 坐标越界。 */
    public static int importZoneCode(Context c, String pkg, String raw) {
        double[][] pl = new double[2][];
        for (String part : (raw == null ? "" : raw.trim()).split(";")) {
            part = part.trim();
            int side = part.startsWith("P:") ? 0 : part.startsWith("L:") ? 1 : -1;
            double[] z = side < 0 ? null : parseZone(part.substring(2));
            if (z == null) return 1;
            pl[side] = z;
        }
        for (double[] z : pl) if (z != null && !zoneInRange(z)) return 2;
        SharedPreferences.Editor e = sp(c).edit();
        if (pl[0] != null) e.putString(zoneKey(false, pkg), zoneText(pl[0]));
        if (pl[1] != null) e.putString(zoneKey(true, pkg), zoneText(pl[1]));
        e.apply();
        return 0;
    }

    /** 全部软件自己框过的位置：首行是标记，之后每行「包名=位置串」。 */
    public static String exportZones(Context c) {
        Set<String> keys = new java.util.TreeSet<String>();
        for (String k : sp(c).getAll().keySet()) {
            if (k.startsWith("zone_P_") || k.startsWith("zone_L_")) keys.add(k.substring(7));
        }
        StringBuilder sb = new StringBuilder(BACKUP_HEAD);
        for (String k : keys) {
            sb.append('\n').append(k).append('=').append(code(read(c, zoneKey(false, k)), read(c, zoneKey(true, k))));
        }
        return sb.toString();
    }

    /** 导入备份串：不是本应用的备份返回 -1，否则返回导入的软件数。 */
    public static int importZonesBackup(Context c, String text) {
        String[] lines = (text == null ? "" : text.trim()).split("\n");
        if (!lines[0].trim().equals(BACKUP_HEAD)) return -1;
        int n = 0;
        for (int i = 1; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq <= 0) continue;
            if (importZoneCode(c, lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1)) == 0) n++;
        }
        return n;
    }

    /** 清掉这个软件两个方向的位置（含预建的默认） */
    public static void clearZoneAll(Context c, String pkg) {
        sp(c).edit().remove(zoneKey(false, pkg)).remove(zoneKey(true, pkg))
                .remove(seedKey(false, pkg)).remove(seedKey(true, pkg)).apply();
    }

    // ===== 场景 =====

    public static List<Scene> scenes(Context c, String pkg) {
        List<Scene> out = new ArrayList<Scene>();
        try {
            JSONArray a = new JSONArray(sp(c).getString("scenes_" + pkg, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Scene s = new Scene();
                s.name = o.optString("name");
                s.kw = o.optString("kw");
                s.action = o.optString("action", "swipe");
                s.p = o.has("p") ? parseZone(o.getString("p")) : null;
                s.l = o.has("l") ? parseZone(o.getString("l")) : null;
                out.add(s);
            }
        } catch (Exception e) {
            LogBus.w("场景读取失败：" + e);
        }
        return out;
    }

    public static void setScenes(Context c, String pkg, List<Scene> list) {
        JSONArray a = new JSONArray();
        try {
            for (Scene s : list) {
                JSONObject o = new JSONObject().put("name", s.name).put("kw", s.kw).put("action", s.action);
                if (s.p != null) o.put("p", zoneText(s.p));
                if (s.l != null) o.put("l", zoneText(s.l));
                a.put(o);
            }
        } catch (Exception e) {
            LogBus.w("场景保存失败：" + e);
        }
        put(c, "scenes_" + pkg, a.toString());
    }

    /** 场景 i 自己的框；没有就用软件的识别区 */
    public static double[] sceneZone(Context c, boolean landscape, String pkg, int i) {
        List<Scene> s = scenes(c, pkg);
        double[] z = i < s.size() ? (landscape ? s.get(i).l : s.get(i).p) : null;
        return z != null ? z : zone(c, landscape, pkg);
    }

    // ===== 词库 =====

    private static String kwKey(boolean landscape, int cat) { return (landscape ? "kw_L_" : "kw_P_") + cat; }

    public static String[] kw(Context c, boolean landscape, int cat) {
        String t = sp(c).getString(kwKey(landscape, cat), null);
        return t == null ? DEFAULT_KW[cat].clone() : splitWords(t);
    }

    public static void setKw(Context c, boolean landscape, int cat, String[] words) {
        put(c, kwKey(landscape, cat), String.join("、", words));
    }

    /** 按 、 , ， 空白和换行拆词，去掉空的 */
    public static String[] splitWords(String text) {
        List<String> out = new ArrayList<String>();
        for (String w : (text == null ? "" : text).split("[、,，\\s]+")) if (!w.isEmpty()) out.add(w);
        return out.toArray(new String[0]);
    }

    public static void resetKeywords(Context c) {
        SharedPreferences.Editor e = sp(c).edit();
        for (int cat = 0; cat < DEFAULT_KW.length; cat++) e.remove(kwKey(false, cat)).remove(kwKey(true, cat));
        e.apply();
    }

    /** 记一条候选词：不重复，最多留最新的 30 条 */
    public static void addCandidate(Context c, String text) {
        String t = text == null ? "" : text.trim();
        List<String> list = new ArrayList<String>(Arrays.asList(candidates(c)));
        if (t.isEmpty() || list.contains(t)) return;
        list.add(t);
        while (list.size() > MAX_CANDIDATES) list.remove(0);
        put(c, "candidates", String.join("\n", list));
    }

    public static String[] candidates(Context c) {
        String t = str(c, "candidates");
        return t.isEmpty() ? new String[0] : t.split("\n");
    }

    public static void clearCandidates(Context c) { put(c, "candidates", ""); }

    /** 把候选词加进某一类（竖横屏都加），并从候选里拿掉 */
    public static void mergeCandidateWords(Context c, String[] words, int cat) {
        for (boolean landscape : new boolean[]{false, true}) {
            List<String> list = new ArrayList<String>(Arrays.asList(kw(c, landscape, cat)));
            for (String w : words) if (!list.contains(w)) list.add(w);
            setKw(c, landscape, cat, list.toArray(new String[0]));
        }
        List<String> rest = new ArrayList<String>(Arrays.asList(candidates(c)));
        rest.removeAll(Arrays.asList(words));
        put(c, "candidates", String.join("\n", rest));
    }
}
