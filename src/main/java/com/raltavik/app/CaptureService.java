package com.raltavik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * 录屏通道：前台服务裹着 MediaProjection。
 *
 *   • 每次取帧前先按屏幕真实像素校正录屏缓冲（尺寸/方向变了就重建）；
 *   • 服务被系统重启、解锁后发现通道断开、长时间没有新画面时，用缓存的授权重建通道（不弹窗）；
 *   • 授权失效时清掉缓存的授权，并通知用户重新授权。
 */
public class CaptureService extends Service {

    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_DATA = "data";
    /** 这一次开服务的 Intent 里，录屏 data 是不是刚从授权弹窗拿回来的新鲜货 */
    public static final String EXTRA_FRESH = "fresh";

    private static final int NOTIFY_ID = 1001;
    private static final String CHANNEL = "dramamate_capture";

    // 录屏缓冲当前的尺寸、密度和方向（与屏幕真实像素一致）
    private int width, height, dpi, rotation = -1;
    // 录屏通道
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    // 缓存的录屏授权，供重建通道时复用
    private static volatile int sCode;
    private static volatile Intent sData;
    private HandlerThread thread;
    private Handler handler;
    private static volatile CaptureService instance;

    // 最近一次拿到帧（或通道就绪）的时间，elapsedRealtime
    private static long lastFrameAt = SystemClock.elapsedRealtime();
    private static final long A11Y_NOTICE_COOLDOWN_MS = 60L*60L*1000L; // 无障碍提示最间隔这么久才催一次
    private static long lastRearmAt = 0;

    // 日志节流与计数
    private static long lastReadyLog = 0;
    private static int nullStreak = 0;
    private static int idleStreak = 0;

    /** 录屏通道是否就绪 */
    public static boolean isReady(){
        CaptureService s = instance;
        return s != null && s.reader != null;
    }

    /** 最近 ms 毫秒内是否拿到过画面 */
    public static boolean frameFresh(int ms){
        long at = lastFrameAt;
        return at > 0 && SystemClock.elapsedRealtime() - at < ms;
    }

    /**
     * 屏幕尺寸或方向变了就按新尺寸重建录屏缓冲；没变时什么也不做。
     * openFrame 每次取帧前都会调用。
     */
    public static synchronized void ensureSize(){
        CaptureService s = instance;
        if(s == null || s.reader == null || s.display == null) return;
        try{
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) s.getSystemService(WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(dm);
            int rot = wm.getDefaultDisplay().getRotation();
            // The rotation is compared as well as the size, so a turn that keeps the same pixel
            // dimensions still rebuilds the buffer.
            if(dm.widthPixels == s.width && dm.heightPixels == s.height && rot == s.rotation) return;

            ImageReader old = s.reader;
            // The new reader is created and attached before the old one is closed, so the virtual
            // display never writes to a closed surface. A capacity of 2 images means holding two
            // Frames open stalls delivery.
            ImageReader nv = ImageReader.newInstance(
                    dm.widthPixels, dm.heightPixels, PixelFormat.RGBA_8888, 2);
            s.width = dm.widthPixels; s.height = dm.heightPixels; s.dpi = dm.densityDpi; s.rotation = rot;
            s.reader = nv;
            s.display.resize(s.width, s.height, s.dpi);
            s.display.setSurface(nv.getSurface());
            if(old != null) old.close();
            LogBus.d("屏幕方向变了 → 重建录屏缓冲 "+s.width+"x"+s.height
                    +(s.width > s.height ? "（横屏）" : "（竖屏）"));
            // Idle and missing-frame counts restart from zero against the new buffer.
            nullStreak = 0;
        }catch(Throwable t){ LogBus.e("重建录屏缓冲失败："+t); }
    }

