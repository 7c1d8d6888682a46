/*
 * Lets the user choose a tick sound and two warning sounds, each warning with a seconds count, in
 * an AlertDialog inflated from a layout. Each sound is either a built-in entry, stored as its list
 * index in decimal text, or a notification sound from the ringtone picker, stored as a file path.
 * Spinner changes and picker results only touch the temp fields; OK copies them into the working
 * fields and reports them to the host activity if it implements OnSoundsSelected. The picker is
 * started on the host activity, so the host has to pass its result to onActivityResult while the
 * dialog is still open. A TextToSpeech instance voices the countdown preview and is shut down
 * whenever the dialog is dismissed.
 */
package sk.dorvaro.newintervaltimerad1.sounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.helper.Constants;

public class SoundsDialog {
	private View dialogView;

	/**
	 * Request codes for the ringtone picker, one per row; onActivityResult hands the code back to
	 * assignSound to choose which temp field and which row get the picked path.
	 */
	public static final int CODE_GET_CUSTOM_SOUND_TICK = 41368435;
	public static final int CODE_GET_CUSTOM_SOUND_WARN_START = 51368435;
	public static final int CODE_GET_CUSTOM_SOUND_WARN_END = 61368435;

	// used to disable first run of onItemSelected
	private boolean firstRunForTick = true;
	private boolean firstRunForWarnStart = true;
	private boolean firstRunForWarnEnd = true;

	// temporarily set after spinner selection or result of ringtone picker
	// activity
	private String soundTickTemp = "";
	/**
	 * A sound value is either a decimal index such as "3" into the sound arrays or a file path;
	 * setUpSound tells the two apart by trying to parse it as an integer.
	 */
	private String soundWarnStartTemp = Constants.WARN_START_DEFAULT;
	private String soundWarnEndTemp = Constants.WARN_END_DEFAULT;

	// actual values for current working interval
	private String soundTick = "";
	private String soundWarnStart = Constants.WARN_START_DEFAULT;
	private String soundWarnEnd = Constants.WARN_END_DEFAULT;

	/**
	 * Shown in the edit fields and read back from them only when OK is pressed.
	 */
	private int secondsWarnStart = 0;
	private int secondsWarnEnd = 0;

	// Activity hosting the dialog
	private Activity context;
	private TextToSpeech tts;
	/**
	 * Spinner positions come from sounds_names but index this array, so both arrays must list
	 * their entries in the same order.
	 */
	private TypedArray soundsRaws;

	public SoundsDialog(Activity context, String soundTick,
			int secondsWarnStart, String soundWarnStart, int secondsWarnEnd,
			String soundWarnEnd) {
		super();
		this.context = context;
		// onInitListener is a field initializer, so it is already set when the constructor body
		// runs and can be passed here.
		tts = new TextToSpeech(context, onInitListener);
		soundsRaws = context.getResources()
				.obtainTypedArray(R.array.sounds_raws);
		// The chained assignment starts the temp and working values out equal, so an untouched
		// dialog commits the constructor's values.
		soundTickTemp = this.soundTick = soundTick;
		this.secondsWarnStart = secondsWarnStart;
		soundWarnStartTemp = this.soundWarnStart = soundWarnStart;
		this.secondsWarnEnd = secondsWarnEnd;
		soundWarnEndTemp = this.soundWarnEnd = soundWarnEnd;
	}

