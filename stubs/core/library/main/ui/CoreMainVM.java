package core.library.main.ui;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import core.library.ads.BannerHelper;
import core.library.ads.InterstitialHelper;

/** Stand-in for the maker's main view model (its core library can't be had here). */
public class CoreMainVM extends ViewModel {

    private final InterstitialHelper interstitialHelper = new InterstitialHelper();
    private final BannerHelper bannerHelper = new BannerHelper();
    private final MutableLiveData<Boolean> noAdsActive = new MutableLiveData<>(false);

    public InterstitialHelper getInterstitialHelper() {
        return interstitialHelper;
    }

    public BannerHelper getBannerHelper() {
        return bannerHelper;
    }

    public LiveData<Boolean> getNoAdsActive() {
        return noAdsActive;
    }

    public void purchase(Activity activity, String sku) {
    }

    /** Resets the ad preferences. */
    public void j() {
    }
}
