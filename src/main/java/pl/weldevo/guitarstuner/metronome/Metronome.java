/*
 * Plays a metronome by writing PCM click samples and then silence to a streaming AudioTrack on a
 * background thread, one click-plus-silence pair per step of an expanded pattern. A lazily built
 * singleton holds the state. The setters for tempo, groups, subdivisions, accent and note value
 * rebuild the step pattern and the timing, and the play loop reads both on every step. The length
 * of each step comes from byte counts, because the blocking track writes last as long as their
 * bytes take to play. Playlist songs go through the same setters, and a call-state listener
 * pauses, releases or resumes the player.
 */
package pl.weldevo.guitarstuner.metronome;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.weldevo.metronome_pitchfork.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import pl.weldevo.guitarstuner.MetronomeAndTunerApplication;
import pl.weldevo.guitarstuner.metronome.model.Playlist;
import pl.weldevo.guitarstuner.metronome.model.Song;

/**
 * Primary beat player and driver thread.
 * Plays the click samples followed by silence on its own thread until stopped.
 */
public class Metronome implements Runnable {

    /**
     * Four click sets, one row per soundType. Within a row, the column is the step code from
     * expandedPattern: 0 is the accented first group, 1 starts a group, 2 is any other beat and 3
     * is a subdivision click.
     */
    private static final int[][] clickResIds = {
            {R.raw.beep1d,
            R.raw.beep2d,
            R.raw.beep3d,
            R.raw.beep4d},
            {R.raw.classic1d,
            R.raw.classic2d,
            R.raw.classic3d,
            R.raw.classic4d},
            {R.raw.cowbell1d,
            R.raw.cowbell2d,
            R.raw.cowbell3d,
            R.raw.cowbell4d},
            {R.raw.wood1d,
            R.raw.wood2d,
            R.raw.wood3d,
            R.raw.wood4d}

    };

    /**
     * Holds the raw bytes of each resource in clickResIds, at the same indices.
     * AudioPlayer.loadSounds fills it, and entries stay null if no MetronomeActivity exists at
     * load time.
     */
    private static byte[][][] clickSamples = new byte[4][4][];

    public static MetronomeSettings settings;

    private static Metronome instance = null;
    /**
     * A shared zero-filled buffer; each step writes only its first silenceLength bytes.
     */
    private static byte[] silenceBuffer;
    /**
     * Static, so the static computeTiming can read it; setTempo keeps it within 20-240.
     */
    private static int bpm = 60;
    /**
     * The number of extra clicks between beats; 0 means plain beats.
     */
    private static int subdivisions = 0;
    /**
     * Written by callers and by advancePlaylist, and read by the play thread on every loop pass;
     * false ends the loop.
     */
    private volatile Boolean playing = false;
    /**
     * Click and silence byte counts per step, both kept even by computeTiming.
     */
    private static int clickLength;
    private static int silenceLength;
    /**
     * A percentage from 0 to 100, applied as track gain on each write.
     */
    private static int volume = 50;
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;
    int vibrate = 0;
    private Thread playThread = null;
    private CallStateListener phoneStateListener;
    private Boolean paused = false;
    /**
     * The 1-based beat position within the measure once a step has been counted; 0 after a reset.
     */
    private int beatInMeasure = 0;
    /**
     * Index of the click sound set in clickResIds (0-3).
     */
    private int soundType = 3;
    private int beatsPerMeasure = 2;
    private int noteValue = 16;
    private int flash = 0;
    private int flashPower = 0;
    /**
     * Group sizes, for example {3,2} for a 3+2 measure; expandedPattern holds one step code per
     * click.
     */
    private int[] pattern;
    private int[] expandedPattern;
    private int beatIndex;
    private int accentFirst = 0;
    private int measureCount;
    private Playlist playlist = null;
    private Song currentItem = null;
    private int playlistIndex = 0;
    private AudioPlayer audioPlayer;

    public Metronome() {
        audioPlayer = new AudioPlayer(44100);
        audioPlayer.loadSounds();
    }

