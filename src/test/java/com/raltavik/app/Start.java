package com.raltavik.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app in its host, Robolectric: DramaApp boots, MainActivity opens through onResume, the
 * first-start consent dialog is shown and agreed to, and each screen is written to a PNG under
 * target/; the app's log is printed. Run it with: mvn test -Dtest=Start
 * (its name doesn't end in Test, so plain `mvn test` leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            png(consent.getWindow().getDecorView(), "target/start-consent.png");
            consent.findViewById(R.id.btnConsentOk).performClick();
            shadowOf(getMainLooper()).idle();
        }
        png(a.getWindow().getDecorView(), "target/start-main.png");
        System.out.println("---- app log ----\n" + LogBus.dump());
    }

    private static void png(View v, String path) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path + " (" + v.getWidth() + "x" + v.getHeight() + ")");
    }
}
