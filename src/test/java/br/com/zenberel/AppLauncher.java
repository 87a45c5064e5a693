/*
 * Opens SettingsActivity under Robolectric while the test backend runs, prints every visible text
 * to standard output, and saves a PNG of the drawn window. NATIVE graphics mode draws real pixels,
 * and the qualifiers fix the screen size and density.
 */
package br.com.zenberel;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import br.com.zenberel.stubs.BackendStandIn;
import br.com.zenberel.stubs.KeyStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: `mvn -q test -Dtest=AppLauncher` opens the launcher screen as Android would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppLauncher {
    @Test public void launch() throws Exception {
        KeyStoreStandIn.install();
        // try-with-resources closes the backend after the screenshot is written.
        try (BackendStandIn backend = new BackendStandIn()) {
            // setup runs create, start and resume, as a normal launch would.
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            View decor = activity.getWindow().getDecorView();
            for (TextView text : Views.texts(decor)) System.out.println(text.getText());
            // Measures at the window's current width and height, both EXACTLY; at xxhdpi (factor
            // 3) a 411 dp width is 1233 pixels.
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            // ARGB_8888 takes four bytes per pixel, so a window filling the 1233 × 2673 pixel
            // screen needs about 13 MB.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new android.graphics.Canvas(bitmap));
            // A relative path, so the file lands under target in the directory the test runs from.
            File png = new File("target/settings-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }
}
