/*
 * Collects settings for four intervals and returns them to the calling screen in a result Intent.
 * The settings are a duration picked in a minutes/seconds dialog, a difficulty picked from a
 * spinner, a round count, two extra integer fields, and per-interval tick and warning sounds
 * edited in a separate dialog. Listener objects held in fields write into shared state, and every
 * per-interval array is indexed by intervalID. onCreate restores or defaults the values, and
 * onStart rebuilds the spinners and fields from them. ok_clicked checks the input and then either
 * cancels or calls saveValuesAndFinish, which packs everything into the result.
 */
package sk.dorvaro.newintervaltimerad1;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;

import sk.dorvaro.newintervaltimerad1.adapters.DifficultyShortAdapter;
import sk.dorvaro.newintervaltimerad1.helper.Analytics;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.helper.Utils;
import sk.dorvaro.newintervaltimerad1.objects.Difficulty;
import sk.dorvaro.newintervaltimerad1.sounds.SoundsDialog;

/**
 * Every four-slot array here uses the same slot order: 0 preparation, 1 workout, 2 rest, 3
 * cooldown. soundClickListener assigns intervalID in that order, and repairTickSounds reads the
 * difficulties in that order.
 */
public class AddMoreIntervalsActivity extends Activity {
	/**
	 * Row indexes into objects, one per difficulty spinner. initSpinners passes a value to
	 * setSelection only when it is not -1. Without saved state they default to 2, 8, 5 and 1.
	 */
	private int preparationPosition, workoutPosition, restPosition, cooldownPosition;
	/**
	 * Colour of the selected Difficulty. These are assigned only by spinnerListener or by
	 * restoring saved state, and onCreate gives them no default.
	 */
	private int preparationColor, workoutColor, restColor, cooldownColor;
	/**
	 * Numeric difficulty of the selected row, parsed from R.array.difficulties_values. It is also
	 * used to pick a default tick sound for its interval.
	 */
	private float preparationDifficulty, workoutDifficulty, restDifficulty, cooldownDifficulty;
	/**
	 * Interval lengths in seconds. Only applyNewTimeToView or a restore changes them, so they stay
	 * 0 until a time is picked.
	 */
	private int secondsPreparation, secondsWorkout, secondsRest, secondsCooldown;
	/**
	 * Copied from the two extra number fields only in saveValuesAndFinish. Text that does not
	 * parse becomes 0.
	 */
	private int secondsDiffWorkout, secondsDiffRest;
	private int rounds;

	/**
	 * Rebuilt in initSpinners on every onStart. All four difficulty spinners share this one list,
	 * so a spinner position is also an index into it.
	 */
	private ArrayList<Difficulty> objects;

	/**
	 * Root view of the open sounds dialog. It is set when the dialog is shown and cleared on OK or
	 * Cancel. assignSound looks up spinners in it when the ringtone picker returns.
	 */
	private View dialogView;

	/**
	 * When a Spinner receives its adapter and initial selection, it reports onItemSelected once.
	 * These flags make onSoundSelected ignore that first report for each sound spinner, so opening
	 * the dialog neither overwrites a working copy nor plays a preview. showChangeSoundsDialog
	 * sets all three back to true.
	 */
	private boolean firstRunForTick = true;
	private boolean firstRunForWarnStart = true;
	private boolean firstRunForWarnEnd = true;
	/**
	 * Slot (0 to 3) that the sounds dialog, onSoundSelected and assignSound read and write. It is
	 * saved with the instance state.
	 */
	private int intervalID = 0;

	/**
	 * Used only to speak the countdown preview. onInitListener sets it to null if the engine fails
	 * to start, and onDestroy shuts it down.
	 */
	private TextToSpeech tts;
	/**
	 * A saved sound is either a row index of the sound spinner written as text (row 4 is stored as
	 * "4") or a file path from the ringtone picker. setUpSound tells the two apart by trying to
	 * parse an integer. An empty tick entry is later replaced by the difficulty's default sound.
	 */
	private String[] soundTick = {"", "", "", ""};
	private String[] soundWarnStart = {Constants.WARN_START_DEFAULT, Constants.WARN_START_DEFAULT, Constants.WARN_START_DEFAULT, Constants.WARN_START_DEFAULT};
	private String[] soundWarnEnd = {Constants.WARN_END_DEFAULT, Constants.WARN_END_DEFAULT, Constants.WARN_END_DEFAULT, Constants.WARN_END_DEFAULT};
	/**
	 * Warning lead times per interval, read from the sounds dialog with
	 * SoundsDialog.getNumberOrZero on OK and set to 0 by resetSounds.
	 */
	private int[] secondsWarnStart = {0, 0, 0, 0};
	private int[] secondsWarnEnd = {0, 0, 0, 0};

	/**
	 * Working copies edited while the sounds dialog is open. The open interval's entries go to
	 * the saved arrays only when the dialog's OK button is pressed.
	 */
	private String[] soundTickTemp = {"", "", "", ""};
	private String[] soundWarnStartTemp = {Constants.WARN_START_DEFAULT, Constants.WARN_START_DEFAULT, Constants.WARN_START_DEFAULT, Constants.WARN_START_DEFAULT};
	private String[] soundWarnEndTemp = {Constants.WARN_END_DEFAULT, Constants.WARN_END_DEFAULT, Constants.WARN_END_DEFAULT, Constants.WARN_END_DEFAULT};

