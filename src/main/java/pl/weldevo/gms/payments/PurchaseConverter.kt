package pl.weldevo.gms.payments

import com.android.billingclient.api.Purchase
import com.google.gson.Gson

/** Turns a purchase into text (its JSON and signature) and back; null gives null. */
class PurchaseConverter {
    private val gson = Gson()

    fun fromPurchase(purchase: Purchase?): String? =
        purchase?.let { gson.toJson(arrayOf(it.originalJson, it.signature)) }

    fun toPurchase(text: String?): Purchase? =
        text?.let { gson.fromJson(it, Array<String>::class.java) }?.let { Purchase(it[0], it[1]) }
}
