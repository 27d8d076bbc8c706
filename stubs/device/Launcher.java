// A stand-in for the device's launcher and screen: starts the app under Robolectric (the host),
// the way a phone would, and writes what the screen shows to target/screen.png. It is not a test:
// run it with `mvn test -Dtest=Launcher`. The backend stand-in is started first and its address
// is stored where the app keeps it (base_url), as a user would type it into the sign-in form.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;
import com.lorbetro.stability.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    public void launch() throws Exception {
        Backend backend = Backend.start(Integer.getInteger("backend.port", 0), null);
        System.out.println("Backend stand-in: " + backend.url());
        // Robolectric has created HopLinkApplication and the provider from the manifest.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("business-session", Context.MODE_PRIVATE).edit()
                .putString("base_url", backend.url()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen written to target/screen.png");
        backend.stop();
    }
}
