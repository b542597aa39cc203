package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import es.rentador.interihotelmallorca.MainActivity;
import es.rentador.interihotelmallorca.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as its host: the event server stand-in comes
 * up, Robolectric creates MiApp from the manifest and then MainActivity, which syncs from the
 * stand-in; the main screen, with the drawer open, is written to target/screenshot.png.
 * Run it with the README's start command (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        EventServer server = new EventServer(new File("stubs/server/data"));
        server.start(Integer.getInteger("standin.port", 18080));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View spinner = activity.findViewById(R.id.progress_spinner);
            // The sync runs in the background; its end hides the spinner.
            for (int i = 0; i < 600 && spinner.getVisibility() != View.GONE; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream("target/screenshot.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Synced " + server.received("DameExpositores").size() + " time(s); screen written to target/screenshot.png");
        } finally {
            server.stop();
        }
    }
}
