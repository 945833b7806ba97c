/*
 * Writes and removes rows of the PlaylistSong link table, which ties a song to a playlist with a
 * play order. It works on the shared open database handle, and reading a row back triggers lookups
 * of its playlist and song by id.
 */
package pl.weldevo.guitarstuner.metronome.database;

import android.content.ContentValues;
import android.database.Cursor;

import pl.weldevo.guitarstuner.metronome.model.PlaylistSong;

public class PlaylistSongDao {

    private static String[] columns = {"IdList", "IdSong", "PlayOrder"};

    public static PlaylistSong insert(long playlistId, long songId, long playOrder) {
        ContentValues values = new ContentValues();
        values.put("IdList", playlistId);
        values.put("IdSong", songId);
        values.put("PlayOrder", playOrder);
        DatabaseManager.getInstance(null).getDatabase().insert("PlaylistSong", null, values);

        // read back the inserted row
        Cursor c = DatabaseManager.getInstance(null).getDatabase().query("PlaylistSong",
                columns, "IdList = " + playlistId + " and IdSong = " + songId, null, null, null, null);

        // If several rows share this playlist and song pair, the first row the query returns is
        // used.
        c.moveToFirst();
        PlaylistSong playlistSong = fromCursor(c);

        c.close();
        return playlistSong;
    }

    private static PlaylistSong fromCursor(Cursor cursor) {
        PlaylistSong p = new PlaylistSong();
        p.loadPlaylist(cursor.getLong(cursor.getColumnIndex("IdList")));
        p.loadSong(cursor.getLong(cursor.getColumnIndex("IdSong")));
        // The PlayOrder value is what gets stored as the id, so toString prints the play order.
        p.setId(cursor.getLong(cursor.getColumnIndex("PlayOrder")));
        return p;
    }

    public static void deleteByPlaylist(int playlistId) {

        // Removes every link row of the playlist; when nothing matches, nothing is deleted.
        DatabaseManager.getInstance(null).getDatabase().delete("PlaylistSong", "IdList = " + playlistId, null);
    }
}
