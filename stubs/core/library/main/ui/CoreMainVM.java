package core.library.main.ui;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import core.library.ads.BannerHelper;
import core.library.ads.InterstitialHelper;

/**
 * Stand-in for the maker's main view model (its core library can't be had here): it joins the
 * billing, payments and ad managers that the app's view-model factory hands it.
 */
public class CoreMainVM extends ViewModel {

    private final h.a.b.e.b paymentsManager;
    private final pl.weldevo.gms.ads.a adManager;

    public CoreMainVM(h.a.d.a.b billingManager, h.a.b.e.b paymentsManager, pl.weldevo.gms.ads.a adManager) {
        this.paymentsManager = paymentsManager;
        this.adManager = adManager;
        paymentsManager.connect(billingManager);
    }

    public InterstitialHelper getInterstitialHelper() {
        return adManager.getInterstitialHelper();
    }

    public BannerHelper getBannerHelper() {
        return adManager.getBannerHelper();
    }

    public LiveData<Boolean> getNoAdsActive() {
        return paymentsManager.getNoAdsActive();
    }

    public void purchase(Activity activity, String sku) {
        paymentsManager.purchase(activity, sku);
    }

    /** Resets the ad preferences. */
    public void j() {
        adManager.resetAdPreferences();
    }
}
