/*
 * Wraps the app's default SharedPreferences with typed getters and setters. Each getter supplies
 * its own default when a key is absent, and each setter saves through commit(), which writes
 * synchronously before returning. Vibration patterns are kept as dot-separated strings and turned
 * into long arrays by parseVibes, which caps their running total. Theme helpers map the stored
 * theme name to light or dark resources, and a static hasRun flag limits displayRateDialog to one
 * pass per process.
 */
package sk.dorvaro.newintervaltimerad1.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.adapters.StatsAdapter;
import sk.dorvaro.newintervaltimerad1.adapters.TrainingsAdapter;

public class Prefs
{
	/**
	 * The key strings are what gets persisted, so changing any value here leaves settings saved
	 * under the old string unread.
	 */
	public static final String FIRST_RUN = "first_run";
	
	public static final String USER_BACKUP = "backup";
	public static final String USER_RESTORE = "restore";
	public static final String USER_ACCOUNT = "user_account";
	public static final String USER_WEIGHT_STRING = "user_weight_string";
	public static final String USER_WEIGHT_FLOAT = "user_weight_float";
	public static final String USER_WEIGHT_KILOS = "user_weight_kilos";
	public static final String USER_UNLOCKED = "user_weight_integer";
	public static final String USER_IMPORT = "import_from_itimer";

	public static final String FINISH_SOUND = "finish_sound_";

	public static final String SCREEN_ON = "screen_on";
	public static final String PAUSE_LEAVE = "pause_when_leave";
	public static final String PAUSE_CALL = "pause_when_call";
	public static final String RESUME_CALL = "resume_after_call";

	private static final String SOUNDS_ON = "sounds_on";
	private static final String VIBRATIONS = "vibration";
	
	private static final String SOUNDS_ALARM_ON = "sounds_alarm";
	
	private static final String SOUNDS_TTS_ON = "parent_text2speech";
	
	public static final String VIBRATE_TICK = "vib_tick";
	public static final String VIBRATE_NEXT_ROUND = "vib_next_round";
	public static final String VIBRATE_FINISH = "vib_finish";
	
	public static final String THEME = "theme";
	
	public static final String DESIGN = "design";
	public static final String DESIGN_NAME = "design_name";

	public static final String ANALOG_PRECISE = "analog_timer_precise";
	
	public static final String SORT_STATISTICS_BY = "stats.order.by";
	public static final String SORT_TRAINING_BY = "timer.order.by";
	
	/**
	 * Static, so it lasts for the life of the process and is shared by every call to
	 * displayRateDialog; it is not saved to preferences.
	 */
	private static boolean hasRun = false;
	
