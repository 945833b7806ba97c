/*
 * Tests the purchase DAO of a Room-style purchase database from Java under Robolectric. Kotlin
 * suspend functions are driven through run, which wraps each call in runBlocking and hands it the
 * Continuation, so every DAO call finishes before the next line runs. The DAO is static and shared
 * by all tests, and MainActivityTest reuses empty and purchaseOf, so the table and h.a.d.a.b.owned
 * are cleared after each test to keep runs independent.
 */
package pl.weldevo.gms.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;

import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /**
     * Built once for the Robolectric application and shared across tests, so rows persist until
     * empty() deletes them.
     */
    private static final PurchaseDao dao = PurchaseDatabase.Companion.get(RuntimeEnvironment.getApplication()).purchaseDao();

    @After
    public void empty() throws Exception {
        // Public so other test classes can call it from their own @After and start each test with
        // no owned or stored purchases.
        h.a.d.a.b.owned.clear();
        run(continuation -> dao.deleteAll(continuation));
    }

    public static Purchase purchaseOf(String sku, String token) throws Exception {
        // The purchase is built only from a hand-written JSON text and a fixed signature; the same
        // text with another signature makes a second Purchase with different data.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":1}", "signature");
    }

    @SuppressWarnings("rawtypes")
    public interface Call {
        /**
         * A Java lambda cannot call a suspend function directly, so it receives the Continuation
         * and passes it as the last argument.
         */
        Object call(kotlin.coroutines.Continuation continuation);
    }

    @SuppressWarnings("unchecked")
    public static <T> T run(Call call) throws InterruptedException {
        // Blocks the test thread until the suspend call completes; the cast to T is unchecked, so
        // a wrong expected type fails only where the result is used.
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.call(continuation));
    }

    public static List<PurchaseEntity> stored() throws InterruptedException {
        // Takes only the first value the flow emits, giving the table contents at that moment
        // rather than a live stream.
        return run(continuation -> FlowKt.first(dao.observeAll(), continuation));
    }

    @Test
    public void daoReplacesFindsByExactTextAndDeletes() throws Exception {
        Purchase first = purchaseOf("a", "1");
        Purchase second = purchaseOf("b", "2");
        run(continuation -> dao.replaceAll(new Purchase[]{first}, continuation));
        // The second replaceAll drops the first purchase, so only one row, the second, remains.
        run(continuation -> dao.replaceAll(new Purchase[]{second}, continuation));
        List<PurchaseEntity> kept = stored();
        assertEquals(1, kept.size());
        assertEquals(second.getOriginalJson(), kept.get(0).getData().getOriginalJson());

        PurchaseEntity found = run(continuation -> dao.findByData(second, continuation));
        assertEquals(kept.get(0).getId(), found.getId());
        assertNull(run(continuation -> dao.findByData(first, continuation)));
        Purchase otherSignature = new Purchase(second.getOriginalJson(), "other");
        // Same JSON but another signature finds nothing, so a lookup must match the signature as
        // well as the JSON text.
        assertNull(run(continuation -> dao.findByData(otherSignature, continuation)));

        run(continuation -> dao.deleteAll(continuation));
        assertTrue(stored().isEmpty());
    }
}
