package com.raltavik.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.PowerManager;

/** 保活：CPU 常醒锁 + 循环播放一段静音音频，让系统别把录屏服务冻住。 */
public final class KeepAlive {

    private KeepAlive() {}

    private static PowerManager.WakeLock lock;
    private static AudioTrack track;

    public static synchronized void start(Context c) {
        ensureLock(c);
        if (track != null) return;
        try {
            int rate = 8000, frames = rate;   // 一秒的静音，循环播放
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(frames * 2)
                    .build();
            track.write(new short[frames], 0, frames);
            track.setLoopPoints(0, frames, -1);
            track.setVolume(0f);
            track.play();
        } catch (Throwable t) {
            LogBus.w("静音音频起不来（" + t + "），只靠常醒锁");
            track = null;
        }
    }

    public static synchronized void ensureLock(Context c) {
        try {
            if (lock == null) {
                PowerManager pm = (PowerManager) c.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dramamate:capture");
                lock.setReferenceCounted(false);
            }
            if (!lock.isHeld()) lock.acquire();
        } catch (Throwable t) {
            LogBus.w("常醒锁拿不到：" + t);
        }
    }

    public static synchronized void releaseLock() {
        if (lock != null && lock.isHeld()) lock.release();
    }

    public static synchronized void stop() {
        releaseLock();
        lock = null;
        if (track != null) {
            try { track.stop(); track.release(); } catch (Throwable ignored) {}
            track = null;
        }
    }
}
