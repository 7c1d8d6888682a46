package sk.dorvaro.newintervaltimerad1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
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

import sk.dorvaro.newintervaltimerad1.helper.Constants;

/** Job 4: editing one interval in IntervalActivity. */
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
}
