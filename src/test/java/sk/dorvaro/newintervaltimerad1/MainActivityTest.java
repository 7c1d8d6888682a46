/*
 * Drives MainActivity through a fresh install under Robolectric. The launch screen must be the
 * trainings list with the two default trainings, and each of them must hold intervals. The drawer
 * walk opens the drawer with the home button, clicks an entry and lets the slide finish through
 * settle. It then checks the fragment in the container, the title from nav_drawer_items and the
 * container width. Ending on position 0 revisits the trainings section, so the final count shows
 * the defaults are imported only once.
 */
package sk.dorvaro.newintervaltimerad1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.fragments.AboutFragment;
import sk.dorvaro.newintervaltimerad1.fragments.AwardsFragment;
import sk.dorvaro.newintervaltimerad1.fragments.SettingsFragment;
import sk.dorvaro.newintervaltimerad1.fragments.StatsFragment;
import sk.dorvaro.newintervaltimerad1.fragments.TrainingFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Fresh install opens on the trainings with the two defaults; the home button opens the
     *  drawer, and each of its entries shows its section full width and closes it. */
    @Test
    public void startsOnTrainingsWithDefaultsAndDrawerShowsEverySection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup, such as filling the list, before any view is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Trainings", activity.getTitle().toString());
        assertTrue(section(activity) instanceof TrainingFragment);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.t_name)).getText().toString());
        }
        // The rows are sorted so the check does not depend on the order the list shows them in.
        Collections.sort(rows);
        assertEquals(Arrays.asList("4 minute tabata", "7 minute scientific"), rows);
        for (DBTraining training : DB.getTrainings(activity)) {
            assertTrue(training.getName(), DB.getIntervals(activity, training.getId()).size() > 0);
        }

        String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);
        Class<?>[] sections = {TrainingFragment.class, StatsFragment.class, AwardsFragment.class,
                SettingsFragment.class, AboutFragment.class};
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Position 0 comes last so the trainings fragment is built again after the defaults
        // already exist.
        for (int position : new int[] {1, 2, 3, 4, 0}) {
            shadowOf(activity).clickMenuItem(android.R.id.home);
            settle(drawerLayout);
            assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
            // The row id passed is the position itself.
            drawer.performItemClick(drawer.getChildAt(position), position, position);
            settle(drawerLayout);
            assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
            assertEquals(sections[position], section(activity).getClass());
            assertEquals(titles[position], activity.getTitle().toString());
            // Equal widths mean the section fills the whole drawer layout and leaves no strip
            // beside the drawer.
            assertEquals(drawerLayout.getWidth(), activity.findViewById(R.id.container).getWidth());
        }
        // Coming back to the trainings does not import the defaults a second time.
        assertEquals(2, DB.getTrainings(activity).size());
    }

    /** Robolectric draws no frames: computeScroll stands in for the frame that ends the drawer's slide. */
    private static void settle(DrawerLayout drawerLayout) {
        // One second of looper time lets the posted drawer animation steps run before the final
        // scroll step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawerLayout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment section(MainActivity activity) {
        // The current section is whichever fragment occupies the container view.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }
}
