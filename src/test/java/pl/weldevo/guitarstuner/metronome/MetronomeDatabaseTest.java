/*
 * Checks under Robolectric that opening the metronome database on the test application builds its
 * schema with seed data: six playlists whose highest Id is 6, an empty Songs table and a
 * flashLevel setting. Before that it confirms that the app's static context is Robolectric's
 * application and that string resources resolve.
 */
package pl.weldevo.guitarstuner.metronome;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldevo.metronome_pitchfork.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.weldevo.guitarstuner.MetronomeAndTunerApplication;

@RunWith(RobolectricTestRunner.class)
public class MetronomeDatabaseTest {

    @Test
    public void createsTablesWithSixPlaylistsInTheApplication() {
        // The manifest's application class ran and the app's resources are loaded.
        assertEquals(RuntimeEnvironment.getApplication(), MetronomeAndTunerApplication.getAppContext());
        assertEquals("Metronome & Pitchfork", RuntimeEnvironment.getApplication().getString(R.string.app_name));

        SQLiteDatabase db = new MetronomeDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Sorted by Id, so moving to the last of the six rows reads the highest Id.
        try (Cursor playlists = db.rawQuery("select Id from Playlists order by Id", null)) {
            assertEquals(6, playlists.getCount());
            playlists.moveToLast();
            assertEquals(6, playlists.getInt(0));
        }
        // count(*) always yields one row, so moveToFirst lands on it even when there are no songs.
        try (Cursor songs = db.rawQuery("select count(*) from Songs", null)) {
            songs.moveToFirst();
            assertEquals(0, songs.getInt(0));
        }
        // Read back with getString, so the seeded level is compared as the text "10".
        try (Cursor flash = db.rawQuery("select Value from Settings where Key = ?", new String[]{"flashLevel"})) {
            flash.moveToFirst();
            assertEquals("10", flash.getString(0));
        }
    }
}
