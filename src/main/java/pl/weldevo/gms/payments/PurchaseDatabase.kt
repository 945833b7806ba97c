/*
 * Gives one shared Room database of purchases, stored as purchases.db, together with its purchase
 * DAO.
 */
package pl.weldevo.gms.payments

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/** The Room database of purchase_table; PurchaseDatabase_Impl builds it and its PurchaseDaoImpl. */
abstract class PurchaseDatabase : RoomDatabase() {
    abstract fun purchaseDao(): PurchaseDao

    companion object {
        @Volatile
        private var instance: PurchaseDatabase? = null

        /**
         * The volatile read skips the lock once the database exists, and the second check inside
         * the lock stops two threads from each building one. The application context keeps the
         * cached database from holding the given activity.
         */
        fun get(context: Context): PurchaseDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, PurchaseDatabase::class.java, "purchases.db")
                .build().also { instance = it }
        }
    }
}