	/**
	 * All reads and writes in this class go to this one default file, so every key below shares
	 * one namespace.
	 */
	public static SharedPreferences getSharedPreferences(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	private static SharedPreferences.Editor getEditor(Context context)
	{
		return getSharedPreferences(context).edit();
	}
	
	public static boolean isSoundAllowed(Context context)
	{
		return getSharedPreferences(context).getBoolean(SOUNDS_ON, true);
	}
	
	public static void setSoundAllowed(Context context, boolean allowed)
	{
		getEditor(context).putBoolean(SOUNDS_ON, allowed).commit();
	}
	
	public static boolean isAlarmVolumeAllowed(Context context)
	{
		// Unlike the sound, speech and vibration switches, which default to on, this one defaults
		// to off.
		return getSharedPreferences(context).getBoolean(SOUNDS_ALARM_ON, false);
	}
	
	public static boolean isTextToSpeechEnabled(Context context)
	{
		return getSharedPreferences(context).getBoolean(SOUNDS_TTS_ON, true);
	}	
	
	public static boolean isVibrateEnabled(Context context)
	{
		return getSharedPreferences(context).getBoolean(VIBRATIONS, true);
	}
	
	public static void setVibrateAllowed(Context context, boolean allowed)
	{
		getEditor(context).putBoolean(VIBRATIONS, allowed).commit();
	}
	
	public static boolean isScreenAlwaysOn(Context context)
	{
		return getSharedPreferences(context).getBoolean(SCREEN_ON, true);
	}

	public static boolean isPauseOnLeaveEnabled(Context context)
	{
		return getSharedPreferences(context).getBoolean(PAUSE_LEAVE, false);
	}

	/**
	 * Pausing on leave and pausing on a call default to off, while resuming after a call defaults
	 * to on.
	 */
	public static boolean isPauseOnCallEnabled(Context context)
	{
		return getSharedPreferences(context).getBoolean(PAUSE_CALL, false);
	}
		
	public static boolean isResumeAfterCallEnabled(Context context)
	{
		return getSharedPreferences(context).getBoolean(Prefs.RESUME_CALL, true);
	}
	
	private static final String VIB_TICK_DEFAULT = "0.100";
	private static final String VIB_NEXT_ROUND_DEFAULT = "0.300.300.300";
	private static final String VIB_FINISH_DEFAULT = "0.800";
	
	/**
	 * Picks the default by key: the tick and next-round keys get their own defaults. Any other
	 * key, including VIBRATE_FINISH or an unrelated one, falls back to the finish pattern "0.800".
	 */
	public static final String getPattern(Context context, String key)
	{
		if (VIBRATE_TICK.equals(key))
		{
			return getSharedPreferences(context).getString(key, VIB_TICK_DEFAULT);
		}
		else if (VIBRATE_NEXT_ROUND.equals(key))
		{
			return getSharedPreferences(context).getString(key, VIB_NEXT_ROUND_DEFAULT);
		}
		// else return the finish vibrate pattern 
		return getSharedPreferences(context).getString(key, VIB_FINISH_DEFAULT);
	}
	
	/**
	 * Uses the same default selection as getPattern, then parses the string. The result is null
	 * for a stored empty string and {0, 100} when parsing fails.
	 */
	public static long[] getPatternAsLongArray(Context context, String key)
	{
		if (VIBRATE_TICK.equals(key))
		{
			return parseVibes(getSharedPreferences(context).getString(key, VIB_TICK_DEFAULT));
		}
		else if (VIBRATE_NEXT_ROUND.equals(key))
		{
			return parseVibes(getSharedPreferences(context).getString(key, VIB_NEXT_ROUND_DEFAULT));
		}
		// else return the finish vibrate pattern 
		return parseVibes(getSharedPreferences(context).getString(key, VIB_FINISH_DEFAULT));
	}
	
	/**
	 * Stores the raw string unchecked; malformed text only shows up when getPatternAsLongArray
	 * parses it.
	 */
	public static void setPattern(Context context, String key, String pattern)
	{
		getEditor(context).putString(key, pattern).commit();
	}

	public static final String getUserAccount(Context context)
	{
		return getSharedPreferences(context).getString(USER_ACCOUNT, "");
	}
	
	public static void setUserAccount(Context context, String account)
	{
		getEditor(context).putString(USER_ACCOUNT, account).commit();
	}
	
	/**
	 * The display string and the float weight live under separate keys, and neither setter updates
	 * the other, so callers must set both to keep them consistent. Both default to 80.0, with the
	 * string default being "80.0 kg".
	 */
	public static final String getUserWeightString(Context context)
	{
		return getSharedPreferences(context).getString(USER_WEIGHT_STRING, "80.0 kg");
	}
	
	public static void setUserWeightString(Context context, String weight)
	{
		getEditor(context).putString(USER_WEIGHT_STRING, weight).commit();
	}

	public static float getUserWeightFloat(Context context)
	{
		return getSharedPreferences(context).getFloat(USER_WEIGHT_FLOAT, 80.0f);
	}
	
	public static void setUserWeightFloat(Context context, float weight)
	{
		getEditor(context).putFloat(USER_WEIGHT_FLOAT, weight).commit();
	}
	
	public static boolean getUnitsIsKilos(Context context)
	{
		return getSharedPreferences(context).getBoolean(USER_WEIGHT_KILOS, true);
	}

	public static void setUnitsIsKilos(Context context, boolean units)
	{
		getEditor(context).putBoolean(USER_WEIGHT_KILOS, units).commit();
	}
	
	/**
	 * Returns null for an empty string. Otherwise it turns dots into commas, parses the parts in
	 * order and keeps a running sum. Once the sum exceeds 1000 the loop stops and the array is cut
	 * to the parts before the one that crossed the limit.
	 */
	private static long[] parseVibes(String vibes)
	{
		long[] pattern = null;
		
		if ("".equals(vibes))
		{
			return pattern;
		}
		
		String patternString = vibes.replace('.', ','); 
		
		try
		{
			// split drops trailing empty parts, so "0.100." still parses as {0, 100}. A leading or
			// doubled dot yields an empty part, and parseInt throws on it.
			String[] patternsArray = patternString.split(",");
			pattern = new long[patternsArray.length];

			int sum = 0;
			int i;
			for (i = 0; i < patternsArray.length; i++)
			{
				int next = Integer.parseInt(patternsArray[i]);
				sum += next;
				pattern[i] = next;
				
				// Trace for "0.800.300": the sums are 0, 800 and 1100, so the loop breaks with i =
				// 2 and the result is {0, 800}. For "1500" it breaks at i = 0 and the result is an
				// empty array.
				if (sum > 1000)
				{
					//  no more that one second!!!
					break;
				}
			}
			if (i != patternsArray.length)
			{
				// resize the pattern if needed
				long[] patternNew = new long[i];
				System.arraycopy(pattern, 0, patternNew, 0, i);
				
				pattern = patternNew;
			}
		}
		catch (Exception e)
		{			
			Log.e(Constants.tag, "error during parsing vibes: " + patternString, e);

			// Any parse failure, such as "a.100", ends here with a fixed short pattern instead of
			// an exception reaching the caller.
			pattern = new long[] { 0, 100 };
		}
		
		return pattern;
	}

	/**
	 * Generic writers for any key. Reading a key back with a different type than it was written
	 * with, such as getBoolean on a stored string, makes SharedPreferences throw
	 * ClassCastException.
	 */
	public static void setPreference(Context context, String key, String value)
	{
		getEditor(context).putString(key, value).commit();
	}
	
	public static void setPreference(Context context, String key, boolean value)
	{
		getEditor(context).putBoolean(key, value).commit();
	}
	
	public static void setPreference(Context context, String key, int value)
	{
		getEditor(context).putInt(key, value).commit();
	}
	
	public static int getTrainingsOrder(Context context)
	{
		return getSharedPreferences(context).getInt(SORT_TRAINING_BY, TrainingsAdapter.LAST_USED_DESC);
	}
	
	public static int getStatsOrder(Context context)
	{
		return getSharedPreferences(context).getInt(SORT_STATISTICS_BY, StatsAdapter.DATE_DESC);
	}
	
	public static final String getDesign(Context context)
	{
		return getSharedPreferences(context).getString(DESIGN, "analog");
	}
	
	public static final void setDesign(Context context, String design)
	{
		getEditor(context).putString(DESIGN, design).commit();
	}
	
	public static final String getDesignName(Context context)
	{
		// The default is resolved from string resources on each call, so it follows the current
		// configuration until a name is stored; getDesign's default "analog" is a fixed literal
		// instead.
		return getSharedPreferences(context).getString(DESIGN_NAME, context.getString(R.string.analog));
	}
	
	public static final void setDesignName(Context context, String name)
	{
		getEditor(context).putString(DESIGN_NAME, name).commit();
	}
	
	/**
	 * Returns true until setFirstRun(context, false) has been committed.
	 */
	public static boolean isFirstRun(Context context)
	{
		return getSharedPreferences(context).getBoolean(FIRST_RUN, true);
	}
	
	public static void setFirstRun(Context context, boolean isFirstRun)
	{
		getEditor(context).putBoolean(FIRST_RUN, isFirstRun).commit();
	}
	
	
	public static boolean isUnlockedViaPromo(Context context)
	{
		// With nothing stored, the user is not unlocked.
		return getSharedPreferences(context).getBoolean(USER_UNLOCKED, false);
	}
	
	public static void setUnlockedViaPromo(Context context, boolean unlocked)
	{
		getEditor(context).putBoolean(USER_UNLOCKED, unlocked).commit();
	}	
	
	/**
	 * Does its work at most once per process because of hasRun, and it shows no dialog. Unless the
	 * stored opt-out flag is true, it reads timesRun and raises it only from 0 to 1; any count
	 * already above 0 is left unchanged.
	 */
	public static void displayRateDialog(Context context)
	{
		if (hasRun == false)
		{
			hasRun = true;
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			if (sp.getBoolean("neverEverAgainBotherMeWithThisNonsense", false) == false)
			{
				SharedPreferences.Editor editor = sp.edit();
				int timesRun = sp.getInt("timesRun", 0);
				if (timesRun == 0)
				{
					timesRun++;
					editor.putInt("timesRun", timesRun);
					editor.commit();
				}
			}
		}
	}	
	
	public static void hasRated(Context context)
	{
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("hasRatedAlready", true);
		editor.commit();
	}

	public static void setTextToSpeechEnabled(Context context, boolean tts)
	{
		getEditor(context).putBoolean(SOUNDS_TTS_ON, tts).commit();
	}

	public static final String getTheme(Context context)
	{
		return getSharedPreferences(context).getString(THEME, "Light");
	}

	/**
	 * The theme match is exact and case-sensitive. Only "Light", which is also the default when
	 * unset, picks the light resource; any other stored value, such as "light" or "Dark", picks
	 * the dark one. getTrainingLayout and getSpinnerColor follow the same rule.
	 */
	public static final int getTitleBarColor(Context context)
	{
		if ("Light".equals(getTheme(context)))
		{ 
			return R.color.actionbar;
		}
		else 
		{
			return R.color.actionbar_dark;
		}
	}
	
	public static final int getTrainingLayout(Context context)
	{
		if ("Light".equals(getTheme(context))) 
		{
			return R.layout.training_list_item;
		}
		else
		{
			return R.layout.training_list_item_dark;
		}
	}

	public static final int getSpinnerColor(Context context)
	{
		if ("Light".equals(getTheme(context))) 
		{
			return android.R.color.black;
		}
		else 
		{
			return android.R.color.white;
		}
	}
	
	private static final String SILENT_BACKUP_PERMISSION = "was_silent_backup";
	
	/**
	 * The setter below writes only true, so once it has run this returns true unless the key is
	 * written by other code.
	 */
	public static final boolean isSilentBackupFinished(Context context)
	{
		return getSharedPreferences(context).getBoolean(SILENT_BACKUP_PERMISSION, false);
	}

	public static void setSilentBackupFinished(Context context)
	{
		getEditor(context).putBoolean(SILENT_BACKUP_PERMISSION, true).commit();
	}

	private static final String SHOW_NEXT_INTERVAL = "show_next_interval";
	
	public static final boolean isNextIntervalVisible(Context context)
	{
		return getSharedPreferences(context).getBoolean(SHOW_NEXT_INTERVAL, true);
	}
	
	public static boolean isPreciseAnalogEnabled(Context context)
	{
		return getSharedPreferences(context).getBoolean(ANALOG_PRECISE, true);
	}

	/**
	 * Name and id share the FINISH_SOUND prefix, giving the keys "finish_sound_name" and
	 * "finish_sound_id". They are stored separately, so callers set both to keep them matched.
	 */
	public static String getFinishSoundName(Context context)
	{
		return getSharedPreferences(context).getString(FINISH_SOUND+"name", "Whistle");
	}
	
	public static int getFinishSoundId(Context context)
	{
		return getSharedPreferences(context).getInt(FINISH_SOUND+"id", 33);
	}
	
	public static void setFinishSoundName(Context context, String name)
	{
		getSharedPreferences(context).edit().putString(FINISH_SOUND+"name", name).commit();
	}
	
	public static void setFinishSoundId(Context context, int resId)
	{
		getSharedPreferences(context).edit().putInt(FINISH_SOUND+"id", resId).commit();
	}
}
