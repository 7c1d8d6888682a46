/*
 * Exercises AddMoreIntervalsActivity through its UI: time fields are set by tapping them and
 * turning the dialog's number pickers, text fields are filled directly, and the OK menu item
 * either returns a result or shows a warning dialog. The first test starts from TrainingActivity
 * with one stored interval, passes the result back, and checks the intervals added to the
 * database. The others cover tick-sound previews and the refusal of zero times and empty rounds.
 * The helpers idle the main looper after acting so that posted dialogs and result handling are
 * complete before assertions.
 */
package sk.dorvaro.newintervaltimerad1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.objects.Interval;

/** Building a circuit in AddMoreIntervalsActivity and turning it into intervals. */
@RunWith(RobolectricTestRunner.class)
public class AddMoreIntervalsActivityTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AddMoreIntervalsActivity open(Intent intent) {
		AddMoreIntervalsActivity a = Robolectric.buildActivity(AddMoreIntervalsActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/** Taps a time field, turns the dialog's pickers (as a scroll does) and presses OK. */
	private static void setTime(Activity a, int field, int minutes, int seconds) {
		View v = a.findViewById(field);
		// A down and an up at the same point and time form a tap, delivered to the field as raw
		// touch events.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		pick(d.findViewById(R.id.numberpicker_minutes), minutes);
		pick(d.findViewById(R.id.numberpicker_seconds), seconds);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void pick(View picker, int value) {
		// setValueInternal with true notifies the picker's value-change listener, as a user's
		// scroll does, whereas setValue passes false and notifies nobody.
		ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
				ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
	}

	private static void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Each failure message names the interval, and the tick sound must be the default that
	 * Constants gives for its difficulty.
	 */
	private static void check(Interval i, String name, int position, int secs, float difficulty, int color) {
		assertEquals(name, i.getName());
		assertEquals(name, position, i.getPosition());
		assertEquals(name, secs, i.getTotal());
		assertEquals(name, difficulty, i.getDifficulty(), 0f);
		assertEquals(name, color, i.getColor());
		assertEquals(name, Constants.getDefaultSoundForDifficulty(difficulty), i.getTick_sound());
	}

	@Test
	public void circuitBecomesIntervalsAfterTheTrainingsOwn() {
		Activity ctx = Robolectric.setupActivity(Activity.class);
		// The training starts with one interval, Warmup, at position 0, so the circuit's intervals
		// are expected from position 1 on.
		long id = DB.insertTraining(ctx, new DBTraining(-1, -1, "T", 0, false, 0, 0, 0), false, false, false);
		DB.insertInterval(ctx, new Interval(0, id, 0, "Warmup", 60, 1, 2.0f, "23", 0, "27", 0, "28"));
		TrainingActivity training = Robolectric.buildActivity(TrainingActivity.class,
				new Intent().putExtra(".training.id", id)).setup().get();
		idle();
		shadowOf(training).clickMenuItem(R.id.action_add_many);
		Intent started = shadowOf(training).getNextStartedActivity();
		assertEquals(AddMoreIntervalsActivity.class.getName(), started.getComponent().getClassName());

		AddMoreIntervalsActivity a = open(started);
		// Preparation is set to 10 s, workout to 30 s, rest to 15 s and cooldown to 60 s; the
		// workout field then shows 00:30.
		setTime(a, R.id.e_preparation, 0, 10);
		setTime(a, R.id.e_workout, 0, 30);
		setTime(a, R.id.e_rest, 0, 15);
		setTime(a, R.id.e_cooldown, 1, 0);
		assertEquals("00:30", ((EditText) a.findViewById(R.id.e_workout)).getText().toString());
		text(a, R.id.e_workout_desc, "Burpees");
		text(a, R.id.e_rounds, "2");
		// Opens the dynamic-timer section that holds the per-round changes filled in next.
		a.findViewById(R.id.dynamic_timer_text).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.dynamic_timer).getVisibility());
		// Each round adds 5 s to the workout and -15 s to the rest, so round 2 has a workout of 30
		// + 5 = 35 s and a rest of 15 - 15 = 0 s.
		text(a, R.id.e_diff_workout, "5");
		text(a, R.id.e_diff_rest, "-15");
		shadowOf(a).clickMenuItem(R.id.action_ok);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// Hands the activity's result back to TrainingActivity as the system would, and
		// TrainingActivity stores the new intervals.
		shadowOf(training).receiveResult(started, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		idle();
		// default difficulties: preparation 2.75, workout 9.0, rest 4.75, cooldown 2.0 (colors are
		// their indexes); the second rest shrinks to 0 s and is left out
		ArrayList<Interval> in = DB.getIntervals(ctx, id);
		// Warmup, preparation, two workouts, one rest and the cooldown give 1 + 1 + 2 + 1 + 1 = 6.
		assertEquals(6, in.size());
		assertEquals("Warmup", in.get(0).getName());
		check(in.get(1), "Preparation", 1, 10, 2.75f, 2);
		check(in.get(2), "Burpees 1", 2, 30, 9.0f, 8);
		check(in.get(3), "Rest 1", 3, 15, 4.75f, 5);
		check(in.get(4), "Burpees 2", 4, 35, 9.0f, 8);
		check(in.get(5), "Cooldown", 5, 60, 2.0f, 1);
		assertEquals("Intervals: 6", ((TextView) training.findViewById(R.id.t_intervals)).getText().toString());
	}

	/** A sound confirmed with OK stays when a later change is cancelled; each sound previewed
	 *  in the spinners gets a player that is released once it has played. */
	@Test
	public void cancelledSoundChangeIsDroppedAndPreviewsAreReleased() {
		List<MediaPlayer> players = new ArrayList<>();
		// Every media source reports a length of 100 ms, and each created player is collected so
		// its final state can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AddMoreIntervalsActivity a = open(new Intent());
		setTime(a, R.id.e_workout, 0, 30);
		text(a, R.id.e_rounds, "1");
		// Spinner position 5 is confirmed with OK, then position 7 is chosen and cancelled.
		chooseWorkoutTick(a, 5, AlertDialog.BUTTON_POSITIVE);
		chooseWorkoutTick(a, 7, AlertDialog.BUTTON_NEGATIVE);
		// Advancing 200 ms lets each 100 ms preview finish, after which its player must be in the
		// END state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(players.isEmpty());
		for (MediaPlayer p : players) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
		}

		shadowOf(a).clickMenuItem(R.id.action_ok);
		// Index 1 of tick_sound is the workout's sound, and it must still be the value confirmed
		// with OK.
		assertEquals("5", shadowOf(a).getResultIntent().getStringArrayExtra("tick_sound")[1]);
	}

	private static void chooseWorkoutTick(Activity a, int position, int button) {
		a.findViewById(R.id.i_sounds_workout).performClick();
		idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.spinner_tick_sound)).setSelection(position);
		idle();
		d.getButton(button).performClick();
		idle();
	}

	/** OK refuses zero times and an empty rounds field; "fix it" stays, "I know" gives up. */
	@Test
	public void okRefusesZeroTimesAndEmptyRounds() {
		AddMoreIntervalsActivity a = open(new Intent());
		// Rounds are given but every time is still zero, so OK shows only the time_is_zero
		// message.
		text(a, R.id.e_rounds, "3");
		shadowOf(a).clickMenuItem(R.id.action_ok);
		idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.time_is_zero) + "\n", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.isFinishing());

		// A non-zero rest clears the time warning, so emptying rounds leaves no_rounds as the only
		// message; each message ends with a newline.
		setTime(a, R.id.e_rest, 0, 20);
		text(a, R.id.e_rounds, "");
		shadowOf(a).clickMenuItem(R.id.action_ok);
		idle();
		d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.no_rounds) + "\n", shadowOf(d).getMessage().toString());
		assertFalse(a.isFinishing());
		// The positive button finishes the activity with RESULT_CANCELED, so no intervals are
		// returned.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
