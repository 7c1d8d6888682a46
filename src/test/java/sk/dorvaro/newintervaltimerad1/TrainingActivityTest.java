/*
 * Exercises TrainingActivity against a real DB. Each test seeds a training through DB calls under
 * a plain Activity context and opens the editor with the training id in the ".training.id" extra.
 * It then acts through menus, dialogs, list clicks or synthetic touches and reads the results back
 * from the DB. Checks, copies, sounds and deletes reach the DB at once, while the name and a
 * dragged order appear only after the activity pauses, so those tests call pause before checking.
 * The helpers run the main looper after each step so posted work and dialogs exist before any
 * assertion.
 */
package sk.dorvaro.newintervaltimerad1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;

import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.objects.Interval;

/** Editing a training in TrainingActivity. */
@RunWith(RobolectricTestRunner.class)
public class TrainingActivityTest {

	private Activity app() {
		// Serves only as a context for DB calls; nothing is shown in it.
		return Robolectric.setupActivity(Activity.class);
	}

	/** A training with intervals of the given names, 60 s each at difficulty 9.0. */
	private long training(Activity ctx, String... names) {
		// Inserts the training named "Old" with all three trailing flags false, so no duplicate
		// check can refuse it.
		long id = DB.insertTraining(ctx, new DBTraining(-1, -1, "Old", 0, false, 0, 0, 0), false, false, false);
		for (int i = 0; i < names.length; i++) {
			// Each interval's position is its index, so names reads them back in insertion order
			// until something reorders them.
			DB.insertInterval(ctx, new Interval(0, id, i, names[i], 60, 8, 9.0f, "23", 0, "27", 0, "28"));
		}
		return id;
	}

	private ActivityController<TrainingActivity> open(long id) {
		// This is the same extra key that ExerciseActivity is started with in the last test.
		Intent intent = new Intent().putExtra(".training.id", id);
		ActivityController<TrainingActivity> c = Robolectric.buildActivity(TrainingActivity.class, intent).setup();
		idle();
		return c;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Joins the interval names with commas in the order DB.getIntervals returns them, e.g.
	 * "A,B,C".
	 */
	private static String names(Activity ctx, long id) {
		StringBuilder s = new StringBuilder();
		for (Interval i : DB.getIntervals(ctx, id)) {
			s.append(s.length() > 0 ? "," : "").append(i.getName());
		}
		return s.toString();
	}

	/**
	 * Clicks the positive button of whichever alert dialog was shown last, then runs the looper so
	 * the effects of its handler finish.
	 */
	private static void pressOk() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The event is stamped with the current uptime and a zero meta state.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event is recycled after dispatch because MotionEvent.obtain draws events from a
		// pool.
		e.recycle();
		idle();
	}

	private static float midY(ListView list, int pos) {
		View row = list.getChildAt(pos);
		// Gives the vertical center of a visible row in list coordinates; pos is a child index,
		// which equals the adapter position only while the list is unscrolled.
		return (row.getTop() + row.getBottom()) / 2f;
	}

	@Test
	public void renameAndLeaveSavesNameTotalAndKcal() {
		Activity ctx = app();
		long id = training(ctx, "Run");
		// Adds a second interval at position 1 with 120 s at difficulty 2.0, so the training
		// totals 60 + 120 = 180 s, shown as 03:00.
		DB.insertInterval(ctx, new Interval(0, id, 1, "Walk", 120, 1, 2.0f, "23", 0, "27", 0, "28"));
		ActivityController<TrainingActivity> c = open(id);
		TrainingActivity a = c.get();
		EditText name = (EditText) a.findViewById(R.id.e_name);
		assertEquals("Old", name.getText().toString());
		assertEquals("Intervals: 2", ((TextView) a.findViewById(R.id.t_intervals)).getText().toString());
		assertEquals("Total: 03:00", ((TextView) a.findViewById(R.id.t_sum_total)).getText().toString());

		name.setText("Hills");
		// The new name and the totals are checked only after the pause.
		c.pause();
		DBTraining saved = DB.getTraining(ctx, id);
		assertEquals("Hills", saved.getName());
		assertEquals(180, saved.getTotal());
		// 9.0*3.5*80/200*1 min + 2.0*3.5*80/200*2 min = 12.6 + 5.6
		assertEquals(18, saved.getKcal());
	}

