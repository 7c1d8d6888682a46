/*
 * Checks DB and adapter rules that other code relies on, all through the Robolectric application
 * context. Range queries treat -1 as an open bound, include both ends and return the newest first.
 * A stat inserted at an existing time, or an award with an existing code, returns -1. Each
 * adapter's sortBy reorders the list it was given in place and stores the code in Prefs.
 */
package sk.dorvaro.newintervaltimerad1.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.adapters.StatsAdapter;
import sk.dorvaro.newintervaltimerad1.adapters.TrainingsAdapter;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.objects.Award;

/** Rules the jobs rest on: DB range queries and duplicate checks, and the list sort codes. */
@RunWith(RobolectricTestRunner.class)
public class DbRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void statsAndAwardsByInclusiveRangeNewestFirst() {
        // This first query runs before anything has been written.
        assertEquals(0, DB.getStats(ctx, -1, -1).size()); // no table yet
        for (long when : new long[] {1000, 2000, 3000}) {
            assertTrue(DB.insertStat(ctx, new DBStat(-1, "t" + when, when, 1, 2, 3, 4)) > 0);
            // The award codes are 1, 2 and 3, from when / 1000.
            assertTrue(DB.insertAward(ctx, new Award(-1, when, (int) when / 1000)) > 0);
        }
        // A second stat at time 2000 is refused with -1.
        assertEquals(-1, DB.insertStat(ctx, new DBStat(-1, "again", 2000, 1, 2, 3, 4)));
        // Code 2 already exists, so a new timestamp does not help.
        assertEquals(-1, DB.insertAward(ctx, new Award(-1, 4000, 2)));

        List<DBStat> stats = DB.getStats(ctx, 1000, 2000);
        // Both 1000 and 2000 fall inside the inclusive range.
        assertEquals(2, stats.size());
        assertEquals(2000, stats.get(0).getWhen());
        assertEquals("t1000", stats.get(1).getTraining());
        assertEquals(3, DB.getStats(ctx, -1, -1).size());
        // An open upper bound from 2500 leaves only 3000.
        assertEquals(1, DB.getStats(ctx, 2500, -1).size());

        List<Award> awards = DB.getAwards(ctx, 2000, 3000);
        assertEquals(2, awards.size());
        // Newest first, so 3000 comes first and carries code 3.
        assertEquals(3, awards.get(0).getAward());
        assertEquals(2000, awards.get(1).getTimestamp());
        assertEquals(1, DB.getAwards(ctx, -1, 1500).size());
    }

    @Test
    public void insertTrainingRefusesDuplicatesOnlyWhenAsked() {
        DBTraining bobs = new DBTraining(-1, 7, "Bob's abs", -1, true, 60, 5, 0);
        assertTrue(DB.insertTraining(ctx, bobs, false, false, true) > 0);
        // Inserting the same training again with the last flag true is refused.
        assertEquals(-1, DB.insertTraining(ctx, bobs, false, false, true));
        // A different name under user id 7 is refused when the middle flag is true.
        assertEquals(-1, DB.insertTraining(ctx, new DBTraining(-1, 7, "Other", -1, true, 60, 5, 0), false, true, false));
        // With every flag false the duplicate is inserted, making two rows.
        assertTrue(DB.insertTraining(ctx, bobs, false, false, false) > 0);
        assertEquals(2, DB.getTrainings(ctx).size());
    }

    @Test
    public void trainingSortCodes() {
        // names a B c d; each field orders them differently, so every code has its own result
        String[] expected = {"a B c d", "d c B a", "B a d c", "c d a B", "c a B d", "d B a c", "d c a B", "B a c d"};
        List<DBTraining> list = new ArrayList<>(Arrays.asList(
                new DBTraining(1, -1, "a", -1, false, 20, 20, 3000),
                new DBTraining(2, -1, "B", -1, false, 10, 30, 4000),
                new DBTraining(3, -1, "c", -1, false, 40, 10, 2000),
                new DBTraining(4, -1, "d", -1, false, 30, 40, 1000)));
        TrainingsAdapter adapter = new TrainingsAdapter(ctx, R.layout.training_list_item, list);
        for (int code = 0; code < expected.length; code++) {
            // The list is the adapter's own data, so reading it after sortBy shows the new order.
            adapter.sortBy(code);
            StringBuilder names = new StringBuilder();
            for (DBTraining t : list) {
                names.append(names.length() == 0 ? "" : " ").append(t.getName());
            }
            assertEquals("code " + code, expected[code], names.toString());
            // Each call also saves the code as the trainings order preference.
            assertEquals(code, Prefs.getTrainingsOrder(ctx));
        }
    }

    @Test
    public void statSortCodes() {
        // Codes again pair ascending and descending: codes 0 and 1 sort by name ignoring case, and
        // codes 10 and 11 sort by when (1000, 2000, 3000, 4000 gives a d b C).
        String[] expected = {"a b C d", "d C b a", "b a d C", "C d a b", "a C d b", "b d C a",
                "C a b d", "d b a C", "b C a d", "d a C b", "a d b C", "C b d a"};
        // (name, when, workout, rest, total, kcal)
        List<DBStat> list = new ArrayList<>(Arrays.asList(
                new DBStat(1, "a", 1000, 10, 20, 20, 30),
                new DBStat(2, "b", 3000, 40, 30, 10, 10),
                new DBStat(3, "C", 4000, 20, 10, 40, 20),
                new DBStat(4, "d", 2000, 30, 40, 30, 40)));
        StatsAdapter adapter = new StatsAdapter(ctx, R.layout.stat_list_item, list);
        for (int code = 0; code < expected.length; code++) {
            adapter.sortBy(code);
            StringBuilder names = new StringBuilder();
            for (DBStat s : list) {
                names.append(names.length() == 0 ? "" : " ").append(s.getTraining());
            }
            assertEquals("code " + code, expected[code], names.toString());
            // Each call also saves the code as the stats order preference.
            assertEquals(code, Prefs.getStatsOrder(ctx));
        }
    }
}