    /**
     * 取最新一帧画面。每次取帧前先 ensureSize，再用 acquireLatestImage 取帧；
     * Frame 内部持有 Image，用完 close()。
     */
    public static Frame openFrame(){
        CaptureService s = instance;
        if(s == null || s.reader == null) return null;
        Image img = null;
        try{
            ensureSize();
            // acquireLatestImage returns null when no new frame has arrived. Up to three tries
            // with two 45 ms sleeps means a caller waits at most about 90 ms.
            for(int attempt = 0; attempt < 3 && img == null; attempt++){
                if(attempt > 0){
                    try{ Thread.sleep(45); }catch(InterruptedException ignored){}
                }
                img = s.reader.acquireLatestImage();
            }
            if(img == null){
                long now = SystemClock.elapsedRealtime();
                ++idleStreak;
                if(now - lastReadyLog > 30_000){
                    lastReadyLog = now;
                    LogBus.d("画面没有变化（暂停播放、静止画面时属正常），继续等待");
                }
                // 60 秒没有新画面 → 用同一个授权重建通道（最多每 3 分钟一次）
                if(now - lastFrameAt > 60_000 && now - lastRearmAt > 180_000){
                    lastRearmAt = now;
                    LogBus.w("已 60 秒没有新画面，尝试用同一个授权重建录屏通道");
                    s.rearm();
                }
                return null;
            }
            nullStreak = 0;
            idleStreak = 0;
            // Every successful frame restarts the 60-second idle window.
            lastFrameAt = SystemClock.elapsedRealtime();
            Frame f = new Frame();
            Image.Plane p = img.getPlanes()[0];
            // The buffer belongs to img and is valid only until Frame.close().
            f.buf = p.getBuffer();
            f.pixelStride = p.getPixelStride();
            f.rowStride = p.getRowStride();
            f.w = img.getWidth(); f.h = img.getHeight();
            if(f.w != s.width || f.h != s.height)
                LogBus.d("帧尺寸 "+f.w+"x"+f.h+" 与缓冲 "+s.width+"x"+s.height+" 不一致");
            f.limit = f.buf.limit();
            f.img = img;
            // Ownership passes to the Frame, and clearing img keeps the catch block from closing
            // an image the caller now holds.
            img = null;
            return f;
        }catch(Throwable t){
            try{ if(img != null) img.close(); }catch(Throwable ignored){}
            return null;
        }
    }

    /** 按比例坐标（加偏移）裁出区域的 ARGB 像素；outDim 返回宽高，区域为空时返回 null */
    static private int[] cropPixels(Frame f, double x1,double y1,double x2,double y2,
                                    double px,double py, int[] outDim){
        if(f == null) return null;
        int w = f.w, h = f.h;
        // Coordinates are fractions of the frame plus an offset. For example, x1=0.1, px=0.05 and
        // w=1080 give l=(int)(0.15*1080)=162. Edges are then clamped to the frame.
        int l = (int)((x1+px)*w), t = (int)((y1+py)*h);
        int r = (int)((x2+px)*w), b = (int)((y2+py)*h);
        if(l < 0) l = 0;
        if(t < 0) t = 0;
        if(r > w) r = w;
        if(b > h) b = h;
        int cw = r - l, ch = b - t;
        // An area that is empty, inverted, or entirely off-frame yields null, and outDim is left
        // unwritten.
        if(cw <= 0 || ch <= 0) return null;
        int[] argb = new int[cw*ch];
        ByteBuffer buf = f.buf;
        int rowStride = f.rowStride, pixStride = f.pixelStride, limit = f.limit;
        for(int j = 0; j < ch; j++){
            // Rows advance by rowStride, not w*pixelStride, because rows may carry padding.
            int yoff = (t+j)*rowStride;
            for(int i = 0; i < cw; i++){
                int off = yoff + (l+i)*pixStride;
                // A pixel whose three colour bytes would reach the buffer limit is filled with
                // opaque black instead of being read.
                if(off+2 >= limit){ argb[j*cw+i] = 0xFF000000; continue; }
                // RGBA_8888 stores bytes as R, G, B, A. Alpha is ignored and every output pixel is
                // opaque.
                int rv = buf.get(off) & 0xFF, gv = buf.get(off+1) & 0xFF, bv = buf.get(off+2) & 0xFF;
                argb[j*cw+i] = 0xFF000000 | (rv<<16) | (gv<<8) | bv;
            }
        }
        outDim[0] = cw; outDim[1] = ch;
        return argb;
    }

