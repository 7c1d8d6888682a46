/*
 * Lets the user create or edit one timer interval: its name, a time in minutes and seconds, a
 * difficulty and its sounds, then hands the result back to the calling activity as Intent extras.
 * All values live in the activity's fields, which are filled from the saved instance state, from
 * the database when an interval ID arrives in the launch Intent, or left at defaults for a new
 * interval. onStart rebuilds the rotary knobs, difficulty spinner and number pickers from those
 * fields, and every input listener writes straight back into them. ok_clicked validates the
 * fields, and saveValuesAndFinish packs them into the result.
 */
package sk.dorvaro.newintervaltimerad1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import sk.dorvaro.newintervaltimerad1.adapters.DifficultyAdapter;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.helper.Analytics;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.helper.Utils;
import sk.dorvaro.newintervaltimerad1.objects.Difficulty;
import sk.dorvaro.newintervaltimerad1.objects.Interval;
import sk.dorvaro.newintervaltimerad1.objects.Theme;
import sk.dorvaro.newintervaltimerad1.sounds.SoundsDialog;
import sk.dorvaro.newintervaltimerad1.views.RotaryKnobView;

/**
 * Also receives the choices made in SoundsDialog through the OnSoundsSelected callback.
 */
public class IntervalActivity extends Activity implements SoundsDialog.OnSoundsSelected {
	/**
	 * -1 marks a new interval; this decides the title and is returned as "_id".
	 */
	private long intervalID = -1l;
	/**
	 * -1 for minutes or seconds means no time has been set yet, so the views are not positioned
	 * for it and it counts as zero when validating and saving.
	 */
	private int minutes = -1, seconds = -1, spinnerPosition = 0;
	private float difficulty = 1.5f;
	/**
	 * Overwritten with the spinner index whenever a difficulty is selected.
	 */
	private int color = 0x00e0e0d1;
	/**
	 * An empty tick sound is replaced by the difficulty's default only when saving.
	 */
	private String soundTick = "", soundWarnStart = Constants.WARN_START_DEFAULT, soundWarnEnd = Constants.WARN_END_DEFAULT;
	private int secondsWarnStart = 0, secondsWarnEnd = 0;
	/**
	 * The interval's place in its list; it comes only from a loaded interval and is returned
	 * unchanged as "position_".
	 */
	private int position = -1;
	
	private RotaryKnobView jogViewInner, jogViewOuter;
	private TextView minutesTV, secondsTV;
	
	private AdView adView;
	private NumberPicker minutesNP, secondsNP;
	/**
	 * Bundle keys for onSaveInstanceState; ID and TRAINING_ID are also the launch Intent extra
	 * keys.
	 */
	private static final String ID = ".interval.id";
	private static final String TRAINING_ID = ".training.id";
	private static final String SPINNER = ".spinner.position";
	private static final String MINUTES = ".minutes";
	private static final String SECONDS = ".seconds";
	private static final String DIFFICULTY = ".difficulty";
	private static final String COLOR = ".color";
	private static final String TICK_SOUND = ".tick.sound";
	private static final String WARN_START_SOUND = ".warn.start.sound";
	private static final String WARN_END_SOUND = ".warn.end.sound";
	private static final String WARN_START_SECS = ".warn.start.secs";
	private static final String WARN_END_SECS = ".warn.end.secs";

	/**
	 * Request codes for picking custom sounds; onActivityResult passes results with these codes on
	 * to the open SoundsDialog.
	 */
	public static final int CODE_GET_CUSTOM_SOUND_TICK = 41368435;
	public static final int CODE_GET_CUSTOM_SOUND_WARN_START = 51368435;
	public static final int CODE_GET_CUSTOM_SOUND_WARN_END = 61368435;
	
	private SoundsDialog soundsDialog;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView, otherwise the inflated layout would not
        // use it.
        if (!"Light".equals(Prefs.getTheme(this))) {
            this.setTheme(R.style.AppThemeDark);
        }
        
