package pl.weldevo.gms.payments

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.Flow

/** The purchases kept in purchase_table; PurchaseDaoImpl implements it. */
interface PurchaseDao {
    suspend fun insert(entity: PurchaseEntity)

    suspend fun deleteAll()

    fun observeAll(): Flow<List<PurchaseEntity>>

    suspend fun findByData(purchase: Purchase): PurchaseEntity?

    /** Keeps exactly the given purchases; PurchaseDaoImpl runs it in one transaction. */
    suspend fun replaceAll(vararg purchases: Purchase) {
        deleteAll()
        purchases.forEach { insert(PurchaseEntity(it)) }
    }
}