    /**
     * Same as frameCropPng but without an offset, returning a Bitmap the caller must recycle.
     */
    public static Bitmap frameCropBitmap(Frame f, double x1,double y1,double x2,double y2){
        int[] dim = new int[2];
        int[] px = cropPixels(f, x1,y1,x2,y2, 0,0, dim);
        if(px == null) return null;
        try{ return Bitmap.createBitmap(px, dim[0], dim[1], Bitmap.Config.ARGB_8888); }
        catch(Throwable t){ return null; }
    }

    /**
     * 裁出区域并直接编码为 PNG 字节。
     * 编码失败返 null。
     */
    public static byte[] frameCropPng(Frame f, double x1,double y1,double x2,double y2,
                                      double px,double py){
        int[] dim = new int[2];
        int[] argb = cropPixels(f, x1,y1,x2,y2, px,py, dim);
        if(argb == null) return null;
        Bitmap bm = null;
        try{
            bm = Bitmap.createBitmap(argb, dim[0], dim[1], Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
            return bos.toByteArray();
        }catch(Throwable t){
            return null;
        }finally{
            // The PNG bytes are already copied out, so the bitmap is recycled on success as well
            // as on failure.
            if(bm != null){ try{ bm.recycle(); }catch(Throwable ignored){} }
        }
    }

    /** 帧：仅暴露读像素所需字段；用完务必 close()（释放 reader 槽位） */
    public static class Frame {
        public int w,h;
        public int pixelStride,rowStride; public ByteBuffer buf; public int limit;
        private Image img;
        public void close(){
            if(img != null){
                try{ img.close(); }catch(Throwable ignored){}
                img = null;
            }
        }
    }

    /** 有没有可复用的授权记录 */
    public static boolean hasToken(){ return sData != null && sCode != 0; }

    /** 录屏没活就用缓存授权重起一个（不弹窗）；有活就不动 */
    public static boolean restart(Context ctx){
        // Returns true once a start has been requested, not when the channel is ready.
        if(isReady()) return true;
        if(!hasToken()) return false;
        start(ctx, sCode, sData);
        return true;
    }

    public static void start(Context ctx, int code, Intent data){
        try{
            // Only a usable pair (nonzero code, non-null data) replaces the cached grant, so a
            // null call never wipes it.
            // restart() hands back the cached data itself, which is not fresh.
            boolean fresh = data != null && code != 0 && data != sData;
            if(code != 0 && data != null){ sCode = code; sData = data; }
            Intent it = new Intent(ctx, CaptureService.class);
            it.putExtra(EXTRA_CODE, code);
            it.putExtra(EXTRA_DATA, data);
            // 关键：data 是不是当场刚从弹窗拿回来的
            it.putExtra(EXTRA_FRESH, fresh);
            // From API 26 a service started this way must call startForeground soon after;
            // onCreate does that through startInForeground.
            if(Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it);
            else ctx.startService(it);
        }catch(Throwable t){ LogBus.e("启动录屏服务失败："+t); }
    }
    public static void stop(Context ctx){
        try{ ctx.stopService(new Intent(ctx, CaptureService.class)); }catch(Throwable ignored){}
    }

    @Override public IBinder onBind(Intent intent){ return null; }

    @Override public void onCreate(){
        CrashLog.install(this);
        super.onCreate();
        instance = this;
        thread = new HandlerThread("dramamate-capture");
        thread.start();
        handler = new Handler(thread.getLooper());
        startInForeground();
        // 保活：CPU 常醒锁 + 静音音频（见 KeepAlive）
        KeepAlive.start(this);
        // 监听息屏/亮屏/解锁；解锁后自检录屏通道
        IntentFilter sf = new IntentFilter();
        sf.addAction(Intent.ACTION_SCREEN_OFF);
        sf.addAction(Intent.ACTION_SCREEN_ON);
        sf.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenRx, sf);
        Session.beat(this);
        handler.postDelayed(beatTask, 60_000);
    }

    private final Runnable beatTask = new Runnable(){ public void run(){
        Session.beat(CaptureService.this);
        // Removing first keeps a single repeating 60-second chain even if this task is also posted
        // elsewhere.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 60_000);
    }};

