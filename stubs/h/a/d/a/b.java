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
 * had here. It answers unpaid: no purchase goes through and no purchase is owned.
 */
public class b {

    /** The store's answer to a purchase of a product: null, unpaid. Tests alone may replace it. */
    public static Function1<String, Purchase> store = sku -> null;

    private final List<Purchase> owned = new ArrayList<>();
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

    /** Runs the purchase flow, then reports the owned purchases. */
    public void purchase(Activity activity, String sku) {
        Purchase purchase = store.invoke(sku);
        if (purchase != null) {
            owned.add(purchase);
        }
        queryOwnedPurchases();
    }
}