    /**
     * Worked example at 60 bpm with no subdivisions: clickLength = 44100*0.2 = 8820 bytes,
     * silenceLength = 2*(44100 - 4410) = 79380 bytes, 88200 bytes in all, which is 1 s of 16-bit
     * mono. A tempo of 0 is treated as 60.
     */
    public static void computeTiming(int tempo) {
        if (tempo == 0) {
            tempo = 60;
            getInstance().setTempo(60);
        }
        // A click lasts at most 0.2 s and shrinks with subdivisions so that it fits the shorter
        // step; with 1 subdivision it is 4410 bytes.
        clickLength = (int) (44100 * 0.2f / (1 + subdivisions));
        // Rounded down to an even count, so that only whole 16-bit samples are written.
        clickLength -= clickLength % 2;
        Log.d("sound", clickLength + "");
        // Silence fills the rest of the step: the step's samples minus the click's samples, times
        // 2 bytes. At 120 bpm with 1 subdivision this is 2*(11025-2205) = 17640 bytes, which with
        // the click makes 22050 bytes, or 0.25 s. At 20 bpm with no subdivisions it is 255780
        // bytes, which fits in the 264601-byte silenceBuffer.
        silenceLength = (int) (2f * (((44100 * 60f) / tempo / (1 + subdivisions)) - (clickLength / 2f)));
        silenceLength -= silenceLength % 2;
        Log.d("silenceLength", "" + silenceLength);
    }

    /**
     * Clears the flag, then waits for the play thread to leave its loop and stop its track, so
     * that two loops never write at once.
     */
    void stopThread() {
        playing = false;
        try {
            if (playThread != null) {
                playThread.join();
                playThread = null;
            }
        } catch (InterruptedException ignored) {}
    }

    /**
     * Turns group sizes into step codes. Each group gives a 1, or a 0 for the first group when
     * accentFirst is 1, followed by a 2 for each of its other beats, and every beat is followed by
     * subdivisions 3s. For {3,2} with 1 subdivision and accentFirst 1, this fills
     * 0,3,2,3,2,3,1,3,2,3.
     */
    void rebuildPattern() {
        try {
            // Matches the number of codes written, because setPattern sets beatsPerMeasure to the
            // sum of the same groups.
            int size = beatsPerMeasure * (subdivisions + 1);
            int[] tmpPattern = new int[size];
            int index = 0;
            for (int i = 0; i < pattern.length; i++) {
                int v = pattern[i];
                // Writing restarts at 0 only when a group begins past the end; a step past the end
                // inside a group throws and lands in the catch.
                if (index >= size) {
                    index = 0;
                }
                tmpPattern[index++] = (accentFirst == 1 && i == 0) ? 0 : 1;
                for (int d = 0; d < subdivisions; d++) {
                    tmpPattern[index++] = 3;
                }

                while (v > 1) {
                    tmpPattern[index++] = 2;
                    v--;
                    for (int d = 0; d < subdivisions; d++) {
                        tmpPattern[index++] = 3;
                    }
                }
            }
            // shift the pattern right by one step
            if (subdivisions > 0) {
                // When subdivisions are on, the play loop advances the index before it reads a
                // step. Moving the last step to the front therefore makes the group start the
                // first step played, and the example becomes 3,0,3,2,3,2,3,1,3,2.
                int[] tmp = new int[size];
                //copy old
                for (int i = 0; i < size; i++) {
                    tmp[i] = tmpPattern[i];
                }
                tmpPattern[0] = tmp[size - 1];
                for (int i = 1; i < size; i++) {
                    tmpPattern[i] = tmp[i - 1];
                }
            }
            // The counters restart so that play resumes at the start of a measure in the new
            // array.
            beatIndex = 0;
            expandedPattern = tmpPattern;
            beatInMeasure = 0;
        } catch (Exception e) {
            // On failure, such as a null pattern or an overflowing index, expandedPattern keeps
            // its old array and only the counters reset.
            beatIndex = 0;
            beatInMeasure = 0;
        }

    }

