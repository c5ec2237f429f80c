package de.tordanix.dzb_app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import de.tordanix.dzb_app.ui.activity.MainActivity;

/**
 * The host's part of starting the app (README: the start command): the stand-in catalogue server
 * runs and the app is pointed at it, WorkManager is initialised as at a process start, then
 * Robolectric starts MainActivity from its launcher intent, as a user does, and the window is
 * saved as a PNG. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Host.startApp();

        View window = controller.get().getWindow().getDecorView();
        // The size is non-zero only because setup() has laid the window out; createBitmap throws
        // on a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory, so the file lands in the build's target folder.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app's window: " + png.getAbsolutePath());
    }
}
