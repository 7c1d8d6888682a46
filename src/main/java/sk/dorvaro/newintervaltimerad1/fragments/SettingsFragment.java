/*
 * Builds the settings screen from an XML preference resource and wires each entry to its action:
 * summaries that follow stored values, a theme and finish-sound picker, a design picker, and
 * import, backup and restore of the app's data. Backup gathers awards, stats and trainings into
 * one '|'-separated text, deflates it and POSTs it with Volley together with the chosen e-mail
 * account. Restore POSTs the account, then inflates the returned payload on an AsyncTask and
 * inserts each line back into the database. Import asks a companion app for its data through an
 * activity result, which onActivityResult hands to a second AsyncTask. The shared-preference
 * listener is registered in onCreate and unregistered in onDestroy, and account selection resumes
 * whichever backup or restore was waiting for an account.
 */
package sk.dorvaro.newintervaltimerad1.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calldorado.android.ui.SettingsActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import sk.dorvaro.newintervaltimerad1.DesignActivity;
import sk.dorvaro.newintervaltimerad1.MainActivity;
import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBStat;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Analytics;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.helper.Utils;
import sk.dorvaro.newintervaltimerad1.objects.Award;
import sk.dorvaro.newintervaltimerad1.objects.Training;
import sk.dorvaro.newintervaltimerad1.preferences.VibratePatternDialogPreference;
import sk.dorvaro.newintervaltimerad1.preferences.WeightDialogPreference;
import sk.dorvaro.newintervaltimerad1.sounds.SoundManager;

/**
 * Implements the account-selection callback so that Utils.showNonGoogleEmails can hand the picked
 * account back to accountSelected, together with the purpose code it was opened with.
 */
public class SettingsFragment extends PreferenceFragment implements Utils.AccountSelectedInterface {

	/**
	 * Used only inside startImportActivity to decide which toast to show; they are never sent
	 * anywhere.
	 */
	private static final int IMPORT_FINISHED = 0;
	/**
	 * Request code for the import chooser; onActivityResult uses it to tell the import result
	 * apart from the design result.
	 */
	private static final int IMPORT_REQ_CODE = 9569751;
	private static final int NO_SUCH_APP = 1;
	private static final int UPDATE_NEEDED = -1;

	/**
	 * Purpose codes are passed to the account picker and come back unchanged in accountSelected.
	 * PURPOSE_ACCOUNT_SELECTION matches no case there, so it only stores the account.
	 */
	private static final int PURPOSE_ACCOUNT_SELECTION = 0;
	private static final int PURPOSE_BACKUP = 1;
	private static final int PURPOSE_RESTORE = 2;

	/**
	 * Request code for DesignActivity, matched in onActivityResult.
	 */
	private static final int DESIGN_REQ_CODE = 2312312;

