/*
 * Stores, watches and looks up billing purchases in the purchase_table SQLite table through Room.
 * Each Purchase is turned into a string by PurchaseConverter when written and parsed back when
 * read, and findByData matches on that string. The writes (insert and deleteAll) run through
 * CoroutinesRoom.execute inside an explicit transaction, while reads run outside one. replaceAll
 * runs the interface's default logic inside a single Room transaction. The insertion adapter and
 * the delete statement are built once in the constructor and reused by every call.
 */
package pl.weldevo.gms.payments;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.android.billingclient.api.Purchase;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PurchaseDaoImpl implements PurchaseDao {
    /**
     * Room database that every query and transaction here runs against.
     */
    private final RoomDatabase database;

    /**
     * Binds an entity's id and serialized data to the INSERT OR REPLACE statement each time insert
     * runs.
     */
    private final androidx.room.EntityInsertionAdapter<PurchaseEntity> insertionAdapter;

    /**
     * One converter serves both binding (fromPurchase) and reading rows back (toPurchase), so
     * stored strings and queried strings come from the same mapping.
     */
    private final PurchaseConverter converter = new PurchaseConverter();

    /**
     * Reusable DELETE statement; each use must acquire it and then release it again.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    public PurchaseDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new androidx.room.EntityInsertionAdapter<PurchaseEntity>(database) {
            @Override
            public String createQuery() {
                // nullif turns a bound id of 0 into NULL, so an entity whose id was never set is
                // written without an explicit id. A nonzero id is written as given, and OR REPLACE
                // swaps out any row it conflicts with.
                return "INSERT OR REPLACE INTO `purchase_table` (`id`,`data`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, PurchaseEntity entity) {
                statement.bindLong(1, entity.getId());
                // If the converter returns null, the column is bound as SQL NULL instead of a
                // string.
                final String _tmp = converter.fromPurchase(entity.getData());
                if (_tmp == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, _tmp);
                }
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM purchase_table";
            }
        };
    }

    @Override
    public Object insert(final PurchaseEntity entity, final kotlin.coroutines.Continuation<? super Unit> continuation) {
        // The true argument marks this as a write for Room, and the Callable still opens its own
        // transaction.
        return androidx.room.CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    insertionAdapter.insert(entity);
                    // The transaction is marked successful only after the insert returns, so if
                    // the insert throws, endTransaction in the finally rolls it back.
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAll(final kotlin.coroutines.Continuation<? super Unit> continuation) {
        return androidx.room.CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired before the transaction and released in the finally
                // after endTransaction, so the shared statement goes back to Room even when the
                // delete fails.
                final androidx.sqlite.db.SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
                database.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    deleteAllStatement.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public kotlinx.coroutines.flow.Flow<List<PurchaseEntity>> observeAll() {
        final String _sql = "SELECT * FROM purchase_table";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The flow re-runs the Callable each time purchase_table is invalidated, so every emission
        // is a fresh list of all rows.
        return androidx.room.CoroutinesRoom.createFlow(database, false, new String[]{"purchase_table"}, new Callable<List<PurchaseEntity>>() {
            @Override
            public List<PurchaseEntity> call() throws Exception {
                final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfData = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    // The list is sized from the cursor count; an empty table yields an empty
                    // list, not null.
                    final List<PurchaseEntity> _result = new ArrayList<PurchaseEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final PurchaseEntity _item = new PurchaseEntity(converter.toPurchase(_cursor.getString(_cursorIndexOfData)));
                        // The id is set after construction because PurchaseEntity is built from
                        // its data alone.
                        _item.setId(_cursor.getInt(_cursorIndexOfId));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Every re-run of the flow reuses this query, so it is released only when the
                // Callable is finalized, not after one query.
                _statement.release();
            }
        });
    }

    @Override
    public Object replaceAll(final Purchase[] purchases,
            final kotlin.coroutines.Continuation<? super Unit> continuation) {
        // The work is done by the interface's default replaceAll, called with this DAO and wrapped
        // in RoomDatabaseKt.withTransaction.
        return RoomDatabaseKt.withTransaction(database, new kotlin.jvm.functions.Function1<kotlin.coroutines.Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(kotlin.coroutines.Continuation<? super Unit> transactionContinuation) {
                // The default method gets the transaction's continuation, not the outer one, so
                // its suspending calls resume inside the transaction.
                return PurchaseDao.DefaultImpls.replaceAll(PurchaseDaoImpl.this, purchases, transactionContinuation);
            }
        }, continuation);
    }

    @Override
    public Object findByData(final Purchase purchase,
            final kotlin.coroutines.Continuation<? super PurchaseEntity> continuation) {
        // Rows match only on exact equality of the serialized string, so a purchase is found only
        // if the converter renders it identically.
        final String _sql = "SELECT * FROM purchase_table WHERE data = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        final String _tmp = converter.fromPurchase(purchase);
        // When the converter gives null the parameter is bound as NULL, and in SQL "data = NULL"
        // matches no row, so the result is null.
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, _tmp);
        }
        return androidx.room.CoroutinesRoom.execute(database, false, new Callable<PurchaseEntity>() {
            @Override
            public PurchaseEntity call() throws Exception {
                final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfData = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final PurchaseEntity _result;
                    // Only the first matching row is read; if nothing matches, the result is null.
                    if(_cursor.moveToFirst()) {
                        _result = new PurchaseEntity(converter.toPurchase(_cursor.getString(_cursorIndexOfData)));
                        _result.setId(_cursor.getInt(_cursorIndexOfId));
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // This query runs only once, so its statement is released right after the
                    // cursor is closed.
                    _statement.release();
                }
            }
        }, continuation);
    }
}
