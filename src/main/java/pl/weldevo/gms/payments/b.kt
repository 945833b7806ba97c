package pl.weldevo.gms.payments

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import core.library.main.ui.CoreMainActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The payments manager: purchases go to the billing manager, and the purchases that it reports
 * as owned are kept in purchase_table. No-ads is active while a purchase of `<package>.noads` is
 * kept there.
 */
class b(activity: CoreMainActivity, devKeys: List<String> = emptyList()) : h.a.b.e.b {
    private val noAdsSku = activity.packageName + ".noads"
    private val dao = PurchaseDatabase.get(activity).purchaseDao()
    private val scope = MainScope()
    private val noAdsActive = MutableLiveData(false)
    private var billingManager: h.a.d.a.b? = null

    init {
        scope.launch {
            dao.observeAll().collect { entities ->
                noAdsActive.value = entities.any { it.data?.products?.contains(noAdsSku) == true }
            }
        }
    }

    override fun connect(billingManager: h.a.d.a.b) {
        this.billingManager = billingManager
        billingManager.setPurchasesListener { owned ->
            scope.launch { dao.replaceAll(*owned.toTypedArray()) }
        }
        billingManager.queryOwnedPurchases()
    }

    override fun purchase(activity: Activity, sku: String) {
        billingManager?.purchase(activity, sku)
    }

    override fun getNoAdsActive(): LiveData<Boolean> = noAdsActive
}