		setContentView(R.layout.activity_interval);
		// Saved state wins over the launch Intent, so edits survive a recreation instead of being
		// reloaded from the database.
		if (savedInstanceState != null) {
			intervalID = savedInstanceState.getLong(ID, -1l);
			spinnerPosition = savedInstanceState.getInt(SPINNER, -1);
			minutes = savedInstanceState.getInt(MINUTES, -1);
			seconds = savedInstanceState.getInt(SECONDS, -1);
			color = savedInstanceState.getInt(COLOR, -1);
			difficulty = savedInstanceState.getFloat(DIFFICULTY, -1);
			soundTick = savedInstanceState.getString(TICK_SOUND, Constants.TICK_DEFAULT);
			soundWarnStart = savedInstanceState.getString(WARN_START_SOUND, Constants.WARN_START_DEFAULT);
			soundWarnEnd = savedInstanceState.getString(WARN_END_SOUND, Constants.WARN_END_DEFAULT);
			secondsWarnStart = savedInstanceState.getInt(WARN_START_SECS, 0);
			secondsWarnEnd = savedInstanceState.getInt(WARN_END_SECS, 0);
		} else if (getIntent() != null && getIntent().hasExtra(ID)) {
			long trainingID = getIntent().getLongExtra(TRAINING_ID, -1l);
			this.intervalID = getIntent().getLongExtra(ID, -1l);
			Interval interval = DB.getInterval(this, trainingID, intervalID);
			// Must run after setContentView, because setProperties writes the name into the
			// layout's EditText.
			setProperties(interval);
		}
		