    private final BroadcastReceiver screenRx = new BroadcastReceiver(){
        public void onReceive(Context c, Intent i){
            String a = i.getAction();
            if(Intent.ACTION_SCREEN_OFF.equals(a)){
                // 息屏：放开常醒锁，静音音频继续占着；亮屏/解锁时补回
                KeepAlive.releaseLock();
                LogBus.d("屏幕已关：CPU 常醒锁已放开，静音音频继续占着，等解锁");
            }else if(Intent.ACTION_SCREEN_ON.equals(a)){
                KeepAlive.ensureLock(CaptureService.this);
                LogBus.d("屏幕已亮：CPU 常醒锁已补回");
            }else if(Intent.ACTION_USER_PRESENT.equals(a)){
                KeepAlive.ensureLock(CaptureService.this);
                // 延后一点再检查录屏通道
                handler.postDelayed(new Runnable(){ public void run(){ rearmIfDead("解锁"); }}, 1200);
            }
        }
    };

    /** 最近任务被划：记一笔 */
    @Override public void onTaskRemoved(Intent rootIntent){
        Session.taskRemoved(this);
        LogBus.w("应用被从最近任务里划掉：系统会把录屏通道与悬浮窗一起停掉");
        super.onTaskRemoved(rootIntent);
    }

    private void startInForeground(){
        try{
            if(Build.VERSION.SDK_INT >= 26){
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel ch = new NotificationChannel(CHANNEL, "录屏识别", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
                Notification n = new Notification.Builder(this, CHANNEL)
                        .setContentTitle("追剧助手")
                        .setContentText("录屏通道已开启（只用于识别广告画面，不保存视频）")
                        .setSmallIcon(android.R.drawable.ic_menu_view)
                        .setOngoing(true)
                        .setContentIntent(mainIntent())
                        .build();
                startForeground(NOTIFY_ID, n);
            }else{
                Notification n = new Notification.Builder(this)
                        .setContentTitle("追剧助手").setContentText("录屏通道已开启")
                        .setSmallIcon(android.R.drawable.ic_menu_view)
                        .setOngoing(true)
                        .setContentIntent(mainIntent())
                        .build();
                startForeground(NOTIFY_ID, n);
            }
        }catch(Throwable t){ LogBus.e("前台通知失败："+t); }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId){
        try{
            if(intent != null){
                int code = intent.getIntExtra(EXTRA_CODE, 0);
                Intent data = intent.getParcelableExtra(EXTRA_DATA);
                boolean fresh = intent.getBooleanExtra(EXTRA_FRESH, false);
                // 用户刚批了新授权：丢掉旧通道，以新授权为准重建
                if(fresh && projection != null){
                    LogBus.d("收到新的录屏授权 → 丢掉旧通道重接");
                    // The old projection is dropped without stop(). Its onStop callback is then
                    // ignored by the identity check in setup().
                    projection = null; dropDisplay(); lastFrameAt = 0;
                }
                if(code != 0 && data != null && (projection == null || reader == null)){
                    setup(code, data);
                }
            }else if(reader == null && hasToken()){
                // 服务被系统重启（intent 为空）：用上次记住的授权重建录屏通道（不弹窗）
                LogBus.d("服务被系统重启，用上次的录屏授权自动接回通道（不弹窗）");
                setup(sCode, sData);
            }
        }catch(Throwable t){ LogBus.e("启动录屏失败："+t); }
        // START_STICKY makes the system restart the service with a null intent, which the branch
        // above handles.
        return START_STICKY;
    }

    /** 解锁后自检：通道断了就用缓存授权接回，接不回就提示重新授权 */
    private void rearmIfDead(String why){
        if(isReady()){
            LogBus.d("解锁后录屏通道正常，无需处理");
            return;
        }
        LogBus.w("录屏通道已断开（"+why+"），尝试自动接回");
        if(!hasToken()){ notifyReauth(); return; }
        setup(sCode, sData);
        if(isReady()) LogBus.i("录屏通道已自动接回，不用重新授权");
        else notifyReauth();
    }

    /** 点通知回到主页 */
    private PendingIntent mainIntent(){
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required when targeting Android 12 and later, and is available from
        // API 23.
        return PendingIntent.getActivity(this, 11, i,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /** 录屏被系统停掉：管控激进的机型上（已看过后台引导）最多每小时再标记一次后台设置提示 */
    private void noteKeptAway(boolean hadRun){
        try{
            if(!hadRun || !Device.aggressive() || !Prefs.bgGuideDone(this)) return;
            // This uses wall-clock time against the stored hint time, allowing at most one flag
            // per hour.
            if(System.currentTimeMillis() - Prefs.bgHintAt(this) < 60L*60L*1000L) return;
            Prefs.setBgHintAgain(this, true);
        }catch(Throwable ignored){}
    }

    // ---- 无障碍被系统关掉时的提示 ----
    private static long lastA11yNoticeAt = 0;
    /** 无障碍断开：提示一次（带冷却） */
    public static void notifyA11yLost(){
        try{
            CaptureService s = instance; if(s == null) return;
            long now = SystemClock.elapsedRealtime();
            // Elapsed realtime is used so that clock changes do not shorten or extend the one-hour
            // cooldown. 0 means no notice yet (or reset), so the first one is never held back.
            if(lastA11yNoticeAt > 0 && now - lastA11yNoticeAt < A11Y_NOTICE_COOLDOWN_MS) return;
            lastA11yNoticeAt = now;
            s.postA11yNotice();
        }catch(Throwable ignored){}
    }
    /** 无障碍恢复：撤掉提示并复位冷却（下回再掉能马上再催） */
    public static void clearA11yNotice(){
        try{
            CaptureService s = instance; if(s == null) return;
            ((NotificationManager) s.getSystemService(NOTIFICATION_SERVICE)).cancel(1004);
            lastA11yNoticeAt = 0;
        }catch(Throwable ignored){}
    }
    private void postA11yNotice(){
        try{
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists has no effect, so each notifier recreates it
            // rather than relying on startInForeground having run.
            if(Build.VERSION.SDK_INT >= 26){
                NotificationChannel ch = new NotificationChannel(CHANNEL, "录屏识别", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false); nm.createNotificationChannel(ch);
            }
            Notification n = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
                    .setContentTitle("追剧助手：无障碍被系统关掉了")
                    .setContentText("点这里重新打开，不然到广告页没人替你上滑")
                    .setSmallIcon(android.R.drawable.ic_menu_view)
                    .setAutoCancel(true).setContentIntent(mainIntent()).build();
            // ID 1004 is shared with clearA11yNotice. 1001 is the foreground notice and 1003 the
            // reauth notice.
            nm.notify(1004, n);
            LogBus.w("已提示用户：无障碍被系统解绑");
        }catch(Throwable t){ LogBus.e("提示无障碍解绑失败："+t); }
    }

    private void notifyReauth(){
        try{
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(Build.VERSION.SDK_INT >= 26){
                NotificationChannel ch = new NotificationChannel(CHANNEL, "录屏识别", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false); nm.createNotificationChannel(ch);
            }
            Notification n = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
                    .setContentTitle("追剧助手：录屏授权已失效")
                    .setContentText("点这里回到应用，重新点一次「授权录屏」就能继续用")
                    .setSmallIcon(android.R.drawable.ic_menu_view)
                    .setAutoCancel(true).setContentIntent(mainIntent()).build();
            nm.notify(1003, n);
            LogBus.w("已提示用户重新授权录屏");
        }catch(Throwable t){ LogBus.e("提示重新授权失败："+t); }
    }

    /** 用同一个授权在 handler 线程上重建录屏通道 */
    private void rearm(){
        // 既没有活的授权也没有缓存的授权 → 只能提示重新授权
        if(projection == null && !hasToken()){
            LogBus.w("没有可复用的录屏授权，需要重新授权");
            notifyReauth(); return;
        }
        if(handler == null) return;
        // Teardown and rebuild run on the handler thread, the same thread the projection callback
        // and virtual display use.
        handler.post(new Runnable(){ public void run(){
            try{
                dropDisplay();
                setup(sCode, sData);
                if(isReady()) LogBus.i("录屏通道已重建");
            }catch(Throwable t){ LogBus.e("重建录屏通道失败："+t); }
        }});
    }

    private void dropDisplay(){
        try{
            if(display != null){ display.release(); display = null; }
            if(reader != null){ reader.close(); reader = null; }
        }catch(Throwable ignored){}
    }

    private void setup(int code, Intent data){
        // With an existing projection, only the reader and virtual display are rebuilt.
        if(projection == null){
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // 授权 Intent 失效时 getMediaProjection 可能抛异常，接住后按失效处理
            try{
                projection = mpm.getMediaProjection(code, data);
            }catch(Throwable t){
                LogBus.w("取录屏授权失败（"+t+"）");
                projection = null;
            }
            if(projection == null){
                LogBus.i("录屏授权已失效（进程重启或系统回收），需要重新点「授权录屏」一次");
                // 清掉缓存，别让 restart()/hasToken() 继续信这个失效的 data
                sCode = 0; sData = null;
                notifyReauth();
                return;
            }
            // 录屏通道会被系统单方停掉（锁屏、切用户、授权被回收）
            final MediaProjection self = projection;
            projection.registerCallback(new MediaProjection.Callback(){
                @Override public void onStop(){
                    // A replaced projection can still report onStop later. Only the current one
                    // may tear down the channel.
                    if(projection != self) return;   // 已换成新授权 → 旧实例的 onStop 不用管
                    LogBus.w("录屏被系统停止（锁屏、切换用户或授权被回收），这条授权已经作废，需要重新授权");
                    // 停止前是否拿到过画面，用来决定要不要提示后台设置
                    boolean hadRun = lastFrameAt > 0;
                    projection = null;
                    dropDisplay();
                    lastFrameAt = 0;
                    sCode = 0; sData = null;   // 作废的授权不再复用
                    noteKeptAway(hadRun);
                    notifyReauth();
                }
            }, handler);
        }
        buildDisplay();
    }

    /** 按当前屏幕真实像素建 ImageReader 与虚拟屏 */
    private void buildDisplay(){
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        this.width = dm.widthPixels; this.height = dm.heightPixels; this.dpi = dm.densityDpi;
        this.rotation = wm.getDefaultDisplay().getRotation();

        // The reader holds 2 images in RGBA_8888 at the real screen size, matching what cropPixels
        // reads.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        try {
            display = projection.createVirtualDisplay("dramamate-capture",
                    width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    reader.getSurface(), null, handler);
        } catch (Throwable t) {
            LogBus.w("建录屏通道失败（"+t+"），这条授权已经用不了了");
            try{ projection.stop(); }catch(Throwable ignored){}
            projection = null;
            dropDisplay();
            sCode = 0; sData = null;
            notifyReauth();
            return;
        }
        // The idle timer starts at readiness, so a still screen gets 60 seconds before openFrame
        // tries a rearm.
        lastFrameAt = SystemClock.elapsedRealtime();
        LogBus.d("录屏通道就绪："+width+"x"+height+" dpi="+dpi);
        // A working channel withdraws any pending reauth notice.
        cancelReauthNotice();
    }

    private void cancelReauthNotice(){
        try{ ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1003); }catch(Throwable ignored){}
    }

    private void release(){
        try{
            if(display != null){ display.release(); display = null; }
            if(reader != null){ reader.close(); reader = null; }
            // Unlike dropDisplay(), this also stops the projection, ending the grant itself.
            if(projection != null){ projection.stop(); projection = null; }
        }catch(Throwable ignored){}
    }

    @Override public void onDestroy(){
        // Cleared first so static callers (openFrame, isReady, ensureSize) stop reaching this
        // instance during teardown.
        instance = null;
        try{ handler.removeCallbacks(beatTask); }catch(Throwable ignored){}
        try{ unregisterReceiver(screenRx); }catch(Throwable ignored){}
        KeepAlive.stop();   // 常醒锁 + 静音音频一起释放
        release();
        // The thread quits last, after the projection it served has been released.
        if(thread != null) thread.quitSafely();
        super.onDestroy();
    }
}
