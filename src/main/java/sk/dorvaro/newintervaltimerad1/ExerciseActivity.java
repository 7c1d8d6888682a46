/*
 * Runs a timed interval training on screen. It loads a training and its intervals from the
 * database, then builds a sorted timeline of events in the background: interval starts, plus
 * one-time warning sounds keyed by elapsed second. A shared static CountDownTimer then steps
 * through that timeline, updating texts, dial knobs and the action bar colour and firing sounds,
 * speech and vibration. Progress lives in fields that go into the instance Bundle, so a recreated
 * screen resumes mid-training. onStart rebuilds the timeline, onPostExecute starts the timer, and
 * finishing stores a stat of workout and rest seconds before an ad or closing.
 */
package sk.dorvaro.newintervaltimerad1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import sk.dorvaro.newintervaltimerad1.comparators.TrainingComparators;
import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBStat;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Analytics;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Notif;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.helper.Utils;
import sk.dorvaro.newintervaltimerad1.objects.Award;
import sk.dorvaro.newintervaltimerad1.objects.CountDownInterval;
import sk.dorvaro.newintervaltimerad1.objects.Interval;
import sk.dorvaro.newintervaltimerad1.objects.Theme;
import sk.dorvaro.newintervaltimerad1.receivers.CallListener;
import sk.dorvaro.newintervaltimerad1.sounds.SoundManager;
import sk.dorvaro.newintervaltimerad1.views.RotaryKnobView;

public class ExerciseActivity extends Activity {
    //Database
    private static ArrayList<Interval> intervals;
    /**
     * Supplies the total seconds and kcal used for remaining time, the non-precise knob angles and
     * the stored stat.
     */
    private static DBTraining training;

    /**
     * Timeline sorted by second with at most one event per second; null until InitSoundsAsyncTask
     * publishes it, which nextInterval checks.
     */
    private ArrayList<CountDownInterval> countDownIntervals;

    //0 based!
    private int intervalPosition = 0;
    /**
     * Whole seconds counted by onTick; when it equals nextSecond the next timeline event is
     * applied.
     */
    private int secondsElapsed = 0;
    /**
     * Index into countDownIntervals of the last event reached; getNextSecond looks one past it.
     */
    private int countdownPosition = 0;
    /**
     * Second of the next timeline event, or -1 when none is left. It is 0 only before a fresh
     * start, which onPostExecute reads as "initialise from the first interval".
     */
    private int nextSecond = 0;
    /**
     * Split by the difficulty of the interval in effect at each step; finishTraining stores both
     * and scales kcal by their sum.
     */
    private int secondsWorkout = 0;
    private int secondsRest = 0;
    /**
     * -1 means the knobs were never set; setAngles skips any hand whose value is -1.
     */
    private int minutes = -1;
    private int seconds = -1;

    private long trainingID;
    private TextView intervalTimeTV;
    private TextView remainingTimeTV;
    /**
     * Seconds left in the current interval; shown as the interval time and used for the outer knob
     * and the spoken countdown.
     */
    private int remainingIntervalTime;
    /**
     * Seconds left in the whole training. onTick compares the rounded timer value with it to
     * detect a whole second, and pause, resume and skip restart the timer from it.
     */
    private int remainingTotal;
    private boolean isLandscape;
    private boolean isPreciseAnalog;

    /**
     * Attributes of the interval in effect; intervalSound is the soundMap key played on each
     * ordinary second.
     */
    private String intervalName;
    private int intervalColor;
    private float intervalDifficulty;
    private String intervalSound;
    public boolean isPaused = false;

    private static CountDownTimer countDownTimer;

    private View actionBarView;
    private boolean playSounds = true;
    private boolean ttsEnabled = true;
    private boolean vibrate = true;

    private Notification notification;
    /**
     * Vibration patterns read from preferences for ordinary seconds, interval changes and the end.
     */
    private long[] vibrateTick, vibrateNextRound, vibrateFinish;

    private SoundManager soundManager;
    /**
     * Maps a sound key (an index into sounds_raws, or otherwise a path) to its SoundManager id, or
     * to COUNTDOWN_INT for a spoken countdown.
     */
    private HashMap<String, Integer> soundMap;
    /**
     * Recycled before onStart obtains it again, so repeated starts do not hold several typed
     * arrays.
     */
    private TypedArray soundsRaws;
    private TextToSpeech tts;
    private CallListener myPhoneStateListener;
    /**
     * Static, so listen is only called when no registration is recorded across screens; onDestroy
     * clears it after unregistering.
     */
    private static boolean isListeningForCall = false;
    private TelephonyManager manager;

    /**
     * Static and saved in the Bundle, so the "next interval" text survives recreation and
     * rotation.
     */
    public static String nextIntervalName = "";

    private RotaryKnobView jogViewInner;
    private RotaryKnobView jogViewOuter;