	/** Adding through the real IntervalActivity appends a row (an empty name gets the default); tapping a row edits it in place. */
	@Test
	public void addAndEditThroughIntervalActivity() {
		Activity ctx = app();
		long id = training(ctx, "Run");
		TrainingActivity a = open(id).get();

		shadowOf(a).clickMenuItem(R.id.action_add);
		Intent started = shadowOf(a).getNextStartedActivity();
		IntervalActivity add = Robolectric.buildActivity(IntervalActivity.class, started).setup().get();
		idle();
		// The 45 s becomes the new interval's total, which is checked after the result comes back.
		pick((NumberPicker) add.findViewById(R.id.numberpicker_seconds), 45);
		// no name: the editor warns, "I know" still returns it and the list names it itself
		shadowOf(add).clickMenuItem(R.id.action_ok);
		idle();
		// This is the dialog warning about the empty name; its positive button still returns the
		// interval.
		pressOk();
		assertTrue(add.isFinishing());
		// The editor's result is handed back to the list screen by hand, together with its result
		// code and intent.
		shadowOf(a).receiveResult(started, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		idle();

		ArrayList<Interval> in = DB.getIntervals(ctx, id);
		// The appended row takes position 1 and the default name.
		assertEquals("Run,New interval", names(ctx, id));
		assertEquals(45, in.get(1).getTotal());
		assertEquals(1, in.get(1).getPosition());
		assertEquals("Intervals: 2", ((TextView) a.findViewById(R.id.t_intervals)).getText().toString());
		ListView list = a.getListView();
		assertEquals("New interval", ((TextView) list.getChildAt(1).findViewById(R.id.t_name)).getText().toString());

		// tap the first row: the editor opens on it, a rename comes back to the same row
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		started = shadowOf(a).getNextStartedActivity();
		assertEquals(IntervalActivity.class.getName(), started.getComponent().getClassName());
		IntervalActivity edit = Robolectric.buildActivity(IntervalActivity.class, started).setup().get();
		idle();
		EditText name = (EditText) edit.findViewById(R.id.e_name);
		assertEquals("Run", name.getText().toString());
		name.setText("Jog");
		shadowOf(edit).clickMenuItem(R.id.action_ok);
		// Here the result code is given directly because the rename raises no dialog.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		idle();
		in = DB.getIntervals(ctx, id);
		assertEquals("Jog,New interval", names(ctx, id));
		assertEquals(60, in.get(0).getTotal());
		// The fields the editor did not touch, 60 s and difficulty 9.0, survive the rename.
		assertEquals(9.0f, in.get(0).getDifficulty(), 0f);
	}

	/** Checked rows switch the menu; sounds (also one picked through the player), copy N times at
	 *  the end and delete act on the checked rows. */
	@Test
	public void checkedRowsSoundsCopyAtEndThenDelete() {
		Activity ctx = app();
		long id = training(ctx, "A", "B", "C");
		TrainingActivity a = open(id).get();
		ListView list = a.getListView();
		// With nothing checked, the add action is visible.
		assertTrue(shown(a, R.id.action_add));

		((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).performClick();
		((CheckBox) list.getChildAt(2).findViewById(R.id.checkbox)).performClick();
		idle();
		// Once rows are checked, the menu swaps add for the actions on the selection.
		assertTrue(shown(a, R.id.action_copy));
		assertFalse(shown(a, R.id.action_add));

		// sounds: the warning seconds chosen in the dialog go to the checked rows only (the
		// dialog plays the sound its spinners select, so the host needs a playable media stand-in)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		shadowOf(a).clickMenuItem(R.id.action_sounds);
		idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.e_warn_start_secs)).setText("5");
		((EditText) d.findViewById(R.id.e_warn_end_secs)).setText("3");
		// a tick sound picked through the player on the way keeps the rows checked
		d.findViewById(R.id.b_tick_sound).performClick();
		// The tick sound button starts an activity for a result, which is read here.
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		Uri uri = Uri.parse("content://picked.sounds/7");
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList(MediaStore.Audio.Media.DATA));
		row.setResults(new Object[][] {{"/sounds/beep.ogg"}});
		// Resolving the picked uri yields a one-row cursor whose DATA column holds a file path;
		// the dialog then shows that path's file name.
		shadowOf(a.getContentResolver()).setCursor(uri, row);
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
		idle();
		assertEquals("beep.ogg", ((TextView) d.findViewById(R.id.t_tick_sound)).getText().toString());
		pressOk();
		// Only A (index 0) and C (index 2) were checked, so B keeps 0 warning seconds and its
		// original tick sound "23".
		ArrayList<Interval> in = DB.getIntervals(ctx, id);
		assertEquals(5, in.get(0).getWarn_start_secs());
		assertEquals(3, in.get(2).getWarn_end_secs());
		assertEquals(0, in.get(1).getWarn_start_secs());
		assertEquals("/sounds/beep.ogg", in.get(0).getTick_sound());
		assertEquals("23", in.get(1).getTick_sound());