    /**
     * Builds the single shared player on first use. instance is assigned before the setters run,
     * so their nested getInstance calls, including the one in computeTiming, return this object.
     * Settings load through the activity's context, or fall back to defaults when that lookup
     * throws NullPointerException.
     */
    public static Metronome getInstance() {
        if (instance == null) {
            instance = new Metronome();
            try {
                settings = MetronomeSettings.load(MetronomeActivity.getInstance().getApplicationContext());
            } catch (NullPointerException e) {
                settings = new MetronomeSettings();
            }

            // setPattern runs first because the later rebuilds from setAccentFirst and
            // setSubdivision read pattern; without it their catch would leave expandedPattern
            // null.
            getInstance().setPattern(settings.getAccentPattern());
            getInstance().setVibrate(settings.getVolume());
            getInstance().setSoundType(settings.getMetrumUp());
            getInstance().setFlashPower(settings.getSubDivision());
            getInstance().setFlash(settings.getMetrumLow());
            getInstance().setAccentFirst(settings.getAccent());
            getInstance().setTempo(settings.getFlashPower());
            // The note value goes first, because a changed one resets subdivisions to 0.
            getInstance().setNoteValue(settings.getBar());
            getInstance().setVolume(settings.getInstrumentPack());
            getInstance().setSubdivision(settings.getFlash());
            // Has no effect here, because playing is still false; run computes the timing when it
            // starts.
            getInstance().updateTiming();
            instance.powerManager = (PowerManager) MetronomeAndTunerApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running with the screen off. It is only created here
            // and is taken by acquireWakeLock.
            instance.wakeLock = instance.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPU");
            // Receives call-state changes until release unregisters it.
            instance.phoneStateListener = instance.new CallStateListener();
            ((TelephonyManager) MetronomeAndTunerApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(instance.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        return instance;

    }

    private void applyItem(Song item) {
        currentItem = item;
        setTempo(item.getTempo());
        // A zero-filled array of the song's size, which the rebuild in setPattern replaces; it
        // stays in use if that rebuild fails.
        expandedPattern = new int[item.getMetrumUp()];
        setPattern(item.getBars());
        setNoteValue(item.getMetrumLo());
        setSubdivision(item.getSubDivision());
        // The activity refreshes its display only when it exists.
        if (MetronomeActivity.getInstance() != null) {
            MetronomeActivity.getInstance().refreshHandler.sendMessage(new Message());
        }

    }

    public void setFlashPower(int flashPower) {
        this.flashPower = flashPower;
    }

    public void setSoundType(int soundType) {
        // Values outside 0-3 fall back to 3, which keeps the clickSamples row index in range.
        if (soundType < 0 || soundType > 3) {
            soundType = 3;
        }
        if (soundType != this.soundType) {
            this.soundType = soundType;
            this.updateTiming();
        }
    }

    public void setNoteValue(int value) {
        // The same value does nothing. A new value resets subdivisions to 0, and that call
        // rebuilds the pattern only if subdivisions was non-zero.
        if (noteValue == value) {
            return;
        }
        noteValue = value;
        this.setSubdivision(0);
    }

    public void setPaused(Boolean _pause) {
        paused = _pause;
    }

    public void setSubdivision(int _subdivisions) {
        if (subdivisions == _subdivisions) {
            return;
        }
        // Assigned first, because rebuildPattern and computeTiming both read this static field.
        subdivisions = _subdivisions;
        this.rebuildPattern();
        this.updateTiming();
    }

    public void setTempo(int tempo) {
        // The equality test runs before clamping; any other value is clamped to 20-240, so 300
        // becomes 240.
        if (tempo == bpm) {
            return;
        }
        if (tempo < 20) {
            tempo = 20;
        }
        if (tempo > 240) {
            tempo = 240;
        }
        bpm = tempo;
        this.updateTiming();
    }

    public void setTempoFromTap(long intervalMs) {
        // Converts the interval between taps to beats per minute: 500 ms gives 120, and 4000 ms
        // gives 15, which is clamped to 20. intervalMs must be positive, because zero throws
        // ArithmeticException.
        setTempo((int) (60000 / intervalMs));

    }

    public void setVibrate(int vibrate) {

        this.vibrate = vibrate;

    }

    public void setVolume(int vol) {

        volume = vol;

    }

    public void release() {
        // Stops playback, removes notification 1, drops the wake lock and the call listener, and
        // clears the singleton, so the next getInstance builds and registers a new player.
        stopThread();
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) MetronomeAndTunerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(1);
        }

        releaseWakeLock();
        ((TelephonyManager) MetronomeAndTunerApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        instance = null;
    }

    public void updateTiming() {

        // Recomputes only while playing; a stopped player gets fresh timing when run starts.
        if (!playing) {
            return;
        }
        computeTiming(bpm);
    }

    /**
     * Keeps the CPU running even when the device is put to sleep.
     */
    public void acquireWakeLock() {
        wakeLock.acquire();
    }

    /**
     * Start of thread.
     */
    public void start() {
        if (!playing) {
            // A loop ended without a join, as by loading a playlist, finishes before the new one.
            stopThread();
            // Set before updateTiming, which returns early while playing is false.
            playing = true;
            beatIndex = 0;
            updateTiming();
            playThread = new Thread(this);
            try {

                playThread.start();

            } catch (IllegalThreadStateException ise) {
                Log.d("Thread Error", ise.getMessage());
            }
        } else {
            // Already playing: the timing is refreshed and any pause is lifted.
            updateTiming();
            setPaused(false);

        }
    }

    /**
     * Releases the reference to the CPU.
     */
    public void releaseWakeLock() {
        try {
            // Releases the lock only if it is held; any exception is dropped.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
        }
    }

    public int getAccentFirst() {
        return accentFirst;
    }

    public int[] getPattern() {
        return pattern;
    }



    public int getPlaylistIndex() {
        return playlistIndex;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public Song getSong() {
        return currentItem;
    }

    public int getBeatInMeasure() {
        return beatInMeasure;
    }

    public int getFlash() {
        return flash;
    }

    public int getFlashPower() {
        return flashPower;
    }

    public int getSoundType() {
        return soundType;
    }

    public int getBeatsPerMeasure() {
        return beatsPerMeasure;
    }

    public int getNoteValue() {
        return noteValue;
    }

    public int getMeasureCount() {
        return measureCount;
    }

    public int getSubdivision() {
        return subdivisions;
    }

    public int getTempo() {
        return bpm;
    }

    public int getVibrate() {
        return vibrate;
    }

    public int getVolume() {
        return volume;
    }

    public Boolean isPlaying() {
        return playing;
    }

    /**
     * Tick for the metronome
     * Runs until stopped.
     */
    @Override
    public void run() {
        // Creates a fresh track for each run; it is stopped after the loop ends.
        audioPlayer.start();
        byte[] currentBeat;

        computeTiming(bpm);

        measureCount = 0;
        beatIndex = 0;
        beatInMeasure = 0;

        while (playing) {
            // A pattern rebuilt meanwhile may be shorter, so each step reads one pattern and keeps
            // the index inside it.
            int[] steps = expandedPattern;
            beatIndex %= steps.length;

            if (!paused) {
                // With subdivisions on, the index advances before the click, which is why
                // rebuildPattern shifts the steps; without them it advances after the click.
                if (subdivisions != 0) {
                    beatIndex = (beatIndex + 1) % steps.length;
                }
                // The step code selects the sample within the current sound set.
                currentBeat = clickSamples[soundType][steps[beatIndex]];
                audioPlayer.writeSamples(currentBeat, clickLength);

            }

            if (subdivisions == 0) {
                beatIndex = (beatIndex + 1) % steps.length;
            }

            // Subdivision steps (code 3) are not counted as beats; with 4 beats per measure,
            // beatInMeasure runs 1,2,3,4,1.
            if (steps[beatIndex] != 3) {
                beatInMeasure = (beatInMeasure % beatsPerMeasure) + 1;
            }
            // The activity is told about every step once its click is queued.
            if (MetronomeActivity.getInstance() != null) {
                MetronomeActivity.getInstance().beatHandler.sendMessage(new Message());
            }
            // Silence is written even while paused, so the loop keeps the step length and the beat
            // counters keep running.
            audioPlayer.writeSamples(silenceBuffer, silenceLength);

            // The index wraps to 0 once per pass through the pattern, so this counts measures.
            if (beatIndex == 0) {
                measureCount++;
            }
        }

        audioPlayer.stop();
    }

    public void setPlaylist(Playlist _playlist, Context context) {

        playlist = _playlist;

        if (_playlist.getSongs().size() > 0) {
            // With false, this ends the run loop. The song it moves to is then replaced by song 0.
            this.advancePlaylist(false);
            // Song 0 replaces whatever advancePlaylist moved to, and the index is reset to 0 to
            // match.
            applyItem(_playlist.getSongs().get(0));
            playlistIndex = 0;
            // The given context is used for the toast if there is one; otherwise the activity is
            // used when it exists.
            if (context != null) {
                Toast.makeText(context, R.string.toast_playlist_load, Toast.LENGTH_LONG).show();
            } else {
                if (MetronomeActivity.getInstance() != null) {
                    Toast.makeText(MetronomeActivity.getInstance(), R.string.toast_playlist_load, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (context != null) {
                Toast.makeText(context, R.string.toast_playlist_empty, Toast.LENGTH_LONG).show();
            } else {
                if (MetronomeActivity.getInstance() != null) {
                    Toast.makeText(MetronomeActivity.getInstance(), R.string.toast_playlist_empty, Toast.LENGTH_LONG).show();
                }
            }
            // For an empty list both are cleared, so getPlaylist and getSong return null; playing
            // is left unchanged.
            currentItem = null;
            playlist = null;
        }

    }

    /**
     * Indices at or above the song count are ignored.
     */
    public void selectItem(int index) {
        // Requires a playlist to be set.
        if (index < playlist.getSongs().size()) {
            playlistIndex = index;
            applyItem(playlist.getSongs().get(index));
        }
    }

    public void playSingle(Song item) {
        // With the playlist cleared, advancePlaylist only sets playing.
        playlist = null;
        playlistIndex = 0;
        applyItem(item);
    }

    public void setAccentFirst(int value) {
        accentFirst = value;
        // Rebuilds, because the code of the first group depends on accentFirst.
        rebuildPattern();
    }

    public void advancePlaylist(Boolean _playing) {
        // Set from the argument before anything else, so false ends the play loop.
        playing = _playing;
        if (playlist == null) {
            return;
        }
        // Wraps around: with 3 songs, index 2 moves to 0. setPlaylist stores only lists that had
        // songs, so the divisor is non-zero.
        playlistIndex = (playlistIndex + 1) % playlist.getSongs().size();

        currentItem = playlist.getSongs().get(playlistIndex);
        Log.d("PLAYLIST", currentItem.getName() + "  " + playlistIndex + "/" + playlist.getSongs().size());

        applyItem(currentItem);
    }

    public void setPattern(int[] groups) {
        // A copy, so later changes to the caller's array don't alter the pattern.
        int[] pattern = Arrays.copyOf(groups, groups.length);
        int tmpBeatsPerMeasure = 0;
        for (int i = 0; i < pattern.length; i++) {
            tmpBeatsPerMeasure += pattern[i];
        }
        // The sum of the groups: {3,2} gives 5.
        beatsPerMeasure = tmpBeatsPerMeasure;
        this.pattern = pattern;
        rebuildPattern();
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }



    /**
     * Owns one mono 16-bit AudioTrack at sampleRate; start must run before writeSamples, and stop
     * runs after.
     */
    protected static class AudioPlayer {

        private int sampleRate;
        private AudioTrack track;
        int minBufferSize;

        public AudioPlayer(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public void start() {
            if (track != null) {
                this.stop();
            }
            // Retries until the track reports that it is initialized. Each track gets the minimum
            // buffer size, so writes block as soon as that buffer is full.
            do {
                minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize, AudioTrack.MODE_STREAM);
            } while (track.getState() != AudioTrack.STATE_INITIALIZED);
            track.play();

        }

        public void stop() {
            // Only an initialized track is stopped and released.
            if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.stop();
                track.release();
            }
        }

        public void loadSounds() {

            // 6 s of 16-bit mono plus one byte, which is 264601 bytes at 44100 Hz.
            silenceBuffer = new byte[sampleRate * 6 + 1];
            for (int i = 0; i < silenceBuffer.length; i++) {
                silenceBuffer[i] = 0;
            }

            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    if (MetronomeActivity.getInstance() != null) {
                        // 8820 bytes is 0.2 s of 16-bit mono at 44100 Hz, the largest clickLength.
                        clickSamples[i][j] = new byte[8820];

                        InputStream in = MetronomeActivity.getInstance().getResources().openRawResource(
                                clickResIds[i][j]);
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                        int nRead;
                        byte[] data = new byte[1024];

                        try {
                            while ((nRead = in.read(data, 0, data.length)) >= 0) {
                                buffer.write(data, 0, nRead);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        byte[] buffArray = buffer.toByteArray();
                        // Copies at most 8820 bytes; a shorter resource leaves trailing zeros.
                        for (int k = 0; k < clickSamples[i][j].length && k < buffArray.length; k++) {
                            clickSamples[i][j][k] = buffArray[k];
                        }
                    }
                }
            }

        }

        public void writeSamples(byte[] buffer, int length) {
            try {
                // Maps the percentage to a gain between 0 and 1, so 50 gives 0.5. It is set on
                // every write, so a volume change takes effect on the next step.
                track.setStereoVolume(volume / 100f, volume / 100f);
                track.write(buffer, 0, length);
            } catch (IllegalStateException ignored) {
                //Track not initialized, this write is skipped
            }
        }

    }

    public class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    try {
                        // The instance check stops getInstance from building a new player only to
                        // pause it.
                        if (instance != null) {
                            Metronome.getInstance().setPaused(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // An answered call pauses playback, posts notification 2 that reopens
                // MetronomeActivity in a new task, releases the player and closes the activity.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    try {
                        if (instance != null) {
                            Metronome.getInstance().setPaused(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    NotificationManager mNotificationManager;

                    mNotificationManager = (NotificationManager) MetronomeAndTunerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    int icon = R.drawable.ic_notification;
                    CharSequence tickerText = MetronomeAndTunerApplication.getAppContext().getString(R.string.app_name);
                    long when = System.currentTimeMillis();
                    Context context = MetronomeAndTunerApplication.getAppContext();
                    String contentTitle = MetronomeAndTunerApplication.getAppContext().getString(R.string.notifCloseHeader);
                    String contentText = MetronomeAndTunerApplication.getAppContext().getString(R.string.notifCloseDescription);

                    Intent notificationIntent = new Intent(MetronomeAndTunerApplication.getAppContext(), MetronomeActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent contentIntent = PendingIntent.getActivity(MetronomeAndTunerApplication.getAppContext(), 0, notificationIntent, 0);

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context);
                    mBuilder.setContentIntent(contentIntent);
                    mBuilder.setSmallIcon(icon);
                    mBuilder.setTicker(tickerText);
                    mBuilder.setWhen(when);
                    mBuilder.setContentTitle(contentTitle);
                    mBuilder.setContentText(contentText);

                    mNotificationManager.notify(2, mBuilder.build());
                    // Clears instance, so a later IDLE event skips the resume.
                    Metronome.getInstance().release();
                    if (MetronomeActivity.getInstance() != null) {
                        MetronomeActivity.getInstance().finish();
                    }

                    break;
                // Resumes only if the player still exists; after an answered call it does not.
                case TelephonyManager.CALL_STATE_IDLE:
                    try {
                        if (instance != null) {
                            Metronome.getInstance().setPaused(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
