/*
 * Decides whether the current screen shows an ad by cropping a few fractional regions from the
 * latest CaptureService frame, running OcrRec on each crop, and matching the text against keyword
 * lists from Prefs. probe reads a fixed region set; in landscape it can fall back to a wide top
 * band or a bottom band and then persists the chosen set through Prefs.setLandMode. probeScenes
 * instead reads one region per configured scene and stops at the first scene that matches. Both
 * paths share static cache fields: a cheap pixel fingerprint of the regions lets a recent non-ad,
 * non-empty result be reused without OCR for up to FP_REUSE_MAX_MS.
 */
package com.raltavik.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 判定广告：局部 OCR。从 {@link CaptureService} 取当前一帧，只读画面上几块区域的文字，
 * 再按词表定性。
 *
 * 竖屏读底部提示条和右上角一块；横屏先读右上窄区，读不到字再依次换宽顶带、底部横带，
 * 换到读得出字的那块后记下来，下次从它开始。
 */
public final class OcrProbe {

    /**
     * Mutable verdict filled in by probe, probeScenes or classify; seconds and conf start at -1 to
     * mean "not found", and sceneIndex stays -1 unless a scene produced the verdict.
     */
    public static class Result {
        public String text = "";
        public boolean ad;
        public boolean preAd;
        public boolean canSwipe;
        public boolean locked;
        public int seconds = -1;
        public String hits = "";
        public boolean landscape;
        public int conf = -1;                  /* OCR 平均置信（百分比），-1=没读到字 */
        public int sceneIndex = -1;            /* 本次依据的场景序号（0起）；-1=没用场景 */
        public String sceneAction;             /* 本场景的动作 */
        public String sceneName;               /* 本场景名 */

