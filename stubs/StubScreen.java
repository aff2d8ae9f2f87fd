package stubs;

import android.content.Intent;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.view.Surface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * STAND-IN for the phone's screen (a device, not rebuilt) under Robolectric, where screen capture
 * yields nothing: MediaProjectionManager accepts no grant and ImageReader never gets a readable
 * frame. It gives CaptureService's own code what a real phone would:
 * - grant(): the result data of the system's capture-consent dialog, holding a projection token
 *   (a proxy of the hidden IMediaProjection) that MediaProjectionManager.getMediaProjection accepts;
 * - show(png): the picture on the screen. While one is set, every ImageReader.acquireLatestImage
 *   gets a new frame of it, scaled to the reader's size, as RGBA_8888 with a pixel stride of 4 and
 *   padded rows (row stride larger than width x 4), as a phone's capture buffer has.
 * Registered in src/test/resources/robolectric.properties (shadows=...), for the tests and the start.
 */
public final class StubScreen {

    private StubScreen() {}

    private static volatile BufferedImage picture;

    /** The picture the screen shows from now on (a PNG path); null shows nothing (no new frames). */
    public static void show(String png) throws IOException {
        picture = png == null ? null : ImageIO.read(new File(png));
    }

    public static void show(BufferedImage img) { picture = img; }

    /** What the capture-consent dialog hands back on "立即开始". */
    public static Intent grant() {
        final Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                new InvocationHandler() {
                    @Override public Object invoke(Object p, Method m, Object[] a) {
                        switch (m.getName()) {
                            case "asBinder": return token;
                            case "applyVirtualDisplayFlags": return a[0];
                            case "hashCode": return System.identityHashCode(p);
                            case "equals": return p == a[0];
                            case "toString": return "StubScreen projection";
                        }
                        Class<?> r = m.getReturnType();
                        return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle b = new Bundle();
        b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(b);
    }

    /** The capture buffer: a fresh frame arrives before each acquireLatestImage while a picture is shown. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            if (picture != null) {
                Surface s = reader.getSurface();
                s.unlockCanvasAndPost(s.lockCanvas(null));
            }
            return reflector(ReaderDirect.class, reader).acquireLatestImage();
        }
    }

    @ForType(ImageReader.class)
    interface ReaderDirect {
        @Direct Image acquireLatestImage();
    }

    /** One captured frame: the picture's pixels, RGBA_8888. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image image;
        private Image.Plane[] planes;

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (planes == null) planes = new Image.Plane[]{plane(image.getWidth(), image.getHeight())};
            return planes;
        }
    }

    private static Image.Plane plane(int w, int h) {
        BufferedImage pic = picture;
        final int rowStride = w * 4 + 64;
        final ByteBuffer buf = ByteBuffer.allocateDirect(rowStride * h);
        for (int y = 0; y < h && pic != null; y++) {
            for (int x = 0; x < w; x++) {
                int p = pic.getRGB(x * pic.getWidth() / w, y * pic.getHeight() / h);
                int o = y * rowStride + x * 4;
                buf.put(o, (byte) (p >> 16)).put(o + 1, (byte) (p >> 8)).put(o + 2, (byte) p).put(o + 3, (byte) 0xFF);
            }
        }
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 4; }
            @Override public ByteBuffer getBuffer() { return buf; }
        };
    }
}
