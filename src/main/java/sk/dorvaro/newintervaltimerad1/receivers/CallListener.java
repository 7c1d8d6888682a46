/*
 * Watches phone call state and calls call(true) on the activity when a call starts ringing. If the
 * resume-after-call preference is on, it calls call(false) once the phone is idle again.
 */
package sk.dorvaro.newintervaltimerad1.receivers;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import sk.dorvaro.newintervaltimerad1.ExerciseActivity;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;

public class CallListener extends PhoneStateListener {
    private ExerciseActivity activity;
    private int previousState;
    /**
     * Copy of activity.isPaused taken at the first ring, so a workout paused before the call is
     * not resumed.
     */
    private boolean wasPaused;

    public CallListener(ExerciseActivity context) {
        activity = context;
        previousState = TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Off-hook falls to default and leaves previousState at RINGING, so ring, answer,
                // idle still resumes; an outgoing call (idle, off-hook, idle) triggers nothing.
                if (Prefs.isResumeAfterCallEnabled(activity) && previousState!=TelephonyManager.CALL_STATE_IDLE && !wasPaused)
                    activity.call(false);
                previousState = TelephonyManager.CALL_STATE_IDLE;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // Repeated RINGING callbacks are skipped so wasPaused keeps its value from before
                // the first ring.
                if (previousState != TelephonyManager.CALL_STATE_RINGING) {
                    wasPaused = activity.isPaused;
                    if (!wasPaused)
                        activity.call(true);
                }
                previousState = TelephonyManager.CALL_STATE_RINGING;
                break;
            default:
                break;
        }
    }
}
