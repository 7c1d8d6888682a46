package sk.dorvaro.newintervaltimerad1;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its host does (run only by its own command: mvn -q test -Dtest=StartApp):
 * the stand-in web server on this machine, then the launcher activity on a fresh install, and
 * prints what the first screen shows.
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
