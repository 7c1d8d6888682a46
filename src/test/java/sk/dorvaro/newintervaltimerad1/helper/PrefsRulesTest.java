/*
 * Uses Robolectric's application Context so Prefs can store a pattern and read it back within one
 * test, then checks the difficulty values at which the default tick sound changes.
 */
package sk.dorvaro.newintervaltimerad1.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the exercise screen rests on: vibration patterns and default tick sounds. */
@RunWith(RobolectricTestRunner.class)
public class PrefsRulesTest {

    @Test
    public void vibrationPatternsAreCappedAtASecondAndFallBackOnABadPart() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been stored for this key, so this is the default pattern; its sum, 900 ms,
        // is under the cap.
        assertArrayEquals(new long[] {0, 300, 300, 300}, Prefs.getPatternAsLongArray(context, Prefs.VIBRATE_NEXT_ROUND));
        // the part that takes the sum past 1000 ms is dropped with everything after it
        Prefs.setPattern(context, Prefs.VIBRATE_TICK, "0.600.500.300");
        // Summing 0 + 600 gives 600, and adding 500 would give 1100, which is over 1000, so the
        // 500 and the 300 after it are both dropped.
        assertArrayEquals(new long[] {0, 600}, Prefs.getPatternAsLongArray(context, Prefs.VIBRATE_TICK));
        Prefs.setPattern(context, Prefs.VIBRATE_FINISH, "");
        // An empty pattern gives null, not an empty array.
        assertNull(Prefs.getPatternAsLongArray(context, Prefs.VIBRATE_FINISH));
        Prefs.setPattern(context, Prefs.VIBRATE_FINISH, "0..100");
        // Unlike a part over the cap, the empty part between the dots is left out on its own, and
        // the 100 after it is kept.
        assertArrayEquals(new long[] {0, 100}, Prefs.getPatternAsLongArray(context, Prefs.VIBRATE_FINISH));
    }

    @Test
    public void defaultTickSoundFollowsTheDifficultyBoundaries() {
        // Values are paired on both sides of a change: 1.5 and 1.6 for the first, 6.4 and 6.5 for
        // the last. The change to "21" lies somewhere between 2.75 and 3.5.
        assertEquals("19", Constants.getDefaultSoundForDifficulty(1.5f));
        assertEquals("9", Constants.getDefaultSoundForDifficulty(1.6f));
        assertEquals("9", Constants.getDefaultSoundForDifficulty(2.75f));
        assertEquals("21", Constants.getDefaultSoundForDifficulty(3.5f));
        assertEquals("21", Constants.getDefaultSoundForDifficulty(6.4f));
        assertEquals("23", Constants.getDefaultSoundForDifficulty(6.5f));
    }
}
