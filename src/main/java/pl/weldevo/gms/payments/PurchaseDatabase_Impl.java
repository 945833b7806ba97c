/*
 * Room implementation of PurchaseDatabase. Its open helper creates purchase_table on first open,
 * its tracker watches that table for changes, and one PurchaseDaoImpl is built on demand and
 * shared.
 */
package pl.weldevo.gms.payments;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/** What Room's compiler would write for PurchaseDatabase: the schema and the DAO. */
public final class PurchaseDatabase_Impl extends PurchaseDatabase {
    private volatile PurchaseDao purchaseDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(new SupportSQLiteOpenHelper.Callback(1) {
                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        // Each row holds an auto-incremented id and a nullable text column for the
                        // purchase.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `purchase_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)");
                    }

                    @Override
                    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase db) {
                        // Records the open database in the inherited field, then starts change
                        // tracking on it.
                        mDatabase = db;
                        internalInitInvalidationTracker(db);
                    }
                })
                .build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only purchase_table is tracked; the two empty maps mean no shadow tables and no views.
        return new InvalidationTracker(this, new HashMap<>(), new HashMap<>(), "purchase_table");
    }

    @Override
    public void clearAllTables() {
        // DELETE empties the table, but SQLite keeps the AUTOINCREMENT counter, so new ids
        // continue from the highest one used.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `purchase_table`");
    }

    @Override
    public PurchaseDao purchaseDao() {
        // The lock is taken only while no DAO exists, and the inner check stops two threads from
        // each building one.
        if (purchaseDao == null) {
            synchronized (this) {
                if (purchaseDao == null) {
                    purchaseDao = new PurchaseDaoImpl(this);
                }
            }
        }
        return purchaseDao;
    }
}
