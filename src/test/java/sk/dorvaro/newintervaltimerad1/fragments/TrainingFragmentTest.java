/*
 * Exercises the trainings list that MainActivity shows at launch: tapping, sorting, swiping away
 * with undo, copying and deleting through the long-press action bar, the no-interval check on
 * upload and share, and the licence menu entries. Most tests call start, which inserts three
 * trainings with known kcal and interval counts and saves name ascending as the order before
 * building the activity, so positions 0, 1 and 2 are Alpha, Bravo and Charlie. longPressAndPick
 * calls the list's long-click listener, runs one item of the fragment's action mode and checks
 * that the mode has closed. rows reads the visible names after idling, and id and intervalNames
 * look trainings and intervals up in the DB.
 */
package sk.dorvaro.newintervaltimerad1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sk.dorvaro.newintervaltimerad1.MainActivity;
import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.TrainingActivity;
import sk.dorvaro.newintervaltimerad1.adapters.TrainingsAdapter;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.objects.Interval;

@RunWith(RobolectricTestRunner.class)
public class TrainingFragmentTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /** Bravo (90 kcal, 2 intervals), Charlie (10 kcal, none), Alpha (50 kcal, 3 intervals), shown by name. */
    private void start() {
        // The trainings are inserted out of name order, so the list order can only come from the
        // saved sort.
        insert("Bravo", 90, 2);
        insert("Charlie", 10, 0);
        insert("Alpha", 50, 3);
        Prefs.setPreference(ctx, Prefs.SORT_TRAINING_BY, TrainingsAdapter.NAME_ASC);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private long insert(String name, int kcal, int intervals) {
        // Returns the new row id, which each interval below refers to as its training.
        long id = DB.insertTraining(ctx, new DBTraining(-1, -1, name, -1, false, 60 * kcal, kcal, 0), false, false, false);
        for (int i = 0; i < intervals; i++) {
            // Each interval is named after its training plus its index, such as "Bravo 0" and
            // "Bravo 1", which intervalNames later compares.
            DB.insertInterval(ctx, new Interval(-1, id, i, name + " " + i, 30, 3, 10F, "0", 0, "0", 0, "0"));
        }
        return id;
    }

    /** From the launcher, tapping a row of the trainings list edits that training. */
    @Test
    public void tappingARowOpensThatTraining() {
        start();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows());
        // Position 1 in name order is Bravo.
        list().performItemClick(list().getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainingActivity.class.getName(), started.getComponent().getClassName());
        // The training id travels in the ".training.id" extra; the default of -1 makes a missing
        // extra fail the check.
        assertEquals(id("Bravo"), started.getLongExtra(".training.id", -1));
    }

    /** Saved order shown at start; sort dialog opens on it and saves the new choice (kcal, descending). */
    @Test
    public void listFollowsSavedOrderAndSortDialogSavesNewOrder() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens on the saved name-ascending order.
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_name)).isChecked());
        assertTrue(((Switch) dialog.findViewById(R.id.switch_order)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.rb_kcal)).setChecked(true);
        ((Switch) dialog.findViewById(R.id.switch_order)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // kcal with the switch off saves KCAL_DESC, giving Bravo 90, Alpha 50, Charlie 10.
        assertEquals(TrainingsAdapter.KCAL_DESC, Prefs.getTrainingsOrder(ctx));
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), rows());
    }

    /** A real swipe deletes the training and its intervals; undo brings both back under the new row id. */
    @Test
    public void swipeDeletesTrainingWithIntervalsAndUndoRestoresThem() {
        start();
        // Bravo's id is kept before the swipe, because id() returns -1 once the training is gone.
        long bravo = id("Bravo");
        View row = list().getChildAt(1);
        int[] loc = new int[2];
        // The swipe runs right to left along the middle of row 1, from 10 px inside its right edge
        // to 10 px inside its left edge.
        row.getLocationOnScreen(loc);
        float y = loc[1] + row.getHeight() / 2f;
        float x = loc[0] + row.getWidth() - 10;
        float endX = loc[0] + 10;
        // All the events share this down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // Moves in 20 px steps, with 10 ms of looper time between them, so the list sees a steady
        // swipe that has a velocity.
        for (float mx = x - 20; mx > endX; mx -= 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(down, MotionEvent.ACTION_MOVE, mx, y);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        touch(down, MotionEvent.ACTION_UP, endX, y);
        // A second of looper time lets the dismiss finish and the delete run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("Alpha", "Charlie"), rows());
        // Bravo's row and its intervals are gone from the DB.
        assertEquals(-1, id("Bravo"));
        assertEquals(0, DB.getIntervals(ctx, bravo).size());

        // The undo control sits in the popup window of the swipe-to-dismiss list library, found as
        // the latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no undo popup", popup);
        popup.getContentView().findViewById(de.timroes.android.listview.R.id.undo).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows());
        // After undo Bravo has a new id, so it is looked up again by name, and both intervals are
        // back under it.
        assertEquals(Arrays.asList("Bravo 0", "Bravo 1"), intervalNames(id("Bravo")));
    }

    /** Long press, action bar: copy makes "Copy of ..." with the same intervals; delete asks, then removes it. */
    @Test
    public void actionBarCopiesAndDeletesATraining() {
        start();
        // Copying Alpha at position 0 adds a "Copy of Alpha" row, which is last in name order.
        longPressAndPick(0, R.id.action_copy);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Copy of Alpha"), rows());
        long copy = id("Copy of Alpha");
        assertTrue(copy != id("Alpha"));
        // Equal interval name lists show that the copy got the same intervals under its own id.
        assertEquals(intervalNames(id("Alpha")), intervalNames(copy));

        // Position 3 is the copy.
        longPressAndPick(3, R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.delete_training), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows());
        assertEquals(-1, id("Copy of Alpha"));
        // The copy's intervals are deleted with it, while Alpha keeps its three.
        assertEquals(0, DB.getIntervals(ctx, copy).size());
        assertEquals(3, DB.getIntervals(ctx, id("Alpha")).size());
    }

    /** Deleting the last training empties the list; with none, Sort still sorts. */
    @Test
    public void lastTrainingDeletedLeavesAnEmptyListThatSorts() {
        // Marks the first run as done, so Solo is the only row in the list.
        Prefs.setFirstRun(ctx, false);
        insert("Solo", 10, 1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 0 is the only row.
        longPressAndPick(0, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList(), rows());
        // The empty-list view shows once no rows remain.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.t_empty_list).getVisibility());

        // A fresh activity over the empty DB checks that confirming the sort dialog works with no
        // trainings.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list().getAdapter().getCount());
    }

    /** Upload and share of a training without intervals only say so: nothing is sent or shared. */
    @Test
    public void uploadAndShareWithoutIntervalsSayNoIntervals() {
        Prefs.setUserAccount(ctx, "me@example.com");
        start();
        // Position 2 in name order is Charlie, the training inserted without intervals.
        longPressAndPick(2, R.id.action_upload);
        AlertDialog upload = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.no_intervals), shadowOf(upload).getMessage().toString());
        upload.dismiss();

        longPressAndPick(2, R.id.action_share);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // Share must open a dialog of its own, not leave the upload dialog as the latest one.
        assertNotSame(upload, share);
        assertEquals(ctx.getString(R.string.no_intervals), shadowOf(share).getMessage().toString());
        // No share chooser or other activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Licence: locked menu is main_ad; the promo dialog refuses a code; full version only opens the store. */
    @Test
    public void licenceChecksUnlockNothing() {
        start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Without an unlock, the menu carries both licence entries.
        assertNotNull(menu.findItem(R.id.action_full_version));
        assertNotNull(menu.findItem(R.id.action_unlock_code));

        shadowOf(activity).clickMenuItem(R.id.action_unlock_code);
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.promo_code), shadowOf(promo).getTitle().toString());
        ((EditText) shadowOf(promo).getView()).setText("FREE-2024");
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The entered code is refused with a toast, and the promo flag stays off.
        assertEquals(ctx.getString(R.string.oh_no), ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.isUnlockedViaPromo(ctx));

        shadowOf(activity).clickMenuItem(R.id.action_full_version);
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.full_version), shadowOf(buy).getMessage().toString());
        // Confirming only starts a view intent and leaves the promo flag unchanged.
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(Prefs.isUnlockedViaPromo(ctx));

        // Only the promo flag selects the menu without the licence entries.
        Prefs.setUnlockedViaPromo(ctx, true);
        // Rebuilding the options menu lets it reflect the promo flag.
        activity.invalidateOptionsMenu();
        idle();
        menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.action_full_version));
        // action_new stays in the menu while the full-version entry is gone.
        assertNotNull(menu.findItem(R.id.action_new));
    }

    private void longPressAndPick(int position, int action) {
        ListView list = list();
        // The position is also passed as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        TrainingFragment fragment = (TrainingFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // mActionMode is set by the long press and read directly, since the fragment is in the
        // same package.
        assertNotNull("no action bar", fragment.mActionMode);
        assertTrue(fragment.mActionMode.getMenu().performIdentifierAction(action, 0));
        idle();
        // Running an action closes the mode, which clears the field.
        assertNull(fragment.mActionMode);
    }

    private void touch(long down, int action, float x, float y) {
        // The event time is taken fresh for each event, so each move comes later than the one
        // before; metastate is 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // Events from obtain come from a pool and are returned to it after dispatch.
        event.recycle();
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private List<String> rows() {
        idle();
        ListView list = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.t_name)).getText().toString());
        }
        return names;
    }

    private long id(String name) {
        for (DBTraining training : DB.getTrainings(ctx)) {
            if (training.getName().equals(name)) {
                return training.getId();
            }
        }
        // Returns -1 when no training has that name, which the delete checks rely on.
        return -1;
    }

    private List<String> intervalNames(long trainingId) {
        List<String> names = new ArrayList<>();
        for (Interval interval : DB.getIntervals(ctx, trainingId)) {
            names.add(interval.getName());
        }
        return names;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
