/*
 * Screen for editing one workout: it loads or creates a training record, shows its intervals in a
 * reorderable list and lets the user add, edit, delete, copy and re-sound them. Every change goes
 * to the database first, and refreshAdapter then rebuilds the list from it, so the list and the
 * stored rows agree. Child screens return their data through onActivityResult, keyed by the
 * request codes below. The count of checked rows in intervalsChecked decides which menu actions
 * show, and onPause writes back the row order, the edited name, the total seconds and a calorie
 * estimate.
 */
package sk.dorvaro.newintervaltimerad1;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import sk.dorvaro.newintervaltimerad1.adapters.IntervalAdapter;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Analytics;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.helper.Utils;
import sk.dorvaro.newintervaltimerad1.objects.Interval;
import sk.dorvaro.newintervaltimerad1.sounds.SoundsDialog;
import sk.dorvaro.newintervaltimerad1.views.DynamicListView;

public class TrainingActivity extends ListActivity implements DynamicListView.OnDeleteListener, IntervalAdapter.IntervalSelectedInterface, SoundsDialog.OnSoundsSelected {
    /**
     * Request codes that let onActivityResult tell a single added interval, a batch of generated
     * intervals and an edited interval apart.
     */
    private static final int CODE_NEW_INTERVAL = 98748999;
    private static final int CODE_NEW_INTERVALS = 97748999;
    private static final int CODE_EDIT_INTERVAL = 88748999;
    private DynamicListView mListView;
    private IntervalAdapter mAdapter;
    /**
     * Sum in seconds of every interval's total, recomputed by refreshAdapter and stored on the
     * training in onPause.
     */
    private int total;
    private long trainingId;
    /**
     * Static, so the scroll position saved in onStop is shared by every instance and restored by
     * the next initListView.
     */
    private static int lastPositionInList = 0;
    /**
     * Static select-all toggle flipped by checkAll; while it is set, each rebuild of the list
     * marks every interval as selected.
     */
    private static boolean allChecked = false;

    private AdView adView;
    /**
     * Number of checked rows; zero shows the add actions and any other value shows delete, copy
     * and sounds.
     */
    private int intervalsChecked = 0;