		shadowOf(a).clickMenuItem(R.id.action_copy);
		idle();
		d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.e_howmany)).setText("2");
		((CheckBox) d.findViewById(R.id.ch_at_end)).setChecked(true);
		pressOk();
		// Two copies of the checked A and C are appended at the end: A,B,C + A,C + A,C.
		assertEquals("A,B,C,A,C,A,C", names(ctx, id));
		assertEquals("Intervals: 7", ((TextView) a.findViewById(R.id.t_intervals)).getText().toString());

		// the copy cleared the checks: check B and C, then delete them
		((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).performClick();
		((CheckBox) list.getChildAt(2).findViewById(R.id.checkbox)).performClick();
		idle();
		// Removing B at index 1 and C at index 2 from A,B,C,A,C,A,C leaves A,A,C,A,C.
		shadowOf(a).clickMenuItem(R.id.action_delete);
		idle();
		pressOk();
		assertEquals("A,A,C,A,C", names(ctx, id));
		// After the delete, the menu shows the add action again.
		assertTrue(shown(a, R.id.action_add));
	}

	/** Long press and drag row A over B and C; leaving the screen stores the new order. */
	@Test
	public void dragRowReordersAndLeavingSavesOrder() {
		Activity ctx = app();
		long id = training(ctx, "A", "B", "C");
		ActivityController<TrainingActivity> c = open(id);
		ListView list = c.get().getListView();
		// Every touch lands on the horizontal middle, so only vertical movement matters.
		float x = list.getWidth() / 2f;

		touch(list, MotionEvent.ACTION_DOWN, x, midY(list, 0));
		// The long click is fired on the listener directly, between the down and the moves, to
		// pick up row 0.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		touch(list, MotionEvent.ACTION_MOVE, x, midY(list, 1));
		touch(list, MotionEvent.ACTION_MOVE, x, midY(list, 2));
		touch(list, MotionEvent.ACTION_UP, x, midY(list, 2));
		// The drag alone leaves the stored order untouched.
		assertEquals("A,B,C", names(ctx, id));
		assertNull(shadowOf(c.get()).getNextStartedActivity()); // the drag is no tap

		c.pause();
		// A moved past B and C; the pause writes the new order and renumbers the positions 0 to 2.
		assertEquals("B,C,A", names(ctx, id));
		ArrayList<Interval> in = DB.getIntervals(ctx, id);
		for (int i = 0; i < 3; i++) {
			assertEquals(i, in.get(i).getPosition());
		}
	}

	/** A sideways swipe over a third of the width asks to delete that row; OK deletes it. */
	@Test
	public void swipeRowSidewaysDeletesIt() {
		Activity ctx = app();
		long id = training(ctx, "A", "B", "C");
		TrainingActivity a = open(id).get();
		ListView list = a.getListView();
		float y = midY(list, 1);

		// A small 50 px move comes first, then a jump to 70 % of the width, well past the third
		// that triggers the prompt; all touches stay at the height of row B.
		touch(list, MotionEvent.ACTION_DOWN, 10, y);
		touch(list, MotionEvent.ACTION_MOVE, 60, y);
		touch(list, MotionEvent.ACTION_MOVE, list.getWidth() * 0.7f, y);
		touch(list, MotionEvent.ACTION_UP, list.getWidth() * 0.7f, y);
		assertEquals(a.getString(R.string.delete_interval),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		pressOk();
		// Only B, the swiped row, is removed.
		assertEquals("A,C", names(ctx, id));
		assertEquals("Intervals: 2", ((TextView) a.findViewById(R.id.t_intervals)).getText().toString());
	}

	@Test
	public void goWithoutIntervalsSaysSoWithIntervalsStartsExercise() {
		Activity ctx = app();
		// This training has no intervals.
		long empty = training(ctx);
		TrainingActivity a = open(empty).get();
		// On the empty training, b_go shows the no_intervals message and the editor stays open.
		a.findViewById(R.id.b_go).performClick();
		idle();
		assertEquals(a.getString(R.string.no_intervals),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());

		long id = training(ctx, "A");
		a = open(id).get();
		// On a training with intervals, i_go starts ExerciseActivity with the training id and
		// finishes the editor.
		a.findViewById(R.id.i_go).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(ExerciseActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getLongExtra(".training.id", -1));
		assertTrue(a.isFinishing());
	}

	/** Whether the menu the activity builds now shows this item. */
	private static boolean shown(Activity a, int item) {
		// A fresh menu is built on each call, so its visibility reflects the activity's current
		// selection rather than a cached menu.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu.findItem(item).isVisible();
	}

	/** Moves a picker the way a scroll does: the value changes and its listener hears it. */
	private static void pick(NumberPicker np, int value) {
		// NumberPicker.setValue does not notify the value-change listener, while the internal
		// setter with notify set to true does, as a scroll would.
		ReflectionHelpers.callInstanceMethod(np, "setValueInternal",
				ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
	}
}