	/**
	 * Routes each difficulty spinner by its view id and copies the value, row and colour of the
	 * chosen Difficulty into that interval's fields.
	 */
	AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			switch (parent.getId()) {
			case R.id.spinner_difficulty_preparation:
				preparationDifficulty = objects.get(position).getValue();
				preparationPosition = position;
				preparationColor = objects.get(position).getColor();
				break;
			case R.id.spinner_difficulty_workout:
				workoutDifficulty = objects.get(position).getValue();
				workoutPosition = position;
				workoutColor = objects.get(position).getColor();
				break;
			case R.id.spinner_difficulty_rest:
				restDifficulty = objects.get(position).getValue();
				restPosition = position;
				restColor = objects.get(position).getColor();
				break;
			case R.id.spinner_difficulty_cooldown:
				cooldownDifficulty = objects.get(position).getValue();
				cooldownPosition = position;
				cooldownColor = objects.get(position).getColor();
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Opens the time dialog when the finger lifts off a time field. Returning true consumes every
	 * touch event, so the EditText's own touch handling does not run; the soft-input mode keeps
	 * the keyboard hidden.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP){
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				showTimeDialog(v.getId());
			}
			return true;
		}
	};

	/**
	 * Obtained in onCreate and recycled in onDestroy. The sound spinners are filled from
	 * R.array.sounds_names, and the selected position is used as an index here, so the two arrays
	 * must list sounds in the same order.
	 */
	private TypedArray soundsRaws;
	AdapterView.OnItemSelectedListener onSoundSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View v,
				int position, long id) {

			// Stores the new row in the working copy for the open interval, unless this is the
			// spinner's first report after the dialog opened.
			switch (adapter.getId()) {
			case R.id.spinner_tick_sound:
				if (firstRunForTick) {
					firstRunForTick = false;
					return;
				}
				soundTickTemp[intervalID] = "" + position;
				break;
			case R.id.spinner_warn_start_sound:
				if (firstRunForWarnStart) {
					firstRunForWarnStart = false;
					return;
				}
				soundWarnStartTemp[intervalID] = "" + position;
				break;
			case R.id.spinner_warn_end_sound:
				if (firstRunForWarnEnd) {
					firstRunForWarnEnd = false;
					return;
				}
				soundWarnEndTemp[intervalID] = "" + position;
				break;
			}
			// Previews the choice. A row with a raw resource id is played with MediaPlayer. A row
			// without one (getResourceId returns -1) is spoken as "3 2 1" only if its text equals
			// COUNTDOWN_IDENTIFIER and the engine exists and is not already speaking.
			int soundId = soundsRaws.getResourceId(position, -1);
			CharSequence textId = soundsRaws.getText(position);
			if (-1 != soundId) {
				MediaPlayer mp = MediaPlayer.create(AddMoreIntervalsActivity.this, soundId);
				// each preview's player is released once it has played
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
			} else {
				if (Constants.COUNTDOWN_IDENTIFIER.equals(textId)) {
					if (tts != null && !tts.isSpeaking())
						tts.speak("3 2 1", TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Opens the system ringtone picker for notification sounds. The request code identifies which
	 * of the three sounds the button belongs to, and onActivityResult passes it on to assignSound.
	 * If starting the picker throws, a toast is shown instead.
	 */
	View.OnClickListener browseClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent ringTonePick = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			ringTonePick.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_NOTIFICATION);
			ringTonePick.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					(Uri) null);
			// Any other view id falls back to the tick request code.
			int id = SoundsDialog.CODE_GET_CUSTOM_SOUND_TICK;
			switch (v.getId()) {
			case R.id.b_tick_sound:
				id = SoundsDialog.CODE_GET_CUSTOM_SOUND_TICK;
				break;
			case R.id.b_warn_start_sound:
				id = SoundsDialog.CODE_GET_CUSTOM_SOUND_WARN_START;
				break;
			case R.id.b_warn_end_sound:
				id = SoundsDialog.CODE_GET_CUSTOM_SOUND_WARN_END;
				break;
			}
			try {
				startActivityForResult(ringTonePick, id);
			} catch (Exception e) {
				Toast.makeText(AddMoreIntervalsActivity.this,
						R.string.cannot_pick_sound, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Sets intervalID before opening the dialog. setDefaultSoundsByDifficulty and the OK handler
	 * read the field rather than the parameter, so this order matters.
	 */
	private View.OnClickListener soundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.i_sounds_preparation:
				intervalID = 0;
				showChangeSoundsDialog(intervalID, preparationDifficulty);
				break;
			case R.id.i_sounds_workout:
				intervalID = 1;
				showChangeSoundsDialog(intervalID, workoutDifficulty);
				break;
			case R.id.i_sounds_rest:
				intervalID = 2;
				showChangeSoundsDialog(intervalID, restDifficulty);
				break;
			case R.id.i_sounds_cooldown:
				intervalID = 3;
				showChangeSoundsDialog(intervalID, cooldownDifficulty);
				break;
			}
		}
	};

	/**
	 * Minutes and seconds from NumberPickers when time change dialog is showed
	 */
	int minutes, seconds;

	/**
	 * The theme must be applied before setContentView for the dark style to take effect. The title
	 * bar colour comes from Prefs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!"Light".equals(Prefs.getTheme(this)))
			setTheme(R.style.AppThemeDark);
		setContentView(R.layout.activity_add_more_intervals);
		final ActionBar actionBar = getActionBar();
		Drawable titleBar = new ColorDrawable(getResources().getColor(Prefs.getTitleBarColor(this)));
		actionBar.setBackgroundDrawable(titleBar);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Restores every field saved in onSaveInstanceState. The sound working copies are not
		// saved, and showChangeSoundsDialog rebuilds them when it opens.
		if (savedInstanceState != null) {
			preparationDifficulty = savedInstanceState.getFloat(Constants.DIFFICULTY_PREPARATION);
			workoutDifficulty = savedInstanceState.getFloat(Constants.DIFFICULTY_WORKOUT);
			restDifficulty = savedInstanceState.getFloat(Constants.DIFFICULTY_REST);
			cooldownDifficulty = savedInstanceState.getFloat(Constants.DIFFICULTY_COOLDOWN);
			preparationPosition = savedInstanceState.getInt(Constants.POSITION_PREPARATION);
			workoutPosition = savedInstanceState.getInt(Constants.POSITION_WORKOUT);
			restPosition = savedInstanceState.getInt(Constants.POSITION_REST);
			cooldownPosition = savedInstanceState.getInt(Constants.POSITION_COOLDOWN);
			preparationColor = savedInstanceState.getInt(Constants.COLOR_PREPARATION);
			workoutColor = savedInstanceState.getInt(Constants.COLOR_WORKOUT);
			restColor = savedInstanceState.getInt(Constants.COLOR_REST);
			cooldownColor = savedInstanceState.getInt(Constants.COLOR_COOLDOWN);
			secondsPreparation = savedInstanceState.getInt(Constants.SECONDS_PREPARATION);
			secondsWorkout = savedInstanceState.getInt(Constants.SECONDS_WORKOUT);
			secondsRest = savedInstanceState.getInt(Constants.SECONDS_REST);
			secondsCooldown = savedInstanceState.getInt(Constants.SECONDS_COOLDOWN);
			secondsDiffWorkout = savedInstanceState.getInt(Constants.SECONDS_DIFF_WORKOUT);
			secondsDiffRest = savedInstanceState.getInt(Constants.SECONDS_DIFF_REST);
			rounds = savedInstanceState.getInt(Constants.ROUNDS);
			intervalID = savedInstanceState.getInt(Constants.INTERVAL_ID);
			soundTick = savedInstanceState.getStringArray("tick_sound");
			secondsWarnStart = savedInstanceState.getIntArray("warn_start_secs");
			soundWarnStart = savedInstanceState.getStringArray("warn_start_sound");
			secondsWarnEnd = savedInstanceState.getIntArray("warn_end_secs");
			soundWarnEnd = savedInstanceState.getStringArray("warn_end_sound");
		} else {
			// Fixed starting rows and difficulty values. Once initSpinners selects these rows,
			// spinnerListener overwrites the difficulties and colours with the values from
			// objects.
			preparationPosition = 2;
			workoutPosition = 8;
			restPosition = 5;
			cooldownPosition = 1;
			preparationDifficulty = 2.75f;
			workoutDifficulty = 9.0f;
			restDifficulty = 4.75f;
			cooldownDifficulty = 2.0f;
		}

		// Resource ids of the sounds, parallel to the spinner rows.
		soundsRaws = getResources().obtainTypedArray(R.array.sounds_raws);

		// Initialisation is asynchronous, and onInitListener may set tts back to null.
		tts = new TextToSpeech(this, onInitListener);
	}

	/**
	 * Replaces the collapsed text with the settings block. The View parameter lets this method be
	 * bound as a click handler.
	 */
	public void showDynamicTimerSettings(View v) {
		findViewById(R.id.dynamic_timer_text).setVisibility(View.GONE);
		findViewById(R.id.dynamic_timer).setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on every start, so the spinners and fields are rebuilt from the current field values
	 * each time the screen becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.sendScreenView(this, "circuit training");
		initSpinners();
		initEditTexts();
		initHelp();
		initSoundButtonsListener();
	}

	private void initHelp() {
		findViewById(R.id.i_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDynamicHelpDialog();
			}
		});
	}

	/**
	 * Shows a static help layout with a single OK button that only dismisses it.
	 */
	private void showDynamicHelpDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View addDialogView = inflater.inflate(R.layout.dialog_help_dynamic,
				null);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).setTitle(R.string.dynamic).setView(addDialogView).create().show();
	}

	/**
	 * Time fields show Utils.formatTime of the stored seconds and open the picker on touch instead
	 * of taking typed input. The rounds field and the two extra fields are plain typed numbers,
	 * read back only in saveValuesAndFinish.
	 */
	private void initEditTexts() {
		((EditText) findViewById(R.id.e_preparation)).setText(Utils.formatTime(secondsPreparation));
		((EditText) findViewById(R.id.e_workout)).setText(Utils.formatTime(secondsWorkout));
		((EditText) findViewById(R.id.e_rest)).setText(Utils.formatTime(secondsRest));
		((EditText) findViewById(R.id.e_cooldown)).setText(Utils.formatTime(secondsCooldown));
		((EditText) findViewById(R.id.e_rounds)).setText("" + rounds);
		((EditText) findViewById(R.id.e_diff_workout)).setText("" + secondsDiffWorkout);
		((EditText) findViewById(R.id.e_diff_rest)).setText("" + secondsDiffRest);
		((EditText) findViewById(R.id.e_preparation)).setOnTouchListener(onTouchListener);
		((EditText) findViewById(R.id.e_workout)).setOnTouchListener(onTouchListener);
		((EditText) findViewById(R.id.e_rest)).setOnTouchListener(onTouchListener);
		((EditText) findViewById(R.id.e_cooldown)).setOnTouchListener(onTouchListener);
	}

	/**
	 * Builds the Difficulty list from three resource arrays read by the same index, so the values
	 * and descriptions arrays must have at least as many entries as the names array. A value that
	 * is not a float makes Float.parseFloat throw.
	 */
	private void initSpinners() {
		/* spinners */
		String[] text = getResources().getStringArray(R.array.difficulties_names);
		String[] desc = getResources().getStringArray(R.array.difficulties_desc);
		String[] value = getResources().getStringArray(R.array.difficulties_values);

		// Each spinner gets its own adapter over the shared list.
		objects = new ArrayList<Difficulty>(text.length);
		for (int i = 0; i < text.length; i++) {
			objects.add(new Difficulty(i, Float.parseFloat(value[i]), text[i], desc[i]));
		}
		Spinner difficulty_preparation = (Spinner) findViewById(R.id.spinner_difficulty_preparation);
		DifficultyShortAdapter adapter = new DifficultyShortAdapter(
				getApplication(), objects);
		difficulty_preparation.setAdapter(adapter);
		difficulty_preparation.setOnItemSelectedListener(spinnerListener);
		// Selecting a row makes spinnerListener store that row's value and colour, which is how
		// the colour fields get filled on a first run.
		if (preparationPosition != -1) {
			difficulty_preparation.setSelection(preparationPosition);
		}

		Spinner difficulty_workout = (Spinner) findViewById(R.id.spinner_difficulty_workout);
		adapter = new DifficultyShortAdapter(getApplication(),
				objects);
		difficulty_workout.setAdapter(adapter);
		difficulty_workout.setOnItemSelectedListener(spinnerListener);
		if (workoutPosition != -1) {
			difficulty_workout.setSelection(workoutPosition);
		}

		Spinner difficulty_rest = (Spinner) findViewById(R.id.spinner_difficulty_rest);
		adapter = new DifficultyShortAdapter(getApplication(), objects);
		difficulty_rest.setAdapter(adapter);
		difficulty_rest.setOnItemSelectedListener(spinnerListener);
		if (restPosition != -1) {
			difficulty_rest.setSelection(restPosition);
		}

		Spinner difficulty_cooldown = (Spinner) findViewById(R.id.spinner_difficulty_cooldown);
		adapter = new DifficultyShortAdapter(getApplication(), objects);
		difficulty_cooldown.setAdapter(adapter);
		difficulty_cooldown.setOnItemSelectedListener(spinnerListener);
		if (cooldownPosition != -1) {
			difficulty_cooldown.setSelection(cooldownPosition);
		}
	}

	/**
	 * Saves everything onCreate restores. Open dialogs and the sound working copies are not part
	 * of it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloat(Constants.DIFFICULTY_PREPARATION, preparationDifficulty);
		outState.putFloat(Constants.DIFFICULTY_WORKOUT, workoutDifficulty);
		outState.putFloat(Constants.DIFFICULTY_REST, restDifficulty);
		outState.putFloat(Constants.DIFFICULTY_COOLDOWN, cooldownDifficulty);
		outState.putInt(Constants.POSITION_PREPARATION, preparationPosition);
		outState.putInt(Constants.POSITION_WORKOUT, workoutPosition);
		outState.putInt(Constants.POSITION_REST, restPosition);
		outState.putInt(Constants.POSITION_COOLDOWN, cooldownPosition);
		outState.putInt(Constants.COLOR_PREPARATION, preparationColor);
		outState.putInt(Constants.COLOR_WORKOUT, workoutColor);
		outState.putInt(Constants.COLOR_REST, restColor);
		outState.putInt(Constants.COLOR_COOLDOWN, cooldownColor);
		outState.putInt(Constants.SECONDS_PREPARATION, secondsPreparation);
		outState.putInt(Constants.SECONDS_WORKOUT, secondsWorkout);
		outState.putInt(Constants.SECONDS_REST, secondsRest);
		outState.putInt(Constants.SECONDS_COOLDOWN, secondsCooldown);
		outState.putInt(Constants.SECONDS_DIFF_WORKOUT, secondsDiffWorkout);
		outState.putInt(Constants.SECONDS_DIFF_REST, secondsDiffRest);
		outState.putInt(Constants.ROUNDS, rounds);
		outState.putInt(Constants.INTERVAL_ID, intervalID);
		outState.putStringArray("tick_sound", soundTick);
		outState.putIntArray("warn_start_secs", secondsWarnStart);
		outState.putStringArray("warn_start_sound", soundWarnStart);
		outState.putIntArray("warn_end_secs", secondsWarnEnd);
		outState.putStringArray("warn_end_sound", soundWarnEnd);
	}

	/**
	 * Builds a minutes (0 to 60) and seconds (0 to 59) picker, so the longest time is 60 × 60 + 59
	 * = 3659 seconds. The change listener writes into the shared minutes and seconds fields as the
	 * wheels move.
	 */
	private void showTimeDialog(final int viewID) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View addDialogView = inflater.inflate(R.layout.dialog_set_time, null);

		// Shows two digits, for example 5 as "05".
		NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
			public String format(int value) {
				return String.format("%02d", value);
			}
		};

		NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (picker.getId() == R.id.numberpicker_minutes)
					minutes = newVal;
				else if (picker.getId() == R.id.numberpicker_seconds)
					seconds = newVal;
			}
		};

		NumberPicker np = (NumberPicker) addDialogView.findViewById(R.id.numberpicker_minutes);
		np.setMinValue(0);
		np.setMaxValue(60);
		np.setFormatter(formatter);
		np.setOnValueChangedListener(changeListener);

		np = (NumberPicker) addDialogView.findViewById(R.id.numberpicker_seconds);
		np.setMinValue(0);
		np.setMaxValue(59);
		np.setFormatter(formatter);
		np.setOnValueChangedListener(changeListener);

		if (minutes != -1)
			((NumberPicker) addDialogView.findViewById(R.id.numberpicker_minutes)).setValue(minutes);
		if (seconds != -1)
			((NumberPicker) addDialogView.findViewById(R.id.numberpicker_seconds)).setValue(seconds);

		// OK converts the picked time for the touched field. Cancel leaves the field as it was,
		// but any wheel movement has already changed minutes and seconds, so the next dialog opens
		// at those values.
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						applyNewTimeToView(viewID);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setView(addDialogView).create().show();
	}

	/**
	 * Adds the picked minutes and seconds into one count and stores it under the field with that
	 * view id. For example, 2 minutes and 30 seconds gives 2 × 60 + 30 = 150.
	 */
	private void applyNewTimeToView(int viewID) {
		int time = minutes * 60 + seconds;
		EditText editText = (EditText) findViewById(viewID);
		editText.setText(Utils.formatTime(time));
		switch (viewID) {
		case R.id.e_preparation:
			secondsPreparation = time;
			break;
		case R.id.e_workout:
			secondsWorkout = time;
			break;
		case R.id.e_rest:
			secondsRest = time;
			break;
		case R.id.e_cooldown:
			secondsCooldown = time;
			break;
		}
	}

	public void cancel_clicked(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Collects warnings into one message. Rounds are flagged only when the text is exactly "" or
	 * "0". Time is flagged only when all four intervals are 0.
	 */
	public void ok_clicked(View v) {
		String message = "";
		final String rounds = ((EditText) findViewById(R.id.e_rounds)).getText().toString();
		if ("".equals(rounds) || "0".equals(rounds)) {
			message += getString(R.string.no_rounds) + "\n";
		}

		if (secondsWorkout == 0 && secondsRest == 0 && secondsPreparation == 0 && secondsCooldown == 0) {
			message += getString(R.string.time_is_zero) + "\n";
		}

		// With warnings, the user either returns to edit ("fix it") or confirms. Confirming
		// repeats the same checks and finishes with RESULT_CANCELED if either still holds,
		// otherwise it saves.
		if (!"".equals(message)) {
			new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(message)
			.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if ((secondsWorkout == 0 && secondsRest == 0 && secondsPreparation == 0 && secondsCooldown == 0) || "".equals(rounds) || "0".equals(rounds)) {
						setResult(RESULT_CANCELED);
						finish();
					} else {
						saveValuesAndFinish();
					}
				}
			}).setNegativeButton(R.string.fix_it, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		} else {
			saveValuesAndFinish();
		}
	}

	/**
	 * Packs difficulties, colours, times, rounds, labels and sound settings into the result
	 * Intent, then finishes with RESULT_OK.
	 */
	private void saveValuesAndFinish() {
		Intent intent = new Intent();
		intent.putExtra(Constants.DIFFICULTY_PREPARATION, preparationDifficulty);
		intent.putExtra(Constants.DIFFICULTY_WORKOUT, workoutDifficulty);
		intent.putExtra(Constants.DIFFICULTY_REST, restDifficulty);
		intent.putExtra(Constants.DIFFICULTY_COOLDOWN, cooldownDifficulty);
		intent.putExtra(Constants.COLOR_PREPARATION, preparationColor);
		intent.putExtra(Constants.COLOR_WORKOUT, workoutColor);
		intent.putExtra(Constants.COLOR_REST, restColor);
		intent.putExtra(Constants.COLOR_COOLDOWN, cooldownColor);
		EditText editText;
		// Each number field that is empty or not an integer is stored as 0.
		try {
			editText = (EditText) findViewById(R.id.e_diff_workout);
			secondsDiffWorkout = Integer.parseInt(editText.getText().toString());
		} catch (Exception e) {
			secondsDiffWorkout = 0;
		}
		try {
			editText = (EditText) findViewById(R.id.e_diff_rest);
			secondsDiffRest = Integer.parseInt(editText.getText().toString());
		} catch (Exception e) {
			secondsDiffRest = 0;
		}
		try {
			editText = (EditText) findViewById(R.id.e_rounds);
			rounds = Integer.parseInt(editText.getText().toString());
		} catch (Exception e) {
			rounds = 0;
		}
		intent.putExtra(Constants.SECONDS_PREPARATION, secondsPreparation);
		intent.putExtra(Constants.SECONDS_WORKOUT, secondsWorkout);
		intent.putExtra(Constants.SECONDS_REST, secondsRest);
		intent.putExtra(Constants.SECONDS_COOLDOWN, secondsCooldown);
		intent.putExtra(Constants.SECONDS_DIFF_WORKOUT, secondsDiffWorkout);
		intent.putExtra(Constants.SECONDS_DIFF_REST, secondsDiffRest);
		intent.putExtra(Constants.ROUNDS, rounds);
		// An empty label is replaced by the default name of its interval.
		EditText description = ((EditText) findViewById(R.id.e_preparation_desc));
		String descr = description.getText().toString();
		if ("".equals(descr))
			descr = getString(R.string.preparation);
		description = ((EditText) findViewById(R.id.e_workout_desc));
		String descw = description.getText().toString();
		if ("".equals(descw))
			descw = getString(R.string.workout);
		description = ((EditText) findViewById(R.id.e_rest_desc));
		String descrest = description.getText().toString();
		if ("".equals(descrest))
			descrest = getString(R.string.rest);
		description = ((EditText) findViewById(R.id.e_cooldown_desc));
		String desccool = description.getText().toString();
		if ("".equals(desccool))
			desccool = getString(R.string.cooldown);
		intent.putExtra(Constants.PREPARATION_DESC, descr);
		intent.putExtra(Constants.WORKOUT_DESC, descw);
		intent.putExtra(Constants.REST_DESC, descrest);
		intent.putExtra(Constants.COOLDOWN_DESC, desccool);
		// Fills any empty tick sound with its difficulty's default before the arrays are sent.
		repairTickSounds();
		intent.putExtra("tick_sound", soundTick);
		intent.putExtra("warn_start_secs", secondsWarnStart);
		intent.putExtra("warn_start_sound", soundWarnStart);
		intent.putExtra("warn_end_secs", secondsWarnEnd);
		intent.putExtra("warn_end_sound", soundWarnEnd);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with the end of this screen's visible period; it runs on every stop.
		FlurryAgent.onEndSession(this);
	}

	/**
	 * The parameter has the same value that soundClickListener just wrote to the field. The flags
	 * are reset before the spinners are built so their first selection report is ignored. The
	 * working copies are loaded from the saved arrays, and a default tick sound is filled in
	 * before setUpSound reads them.
	 */
	private void showChangeSoundsDialog(final int intervalID,
			final float difficulty) {
		firstRunForWarnEnd = true;
		firstRunForWarnStart = true;
		firstRunForTick = true;
		// The working copies start from the saved sounds, so edits of a cancelled dialog are gone.
		soundTickTemp[intervalID] = soundTick[intervalID];
		soundWarnStartTemp[intervalID] = soundWarnStart[intervalID];
		soundWarnEndTemp[intervalID] = soundWarnEnd[intervalID];

		setDefaultSoundsByDifficulty(difficulty);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View addDialogView = inflater.inflate(R.layout.dialog_interval_sounds, null);
		// Kept so that assignSound can update this dialog after the ringtone picker returns.
		dialogView = addDialogView;
		final Spinner spinnerTick = (Spinner) addDialogView.findViewById(R.id.spinner_tick_sound);
		final Spinner spinnerWarnStart = (Spinner) addDialogView.findViewById(R.id.spinner_warn_start_sound);
		final Spinner spinnerWarnEnd = (Spinner) addDialogView.findViewById(R.id.spinner_warn_end_sound);
		setUpSpinners(spinnerTick, spinnerWarnStart, spinnerWarnEnd);
		setUpBrowseButtons(addDialogView);

		final EditText secondsWarnStartEdit = (EditText) addDialogView.findViewById(R.id.e_warn_start_secs);
		secondsWarnStartEdit.setText("" + secondsWarnStart[intervalID]);
		final EditText secondsWarnEndEdit = (EditText) addDialogView.findViewById(R.id.e_warn_end_secs);
		secondsWarnEndEdit.setText("" + secondsWarnEnd[intervalID]);

		final TextView tickText = (TextView) addDialogView.findViewById(R.id.t_tick_sound);
		final TextView warnStartText = (TextView) addDialogView.findViewById(R.id.t_warn_start_sound);
		final TextView warnEndText = (TextView) addDialogView.findViewById(R.id.t_warn_end_sound);

		// Shows each saved sound as a selected spinner row, or as a name in its TextView when the
		// value is a file path.
		setUpSound(spinnerTick, tickText, soundTick[intervalID]);
		setUpSound(spinnerWarnStart, warnStartText, soundWarnStart[intervalID]);
		setUpSound(spinnerWarnEnd, warnEndText, soundWarnEnd[intervalID]);

		secondsWarnStartEdit.setText("" + secondsWarnStart[intervalID]);
		secondsWarnEndEdit.setText("" + secondsWarnEnd[intervalID]);

		// Reset writes defaults straight into the saved arrays as well as the working copies, so
		// it takes effect even if the dialog is then cancelled.
		addDialogView.findViewById(R.id.b_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetSounds(difficulty);
				setDefaultSoundsByDifficulty(difficulty);
				refreshDialogGUI(spinnerTick, spinnerWarnStart, spinnerWarnEnd,
						secondsWarnStartEdit, secondsWarnEndEdit, tickText,
						warnStartText, warnEndText);
			}
		});

		// OK copies the working copies and both lead times into the saved arrays for this slot.
		// Cancel only drops the dialog reference.
		alert.setView(addDialogView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								dialogView = null;
								/* save values */
								secondsWarnStart[intervalID] = SoundsDialog.getNumberOrZero(secondsWarnStartEdit);
								secondsWarnEnd[intervalID] = SoundsDialog.getNumberOrZero(secondsWarnEndEdit);
								soundTick[intervalID] = soundTickTemp[intervalID];
								soundWarnStart[intervalID] = soundWarnStartTemp[intervalID];
								soundWarnEnd[intervalID] = soundWarnEndTemp[intervalID];
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						dialogView = null;
					}
				});
		alert.setTitle(R.string.sounds);
		alert.create().show();
	}

	/**
	 * Fills in the default tick sound for the current interval when none is set.
	 */
	public String setDefaultSoundsByDifficulty(float difficulty) {
		// When the working copy is empty, it gets the default for the difficulty. That default is
		// also copied into the saved array if it is empty, so it persists even if the dialog is
		// cancelled. The returned value is the working copy.
		if ("".equals(soundTickTemp[intervalID])) {
			soundTickTemp[intervalID] = Constants.getDefaultSoundForDifficulty(difficulty);
			if ("".equals(soundTick[intervalID])) {
				soundTick[intervalID] = soundTickTemp[intervalID];
			}
		}

		return soundTickTemp[intervalID];
	}

	/**
	 * Three adapters over the same name list; all three spinners report to onSoundSelected.
	 */
	private void setUpSpinners(Spinner spinnerTick, Spinner spinnerWarnStart, Spinner spinnerWarnEnd) {
		ArrayAdapter<CharSequence> adapterSoundTick = ArrayAdapter.createFromResource(this,
				R.array.sounds_names, R.layout.sound_list_item);
		ArrayAdapter<CharSequence> adapterSoundStart = ArrayAdapter.createFromResource(this,
				R.array.sounds_names, R.layout.sound_list_item);
		ArrayAdapter<CharSequence> adapterSoundEnd = ArrayAdapter.createFromResource(this,
				R.array.sounds_names, R.layout.sound_list_item);

		adapterSoundTick.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterSoundStart.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterSoundEnd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerTick.setAdapter(adapterSoundTick);
		spinnerWarnStart.setAdapter(adapterSoundStart);
		spinnerWarnEnd.setAdapter(adapterSoundEnd);

		spinnerTick.setOnItemSelectedListener(onSoundSelected);
		spinnerWarnStart.setOnItemSelectedListener(onSoundSelected);
		spinnerWarnEnd.setOnItemSelectedListener(onSoundSelected);
	}

	/**
	 * All three buttons share browseClickListener, which picks the request code from the button
	 * id.
	 */
	private void setUpBrowseButtons(View addDialogView) {
		addDialogView.findViewById(R.id.b_tick_sound).setOnClickListener(browseClickListener);
		addDialogView.findViewById(R.id.b_warn_start_sound).setOnClickListener(browseClickListener);
		addDialogView.findViewById(R.id.b_warn_end_sound).setOnClickListener(browseClickListener);
	}

	/**
	 * A value that parses as an integer selects that spinner row and hides the TextView. Anything
	 * else, such as a file path, throws, and the catch hides the spinner and shows
	 * SoundsDialog.stripName of the value instead.
	 */
	private void setUpSound(Spinner spinner, TextView textView, String uri) {
		try {
			spinner.setSelection(Integer.parseInt(uri));
			spinner.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
		} catch (Exception e) {
			Log.e(Constants.tag, "couldn't set up spinner", e);
			textView.setText(SoundsDialog.stripName(uri));
			spinner.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clearing the tick working copy first makes setDefaultSoundsByDifficulty compute a fresh
	 * default. Both the saved and working arrays then get the defaults, and the lead times become
	 * 0.
	 */
	private void resetSounds(float difficulty) {
		soundTickTemp[intervalID] = "";
		setDefaultSoundsByDifficulty(difficulty);
		soundTick[intervalID] = soundTickTemp[intervalID];
		soundWarnStart[intervalID] = soundWarnStartTemp[intervalID] = Constants.WARN_START_DEFAULT;
		soundWarnEnd[intervalID] = soundWarnEndTemp[intervalID] = Constants.WARN_END_DEFAULT;
		secondsWarnStart[intervalID] = 0;
		secondsWarnEnd[intervalID] = 0;
	}

	/**
	 * Sounds are read from the working copies. Lead times are read from the saved arrays, which
	 * resetSounds has just set to 0.
	 */
	private void refreshDialogGUI(Spinner spinnerTick, Spinner spinnerWarnStart, Spinner spinnerWarnEnd,
			EditText secondsWarnStartEdit, EditText secondsWarnEndEdit,
			TextView tickText, TextView warnStartText, TextView warnEndText) {
		setUpSound(spinnerTick, tickText, soundTickTemp[intervalID]);
		setUpSound(spinnerWarnStart, warnStartText, soundWarnStartTemp[intervalID]);
		setUpSound(spinnerWarnEnd, warnEndText, soundWarnEndTemp[intervalID]);

		secondsWarnStartEdit.setText("" + secondsWarnStart[intervalID]);
		secondsWarnEndEdit.setText("" + secondsWarnEnd[intervalID]);
	}

	/**
	 * Only a confirmed pick with a non-null URI is handled. If the URI resolves to a null path,
	 * the result is ignored without a message. If resolving throws, a toast is shown and the error
	 * is logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			if (uri != null) {
				String ringToneFilePath;
				try {
					ringToneFilePath = SoundsDialog.getRealPathFromURI(this, uri);
					if (ringToneFilePath == null) {
						return;
					}
				} catch (Exception e) {
					Toast.makeText(this,
							R.string.cannot_pick_sound, Toast.LENGTH_LONG)
							.show();
					Log.e(Constants.tag, "cannot pick sound: ", e);
					return;
				}

				File file = new File(ringToneFilePath);
				// Files larger than MAX_FILE_LENGTH bytes are refused with a dialog and are not assigned.
				if (file.length() > Constants.MAX_FILE_LENGTH) {
					SoundsDialog.showPreferedSizeDialog(this);
				} else {
					assignSound(requestCode, ringToneFilePath);
				}
			}
		}
	}

	/**
	 * Writes only the working copy of the open slot, so the pick is kept only if the sounds
	 * dialog's OK is pressed. dialogView must still refer to that open dialog.
	 */
	private void assignSound(int requestCode, String ringToneFilePath) {
		TextView textView;
		Spinner spinner;
		switch (requestCode) {
		case SoundsDialog.CODE_GET_CUSTOM_SOUND_TICK:
			soundTickTemp[intervalID] = ringToneFilePath;
			spinner = ((Spinner) dialogView.findViewById(R.id.spinner_tick_sound));
			textView = (TextView) dialogView.findViewById(R.id.t_tick_sound);
			setUpSound(spinner, textView, soundTickTemp[intervalID]);
			break;
		case SoundsDialog.CODE_GET_CUSTOM_SOUND_WARN_START:
			soundWarnStartTemp[intervalID] = ringToneFilePath;
			spinner = ((Spinner) dialogView.findViewById(R.id.spinner_warn_start_sound));
			textView = (TextView) dialogView.findViewById(R.id.t_warn_start_sound);
			setUpSound(spinner, textView, soundWarnStartTemp[intervalID]);
			break;
		case SoundsDialog.CODE_GET_CUSTOM_SOUND_WARN_END:
			soundWarnEndTemp[intervalID] = ringToneFilePath;
			spinner = ((Spinner) dialogView.findViewById(R.id.spinner_warn_end_sound));
			textView = (TextView) dialogView.findViewById(R.id.t_warn_end_sound);
			setUpSound(spinner, textView, soundWarnEndTemp[intervalID]);
			break;
		}
	}

	/**
	 * Each sound button opens the sounds dialog for its own interval.
	 */
	private void initSoundButtonsListener() {
		findViewById(R.id.i_sounds_preparation).setOnClickListener(soundClickListener);
		findViewById(R.id.i_sounds_workout).setOnClickListener(soundClickListener);
		findViewById(R.id.i_sounds_rest).setOnClickListener(soundClickListener);
		findViewById(R.id.i_sounds_cooldown).setOnClickListener(soundClickListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_more_intervals, menu);
		return true;
	}

	/**
	 * The toolbar OK runs the same checks as the on-screen button. The View argument is not used
	 * by ok_clicked.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_ok) {
			ok_clicked(null);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * On failure the engine reference is cleared, so onSoundSelected skips the spoken countdown.
	 */
	TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status) {
			if (status != TextToSpeech.SUCCESS) {
				tts = null;
				Log.w(Constants.tag, "Failed to initialize TTS engine.");
			}
		}
	};

	/**
	 * Stops and shuts down the speech engine and recycles the TypedArray obtained in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		soundsRaws.recycle();
	}

	/**
	 * Slots follow the fixed order 0 preparation, 1 workout, 2 rest, 3 cooldown. Each empty tick
	 * entry gets the default for that interval's difficulty.
	 */
	private void repairTickSounds() {
		if ("".equals(soundTick[0])) {
			soundTick[0] = Constants.getDefaultSoundForDifficulty(preparationDifficulty);
		}
		if ("".equals(soundTick[1]))
			soundTick[1] = Constants.getDefaultSoundForDifficulty(workoutDifficulty);
		if ("".equals(soundTick[2]))
			soundTick[2] = Constants.getDefaultSoundForDifficulty(restDifficulty);
		if ("".equals(soundTick[3]))
			soundTick[3] = Constants.getDefaultSoundForDifficulty(cooldownDifficulty);
	}
}
