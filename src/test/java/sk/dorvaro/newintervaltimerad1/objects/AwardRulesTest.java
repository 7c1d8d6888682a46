package sk.dorvaro.newintervaltimerad1.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBStat;

/** The end of a run: Award.isAwarded over the sums and count of the stats table. */
@RunWith(RobolectricTestRunner.class)
public class AwardRulesTest {

    @Test
    public void thresholdsAreGivenOnceEach() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // nothing trained yet: no award, no dialog
        assertFalse(Award.isAwarded(a));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // first training, 899 s: the one-training award only (15 min is 900 s)
        DB.insertStat(a, new DBStat(0, "A", 1000, 899, 0, 899, 10));
        assertTrue(Award.isAwarded(a));
        assertEquals(Arrays.asList(30), codes(a));

        // one more second reaches 15 min of total and workout time; the training award is not repeated
        DB.insertStat(a, new DBStat(0, "B", 2000, 1, 0, 1, 1));
        assertTrue(Award.isAwarded(a));
        assertEquals(Arrays.asList(0, 10, 30), codes(a));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(View.VISIBLE, d.findViewById(R.id.img_total).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.img_work).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.img_train).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.img_rest).getVisibility());

        // nothing new since: not awarded again
        assertFalse(Award.isAwarded(a));
        assertEquals(3, codes(a).size());
    }

    private static List<Integer> codes(Activity a) {
        List<Integer> codes = new ArrayList<>();
        for (Award w : DB.getAwards(a, -1, -1)) codes.add(w.getAward());
        codes.sort(null);
        return codes;
    }
}
