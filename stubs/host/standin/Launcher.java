/*
 * Starts RiderServer on a free port, passes its URL through the rider.api property, builds
 * MainActivity under Robolectric and drains the main looper. With both sign-in properties set, it
 * fills the first two text fields, clicks the first plain button, then prints visible texts and
 * saves a PNG of the window.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.bellemex.rider.MainActivity;

/**
 * The host's part, standing in for a phone: registers the key store stand-in, starts the server
 * stand-in on 127.0.0.1, opens MainActivity under Robolectric, prints the texts on screen and saves
 * target/screen.png. With -Drider.identifier and -Drider.password it signs in through the form first.
 * Start it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test public void run() throws Exception {
        KeyStoreStandIn.register(); RiderServer server = RiderServer.start(0, "stubs/server/seed.json"); System.setProperty("rider.api", server.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get(); settle();
        String identifier = System.getProperty("rider.identifier"), password = System.getProperty("rider.password");
        if (identifier != null && password != null) {
            View screen = activity.getWindow().getDecorView(); EditText[] fields = new EditText[2]; Button[] enter = new Button[1]; collect(screen, fields, enter);
            fields[0].setText(identifier); fields[1].setText(password); enter[0].performClick(); settle();
        }
        View screen = activity.getWindow().getDecorView(); print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888); screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Saved target/screen.png"); server.stop();
    }

    static void settle() throws InterruptedException { for (int i = 0; i < 150; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); } }
    static void collect(View view, EditText[] fields, Button[] enter) {
        if (view instanceof EditText) { if (fields[0] == null) fields[0] = (EditText) view; else if (fields[1] == null) fields[1] = (EditText) view; }
        else if (view instanceof Button && !(view instanceof android.widget.CompoundButton) && enter[0] == null) enter[0] = (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields, enter);
    }
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
