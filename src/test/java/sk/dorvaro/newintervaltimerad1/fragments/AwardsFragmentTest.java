/*
 * Opens MainActivity, adds three awards straight to the DB and switches to the awards section
 * through drawer entry 2, so the section loads them when it is created. A menu action reveals the
 * date filter panel. Each date is chosen by touching its field and confirming the DatePickerDialog
 * that opens, after which the list's adapter holds only the matching awards. The from date
 * excludes the December 2019 award, and the to date then excludes the recent one.
 */
package sk.dorvaro.newintervaltimerad1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sk.dorvaro.newintervaltimerad1.MainActivity;
import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.objects.Award;

/** The achievements section lists the DB's awards; the two date pickers narrow the list. */
@RunWith(RobolectricTestRunner.class)
public class AwardsFragmentTest {

    @Test
    public void listsAwardsAndDatePickersNarrowTheList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The awards are added before the section opens, so its first load includes them.
        DB.insertAward(activity, new Award(0, millis(2019, Calendar.DECEMBER, 15), 12));
        DB.insertAward(activity, new Award(0, millis(2020, Calendar.JANUARY, 10), 3));
        // This award is a minute old, far later than any January 2020 bound.
        DB.insertAward(activity, new Award(0, System.currentTimeMillis() - 60000, 30));

        shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(2);
        idle();
        assertEquals(activity.getResources().getStringArray(R.array.nav_drawer_items)[2], activity.getTitle());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // newest first; the row's text is the award's own description
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(activity.getString(R.string.a12), ((TextView) row.findViewById(R.id.t_info)).getText().toString());

        View panel = activity.findViewById(R.id.date_filter);
        // The filter panel starts hidden.
        assertEquals(View.GONE, panel.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_date_filter);
        assertEquals(View.VISIBLE, panel.getVisibility());

        pickDate(activity.findViewById(R.id.e_date_from), 2020, Calendar.JANUARY, 1);
        // A from date of 1 January 2020 drops the December 2019 award.
        assertEquals(2, list.getAdapter().getCount());
        pickDate(activity.findViewById(R.id.e_date_to), 2020, Calendar.JANUARY, 31);
        // A to date of 31 January 2020 also drops the recent award, leaving code 3.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(3, ((Award) list.getAdapter().getItem(0)).getAward());
        // The picked to date is written into its field.
        assertFalse("".equals(((TextView) activity.findViewById(R.id.e_date_to)).getText().toString()));
    }

    private static void pickDate(View field, int year, int month, int day) {
        long t = SystemClock.uptimeMillis();
        // A down and up touch pair is what opens the picker here.
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the date directly, then confirms with the positive button so the dialog's listener
        // applies it.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static long millis(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Noon local time keeps the timestamp on the intended calendar day; the milliseconds keep
        // whatever the clock had.
        c.set(year, month, day, 12, 0, 0);
        return c.getTimeInMillis();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