	public static SettingsFragment newInstance() {
		// The arguments bundle is empty; it is attached so that getArguments() returns a bundle
		// rather than null.
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference hierarchy must be inflated before any findPreference call below, because
		// those lookups return null for keys not yet on the screen.
		addPreferencesFromResource(R.xml.preferences);

		// Bind the account preference's summary to its value. When the value
		// changes, the summary is updated to reflect the new value.
		bindPreferenceSummaryToValue(findPreference("user_account"), "");

		// This is the same field instance that onDestroy unregisters, so both calls must keep
		// using it. It refreshes the summaries of weight and vibration-pattern preferences after
		// they are saved.
		SharedPreferences sp = Prefs.getSharedPreferences(getActivity());
		sp.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

		// These summaries are set once here, because the change listener fires only on later
		// saves.
		findPreference("vib_tick").setSummary(Prefs.getPattern(getActivity(), "vib_tick"));
		findPreference("vib_next_round").setSummary(Prefs.getPattern(getActivity(), "vib_next_round"));
		findPreference("vib_finish").setSummary(Prefs.getPattern(getActivity(), "vib_finish"));
		findPreference("user_weight_string").setSummary(Prefs.getUserWeightString(getActivity()));

		// One stored design name is swapped for a localized string resource; every other name is
		// shown exactly as stored.
		String designName = Prefs.getDesignName(getActivity());
		if("Mickey Mouse".equals(designName)){
			designName = getActivity().getString(R.string.mickey_name);
		}
		findPreference("design").setSummary(designName);

		findPreference("user_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning false leaves the preference's default click handling in place after
				// the picker is opened.
				Utils.showNonGoogleEmails(getActivity(), SettingsFragment.this, PURPOSE_ACCOUNT_SELECTION);
				return false;
			}
		});

		findPreference("Caller_id").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
					// The flags start this library settings activity in its own task, clear its
					// existing instance from the top, and keep it out of the recents list.
					Intent callerid = new Intent(getActivity(), SettingsActivity.class);
					callerid.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(callerid);
				return true;
			}
		});

		findPreference("terms_and_conditions").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse("http://ciamedia.com/general-terms-conditions/"));
				startActivity(intent);
				return true;
			}
		});

		findPreference("design").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The chosen design comes back through onActivityResult under DESIGN_REQ_CODE, and
				// that is where it is stored.
				startActivityForResult(new Intent(getActivity(), DesignActivity.class), DESIGN_REQ_CODE);
				return false;
			}
		});

		findPreference("import_from_itimer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				startImportActivity();
				return false;
			}
		});

		// Import is disabled when neither companion package is installed. startImportActivity
		// repeats the same check, so a call that bypasses the preference still shows a toast.
		if (!Utils.isPackageInstalled("sk.dorvaro.itimer", getActivity()) && !Utils.isPackageInstalled("sk.dorvaro.itimerad", getActivity())) {
			findPreference("import_from_itimer").setEnabled(false);
		}

		findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				backup();
				return true;
			}
		});

		findPreference("restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				restore();
				return true;
			}
		});

		// getThemeName maps "Light" to the light label and any other value, including null, to the
		// dark label. The change listener appends the restart string to the summary and returns
		// true, so the new value is saved.
		findPreference("theme").setSummary(getThemeName(Prefs.getTheme(getActivity())));
		findPreference("theme").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(getThemeName(newValue.toString()) + " (" + getString(R.string.restart) + ")");
				return true;
			}
		});

		// Preference.performClick toggles the checkbox before it calls this listener, so
		// isChecked() inside setAnalogPreciseSummary already reflects the new state.
		findPreference("analog_timer_precise").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				setAnalogPreciseSummary(preference);
				return false;
			}
		});

		/* final sound choice */
		findPreference("finish_sound").setSummary(Prefs.getFinishSoundName(getActivity()));
		((ListPreference)findPreference("finish_sound")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// One index drives the summary, the stored sound id and the FINISH_SOUNDS lookup,
				// so the entries array and FINISH_SOUNDS must be in the same order. For example,
				// picking the third entry gives index 2, which stores id 2 and previews
				// FINISH_SOUNDS[2].
				int index = ((ListPreference)preference).findIndexOfValue(newValue.toString());
				String text = ((ListPreference)preference).getEntries()[index].toString();
				preference.setSummary(text);
				Prefs.setFinishSoundId(getActivity(), index);
				Prefs.setFinishSoundName(getActivity(), text);
				// Plays a preview of the newly chosen sound.
				MediaPlayer mp = MediaPlayer.create(getActivity(), SoundManager.FINISH_SOUNDS[index]);
				// the preview's player is released once it has played
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
				return true;
			}
		});

	}

	/**
	 * importResult starts as NO_SUCH_APP and becomes IMPORT_FINISHED once the chooser is launched,
	 * or UPDATE_NEEDED if launching throws. Only the other two values produce a toast. The success
	 * event is logged when the chooser starts, before any data has arrived.
	 */
	private void startImportActivity() {
		int importResult = NO_SUCH_APP;
		if (Utils.isPackageInstalled("sk.dorvaro.itimer", getActivity()) || Utils.isPackageInstalled("sk.dorvaro.itimerad", getActivity())) {
			try {
                Intent export2new = new Intent("sk.dorvaro.itimer.intent.action.export2new");
                Intent intent = Intent.createChooser(export2new, getString(R.string.action_import));
                startActivityForResult(intent, IMPORT_REQ_CODE);
                importResult = IMPORT_FINISHED;
                HashMap<String, String> params = new HashMap<String, String>(1);
                params.put("import success", "true");
                Analytics.logEvent("settings", params);
            } catch (Exception e) {
                importResult = UPDATE_NEEDED;
                HashMap<String, String> params = new HashMap<String, String>(1);
                params.put("import success", "false");
				Analytics.logEvent("settings", params);
            }
		}
		if(importResult == NO_SUCH_APP){
			Toast.makeText(getActivity(), R.string.no_such_app, Toast.LENGTH_LONG).show();
		}
		else if(importResult == UPDATE_NEEDED){
			Toast.makeText(getActivity(), R.string.update_necessary, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Nothing happens if the activity is finishing. Otherwise it shows a non-cancelable spinner
	 * dialog, which ImportAsyncTask dismisses in onPostExecute once the data has been inserted.
	 */
	private void showImportDialog(final Intent data) {
        if(!getActivity().isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.action_import).setCancelable(false).setView(new ProgressBar(getActivity()));
            Dialog importDialog = builder.create();
            new ImportAsyncTask(importDialog, data).execute();
            importDialog.show();
        }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(3);
		getActivity().getActionBar().setIcon(R.drawable.gear);
		Analytics.logEvent("settings");
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

		// A ListPreference shows the label whose value matches. A value missing from the list
		// gives index -1, and the summary is then cleared to null.
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference, String anotherDefaultValue) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), anotherDefaultValue));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Any result other than RESULT_OK, such as a cancelled chooser or design screen, is
		// ignored and leaves the stored settings unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == IMPORT_REQ_CODE) {
				// The whole returned intent is passed on, because ImportAsyncTask reads several
				// optional extras from it.
				showImportDialog(data);
			}
			else if (requestCode == DESIGN_REQ_CODE) {
				// The design id and its display name are stored separately. The name is what
				// onCreate later shows as the summary.
				Prefs.setDesign(getActivity(), data.getStringExtra("design"));
				String designName = data.getStringExtra("design_name");
				Prefs.setDesignName(getActivity(), designName);
				findPreference("design").setSummary(designName);
			}
		}
		

	}

	@Override
	public void onDestroy() {
		// Unregisters the same listener instance that onCreate registered, so no callback reaches
		// a destroyed fragment.
		super.onDestroy();
		SharedPreferences sp = Prefs.getSharedPreferences(getActivity());
		sp.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

	/**
	 * findPreference returns null for keys that are not on this screen, so the instanceof checks
	 * simply skip them. Only the weight and vibration-pattern dialogs update their summary, and an
	 * absent value shows as an empty string.
	 */
	OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Preference pref = findPreference(key);
			if(pref instanceof WeightDialogPreference){
				pref.setSummary(sharedPreferences.getString(key, ""));
			}
			else if(pref instanceof VibratePatternDialogPreference){
				pref.setSummary(sharedPreferences.getString(key, ""));
			}
		}
	};
	
	/**
	 * Checks the network first, then the account. When no account is stored, the picker opens with
	 * PURPOSE_BACKUP, and accountSelected calls backup() again, which now finds the account and
	 * reaches the confirmation dialog.
	 */
	private void backup(){
		if(!Utils.isOnline(getActivity())){
			Utils.showOKDialog(getActivity(), R.string.warning, R.string.network_off);
		}
		else{
				String accountName = Prefs.getUserAccount(getActivity());
				if(accountName == null || "".equals(accountName)){
					Utils.showNonGoogleEmails(getActivity(), this, PURPOSE_BACKUP);
				}
				else{
					showBackupDialogDeflate();
				}
		}
	}
	
	private void showBackupDialog(){
		if(!getActivity().isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.backup).setMessage(R.string.backup_summary);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					StringBuilder sb = new StringBuilder();
			        ArrayList<Award> awards = DB.getAwards(getActivity(), -1l, -1l);
			        for(Award award : awards){
			            sb.append(award.getTimestamp()).append(';').append(award.getAward()).append('\n');
			        }
			        sb.append('|');
			        ArrayList<DBStat> stats = DB.getStats(getActivity(), -1l, -1l);
			        for(DBStat stat : stats){
			            sb.append(stat.getTraining().replaceAll(";", ",").replaceAll("\\|", ",")).append(';').append(stat.getWhen()).append(';').append(stat.getWorkout()).append(';').append(stat.getRest()).append(';').append(stat.getTotal()).append(';').append(stat.getKcal()).append('\n');
			        }
			        sb.append('|');
			        ArrayList<DBTraining> trainings = DB.getTrainings(getActivity());
			        for(DBTraining training : trainings){
			            sb.append(Training.prepareJSONTraining(getActivity(), training.getId())).append('\n');
			        }
			        final String toBackup = sb.toString();
					try {
						final byte[] data =  Utils.compress(toBackup);
						StringRequest postRequest = new StringRequest(Request.Method.POST, getString(R.string.backup_url),
						        responseListener,
						        errorListener
						)
						{
						    @Override
						    protected Map<String, String> getParams()
						    {  
						        Map<String, String>  params = new HashMap<String, String>();  
						        String sdata = Arrays.toString(data);
						        sdata = sdata.replaceAll("\\s","");
						        params.put("email", Prefs.getUserAccount(getActivity()));  
						        params.put("data", sdata);  
						        return params;  
						    }
						};

						RequestQueue queue = Volley.newRequestQueue(getActivity());
						// Add the request to the RequestQueue.
						queue.add(postRequest);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Shared by every backup request. The server reply is parsed as an integer, where 0 or 1 means
	 * success. Any other number, or text that is not a number, is shown as-is in a warning dialog.
	 */
	Response.Listener<String> responseListener = new Response.Listener<String>() {
	    @Override
	    public void onResponse(String response) {
	        try {
	        	int result = Integer.parseInt(response.toString());
	        	// Example: a reply of "1" shows the success toast and logs the event, while "2" or
	        	// "error" opens the warning dialog with that text.
	        	if(result == 0 || result == 1){
	                Toast.makeText(getActivity(), R.string.sucess_backup, Toast.LENGTH_LONG).show();
	                HashMap<String, String> params = new HashMap<String, String>(1);
	                params.put("success", "backup");
	                Analytics.logEvent("settings", params);
	        	}
	        	else{
	        		Utils.showOKDialog(getActivity(), R.string.warning, response.toString());
	        	}
	        	
	        } catch (Exception e) {
	        	Log.e(Constants.tag, "couldn't parse: " + response.toString(), e);
	        	Utils.showOKDialog(getActivity(), R.string.warning, response.toString());
	        }
	    }
	};
	Response.ErrorListener errorListener = new Response.ErrorListener() {
	    @Override
	    public void onErrorResponse(VolleyError error) {
	    	// a failed backup or restore request is shown, not left as if it were still running
	    	Utils.showOKDialog(getActivity(), R.string.warning, error.toString());
	    }
	};
	
	/**
	 * Uses the same network and account checks as backup, with PURPOSE_RESTORE, so picking an
	 * account resumes the restore at its confirmation dialog.
	 */
	private void restore(){
		if(!Utils.isOnline(getActivity())){
			Utils.showOKDialog(getActivity(), R.string.warning, R.string.network_off);
		}
		else {
				String accountName = Prefs.getUserAccount(getActivity());
				if(accountName == null || "".equals(accountName)){
					Utils.showNonGoogleEmails(getActivity(), this, PURPOSE_RESTORE);
				}
				else{
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.restore)
					.setMessage(R.string.restore_summary)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Only the account e-mail is posted, and the reply carries the backup
							// payload, which responseRestoreListener handles.
							StringRequest postRequest = new StringRequest(Request.Method.POST, getString(R.string.restore_url_deflater),
							        responseRestoreListener,
							        errorListener
							)
							{
							    @Override
							    protected Map<String, String> getParams()
							    {  
							        Map<String, String>  params = new HashMap<String, String>();  
								    params.put("email", Prefs.getUserAccount(getActivity()));
								    return params;
								}
							};
	
							RequestQueue queue = Volley.newRequestQueue(getActivity());
							// Add the request to the RequestQueue.
							queue.add(postRequest);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
					.create()
					.show();
				}
			}

	}

	Response.Listener<String> responseRestoreListener = new Response.Listener<String>() {
	    @Override
	    public void onResponse(String response) {
	    	// The raw reply is passed on unchanged; showRestoreProgressDialog decides whether it
	    	// is a payload or the no-backup marker.
	    	showRestoreProgressDialog(response.toString());
	    }
	};

	/**
	 * A reply of exactly "0" means no backup exists for the account and only shows a warning. Any
	 * other reply is treated as a payload in inflate's format and is restored on a background task
	 * behind a non-cancelable spinner.
	 */
	private void showRestoreProgressDialog(String data){
		if(!getActivity().isFinishing()){
			if("0".equals(data)){
				Utils.showOKDialog(getActivity(), R.string.warning, getString(R.string.no_backup_for_email, Prefs.getUserAccount(getActivity())));
			}
			else{
				Dialog restoreDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.restore).setCancelable(false).setView(new ProgressBar(getActivity())).create();
				new RestoreAsyncTask(restoreDialog, data).execute();
				restoreDialog.show();
			}
		}
	}

	@Override
	public void accountSelected(String account, int purpose) {
		Prefs.setUserAccount(getActivity(), account);
		bindPreferenceSummaryToValue(findPreference("user_account"), "");
		switch(purpose){
		case PURPOSE_BACKUP: backup(); break;
		case PURPOSE_RESTORE: restore(); break;
		}
	}
	
	/**
	 * Confirmation dialog that, on OK, runs backupByDeflation with this fragment's response and
	 * error listeners.
	 */
	private void showBackupDialogDeflate(){
		if(!getActivity().isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.backup).setMessage(R.string.backup_summary);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					backupByDeflation(getActivity(), responseListener, errorListener);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Static so it can run with any Context and any listener pair. Awards are written as
	 * "timestamp;award" lines, then '|', then stats as "training;when;workout;rest;total;kcal"
	 * lines, then '|', then one training JSON per line. RestoreAsyncTask splits on the same
	 * characters.
	 */
	public static void backupByDeflation(final Context context, final Response.Listener<String> responseListener, final Response.ErrorListener errorListener){
		StringBuilder sb = new StringBuilder();
        ArrayList<Award> awards = DB.getAwards(context, -1l, -1l);
        for(Award award : awards){
            sb.append(award.getTimestamp()).append(';').append(award.getAward()).append('\n');
        }
        sb.append('|');
        ArrayList<DBStat> stats = DB.getStats(context, -1l, -1l);
        for(DBStat stat : stats){
            // ';' and '|' in a training name are replaced by ',' so that the name cannot break the
            // field or section splitting during restore. For example, "Legs|Core" is stored as
            // "Legs,Core".
            sb.append(stat.getTraining().replaceAll(";", ",").replaceAll("\\|", ",")).append(';').append(stat.getWhen()).append(';').append(stat.getWorkout()).append(';').append(stat.getRest()).append(';').append(stat.getTotal()).append(';').append(stat.getKcal()).append('\n');
        }
        sb.append('|');
        ArrayList<DBTraining> trainings = DB.getTrainings(context);
        for(DBTraining training : trainings){
            sb.append(Training.prepareJSONTraining(context, training.getId())).append('\n');
        }
        
        try {
        	// The UTF-8 byte count is sent as backup_length, and inflate later uses it as the
        	// upper limit of decompressed output.
        	final byte[] data2deflate = sb.toString().getBytes("UTF-8");
            // Compress the bytes
            final Deflater deflater = new Deflater();
            deflater.setInput(data2deflate);
            deflater.finish();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // finish() was called before this loop, so deflate keeps producing output in 8192-byte
            // chunks until the whole stream, including its end marker, has been written.
            while(!deflater.finished()) {
                int b = deflater.deflate(buf);
                baos.write(buf, 0, b);
            }
            deflater.end();
            final byte[] dataDeflated = baos.toByteArray();
    		// Arrays.toString gives signed decimal bytes such as "[120, -100, 5]". This is the
    		// bracketed list form that inflate parses back.
    		final String sdata = Arrays.toString(dataDeflated);
            
            final int length = data2deflate.length;
    		
			StringRequest postRequest = new StringRequest(Request.Method.POST, context.getString(R.string.backup_url_deflater),
			        responseListener,
			        errorListener
			)
			{
			    // The values come from final locals captured above, so every call returns the same
			    // data. The e-mail is read when Volley builds the request body.
			    @Override
			    protected Map<String, String> getParams()
			    {  
			        Map<String, String>  params = new HashMap<String, String>();  
			        params.put("email", Prefs.getUserAccount(context));  
			        params.put("data", sdata);  
			        params.put("backup_length", "" + length);
			        return params;  
			    }
			};

			RequestQueue queue = Volley.newRequestQueue(context);
			// Add the request to the RequestQueue.
			queue.add(postRequest);
		} catch (Exception e) {
			// Exceptions are only printed, and neither listener is called on this path.
			e.printStackTrace();
		}

	}
	
	/**
	 * Expects "<length>[b0, b1, ...]". For example, "5[1, -2, 3]" gives initLength 5 and the bytes
	 * {1, -2, 3}. substring drops the closing ']', and trim removes the space that follows each
	 * comma.
	 */
	private String inflate(String s){
		String [] source = s.split("\\[");
		int initLength = Integer.parseInt(source[0]);
		source = source[1].substring(0, source[1].length()-1).split(",");
		byte[] sourceBytes = new byte[source.length];
		for(int i = 0, len = sourceBytes.length; i<len; i++){
			sourceBytes[i] = Byte.parseByte(source[i].trim());
		}

		Inflater decompresser = new Inflater();
		decompresser.setInput(sourceBytes, 0, sourceBytes.length);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			// The requested size is min(8192, bytes still missing), so the output never grows past
			// the declared length, even if the stream holds more.
			while(result.size() < initLength && !decompresser.finished()){
				int n = decompresser.inflate(buf, 0, Math.min(buf.length, initLength - result.size()));
				// If no bytes come out while the inflater wants more input or a dictionary, the
				// loop ends with a partial result, which keeps truncated data from looping
				// forever.
				if(n == 0 && (decompresser.needsInput() || decompresser.needsDictionary())){
					break;
				}
				result.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			// On a format error, whatever was decoded so far is still returned.
			e.printStackTrace();
		}
		decompresser.end();
		// Decodes with the platform default charset, which is UTF-8 on Android and matches the
		// encoding used by backupByDeflation.
		return new String(result.toByteArray());
	}

	/**
	 * Runs the inflating and all database inserts off the UI thread, and dismisses the spinner
	 * dialog it was given once they are done.
	 */
	private class RestoreAsyncTask extends AsyncTask<Void, Void, Void>{

		private Dialog restoreDialog;
		private String data;
		
		private RestoreAsyncTask(Dialog restoreDialog, String data) {
			super();
			this.restoreDialog = restoreDialog;
			this.data = data;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The user's weight is read once and passed to every training insert.
			float weight = Prefs.getUserWeightFloat(getActivity());
			// The section index selects the parser: 0 for awards, 1 for stats, 2 for trainings.
			// Any further section matches no case and is ignored. String.split drops trailing
			// empty sections, so a backup with no trainings yields fewer entries.
			String [] backup = inflate(data).split("\\|");
			for(int i = 0; i<backup.length; i++){
				BufferedReader reader = new BufferedReader(new StringReader(backup[i]));
				String s;
				try {
					while((s = reader.readLine()) != null){
						String[] temp;
						switch(i){
						case 0:
							temp = s.split(";");
							// Each malformed line is logged and skipped, so one bad row does not
							// stop the rest of its section.
							try {
								DB.insertAward(getActivity(), new Award(-1l, Long.parseLong(temp[0]), Integer.parseInt(temp[1])));
							}
							catch(Exception e) {
								Log.e(Constants.tag, "couldn't parse award: " + s, e);
							}
							break;
						case 1:
							temp = s.split(";");
							try {
								// The field order matches the stats line written by
								// backupByDeflation: training, when, workout, rest, total, kcal. A
								// line with fewer than six fields throws and is skipped.
								DB.insertStat(getActivity(), new DBStat(-1l, temp[0], Long.parseLong(temp[1]), Integer.parseInt(temp[2]), Integer.parseInt(temp[3]), Integer.parseInt(temp[4]), Integer.parseInt(temp[5])));
							}
							catch(Exception e) {
								Log.e(Constants.tag, "couldn't parse stat: " + s, e);
							}
							break;
						case 2:  
							try {
								// Each line is one training JSON, the form that backupByDeflation
								// writes one per line.
								DB.insertTrainingWithIntervalsFromJSON(getActivity(), s, weight, true);
							}
							catch(Exception e) {
								Log.e(Constants.tag, "couldn't parse training: " + s, e);
							}
							break;
						}
					}
				} catch (Exception e){
					// An error from reading a section only ends that section; the loop goes on to
					// the next one.
					Log.e(Constants.tag, "couldn't parse: " + data, e);
				}
			}
    		HashMap<String, String> params = new HashMap<String, String>(1);
    		params.put("success", "restore");
    		Analytics.logEvent("settings", params);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Any exception from dismiss is swallowed, so the success toast still shows. It shows
			// even when some lines were skipped.
			try {
				restoreDialog.dismiss();
			}
			catch (Exception ignore){}
			Toast.makeText(getActivity(), R.string.restore_success, Toast.LENGTH_LONG).show();
		}
		
	}
	
	private String getThemeName(String chosen){
		if("Light".equals(chosen)){
			return getString(R.string.light);
		}
		else{
			return getString(R.string.dark);
		}
	}
	
	private void setAnalogPreciseSummary(Preference preference){
		if(((CheckBoxPreference)preference).isChecked()){
			preference.setSummary(R.string.analog_timer_precise_summary);
		}
		else{
			preference.setSummary(R.string.analog_timer_precise_summary_off);
		}
	}

	/**
	 * Inserts the data returned by the companion app. Each extra is optional and is imported only
	 * when present, in the order stats, awards, trainings, then extended trainings.
	 */
	private class ImportAsyncTask extends AsyncTask<Void, Void, Void>{

		private Dialog importDialog;
		private Intent data;
		
		private ImportAsyncTask(Dialog importDialog, Intent data) {
			super();
			this.importDialog = importDialog;
			this.data = data;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A missing "constant" extra defaults to 0. The same value is passed to both training
			// parsers.
			final int constant = data.getIntExtra("constant", 0);
            if(data.hasExtra(DBStat.IMPORT_STATS)){
                DBStat.importFromString(getActivity(), data.getStringExtra(DBStat.IMPORT_STATS));
            }
            if(data.hasExtra(Award.IMPORT_AWARDS)){
                Award.importFromString(getActivity(), data.getStringExtra(Award.IMPORT_AWARDS));
            }
            if(data.hasExtra(Training.IMPORT_TRAININGS)){
                Training.parseAndInsertToDB(getActivity(), data.getStringExtra(Training.IMPORT_TRAININGS), constant);
            }
            if(data.hasExtra(Training.IMPORT_EXTENDEDS)){
                Training.parseExtendedsAndInsertToDB(getActivity(), data.getStringExtra(Training.IMPORT_EXTENDEDS), constant);
            }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismiss failures are ignored, so the finished toast is always shown.
			try {
				importDialog.dismiss();
			} catch (Exception ignore){}
			Toast.makeText(getActivity(), R.string.import_finished, Toast.LENGTH_LONG).show();
		}
		
	}

}