    private Theme theme;
    /**
     * Snapshot of the pause-on-call preference; call() and onDestroy act only when it was on at
     * creation.
     */
    private boolean shouldListenForCall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any theme value other than "Light" uses the dark style; setTheme must come before
        // setContentView so the views are inflated with it.
        if (!"Light".equals(Prefs.getTheme(this))) {
            setTheme(R.style.AppThemeDark);
        }

        theme = Theme.getTheme(this);

        Configuration config = getResources().getConfiguration();
        //portrait
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(theme.excerciseActivityLayout);
            isLandscape = false;
        } else {
            setContentView(theme.excerciseActivityLayoutLand);
            isLandscape = true;
        }

        if (savedInstanceState != null) {
            trainingID = savedInstanceState.getLong(Constants.TRAINING_ID, -1);
            intervalPosition = savedInstanceState.getInt(Constants.INTERVAL_ID, 0);
            // Defaults to -1 so that onStart recomputes it from the training when no value was
            // saved.
            remainingTotal = savedInstanceState.getInt(Constants.REMAINING, -1);
            //0 based!
            intervalPosition = savedInstanceState.getInt(Constants.INTERVAL_POSITION, 0);
            secondsElapsed = savedInstanceState.getInt(Constants.SECONDS_ELAPSED, 0);
            remainingIntervalTime = savedInstanceState.getInt(Constants.REMAINING_INTERVAL_TIME, 0);
            countdownPosition = savedInstanceState.getInt(Constants.COUNTDOWN_POSITION, 0);
            nextSecond = savedInstanceState.getInt(Constants.NEXT_SECOND, 0);
            secondsWorkout = savedInstanceState.getInt(Constants.SECONDS_WORKOUT, 0);
            secondsRest = savedInstanceState.getInt(Constants.SECONDS_REST, 0);
            intervalSound = savedInstanceState.getString(Constants.INTERVAL_SOUND, "0");
            intervalName = savedInstanceState.getString(Constants.INTERVAL_NAME, getString(R.string.workout));
            intervalColor = savedInstanceState.getInt(Constants.INTERVAL_COLOR, R.color.actionbar);
            intervalDifficulty = savedInstanceState.getFloat(Constants.DIFFICULTY, 0);
            isPaused = savedInstanceState.getBoolean(Constants.IS_PAUSED);
            // Only some layouts have the next-interval view, so it is looked up before use.
            if (findViewById(R.id.t_next_interval) != null) {
                ((TextView) findViewById(R.id.t_next_interval)).setText(savedInstanceState.getString(Constants.NEXT_INTERVALNAME));
                nextIntervalName = savedInstanceState.getString(Constants.NEXT_INTERVALNAME);
            }
        } else if (getIntent() != null) {
            trainingID = getIntent().getLongExtra(Constants.TRAINING_ID, -1);
        } else {
            // With neither a Bundle nor an intent there is no training id to load.
            finish();
        }

        // The engine initialises asynchronously; onInitListener drops it on failure, and talkToMe
        // checks for null before speaking.
        this.tts = new TextToSpeech(this, onInitListener);

        if (Prefs.isScreenAlwaysOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        shouldListenForCall = Prefs.isPauseOnCallEnabled(this);
        if (shouldListenForCall) {
            myPhoneStateListener = new CallListener(ExerciseActivity.this);
            manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // A listener already recorded by the static flag is not registered a second time.
            if (!isListeningForCall) {
                manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                isListeningForCall = true;
            }
        }

        if (!Prefs.isNextIntervalVisible(this) && findViewById(R.id.t_next_interval) != null) {
            findViewById(R.id.t_next_interval).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A timer still running from before (left running, or from a destroyed screen) is stopped
        // while the timeline and sounds below are rebuilt; onPostExecute starts it again.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        Analytics.sendScreenView(this, "exercise");

        // Both are loaded fresh here because they are static and not kept in the Bundle.
        training = DB.getTraining(ExerciseActivity.this, trainingID);
        intervals = DB.getIntervals(ExerciseActivity.this, trainingID);
        ((TextView) findViewById(R.id.t_total_intervals)).setText(intervals.size() + "");

        actionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
        intervalTimeTV = (TextView) findViewById(R.id.t_interval_time);
        remainingTimeTV = (TextView) findViewById(R.id.t_remaining_time);

        // Only -1 when restored without a saved value; a fresh start is set up later by
        // initCountDownValues.
        if (remainingTotal == -1) {
            remainingTotal = training.getTotal();
            remainingTimeTV.setText(getString(R.string.remaining, Utils.formatTime(remainingTotal)));
        }

        // A new SoundManager each start gets the fixed finish, next-round and silence sounds
        // first; the background task numbers further sounds from 3.
        soundManager = new SoundManager();
        soundManager.initSounds(this);

        int finishId = R.raw.training_finished;
        try {
            // The preference indexes FINISH_SOUNDS; an out-of-range or failing lookup is logged
            // and the default training_finished sound is kept.
            finishId = SoundManager.FINISH_SOUNDS[Prefs.getFinishSoundId(this)];
        } catch (Exception ex) {
            Log.e(Constants.tag, "unable to determine finish sound id! ", ex);
        }
        soundManager.addSound(Constants.SOUND_FINISHED_ID, finishId);
        soundManager.addSound(Constants.SOUND_NEXT_ROUND_ID, R.raw.train_crossing);
        soundManager.addSound(Constants.SOUND_SILENCE, R.raw.___);

        soundMap = new HashMap<>();

        if (soundsRaws != null) soundsRaws.recycle();
        soundsRaws = getResources().obtainTypedArray(R.array.sounds_raws);

        // The loading indicator stays visible until onPostExecute hides it.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.t_progress).setVisibility(View.VISIBLE);

        // The timeline is built off the UI thread while the buttons, knobs and info below are set
        // up.
        new InitSoundsAsyncTask().execute();

        initButtons();
        initSoundsAndVibrations();
        initKnobs(theme);
        initInfo();
        initInterstitial();
        // Removes the notification that onStop posts when the screen is left.
        Notif.clearNotification(this);
    }

    private void initSoundsAndVibrations() {
        // Each flag is mirrored on its toggle. toggleListener is already attached by initButtons,
        // so a change here fires it, which only stores the same value again.
        playSounds = Prefs.isSoundAllowed(this);
        ((ToggleButton) findViewById(R.id.switch_sounds)).setChecked(playSounds);

        ttsEnabled = Prefs.isTextToSpeechEnabled(this);
        ((ToggleButton) findViewById(R.id.switch_tts)).setChecked(ttsEnabled);

        vibrate = Prefs.isVibrateEnabled(this);
        ((ToggleButton) findViewById(R.id.switch_vibration)).setChecked(vibrate);

        // A single Notification is reused by vibrate(), which swaps in the pattern each time.
        notification = new Notification();

        vibrateTick = Prefs.getPatternAsLongArray(this, Prefs.VIBRATE_TICK);
        vibrateNextRound = Prefs.getPatternAsLongArray(this, Prefs.VIBRATE_NEXT_ROUND);
        vibrateFinish = Prefs.getPatternAsLongArray(this, Prefs.VIBRATE_FINISH);
    }

    private void initButtons() {
        findViewById(R.id.b_fast_forward).setOnClickListener(buttonClickListener);
        // A short tap only shows a hint (see buttonClickListener); a long press actually skips.
        findViewById(R.id.b_fast_forward).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                nextInterval();
                return true;
            }
        });

        findViewById(R.id.b_stop).setOnClickListener(buttonClickListener);
        findViewById(R.id.b_pause).setOnClickListener(buttonClickListener);
        findViewById(R.id.b_play).setOnClickListener(buttonClickListener);

        ((ToggleButton) findViewById(R.id.switch_sounds)).setOnCheckedChangeListener(toggleListener);
        ((ToggleButton) findViewById(R.id.switch_tts)).setOnCheckedChangeListener(toggleListener);
        ((ToggleButton) findViewById(R.id.switch_vibration)).setOnCheckedChangeListener(toggleListener);

        // A screen restored while paused must show play, not pause.
        if (isPaused) {
            findViewById(R.id.b_play).setVisibility(View.VISIBLE);
            findViewById(R.id.b_pause).setVisibility(View.GONE);
        } else {
            findViewById(R.id.b_play).setVisibility(View.GONE);
            findViewById(R.id.b_pause).setVisibility(View.VISIBLE);
        }
    }

    private void nextInterval() {
        // Jumps to the next event that starts a new interval, passing over one-time warning
        // sounds. When no such event is left, or the timeline is still loading, nothing changes.
        if (countDownIntervals == null) return;
        for (int i = countdownPosition+1; i < countDownIntervals.size(); i++) {
            CountDownInterval interval = countDownIntervals.get(i);
            if (interval.isOneTimeTickSound()) continue;
            if (interval.getSecond() != -1) {
                if (countDownTimer != null) countDownTimer.cancel();
                // Example: the next start event is at second 30 and the training is 120 s.
                // secondsElapsed becomes 29, nextSecond 30, position i-1, and the timer restarts
                // from 91 s. Its first tick rounds to 91 and does nothing. About half a second
                // later it rounds to 90, onTick counts second 30, and the event at index i is
                // applied. That also resets remainingIntervalTime.
                secondsElapsed = interval.getSecond() - 1;
                nextSecond = interval.getSecond();
                countdownPosition = i - 1;
                remainingTotal = training.getTotal() - secondsElapsed;
                startCountDownTimer(remainingTotal);
            }
            // Only the first non-warning event is considered; if its second is -1 the skip does
            // nothing.
            break;
        }
    }

    /**
     * Toggles between paused and running based on isPaused. A resume restarts the timer from the
     * whole seconds in remainingTotal.
     */
    private void pause() {
        if (countDownTimer != null) {
            if (!isPaused) {
                //pause
                countDownTimer.cancel();
                findViewById(R.id.b_pause).setVisibility(View.GONE);
                findViewById(R.id.b_play).setVisibility(View.VISIBLE);
                isPaused = true;
            } else {
                //play
                startCountDownTimer(remainingTotal);
                findViewById(R.id.b_pause).setVisibility(View.VISIBLE);
                findViewById(R.id.b_play).setVisibility(View.GONE);
                isPaused = false;
            }
        } else {
            // no timer yet: start it, then pause it right away
            startCountDownTimer(remainingTotal);
            pause();
        }
    }

    /**
     * Registers the sound for a key once and returns the next free id. A key that parses as an int
     * is an index into sounds_raws; a non-numeric key makes parseInt throw, and the catch
     * registers it with SoundManager as a path. Example: soundID 3 and new key "5" for a sample
     * register id 3 and return 4; the same key again returns 3 unchanged.
     */
    private int addSoundToSoundMap(int soundID, String soundID_path) {
        int nextSoundID = soundID;
        try {
            int index = Integer.parseInt(soundID_path);
            CharSequence textId = soundsRaws.getText(index);
            // This entry is not a sample. It maps to the COUNTDOWN_INT marker, which onTick reads as
            // "speak the countdown", and it uses up no sound id.
            if (Constants.COUNTDOWN_IDENTIFIER.equals(textId)) {
                if (!soundMap.containsKey(soundID_path))
                    soundMap.put(soundID_path, Constants.COUNTDOWN_INT);
            } else {
                if (!soundMap.containsKey(soundID_path)) {
                    // Falls back to R.raw.tick when the array entry holds no resource.
                    soundManager.addSound(soundID, soundsRaws.getResourceId(index, R.raw.tick));
                    soundMap.put(soundID_path, soundID);
                    ++nextSoundID;
                }
            }
        } catch (Exception ex) {
            if (!soundMap.containsKey(soundID_path)) {
                soundManager.addSound(soundID, soundID_path);
                soundMap.put(soundID_path, soundID);
                ++nextSoundID;
            }
        }
        return nextSoundID;
    }

    private void showEndOfTrainingDialog() {
        // Stops further ticks so nothing plays or counts behind the dialog.
        if (countDownTimer != null) countDownTimer.cancel();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.congratulations);

        if (Prefs.isUnlockedViaPromo(this))
            builder.setMessage(R.string.finish_text);
        else
            builder.setMessage(R.string.finish_text_ad);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialog,
                    int which) {
                dialog.dismiss();
                finishTraining();

                //show Ad
                if (!Award.isAwarded(ExerciseActivity.this)) {
                    displayInterstitial();
                }
            }
        }).setCancelable(false);


        Dialog dialog = builder.create();
        // No dialog is shown on a screen that is already closing.
        if (!isFinishing()) dialog.show();
    }

    /**
     * Confirms a manual stop; the timer keeps running while the dialog is open. OK stores the
     * seconds done so far, just like the end dialog.
     */
    private void showStopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.sure);
        builder.setMessage(R.string.training_end);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishTraining();

                if (!Award.isAwarded(ExerciseActivity.this)) {
                    displayInterstitial();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        if (!isFinishing()) dialog.show();
    }

    private void initCountDownValues() {
        // An empty or missing training has nothing to run, so it ends straight away.
        if (intervals == null || intervals.size() == 0 || training == null) {
            showEndOfTrainingDialog();
        } else {
            remainingIntervalTime = intervals.get(0).getTotal();
            remainingTotal = training.getTotal();

            // Event 0 is the first interval's start at second 0, because warnings at or before
            // second 0 are never added. So nextSecond becomes the second of event 1.
            countdownPosition = 0;
            intervalPosition = 0;
            nextSecond = getNextSecond();
            intervalSound = countDownIntervals.get(0).getSound();
            intervalName = countDownIntervals.get(0).getName();
            intervalColor = countDownIntervals.get(0).getColor();
            intervalDifficulty = countDownIntervals.get(0).getDifficulty();
            if (intervals.size() > 1) {
                nextIntervalName = intervals.get(1).getName();
                ((TextView) findViewById(R.id.t_next_interval)).setText(getString(R.string.next_interval) + " " + nextIntervalName);
            } else {
                ((TextView) findViewById(R.id.t_next_interval)).setText(getString(R.string.next_interval) + " " + getString(R.string.finish_text));
            }

            // Announces the first interval by speech or the next-round sound.
            talkToMe(intervalName);
        }
    }

    /**
     * Replaces any running timer with one counting total seconds and ticking every 250 ms. The
     * timer is static, so only one runs across screens.
     */
    private void startCountDownTimer(int total) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        setUpTextViews();

        countDownTimer = new CountDownTimer(total * 1000, 250) {
            @Override
            public void onTick(long millis) {
                // Example: with remainingTotal 120, millis 119760 rounds to 120 and nothing
                // happens; 119240 rounds to 119, so one step runs. Each step counts a second,
                // handles events or the regular sound, then lowers the interval time.
                int secsRemaining = Math.round((float) millis / 1000.0f);

                // callback get called every 250 ms, but we want an actual onTick at every second
                if (secsRemaining != remainingTotal) {
                    ++secondsElapsed;
                    remainingTotal = secsRemaining;
                    // The second that just passed goes to the rest count when difficulty is below 3.5, and to the
                    // workout count otherwise, by the interval it belonged to. Both counts feed the stats in finishTraining.
                    if (intervalDifficulty < Constants.REST_DIFFICULTY_LIMIT) {
                        ++secondsRest;
                    } else {
                        ++secondsWorkout;
                    }

                    remainingTimeTV.setText(getString(R.string.remaining, Utils.formatTime(remainingTotal)));
                    if (secondsElapsed != 0) {
                        // Once nextSecond is -1 this never matches again, since secondsElapsed is
                        // positive here, so the list is not read past its end.
                        if (secondsElapsed == nextSecond) {
                            ++countdownPosition;
                            final CountDownInterval interval = countDownIntervals.get(countdownPosition);
                            nextSecond = getNextSecond();
                            // A non-warning event starts the next interval, so all
                            // current-interval state moves to it.
                            if (!interval.isOneTimeTickSound()) {
                                intervalSound = interval.getSound();
                                intervalName = interval.getName();
                                intervalColor = interval.getColor();
                                intervalDifficulty = interval.getDifficulty();
                                changeTitle(intervalName, intervalColor);

                                intervalPosition++;
                                // One is added because the same step decrements it below. Example:
                                // a 45 s interval stores 46, and 45 is shown.
                                remainingIntervalTime = intervals.get(intervalPosition).getTotal() + 1;
                                ((TextView) findViewById(R.id.t_actual_interval)).setText((intervalPosition + 1) + "");
                                // start next round sound
                                talkToMe(interval.getName());
                                // The last interval shows the finish text in place of a next name.
                                if (intervals.size() > intervalPosition + 1) {
                                    nextIntervalName = intervals.get(intervalPosition + 1).getName();
                                    ((TextView) findViewById(R.id.t_next_interval)).setText(getString(R.string.next_interval) + " " + nextIntervalName);
                                } else {
                                    ((TextView) findViewById(R.id.t_next_interval)).setText(getString(R.string.next_interval) + " " + getString(R.string.finish_text));
                                }
                            } else {
                                //only tts or wav sounds
                                try {
                                    // A warning event plays its own sound without changing the
                                    // current interval. A key missing from soundMap unboxes null
                                    // and throws, and the catch keeps it silent.
                                    int soundID = soundMap.get(interval.getSound());
                                    if (soundID == Constants.COUNTDOWN_INT) {
                                        // COUNTDOWN_INT marks a spoken countdown. One is subtracted to
                                        // match the value shown after this step's decrement.
                                        talkToMe((remainingIntervalTime - 1) + "");
                                    } else {
                                        playSound(soundID);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            //play regular sound each second
                            try {
                                // An ordinary second plays the current interval's tick sound or
                                // speaks the countdown, and only these seconds vibrate the tick
                                // pattern.
                                int soundID = soundMap.get(intervalSound);
                                if (soundID == Constants.COUNTDOWN_INT) {
                                    talkToMe((remainingIntervalTime - 1) + "");
                                } else {
                                    playSound(soundID);
                                }
                            } catch (Exception e) {
                            }
                            vibrate(vibrateTick);
                        }
                    }
                    --remainingIntervalTime;
                    updateTime(remainingIntervalTime);
                    intervalTimeTV.setText(Utils.formatTime(remainingIntervalTime));
                }
            }

            @Override
            public void onFinish() {
                // Runs when the timer reaches zero. It shows 0:00, plays the finish sound and
                // pattern, then asks to close through the end dialog.
                intervalTimeTV.setText(Utils.formatTime(0));
                playSound(Constants.SOUND_FINISHED_ID);
                vibrate(vibrateFinish);
                showEndOfTrainingDialog();
            }
        }.start();
    }

    /**
     * With sounds off, the silence sample plays in place of the requested one.
     */
    private void playSound(Integer identifier) {
        if (playSounds) {
            if (soundManager != null) {
                soundManager.playSound(identifier);
            }
        } else if (soundManager != null) {
            soundManager.playSound(Constants.SOUND_SILENCE);
        }
    }

    /**
     * Redraws all current-state texts and the action bar from the fields; called before every
     * timer start and after loading.
     */
    private void setUpTextViews() {
        // interval total time
        intervalTimeTV.setText(Utils.formatTime(remainingIntervalTime));

        // interval number
        ((TextView) findViewById(R.id.t_actual_interval)).setText((intervalPosition + 1) + "");

        //change color and title
        changeTitle(intervalName, intervalColor);

        // remaining time
        remainingTimeTV.setText(getString(R.string.remaining, Utils.formatTime(remainingTotal)));
    }

    /**
     * Speech runs only if TTS is on, the engine is ready and nothing is being spoken; an utterance
     * still speaking makes this one be dropped, not queued. The next-round vibration follows in
     * every case.
     */
    private void talkToMe(String name) {
        if (ttsEnabled) {
            if (tts != null && !tts.isSpeaking()) {
                tts.speak(name, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            if (playSounds) {
                playSound(Constants.SOUND_NEXT_ROUND_ID);
            }
        }
        vibrate(vibrateNextRound);
    }

    private void changeTitle(String name, int color) {
        // color is an index into COLORS_DIFFICULTY, used both for the action bar background and
        // for the custom title view.
        int colorID = Constants.COLORS_DIFFICULTY[color];
        int resolvedColor = getResources().getColor(colorID);

        getActionBar().setBackgroundDrawable(new ColorDrawable(resolvedColor));
        actionBarView.setBackgroundResource(colorID);
        ((TextView) actionBarView.findViewById(R.id.t_title)).setText(name);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(actionBarView);
    }

    /**
     * Returns the second of the event after countdownPosition. Past the end, or before the
     * timeline exists, the lookup throws and -1 is returned.
     */
    private int getNextSecond() {
        try {
            return countDownIntervals.get(countdownPosition + 1).getSecond();
        } catch (Exception ex) {
            return -1;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves every progress field so onCreate can resume. The static training and intervals are
        // reloaded in onStart instead.
        super.onSaveInstanceState(outState);
        outState.putLong(Constants.TRAINING_ID, trainingID);
        outState.putInt(Constants.INTERVAL_ID, intervalPosition);
        outState.putInt(Constants.REMAINING, remainingTotal);
        //0 based!
        outState.putInt(Constants.INTERVAL_POSITION, intervalPosition);
        outState.putInt(Constants.SECONDS_ELAPSED, secondsElapsed);
        outState.putInt(Constants.REMAINING_INTERVAL_TIME, remainingIntervalTime);
        outState.putInt(Constants.COUNTDOWN_POSITION, countdownPosition);
        outState.putInt(Constants.NEXT_SECOND, nextSecond);
        outState.putInt(Constants.SECONDS_WORKOUT, secondsWorkout);
        outState.putInt(Constants.SECONDS_REST, secondsRest);
        outState.putString(Constants.INTERVAL_SOUND, intervalSound);
        outState.putString(Constants.INTERVAL_NAME, intervalName);
        outState.putInt(Constants.INTERVAL_COLOR, intervalColor);
        outState.putFloat(Constants.DIFFICULTY, intervalDifficulty);
        outState.putBoolean(Constants.IS_PAUSED, isPaused);
        if (findViewById(R.id.t_next_interval) != null) {
            outState.putString(Constants.NEXT_INTERVALNAME, nextIntervalName);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Posted while the screen is away; onStart and onDestroy clear it.
        Notif.showPersistentNofitication(this);
        // Forcing isPaused to false makes pause() always pause here, even if the training was
        // already paused. A finishing screen has no run left to pause.
        if (Prefs.isPauseOnLeaveEnabled(this) && !isFinishing()) {
            isPaused = false;
            pause();
        }

        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine; a later screen creates its own in onCreate.
        if (this.tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        Notif.clearNotification(this);

        // The timer is static: a screen destroyed while its training runs stops it, so it does
        // not tick on a dead screen; a restored screen starts its own.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Unregisters only what this flow registered and resets the static flag for the next
        // screen.
        if (shouldListenForCall && isListeningForCall) {
            manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            isListeningForCall = false;
        }

        super.onDestroy();
    }

    /**
     * Reloads the training if the static one is gone, then stores a stat with kcal scaled by the
     * share of the training done. Example: 300 kcal over 600 s, with 150 workout and 150 rest
     * seconds, gives 300 × 300/600 = 150 kcal. It then stops the timer and TTS.
     */
    private void finishTraining() {
        if (training == null) {
            training = DB.getTraining(this, trainingID);
        }
        if (training != null) {
            float kcal = training.getKcal() * ((float) (secondsWorkout + secondsRest) / (float) training.getTotal());
            DBStat stat = new DBStat(0, training.getName(), System.currentTimeMillis(), secondsWorkout, secondsRest, secondsWorkout + secondsRest, (int) kcal);
            DB.insertStat(this, stat);
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (this.tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    // handling special keys
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            // stop training on back button
            case KeyEvent.KEYCODE_BACK:
                result = true;
                showStopDialog();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            // On failure the engine is dropped, so talkToMe skips speech from then on.
            if (status != TextToSpeech.SUCCESS) {
                tts = null;
                Log.w(Constants.tag, "Failed to initialize TTS engine.");
            }
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.b_fast_forward:
                    Toast.makeText(ExerciseActivity.this, R.string.long_click_next_round, Toast.LENGTH_LONG).show();
                    break;
                // Play and pause both go to pause(), which decides by isPaused.
                case R.id.b_play:
                    pause();
                    break;
                case R.id.b_pause:
                    pause();
                    break;
                case R.id.b_stop:
                    showStopDialog();
                    break;
            }
        }
    };

    /**
     * Posts the reused notification with only a vibration pattern under the app_name id, so each
     * call replaces the previous one.
     */
    private void vibrate(long[] how) {
        if (vibrate) {
            notification.vibrate = how;
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(R.string.app_name, notification);
        }
    }

    /**
     * Each toggle stores its preference and takes effect at once; the next tick reads the new
     * flag.
     */
    CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.switch_sounds:
                    Prefs.setSoundAllowed(ExerciseActivity.this, isChecked);
                    playSounds = isChecked;
                    break;
                case R.id.switch_tts:
                    Prefs.setTextToSpeechEnabled(ExerciseActivity.this, isChecked);
                    ttsEnabled = isChecked;
                    break;
                case R.id.switch_vibration:
                    Prefs.setVibrateAllowed(ExerciseActivity.this, isChecked);
                    vibrate = isChecked;
                    break;
            }
        }
    };

    private void initKnobs(Theme theme) {
        // knob
        isPreciseAnalog = Prefs.isPreciseAnalogEnabled(this);

        jogViewInner = (RotaryKnobView) findViewById(R.id.jogViewInner);
        jogViewInner.setImageResource(theme.minutesHandBackground);
        jogViewInner.setColors(this, theme.minutesProgressColor, theme.minutesInnerColor, theme.minutesBackCircleColor);
        jogViewInner.setLocked(true);

        jogViewOuter = (RotaryKnobView) findViewById(R.id.jogViewOuter);
        jogViewOuter.setImageResource(theme.secondsHandBackground);
        jogViewOuter.setColors(this, theme.secondsProgressColor, theme.secondsInnerColor, theme.secondsBackCircleColor);
        jogViewOuter.setLocked(true);

        ImageView smallDialForeground = (ImageView)findViewById(R.id.dialSmall);
        if (smallDialForeground != null) {
            smallDialForeground.setImageResource(theme.smallDialForeground);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) smallDialForeground.getLayoutParams();

            Resources r = getResources();
            // The theme gives the margin in dp; it is converted to pixels for the current display
            // before being applied to all four sides.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, theme.foregroundMarginDp, r.getDisplayMetrics());

            params.setMargins(px, px, px, px);
        }

        ImageView bigDialBackground = (ImageView)findViewById(R.id.dialBackground);
        if (bigDialBackground != null) {
            bigDialBackground.setImageResource(theme.bigDialBackround);
        }

        // Example: 125 s left in the interval gives minutes 2 and seconds 5.
        minutes = remainingIntervalTime / 60;
        seconds = remainingIntervalTime % 60;
        setAngles();
    }

    private void initInfo() {
        if (findViewById(R.id.i_watch_info) != null) {
            final Theme theme = Theme.getTheme(this);
            if (theme.hasCopyright) {
                findViewById(R.id.i_watch_info).setVisibility(View.VISIBLE);
                findViewById(R.id.i_watch_info).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.showWatchInfoDialog(ExerciseActivity.this, theme, isLandscape);
                    }
                });
            } else {
                findViewById(R.id.i_watch_info).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Splits the seconds left in the interval into minutes and seconds for the hands, e.g. 75
     * gives 1 and 15.
     */
    private void updateTime(int secondsToGo) {
        minutes = secondsToGo / 60;
        seconds = secondsToGo % 60;
        setAngles();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (theme == null) {
            theme = Theme.getTheme(this);
        }

        // Any other orientation keeps the current layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(theme.excerciseActivityLayoutLand);
            isLandscape = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(theme.excerciseActivityLayout);
            isLandscape = false;
        }

        intervalTimeTV = (TextView) findViewById(R.id.t_interval_time);
        remainingTimeTV = (TextView) findViewById(R.id.t_remaining_time);

        ((TextView) findViewById(R.id.t_total_intervals)).setText(intervals.size() + "");
        ((TextView) findViewById(R.id.t_actual_interval)).setText((intervalPosition + 1) + "");
        ((TextView) findViewById(R.id.t_interval_time)).setText(Utils.formatTime(remainingIntervalTime));
        ((TextView) findViewById(R.id.t_remaining_time)).setText(getString(R.string.remaining, Utils.formatTime(remainingTotal)));
        ((TextView) findViewById(R.id.t_next_interval)).setText(getString(R.string.next_interval) + " " + nextIntervalName);
        if (!Prefs.isNextIntervalVisible(this)) {
            findViewById(R.id.t_next_interval).setVisibility(View.GONE);
        }

        // The loading indicator is hidden here whatever the state of the background task.
        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.t_progress).setVisibility(View.GONE);

        initButtons();
        initSoundsAndVibrations();
        initKnobs(theme);
        initInfo();
    }

    /**
     * Builds the event timeline. second holds each interval's start second, summed from the
     * interval totals. Example: A lasts 60 s with warn_end 3, and B lasts 30 s with warn_start 5.
     * The events are A at 0, A's end warning at 57, B's start warning at 55 and B at 60. After
     * sorting they run 0, 55, 57, 60.
     */
    private class InitSoundsAsyncTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... objects) {
            int second = 0;
            String lastIntervalName = "";
            int lastIntervalColor = R.color.difficulty_0;
            float lastDifficulty = 1.5f;
            int soundID = 3;

            // Built in a local list and published whole at the end, so the UI thread never reads
            // a half-built timeline.
            ArrayList<CountDownInterval> countDownIntervals = new ArrayList<>();
            for (Interval interval : intervals) {
                if (interval.getWarn_start_secs() > 0) {
                    int when = second - interval.getWarn_start_secs();
                    // A start warning at or before second 0 has no earlier interval to play
                    // during, so it is skipped.
                    if (when > 0) {
                        // The warning plays during the previous interval, so it carries that
                        // interval's name, colour and difficulty.
                        countDownIntervals.add(new CountDownInterval(when, lastIntervalName, interval.getWarn_start_sound(), lastIntervalColor, lastDifficulty, true));
                        soundID = addSoundToSoundMap(soundID, interval.getWarn_start_sound());
                    }
                }
                countDownIntervals.add(new CountDownInterval(second, interval.getName(), interval.getTick_sound(), interval.getColor(), interval.getDifficulty(), false));
                soundID = addSoundToSoundMap(soundID, interval.getTick_sound());
                if (interval.getWarn_end_secs() > 0) {
                    int when = interval.getTotal() + second - interval.getWarn_end_secs();
                    // An end warning as long as the whole interval would land on its own start, so
                    // it is dropped.
                    if (when != second) {
                        countDownIntervals.add(new CountDownInterval(when, interval.getName(), interval.getWarn_end_sound(), interval.getColor(), interval.getDifficulty(), true));
                        soundID = addSoundToSoundMap(soundID, interval.getWarn_end_sound());
                    }
                }

                lastIntervalName = interval.getName();
                lastDifficulty = interval.getDifficulty();
                lastIntervalColor = interval.getColor();

                second += interval.getTotal();
            }

            // Collections.sort is stable, so among events on the same second the one added first
            // stays after the filter below.
            Collections.sort(countDownIntervals, new TrainingComparators.BySecondAsc());

            int lastSecond = -1;
            ArrayList<CountDownInterval> filteredIntervals = new ArrayList<>();
            for (CountDownInterval interval : countDownIntervals) {
                if (lastSecond != interval.getSecond()) {
                    filteredIntervals.add(interval);
                }
                lastSecond = interval.getSecond();
            }
            ExerciseActivity.this.countDownIntervals = filteredIntervals;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            findViewById(R.id.t_progress).setVisibility(View.GONE);
            if (nextSecond == 0) {
                initCountDownValues();
            }

            setUpTextViews();
            // onStart and onDestroy clear the static timer, so only a timer started meanwhile (a
            // skip or play during loading) keeps a second one from being started here.
            if (!isPaused && countDownTimer == null) {
                startCountDownTimer(remainingTotal);
            }
        }
    }

    /**
     * Called by the call listener. An ongoing call forces a pause and an ended call forces a
     * resume, by setting isPaused to the opposite before pause() toggles it.
     */
    public void call(boolean ongoing) {
        if (shouldListenForCall) {
            if (ongoing) {
                isPaused = false;
                pause();
            } else {
                isPaused = true;
                pause();
            }
        }
    }

   /**
    * Turns minutes and seconds into hand angles with Utils.getAngle(value, range). Precise mode
    * uses a 60 range; otherwise the inner hand shows remainingTotal of the training total and the
    * outer one remainingIntervalTime of the interval total.
    */
   private void setAngles() {
       if (minutes != -1) {
           if (isPreciseAnalog) {
               jogViewInner.setAngle(Utils.getAngle(minutes, 60));
           } else {
               jogViewInner.setAngle(Utils.getAngle(remainingTotal, training.getTotal()));
           }
           jogViewInner.invalidate();
        }
       if (seconds != -1) {
        if (isPreciseAnalog) {
            jogViewOuter.setAngle(Utils.getAngle(seconds, 60));
        } else {
            jogViewOuter.setAngle(Utils.getAngle(remainingIntervalTime, intervals.get(intervalPosition).getTotal()));
        }
        jogViewOuter.invalidate();
    }
    }

    /* INTERSTITIALS START */
    private InterstitialAd interstitial;

    /**
     * Only screens not unlocked by promo create and load an ad. It loads here so it can be ready
     * when the training ends.
     */
    public void initInterstitial() {
        if (!Prefs.isUnlockedViaPromo(this)) {
            // The ad object belongs to this screen, so it never holds a finished one.
            if (interstitial == null) {
                interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId("/0000000000/ad_unit_placeholder");
            }

            loadInterstitialWithRequest();
        }
    }

    /**
     * A closed ad or a load failure closes the screen; if no ad is loaded it closes at once.
     */
    public void displayInterstitial() {
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.setAdListener(new AdListener() {
                public void onAdClosed() {
                    super.onAdClosed();
                    ExerciseActivity.this.finish();
                }

                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    ExerciseActivity.this.finish();
                }
            });

            interstitial.show();
        } else {
            this.finish();
        }
    }

    /**
     * Requires interstitial to exist, which initInterstitial ensures; the emulator is registered
     * as a test device.
     */
    private void loadInterstitialWithRequest() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        interstitial.loadAd(adRequest);
    }
    /* INTERSTITIALS STOP */
}
