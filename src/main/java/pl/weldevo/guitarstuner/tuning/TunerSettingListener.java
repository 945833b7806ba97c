/*
 * Callbacks for instrument, temperament and concert pitch changes; TunerManager implements them
 * and also forwards each to another listener.
 */
package pl.weldevo.guitarstuner.tuning;

import pl.weldevo.guitarstuner.serialized.ConcertPitch;
import pl.weldevo.guitarstuner.serialized.Instrument;
import pl.weldevo.guitarstuner.serialized.Temperament;

public interface TunerSettingListener {
    void onInstrumentChanged(Instrument instrument);
    void onTemperamentChanged(Temperament temperament);
    void onConcertPitchChanged(ConcertPitch concertPitch);
}
