/*
 * Checks the trainings log in MainActivity. openLog stores three stats an hour apart, saves kcal
 * ascending as the stats order, starts the activity and picks drawer position 1. One test reads
 * the row names and then changes the order through the sort dialog; the other deletes a stat
 * through the long-press context menu and its confirmation. list and rows read the laid-out rows
 * after idling the main looper, so the order on screen is compared with the expected lists.
 */
package sk.dorvaro.newintervaltimerad1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.dorvaro.newintervaltimerad1.MainActivity;
import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.adapters.StatsAdapter;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBStat;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;

@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /** Three stats (newest first in the DB: Easy, Hills, Sprint), the log opened from the drawer, kcal ascending saved. */
    private void openLog() {
        long now = System.currentTimeMillis();
        // The stats are one, two and three hours old; sorted by kcal ascending, the rows read Easy
        // 20, Sprint 40, Hills 120.
        DB.insertStat(ctx, new DBStat(-1, "Sprint", now - 3 * 3600000L, 300, 200, 600, 40));
        DB.insertStat(ctx, new DBStat(-1, "Hills", now - 2 * 3600000L, 900, 300, 1260, 120));
        DB.insertStat(ctx, new DBStat(-1, "Easy", now - 3600000L, 120, 60, 200, 20));
        // Saved before the activity starts, so the log opens in this order.
        Prefs.setPreference(ctx, Prefs.SORT_STATISTICS_BY, StatsAdapter.KCAL_ASC);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // Drawer position 1 opens the log.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        idle();
    }

    /** The log lists the stored stats in the saved order; the sort dialog starts there and saves a new one. */
    @Test
    public void logListsStatsInSavedOrderAndSortDialogChangesIt() {
        openLog();
        assertEquals("Trainings log", activity.getTitle().toString());
        assertEquals(Arrays.asList("Easy", "Sprint", "Hills"), rows());
        // Row 2 is Hills, the highest at 120 kcal.
        assertEquals("120", ((TextView) list().getChildAt(2).findViewById(R.id.t_kcal)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens on the saved order: kcal selected with the order switch on, which here
        // means ascending.
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_kcal)).isChecked());
        assertTrue(((Switch) dialog.findViewById(R.id.switch_order)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.rb_name)).setChecked(true);
        ((Switch) dialog.findViewById(R.id.switch_order)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Name with the switch off saves NAME_DESC, and the rows reverse alphabetically: Sprint,
        // Hills, Easy.
        assertEquals(StatsAdapter.NAME_DESC, Prefs.getStatsOrder(ctx));
        assertEquals(Arrays.asList("Sprint", "Hills", "Easy"), rows());
    }

    /** Long press, delete, OK: the pressed stat (as sorted on screen) leaves the list and the DB. */
    @Test
    public void longPressDeleteRemovesThatStatFromListAndDb() {
        openLog();
        ListView list = list();
        // In kcal order row 1 is Sprint, so Sprint is the stat that gets deleted.
        assertTrue(list.showContextMenuForChild(list.getChildAt(1)));
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The context menu is shown as a dialog whose first item is Delete.
        assertEquals(ctx.getString(R.string.action_delete), ((MenuItem) shadowOf(menu).getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.delete_stat), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Easy and Hills remain on screen, still in kcal order.
        assertEquals(Arrays.asList("Easy", "Hills"), rows());
        List<String> stored = new ArrayList<>();
        // Read back from the DB, only Easy and Hills remain, in the order that getStats returns
        // them.
        for (DBStat stat : DB.getStats(ctx, -1, -1)) {
            stored.add(stat.getTraining());
        }
        assertEquals(Arrays.asList("Easy", "Hills"), stored);
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private List<String> rows() {
        idle();
        ListView list = list();
        List<String> names = new ArrayList<>();
        // getChildCount counts only the laid-out rows, so this lists what is on screen rather than
        // the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.t_name)).getText().toString());
        }
        return names;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