		if (-1l == intervalID) {
			this.setTitle(R.string.title_new_interval);
		} else {
			this.setTitle(R.string.title_edit_interval);
		}
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Prefs.getTitleBarColor(this))));
		
		// Tapping either time label opens the manual time dialog.
		findViewById(R.id.t_minutes).setOnClickListener(setTimeManualyListener);
		findViewById(R.id.t_seconds).setOnClickListener(setTimeManualyListener);
	}
	
	/**
	 * Takes the values from before the dialog so Cancel can restore them, because the pickers
	 * write into minutes and seconds on every change.
	 */
	private void showTimeDialog(final int minutesBefore, final int secondsBefore) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	LayoutInflater inflater = this.getLayoutInflater();
    	View addDialogView = inflater.inflate(R.layout.dialog_set_time, null);
    	
    	NumberPicker.Formatter twoPlacesFormatter = new NumberPicker.Formatter() {
    		
			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}
		};
		
		NumberPicker.OnValueChangeListener onValueChangeListener = new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (picker.getId() == R.id.numberpicker_minutes) {
					minutes = newVal;
				} else if (picker.getId() == R.id.numberpicker_seconds) {
					seconds = newVal;
				}
			}
		};
		
		// These pickers belong to the dialog view and are locals that shadow the activity's picker
		// fields.
		NumberPicker minutesNP = ((NumberPicker) addDialogView.findViewById(R.id.numberpicker_minutes));
		minutesNP.setMinValue(0);
		// Minutes range over 0..60 and seconds over 0..59, the same as the on-screen pickers.
		minutesNP.setMaxValue(60);
		minutesNP.setFormatter(twoPlacesFormatter);
		minutesNP.setOnValueChangedListener(onValueChangeListener);
		
		NumberPicker secondsNP = ((NumberPicker) addDialogView.findViewById(R.id.numberpicker_seconds));
		secondsNP.setMinValue(0);
		secondsNP.setMaxValue(59);
		secondsNP.setFormatter(twoPlacesFormatter);
		secondsNP.setOnValueChangedListener(onValueChangeListener);
		
		if (minutes != -1) {
			minutesNP.setValue(minutes);
		}
		if (seconds != -1) {
			secondsNP.setValue(seconds);
		}
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				// Both buttons re-sync the knobs and the on-screen pickers with the fields, which
				// the dialog may have changed.
				initKnobs();
				initNumberPickers();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				minutes = minutesBefore;
				seconds = secondsBefore;
				
				initKnobs();
				initNumberPickers();
			}
		}).setView(addDialogView).create().show();
	}

	/**
	 * Copies a stored interval into the fields and picks the spinner row whose value equals the
	 * interval's difficulty.
	 */
	private void setProperties(Interval interval) {
		difficulty = interval.getDifficulty();
		String[] difficulties = getResources().getStringArray(R.array.difficulties_values);
		for (int i = 0; i < difficulties.length; i++) {
			// This is an exact float match; if no entry matches, spinnerPosition keeps its earlier
			// value.
			if (interval.getDifficulty() == Float.parseFloat(difficulties[i])) {
				this.spinnerPosition = i;
				break;
			}
		}
		
		// Splits the total seconds, e.g. a total of 125 gives 2 minutes and 5 seconds.
		this.minutes = interval.getTotal() / 60;
		this.seconds = interval.getTotal() % 60;
		this.color = interval.getColor();
		this.soundTick = interval.getTick_sound();
		this.soundWarnStart = interval.getWarn_start_sound();
		this.soundWarnEnd = interval.getWarn_end_sound();
		this.secondsWarnStart = interval.getWarn_start_secs();
		this.secondsWarnEnd = interval.getWarn_end_secs();
		this.position = interval.getPosition();
		
		((EditText) findViewById(R.id.e_name)).setText(interval.getName());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.sendScreenView(this, "interval");
		initKnobs();
		initDifficultiesSpinner();
		initNumberPickers();
		initInfo();
	}
	
    private void initInfo() {
    	if (findViewById(R.id.i_watch_info) != null) {
    		final Theme theme = Theme.getTheme(this);
    		if (theme.hasCopyright) {
    			findViewById(R.id.i_watch_info).setVisibility(View.VISIBLE);
    			findViewById(R.id.i_watch_info).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					Utils.showWatchInfoDialog(IntervalActivity.this, theme, false);
    				}
    			});
    		} else {
    			findViewById(R.id.i_watch_info).setVisibility(View.GONE);
    		}
    	}
    }
    
    View.OnClickListener setTimeManualyListener = new View.OnClickListener() {
    	
		@Override
		public void onClick(View v) {
			showTimeDialog(minutes, seconds);
		}
	};
	
	/**
	 * Sets up the on-screen pickers, keeps references to them in fields, and has them write into
	 * minutes and seconds as they turn.
	 */
	private void initNumberPickers() {
        NumberPicker.Formatter twoPlacesFormatter = new NumberPicker.Formatter() {
    		
			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}
		};
		
		NumberPicker.OnValueChangeListener onValueChangeListener = new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (picker.getId() == R.id.numberpicker_minutes) {
					minutes = newVal;
				} else if (picker.getId() == R.id.numberpicker_seconds) {
					seconds = newVal;
				}
			}
		};

		minutesNP = ((NumberPicker) findViewById(R.id.numberpicker_minutes));
		minutesNP.setMinValue(0);
		minutesNP.setMaxValue(60);
		minutesNP.setFormatter(twoPlacesFormatter);
		minutesNP.setOnValueChangedListener(onValueChangeListener);
		
		secondsNP = ((NumberPicker) findViewById(R.id.numberpicker_seconds));
		secondsNP.setMinValue(0);
		secondsNP.setMaxValue(59);
		secondsNP.setFormatter(twoPlacesFormatter);
		secondsNP.setOnValueChangedListener(onValueChangeListener);
		
		// setValue is skipped for -1, so an unset time stays at the picker's own value.
		if (minutes != -1) {
			minutesNP.setValue(minutes);
		}
		if (seconds != -1) {
			secondsNP.setValue(seconds);
		}
    }
	
	/**
	 * Applies the current theme's images, colors and margins to the two dials and lets the knobs
	 * set minutes (inner) and seconds (outer).
	 */
	private void initKnobs() {
    	Theme theme = Theme.getTheme(this);
		
		minutesTV = (TextView) findViewById(R.id.t_minutes); 
    	secondsTV = (TextView) findViewById(R.id.t_seconds);

		jogViewInner = (RotaryKnobView) findViewById(R.id.jogViewInner);
		jogViewInner.setImageResource(theme.minutesHandBackground);
		jogViewInner.setColors(this, theme.minutesProgressColor, theme.minutesInnerColor, theme.minutesBackCircleColor);
		jogViewInner.setKnobListener(new RotaryKnobView.RotaryKnobListener() {
			
			@Override
			public void onKnobChanged(float delta, float angle) {
				// Converts the knob angle at 6 degrees per unit, with a 2 degree offset,
				// truncated, e.g. an angle of 28 gives (2+28)/6 = 5.
				minutes = (int) ((2.0f + angle)/6.0f);
				minutesTV.setText(Utils.formatTwoPlaces(minutes));
			}
		});

		jogViewOuter = (RotaryKnobView) findViewById(R.id.jogViewOuter);
		jogViewOuter.setImageResource(theme.secondsHandBackground);
		jogViewOuter.setColors(this, theme.secondsProgressColor, theme.secondsInnerColor, theme.secondsBackCircleColor);
		jogViewOuter.setKnobListener(new RotaryKnobView.RotaryKnobListener() {
			
			@Override
			public void onKnobChanged(float delta, float angle) {
				seconds = (int) ((2.0f + angle)/6.0f);
				secondsTV.setText(Utils.formatTwoPlaces(seconds));
			}
		});
		

		// The small dial foreground is optional in the layout; its margin comes from the theme in
		// dp and is converted to pixels for this screen.
		ImageView foreground = (ImageView) findViewById(R.id.dialSmall);
		if (foreground != null) {
			foreground.setImageResource(theme.smallDialForeground);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) foreground.getLayoutParams();
			Resources r = this.getResources();
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, theme.foregroundMarginDp, r.getDisplayMetrics());
			params.setMargins(px, px, px, px);
		}
		
		foreground = (ImageView) findViewById(R.id.dialBackground);
		if (foreground != null) {
			foreground.setImageResource(theme.bigDialBackround);
		}

		// Only a time that has been set moves the knob hands and labels; invalidate makes the
		// knobs redraw at the new angle.
		if (minutes != -1) {
			minutesTV.setText(Utils.formatTwoPlaces(minutes));
			jogViewInner.setAngle(Utils.getAngle(minutes));
			jogViewInner.invalidate();
		}
		if (seconds != -1) {
			secondsTV.setText(Utils.formatTwoPlaces(seconds));
			jogViewOuter.setAngle(Utils.getAngle(seconds));
			jogViewOuter.invalidate();
		}
	}
	
	/**
	 * Builds one Difficulty per entry from three parallel resource arrays; the values and
	 * descriptions arrays must be at least as long as the names array.
	 */
	private void initDifficultiesSpinner() {
		String[] names = getResources().getStringArray(R.array.difficulties_names);
		String[] descriptions = getResources().getStringArray(R.array.difficulties_desc);
		String[] values = getResources().getStringArray(R.array.difficulties_values);
		final ArrayList<Difficulty> objects = new ArrayList<Difficulty>(names.length);
		for (int i = 0; i < names.length; i++) {
			objects.add(new Difficulty(i, Float.parseFloat(values[i]), names[i], descriptions[i]));
		}
		
		final Spinner difficultySpinner = (Spinner) findViewById(R.id.spinner_difficulty);
		DifficultyAdapter adapter = new DifficultyAdapter(getApplication(), objects);
		difficultySpinner.setAdapter(adapter);
		difficultySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id) {
				// A selection sets spinnerPosition, difficulty and color all from the chosen
				// index.
				spinnerPosition = position;
				difficulty = objects.get(position).getValue();
				color = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
		// Selecting the stored position makes the spinner report it through the listener above,
		// which re-derives difficulty and color from that row.
		if (spinnerPosition != -1) {
			difficultySpinner.setSelection(spinnerPosition);
		}
	}  
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.interval, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item opens the sound settings instead of a settings screen.
		if (id == R.id.action_settings) {
			showSoundChangeDialog();
			return true;
		} else if (id == R.id.action_ok){
			// The OK item does not return here, so it still reaches the super call below.
			ok_clicked(null);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(ID, intervalID);
		outState.putInt(SPINNER, spinnerPosition);
		outState.putInt(MINUTES, minutes);
		outState.putInt(SECONDS, seconds);
		outState.putFloat(DIFFICULTY, difficulty);
		outState.putInt(COLOR, color);
		outState.putString(TICK_SOUND, soundTick);
		outState.putString(WARN_START_SOUND, soundWarnStart);
		outState.putString(WARN_END_SOUND, soundWarnEnd);
		outState.putInt(WARN_START_SECS, secondsWarnStart);
		outState.putInt(WARN_END_SECS, secondsWarnEnd);
	}

	/**
	 * Linked from the layout; returns no data.
	 */
	public void cancel_clicked(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Collects every validation message into one text; a name that is empty or a time that is zero
	 * or unset each add a line.
	 */
	public void ok_clicked(View view) {
		String errMsg = "";
		final EditText name = (EditText) findViewById(R.id.e_name);
		if ("".equals(name.getText().toString())) {
			errMsg = errMsg + getString(R.string.name_is_empty) +  "\n";
		}
		if (((minutes == 0 || minutes == -1) && (seconds == 0 || seconds == -1))) {
			errMsg = errMsg + getString(R.string.time_is_zero) + "\n";
		}
		
		if (!"".equals(errMsg)) {
			new AlertDialog.Builder(IntervalActivity.this)
			.setTitle(R.string.warning)
			.setMessage(errMsg)
			.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Confirming a zero time cancels the whole edit; otherwise the only problem
					// was the empty name, and the interval is saved with it.
					if ((minutes == 0 || minutes == -1) && (seconds == 0 || seconds == -1)) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					} else {
						saveValuesAndFinish(name.getText().toString());
					}
				}
			})
			.setNegativeButton(R.string.fix_it, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		} else {
			saveValuesAndFinish(name.getText().toString());
		}
	}

	/**
	 * Returns all the values to the caller; unset minutes or seconds are clamped to 0 first.
	 */
	private void saveValuesAndFinish(String name) {
		Intent resultIntent = new Intent();
		if (minutes < 0) {
			minutes = 0;
		}
		if (seconds < 0) {
			seconds = 0;
		}
		resultIntent.putExtra("row_name", name);
		resultIntent.putExtra("difficulty", difficulty);
		resultIntent.putExtra("color", color);
		// The time is sent as total seconds, e.g. 2 minutes 5 seconds gives 125.
		resultIntent.putExtra("time_total", (minutes * 60 + seconds));
		if ("".equals(soundTick)) {
			soundTick = Constants.getDefaultSoundForDifficulty(difficulty);
		}
		resultIntent.putExtra("tick_sound", soundTick);
		resultIntent.putExtra("warn_start_secs", secondsWarnStart);
		resultIntent.putExtra("warn_start_sound", soundWarnStart);
		resultIntent.putExtra("warn_end_secs", secondsWarnEnd);
		resultIntent.putExtra("warn_end_sound", soundWarnEnd);
		resultIntent.putExtra("_id", intervalID);
		resultIntent.putExtra("position_", position);
		
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == CODE_GET_CUSTOM_SOUND_TICK
				|| requestCode == CODE_GET_CUSTOM_SOUND_WARN_END
				|| requestCode == CODE_GET_CUSTOM_SOUND_WARN_START)
				&& soundsDialog != null) {
			soundsDialog.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onPause() {
		// The ad view is optional; when one exists it is paused, resumed and destroyed with the
		// activity.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the analytics session in step with the activity stopping.
		FlurryAgent.onEndSession(this);
	}


	/**
	 * Each time, a new dialog is made from the current sound values; it is kept in a field so that
	 * the results of the sound pickers it starts can be routed back to it.
	 */
	private void showSoundChangeDialog() {
		soundsDialog = new SoundsDialog(this, soundTick, secondsWarnStart,
				soundWarnStart, secondsWarnEnd, soundWarnEnd);
		soundsDialog.showSoundsDialog(difficulty);
	}
	
	@Override
	public void onSoundsSelected(int secondsWarnStart, int secondsWarnEnd,
			String soundTick, String soundWarnStart, String soundWarnEnd) {
		this.secondsWarnStart = secondsWarnStart;
		this.secondsWarnEnd = secondsWarnEnd;
		this.soundTick = soundTick;
		this.soundWarnStart = soundWarnStart;
		this.soundWarnEnd = soundWarnEnd;
	}
}
