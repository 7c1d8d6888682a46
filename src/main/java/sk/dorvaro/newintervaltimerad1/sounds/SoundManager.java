/*
 * Plays short sounds through a shared SoundPool on the alarm or music stream, chosen by a
 * preference. initSounds must run first. It picks the stream, replaces the static pool and index
 * map, and points the activity's volume keys at that stream. Callers register sounds under their
 * own indices with addSound and play them by index, at a loudness taken from the current stream
 * volume.
 */
package sk.dorvaro.newintervaltimerad1.sounds;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

import sk.dorvaro.newintervaltimerad1.R;
import sk.dorvaro.newintervaltimerad1.helper.Prefs;

public class SoundManager {
    /**
     * Static and shared by all instances; each initSounds call drops the indices registered before
     * it.
     */
    private static SoundPool mSoundPool;
    private static HashMap<Integer, Integer> mSoundPoolMap;
    private AudioManager  mAudioManager;
    private Context mContext;
    /**
     * Public and mutable; set by initSounds and read by every playback and volume call.
     */
    public static int STREAM_SOURCE = AudioManager.STREAM_ALARM;
    public static final int[] FINISH_SOUNDS = new int[]{
            R.raw.alert,
            R.raw.beep01,
            R.raw.beep02,
            R.raw.beep03,
            R.raw.beep04,
            R.raw.beep05,
            R.raw.beep_long,
            R.raw.breaking_wood,
            R.raw.cooldown_start,
            R.raw.cooldown_tick,
            R.raw.cowbell,
            R.raw.gong,
            R.raw.metal_clash,
            R.raw.metal_clash_2,
            R.raw.metal_short_tick,
            R.raw.metal_tick,
            R.raw.metronome,
            R.raw.metronome_metal,
            R.raw.preparation_start,
            R.raw.preparation_tick,
            R.raw.rest_start,
            R.raw.rest_tick,
            R.raw.spin_tick,
            R.raw.tick,
            R.raw.tick_tock,
            R.raw.toggle,
            R.raw.warning_sirene,
            R.raw.water,
            R.raw.wooden_sticks,
            R.raw.wood_hit,
            R.raw.workout_double_tick,
            R.raw.workout_start,
            R.raw.___,
            R.raw.training_finished,
    };

    public void initSounds(Context theContext) {
        if (Prefs.isAlarmVolumeAllowed(theContext))
            STREAM_SOURCE = AudioManager.STREAM_ALARM;
        else
            STREAM_SOURCE = AudioManager.STREAM_MUSIC;
        mContext = theContext;
        // The pool is static: the one from an earlier call is released before it is replaced.
        if (mSoundPool != null) mSoundPool.release();
        mSoundPool = new SoundPool(4, STREAM_SOURCE, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        ((Activity) theContext).setVolumeControlStream(STREAM_SOURCE);
    }

    public void addSound(int Index,int SoundID)
    {
        // load returns a sound id at once while decoding goes on in the background; a repeated
        // index replaces the earlier entry.
        mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
    }

    public void addSound(int Index,String path)
    {
        mSoundPoolMap.put(Index, mSoundPool.load(path, 1));
    }

    public void addSound(int Index,String path, int id)
    {
        // A non-empty path wins; an empty one falls back to the resource id.
        if (!"".equals(path))
            mSoundPoolMap.put(Index, mSoundPool.load(path, 1));
        else
            mSoundPoolMap.put(Index, mSoundPool.load(mContext, id, 1));
    }

    public void playSound(int index) {
        float streamVolume = mAudioManager.getStreamVolume(STREAM_SOURCE);
        // Boosted by half and capped at 1: volume 5 of 15 gives 0.5, while 12 of 15 gives 1.2,
        // capped to 1.
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(STREAM_SOURCE)*1.5f;
        if (streamVolume > 1)
            streamVolume = 1;
        try {
            // An index never added makes get return null; the resulting exception is caught and
            // logged.
            mSoundPool.play(mSoundPoolMap.get(index).intValue(), streamVolume, streamVolume, 1, 0, 1f);
        } catch (Exception e) {
            Log.e(SoundManager.class.getSimpleName(), "Error during media playback!", e);
        }
    }

    public void playLoopedSound(int index) {
        float streamVolume = mAudioManager.getStreamVolume(STREAM_SOURCE);
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(STREAM_SOURCE);
        // Loop count -1 repeats until stopped; volume is the plain ratio, without playSound's
        // boost.
        mSoundPool.play(mSoundPoolMap.get(index).intValue(), streamVolume, streamVolume, 1, -1, 1f);

    }

    public void setVolume(float vol)
    {
        int maxVol = mAudioManager.getStreamMaxVolume(STREAM_SOURCE);

        // vol is a fraction of the maximum, truncated: 0.5 of 7 gives step 3.
        int volumePosition = (int)(maxVol * vol);
        mAudioManager.setStreamVolume(STREAM_SOURCE, volumePosition, AudioManager.FLAG_SHOW_UI);
    }

}
