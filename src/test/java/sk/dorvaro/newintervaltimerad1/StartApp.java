package sk.dorvaro.newintervaltimerad1;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its host does (run only by its own command: mvn -q test -Dtest=StartApp):
 * the stand-in web server on this machine, then the launcher activity on a fresh install, and
 * prints what the first screen shows. With -Drobolectric.graphicsMode=NATIVE (x86_64 only) it also
 * saves the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer webServer = server.WebServer.start(8765);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + activity.getTitle());
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder("  ");
                collectTexts(list.getChildAt(i), row);
                System.out.println(row);
            }
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                View screen = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Saved target/start.png");
            }
        } finally {
            webServer.stop(0);
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
