/*
 * Drives MainActivity through its navigation drawer to entry index 4, then checks the help link
 * and the help menu there. The first test takes the intent the link starts and builds a real
 * HelpActivity from it, comparing its title and the URL its WebView last loaded. The second test
 * advances the paused main looper by two seconds, so that posted scroll work also runs before the
 * offset is read.
 */
package sk.dorvaro.newintervaltimerad1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about section's help links open HelpActivity on their page; the help menu scrolls to them. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void helpLinkOpensItsPageInHelpActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 4 is the entry whose title is checked against nav_drawer_items; idling lets the
        // resulting fragment change finish before views are looked up.
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(4);
        idle();
        assertEquals(activity.getResources().getStringArray(R.array.nav_drawer_items)[4], activity.getTitle());

        activity.findViewById(R.id.t_how_import).performClick();
        // getNextStartedActivity returns the intent that the click started, without launching
        // anything.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(activity.getString(R.string.url_how_import), help.getStringExtra("url"));

        // The captured intent, with its url extra, builds HelpActivity the way the system would
        // start it.
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(activity.getString(R.string.how_to_import), page.getTitle().toString());
        WebView webView = (WebView) page.findViewById(R.id.webview);
        assertEquals(activity.getString(R.string.url_how_import), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void helpMenuScrollsToTheLinks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(4);
        idle();
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.scrollview);
        // The scroll view starts at the top, so any positive offset afterwards comes from the menu
        // action.
        assertEquals(0, scroll.getScrollY());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        // idle runs only tasks that are already due, while idleFor also moves the clock forward,
        // so delayed posts run too.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(scroll.getScrollY() > 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
