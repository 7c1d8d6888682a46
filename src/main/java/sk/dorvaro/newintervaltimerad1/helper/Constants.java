/*
 * Gathers app-wide constants in one place: store and ad-mode codes, award and insert/update codes,
 * string keys, default tick values held as strings, vibration pattern strings, and difficulty
 * values with their colour resources. It also holds one helper that picks a default tick value
 * from a difficulty. The only runtime work is the colour table's static initializer and the
 * one-time evaluation of IS_FULL_VERSION when the class loads.
 */
package sk.dorvaro.newintervaltimerad1.helper;

import sk.dorvaro.newintervaltimerad1.R;

public class Constants
{
	public static final String tag = "NewIimer";
	/**
	 * Evaluates to 5 * 60 * 1000 = 300000; the trailing l on the last literal makes the product a
	 * long.
	 */
	public static final long MAX_FILE_LENGTH = 5 * 60 * 1000l;
	/**
	 * STORE holds 2, the same value as OTHER, and matches neither GOOGLE_PLAY (0) nor AMAZON (1).
	 */
	public static final int AMAZON = 1;
	public static final int GOOGLE_PLAY = 0;
	/**
	 * Computed once at class initialization by comparing the current clock with a fixed
	 * epoch-millisecond cutoff. It is true only if the class loads before that instant and keeps
	 * that value for the rest of the process.
	 */
	public static final boolean IS_FULL_VERSION = (System.currentTimeMillis() < 1417561287591l);
	public static final int STORE = 2;
	public static final int ACCOUNT_REQUEST_CODE = 5678;
	public static final int DONT_USE_MOPUB = 0;
	public static final int USE_MOPUB = 1;
	public static final int OTHER = 2;
	public static final int UNSPECIFIED = -1;
	/**
	 * Equals DIFFICULTY_REST_VALUE and the 3.5 band edge used in getDefaultSoundForDifficulty.
	 */
	public static final float REST_DIFFICULTY_LIMIT = 3.5f;

	public static final int AWARD_TRAIN = 0;
	public static final int AWARD_TOTAL = 1;
	public static final int AWARD_WORK = 2;
	public static final int AWARD_REST = 3;

	public static final String DATABASE_COLS = "\u02d9";
	public static final String SEPARATOR_COLS = "\u02da";
	public static final String TICK_DEFAULT = "23";

	public static final String COUNTDOWN_IDENTIFIER = "--tts-countdown--";
	public static final int COUNTDOWN_INT = -301;
	public static final String COUNTDOWN_POSITION = ".countdown.position";
	
	/**
	 * Per-kind default tick values; getDefaultSoundForDifficulty chooses among these and
	 * TICK_DEFAULT.
	 */
	public static final String PREPARATION_TICK_DEFAULT = "19";
	public static final String REST_TICK_DEFAULT = "21";
	public static final String COOLDOWN_TICK_DEFAULT = "9";

	public static final int INSERTED = 0;
	public static final int UPDATED = 1;

	public static final String TRAINING_ID = ".training.id";
	public static final String MINUTES = ".minutes";
	public static final String SECONDS = ".seconds";

	public static final String SECONDS_WORKOUT = ".SECONDS.workout";
	public static final String POSITION_WORKOUT = ".POSITION.workout";
	public static final String COLOR_WORKOUT = ".COLOR.workout";
	public static final String WORKOUT_DESC = ".workout.desc";

	public static final String SECONDS_REST = ".SECONDS.rest";
	public static final String POSITION_REST = ".POSITION.rest";
	public static final String COLOR_REST = ".COLOR.rest";
	public static final String REST_DESC = ".rest.desc";

	public static final String SECONDS_PREPARATION = ".SECONDS.preparation";
	public static final String POSITION_PREPARATION = ".POSITION.preparation";
	public static final String COLOR_PREPARATION = ".COLOR.preparation";
	public static final String PREPARATION_DESC = ".preparation.desc";

	public static final String SECONDS_COOLDOWN = ".SECONDS.cooldown";
	public static final String POSITION_COOLDOWN = ".POSITION.cooldown";
	public static final String COLOR_COOLDOWN = ".COLOR.cooldown";
	public static final String COOLDOWN_DESC = ".cooldown.desc";

	public static final String SECONDS_DIFF_WORKOUT = ".SECONDS.diff.workout";
	public static final String SECONDS_DIFF_REST = ".SECONDS.diff.rest";


	/**
	 * Each interval kind pairs a key with a default difficulty. The values 1.5, 2.75, 3.5 and 9.0
	 * each fall into a different band of getDefaultSoundForDifficulty, so each kind gets its own
	 * default tick.
	 */
	public static final String DIFFICULTY_WORKOUT = ".difficulty.workout";
	public static final float DIFFICULTY_WORKOUT_VALUE = 9.0f;
	public static final String DIFFICULTY_REST = ".difficulty.rest";
	public static final float DIFFICULTY_REST_VALUE = 3.5f;
	public static final String DIFFICULTY_COOLDOWN = ".difficulty.cooldown";
	public static final float DIFFICULTY_COOLDOWN_VALUE = 2.75f;
	public static final String DIFFICULTY_PREPARATION = ".difficulty.preparation";
	public static final float DIFFICULTY_PREPARATION_VALUE = 1.5f;
	public static final String DIFFICULTY = ".difficulty";

