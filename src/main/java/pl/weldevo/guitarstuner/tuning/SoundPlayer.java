/*
 * Contract for players that sound an instrument's notes, stop them and follow instrument changes.
 */
package pl.weldevo.guitarstuner.tuning;

import pl.weldevo.guitarstuner.serialized.Instrument;

public interface SoundPlayer {
    void stop();
    void setPlaying(boolean playing);
    boolean playNote(Instrument instrument, int noteIndex);
    void onInstrumentChanged(Instrument instrument);
}
