package pl.weldevo.gms.payments;

import android.database.Cursor;

import androidx.room.l;
import androidx.room.m;
import androidx.room.p;
import androidx.room.t;

import com.android.billingclient.api.Purchase;

import g.s;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Keeps purchases in purchase_table. Each row holds an integer id and the purchase as text
 * produced by PurchaseConverter, and every read converts that text back.
 */
public final class PurchaseDaoImpl implements PurchaseDao {
    private final l database;

    private final androidx.room.e_2<PurchaseEntity> insertionAdapter;

    private final PurchaseConverter converter = new PurchaseConverter();

    private final t deleteAllStatement;

    public PurchaseDaoImpl(final l database) {
        this.database = database;
        this.insertionAdapter = new androidx.room.e_2<PurchaseEntity>(database) {
            @Override
            public String d() {
                // nullif binds an id of 0 as NULL, so a new entity is written without a fixed key.
                // A nonzero id replaces the row with that id, because of INSERT OR REPLACE.
                return "INSERT OR REPLACE INTO `purchase_table` (`id`,`data`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void g(e.p.a.f_2 statement, PurchaseEntity entity) {
                statement.B(1, entity.getId());
                final String _tmp = converter.fromPurchase(entity.getData());
                // A purchase that converts to null is stored as SQL NULL, not as a string.
                if (_tmp == null) {
                    statement.q(2);
                } else {
                    statement.i(2, _tmp);
                }
            }
        };
        new androidx.room.d_2<PurchaseEntity>(database) {
            @Override
            public String d() {
                return "DELETE FROM `purchase_table` WHERE `id` = ?";
            }
        };
        this.deleteAllStatement = new t(database) {
            @Override
            public String d() {
                final String _query = "DELETE FROM purchase_table";
                return _query;
            }
        };
        new t(database) {
            @Override
            public String d() {
                final String _query = "DELETE FROM purchase_table WHERE data = ?";
                return _query;
            }
        };
    }

    @Override
    public Object insert(final PurchaseEntity entity, final g.v.d_2<? super s> $completion) {
        return androidx.room.a.b(database, true, new Callable<s>() {
            @Override
            public s call() throws Exception {
                database.c();
                try {
                    insertionAdapter.h(entity);
                    database.v();
                    return s.a;
                } finally {
                    database.g();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(final g.v.d_2<? super s> $completion) {
        return androidx.room.a.b(database, true, new Callable<s>() {
            @Override
            public s call() throws Exception {
                final e.p.a.f_2 _stmt = deleteAllStatement.a();
                database.c();
                try {
                    _stmt.l();
                    database.v();
                    return s.a;
                } finally {
                    database.g();
                    // This runs in finally, so the statement taken from deleteAllStatement is
                    // passed back to it even when the delete throws.
                    deleteAllStatement.f(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public kotlinx.coroutines.z2.d_2<List<PurchaseEntity>> observeAll() {
        final String _sql = "SELECT * FROM purchase_table";
        // The query has no placeholders, so zero arguments are declared.
        final p _statement = p.d(_sql, 0);
        // Every run of this Callable reuses the same _statement. It is therefore released in
        // finalize, not after each read as in findByData.
        return androidx.room.a.a(database, false, new String[]{"purchase_table"}, new Callable<List<PurchaseEntity>>() {
            @Override
            public List<PurchaseEntity> call() throws Exception {
                final Cursor _cursor = androidx.room.x.c.c(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = androidx.room.x.b.b(_cursor, "id");
                    final int _cursorIndexOfData = androidx.room.x.b.b(_cursor, "data");
                    // Sized to the row count, so the list never grows while rows are added.
                    final List<PurchaseEntity> _result = new ArrayList<PurchaseEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfData);
                        final Purchase _tmpData;
                        _tmpData = converter.toPurchase(_tmp);
                        final PurchaseEntity _item;
                        _item = new PurchaseEntity(_tmpData);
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
                _statement.k();
            }
        });
    }

    @Override
    public Object replaceAll(final Purchase[] purchases,
            final g.v.d_2<? super s> continuation) {
        // The work is done by the interface's default replaceAll, called with this DAO and wrapped
        // in m.c.
        return m.c(database, new g.y.c.l<g.v.d_2<? super s>, Object>() {
            @Override
            public Object invoke(g.v.d_2<? super s> d) {
                return PurchaseDao.DefaultImpls.replaceAll(PurchaseDaoImpl.this, purchases, d);
            }
        }, continuation);
    }

    @Override
    public Object findByData(final Purchase purchase,
            final g.v.d_2<? super PurchaseEntity> continuation) {
        final String _sql = "SELECT * FROM purchase_table WHERE data = ?";
        final p _statement = p.d(_sql, 1);
        int _argIndex = 1;
        // A purchase is found only when its converted text equals the stored text exactly. A null
        // conversion binds NULL, and data = NULL never matches in SQL, so the result is then null.
        final String _tmp = converter.fromPurchase(purchase);
        if (_tmp == null) {
            _statement.q(_argIndex);
        } else {
            _statement.i(_argIndex, _tmp);
        }
        return androidx.room.a.b(database, false, new Callable<PurchaseEntity>() {
            @Override
            public PurchaseEntity call() throws Exception {
                final Cursor _cursor = androidx.room.x.c.c(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = androidx.room.x.b.b(_cursor, "id");
                    final int _cursorIndexOfData = androidx.room.x.b.b(_cursor, "data");
                    final PurchaseEntity _result;
                    // Only the first matching row is used. With no match the result is null, not
                    // an exception.
                    if(_cursor.moveToFirst()) {
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfData);
                        final Purchase _tmpData;
                        _tmpData = converter.toPurchase(_tmp_1);
                        _result = new PurchaseEntity(_tmpData);
                        _result.setId(_cursor.getInt(_cursorIndexOfId));
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // This statement serves one query, so it is released right after the read.
                    _statement.k();
                }
            }
        }, continuation);
    }
}