	/**
	 * Thirteen colour resource ids indexed 0 to 12, filled by the static block below when the
	 * class loads; any index outside that range throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] COLORS_DIFFICULTY = new int[13];
	static {
		COLORS_DIFFICULTY[0] = R.color.difficulty_0;
		COLORS_DIFFICULTY[1] = R.color.difficulty_1;
		COLORS_DIFFICULTY[2] = R.color.difficulty_2;
		COLORS_DIFFICULTY[3] = R.color.difficulty_3;
		COLORS_DIFFICULTY[4] = R.color.difficulty_4;
		COLORS_DIFFICULTY[5] = R.color.difficulty_5;
		COLORS_DIFFICULTY[6] = R.color.difficulty_6;
		COLORS_DIFFICULTY[7] = R.color.difficulty_7;
		COLORS_DIFFICULTY[8] = R.color.difficulty_8;
		COLORS_DIFFICULTY[9] = R.color.difficulty_9;
		COLORS_DIFFICULTY[10] = R.color.difficulty_10;
		COLORS_DIFFICULTY[11] = R.color.difficulty_11;
		COLORS_DIFFICULTY[12] = R.color.difficulty_12;
	};

	public static final String COLOR = ".color";
	public static final String SPINNER_POSITION = ".spinner.position";
	public static final String TICK_SOUND = ".tick.sound";

	public static final String WARN_START_SECS = ".warn.start.secs";
	public static final String WARN_START_SOUND = ".warn.start.sound";
	public static final String WARN_START_DEFAULT = "27";

	public static final String WARN_END_SECS = ".warn.end.secs";
	public static final String WARN_END_DEFAULT = "28";
	public static final String WARN_END_SOUND = ".warn.end.sound";
	
	public static final String NEXT_INTERVALNAME = ".next.interval";

	public static final String REMAINING_INTERVAL_TIME = ".remaining.interval.time";

	public static final String PATTERN_FINISH = "0.800";
	public static final String PATTERN_TICK = "0.100";
	public static final String PATTERN_NEXT_ROUND = "0.300.300.300";

	public static final String ROUNDS = ".rounds";
	public static final String INTERVAL_NAME = ".interval.name";
	public static final String INTERVAL_ID = ".interval.id";
	public static final String INTERVAL_POSITION = ".interval.position";
	public static final String INTERVAL_COLOR = ".interval.color";
	public static final String SECONDS_ELAPSED = ".seconds.elapsed";
	public static final String REMAINING = ".remaining";
	public static final String NEXT_SECOND = ".next_second";
	public static final int IMPORT_REQ_CODE = 9569751;
	public static final String SEPARATOR_EXTENDED = ";";
	public static final int SOUND_FINISHED_ID = 0;
	public static final int SOUND_NEXT_ROUND_ID = 1;
	public static final int SOUND_SILENCE = 2;
	public static final String BATCH_ID = "YOUR_BATCH_API_KEY";
	public static final String MOPUB_BANNER_ID = "YOUR_MOPUB_BANNER_AD_UNIT_ID";
	public static final String MOPUB_INTERSTITIAL_ID = "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID";
	public static final String AD_BANNER = "YOUR_AD_UNIT_ID";
	public static final String AD_INTERSTITIAL = "YOUR_AD_UNIT_ID";
	public static final String INTERVAL_SOUND = ".interval.sound";
	public static final String IS_PAUSED = ".is.paused";
	/**
	 * Same 80.0 value that Prefs uses as the default stored user weight.
	 */
	public static final float WEIGHT_IN_KILOS = 80.0f;

	/**
	 * Maps a difficulty to a tick value by bands: up to 1.5 gives PREPARATION_TICK_DEFAULT, below
	 * 3.5 gives COOLDOWN_TICK_DEFAULT, below 6.5 gives REST_TICK_DEFAULT, and anything higher
	 * gives TICK_DEFAULT. The float is widened to double for the comparisons, which is exact for
	 * these bounds.
	 */
	public static String getDefaultSoundForDifficulty(float difficulty)
	{
		String soundTickTemp = TICK_DEFAULT;
		if (difficulty <= 1.5)
		{
			soundTickTemp = PREPARATION_TICK_DEFAULT;
		}
		else if (difficulty < 3.5)
		{
			soundTickTemp = COOLDOWN_TICK_DEFAULT;
		}
		else if (difficulty < 6.5)
		{
			// A difficulty of exactly 3.5 fails the previous test and lands here, giving "21";
			// 2.75 stops one branch earlier with "9", and 9.0 skips every branch and keeps "23".
			soundTickTemp = REST_TICK_DEFAULT;
		}
		// workout uses default sound
		return soundTickTemp;
	}
}
