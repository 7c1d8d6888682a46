/*
 * Feeds an export in the older app's text format to SettingsFragment through onActivityResult and
 * checks what the background import writes. Records in each extra are split by ˙ and fields by ˚,
 * and the extendeds record puts a ;-separated header before its trainings. The test waits for the
 * finished toast, then reads stats, awards and trainings back from the DB. Imported stats are
 * named with the workout string, and phases become intervals named from string resources.
 */
package sk.dorvaro.newintervaltimerad1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sk.dorvaro.newintervaltimerad1.MainActivity;
import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBStat;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.objects.Award;
import sk.dorvaro.newintervaltimerad1.objects.Interval;

/** The older app's export, handed to the settings section as an import result, fills the DB. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @Test
    public void importResultPutsStatsAwardsTrainingsAndExtendedsIntoTheDb() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer entry 3 is the settings section.
        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(3);
        idle();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);

        Intent data = new Intent();
        // stat: id˚when˚total˚workout˚rest
        data.putExtra("stats", "1˚1577000000000˚700˚600˚100˙2˚1577100000000˚60˚40˚20");
        // award: id˚timestamp˚code
        data.putExtra("awards", "1˚1577000000000˚3˙2˚1577000001000˚12");
        // id˚name˚rounds˚prep m˚s˚work m˚s˚rest m˚s˚cooldown m˚s˚work diff˚rest diff
        data.putExtra("trainings", "5˚Tabata˚2˚0˚10˚0˚20˚0˚10˚0˚30˚0˚0");
        // id;name;total;rounds;trainings of the extended
        data.putExtra("extendeds", "7;Combo;105;1;8˚Part A˚1˚0˚0˚1˚0˚0˚0˚0˚0˚0˚0˙9˚Part B˚1˚0˚0˚0˚30˚0˚15˚0˚0˚0˚0");
        data.putExtra("constant", 100);
        // The fragment's callback is called directly with RESULT_OK and the built data.
        fragment.onActivityResult(9569751, Activity.RESULT_OK, data);

        // the import runs in an AsyncTask and ends with a toast
        String done = activity.getString(R.string.import_finished);
        // Polls up to 200 times, 25 ms apart (about 5 s), running the looper each time so the
        // task's completion can post the toast.
        for (int i = 0; i < 200 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(done, ShadowToast.getTextOfLatestToast());

        ArrayList<DBStat> stats = DB.getStats(activity, -1, -1);
        assertEquals(2, stats.size());
        // Newest first, so index 1 is the older stat, with workout 600 and total 700.
        assertEquals(600, stats.get(1).getWorkout());
        assertEquals(700, stats.get(1).getTotal());
        assertEquals(activity.getString(R.string.workout), stats.get(1).getTraining());

        ArrayList<Award> awards = DB.getAwards(activity, -1, -1);
        assertEquals(2, awards.size());
        // Index 0 is the later award, code 12.
        assertEquals(12, awards.get(0).getAward());

        DBTraining tabata = byName(activity, "Tabata");
        assertEquals(105, tabata.getUserId());
        // A 10 s preparation, two rounds of 20 s work and 10 s rest, and a 30 s cooldown give 10 +
        // 2 × 30 + 30 = 100.
        assertEquals(100, tabata.getTotal());
        assertTrue(tabata.getKcal() > 0);
        ArrayList<Interval> intervals = DB.getIntervals(activity, tabata.getId());
        // The six intervals are the preparation, a work and a rest for each of the 2 rounds, and
        // the cooldown.
        assertEquals(6, intervals.size());
        assertEquals(activity.getString(R.string.preparation), intervals.get(0).getName());
        assertEquals(activity.getString(R.string.cooldown), intervals.get(5).getName());

        DBTraining combo = byName(activity, "Combo");
        assertEquals(207, combo.getUserId());
        // Part A's 60 s plus Part B's 30 + 15 s gives 105.
        assertEquals(105, combo.getTotal());
        intervals = DB.getIntervals(activity, combo.getId());
        // The three rows are Part A's minute of work and Part B's work and rest; the 0 s phases
        // add no row.
        assertEquals(3, intervals.size());
        assertEquals("Part A", intervals.get(0).getName());
        // The rest row is named after its part, the rest string and the round number.
        assertEquals("Part B " + activity.getString(R.string.rest) + " 1", intervals.get(2).getName());
    }

    private static DBTraining byName(Activity activity, String name) {
        for (DBTraining training : DB.getTrainings(activity)) {
            if (name.equals(training.getName())) {
                return training;
            }
        }
        // Fails the test when no training has that name.
        throw new AssertionError("no training " + name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