        /**
         * Builds a one-line log summary; for example locked with seconds 5 ends in " 倒计时5s", and
         * locked with seconds -1 ends in " 倒计时中".
         */
        public String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append(preAd ? "预告文字「" + text + "」 " : "底栏文字「" + text + "」");
            if (conf >= 0) sb.append(" 置信").append(conf).append("%");
            if (!hits.isEmpty()) sb.append(" 依据[").append(hits).append("]");
            sb.append(locked ? (seconds >= 0 ? " 倒计时" + seconds + "s" : " 倒计时中") :
                    (ad ? " 可划" : " 非广告"));
            return sb.toString();
        }
    }

    /* 竖屏读的区域（左,上,右,下，按画面比例） */
    static final double[][] REGIONS_PORTRAIT = {
            {0.02, 0.9285714285714286, 0.98, 0.9803571428571428},      /* 底栏   */
            {0.72, 0.04, 0.95, 0.092},                                 /* 右上角 */
    };

    /* 横屏右上窄区 */
    static final double[][] REGIONS_LANDSCAPE = {
            {0.68, 0.05, 0.86, 0.135},
            {0.87, 0.05, 0.978, 0.135},
    };
    static final double[][] REGIONS_LANDSCAPE_WIDE = {
            {0.56, 0.01, 0.995, 0.19},                   /* 宽顶带 */
    };
    static final double[][] REGIONS_LANDSCAPE_BOTTOM = {
            {0.02, 0.79, 0.98, 0.985},                   /* 底部横带 */
    };
    /* 横屏当前先读哪块：下标对应 LAND_NAMES */
    private static int landMode = 0;
    private static String lastFrameInfo = "";

    static double[][] regions(Context ctx, boolean landscape) {
        // Passing a null package asks Prefs.zone for the zone without a package.
        return regions(ctx, landscape, null);
    }

    /* 第 0 块可被用户自定义区域替换，其余用默认区域 */
    static double[][] regions(Context ctx, boolean landscape, String pkg) {
        // Only the first entry can come from the user zone, and it is copied without clamping; the
        // default entries are clamped into 0..1.
        double[][] base = landscape ? REGIONS_LANDSCAPE : REGIONS_PORTRAIT;
        double[] zone = Prefs.zone(ctx, landscape, pkg);
        // Fresh arrays are built, so callers that change the result never touch the static default
        // tables.
        double[][] out = new double[base.length][4];
        for (int i = 0; i < base.length; i++) {
            if (i == 0 && zone != null) {
                out[i] = new double[]{zone[0], zone[1], zone[2], zone[3]};
            } else {
                out[i][0] = clamp01(base[i][0]); out[i][1] = clamp01(base[i][1]);
                out[i][2] = clamp01(base[i][2]); out[i][3] = clamp01(base[i][3]);
            }
        }
        return out;
    }

    /** 区域像素指纹：每块区域取 3×8 个采样点，三个颜色分量各取高 5 位，FNV 拼哈希，
     *  用来判断画面是否跟上次一样。 */
    static long fingerprint(CaptureService.Frame f, double[][] regions) {
        // A return of 0 means "no fingerprint", and reuseIfSame refuses to reuse a cache entry for
        // 0.
        if (f == null || regions == null || regions.length == 0) return 0L;
        long h = 1469598103934665603L;
        final long FNV_MUL = 0x100000001b3L;
        ByteBuffer buf = f.buf;
        int rs = f.rowStride, ps = f.pixelStride, lim = f.limit;
        int samples = 0;
        for (int k = 0; k < regions.length; k++) {
            double[] r = regions[k];
            if (r == null) continue;
            // Fractions become pixel bounds, truncated; for example 0.72 of a 1080-wide frame
            // gives x0 777.
            int x0 = (int) (clamp01(r[0]) * f.w), x1 = (int) (clamp01(r[2]) * f.w);
            int y0 = (int) (clamp01(r[1]) * f.h), y1 = (int) (clamp01(r[3]) * f.h);
            if (x1 <= x0 || y1 <= y0) continue;
            for (int gy = 0; gy < 3; gy++) {
                // Samples the centres of three equal horizontal bands, at 1/6, 3/6 and 5/6 of the
                // height; for example y0 100 and y1 160 give rows 110, 130 and 150.
                int y = y0 + (y1 - y0) * (2 * gy + 1) / 6;
                for (int gx = 0; gx < 8; gx++) {
                    // The same idea across eight columns, at odd sixteenths of the width.
                    int x = x0 + (x1 - x0) * (2 * gx + 1) / 16;
                    // Assumes the first three bytes of a pixel start at row*rowStride +
                    // x*pixelStride in the buffer.
                    int idx = y * rs + x * ps;
                    int b = 0;
                    // A sample whose three bytes would pass the buffer limit hashes as 0 but is
                    // still counted.
                    if (idx + 2 < lim) {
                        // Keeps the top 5 bits of each of the three bytes, packed into 15 bits, so
                        // changes of less than 8 levels within one bucket do not alter the hash.
                        b = ((buf.get(idx) & 0xff) >> 3)
                                | ((buf.get(idx + 1) & 0xff) >> 3) << 5
                                | ((buf.get(idx + 2) & 0xff) >> 3) << 10;
                    }
                    // XOR then multiply is the FNV-1a step order, mixing each sample into the
                    // running 64-bit hash.
                    h ^= b; h *= FNV_MUL;
                    samples++;
                }
            }
        }
        return samples == 0 ? 0L : h;
    }

    /* 指纹缓存用键：前台包 + 横竖 + 每块区域坐标量化拼，换包或换区不会错串缓存。 */
    private static String zoneKey(String fg, boolean landscape, double[][] regions) {
        // Coordinates are scaled by 1000 and truncated, so 0.9285714 becomes 928; regions that
        // differ by less than 0.001 share a key, and a null region writes "[]".
        StringBuilder k = new StringBuilder().append(fg == null ? "" : fg).append('|').append(landscape ? 'L' : 'P');
        if (regions != null) {
            for (int i = 0; i < regions.length; i++) {
                double[] r = regions[i];
                k.append('[');
                if (r != null) for (int j = 0; j < r.length; j++) k.append((int) (r[j] * 1000)).append(',');
                k.append(']');
            }
        }
        return k.toString();
    }

    /* 上次有效判定的缓存（像素指纹命中就沿用，省 OCR 推理）。 */
    private static long lastFp;
    /**
     * Only results that are not ad, preAd or locked and that have non-empty text are stored here;
     * see remember.
     */
    private static Result lastFpResult;
    private static String lastFpKey = ""; /* lastFp 是哪套区算的指纹——换区不沿用 */
    private static long lastFpAt;         /* 缓存存入时刻（SystemClock.elapsedRealtime）——超龄不沿用 */
    private static final long FP_REUSE_MAX_MS = 20000L;

    /**
     * Needs every condition: a cached entry, a non-zero fingerprint equal to lastFp, and the same
     * zone key.
     */
    private static Result reuseIfSame(String zk, long fp) {
        if (lastFpResult == null || fp == 0 || lastFpResult.ad || lastFpResult.preAd || lastFpResult.locked
                || fp != lastFp || !zk.equals(lastFpKey)) return null;
        // Entries age out even on a static screen; for example an entry stored at 10000 ms and
        // checked at 31000 ms is 21000 ms old and is read again.
        if (SystemClock.elapsedRealtime() - lastFpAt > FP_REUSE_MAX_MS) return null;
        // Returns a field-by-field copy, so a caller that changes the result cannot corrupt the
        // cache.
        Result r = new Result();
        r.text = lastFpResult.text; r.ad = lastFpResult.ad; r.preAd = lastFpResult.preAd;
        r.canSwipe = lastFpResult.canSwipe; r.locked = lastFpResult.locked;
        r.seconds = lastFpResult.seconds; r.hits = lastFpResult.hits; r.landscape = lastFpResult.landscape;
        r.conf = lastFpResult.conf; r.sceneIndex = lastFpResult.sceneIndex;
        r.sceneAction = lastFpResult.sceneAction; r.sceneName = lastFpResult.sceneName;
        return r;
    }

    /**
     * Called on every OCR result before it is returned, so it also works as a tail call.
     */
    private static Result remember(String zk, long fp, Result r) {
        if (r != null && (r.ad || r.preAd || r.locked)) {
            // Any ad-like verdict clears the cache, which forces the next probe to run OCR even if
            // the pixels are unchanged.
            lastFpResult = null; lastFpKey = null; lastFp = 0; /* 不缓存广告/预告结果，下次必重读 */
        } else if (r != null && r.text != null && r.text.length() > 0) {
            /* 空读不缓存 */
            lastFpKey = zk; lastFp = fp; lastFpResult = r; lastFpAt = SystemClock.elapsedRealtime();
        }
        return r;
    }

    /** 把一组区域逐块裁出来跑 OCR，文字拼进 sb，acc 累计 置信×字数 与 字数。 */
    private static void readRegions(CaptureService.Frame f, double[][] reg,
                                     StringBuilder sb, float[] acc) {
        // Crops that come back null are skipped; each crop is recycled in finally, even when OCR
        // throws, and the exception then reaches the caller's catch.
        for (double[] r : reg) {
            Bitmap crop = CaptureService.frameCropBitmap(f, r[0], r[1], r[2], r[3]);
            if (crop == null) continue;
            try {
                OcrRec.Out o = OcrRec.recognize(crop);
                if (o == null || o.text.length() <= 0) continue;
                if (sb.length() > 0) sb.append(" ");
                sb.append(o.text);
                // Weights confidence by text length; for example 4 chars at 0.9 and 2 at 0.6 give
                // acc 4.8 and 6, a mean of 0.8.
                acc[0] += o.conf * o.text.length();
                acc[1] += o.text.length();
            } finally {
                crop.recycle();
            }
        }
    }

    /* ======================= 对外入口 ======================= */

    public static Result probe(Context ctx) {
        // Uses the foreground package stored in Prefs as the key for the zone and the cache.
        return probe(ctx, Prefs.foreground(ctx));
    }

    /** fg = 当前前台包。 */
    public static Result probe(Context ctx, String fg) {
        // Null means nothing could be judged; this differs from a Result with empty text.
        if (!CaptureService.isReady() || !OcrRec.isReady()) return null;
        CaptureService.Frame f = CaptureService.openFrame();
        if (f == null) return null;
        try {
            // Orientation is inferred only from frame width against height.
            boolean landscape = f.w > f.h;
            // landMode is reloaded from Prefs on each landscape call, so a value saved by an
            // earlier fallback takes effect here.
            if (landscape) landMode = Prefs.landMode(ctx);
            String nowInfo = f.w + "x" + f.h;
            // Logs only when the frame size changes, not on every probe.
            if (!nowInfo.equals(lastFrameInfo)) {
                lastFrameInfo = nowInfo;
                LogBus.d("画面尺寸 " + nowInfo + " → " + (landscape
                        ? "横屏：先取" + LAND_NAMES[landMode] + "，不中再换另两块" : "竖屏：取底部提示条"));
            }
            double[][] reg = regions(ctx, landscape, fg);
            /* 画面没变就沿用上次判定 */
            long fp = fingerprint(f, reg);
            String zk = zoneKey(fg, landscape, reg);
            Result cached = reuseIfSame(zk, fp);
            if (cached != null) return cached;

            StringBuilder sb = new StringBuilder();
            float[] acc = new float[]{0f, 0f};
            readRegions(f, reg, sb, acc);
            // Fewer than 2 characters, separators included, counts as "no text" and starts the
            // fallback; portrait never falls back.
            if (landscape && sb.length() < 2) {
                /* 当前区没读到字：从 landMode 往后依次换另两块候选区，取读到字更多的一块 */
                double[][][] cand = new double[][][]{reg, REGIONS_LANDSCAPE_WIDE, REGIONS_LANDSCAPE_BOTTOM};
                int pick = -1;
                for (int step = 0; step < cand.length; step++) {
                    // Candidates are tried from landMode on, wrapping at the end, skipping index 0,
                    // the region set already read above. For example, landMode 1 tries 1 then 2.
                    int k = (landMode + step) % cand.length;
                    if (k == 0) continue;
                    StringBuilder b2 = new StringBuilder();
                    float[] a2 = new float[]{0f, 0f};
                    readRegions(f, cand[k], b2, a2);
                    // A candidate replaces the current text only if it is strictly longer, so on a
                    // tie the earlier read wins.
                    if (b2.length() > sb.length()) {
                        reg = cand[k]; acc = a2; sb = b2; pick = k;
                    }
                    // Stops once there are at least 2 characters, so later candidates are not
                    // read.
                    if (sb.length() >= 2) break;
                }
                // pick stays -1 when no candidate read more text, and then landMode keeps its
                // value.
                if (pick >= 0) {
                    landMode = pick;
                    try {
                        // A failure to persist is swallowed; the in-memory landMode is still
                        // updated.
                        Prefs.setLandMode(ctx, pick);
                    } catch (Throwable ignored) {}
                    LogBus.d("横屏窄区没读到字 → " + LAND_NAMES[pick] + "兜底：读到「" + sb + "」");
                } else {
                    LogBus.d("横屏三块候选区都没读到字（帧 " + f.w + "x" + f.h + "）");
                }
            }
            Result r = new Result();
            r.text = sb.toString();
            r.landscape = landscape;
            // Length-weighted mean confidence, times 100 and truncated; -1 when nothing was read.
            r.conf = acc[1] > 0 ? (int) (acc[0] / acc[1] * 100) : -1;
            classify(r, ctx);
            // The key and fingerprint are recomputed from reg, which may now be a fallback set, so
            // the cached entry belongs to the regions that produced the text.
            return remember(zoneKey(fg, landscape, reg), fingerprint(f, reg), r);
        } catch (Throwable e) {
            LogBus.e("OCR 判定出错：" + e);
            return null;
        } finally {
            // The frame is closed on every path, including the early return of a cached result.
            f.close();
        }
    }

    /**
     * 按前台包配置的场景判定：每个场景有自己的区域。
     * 有关键词的场景只认这个词，命中即判广告；没关键词的场景用通用词表判定。
     * 没配置场景时退回 {@link #probe(Context, String)}。
     */
    public static Result probeScenes(Context ctx, String fg) {
        List<Prefs.Scene> scs = Prefs.scenes(ctx, fg);
        // With no scenes, behaviour is exactly probe.
        if (scs.isEmpty()) return probe(ctx, fg);
        if (!CaptureService.isReady() || !OcrRec.isReady()) return null;
        CaptureService.Frame f = CaptureService.openFrame();
        if (f == null) return null;
        try {
            boolean landscape = f.w > f.h;
            double[][] reg = new double[scs.size()][];
            // Prefs.sceneZone may give null for a scene; that scene is skipped during reading.
            for (int i = 0; i < scs.size(); i++) reg[i] = Prefs.sceneZone(ctx, landscape, fg, i);
            /* 缓存键里带上各场景的词和动作，配置变了不沿用 */
            StringBuilder bk = new StringBuilder(zoneKey(fg, landscape, reg));
            // Adds each scene's keyword and action to the key, so a cached verdict is dropped when
            // either changes.
            for (int i = 0; i < scs.size(); i++) { Prefs.Scene s = scs.get(i); bk.append('{').append(s.kw == null ? "" : s.kw).append('|').append(s.action == null ? "" : s.action).append('}'); }
            String zk = bk.toString();
            long fp = fingerprint(f, reg);
            Result cached = reuseIfSame(zk, fp);
            if (cached != null) return cached;

            StringBuilder hintAll = new StringBuilder();
            float[] hintAcc = new float[]{0f, 0f};
            boolean kwMissed = false;
            // Scenes are tried in list order; the first match returns, and later regions are not
            // read.
            for (int i = 0; i < scs.size(); i++) {
                Prefs.Scene s = scs.get(i);
                if (reg[i] == null) continue;
                // hintAcc accumulates across every fragment read so far, so a hit's conf also
                // includes earlier scenes' text.
                String fragment = readOne(f, reg[i], hintAcc);
                if (fragment.length() == 0) continue; /* 这块空白——下一块 */
                if (hintAll.length() > 0) hintAll.append(" ");
                hintAll.append(fragment);
                if (s.kw != null && s.kw.length() > 0) {
                    String norm = normalize(fragment);
                    String kw = normalize(s.kw);
                    // Both sides are normalized before matching, so full-width digits and removed
                    // punctuation do not block a match.
                    if (kw.length() > 0 && norm.contains(kw)) {
                        Result r = new Result();
                        r.landscape = landscape;
                        r.text = fragment;
                        r.conf = hintAcc[1] > 0 ? (int) (hintAcc[0] / hintAcc[1] * 100) : -1;
                        r.ad = true; r.canSwipe = true; r.locked = false; r.preAd = false;
                        r.hits = "场景词:" + s.kw;
                        r.sceneIndex = i; r.sceneAction = s.action; r.sceneName = s.name;
                        // Seconds are parsed only in portrait; in landscape they stay -1.
                        if (!landscape) r.seconds = parseSeconds(norm);
                        return remember(zk, fp, r);
                    }
                    // Records that a keyword scene read text but did not match; this only gates
                    // the verbose log below.
                    kwMissed = true;
                } else {
                    /* 没配关键词：走通用词表 */
                    Result rr = new Result();
                    rr.landscape = landscape;
                    rr.text = fragment;
                    rr.conf = hintAcc[1] > 0 ? (int) (hintAcc[0] / hintAcc[1] * 100) : -1;
                    // Classifies this one fragment alone; a verdict that is only locked also sets
                    // ad, so it returns here too.
                    classify(rr, ctx);
                    if (rr.ad || rr.preAd) {
                        rr.sceneIndex = i; rr.sceneAction = s.action; rr.sceneName = s.name;
                        return remember(zk, fp, rr);
                    }
                }
            }
            // No scene matched: the result holds all fragments joined with spaces and has every
            // flag false; classify is not run, so no candidate word is recorded.
            Result r = new Result();
            r.landscape = landscape;
            r.text = hintAll.toString();
            r.conf = hintAcc[1] > 0 ? (int) (hintAcc[0] / hintAcc[1] * 100) : -1;
            r.ad = false;
            if (kwMissed && hintAll.length() > 0 && Prefs.verboseLog(ctx))
                LogBus.d("场景都没命中，读到「" + hintAll + "」");
            return remember(zk, fp, r);
        } catch (Throwable e) {
            LogBus.e("按场景识别出错：" + e);
            return null;
        } finally {
            f.close();
        }
    }

    /** 裁一块区域→跑 OCR→置信乘字数累计进 acc；读不到返回空串。 */
    private static String readOne(CaptureService.Frame f, double[] r, float[] acc) {
        Bitmap crop = null;
        try {
            crop = CaptureService.frameCropBitmap(f, r[0], r[1], r[2], r[3]);
            if (crop == null) return "";
            OcrRec.Out o = OcrRec.recognize(crop);
            if (o == null || o.text.length() <= 0) return "";
            acc[0] += o.conf * o.text.length();
            acc[1] += o.text.length();
            return o.text;
        } catch (Throwable e) {
            LogBus.e("裁框识别出错：" + e);
            return "";
        } finally {
            if (crop != null) crop.recycle();
        }
    }

    /* ======================= 判定 ======================= */

    private static final String[] LAND_NAMES = {"右上窄区", "宽顶带", "底部横带"};

    /** 按词表给读到的文字定性：广告 / 预告 / 倒计时锁定 / 非广告。 */
    static void classify(Result r, Context ctx) {
        boolean ls = r.landscape;
        String t = normalize(r.text);
        // Resets every output first, so stale flags never survive when the same Result is
        // classified again.
        r.ad = false; r.preAd = false; r.canSwipe = false; r.locked = false; r.seconds = -1; r.hits = "";
        // Text under 2 characters after normalizing stays non-ad with no hits.
        if (t.length() < 2) return;

        StringBuilder hits = new StringBuilder();
        boolean hasAd = collect(t, Prefs.kw(ctx, ls, 4), hits);
        // In landscape the && short-circuits, so keyword list 5 is not even fetched.
        boolean hasPre = !ls && collect(t, Prefs.kw(ctx, ls, 5), hits); /* 预告词只在竖屏判 */
        boolean hasSwipe = collect(t, Prefs.kw(ctx, ls, 0), hits);
        boolean hasLock = collect(t, Prefs.kw(ctx, ls, 2), hits);
        // collect is called for every list, so hits gathers matches from all lists whatever the
        // verdict.
        boolean hasElse = collect(t, Prefs.kw(ctx, ls, 3), hits);
        boolean hasAux = collect(t, Prefs.kw(ctx, ls, 1), hits);
        int secs = parseSeconds(t);
        boolean timer = secs >= 0;
        // preAd wins only when neither list 4 nor list 3 matched.
        if (hasPre && !hasAd && !hasElse) { r.preAd = true; r.hits = hits.toString(); return; }
        // Ad when list 4 matches, or list 0 matches with list 1 or a timer, or a timer is present
        // with no list-3 hit; for example normalized text containing "12s" and no list-3 word
        // becomes ad and locked with seconds 12.
        if (!hasAd && !(hasSwipe && (hasAux || timer) || timer && !hasElse)) {
            /* 一个词都没命中：记为候选词 */
            if (hits.length() == 0) {
                Prefs.addCandidate(ctx, t);
                if (Prefs.verboseLog(ctx)) LogBus.d("底栏读到「" + t + "」但一个词都没命中 → 已记为候选词");
            }
            r.hits = hasElse ? "别处词" : "";
            return;
        }
        r.ad = true;
        // Any digits followed by a unit lock the verdict, and a locked verdict is never swipeable.
        r.locked = hasLock || timer;
        r.canSwipe = !r.locked;
        r.seconds = r.locked ? secs : -1;
        r.hits = hits.toString();
    }

    /* ======================= 小工具 ======================= */

    /** 全角→半角、去掉空白和标点，并修正几处常见 OCR 错字。 */
    private static String normalize(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Maps full-width digits and Latin letters to ASCII; for example "５Ｓ" becomes "5S",
            // and case is kept.
            if (c >= 0xFF10 && c <= 0xFF19) c = (char) ('0' + (c - 0xFF10));
            else if (c >= 0xFF21 && c <= 0xFF3A) c = (char) ('A' + (c - 0xFF21));
            else if (c >= 0xFF41 && c <= 0xFF5A) c = (char) ('a' + (c - 0xFF41));
            if (c == ' ' || c == '　' || c == '·' || c == '｜' || c == '|'
                    || c == '～' || c == '~' || c == '。' || c == '.' || c == '，' || c == ',' || c == '、') continue;
            out.append(c);
        }
        // Replacements run after punctuation removal, so a misread pair split by a space is still
        // fixed.
        return out.toString().replace("上猾", "上滑").replace("华动", "滑动").replace("继绩", "继续");
    }

    /**
     * Every keyword is checked without stopping early; null and empty keywords are skipped.
     */
    private static boolean collect(String t, String[] kws, StringBuilder hits) {
        boolean any = false;
        for (String k : kws) {
            if (k != null && k.length() > 0 && t.contains(k)) {
                any = true;
                // The length check runs before appending, so hits can end up slightly longer than
                // 40 characters.
                if (hits.length() < 40) hits.append(hits.length() > 0 ? "/" : "").append(k);
            }
        }
        return any;
    }

    /** 找第一个 数字 + 单位 's'/'S'/'秒' 字样，返回秒数；没有返回 -1。 */
    static int parseSeconds(String t) {
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c < '0' || c > '9') continue;
            int j = i;
            while (j < t.length() && t.charAt(j) >= '0' && t.charAt(j) <= '9') j++;
            if (j < t.length()) {
                char u = t.charAt(j);
                if (u == 's' || u == 'S' || u == '秒') {
                    try {
                        // A digit run too long for an int makes parseInt throw, and the method
                        // then returns -1.
                        return Integer.parseInt(t.substring(i, j));
                    } catch (Throwable e) {
                        return -1;
                    }
                }
            }
            // Jumps past the digit run; the loop increment then also skips the non-digit at j,
            // which cannot start a run.
            i = j;
        }
        return -1;
    }

    /**
     * NaN fails both comparisons, so it is returned unchanged.
     */
    private static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
}
