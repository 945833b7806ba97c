/*
 * Plays an instrument's string samples through a SoundPool, pitched to the current tuning, and
 * repeats the current note on a timer while the playing flag is on. An instrument change releases
 * the old pool and loads one sample per string. playNote refuses until every load completion has
 * been counted and a TunerManager is set. Each playNote stops the previous stream and, when
 * playing, posts a delayed task. That task replays the same note, which posts the next task, so
 * the cycle runs until stop cancels the callback.
 */
package pl.weldevo.guitarstuner.tuning;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import pl.weldevo.guitarstuner.serialized.Instrument;
import pl.weldevo.guitarstuner.serialized.Note;

public class SoundPoolPlayer extends AbstractSoundPlayer {

    private SoundPool soundPool;
    private int[] soundIds;
    /**
     * Stream of the latest play call; stop pauses only this stream.
     */
    private int streamId;

    private int currentNoteIndex;

    private boolean loaded;
    private TunerManager tunerManager;
    /**
     * Load completions counted since the last instrument change.
     */
    private int loadedCount;

    private long lastPlayTime;
    private Handler handler;
    private Runnable repeatTask;
    private MediaPlayer.OnCompletionListener completionListener;

    public SoundPoolPlayer(Context context) {
        super(context);
    }

    private void onSoundLoaded(int soundsCount, SoundPool soundPool, int sampleId, int status) {
        loadedCount++;
        // The pool counts as loaded once completions reach the string count.
        if (loadedCount >= soundsCount) this.loaded = true;
    }

    private void repeatIfDue() {
        // lastPlayTime starts at 0, so the first due check passes. After that a repeat runs only
        // when 3000 ms have passed since the previous one and playing is still on.
        if (playing && System.currentTimeMillis() - lastPlayTime >= 3000) {
            lastPlayTime = System.currentTimeMillis();
            if (completionListener != null) {
                completionListener.onCompletion(null);
            }
            replayCurrent();
        }
    }

    private void replayCurrent() {
        playNote(instrument, currentNoteIndex);
    }

    private void loadInstrument(Instrument instrument) {
        releaseSoundPool();
        loaded = false;
        loadedCount = 0;
        int stringCount = instrument.getNoteArrayList().size();
        this.soundIds = new int[stringCount];
        // A fresh pool with up to 10 simultaneous streams on the music stream type.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        for (int i = 0; i < stringCount; i++) {
            // Sample ids are stored in string order, so playNote can index them by note index.
            int id = soundPool.load(context, getSoundResourceId(instrument, i), 1);
            soundIds[i] = id;
            soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> onSoundLoaded(stringCount, soundPool, sampleId, status));
        }
    }

    private void cancelRepeat() {
        if (handler != null) {
            handler.removeCallbacks(repeatTask);
        }
    }

    private void releaseSoundPool() {
        if (soundPool != null && soundIds != null) {
            for (int id : soundIds) {
                soundPool.unload(id);
            }
            soundPool.release();
            soundPool = null;
            soundIds = null;
        }
    }

    @Override
    public void stop() {
        cancelRepeat();
        if (soundPool != null) {
            soundPool.pause(streamId);
        }
    }

    @Override
    public boolean playNote(Instrument instrument, int noteIndex) {
        // Stopping first cancels any pending repeat and pauses the previous stream. The index is
        // recorded even if playback then fails, so a later replay targets this note.
        stop();
        currentNoteIndex = noteIndex;

        if (soundPool == null || !loaded) {
            return false;
        }
        if (tunerManager == null) {
            return false;
        }

        Note note = instrument.getNote(noteIndex);
        tunerManager.applyTuningToNote(note);
        // Playback rate is the shifted frequency over the base frequency after the tuner manager
        // adjusts the note. For example, 110 Hz shifted to 112 Hz plays at about 1.018. SoundPool
        // accepts rates from 0.5 to 2.0.
        float factor = (float) (note.getShiftedFrequencyInHz() / note.getBaseFrequencyInHz());
        streamId = soundPool.play(soundIds[noteIndex], 1, 1, 0, 0, factor);
        if (playing) {
            scheduleRepeat();
        }
        return true;
    }

    public void setTunerManager(TunerManager tunerManager) {
        this.tunerManager = tunerManager;
    }

    protected void scheduleRepeat() {
        cancelRepeat();
        // A new Handler binds to the calling thread's looper, so this must run on a looper thread.
        handler = new Handler();
        repeatTask = this::repeatIfDue;

        handler.postDelayed(repeatTask, 3000);
    }

    @Override
    public void onInstrumentChanged(Instrument instrument) {
        super.onInstrumentChanged(instrument);
        loadInstrument(instrument);
    }
}
