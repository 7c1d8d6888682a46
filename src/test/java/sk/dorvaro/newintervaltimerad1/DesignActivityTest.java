/*
 * Opens DesignActivity with no awards and then with twelve, and taps grid items through
 * performItemClick. An open design finishes the activity with RESULT_OK and its value from
 * design_list_values in the design extra. A locked design leaves the activity open and shows the
 * design_locked dialog, whose positive button starts an ACTION_VIEW intent.
 */
package sk.dorvaro.newintervaltimerad1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.objects.Award;

/** The design grid; the first four open, later ones need awards, locked ones offer the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DesignActivityTest {

    @Test
    public void firstFourOpenAndALockedOneOffersTheUpgrade() {
        DesignActivity activity = Robolectric.buildActivity(DesignActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(android.R.id.list);
        String[] values = activity.getResources().getStringArray(R.array.design_list_values);
        assertEquals(values.length, grid.getAdapter().getCount());
        // Building the view for position 4 directly checks the adapter's binding: the title from
        // design_list_titles and a visible padlock, while position 3 shows none.
        View row4 = grid.getAdapter().getView(4, null, grid);
        assertEquals(activity.getResources().getStringArray(R.array.design_list_titles)[4],
                ((TextView) row4.findViewById(R.id.t_name)).getText().toString());
        assertEquals(View.VISIBLE, row4.findViewById(R.id.i_padlock).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(3, null, grid).findViewById(R.id.i_padlock).getVisibility());

        tap(grid, 4);
        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.design_locked), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the upgrade only opens the store page; nothing is unlocked
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertFalse(Prefs.isUnlockedViaPromo(activity));
        assertFalse(activity.isFinishing());

        // Position 3 is among the first four, so tapping it returns its value straight away.
        tap(grid, 3);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(values[3], shadowOf(activity).getResultIntent().getStringExtra("design"));
    }

    @Test
    public void enoughAwardsOpenALaterDesign() {
        // 12 awards unlock positions below 12 / 2 = 6
        for (int code = 0; code < 12; code++) {
            // One award is stored for each code from 0 to 11.
            DB.insertAward(RuntimeEnvironment.getApplication(), new Award(0, 1000L + code, code));
        }
        DesignActivity activity = Robolectric.buildActivity(DesignActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(android.R.id.list);

        // Position 6 equals the limit and stays locked, while 5 is below it and returns its value.
        tap(grid, 6);
        assertFalse(activity.isFinishing());
        tap(grid, 5);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getResources().getStringArray(R.array.design_list_values)[5],
                shadowOf(activity).getResultIntent().getStringExtra("design"));
    }

    private static void tap(GridView grid, int position) {
        // Calls the grid's item click listener with this position and its adapter id; idling then
        // runs anything the click posted, such as the dialog.
        grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
