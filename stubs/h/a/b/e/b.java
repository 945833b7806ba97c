package h.a.b.e;

import android.app.Activity;

import androidx.lifecycle.LiveData;

/**
 * Stand-in for the payments-manager type of the maker's core library, which can't be had here;
 * pl.weldevo.gms.payments.b implements it.
 */
public interface b {

    /** Takes the purchases that the billing manager reports as owned. */
    void connect(h.a.d.a.b billingManager);

    void purchase(Activity activity, String sku);

    LiveData<Boolean> getNoAdsActive();
}
