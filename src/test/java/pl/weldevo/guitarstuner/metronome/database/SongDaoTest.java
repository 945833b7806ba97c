/*
 * Checks the song and playlist DAOs against one database that the test opens and closes by hand.
 * Songs are inserted and updated, and two of them are put into playlist 2 in reverse order. The
 * playlist, read back after the database is reopened, lists them by play order. The test also
 * shows that a loaded playlist hands out its songs while the database is closed.
 */
package pl.weldevo.guitarstuner.metronome.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import pl.weldevo.guitarstuner.metronome.model.Playlist;
import pl.weldevo.guitarstuner.metronome.model.Song;

@RunWith(RobolectricTestRunner.class)
public class SongDaoTest {

    /**
     * Builds an unsaved song with a fixed 5/16 metre, pattern {3,2} and subdivision 1;
     * SongScreensTest uses it too.
     */
    public static Song song(String name, int tempo) {
        Song s = new Song();
        s.setName(name);
        s.setTempo(tempo);
        s.setMetrumUp(5);
        s.setMetrumLo(16);
        s.setBars(new int[]{3, 2});
        s.setSubDivision(1);
        return s;
    }

    @Test
    public void songsAreInsertedUpdatedDeletedAndAPlaylistReadsThemInPlayOrder() {
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        Song first = SongDao.insert(song("first", 100));
        Song second = SongDao.insert(song("second", 140));
        second.setTempo(150);
        // The update reports a count of 1, and its tempo of 150 is read back through the playlist
        // below.
        assertEquals(1, SongDao.update(second));
        assertEquals("0", PlaylistSongDao.insert(2, second.getId(), 0).toString());
        PlaylistSongDao.insert(2, first.getId(), 1);
        db.close();

        // The player reads a playlist's songs after the screens have closed the database.
        db.open();
        Playlist playlist = PlaylistDao.getById(2);
        db.close();
        assertEquals("2", playlist.toString());
        List<Song> songs = playlist.getSongs();
        // getSongs was called with the database closed and must not leave it open.
        assertFalse(db.isOpen());
        assertEquals("second", songs.get(0).getName());
        assertEquals(150, songs.get(0).getTempo());
        assertArrayEquals(new int[]{3, 2}, songs.get(0).getBars());
        assertEquals(1, songs.get(1).getPlayOrder());
        assertEquals("first", songs.get(1).getName());

        db.open();
        SongDao.delete(first);
        assertNull(SongDao.getById(first.getId()));
        assertEquals(1, SongDao.getAll().size());
        db.close();
    }
}
