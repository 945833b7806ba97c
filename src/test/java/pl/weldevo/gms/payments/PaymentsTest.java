package pl.weldevo.gms.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.billingclient.api.Purchase;

import core.library.main.ui.CoreMainActivity;
import core.library.viewmodel.factory.CoreViewModelFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import pl.weldevo.guitarstuner.MetronomeViewModelFactory;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /** Test-only activity on the base until a real one builds on it in these tests. */
    public static class AdsActivity extends CoreMainActivity {
        boolean adsShown;
        boolean adsHidden;

        @Override
        public CoreViewModelFactory getViewModelFactory() {
            return new MetronomeViewModelFactory(this);
        }

        @Override
        public void showAds() {
            adsShown = true;
        }

        @Override
        public void hideAds() {
            adsHidden = true;
        }
    }

    private final PurchaseDao dao = PurchaseDatabase.Companion.get(RuntimeEnvironment.getApplication()).purchaseDao();

    @After
    public void unpaid() throws Exception {
        h.a.d.a.b.store = sku -> null;
        run(continuation -> dao.deleteAll(continuation));
    }

    private static Purchase purchaseOf(String sku, String token) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":1}", "signature");
    }

    @SuppressWarnings("rawtypes")
    private interface Call {
        Object call(kotlin.coroutines.Continuation continuation);
    }

    @SuppressWarnings("unchecked")
    private static <T> T run(Call call) throws InterruptedException {
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.call(continuation));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<PurchaseEntity> stored() throws InterruptedException {
        return run(continuation -> FlowKt.first(dao.observeAll(), continuation));
    }

    @Test
    public void noAdsPurchaseHidesAdsOnlyWhenPaid() throws Exception {
        AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
        String sku = activity.getPackageName() + ".noads";
        AtomicBoolean interstitialDone = new AtomicBoolean();
        activity.getCoreMainVM().getInterstitialHelper().showThen(false, removed -> {
            interstitialDone.set(true);
            return Unit.INSTANCE;
        });
        assertTrue(interstitialDone.get());
        assertTrue(activity.adsShown);

        activity.getCoreMainVM().purchase(activity, sku);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.adsHidden);
        assertTrue(stored().isEmpty());

        h.a.d.a.b.store = product -> {
            try {
                return purchaseOf(product, "token");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        activity.getCoreMainVM().purchase(activity, sku);
        await(() -> activity.adsHidden);
        assertEquals(sku, stored().get(0).getData().getProducts().get(0));
        assertTrue(activity.getCoreMainVM().getNoAdsActive().getValue());
    }

    @Test
    public void daoReplacesFindsByExactTextAndDeletes() throws Exception {
        Purchase first = purchaseOf("a", "1");
        Purchase second = purchaseOf("b", "2");
        run(continuation -> dao.replaceAll(new Purchase[]{first}, continuation));
        run(continuation -> dao.replaceAll(new Purchase[]{second}, continuation));
        List<PurchaseEntity> kept = stored();
        assertEquals(1, kept.size());
        assertEquals(second.getOriginalJson(), kept.get(0).getData().getOriginalJson());

        PurchaseEntity found = run(continuation -> dao.findByData(second, continuation));
        assertEquals(kept.get(0).getId(), found.getId());
        assertNull(run(continuation -> dao.findByData(first, continuation)));
        Purchase otherSignature = new Purchase(second.getOriginalJson(), "other");
        assertNull(run(continuation -> dao.findByData(otherSignature, continuation)));

        run(continuation -> dao.deleteAll(continuation));
        assertTrue(stored().isEmpty());
    }
}
