package h.a.d.a;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the maker's billing manager over the app store's billing service, which can't be
 * had here. It answers unpaid: no purchase goes through and the account owns none.
 */
public class b {

    /** The purchases that the store account owns: none. Tests alone may add to it. */
    public static final List<Purchase> owned = new ArrayList<>();

    private Function1<? super List<Purchase>, Unit> purchasesListener = purchases -> Unit.INSTANCE;

    public b(Application application, h.a.a.f.a appConfig) {
    }

    public void setPurchasesListener(Function1<? super List<Purchase>, Unit> listener) {
        purchasesListener = listener;
    }

    /** Reports the owned purchases to the listener. */
    public void queryOwnedPurchases() {
        purchasesListener.invoke(new ArrayList<>(owned));
    }

    /** Runs the purchase flow: nothing is sold here, so it ends by reporting what is owned. */
    public void purchase(Activity activity, String sku) {
        queryOwnedPurchases();
    }
}
