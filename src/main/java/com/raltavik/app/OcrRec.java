/*
 * Loads an ONNX text-recognition model and a line-per-entry character list from app assets into
 * one static instance, then reads text from an already-cropped bitmap band. ensure must succeed
 * before recognize returns anything: until then isReady is false and recognize returns null.
 * recognize counts bright pixels per column, picks the densest column cluster, crops it tightly
 * with cut, scales it to a fixed height and runs the session. It then greedily decodes the
 * per-step scores into text with a mean confidence. If that result is weak, the whole band's width
 * is tried as well.
 */
package com.raltavik.app;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

/** PP-OCRv4 识别（rec.onnx + CTC 贪心解码 + ppocr_keys_v1.txt）。
 * 模型从 assets 读取（优先 rec.onnx.gz）。加载失败时置 failed 标志并记日志。 */
public final class OcrRec {
    private static OcrRec inst;
    private static volatile boolean loading, failed;
    private OrtEnvironment env;
    private OrtSession session;
    private String inputName = "x";
    private String[] keys;

    /**
     * Reads inst once into a local so the null check and the session check see the same instance.
     */
    public static boolean isReady() { OcrRec r = inst; return r != null && r.session != null; }
    public static boolean isFailed() { return failed; }
    public static synchronized void retry() { failed = false; }

    /**
     * Builds a complete instance in a local and publishes it to inst only after the session
     * exists, so isReady never sees a half-loaded engine. Any failure sets failed and leaves inst
     * unchanged; ensure itself does not check failed, so a later call tries again.
     */
    public static synchronized void ensure(Context ctx) {
        if (isReady() || loading) return;
        loading = true;
        try {
            OcrRec r = new OcrRec();
            r.env = OrtEnvironment.getEnvironment();
            r.keys = readKeys(ctx);
            byte[] model = readModel(ctx);
            OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
            // Option errors are swallowed so that a runtime rejecting these settings still loads
            // with defaults.
            try { opts.setIntraOpNumThreads(2); opts.setOptimizationLevel(
                    OrtSession.SessionOptions.OptLevel.ALL_OPT); } catch (Throwable ignore) { }
            r.session = r.env.createSession(model, opts);
            // Replaces the default input name "x" with the session's first declared input, which
            // run keys its feed map by.
            if (!r.session.getInputInfo().isEmpty()) {
                r.inputName = r.session.getInputInfo().keySet().iterator().next();
            }
            inst = r;
            LogBus.i("OCR 引擎就绪：PP-OCRv4 识别模型，字典 " + r.keys.length + " 字");
        } catch (Throwable e) {
            failed = true;
            LogBus.e("OCR 引擎加载失败：" + e);
        } finally { loading = false; }
    }

    private static byte[] readModel(Context ctx) throws Exception {
        InputStream in;
        // The gzip asset is preferred; only a missing gzip asset falls back to the plain one, and
        // other errors propagate to ensure.
        try { in = new GZIPInputStream(ctx.getAssets().open("rec.onnx.gz"), 8192); }
        catch (FileNotFoundException e) { in = ctx.getAssets().open("rec.onnx"); }
        // The 12 MB capacity only presizes the buffer; larger models still grow it.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(12 * 1024 * 1024);
        byte[] buf = new byte[65536]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close(); return bo.toByteArray();
    }

    private static byte[] readAsset(Context ctx, String name) throws Exception {
        InputStream in = ctx.getAssets().open(name);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close(); return bo.toByteArray();
    }

