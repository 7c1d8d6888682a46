package sk.dorvaro.newintervaltimerad1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.views.RotaryKnobView;

/** Editing one interval in IntervalActivity. */
@RunWith(RobolectricTestRunner.class)
public class IntervalActivityTest {

	private static IntervalActivity open() {
		IntervalActivity a = Robolectric.buildActivity(IntervalActivity.class, new Intent()).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves a picker the way a scroll does: the value changes and its listener hears it. */
	private static void pick(Activity a, int picker, int value) {
		ReflectionHelpers.callInstanceMethod(a.findViewById(picker), "setValueInternal",
				ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
	}

	private static AlertDialog okShowsWarning(IntervalActivity a, int... messages) {
		shadowOf(a).clickMenuItem(R.id.action_ok);
		idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		StringBuilder expected = new StringBuilder();
		for (int m : messages) {
			expected.append(a.getString(m)).append("\n");
		}
		assertEquals(expected.toString(), shadowOf(d).getMessage().toString());
		assertFalse(a.isFinishing());
		return d;
	}

	@Test
	public void okReturnsTheNewInterval() {
		IntervalActivity a = open();
		assertEquals(a.getString(R.string.title_new_interval), a.getTitle().toString());
		((EditText) a.findViewById(R.id.e_name)).setText("Sprint");
		pick(a, R.id.numberpicker_minutes, 2);
		pick(a, R.id.numberpicker_seconds, 5);
		((Spinner) a.findViewById(R.id.spinner_difficulty)).setSelection(8);
		idle();

		shadowOf(a).clickMenuItem(R.id.action_ok);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals("Sprint", r.getStringExtra("row_name"));
		assertEquals(125, r.getIntExtra("time_total", -1));
		assertEquals(9.0f, r.getFloatExtra("difficulty", -1), 0f);
		assertEquals(8, r.getIntExtra("color", -1));
		// no sound chosen: the tick is the default for the difficulty
		assertEquals(Constants.getDefaultSoundForDifficulty(9.0f), r.getStringExtra("tick_sound"));
		assertEquals("27", r.getStringExtra("warn_start_sound"));
		assertEquals("28", r.getStringExtra("warn_end_sound"));
		// new: no row id and no position, so the training appends it
		assertEquals(-1L, r.getLongExtra("_id", 0));
		assertEquals(-1, r.getIntExtra("position_", 0));
	}

	/** OK warns about an empty name or a zero time and stays; the warning's buttons decide. */
	@Test
	public void okWarnsAboutEmptyNameAndZeroTime() {
		IntervalActivity a = open();
		// both mistakes are named in one warning; "fix it" keeps editing
		AlertDialog d = okShowsWarning(a, R.string.name_is_empty, R.string.time_is_zero);
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.isFinishing());

		// zero time only: "I know" gives up without a result
		((EditText) a.findViewById(R.id.e_name)).setText("Rest");
		d = okShowsWarning(a, R.string.time_is_zero);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	/** The seconds knob reports each drag step as a small turn: a new drag starts from its own
	 *  touch, and crossing the right edge (355 to 5 degrees) is a step of 10, not -350. */
	@Test
	public void knobReportsSmallStepsAcrossDragsAndTheRightEdge() {
		IntervalActivity a = open();
		RotaryKnobView knob = (RotaryKnobView) a.findViewById(R.id.jogViewOuter);
		assertTrue(knob.getWidth() > 0);
		List<Float> steps = new ArrayList<>();
		knob.setKnobListener((delta, angle) -> steps.add(delta));
		drag(knob, 90, 100);
		drag(knob, 200, 205);
		drag(knob, 355, 5);
		assertEquals(3, steps.size());
		assertEquals(10f, steps.get(0), 0.5f);
		assertEquals(5f, steps.get(1), 0.5f);
		assertEquals(10f, steps.get(2), 0.5f);
	}

	/** Touches the knob at one angle (degrees, clockwise from the right), moves to another, lifts. */
	private static void drag(View knob, float from, float to) {
		touch(knob, MotionEvent.ACTION_DOWN, from);
		touch(knob, MotionEvent.ACTION_MOVE, to);
		touch(knob, MotionEvent.ACTION_UP, to);
	}

	private static void touch(View knob, int action, float degrees) {
		float r = Math.min(knob.getWidth(), knob.getHeight()) / 4f;
		double rad = Math.toRadians(degrees);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, knob.getWidth() / 2f + r * (float) Math.cos(rad),
				knob.getHeight() / 2f + r * (float) Math.sin(rad), 0);
		knob.dispatchTouchEvent(e);
		e.recycle();
	}
}