	// called by spinner items
	OnItemSelectedListener onSoundSelected = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// disable first run of this listener, apparently it is called
			// immediately after setting the adapter
			switch (parent.getId()) {
			case R.id.spinner_tick_sound:
				if (firstRunForTick) {
					firstRunForTick = false;
					return;
				}
				// The position is kept as text, e.g. position 2 becomes "2", which setUpSound
				// later parses back to reselect the row.
				soundTickTemp = "" + position;
				break;
			case R.id.spinner_warn_start_sound:
				if (firstRunForWarnStart) {
					firstRunForWarnStart = false;
					return;
				}
				soundWarnStartTemp = "" + position;
				break;
			case R.id.spinner_warn_end_sound:
				if (firstRunForWarnEnd) {
					firstRunForWarnEnd = false;
					return;
				}
				soundWarnEndTemp = "" + position;
				break;
			}
			// getResourceId returns the default -1 for an entry that is not a resource; such an
			// entry only makes a sound if its text equals the countdown identifier, otherwise
			// nothing is played.
			int resId = soundsRaws.getResourceId(position, -1);
			CharSequence name = soundsRaws.getText(position);
			if (-1 != resId) {
				MediaPlayer mp = MediaPlayer.create(context, resId);
				// each preview's player is released once it has played
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
			} else if (Constants.COUNTDOWN_IDENTIFIER.equals(name)) {
				// speak the countdown only if tts is available and idle
				if (tts != null && !tts.isSpeaking()) {
					// QUEUE_FLUSH drops anything still queued, so the preview always starts from
					// the beginning.
					tts.speak("3 2 1", TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	// drop tts if it cannot be initialized
	OnInitListener onInitListener = new OnInitListener() {

		@Override
		public void onInit(int status) {
			// With tts null the countdown preview is skipped; showSoundsDialog creates a new
			// instance on its next call.
			if (status != TextToSpeech.SUCCESS) {
				tts = null;
				Log.w(Constants.tag, "Failed to initialize TTS engine.");
			}
		}
	};

	// called by Browse buttons
	OnClickListener browseClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					(Uri) null);

			// Falls back to the tick code if the clicked view matches none of the three buttons.
			int code = CODE_GET_CUSTOM_SOUND_TICK;
			switch (v.getId()) {
			case R.id.b_tick_sound:
				code = CODE_GET_CUSTOM_SOUND_TICK;
				break;
			case R.id.b_warn_start_sound:
				code = CODE_GET_CUSTOM_SOUND_WARN_START;
				break;
			case R.id.b_warn_end_sound:
				code = CODE_GET_CUSTOM_SOUND_WARN_END;
				break;
			}
			// The toast covers devices where no activity answers the ringtone picker intent, since
			// starting it then throws.
			try {
				context.startActivityForResult(intent, code);
			} catch (Exception e) {
				Toast.makeText(context, R.string.cannot_pick_sound, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	/**
	 * Builds a fresh view on each call; difficulty only matters when the tick sound is still
	 * empty, where it picks the default.
	 */
	public void showSoundsDialog(float difficulty) {
		// activate first run of spinner.onItemSelected listener
		firstRunForTick = firstRunForWarnStart = firstRunForWarnEnd = true;
		// The temporary choices start from the working values, so a cancelled choice is gone.
		soundTickTemp = soundTick;
		soundWarnStartTemp = soundWarnStart;
		soundWarnEndTemp = soundWarnEnd;
		// speech for the countdown preview, shut down again when the dialog closes
		if (tts == null)
			tts = new TextToSpeech(context, onInitListener);
		setDefaultSoundsByDifficulty(difficulty);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(context);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		dialogView = inflater.inflate(R.layout.dialog_interval_sounds, null);

		final Spinner spinnerTick = (Spinner) dialogView
				.findViewById(R.id.spinner_tick_sound);
		final Spinner spinnerWarnStart = (Spinner) dialogView
				.findViewById(R.id.spinner_warn_start_sound);
		final Spinner spinnerWarnEnd = (Spinner) dialogView
				.findViewById(R.id.spinner_warn_end_sound);
		// Setting the adapters triggers one onItemSelected per spinner; the flags reset above make
		// the listener ignore that call, so neither the temp values change nor a preview plays.
		setUpSpinners(spinnerTick, spinnerWarnStart, spinnerWarnEnd);
		setUpBrowseButtons(dialogView);

		final EditText secondsWarnStartEdit = (EditText) dialogView
				.findViewById(R.id.e_warn_start_secs);
		secondsWarnStartEdit.setText("" + secondsWarnStart);
		final EditText secondsWarnEndEdit = (EditText) dialogView
				.findViewById(R.id.e_warn_end_secs);
		secondsWarnEndEdit.setText("" + secondsWarnEnd);

		final TextView soundTickText = (TextView) dialogView
				.findViewById(R.id.t_tick_sound);
		final TextView soundWarnStartText = (TextView) dialogView
				.findViewById(R.id.t_warn_start_sound);
		final TextView soundWarnEndText = (TextView) dialogView
				.findViewById(R.id.t_warn_end_sound);
		// Each row shows either its spinner at the stored index or, for a file path, a label with
		// the file name.
		setUpSound(spinnerTick, soundTickText, soundTick);
		setUpSound(spinnerWarnStart, soundWarnStartText, soundWarnStart);
		setUpSound(spinnerWarnEnd, soundWarnEndText, soundWarnEnd);

		secondsWarnStartEdit.setText("" + secondsWarnStart);
		secondsWarnEndEdit.setText("" + secondsWarnEnd);

		dialogView.findViewById(R.id.b_reset).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// resetSounds writes the working values as well as the temp ones, so a
						// reset stays in effect even if the dialog is then cancelled.
						resetSounds(difficulty);
						// restore default sounds for selector
						setDefaultSoundsByDifficulty(difficulty);

						// Redraws from the temp values, which resetSounds has just set.
						refreshDialogGUI(spinnerTick, spinnerWarnStart,
								spinnerWarnEnd, secondsWarnStartEdit,
								secondsWarnEndEdit, soundTickText,
								soundWarnStartText, soundWarnEndText);

					}
				});

		builder.setView(dialogView).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// After this, assignSound can no longer reach the rows, so picker results
						// must arrive before the dialog closes.
						dialogView = null;

						// Empty or unparsable text becomes 0.
						secondsWarnStart = getNumberOrZero(secondsWarnStartEdit);
						secondsWarnEnd = getNumberOrZero(secondsWarnEndEdit);
						soundTick = soundTickTemp;
						soundWarnStart = soundWarnStartTemp;
						soundWarnEnd = soundWarnEndTemp;

						// propagate the selection to the hosting activity if it
						// implements OnSoundsSelected
						if (context instanceof OnSoundsSelected) {
							((OnSoundsSelected) context).onSoundsSelected(
									secondsWarnStart, secondsWarnEnd, soundTick,
									soundWarnStart, soundWarnEnd);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								dialogView = null;
								// Closing the dialog in any way shuts TTS down; the next
								// showSoundsDialog binds it again.
								cleanUpTTS();
							}
						});

