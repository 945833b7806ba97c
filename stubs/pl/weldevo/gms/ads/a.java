package pl.weldevo.gms.ads;

import core.library.ads.BannerHelper;
import core.library.ads.InterstitialHelper;
import core.library.main.ui.CoreMainActivity;

/**
 * Stand-in for the maker's ad manager over an ad network, which can't be had here: no ad is
 * shown, the banner takes no room and a reset of the ad preferences is taken.
 */
public class a {

    private final InterstitialHelper interstitialHelper = new InterstitialHelper();
    private final BannerHelper bannerHelper = new BannerHelper();
    /** How many times the ad preferences were reset. */
    public static int adPreferencesResets;

    public a(CoreMainActivity activity, h.a.a.f.a appConfig) {
    }

    public InterstitialHelper getInterstitialHelper() {
        return interstitialHelper;
    }

    public BannerHelper getBannerHelper() {
        return bannerHelper;
    }

    public void resetAdPreferences() {
        adPreferencesResets++;
    }
}
