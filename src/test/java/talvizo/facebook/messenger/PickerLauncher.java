/*
 * Starts the background picker under Robolectric with real network access and waits about four
 * seconds of real and looper time for it to load. It then prints the grid's item count and both
 * button labels, and renders the window into a PNG. Native graphics mode is what makes the drawn
 * bitmap hold real pixels.
 */
package talvizo.facebook.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import talvizo.facebook.messenger.activity.BackgroundSelectActivity;

/**
 * The start command (not a test): opens the background picker under Robolectric against the
 * wallpaper server, prints what it shows and saves a screenshot as target/background_picker.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerLauncher {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundSelectActivity.class)
                .putExtra(BackgroundSelectActivity.BACKGROUND_STORE_KEY, "chat_background");
        BackgroundSelectActivity picker = Robolectric.buildActivity(BackgroundSelectActivity.class, intent).setup().get();
        // the wallpaper page and its thumbnails load in the background
        for (int i = 0; i < 80; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        RecyclerView grid = picker.findViewById(R.id.bgGridView);
        System.out.println("Wallpapers in the grid: " + grid.getAdapter().getItemCount());
        System.out.println("Buttons: " + ((TextView) picker.findViewById(R.id.background_from_gallery)).getText()
                + " | " + ((TextView) picker.findViewById(R.id.background_color)).getText());

        View screen = picker.getWindow().getDecorView();
        // Sized from the decor view after setup has laid it out; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative and resolved against the working directory, which must already
        // contain a target folder.
        try (FileOutputStream out = new FileOutputStream("target/background_picker.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/background_picker.png");
    }
}
