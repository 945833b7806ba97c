/*
 * Links tuner mode to sound output. In play mode the target note sounds, using the instrument's
 * own sample when possible and otherwise the engine's oscillator at the target's shifted
 * frequency. Changing mode stops any play-mode output, sets the engine and player play flags, and
 * starts the target when entering play mode. Pause stops both outputs; resume restarts the target
 * only in play mode. Concert pitch and temperament changes are ignored here.
 */
package pl.weldevo.guitarstuner.tuning;

import pl.weldevo.guitarstuner.audio.AudioEngine;
import pl.weldevo.guitarstuner.serialized.ConcertPitch;
import pl.weldevo.guitarstuner.serialized.Instrument;
import pl.weldevo.guitarstuner.serialized.Note;
import pl.weldevo.guitarstuner.serialized.Temperament;

public class TunerPresenter implements TunerControl {
    private SoundPlayer player;
    private Instrument instrument;
    private AudioEngine engine;
    private Note targetNote;
    private TunerManager.Mode mode;

    public TunerPresenter(AudioEngine engine, SoundPlayer player, Instrument instrument) {
        this.instrument = instrument;
        this.engine = engine;
        this.player = player;

        this.mode = TunerManager.Mode.AUTO;
        this.targetNote = instrument.getNote(0);
    }

    @Override
    public void onNoteSelected(int noteId) {
        // The tuned target was set just before; a fresh note from the id would play untuned.
        playTarget(targetNote);
    }

    @Override
    public void setMode(TunerManager.Mode mode) {
        // Choosing the current mode again does nothing, so playback is not restarted.
        if (this.mode != mode) {
            applyMode(mode);
        }
    }

    @Override
    public void setTargetNote(Note targetNote) {
        this.targetNote = targetNote;
        if (mode == TunerManager.Mode.PLAY) {
            playTarget(targetNote);
        }
    }

    @Override
    public void selectString(int stringIndex) {
        // The oscillator stops too, and the string sample plays in any mode. It repeats only if
        // the player's playing flag is set.
        stopPlayback();
        player.playNote(instrument, stringIndex);
    }

    @Override
    public void onConcertPitchChanged(ConcertPitch concertPitch) {
        // do nothing
    }

    @Override
    public void onInstrumentChanged(Instrument instrument) {
        this.instrument = instrument;
        player.onInstrumentChanged(instrument);
    }

    @Override
    public void onTemperamentChanged(Temperament temperament) {
        // do nothing
    }

    @Override
    public void onPause() {
        stopPlayback();
    }

    @Override
    public void onResume() {
        if (mode == TunerManager.Mode.PLAY) {
            playTarget(targetNote);
        }
    }

    private void applyMode(TunerManager.Mode mode) {
        // The old mode is checked before it is overwritten, so leaving play mode silences both
        // sample and oscillator.
        if (this.mode == TunerManager.Mode.PLAY) {
            stopPlayback();
        }

        this.mode = mode;
        switch (mode) {
            case AUTO:
                engine.setPlayMode(false);
                player.setPlaying(false);
                break;
            case PLAY:
                engine.setPlayMode(true);
                player.setPlaying(true);
                playTarget(targetNote);
                break;
            case MANUAL:
                engine.setPlayMode(false);
                player.setPlaying(false);
                break;
            default:
                break;
        }
    }

    private void playTarget(Note targetNote) {
        // The sample is tried first. The oscillator runs only if the target is not one of the
        // instrument's notes or the player refuses, for example while sounds load, and a target
        // exists. Otherwise the oscillator is stopped.
        if (!playInstrumentNote() && targetNote != null) {
            double freq = targetNote.getShiftedFrequencyInHz();
            // play oscillator
            player.stop();
            if (!engine.isOscillatorPlaying()) {
                engine.startOscillator(freq);
            } else {
                engine.setOscillatorFrequency(freq);
            }
        } else {
            // stop oscillator
            engine.stopOscillator();
        }
    }

    private void stopPlayback() {
        player.stop();
        engine.stopOscillator();
    }

    private boolean playInstrumentNote() {
        // INVALID_INDEX means the target is not among the instrument's notes, and the player is
        // stopped so no earlier sample keeps sounding.
        int noteIndex = instrument.findNoteIndex(targetNote);
        if (noteIndex != Instrument.INVALID_INDEX) {
            return player.playNote(instrument, noteIndex);
        } else {
            player.stop();
            return false;
        }
    }
}