    private SoundsDialog soundsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView, otherwise the inflated views keep the
        // default style.
        if(!"Light".equals(Prefs.getTheme(this))){
            setTheme(R.style.AppThemeDark);
        }
        setContentView(R.layout.activity_training);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Prefs.getTitleBarColor(this))));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A saved state takes priority over the launching intent, so a recreated screen reopens
        // the same training instead of making a new one.
        if(savedInstanceState!=null){
            trainingId = savedInstanceState.getLong(Constants.TRAINING_ID,-1);
        } else if(getIntent()!=null){
            trainingId = getIntent().getLongExtra(Constants.TRAINING_ID,-1);
        }
        // With no id from either source, a new training is inserted with the default name, and its
        // new id is used from then on.
        if(trainingId != -1){
            DBTraining training = DB.getTraining(this.getApplication(), trainingId);
            if(training!=null){
                ((EditText)findViewById(R.id.e_name)).setText(training.getName());
            }
        } else {
            trainingId = DB.insertTraining(this.getApplication(), new DBTraining(-1, -1, getString(R.string.new_training),0, false, 0, 0, 0), false, false, false);
            ((EditText)findViewById(R.id.e_name)).setText(R.string.new_training);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        Analytics.sendScreenView(this, "workout");
        // The list is rebuilt on every start, so intervals added or edited in child screens show
        // up on return.
        initListView();

        findViewById(R.id.b_go).setOnClickListener(goListener);
        findViewById(R.id.i_go).setOnClickListener(goListener);
        findViewById(R.id.main_checkbox).setOnClickListener(goListener);
    }

    View.OnClickListener goListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.i_go:
                case R.id.b_go:
                    // The intervals are read again from the database so the check uses the stored
                    // rows rather than the adapter.
                    ArrayList<Interval> intervals = DB.getIntervals(TrainingActivity.this, trainingId);
                    if(intervals==null||intervals.size()==0){
                        Utils.showOKDialog(TrainingActivity.this, R.string.oh_no, R.string.no_intervals);
                    } else {
                        Intent exerciseIntent = new Intent(TrainingActivity.this, ExerciseActivity.class);
                        exerciseIntent.putExtra(Constants.TRAINING_ID, trainingId);
                        //update training lastUsedNow
                        DB.setTrainingLastUsed(TrainingActivity.this, trainingId);
                        startActivity(exerciseIntent);
                        // Finishing here still runs onPause, which stores the current name, total
                        // and calorie estimate before the exercise screen uses the training.
                        TrainingActivity.this.finish();
                    }
                    break;
                case R.id.main_checkbox:
                    checkAll();
                    break;
            }
        }
    };

    private void initListView() {
        mListView = (DynamicListView) findViewById(android.R.id.list);
        refreshAdapter();
        try{
            // The saved position may be past the end of a shorter list, and any failure to set it
            // is ignored.
            getListView().setSelection(lastPositionInList);
        } catch (Exception e){}
    }

    private void refreshAdapter(){
        // Reloads from the database so the list shows stored state; the list view gets the result
        // as returned, and a null result is then replaced by an empty list for the adapter and
        // labels.
        ArrayList<Interval> intervals = DB.getIntervals(TrainingActivity.this, trainingId);
        mListView.setIntervals(intervals);
        if(intervals!=null) {
            total = 0;
            for (Interval i : intervals){
                if(allChecked){
                    i.setIsSelected(true);
                }
                // Example: intervals of 60, 30 and 90 seconds give total 180, which is shown
                // through Utils.formatTime and later saved in onPause.
                total +=i.getTotal();
            }
        } else {
            intervals = new ArrayList<>();
        }

        ((TextView)findViewById(R.id.t_intervals)).setText(getString(R.string.intervals, intervals.size()));
        mAdapter = new IntervalAdapter(this, R.layout.interval_list_item, intervals);

        mListView.setAdapter(mAdapter);
        ((TextView)findViewById(R.id.t_sum_total)).setText(getString(R.string.total, Utils.formatTime(total)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.training, menu);
        // This runs again each time invalidateOptionsMenu is called, so a change to
        // intervalsChecked switches between the add actions and the selection actions.
        if(intervalsChecked == 0){
            menu.findItem(R.id.action_add).setVisible(true);
            menu.findItem(R.id.action_add_many).setVisible(true);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_copy).setVisible(false);
            menu.findItem(R.id.action_sounds).setVisible(false);
        } else {
            menu.findItem(R.id.action_add).setVisible(false);
            menu.findItem(R.id.action_add_many).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(true);
            menu.findItem(R.id.action_copy).setVisible(true);
            menu.findItem(R.id.action_sounds).setVisible(true);
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                Intent addInterval = new Intent(this, IntervalActivity.class);
                startActivityForResult(addInterval, CODE_NEW_INTERVAL);
                return true;
            case R.id.action_add_many:
                Intent addMany = new Intent(this, AddMoreIntervalsActivity.class);
                startActivityForResult(addMany, CODE_NEW_INTERVALS);
                return true;
            case R.id.action_delete:
                ArrayList<Long> ids = getSelectedIntervals();
                if(ids.size()>0)
                    showIntervalsDeleteDialog(ids);
                return true;
            case R.id.action_copy:
                ids = getSelectedIntervals();
                if(ids.size()>0)
                    showIntervalsCopyDialog(ids);
                return true;
            // The sounds dialog starts from the first selected interval's settings, but
            // onSoundsSelected applies the result to every selected interval.
            case R.id.action_sounds:
                ids = getSelectedIntervals();
                if(ids.size()>0)
                    showSoundChangeDialog(ids.get(0));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(Constants.TRAINING_ID, trainingId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CODE_NEW_INTERVAL && resultCode == RESULT_OK){
            Interval interval = getIntervalFromIntent(data);
            DB.insertInterval(this, interval);
        } else if(requestCode == CODE_EDIT_INTERVAL && resultCode == RESULT_OK){
            Interval interval = getIntervalFromIntent(data);
            // The edit screen returns the row id in the "_id" extra; getIntervalFromIntent leaves
            // -1 in its place, so the id must be set before the update.
            interval.setId(data.getLongExtra("_id", -1));
            DB.updateInterval(this, interval);
        } else if(requestCode == CODE_NEW_INTERVALS && resultCode == RESULT_OK){
            insertManyIntervalsFromIntent(data);
        } else if (requestCode == SoundsDialog.CODE_GET_CUSTOM_SOUND_TICK || requestCode == SoundsDialog.CODE_GET_CUSTOM_SOUND_WARN_END || requestCode == SoundsDialog.CODE_GET_CUSTOM_SOUND_WARN_START){
            // results of the sound pickers opened by the sounds dialog
            if(soundsDialog!=null)
                soundsDialog.onActivityResult(requestCode, resultCode, data);
            // A picked sound changes no interval yet, so the list keeps its checked rows for the
            // dialog's OK.
            return;
        } else {
            Log.w(Constants.tag, "Interval creation was cancelled!");
        }
        // Runs for every interval result, including cancellations, so the list always reflects
        // the database.
        refreshAdapter();
    }

    /**
     * Builds a whole workout from one form: an optional preparation, then a work and a rest
     * interval for each round, then an optional cooldown. The sound arrays are indexed 0
     * preparation, 1 work, 2 rest, 3 cooldown, and a missing or short array falls back to the
     * default sound or 0 warning seconds for that part.
     */
    private void insertManyIntervalsFromIntent(Intent data) {
        float difficultyPrep = data.getFloatExtra(Constants.DIFFICULTY_PREPARATION, 0),
                difficultyWork = data.getFloatExtra(Constants.DIFFICULTY_WORKOUT, 0),
                difficultyRest = data.getFloatExtra(Constants.DIFFICULTY_REST, 0),
                difficultyCool = data.getFloatExtra(Constants.DIFFICULTY_COOLDOWN, 0);
        int colorPrep = data.getIntExtra(Constants.COLOR_PREPARATION, 0),
                colorWork = data.getIntExtra(Constants.COLOR_WORKOUT, 0),
                colorRest = data.getIntExtra(Constants.COLOR_REST, 0),
                colorCool = data.getIntExtra(Constants.COLOR_COOLDOWN, 0);

        int prepSecs = data.getIntExtra(Constants.SECONDS_PREPARATION, 0),
                workSecs = data.getIntExtra(Constants.SECONDS_WORKOUT, 0),
                restSecs = data.getIntExtra(Constants.SECONDS_REST, 0),
                coolSecs = data.getIntExtra(Constants.SECONDS_COOLDOWN, 0),
                inc_workout = data.getIntExtra(Constants.SECONDS_DIFF_WORKOUT, 0),
                inc_rest = data.getIntExtra(Constants.SECONDS_DIFF_REST, 0),
                rounds = data.getIntExtra(Constants.ROUNDS, 0);

        // New intervals are numbered after the intervals already shown, so they are appended to
        // the end of the workout.
        int pos = mAdapter.getCount();
        String[] tickSounds = data.getStringArrayExtra("tick_sound");
        String[] startSounds = data.getStringArrayExtra("warn_start_sound");
        String[] endSounds = data.getStringArrayExtra("warn_end_sound");
        int warnSecsStart[] = data.getIntArrayExtra("warn_start_secs");
        int warnSecsEnd[] = data.getIntArrayExtra("warn_end_secs");

        // A part with zero or negative seconds is skipped, and pos only advances when a row is
        // actually inserted, so positions stay consecutive.
        if(prepSecs>0){
            DB.insertInterval(this, new Interval(0, trainingId, pos, data.getStringExtra(Constants.PREPARATION_DESC), prepSecs, colorPrep, difficultyPrep,
                    tickSounds!=null&&tickSounds.length>0?tickSounds[0]:Constants.getDefaultSoundForDifficulty(difficultyPrep), warnSecsStart!=null&&warnSecsStart.length>0?warnSecsStart[0]:0, startSounds!=null&&startSounds.length>0?startSounds[0]:Constants.WARN_START_DEFAULT, warnSecsEnd!=null&&warnSecsEnd.length>0?warnSecsEnd[0]:0, endSounds!=null&&endSounds.length>0?endSounds[0]:Constants.WARN_END_DEFAULT));
            pos++;
        }
        for(int i=0; i<rounds; i++){
            // Durations change by a fixed step per round: work 30 s with a step of 5 over 3 rounds
            // gives 30, 35 and 40 s. A negative step can bring later rounds to 0 or below, and
            // those rounds are skipped.
            int secsWorkout = workSecs+i*inc_workout;
            int secsRest = restSecs+i*inc_rest;
            if(secsWorkout>0){
                // The round number is added to the name, so the rows read like "<workout name> 1",
                // "<workout name> 2" and so on.
                DB.insertInterval(this, new Interval(0, trainingId, pos, data.getStringExtra(Constants.WORKOUT_DESC) + " "+(i+1), secsWorkout, colorWork, difficultyWork,
                        tickSounds!=null&&tickSounds.length>1?tickSounds[1]:Constants.getDefaultSoundForDifficulty(difficultyWork), warnSecsStart!=null&&warnSecsStart.length>1?warnSecsStart[1]:0, startSounds!=null&&startSounds.length>1?startSounds[1]:Constants.WARN_START_DEFAULT, warnSecsEnd!=null&&warnSecsEnd.length>1?warnSecsEnd[1]:0, endSounds!=null&&endSounds.length>1?endSounds[1]:Constants.WARN_END_DEFAULT));
                pos++;
            }
            if(secsRest>0){
                DB.insertInterval(this, new Interval(0, trainingId, pos, data.getStringExtra(Constants.REST_DESC) + " "+(i+1), secsRest, colorRest, difficultyRest,
                        tickSounds!=null&&tickSounds.length>2?tickSounds[2]:Constants.getDefaultSoundForDifficulty(difficultyRest), warnSecsStart!=null&&warnSecsStart.length>2?warnSecsStart[2]:0, startSounds!=null&&startSounds.length>2?startSounds[2]:Constants.WARN_START_DEFAULT, warnSecsEnd!=null&&warnSecsEnd.length>2?warnSecsEnd[2]:0, endSounds!=null&&endSounds.length>2?endSounds[2]:Constants.WARN_END_DEFAULT));
                pos++;
            }
        }
        if(coolSecs>0){
            DB.insertInterval(this, new Interval(0, trainingId, pos, data.getStringExtra(Constants.COOLDOWN_DESC), coolSecs, colorCool, difficultyCool,
                    tickSounds!=null&&tickSounds.length>3?tickSounds[3]:Constants.getDefaultSoundForDifficulty(difficultyCool), warnSecsStart!=null&&warnSecsStart.length>3?warnSecsStart[3]:0, startSounds!=null&&startSounds.length>3?startSounds[3]:Constants.WARN_START_DEFAULT, warnSecsEnd!=null&&warnSecsEnd.length>3?warnSecsEnd[3]:0, endSounds!=null&&endSounds.length>3?endSounds[3]:Constants.WARN_END_DEFAULT));
        }
    }

    /**
     * Turns the extras returned by the interval screen into an Interval. Its id is always -1, so
     * the caller has to set it for an update. An empty name becomes the default title, while a
     * missing name stays null.
     */
    private Interval getIntervalFromIntent(Intent data) {
        String name = data.getStringExtra("row_name");
        if("".equals(name)){
            name = getString(R.string.title_new_interval);
        }
        float difficuilty = data.getFloatExtra("difficulty", -1);
        int col = data.getIntExtra("color", -1);
        int time = data.getIntExtra("time_total", -1);
        String sndTick = data.getStringExtra("tick_sound"), sndWarnStart = data.getStringExtra("warn_start_sound"), sndWarnEnd = data.getStringExtra("warn_end_sound");
        int warnSecsStart = data.getIntExtra("warn_start_secs", 0);
        int warnSecsEnd = data.getIntExtra("warn_end_secs", 0);
        
        int position_ = data.getIntExtra("position_", -1);
        // With no position supplied, the interval goes after the last one in the adapter.
        if(position_==-1){
            position_ = mAdapter.getCount();
        }
        return new Interval(-1, trainingId, position_, name, time, col, difficuilty, sndTick, warnSecsStart, sndWarnStart, warnSecsEnd, sndWarnEnd);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent editInterval = new Intent(this, IntervalActivity.class);
        editInterval.putExtra(Constants.TRAINING_ID, trainingId);
        // The interval id lets the edit screen load the row; its result comes back under
        // CODE_EDIT_INTERVAL.
        editInterval.putExtra(Constants.INTERVAL_ID, mAdapter.getItem(position).getId());
        startActivityForResult(editInterval, CODE_EDIT_INTERVAL);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        int count = mAdapter.getCount();
        ArrayList<Interval> intervals = new ArrayList<>(count);
        float kcal = 0;
        // Positions are renumbered 0 to count-1 in adapter order, which includes any reordering
        // done by dragging in DynamicListView. The items are changed in place.
        for(int i=0; i<count; i++){
            Interval temp = mAdapter.getItem(i);
            temp.setPosition(i);
            intervals.add(temp);
            // kcal estimate from interval difficulty, user weight and duration in minutes
            kcal += temp.getDifficulty() * 3.5f * Prefs.getUserWeightFloat(this)/200f * (temp.getTotal()/60f);
        }
        // The new order is written only when rows were swapped, and the flag is cleared so the
        // next pause doesn't write it again.
        if(mListView.isSwapped()){
            DB.updateIntervals(this, intervals);
            mListView.setSwapped(false);
        }

        String title = ((EditText) findViewById(R.id.e_name)).getText().toString();

        DBTraining training = DB.getTraining(this.getApplication(), trainingId);
        if(training!=null){
            // The stored training is rebuilt with the edited name, the total from the last refresh
            // and the new kcal, while its web id, user, download flag and last-used value are
            // kept.
            DB.updateTraining(this, new DBTraining(trainingId, training.getWebId(), title, training.getUserId(), training.isDownloaded(),total, (int) kcal,training.getLastUsed()));
        }
        super.onPause();
    }

    @Override
    public void onDelete(long id) {
        showIntervalDeleteDialog(id);
    }

    private void showIntervalDeleteDialog(final long id) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.warning);
        d.setMessage(R.string.delete_interval);
        d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The row is deleted in the database and then the list is reloaded, so the total
                // and the interval count labels update as well.
                DB.deleteEntry(TrainingActivity.this, DB.TABLE_INTERVALS, id);
                refreshAdapter();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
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
        FlurryAgent.onEndSession(this);

        //lets save current position in list of intervals
        lastPositionInList = getListView().getFirstVisiblePosition();

        // The checked count is reset and the menu redrawn, so a returning screen starts with the
        // add actions.
        intervalsChecked = 0;
        invalidateOptionsMenu();
    }

    private void startDeleteView() {
        Log.d(Constants.tag, "multiple mod");
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

    }

    @Override
    public void onCheckboxClicked() {
        intervalsChecked = 0;
        for(Interval i: ((IntervalAdapter)getListView().getAdapter()).getIntervals()){
            if(i.isSelected()){
                intervalsChecked++;
            }
        }
        invalidateOptionsMenu();
    }

    private void showIntervalsDeleteDialog(final ArrayList<Long> ids) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.warning);
        d.setMessage(R.string.delete_interval);
        d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Each selected id is deleted one by one, then the selection count is cleared and
                // the list and menu are rebuilt.
                for(Long id: ids)
                    DB.deleteEntry(TrainingActivity.this, DB.TABLE_INTERVALS, id);
                intervalsChecked=0;
                refreshAdapter();
                invalidateOptionsMenu();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    private ArrayList<Long> getSelectedIntervals() {
        // Ids are collected in adapter order, so the first id is the topmost checked row;
        // showSoundChangeDialog relies on that.
        List<Interval> intervals = ((IntervalAdapter) getListView().getAdapter()).getIntervals();
        ArrayList<Long> ids = new ArrayList<>();
        for(Interval i: intervals){
            if(i.isSelected()){
                ids.add(i.getId());
            }
        }
        return ids;
    }

    private void showIntervalsCopyDialog(final ArrayList<Long> selectedIntervals) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.action_copy_intervals);
        View view = getLayoutInflater().inflate(R.layout.dialog_copy_intervals, null);
        d.setView(view);
        final EditText howManyEditText = (EditText) view.findViewById(R.id.e_howmany);
        final CheckBox atEnd = (CheckBox) view.findViewById(R.id.ch_at_end);

        d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                //how many?
                int howMany = 0;
                try {
                    howMany = Integer.parseInt(howManyEditText.getText().toString());
                } catch (Exception e) {
                }
                int intervalsLen = DB.getIntervals(TrainingActivity.this, trainingId).size();
                if (howMany > 0) {
                    ArrayList<Interval> intervals = new ArrayList<>();
                    // Copies are made in whole passes over the selection: with rows A and B
                    // selected and howMany 2 the result is A, B, A, B. Each copy is read fresh
                    // from the database, so every entry is its own object.
                    for (int x = 0; x < howMany; x++) {
                        for (Long id : selectedIntervals) {
                            Interval interval = DB.getInterval(TrainingActivity.this, trainingId, id);
                            // With "at end" checked, each copy gets a position past the current
                            // row count, one higher than the previous copy, so the copies follow
                            // the existing rows in order; otherwise they keep their stored
                            // positions.
                            if (atEnd.isChecked()) {
                                interval.setPosition(intervalsLen + 1);
                                intervalsLen++;
                            }
                            intervals.add(interval);
                        }
                    }
                    DB.insertIntervals(TrainingActivity.this, intervals, trainingId);
                }
                intervalsChecked = 0;
                refreshAdapter();
                invalidateOptionsMenu();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    private void showSoundChangeDialog(long firstIntervalId) {
        // The dialog is kept in a field because its custom sound pickers return through this
        // activity's onActivityResult, which passes the results on to it.
        Interval firstInterval = DB.getInterval(this, trainingId, firstIntervalId);
        soundsDialog = new SoundsDialog(this, firstInterval.getTick_sound(), firstInterval.getWarn_start_secs(), firstInterval.getWarn_start_sound(), firstInterval.getWarn_end_secs(), firstInterval.getWarn_end_sound());
        soundsDialog.showSoundsDialog(firstInterval.getDifficulty());
    }

    @Override
    public void onSoundsSelected(int warnStartSecs, int warnEndSecs, String tickSound, String warnStartSound, String warnEndSound) {
        ArrayList<Long> selectedIntervals = getSelectedIntervals();
        ArrayList<Interval> intervals = new ArrayList<>(selectedIntervals.size());

        if (selectedIntervals.size() > 0) {
            // All five sound settings from the dialog overwrite those of every selected interval,
            // and the changes are saved in one batch update.
            for (Long id : selectedIntervals) {
                Interval interval = DB.getInterval(TrainingActivity.this, trainingId, id);
                interval.setTick_sound(tickSound);
                interval.setWarn_start_secs(warnStartSecs);
                interval.setWarn_start_sound(warnStartSound);
                interval.setWarn_end_secs(warnEndSecs);
                interval.setWarn_end_sound(warnEndSound);

                intervals.add(interval);
            }
            DB.updateIntervals(TrainingActivity.this, intervals);
        }
    }

    private void checkAll() {
        // When all rows are selected, intervalsChecked and the menu are left as they are. Turning
        // the toggle off resets the count and redraws the menu, so the add actions come back.
        allChecked = !allChecked;
        if(allChecked){
            refreshList(true);
        } else {
            refreshList(false);
            intervalsChecked = 0;
            invalidateOptionsMenu();
        }
    }

    /**
     * A lighter rebuild than refreshAdapter: it reloads the rows and applies the select-all flag
     * but leaves the total and the labels alone. The parameter hides the static field of the same
     * name.
     */
    private void refreshList(boolean allChecked) {
        ArrayList<Interval> intervals = DB.getIntervals(TrainingActivity.this, trainingId);
        mListView.setIntervals(intervals);
        if(intervals!=null) {
            if (allChecked) {
                for (Interval i : intervals)
                    i.setIsSelected(true);
            }
        } else {
            intervals = new ArrayList<>();
        }

        mAdapter = new IntervalAdapter(this, R.layout.interval_list_item, intervals);

        mListView.setAdapter(mAdapter);
    }
}
