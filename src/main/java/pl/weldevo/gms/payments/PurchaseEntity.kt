package pl.weldevo.gms.payments

import com.android.billingclient.api.Purchase

/** A row of purchase_table: an id and the purchase, kept as text through PurchaseConverter. */
class PurchaseEntity(val data: Purchase?) {
    var id: Int = 0
}
