package pl.weldevo.guitarstuner.util;

import com.weldevo.metronome_pitchfork.R;

import pl.weldevo.guitarstuner.MetronomeAndTunerApplication;

/** Tells which store this build is for, from R.string.market_switch ("play" or "samsung"). */
public class DeviceUtils {

    public static boolean isSamsungStore() {
        return "samsung".equals(MetronomeAndTunerApplication.getAppContext().getString(R.string.market_switch));
    }
}
