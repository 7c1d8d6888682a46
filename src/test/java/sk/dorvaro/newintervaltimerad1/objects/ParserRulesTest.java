/*
 * Covers the import parsers for the older app's export strings, where records are split by '˙' and
 * fields by '˚', and extended lines are split by newlines and ';'. A single bad record makes a
 * parse method return null. The insert methods skip that record and store the rest through DB, and
 * each test reads the results back with DB.getTrainings, getIntervals, getStats or getAwards.
 */
package sk.dorvaro.newintervaltimerad1.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBStat;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;

/** Rules of the older app's export formats, each with one bad record. */
@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void oldTrainingFoldsMinutesAddsRoundIncrementsAndRefusesABadRecord() {
        // prep 1:30, 3 rounds of 30 s work (+5 a round) and 10 s rest (-5 a round), no cooldown
        TrainingWithIntervals t = Training.parseOldTraining(context, "1˚Ladder˚3˚1˚30˚0˚30˚0˚10˚0˚0˚5˚-5", 10);
        // The record's first field is 1 and the last argument is 10; the expected user id, 11, is
        // their sum.
        assertEquals(11, t.getTraining().getUserId());
        ArrayList<Interval> items = t.getIntervals();
        // rest of round 3 is 0 s and is left out
        assertEquals(6, items.size());
        // 1 min 30 s folds into 90. Round 1 is 30 and 10, round 2 is 35 and 5, and round 3 is 40
        // with its rest dropped. Positions still run 0 to 5 with no gap.
        int[] lengths = {90, 30, 10, 35, 5, 40};
        for (int i = 0; i < items.size(); i++) {
            assertEquals(lengths[i], items.get(i).getTotal());
            assertEquals(i, items.get(i).getPosition());
        }
        assertEquals(context.getString(R.string.workout) + " 3", items.get(5).getName());
        // 90 + 30 + 10 + 35 + 5 + 40 = 210.
        assertEquals(210, t.getTraining().getTotal());
        assertTrue(t.getTraining().getKcal() > 0);

        // "x" in the rounds field gives null, not an exception.
        assertNull(Training.parseOldTraining(context, "2˚Broken˚x˚0˚0˚0˚30˚0˚0˚0˚0˚0˚0", 0));

        // the bad record is skipped, the good one goes in once (its id is checked on a second import)
        String export = "2˚Broken˚x˙3˚Solo˚1˚0˚0˚0˚20˚0˚0˚0˚0˚0˚0";
        Training.parseAndInsertToDB(context, export, 0);
        // The second import adds nothing, and the bad record before "Solo" does not stop it.
        Training.parseAndInsertToDB(context, export, 0);
        List<DBTraining> all = DB.getTrainings(context);
        assertEquals(1, all.size());
        ArrayList<Interval> solo = DB.getIntervals(context, all.get(0).getId());
        assertEquals(1, solo.size());
        // With one round, the interval takes the training's own name, not workout plus a number.
        assertEquals("Solo", solo.get(0).getName());
    }

    @Test
    public void extendedsParseLineByLineAndSkipABadNestedTraining() {
        Extended e = Extended.parse("4;Mix;90;2;a˙b");
        assertEquals(4, e.getId());
        assertEquals("Mix", e.getName());
        assertEquals(90, e.getTotal());
        assertEquals("a˙b", e.getTrainings());
        // A non-numeric total gives a null entry, so the list keeps one slot per line.
        List<Extended> lines = Extended.parseFromString(context, "4;Mix;90;2;a\n5;Bad;ninety;2;a");
        assertEquals(2, lines.size());
        assertNull(lines.get(1));

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The part "bad˚x" is refused. The combo's total of 30 comes from "Part B", even though
        // the extended line's own total field is 0.
        Training.parseExtendedsAndInsertToDB(activity, "7;Combo;0;1;bad˚x˙9˚Part B˚1˚0˚0˚0˚30˚0˚0˚0˚0˚0˚0", 1);
        DBTraining combo = DB.getTrainings(context).get(0);
        assertEquals("Combo", combo.getName());
        assertEquals(9, combo.getUserId());
        assertEquals(30, combo.getTotal());
        ArrayList<Interval> items = DB.getIntervals(context, combo.getId());
        assertEquals(1, items.size());
        assertEquals("Part B", items.get(0).getName());
    }

    @Test
    public void oldStatGetsKcalFromItsWorkoutTimeAndABadOneIsSkipped() {
        // id˚when˚total˚workout˚rest: 600 s of workout and no rest at 80 kg
        DBStat stat = DBStat.parse("1˚1577000000000˚600˚600˚0", 80f, "Workout");
        assertEquals(600, stat.getWorkout());
        assertEquals(0, stat.getRest());
        assertEquals(600, stat.getTotal());
        assertEquals(126, stat.getKcal()); // 31.5 * 80 / 200 * 10 min
        // A record with only three fields is refused.
        assertNull(DBStat.parse("1˚1577000000000˚600", 80f, "Workout"));

        // The short first record is skipped, and only the second is stored.
        DBStat.importFromString(context, "1˚1577000000000˚600˙2˚1577000100000˚60˚40˚20");
        List<DBStat> stats = DB.getStats(context, -1, -1);
        assertEquals(1, stats.size());
        assertEquals(40, stats.get(0).getWorkout());
        assertEquals(20, stats.get(0).getRest());
    }

    @Test
    public void oldAwardsParseAndABadOneIsSkipped() {
        // The timestamp is beyond int range, so it has to be read as a long.
        Award a = Award.parse("3˚1577000000000˚12");
        assertEquals(1577000000000L, a.getTimestamp());
        assertEquals(12, a.getAward());
        assertNull(Award.parse("3˚when˚12"));

        Award.importFromString(context, "1˚1000˚3˙x˚y˚z˙2˚2000˚4");
        List<Award> awards = DB.getAwards(context, -1, -1);
        assertEquals(2, awards.size());
        // The record with the later timestamp, 2000, comes back first.
        assertEquals(4, awards.get(0).getAward());
        assertEquals(3, awards.get(1).getAward());
    }
}
