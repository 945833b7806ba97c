/*
 * Drives the song save and load screens as a user would, opening each from the metronome screen
 * and checking both what lands in the database and what the shared Metronome player ends up
 * holding. Songs are put in and read back through ScreenTest's store and stored helpers. Save
 * tests call setUp first, so the save screen has a known player setup to write. The song helper
 * from SongDaoTest gives every stored song 5/16, pattern {3,2} and subdivision 1, and the load
 * test expects those values back in the player.
 */
package pl.weldevo.guitarstuner.metronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.weldevo.guitarstuner.metronome.database.SongDaoTest.song;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.weldevo.metronome_pitchfork.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.weldevo.guitarstuner.metronome.model.Song;

public class SongScreensTest extends ScreenTest {

    /**
     * Puts a known setup on the player: two groups of two beats in eighths, subdivided by 2.
     */
    void setUp(int tempo) {
        player.setTempo(tempo);
        player.setPattern(new int[]{2, 2});
        player.setNoteValue(8);
        player.setSubdivision(2);
    }

    /**
     * Checks a song against setUp's values; the {2,2} pattern is expected to be saved with an
     * upper metre of 4 and a lower one of 8.
     */
    static void assertSetup(Song song, int tempo) {
        assertEquals(tempo, song.getTempo());
        assertEquals(4, song.getMetrumUp());
        assertEquals(8, song.getMetrumLo());
        assertArrayEquals(new int[]{2, 2}, song.getBars());
        assertEquals(2, song.getSubDivision());
    }

    @Test
    public void saveStoresTheCurrentSetupUnderItsNameAsANewSong() {
        setUp(133);
        SongSaveActivity screen = open(R.id.main_menu_song_save, SongSaveActivity.class);
        ((EditText) screen.findViewById(R.id.songSave_editTextName)).setText("Intro");
        screen.findViewById(R.id.SongSave_buttonSave).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.toast_song_saved), ShadowToast.getTextOfLatestToast());
        // The saved song is looked up by the id of the player's current song, so saving must also
        // make the new song the player's.
        Song saved = stored(player.getSong().getId());
        assertEquals("Intro", saved.getName());
        assertSetup(saved, 133);
        // The song name is checked only once the metronome screen is back in front.
        back();
        assertEquals("Intro", text(metronome.get(), R.id.songNameTextView));
    }

    @Test
    public void saveDeletesAfterAskingAndATapOverwritesASongWithTheCurrentSetup() {
        Song kept = store(song("kept", 100));
        Song deleted = store(song("gone", 90));
        setUp(150);
        SongSaveActivity screen = open(R.id.main_menu_song_save, SongSaveActivity.class);
        ListView list = screen.findViewById(R.id.songSave_listViewSongs);
        // Row 0 holds "gone" here, as the assertNull on its id below confirms; the delete happens
        // only after the dialog's positive answer.
        row(list, 0).findViewById(R.id.song_detail_buttonDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(stored(deleted.getId()));
        assertEquals(1, list.getCount());

        // After the delete, row 0 is "kept"; tapping it writes the player's tempo-150 setup over
        // that song, keeping its id and name, and makes it the player's song.
        row(list, 0).findViewById(R.id.song_detail_clickableEnclosing).performClick();
        Song overwritten = stored(kept.getId());
        assertEquals("kept", overwritten.getName());
        assertSetup(overwritten, 150);
        assertEquals(kept.getId(), player.getSong().getId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loadListsTheSongsAndATapLoadsOneIntoThePlayerAndCloses() {
        store(song("Verse", 140));
        Song unnamed = store(song("", 90));
        SongLoadActivity screen = open(R.id.main_menu_song_load, SongLoadActivity.class);
        ListView list = screen.findViewById(R.id.song_load_listViewSongs);
        // A song with an empty name is listed under its id instead.
        assertEquals(unnamed.getId() + "", text(row(list, 0), R.id.song_detail_textViewTitle));
        assertEquals("Verse", text(row(list, 1), R.id.song_detail_textViewTitle));
        assertEquals("140", text(row(list, 1), R.id.song_detail_tempo));
        assertEquals("5/4", text(row(list, 1), R.id.song_detail_metrum));
        // Subdivision 1 is shown with the subDiv_2_1 string.
        assertEquals(screen.getString(R.string.subDiv_2_1), text(row(list, 1), R.id.song_detail_division));

        // Loading copies each stored field into the player: the 5/16 metre becomes 5 beats per
        // measure at note value 16.
        row(list, 1).findViewById(R.id.song_detail_clickableEnclosing).performClick();
        assertEquals(140, player.getTempo());
        assertEquals(5, player.getBeatsPerMeasure());
        assertEquals(16, player.getNoteValue());
        assertArrayEquals(new int[]{3, 2}, player.getPattern());
        assertEquals(1, player.getSubdivision());
        assertEquals(screen.getString(R.string.toast_song_loaded), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loadDeletesASongOnlyWhenTheAnswerIsYes() {
        Song song = store(song("Bridge", 100));
        SongLoadActivity screen = open(R.id.main_menu_song_load, SongLoadActivity.class);
        ListView list = screen.findViewById(R.id.song_load_listViewSongs);
        row(list, 0).findViewById(R.id.song_detail_buttonDelete).performClick();
        // The negative answer leaves the song in place, so the same row can be deleted again with
        // a positive answer.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Bridge", stored(song.getId()).getName());
        row(list, 0).findViewById(R.id.song_detail_buttonDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(stored(song.getId()));
        assertEquals(0, list.getCount());
    }
}
