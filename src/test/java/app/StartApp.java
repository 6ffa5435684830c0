package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import app.map.home.AppLaunch;
import app.map.home.MapHomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README "Start"): the stand-in server on 127.0.0.1, the app from its launcher under
 * Robolectric with its own server settings pointed there, the splash followed to the map screen,
 * and the screen saved as target/map-screen.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MapHomeActivity home = AppLaunch.toMapScreen();
        // Runs a second of posted main-looper work so the map has drawn before the capture.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View screen = home.getWindow().getDecorView();
        // The size follows the w360dp-h640dp qualifiers of the class.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // White first, so transparent areas come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        // The path is relative to the working directory. FileOutputStream fails if target does not
        // exist.
        File png = new File("target/map-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(home.getClass().getSimpleName() + " saved as " + png.getAbsolutePath());
    }
}
