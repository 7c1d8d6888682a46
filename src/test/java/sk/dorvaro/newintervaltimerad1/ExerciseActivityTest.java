/*
 * Robolectric tests that run ExerciseActivity through whole trainings and check what the screen,
 * sounds, speech, vibration, notifications and database show at each second. Each test stores a
 * training with training() and iv(), opens it with start() or restore(), and moves time forward on
 * the main looper with idle(). Results are read back through views, the SoundManager pool (via
 * reflection), the last TextToSpeech instance, NotificationManager shadows, and the DB's stats and
 * awards. The activity's static timer and call-listener flag are cleared around every test, so
 * each run starts with no timer left from another.
 */
package sk.dorvaro.newintervaltimerad1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.dorvaro.newintervaltimerad1.db.DB;
import sk.dorvaro.newintervaltimerad1.db.DBStat;
import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.helper.Constants;
import sk.dorvaro.newintervaltimerad1.helper.Notif;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;
import sk.dorvaro.newintervaltimerad1.objects.Award;
import sk.dorvaro.newintervaltimerad1.objects.Interval;
import sk.dorvaro.newintervaltimerad1.sounds.SoundManager;

/** Running a training in ExerciseActivity (award thresholds: objects.AwardRulesTest). */
@RunWith(RobolectricTestRunner.class)
public class ExerciseActivityTest {
    /**
     * The same application context the activity uses, so stats, awards and preferences written or
     * read here are the ones the activity sees.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Holds the screen most recently built by start() or restore(); each call replaces it, so
     * tearDown only ends that last screen.
     */
    private ActivityController<ExerciseActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The sound table is built by an AsyncTask: run it in place so the timer starts on setup().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Cleared before as well as after, so a test that calls tearDown() and setUp() mid-way
        // also starts its second screen from empty statics.
        clearStatics();
    }

    @After
    public void tearDown() throws Exception {
        // Tests that finish or destroy the screen themselves leave it destroyed; this check keeps
        // its lifecycle from being driven a second time.
        if (controller != null && !controller.get().isDestroyed()) {
            // Ending the screen here lets the activity run its own stop and destroy steps before
            // the statics are forced empty.
            controller.pause().stop().destroy();
        }
        clearStatics();
    }

    /** The timer and the call-listener flag are static in ExerciseActivity and Robolectric keeps
     *  statics between tests: a run left going (only finishing clears it) would block the next. */
    private static void clearStatics() throws Exception {
        // Cancelled before being dropped, so the old timer posts no more ticks onto the main
        // looper the next test shares.
        CountDownTimer t = (CountDownTimer) staticField("countDownTimer").get(null);
        if (t != null) t.cancel();
        // A null timer is what the activity finds when no run is going, so the next start() can
        // begin its own.
        staticField("countDownTimer").set(null, null);
        // Reset so the next screen registers its call listener again instead of taking it as
        // already there.
        staticField("isListeningForCall").set(null, false);
    }

    /** A two-interval training runs to its end; OK saves the stat, checks awards, finishes. */
    @Test
    public void shortTrainingRunsToTheEndSavesTheStatAndFinishes() {
        // 3 + 2 = 5 seconds in total and 50 kcal, so a complete run should store the full 50.
        long id = training("Short", 50,
                iv(0, "Work", 3, 5, 5f, "23", 0, null, 0, null),
                iv(1, "Rest", 2, 1, 1f, "23", 0, null, 0, null));
        ExerciseActivity a = start(id);
        // The counter shows how many intervals the training has, two here.
        assertEquals("2", text(a, R.id.t_total_intervals));
        assertEquals("Work", title(a));

        // 6000 ms covers the 5-second run with room to spare, so the timer reaches its end and
        // shows the end dialog.
        idle(6000);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(end.isShowing());
        assertEquals(a.getString(R.string.congratulations), shadowOf(end).getTitle().toString());
        // The interval clock counts down within the current interval, so it reads 00:00 once the
        // last one is over.
        assertEquals("00:00", text(a, R.id.t_interval_time));
        click(end, DialogInterface.BUTTON_POSITIVE);

        // Pressing OK is what stores the stat; before the click nothing should be saved.
        List<DBStat> stats = DB.getStats(ctx, -1, -1);
        assertEquals(1, stats.size());
        DBStat s = stats.get(0);
        assertEquals("Short", s.getTraining());
        // The 3-second interval counts as workout and the 2-second one as rest, which together
        // give the total of 5.
        assertEquals(3, s.getWorkout());
        assertEquals(2, s.getRest());
        assertEquals(5, s.getTotal());
        assertEquals(50, s.getKcal());
        // the first finished training earns the one-training award, shown in its own dialog
        assertEquals(Arrays.asList(30), awardCodes());
        // The award dialog is a second dialog opened after the end dialog closes, so it must be a
        // different object.
        AlertDialog awards = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(awards != end && awards.isShowing());
        assertEquals(View.VISIBLE, awards.findViewById(R.id.img_train).getVisibility());
        assertEquals(View.GONE, awards.findViewById(R.id.img_total).getVisibility());
        // The screen stays open until the award dialog is confirmed as well.
        assertFalse(a.isFinishing());
        click(awards, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** Warnings before an interval's end and start play once, keep the running interval's title;
     *  of two events on one second only the first (the interval start) survives. */
    @Test
    public void timelineOfIntervalsAndWarnings() throws Exception {
        // Worked timeline for threeIntervals(): Warm 0–4 s, Work 4–8 s, Cool 8–12 s, with warnings
        // at seconds 2, 3 and 4.
        ExerciseActivity a = start(threeIntervals());
        ShadowSoundPool pool = soundPool();
        assertEquals("Warm", title(a));
        assertEquals(a.getString(R.string.next_interval) + " Work", text(a, R.id.t_next_interval));
        // The first interval's name is spoken as soon as the run starts.
        assertEquals("Warm", spoken());

        idle(1900); // second 2: Warm's end warning
        assertTrue(pool.wasResourcePlayed(R.raw.warning_sirene));
        assertFalse(pool.wasResourcePlayed(R.raw.gong));
        // Work starts at second 4 and warns 1 second earlier, so its sound plays at second 3 while
        // Warm is still the title.
        idle(1000); // second 3: Work's start warning, still under Warm's title
        assertTrue(pool.wasResourcePlayed(R.raw.gong));
        assertEquals("Warm", title(a));
        assertEquals("1", text(a, R.id.t_actual_interval));

        // Cool warns 4 seconds before its start at 8, which is second 4 again; Work's start takes
        // that second instead.
        idle(1000); // second 4: Work starts; Cool's warning on the same second is dropped
        assertEquals("Work", title(a));
        // The bar colour follows the interval's colour index: 5 for Work and, further down, 2 for
        // Cool.
        assertEquals(ctx.getColor(Constants.COLORS_DIFFICULTY[5]), barColor(a));
        assertEquals("2", text(a, R.id.t_actual_interval));
        // Work is 4 seconds long and has just begun; 12 − 4 = 8 seconds of the whole run are left.
        assertEquals("00:04", text(a, R.id.t_interval_time));
        assertEquals(a.getString(R.string.remaining, "00:08"), text(a, R.id.t_remaining_time));
        assertEquals(a.getString(R.string.next_interval) + " Cool", text(a, R.id.t_next_interval));
        assertEquals("Work", spoken());
        // An interval start vibrates with a longer pattern; the plain per-second vibration checked
        // below is {0, 100}.
        assertArrayEquals(new long[]{0, 300, 300, 300}, vibration().vibrate);
        idle(1000);
        assertTrue(pool.wasResourcePlayed(R.raw.workout_double_tick));
        assertArrayEquals(new long[]{0, 100}, vibration().vibrate);

        // 4 + 4 = 8 seconds in, so the third and last interval is running.
        idle(4000); // second 8: the last interval
        assertEquals("Cool", title(a));
        assertEquals(ctx.getColor(Constants.COLORS_DIFFICULTY[2]), barColor(a));
        // With no interval after Cool, the next-interval line shows the finish text.
        assertEquals(a.getString(R.string.next_interval) + " " + a.getString(R.string.finish_text),
                text(a, R.id.t_next_interval));
        assertFalse(pool.wasResourcePlayed(R.raw.metal_clash));
    }

    /** A tap only explains; a long press jumps to the next interval over warnings; none after the last. */
    @Test
    public void longPressSkipsToTheNextInterval() throws Exception {
        ExerciseActivity a = start(threeIntervals());
        View ff = a.findViewById(R.id.b_fast_forward);
        // A plain click only shows a toast explaining the long press and leaves the run where it
        // was.
        ff.performClick();
        assertEquals(a.getString(R.string.long_click_next_round), ShadowToast.getTextOfLatestToast());
        assertEquals("Warm", title(a));

        ff.performLongClick();
        // After the skip and one looper second, the clock shows Work with 8 seconds left, the same
        // as a run that reached second 4 on its own.
        idle(1000);
        assertEquals("Work", title(a));
        assertEquals("2", text(a, R.id.t_actual_interval));
        assertEquals(a.getString(R.string.remaining, "00:08"), text(a, R.id.t_remaining_time));
        // The skip jumps over seconds 2 and 3, so neither warning sound is ever played.
        assertFalse(soundPool().wasResourcePlayed(R.raw.warning_sirene));
        assertFalse(soundPool().wasResourcePlayed(R.raw.gong));

        ff.performLongClick();
        idle(1000);
        assertEquals("Cool", title(a));
        assertEquals("3", text(a, R.id.t_actual_interval));
        // Cool is the last interval, so this long press has nothing to skip to; the clock just
        // goes on from 8 to 9 seconds, leaving 12 − 9 = 3.
        ff.performLongClick();
        idle(1000);
        assertEquals("Cool", title(a));
        assertEquals(a.getString(R.string.remaining, "00:03"), text(a, R.id.t_remaining_time));
    }

    @Test
    public void pauseStopsTheClockAndPlayGoesOn() {
        ExerciseActivity a = start(threeIntervals());
        // One second into the 12-second run, so 00:11 is left when pause is pressed.
        idle(1000);
        String before = text(a, R.id.t_remaining_time);
        a.findViewById(R.id.b_pause).performClick();
        assertTrue(a.isPaused);
        assertEquals(View.VISIBLE, a.findViewById(R.id.b_play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.b_pause).getVisibility());
        // Five seconds pass while paused and the remaining time does not change.
        idle(5000);
        assertEquals(before, text(a, R.id.t_remaining_time));

        a.findViewById(R.id.b_play).performClick();
        assertFalse(a.isPaused);
        assertEquals(View.VISIBLE, a.findViewById(R.id.b_pause).getVisibility());
        idle(1000);
        // Playing resumes from 11 seconds left; one more second leaves 00:10.
        assertEquals(a.getString(R.string.remaining, "00:10"), text(a, R.id.t_remaining_time));
    }

    /** Back and the stop button ask first; Cancel keeps running; OK saves the partial stat and,
     *  with no new award, the never-loaded ad lets the screen finish. */
    @Test
    public void stopDialogAndBackKey() throws Exception {
        // The award is stored beforehand, so finishing earns nothing new and no award dialog opens
        // before the screen closes.
        DB.insertAward(ctx, new Award(0, 1, 30));
        // 10 + 10 = 20 seconds and 100 kcal, so a stop after 3 seconds stores 3/20 of the kcal.
        long id = training("Long", 100,
                iv(0, "Work", 10, 5, 5f, "23", 0, null, 0, null),
                iv(1, "Rest", 10, 1, 1f, "23", 0, null, 0, null));
        ExerciseActivity a = start(id);
        // Two seconds pass; Cancel then lets one more pass, so the stop below comes at second 3.
        idle(2000);
        // Back is consumed, returning true, and a confirm dialog opens instead of the screen
        // closing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.sure), shadowOf(d).getTitle().toString());
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(d.isShowing());
        idle(1000);
        assertFalse(a.isFinishing());
        // Cancel saves nothing; the stat is written only when OK confirms the stop.
        assertTrue(DB.getStats(ctx, -1, -1).isEmpty());

        a.findViewById(R.id.b_stop).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        click(d, DialogInterface.BUTTON_POSITIVE);
        DBStat s = DB.getStats(ctx, -1, -1).get(0);
        assertEquals(3, s.getTotal());
        // All 3 seconds fell in the first, 10-second interval, so all of them count as workout.
        assertEquals(3, s.getWorkout());
        assertEquals(15, s.getKcal()); // 100 kcal * 3 / 20 s
        assertEquals(Arrays.asList(30), awardCodes());
        assertTrue(a.isFinishing());
        // Finishing clears the static timer, so a later screen does not find a run still going.
        assertNull(staticField("countDownTimer").get(null));
    }

    /** Leaving shows the ongoing notification (and pauses when set); coming back clears it. */
    @Test
    public void notificationWhileLeftRunning() {
        ExerciseActivity a = start(threeIntervals());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(Notif.notificationID));
        // Leaving the screen without pause-on-leave keeps the timer going and posts an ongoing
        // notification that opens ExerciseActivity again.
        controller.pause().stop();
        Notification n = shadowOf(nm).getNotification(Notif.notificationID);
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(a.getString(R.string.still_running), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ExerciseActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The run kept going while the screen was away: after one more second 11 seconds are left.
        idle(1000);
        assertFalse(a.isPaused);
        assertEquals(a.getString(R.string.remaining, "00:11"), text(a, R.id.t_remaining_time));

        // Coming back to the screen removes the notification.
        controller.restart().resume();
        assertNull(shadowOf(nm).getNotification(Notif.notificationID));

        // With pause-on-leave set, leaving the screen pauses the run, and three idle seconds leave
        // the clock at 00:11.
        Prefs.setPreference(ctx, "pause_when_leave", true);
        controller.pause().stop();
        assertTrue(a.isPaused);
        idle(3000);
        assertEquals(a.getString(R.string.remaining, "00:11"), text(a, R.id.t_remaining_time));
    }

    /** A ringing phone pauses and hanging up resumes, only when enabled and only if it was running. */
    @Test
    public void phoneCallPausesAndResumes() throws Exception {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        ExerciseActivity a = start(threeIntervals());
        // Without the pause-on-call preference, a ringing phone does not pause the run.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(a.isPaused);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The statics are reset here so the second screen starts with no timer and registers its
        // call listener again.
        tearDown();
        setUp();

        Prefs.setPreference(ctx, "pause_when_call", true);
        a = start(threeIntervals());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // With the preference set, ringing pauses the run at once, before any second has passed.
        assertTrue(a.isPaused);
        String frozen = text(a, R.id.t_remaining_time);
        idle(3000);
        assertEquals(frozen, text(a, R.id.t_remaining_time));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(a.isPaused);
        idle(1000);
        // Paused at 12 seconds left; after hanging up, one second leaves 00:11.
        assertEquals(a.getString(R.string.remaining, "00:11"), text(a, R.id.t_remaining_time));

        // paused by the user before the call: stays paused after it
        a.findViewById(R.id.b_pause).performClick();
        // The user had paused before the call, so hanging up does not start the run again.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(a.isPaused);
    }

    /** Sound, speech and vibration switches on the screen are saved and take effect at once. */
    @Test
    public void soundSpeechAndVibrationSwitches() throws Exception {
        ExerciseActivity a = start(threeIntervals());
        ((ToggleButton) a.findViewById(R.id.switch_sounds)).setChecked(false);
        ((ToggleButton) a.findViewById(R.id.switch_tts)).setChecked(false);
        ((ToggleButton) a.findViewById(R.id.switch_vibration)).setChecked(false);
        // Each switch writes its preference as soon as it changes.
        assertFalse(Prefs.isSoundAllowed(ctx));
        assertFalse(Prefs.isTextToSpeechEnabled(ctx));
        assertFalse(Prefs.isVibrateEnabled(ctx));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications are cleared so that vibration() returns null unless something
        // vibrates after this point.
        nm.cancelAll();
        idle(4000);
        assertEquals("Work", title(a));
        ShadowSoundPool pool = soundPool();
        assertTrue(pool.wasResourcePlayed(R.raw.___));
        assertFalse(pool.wasResourcePlayed(R.raw.tick));
        assertFalse(pool.wasResourcePlayed(R.raw.warning_sirene));
        assertFalse(pool.wasResourcePlayed(R.raw.train_crossing));
        // The last spoken text is still the first interval's name, so Work's start at second 4 was
        // not spoken.
        assertEquals("Warm", spoken());
        // With vibration off, no vibration notification is posted during these four seconds.
        assertNull(vibration());

        ((ToggleButton) a.findViewById(R.id.switch_sounds)).setChecked(true);
        // Sounds back on and 4 more seconds bring the run to Cool, at second 8.
        idle(4000);
        assertEquals("Cool", title(a));
        assertTrue(pool.wasResourcePlayed(R.raw.train_crossing)); // next-round sound in place of speech
        assertTrue(pool.wasResourcePlayed(R.raw.workout_double_tick));
    }

    /** The screen's Speech switch starts as Settings has it. */
    @Test
    public void speechSwitchStartsAsSettingsHaveIt() {
        // Set before the screen opens, so the switch's first state is read from this preference.
        Prefs.setTextToSpeechEnabled(ctx, false);
        ExerciseActivity a = start(threeIntervals());
        assertFalse(((ToggleButton) a.findViewById(R.id.switch_tts)).isChecked());
    }

    /** The title shows each interval's whole name, also a longer one after a short one. */
    @Test
    public void titleShowsTheWholeNameOfEachInterval() {
        ExerciseActivity a = start(training("Sprints", 10,
                iv(0, "Warm", 1, 1, 1f, "23", 0, null, 0, null),
                iv(1, "Sprint", 4, 5, 5f, "23", 0, null, 0, null)));
        // The 1-second Warm is over after one second, so the longer name "Sprint" replaces the
        // shorter one.
        idle(1000);
        TextView t = (TextView) a.getActionBar().getCustomView().findViewById(R.id.t_title);
        assertEquals("Sprint", t.getText().toString());
        // The title view is at least as wide as the text plus its padding, so the whole name fits.
        assertTrue(t.getWidth() >= t.getPaddingLeft() + t.getPaddingRight() + t.getPaint().measureText("Sprint"));
    }

    /** With pause on leave, a stopped training leaves no timer behind: the next one runs. */
    @Test
    public void nextTrainingRunsAfterAStopWithPauseOnLeave() {
        // The award is stored beforehand so the stop confirms without an award dialog, and the
        // screen finishes straight away.
        DB.insertAward(ctx, new Award(0, 1, 30));
        Prefs.setPreference(ctx, "pause_when_leave", true);
        start(threeIntervals()).findViewById(R.id.b_stop).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The stopped screen is destroyed; pause-on-leave must not leave a paused timer behind
        // that blocks the next run.
        controller.pause().stop().destroy();
        ExerciseActivity a = start(threeIntervals());
        idle(1000);
        // The new run ticks normally: 12 − 1 = 11 seconds left.
        assertEquals(a.getString(R.string.remaining, "00:11"), text(a, R.id.t_remaining_time));
    }

    /** Other designs: the digital layout (dark theme, next interval hidden) and a watch with its info. */
    @Test
    public void otherDesignsOpenAndRun() throws Exception {
        Prefs.setDesign(ctx, "digital");
        Prefs.setPreference(ctx, "theme", "Dark");
        Prefs.setPreference(ctx, "show_next_interval", false);
        ExerciseActivity a = start(threeIntervals());
        // The digital design hides the next-interval line when the preference is off and hides the
        // watch info button.
        assertEquals(View.GONE, a.findViewById(R.id.t_next_interval).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.i_watch_info).getVisibility());
        idle(1000);
        // Warm is 4 seconds long, so after 1 second its clock shows 4 − 1 = 3.
        assertEquals("00:03", text(a, R.id.t_interval_time));
        // Statics and controller are reset between the two designs, so the watch screen starts a
        // fresh run.
        tearDown();
        setUp();

        Prefs.setDesign(ctx, "watch");
        a = start(threeIntervals());
        View info = a.findViewById(R.id.i_watch_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        // In the watch design the info button opens a dialog, and the run keeps going underneath
        // it.
        info.performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        idle(1000);
        assertEquals("00:03", text(a, R.id.t_interval_time));
    }

    /** A long press while the timeline is still loading changes nothing and does not crash. */
    @Test
    public void skipWhileTheTimelineLoadsChangesNothing() throws Exception {
        // The executor drops the loading task, so the sound table and timeline are never built.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the timeline never finishes loading
        ExerciseActivity a = start(threeIntervals());
        // The long press is still consumed, returning true, but with no timeline it starts no
        // timer.
        assertTrue(a.findViewById(R.id.b_fast_forward).performLongClick());
        idle(1000);
        assertNull(staticField("countDownTimer").get(null));
    }

    /** A screen the system destroys mid-run stops its timer (no end dialog, no stat from a dead
     *  screen); the screen restored from its saved state runs on from there, paused or not. */
    @Test
    public void destroyedScreenStopsItsTimerAndTheRestoredOneRunsOn() throws Exception {
        long id = threeIntervals();
        // Two seconds in, the system saves the state and destroys the screen.
        start(id);
        idle(2000);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // 15 seconds is more than the 12-second run, so a timer left going would have shown the
        // end dialog or stored a stat.
        idle(15000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(DB.getStats(ctx, -1, -1).isEmpty());

        ExerciseActivity a = restore(id, state);
        // The restored screen picks up at second 2: 12 − 2 = 10 seconds left, and it counts on
        // from there.
        assertEquals(a.getString(R.string.remaining, "00:10"), text(a, R.id.t_remaining_time));
        idle(1000);
        assertEquals(a.getString(R.string.remaining, "00:09"), text(a, R.id.t_remaining_time));

        // restored while paused: no timer until play, and a skip then still works
        a.findViewById(R.id.b_pause).performClick();
        state = new Bundle();
        // The state is saved while paused, so the restored screen comes back paused with no timer
        // running.
        controller.saveInstanceState(state).pause().stop().destroy();
        a = restore(id, state);
        assertTrue(a.isPaused);
        // A skip on the paused, restored screen still moves it on to Work.
        a.findViewById(R.id.b_fast_forward).performLongClick();
        idle(1000);
        assertEquals("Work", title(a));
    }

    /** Coming back while the training ran on: the clock waits while the timeline and sounds are
     *  rebuilt, so no second passes without its sound, then runs on. */
    @Test
    public void comingBackRebuildsSoundsBeforeTheClockGoesOn() throws Exception {
        ExerciseActivity a = start(threeIntervals());
        // Away from the screen, the run goes on for one second, leaving 11.
        controller.pause().stop();
        idle(1000);
        List<Runnable> loading = new ArrayList<>();
        // Loading tasks are collected instead of run, so the rebuild of timeline and sounds stays
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        controller.restart();
        // While the rebuild is pending the clock waits; a whole second passes and 11 seconds are
        // still left.
        idle(1000);
        assertEquals(a.getString(R.string.remaining, "00:11"), text(a, R.id.t_remaining_time));
        // Once loading finishes, the next second is second 2, and Warm's end warning plays on
        // time.
        for (Runnable task : loading) task.run();
        idle(1000); // second 2: Warm's end warning
        assertEquals(a.getString(R.string.remaining, "00:10"), text(a, R.id.t_remaining_time));
        assertTrue(soundPool().wasResourcePlayed(R.raw.warning_sirene));
    }

    // ---- helpers ----

    private long threeIntervals() {
        // Three 4-second intervals, 12 seconds in all: Warm warns 2 seconds before its end, at
        // second 2; Work 1 second before its start, at second 3; Cool 4 seconds before its start
        // at 8, which is second 4.
        return training("Three", 120,
                iv(0, "Warm", 4, 1, 1f, "23", 0, null, 2, "26"),
                iv(1, "Work", 4, 5, 5f, "30", 1, "11", 0, null),
                iv(2, "Cool", 4, 2, 1f, "23", 4, "12", 0, null));
    }

    private static ShadowSoundPool soundPool() throws Exception {
        // SoundManager keeps its pool in a static field, read here by reflection with a null
        // receiver.
        Field f = SoundManager.class.getDeclaredField("mSoundPool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(null));
    }

    private static String spoken() {
        // Gives the last text spoken by the most recently created TextToSpeech engine.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private Notification vibration() {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Vibration is posted as a notification under the app_name id; null means none was posted
        // since the last clear.
        return shadowOf(nm).getNotification(R.string.app_name);
    }

    private static int barColor(ExerciseActivity a) {
        // The action bar's custom view has a plain colour background, set from the current
        // interval's colour.
        return ((ColorDrawable) a.getActionBar().getCustomView().getBackground()).getColor();
    }

    private static Field staticField(String name) throws Exception {
        // The fields are private statics of ExerciseActivity, so they are opened by reflection;
        // get(null) and set(null, …) then act on the class.
        Field f = ExerciseActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Interval iv(int pos, String name, int secs, int color, float difficulty, String tick,
                               int warnStart, String warnStartSound, int warnEnd, String warnEndSound) {
        // Passes the arguments through in the constructor's order, with 0, 0 before the position.
        return new Interval(0, 0, pos, name, secs, color, difficulty, tick, warnStart, warnStartSound, warnEnd, warnEndSound);
    }

    private long training(String name, int kcal, Interval... intervals) {
        int total = 0;
        // The training's total is the sum of its intervals' totals, e.g. 4 + 4 + 4 = 12 for
        // threeIntervals().
        for (Interval i : intervals) total += i.getTotal();
        long id = DB.insertTraining(ctx, new DBTraining(0, 0, name, 0, false, total, kcal, 0), false, false, false);
        // The intervals are stored under the new training's id, so the activity finds them by that
        // id.
        DB.insertIntervals(ctx, new ArrayList<>(Arrays.asList(intervals)), id);
        return id;
    }

    private ExerciseActivity start(long trainingId) {
        // The activity reads the training id from this extra.
        Intent intent = new Intent(ctx, ExerciseActivity.class).putExtra(".training.id", trainingId);
        // setup() runs create, start and resume; with the inline AsyncTask executor from setUp,
        // the timer starts here.
        controller = Robolectric.buildActivity(ExerciseActivity.class, intent).setup();
        // Runs whatever the start posted to the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private ExerciseActivity restore(long trainingId, Bundle state) {
        Intent intent = new Intent(ctx, ExerciseActivity.class).putExtra(".training.id", trainingId);
        // setup(state) hands the saved bundle to the activity, as the system does after it has
        // destroyed a screen.
        controller = Robolectric.buildActivity(ExerciseActivity.class, intent).setup(state);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void idle(long ms) {
        // Moves the looper's clock forward by ms and runs every message due in that time,
        // including the timer's ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs the work the button click posts, such as saving the stat, opening the next dialog
        // or finishing the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ExerciseActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String title(ExerciseActivity a) {
        return ((TextView) a.getActionBar().getCustomView().findViewById(R.id.t_title)).getText().toString();
    }

    private List<Integer> awardCodes() {
        List<Integer> codes = new ArrayList<>();
        // Award codes are listed in the order DB.getAwards returns them.
        for (Award w : DB.getAwards(ctx, -1, -1)) codes.add(w.getAward());
        return codes;
    }
}
