/*
 * Maps Song objects to and from the Songs table through the shared DatabaseManager handle, which
 * must already be open. Reads go through fromCursor, or through fromCursorWithOrder when a join
 * with PlaylistSong also supplies PlayOrder. Writes build ContentValues from the Song getters,
 * storing bars as the semicolon text from getBarText, and reads parse that text back with
 * parseBars.
 */
package pl.weldevo.guitarstuner.metronome.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import pl.weldevo.guitarstuner.metronome.model.Song;

public class SongDao {

    /**
     * Every name here must exist in the query result, because fromCursor reads each of them by
     * name.
     */
    private static String[] columns = {"Id", "Name", "Tempo", "MetrumUp", "MetrumLo", "Bar", "SubDivision", "Volume"};

    private static Song fromCursor(Cursor cursor) {
        Song s = new Song();
        s.setId(cursor.getLong(cursor.getColumnIndex("Id")));
        s.setName(cursor.getString(cursor.getColumnIndex("Name")));
        // Integer columns are read as long and narrowed to int.
        s.setTempo((int) cursor.getLong(cursor.getColumnIndex("Tempo")));
        s.setMetrumUp((int) cursor.getLong(cursor.getColumnIndex("MetrumUp")));
        s.setMetrumLo((int) cursor.getLong(cursor.getColumnIndex("MetrumLo")));
        s.parseBars(cursor.getString(cursor.getColumnIndex("Bar")));
        s.setSubDivision((int) cursor.getLong(cursor.getColumnIndex("SubDivision")));
        s.setVolume((int) cursor.getLong(cursor.getColumnIndex("Volume")));
        return s;
    }

    /**
     * Same as fromCursor plus PlayOrder, so it only works on cursors that contain that column,
     * such as the join in getByPlaylist.
     */
    private static Song fromCursorWithOrder(Cursor cursor) {
        Song s = new Song();
        s.setId(cursor.getLong(cursor.getColumnIndex("Id")));
        s.setName(cursor.getString(cursor.getColumnIndex("Name")));
        s.setTempo((int) cursor.getLong(cursor.getColumnIndex("Tempo")));
        s.setMetrumUp((int) cursor.getLong(cursor.getColumnIndex("MetrumUp")));
        s.setMetrumLo((int) cursor.getLong(cursor.getColumnIndex("MetrumLo")));
        s.setPlayOrder((int) cursor.getLong(cursor.getColumnIndex("PlayOrder")));
        s.parseBars(cursor.getString(cursor.getColumnIndex("Bar")));
        s.setSubDivision((int) cursor.getLong(cursor.getColumnIndex("SubDivision")));
        s.setVolume((int) cursor.getLong(cursor.getColumnIndex("Volume")));
        return s;
    }

    public static void delete(Song song) {

        // This call touches only the Songs table.
        DatabaseManager.getInstance(null).getDatabase().delete("Songs", "Id = " + song.getId(), null);
    }

    public static List<Song> getAll() {
        DatabaseManager manager = DatabaseManager.getInstance(null);
        List<Song> songs = new ArrayList<Song>();
        // Sorted by Id descending, so the highest id comes first.
        Cursor c = manager.getDatabase().query("Songs",
                columns, null, null, null, null, "Id DESC");

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            songs.add(fromCursor(c));
        }
        c.close();

        return songs;
    }

    public static Song getById(long id) {
        Song song = null;
        DatabaseManager manager = DatabaseManager.getInstance(null);
        Cursor c = manager.getDatabase().query("Songs",
                columns, "Id=" + id, null, null, null, null);

        // When no row has this id, the cursor is left past the end and null is returned.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            song = fromCursor(c);
        }
        c.close();
        return song;
    }

    public static List<Song> getByPlaylist(long idList) {
        DatabaseManager manager = DatabaseManager.getInstance(null);

        // select songs where songID in playlist
        String query = "SELECT Songs.Id, Songs.Name, Songs.Tempo, Songs.MetrumUp, Songs.MetrumLo, Songs.Bar, Songs.SubDivision, Songs.Volume, PlaylistSong.PlayOrder " +
                " FROM Songs JOIN PlaylistSong " +
                "ON Songs.Id=PlaylistSong.IdSong WHERE PlaylistSong.IdList = " + idList + " ORDER BY PlayOrder ASC;";
        // The join yields one entry per link row, so a song listed twice in the playlist appears
        // twice. Rows come in ascending PlayOrder, and an unknown playlist gives an empty list.
        Cursor c = manager.getDatabase().rawQuery(query, null);

        List<Song> songs = new ArrayList<Song>();

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            songs.add(fromCursorWithOrder(c));
        }
        c.close();

        return songs;
    }

    public static Song insert(Song song) {
        // Id is left out so the database assigns it.
        ContentValues values = new ContentValues();
        values.put("Name", song.getName());
        values.put("Tempo", song.getTempo());
        values.put("MetrumUp", song.getMetrumUp());
        values.put("MetrumLo", song.getMetrumLo());
        values.put("Bar", song.getBarText());
        values.put("SubDivision", song.getSubDivision());
        values.put("Volume", song.getVolume());

        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // song's id either way.
        song.setId(DatabaseManager.getInstance(null).getDatabase().insert("Songs", null, values));
        return song;
    }

    public static int update(Song song) {
        ContentValues values = new ContentValues();
        values.put("Name", song.getName());
        values.put("Tempo", song.getTempo());
        values.put("MetrumUp", song.getMetrumUp());
        values.put("MetrumLo", song.getMetrumLo());
        values.put("Bar", song.getBarText());
        values.put("SubDivision", song.getSubDivision());
        values.put("Volume", song.getVolume());
        // Returns the number of rows changed, which is 0 when no song has this id; every column
        // except Id is overwritten.
        return DatabaseManager.getInstance(null).getDatabase().update("Songs", values, "Id = " + song.getId(), null);
    }

}
