package com.raltavik.app;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StubScreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: screen pictures, the capture channel, waiting on the app's threads. */
final class TestKit {

    private TestKit() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A 1080x2400 dark video frame whose bottom prompt bar (the default portrait zone) reads text. */
    static BufferedImage screen(String bottom) throws Exception {
        return screen(bottom, 0.955);
    }

    /** The same, with the text centred at y (fraction of the height). */
    static BufferedImage screen(String text, double y) throws Exception {
        return screen(text, y, 1080, 2400);
    }

    /** The same on a w x h screen (2400x1080 in landscape). */
    static BufferedImage screen(String text, double y, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x202020));
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc"))
                .deriveFont(60f));
        g.setColor(Color.WHITE);
        g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, (int) (y * h) + 22);
        g.dispose();
        return img;
    }

    /** The system hands the capture grant to CaptureService, as after "立即开始". */
    static ServiceController<CaptureService> capture() {
        CaptureService.start(app(), android.app.Activity.RESULT_OK, StubScreen.grant());
        Intent started = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(CaptureService.class, started).create().startCommand(0, 1);
    }

    /** Runs the main looper in 300 ms steps (the app's other threads run meanwhile) until done. */
    static void waitFor(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            Thread.sleep(25);
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** Steps the main looper for ms of app time. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The first TextView under root whose text contains s, or null. */
    static TextView find(View root, String s) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }
}
