/*
 * Draws the launcher's decor view into a bitmap sized to the display and saves it as a PNG, so one
 * run shows what the first screen renders. When the launcher class is absent, it still writes the
 * bitmap, which then holds nothing drawn.
 */
package com.mivorio.dev658544.app960989;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as Android would: the application from the manifest, then the
 * launcher activity the manifest names, once its class exists, and writes what is on the screen
 * to target/screen.png. The README's start command runs it; its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName());
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels,
                Bitmap.Config.ARGB_8888);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = null;
        try {
            // The manifest can name a launcher that is not compiled yet; the exception is caught,
            // so the screenshot is still written.
            launcher = Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("No launcher class yet: " + e.getMessage());
        }
        if (launcher != null) {
            // setup() takes the activity through create, start, resume and making it visible.
            Activity activity = Robolectric.buildActivity(
                    launcher.asSubclass(Activity.class), launch).setup().get();
            // Runs everything queued on the main looper so posted layout work finishes before the
            // view is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            decor.draw(new Canvas(screen));
            System.out.println("Started " + launcher.getName());
        }

        // The path is relative to the working directory, so the target directory must already
        // exist or FileOutputStream throws. PNG is lossless, so 100 only fills the quality
        // argument.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}
