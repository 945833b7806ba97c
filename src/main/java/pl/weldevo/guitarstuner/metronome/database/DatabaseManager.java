/*
 * Holds one shared SQLiteDatabase handle for the metronome database, opened and closed through a
 * MetronomeDatabase helper. The DAOs call getInstance(null) and then getDatabase(), so open() must
 * run before any query, because getDatabase() returns null until then and again after close().
 */
package pl.weldevo.guitarstuner.metronome.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import pl.weldevo.guitarstuner.MetronomeAndTunerApplication;
import pl.weldevo.guitarstuner.metronome.MetronomeDatabase;

public class DatabaseManager {

    static DatabaseManager instance;

    /**
     * A non-null context always builds a new, unopened manager that replaces the shared one, so
     * open() is needed again afterwards; null reuses the existing instance or creates one from the
     * application context.
     */
    public static DatabaseManager getInstance(Context context) {
        if(context == null){
            if(instance == null){
                instance = new DatabaseManager(MetronomeAndTunerApplication.getAppContext());
            }
        } else {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    private MetronomeDatabase helper;
    private SQLiteDatabase database = null;

    private DatabaseManager(Context context) {
        helper = new MetronomeDatabase(context);
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    public Boolean isOpen() {
        return this.database != null;
    }

    public void close() {

        if (isOpen()) {
            helper.close();
            database = null;
        }
    }

    public void open() throws SQLException {

        if (!isOpen()) {
            database = helper.getWritableDatabase();
        }
    }
}
