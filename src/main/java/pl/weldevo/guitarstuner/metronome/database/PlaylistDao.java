/*
 * Reads playlists from the Playlists table through the shared DatabaseManager handle, which must
 * already be open. Only the Id column is fetched, so each Playlist carries just its id.
 */
package pl.weldevo.guitarstuner.metronome.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import pl.weldevo.guitarstuner.metronome.model.Playlist;

public class PlaylistDao {

    private static String[] columns = {"Id"};

    private static Playlist fromCursor(Cursor cursor) {
        Playlist p = new Playlist();
        p.setId(cursor.getLong(cursor.getColumnIndex("Id")));
        return p;
    }

    public static List<Playlist> getAll() {
        DatabaseManager manager = DatabaseManager.getInstance(null);
        List<Playlist> playlists = new ArrayList<Playlist>();
        Cursor c = manager.getDatabase().query("Playlists",
                columns, null, null, null, null, null);

        // Walks every row; an empty table yields an empty list rather than null.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            playlists.add(fromCursor(c));
        }
        c.close();

        return playlists;
    }

    public static Playlist getById(long id) {
        Playlist playlist = null;
        DatabaseManager manager = DatabaseManager.getInstance(null);
        Cursor c = manager.getDatabase().query("Playlists",
                columns, "Id=" + id, null, null, null, null);

        // If no row has this id, the cursor is already past the end and null is returned.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            playlist = fromCursor(c);
        }
        c.close();
        return playlist;
    }
}