    private static String[] readKeys(Context ctx) throws Exception {
        String txt = new String(readAsset(ctx, "ppocr_keys_v1.txt"), "UTF-8");
        // Line i becomes the character for model class i + 1. Trailing empty lines are dropped by
        // split, and CR is stripped so CRLF files give the same keys.
        String[] lines = txt.split("\n");
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String s = lines[i];
            if (s.endsWith("\r")) s = s.substring(0, s.length() - 1);
            out[i] = s;
        }
        return out;
    }

    public static final class Out { public final String text; public final float conf;
        Out(String t, float c) { text = t; conf = c; } }

    /** 识别区域中的字幕文字（输入已裁好）。识别不出或出错返回 null。 */
    public static String recognizeBand(Bitmap band) { Out o = recognize(band); return o == null ? null : o.text; }

    /** 同一异常 20 秒内只报一次。 */
    private static String lastErrText = ""; private static long lastErrAt;
    /**
     * Suppresses a repeat of the same message text within 20 seconds; a different message resets
     * the window.
     */
    private static void logError(Throwable t) {
        String msg = String.valueOf(t);
        long now = System.currentTimeMillis();
        if (msg.equals(lastErrText) && now - lastErrAt < 20_000) return;
        lastErrText = msg; lastErrAt = now;
        LogBus.e("OCR 识别出错：" + msg);
    }

    public static Out recognize(Bitmap band) {
        if (!isReady() || band == null) return null;
        try {
            int w = band.getWidth(), h = band.getHeight();
            int[] px = new int[w * h];
            band.getPixels(px, 0, w, 0, 0, w, h);
            // 1) 逐列亮像素数（RGB 均值 > 140）
            int[] colBright = new int[w];
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    int p = px[row + x];
                    // A pixel counts as bright when its RGB mean exceeds 140, so the segmentation
                    // looks for light glyph pixels.
                    if ((((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255)) / 3 > 140) colBright[x]++;
                }
            }
            // 2) 先识别主字符段
            int[] seg = bestSeg(colBright, w);
            Out best = seg == null ? null : cut(band, px, colBright, w, h, seg[0], seg[1]);
            // 3) 主字符段无结果或置信不足 → 整条画面再识别一次，取置信更高者
            if (best == null || best.conf < 0.99f) {
                Out whole = cut(band, px, colBright, w, h, 0, w - 1);
                if (whole != null && (best == null || whole.conf > best.conf)) best = whole;
            }
            return best;
        } catch (Throwable e) { logError(e); return null; }
    }

    /** 逐列密度主字符段区间 [start,end]：取亮像素总数最高的一个连续簇（间隙超过 maxGap 即断开，
     *  宽度不足 minW 的簇不计）。无则返回 null。 */
    private static int[] bestSeg(int[] counts, int w) {
        // Both limits scale with width but have floors; for w = 1000, maxGap = 20 and minW = 30,
        // and for w = 200, maxGap = 8 and minW = 6.
        int maxGap = Math.max(8, (int) (w * 0.02));
        int minW = Math.max(6, (int) (w * 0.03));
        int[] best = null; int bStart = -1, bEnd = -1, bSum = -1; int gap = 0, sum = 0;
        for (int x = 0; x < w; x++) {
            // A column joins a cluster with at least 2 bright pixels; quieter columns only count
            // toward the gap.
            if (counts[x] >= 2) {
                if (bStart < 0) { bStart = x; sum = 0; }
                sum += counts[x]; gap = 0; bEnd = x;
            } else if (bStart >= 0) {
                gap++;
                if (gap > maxGap) {
                    // A cluster is closed only after more than maxGap quiet columns, and its width
                    // runs to its last bright column, excluding the gap. Strict > keeps the
                    // earlier cluster on equal sums.
                    if (bEnd - bStart + 1 >= minW && sum > bSum) { bSum = sum; best = new int[]{bStart, bEnd}; }
                    bStart = -1;
                }
            }
        }
        // Handles a cluster still open at the right edge, which the loop never closed.
        if (bStart >= 0 && bEnd - bStart + 1 >= minW && sum > bSum) best = new int[]{bStart, bEnd};
        return best;
    }

    /** 在给定列区间内按亮像素取列、行范围→裁切→缩放→识别。 */
    private static Out cut(Bitmap band, int[] px, int[] cols, int w, int h, int cx0, int cx1) throws Exception {
        // 列范围：区间内亮像素数 ≥2 的首尾列
        int colFirst = -1, colLast = -1;
        // Narrows the range to its first and last columns with at least 2 bright pixels, then
        // finds bright rows only within those columns.
        for (int x = cx0; x <= cx1 && x < w; x++) {
            if (cols[x] >= 2) { if (colFirst < 0) colFirst = x; colLast = x; }
        }
        if (colFirst < 0) return null;
        int[] rowBr = new int[h];
        for (int y = 0; y < h; y++) {
            int row = y * w, cc = 0;
            for (int x = colFirst; x <= colLast; x++) {
                int p = px[row + x];
                if ((((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255)) / 3 > 140) cc++;
            }
            rowBr[y] = cc;
        }
        // 行范围：亮像素数 ≥2 的首尾行
        int ry0 = -1, ry1 = -1;
        for (int y = 0; y < h; y++) {
            if (rowBr[y] >= 2) { if (ry0 < 0) ry0 = y; ry1 = y; }
        }
        if (ry0 < 0) return null;
        // Pads the box by 6 columns and 4 rows, clamped to the band; boxes under 8 pixels either
        // way are rejected.
        int x0 = Math.max(0, colFirst - 6), x1 = Math.min(w - 1, colLast + 6);
        int y0 = Math.max(0, ry0 - 4), y1 = Math.min(h - 1, ry1 + 4);
        int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
        if (bw < 8 || bh < 8) return null;
        // Keeps the aspect ratio at height REC_H. For bw = 300 and bh = 60, scaledW = round(300 *
        // 48 / 60) = 240; a 3000 by 40 box gives 3600, capped to 1200.
        int scaledW = Math.max(16, (int) Math.round(bw * (double) REC_H / bh));
        if (scaledW > REC_MAX_W) scaledW = REC_MAX_W;
        Bitmap crop = Bitmap.createBitmap(band, x0, y0, bw, bh);
        Bitmap scaled = (bw == scaledW && bh == REC_H) ? crop
                : Bitmap.createScaledBitmap(crop, scaledW, REC_H, true);
        float[] in = new float[3 * REC_H * scaledW];
        int plane = REC_H * scaledW;
        int[] sp = new int[plane];
        scaled.getPixels(sp, 0, scaledW, 0, 0, scaledW, REC_H);
        // Writes planar channels in blue, green, red order, each mapped from 0..255 to -1..1 by
        // (v/255 - 0.5) / 0.5.
        for (int i = 0; i < plane; i++) {
            int p = sp[i];
            in[i] = (((p & 255) / 255.0f) - 0.5f) / 0.5f;
            in[plane + i] = ((((p >> 8) & 255) / 255.0f) - 0.5f) / 0.5f;
            in[2 * plane + i] = ((((p >> 16) & 255) / 255.0f) - 0.5f) / 0.5f;
        }
        // The identity checks keep the caller's band from being recycled when crop or scaling
        // returns the same bitmap.
        if (scaled != crop && scaled != band) scaled.recycle();
        if (crop != band) crop.recycle();
        long[] shape = new long[]{1, 3, REC_H, scaledW};
        OnnxTensor t = null; OrtSession.Result res = null;
        try {
            t = OnnxTensor.createTensor(inst.env, FloatBuffer.wrap(in), shape);
            res = inst.session.run(Collections.singletonMap(inst.inputName, t));
            // The output is cast to [batch][time step][class] scores, and only batch 0 is read.
            float[][][] logits = (float[][][]) res.get(0).getValue();
            StringBuilder sb = new StringBuilder();
            float confSum = 0f; int steps = 0, prev = -1;
            for (int ti = 0; ti < logits[0].length; ti++) {
                float[] row = logits[0][ti];
                int best = 0;
                for (int c = 1; c < row.length; c++) if (row[c] > row[best]) best = c;
                confSum += row[best]; steps++;
                // Class 0 is treated as blank. A class equal to the previous step's is skipped, so
                // repeats collapse unless a different class comes between them; indices beyond the
                // key list are dropped.
                if (best != 0 && best != prev && best - 1 >= 0 && best - 1 < inst.keys.length) {
                    sb.append(inst.keys[best - 1]);
                }
                prev = best;
            }
            // Spaces are removed after decoding, so a band decoding only to spaces returns null.
            String text = sb.toString().replace(" ", "");
            float conf = steps > 0 ? confSum / steps : 0;
            LogBus.d("OCR 原文「" + text + "」置信 " + (int) (conf * 100) + "%");
            if (text.length() == 0) return null;
            return new Out(text, conf);
        } finally {
            if (res != null) try { res.close(); } catch (Throwable ignore) { }
            if (t != null) try { t.close(); } catch (Throwable ignore) { }
        }
    }

    /**
     * Returns null on any thrown error; BitmapFactory itself also returns null for data it cannot
     * decode.
     */
    static Bitmap decode(byte[] bytes) {
        try {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Every crop is scaled to this height, and the tensor shape uses it as well.
     */
    private static final int REC_H = 48;   // 与 PPOCRv4 识别模型一致，全流程统一
    private static final int REC_MAX_W = 1200;   // 缩放后输入宽度上限

}