		builder.setTitle(R.string.sounds);

		AlertDialog dlg = builder.create();
		// Runs however the dialog closes, including OK and the back key; after Cancel's own
		// cleanUpTTS this call finds tts null and does nothing.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				cleanUpTTS();
			}
		});

		dlg.show();
	}

	// Set default tick sound related to level/difficulty
	public String setDefaultSoundsByDifficulty(float difficulty) {
		// An empty tick means no choice yet; the default for the difficulty fills the temp value
		// and, if also empty, the working one, and the temp value is returned either way.
		if ("".equals(soundTickTemp)) {
			soundTickTemp = Constants.getDefaultSoundForDifficulty(difficulty);
			if ("".equals(soundTick)) {
				// initialize the working variable too
				soundTick = soundTickTemp;
			}
		}
		return soundTickTemp;
	}

	private void setUpSpinners(Spinner spinnerTick, Spinner spinnerWarnStart,
			Spinner spinnerWarnEnd) {
		// Each spinner gets its own adapter built from the same name array.
		ArrayAdapter<CharSequence> adapterSoundTick = ArrayAdapter
				.createFromResource(context, R.array.sounds_names,
						R.layout.sound_list_item);
		ArrayAdapter<CharSequence> adapterSoundStart = ArrayAdapter
				.createFromResource(context, R.array.sounds_names,
						R.layout.sound_list_item);
		ArrayAdapter<CharSequence> adapterSoundEnd = ArrayAdapter
				.createFromResource(context, R.array.sounds_names,
						R.layout.sound_list_item);

		// Specify the layout to use when the list of choices appears
		adapterSoundTick.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterSoundStart.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterSoundEnd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Apply the adapter to the spinner
		spinnerTick.setAdapter(adapterSoundTick);
		spinnerWarnStart.setAdapter(adapterSoundStart);
		spinnerWarnEnd.setAdapter(adapterSoundEnd);

		spinnerTick.setOnItemSelectedListener(onSoundSelected);
		spinnerWarnStart.setOnItemSelectedListener(onSoundSelected);
		spinnerWarnEnd.setOnItemSelectedListener(onSoundSelected);

	}

	/**
	 * Nulling tts makes repeated calls no-ops and tells showSoundsDialog to create a new instance.
	 */
	private void cleanUpTTS() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	private void setUpBrowseButtons(View view) {
		view.findViewById(R.id.b_tick_sound).setOnClickListener(
				browseClickListener);
		view.findViewById(R.id.b_warn_start_sound).setOnClickListener(
				browseClickListener);
		view.findViewById(R.id.b_warn_end_sound).setOnClickListener(
				browseClickListener);

	}

	/**
	 * Empty text becomes "0"; text such as "12a" or a number beyond the int range throws in
	 * parseInt and also yields 0, while "-5" is returned as -5.
	 */
	public static int getNumberOrZero(EditText editText) {
		String num = editText.getText().toString();
		if (num == null || "".equals(num)) {
			num = "0";
		}
		int i = 0;
		try {
			i = Integer.parseInt(num);
		} catch (Exception ex) {
		}
		return i;
	}

	/**
	 * Clearing the tick first forces setDefaultSoundsByDifficulty to refill it with the difficulty
	 * default, which is then copied into the working value.
	 */
	private void resetSounds(float difficulty) {
		soundTickTemp = "";
		setDefaultSoundsByDifficulty(difficulty);
		soundTick = soundTickTemp;
		soundWarnStart = soundWarnStartTemp = Constants.WARN_START_DEFAULT;
		soundWarnEnd = soundWarnEndTemp = Constants.WARN_END_DEFAULT;

		secondsWarnStart = 0;
		secondsWarnEnd = 0;
	}

	/**
	 * A value that parses as an integer selects that spinner row and hides the label; anything
	 * else, such as a path, hides the spinner and shows the label.
	 */
	private void setUpSound(Spinner spinner, TextView label, String soundName) {
		try {
			spinner.setSelection(Integer.parseInt(soundName));
			spinner.setVisibility(View.VISIBLE);
			label.setVisibility(View.GONE);
		} catch (Exception e) {
			label.setText(stripName(soundName));
			spinner.setVisibility(View.GONE);
			label.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * "/a/b/beep.ogg" gives "beep.ogg"; text without a slash is returned unchanged, and a trailing
	 * slash gives an empty name.
	 */
	public static String stripName(String filepath) {
		if (filepath.contains("/")) {
			return filepath.substring(filepath.lastIndexOf('/') + 1);
		}
		return filepath;
	}

	/**
	 * Uses the temp values, not the working ones, so it shows what OK would commit.
	 */
	private void refreshDialogGUI(Spinner spinnerTick,
			Spinner spinnerWarnStart, Spinner spinnerWarnEnd,
			EditText secondsWarnStartEdit, EditText secondsWarnEndEdit,
			TextView soundTickText, TextView soundWarnStartText,
			TextView soundWarnEndText) {

		setUpSound(spinnerTick, soundTickText, soundTickTemp);
		setUpSound(spinnerWarnStart, soundWarnStartText, soundWarnStartTemp);
		setUpSound(spinnerWarnEnd, soundWarnEndText, soundWarnEndTemp);

		secondsWarnStartEdit.setText("" + secondsWarnStart);
		secondsWarnEndEdit.setText("" + secondsWarnEnd);
	}

	/**
	 * Only a successful result carrying a picked URI changes anything; a URI that resolves to no
	 * path is ignored without a message.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Toast.makeText(context, "onActivityResult forwarded from Activity",
				Toast.LENGTH_SHORT).show();
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				String ringTonePath;
				try {
					ringTonePath = getRealPathFromURI(context, uri);
					if (ringTonePath == null)
						return;

				} catch (Exception e) {
					Toast.makeText(context, R.string.cannot_pick_sound,
							Toast.LENGTH_LONG).show();
					Log.e(Constants.tag, "cannot pick sound: ", e);
					return;
				}
				// custom sounds larger than the recommended size are rejected
				File f = new File(ringTonePath);
				// Files over MAX_FILE_LENGTH bytes are not assigned; the user only sees the size
				// notice. A path with no file behind it has length 0 and is accepted.
				if (f.length() > Constants.MAX_FILE_LENGTH) {
					showPreferedSizeDialog(context);
				} else {
					// requestCode selects the row; codes other than the three picker codes are
					// ignored there.
					assignSound(requestCode, ringTonePath);
				}
			}
		}
	}

	/**
	 * Queries the media DATA column for the content URI and returns the first row's value, or null
	 * when the query yields no rows; the cursor is closed in both cases.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Audio.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj,
				null, null, null);
		if (cursor.moveToFirst()) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}

	/**
	 * Tells the user the recommended maximum size, with MAX_FILE_LENGTH filled into the message.
	 */
	public static void showPreferedSizeDialog(Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.sure);
		builder.setMessage(context.getString(
				R.string.recommended_file_lenght, Constants.MAX_FILE_LENGTH));
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						dialogInterface.dismiss();
					}
				});
		Dialog dialog = builder.create();
		// Nothing is shown while the activity is finishing.
		if (context.isFinishing()) {
			return;
		}
		dialog.show();
	}

	/**
	 * Stores the path in the row's temp value and redraws that row; since a path does not parse as
	 * an integer, setUpSound switches the row to its label. dialogView must still be set, so the
	 * dialog has to be open.
	 */
	private void assignSound(int requestCode, String ringTonePath) {
		switch (requestCode) {
		case CODE_GET_CUSTOM_SOUND_TICK:
			soundTickTemp = ringTonePath;
			setUpSound(
					(Spinner) dialogView.findViewById(R.id.spinner_tick_sound),
					(TextView) dialogView.findViewById(R.id.t_tick_sound),
					soundTickTemp);
			break;
		case CODE_GET_CUSTOM_SOUND_WARN_START:
			soundWarnStartTemp = ringTonePath;
			setUpSound(
					(Spinner) dialogView
							.findViewById(R.id.spinner_warn_start_sound),
					(TextView) dialogView
							.findViewById(R.id.t_warn_start_sound),
					soundWarnStartTemp);
			break;
		case CODE_GET_CUSTOM_SOUND_WARN_END:
			soundWarnEndTemp = ringTonePath;
			setUpSound(
					(Spinner) dialogView
							.findViewById(R.id.spinner_warn_end_sound),
					(TextView) dialogView.findViewById(R.id.t_warn_end_sound),
					soundWarnEndTemp);
			break;
		}

	}

	/**
	 * Implemented by the hosting activity to receive the committed values when OK is pressed: the
	 * two second counts first, then the tick, start-warning and end-warning sounds.
	 */
	public interface OnSoundsSelected {
		public void onSoundsSelected(int secondsWarnStart, int secondsWarnEnd,
				String tick, String warnStart, String warnEnd);
	}

}
