/*
 * Drives the playlist screens under Robolectric: editing a playlist through the song chooser,
 * loading one into the shared player from the list screen and from the four-box screen, and the
 * song list of the current playlist. It also checks 25-song and six-playlist lists row by row.
 * Songs A, B and C are stored before every test, and playlist 2 is filled straight through
 * PlaylistSongDao. A screen that another screen starts is built from the intent that screen
 * recorded, and a chooser's result is handed back with receiveResult, so each hand-off between
 * activities is played out by the test. Rows are compared as one string of their texts, each
 * followed by ";".
 */
package pl.weldevo.guitarstuner.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.weldevo.guitarstuner.metronome.database.SongDaoTest.song;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.weldevo.metronome_pitchfork.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;
import pl.weldevo.guitarstuner.metronome.database.PlaylistDao;
import pl.weldevo.guitarstuner.metronome.database.PlaylistSongDao;
import pl.weldevo.guitarstuner.metronome.model.Song;

public class PlaylistScreensTest extends ScreenTest {

    /**
     * Set afresh before each test; the stored songs carry their ids, so assertions use getId
     * rather than fixed numbers.
     */
    Song a, b, c;

    @Before
    public void storeSongs() {
        a = store(song("A", 100));
        // B has an empty title, and the lists show its id where the title would be, which is why
        // expected strings use b.getId().
        b = store(song("", 110));
        c = store(song("C", 120));
    }

    /** Playlist 2 holds B then A. */
    void fillPlaylistTwo() {
        // Each batch of DAO writes sits between open and close on the manager's instance;
        // positions 0 and 1 put B before A.
        DatabaseManager.getInstance(null).open();
        PlaylistSongDao.insert(2, b.getId(), 0);
        PlaylistSongDao.insert(2, a.getId(), 1);
        DatabaseManager.getInstance(null).close();
    }

    /** Adds the chooser's row (newest song first) to the editor as the chooser returns it. */
    static void add(PlaylistSaveActivity editor, int row) {
        // The Add button starts the chooser; the test builds it from that recorded intent, clicks
        // the wanted row, checks that the chooser finished and hands its result code and intent
        // back to the editor.
        editor.findViewById(R.id.playlist_save_buttonAddSong).performClick();
        Intent request = shadowOf(editor).getNextStartedActivity();
        PlaylistSongChooseActivity chooser =
                Robolectric.buildActivity(PlaylistSongChooseActivity.class, request).setup().get();
        row(chooser.findViewById(R.id.song_list_load_listViewSongs), row)
                .findViewById(R.id.song_detail_clickableEnclosing).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(editor).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /**
     * Joins the text of titleId from every row, each followed by ";", so an empty list gives ""
     * and A, B, C give "A;<B's id>;C;".
     */
    static String titles(ListView list, int titleId) {
        String out = "";
        for (int i = 0; i < list.getCount(); i++) out += text(row(list, i), titleId) + ";";
        return out;
    }

    @Test
    public void editAddsChosenSongsMovesAndDeletesThemAndSavesTheOrder() {
        PlaylistSelectForEditActivity select = open(R.id.main_playlist_list, PlaylistSelectForEditActivity.class);
        ListView playlists = select.findViewById(R.id.playlist_load_listView);
        // These are the six seeded playlists; clicking position 2 must open the editor with its
        // spinner on position 2.
        assertEquals(6, playlists.getCount());
        shadowOf(playlists).performItemClick(2);
        Intent edit = shadowOf(select).getNextStartedActivity();
        PlaylistSaveActivity editor = Robolectric.buildActivity(PlaylistSaveActivity.class, edit).setup().get();
        assertEquals(2, ((Spinner) editor.findViewById(R.id.playlist_save_choosePlaylist)).getSelectedItemPosition());
        // With no songs yet, the editor's song title shows the no-song text.
        assertEquals(editor.getString(R.string.playlist_song_nosong), text(editor, R.id.playlist_save_song_title));

        // The chooser lists songs newest first, so with A, B, C stored in that order, rows 2, 1
        // and 0 are A, B and C, appended in that order.
        add(editor, 2);
        add(editor, 1);
        add(editor, 0);
        ListView list = editor.findViewById(R.id.playlist_save_listViewSongs);
        assertEquals("A;" + b.getId() + ";C;", titles(list, R.id.song_detail_textViewTitle));
        // Move Up is hidden on the first row and Move Down on the last.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.song_detail_MoveUp).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.song_detail_MoveDown).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.song_detail_MoveDown).getVisibility());

        // Trace: starting from A;B;C, moving C up gives A;C;B, moving C back down gives A;B;C, and
        // deleting row 0 leaves B;C with a count of 2.
        row(list, 2).findViewById(R.id.song_detail_MoveUp).performClick();
        row(list, 1).findViewById(R.id.song_detail_MoveDown).performClick();
        row(list, 0).findViewById(R.id.song_detail_delete).performClick();
        assertEquals(b.getId() + ";C;", titles(list, R.id.song_detail_textViewTitle));
        assertEquals("2", text(editor, R.id.playlist_save_song_count));
        editor.findViewById(R.id.playlist_save_buttonSave).performClick();
        assertTrue(editor.isFinishing());

        // Rebuilding the editor from the same intent shows that the saved order is what the
        // playlist now holds.
        editor = Robolectric.buildActivity(PlaylistSaveActivity.class, edit).setup().get();
        assertEquals(b.getId() + ";C;", titles(editor.findViewById(R.id.playlist_save_listViewSongs),
                R.id.song_detail_textViewTitle));
    }

    @Test
    public void loadPutsThePlaylistsFirstSongIntoThePlayerAndAnEmptyOneSaysSo() {
        fillPlaylistTwo();
        PlaylistLoadActivity screen = open(R.id.main_menu_playlist_load, PlaylistLoadActivity.class);
        // Row 1 is playlist 2, whose first song B sets the player's tempo to 110; loading confirms
        // with a toast and closes the screen.
        shadowOf((ListView) screen.findViewById(R.id.playlist_load_listView)).performItemClick(1);
        assertEquals(2, player.getPlaylist().getId());
        assertEquals(b.getId(), player.getSong().getId());
        assertEquals(110, player.getTempo());
        assertEquals(screen.getString(R.string.toast_playlist_load), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        back();
        assertEquals("2", text(metronome.get(), R.id.playlistNameTextView));

        screen = open(R.id.main_menu_playlist_load, PlaylistLoadActivity.class);
        // Row 2's playlist was never filled, so loading it toasts that it is empty and leaves the
        // player with no playlist and no song.
        shadowOf((ListView) screen.findViewById(R.id.playlist_load_listView)).performItemClick(2);
        assertEquals(screen.getString(R.string.toast_playlist_empty), ShadowToast.getTextOfLatestToast());
        assertNull(player.getPlaylist());
        assertNull(player.getSong());
    }

    @Test
    public void theFourButtonScreenLoadsItsPlaylist() {
        fillPlaylistTwo();
        PlaylistLoadBoxesActivity screen = Robolectric.buildActivity(PlaylistLoadBoxesActivity.class).setup().get();
        // The second box loads playlist 2, just as row 1 of the list screen does.
        screen.findViewById(R.id.playlist_load_pl_b).performClick();
        assertEquals(2, player.getPlaylist().getId());
        assertEquals(b.getId(), player.getSong().getId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void songListMarksTheCurrentSongATapPlaysOneAndEditOpensThatPlaylist() {
        fillPlaylistTwo();
        DatabaseManager.getInstance(null).open();
        // A null second argument leaves the player on the first song, B, which the list marks with
        // the note icon.
        player.setPlaylist(PlaylistDao.getById(2), null);
        DatabaseManager.getInstance(null).close();
        PlaylistSongListActivity list = open(R.id.main_playlist_list, PlaylistSongListActivity.class);
        ListView songs = list.findViewById(R.id.playlist_list_listView);
        assertEquals(b.getId() + ";A;", titles(songs, R.id.song_listed_title));
        assertEquals(View.VISIBLE, row(songs, 0).findViewById(R.id.song_listed_note).getVisibility());
        assertEquals(View.GONE, row(songs, 1).findViewById(R.id.song_listed_note).getVisibility());
        // Tapping row 1 plays A at its tempo of 100 and closes the list; reopening the list moves
        // the note to row 1.
        shadowOf(songs).performItemClick(1);
        assertEquals(a.getId(), player.getSong().getId());
        assertEquals(100, player.getTempo());
        assertTrue(list.isFinishing());

        back();
        list = open(R.id.main_playlist_list, PlaylistSongListActivity.class);
        songs = list.findViewById(R.id.playlist_list_listView);
        assertEquals(View.GONE, row(songs, 0).findViewById(R.id.song_listed_note).getVisibility());
        assertEquals(View.VISIBLE, row(songs, 1).findViewById(R.id.song_listed_note).getVisibility());
        // Edit opens the editor on the current playlist, at spinner position 1, with the same two
        // songs.
        list.findViewById(R.id.playlist_list_edit).performClick();
        PlaylistSaveActivity editor = next(list, PlaylistSaveActivity.class);
        assertEquals(1, ((Spinner) editor.findViewById(R.id.playlist_save_choosePlaylist)).getSelectedItemPosition());
        assertEquals(b.getId() + ";A;", titles(editor.findViewById(R.id.playlist_save_listViewSongs),
                R.id.song_detail_textViewTitle));
    }

    @Test
    public void scrolledRowsShowTheirOwnSongsAndActOnThem() {
        // Expected strings are built alongside the songs: names in playlist order, numbers 1 to
        // 25, and newestFirst in the chooser's newest-first order.
        String names = "A;" + b.getId() + ";C;", numbers = "1;2;3;", newestFirst = "C;" + b.getId() + ";A;";
        DatabaseManager db = DatabaseManager.getInstance(null);
        // S3 to S24 get tempos 63 to 84 and positions 3 to 24; A, B and C then take positions 0 to
        // 2, so list order follows position, not the order of the inserts.
        for (int i = 3; i < 25; i++) {
            Song song = store(song("S" + i, 60 + i));
            db.open();
            PlaylistSongDao.insert(2, song.getId(), i);
            db.close();
            names += "S" + i + ";";
            numbers += (i + 1) + ";";
            newestFirst = "S" + i + ";" + newestFirst;
        }
        db.open();
        PlaylistSongDao.insert(2, a.getId(), 0);
        PlaylistSongDao.insert(2, b.getId(), 1);
        PlaylistSongDao.insert(2, c.getId(), 2);
        player.setPlaylist(PlaylistDao.getById(2), null);
        db.close();
        // Makes row 23, S23, the current song, so only that row shows the note.
        player.selectItem(23);

        PlaylistSongListActivity list = open(R.id.main_playlist_list, PlaylistSongListActivity.class);
        ListView songs = list.findViewById(R.id.playlist_list_listView);
        assertEquals(names, titles(songs, R.id.song_listed_title));
        assertEquals(numbers, titles(songs, R.id.song_listed_number));
        for (int i = 0; i < 25; i++) {
            assertEquals(i == 23 ? View.VISIBLE : View.GONE, row(songs, i).findViewById(R.id.song_listed_note).getVisibility());
        }

        list.findViewById(R.id.playlist_list_edit).performClick();
        PlaylistSaveActivity editor = next(list, PlaylistSaveActivity.class);
        ListView rows = editor.findViewById(R.id.playlist_save_listViewSongs);
        assertEquals(names, titles(rows, R.id.song_detail_textViewTitle));
        assertEquals(numbers, titles(rows, R.id.song_detail_songNumber));
        for (int i = 0; i < 25; i++) {
            // Every row keeps its own arrows: Move Up is hidden only on row 0 and Move Down only
            // on row 24.
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, row(rows, i).findViewById(R.id.song_detail_MoveUp).getVisibility());
            assertEquals(i == 24 ? View.GONE : View.VISIBLE, row(rows, i).findViewById(R.id.song_detail_MoveDown).getVisibility());
        }
        // Trace over the tail S21;S22;S23;S24: moving S22 down gives S21;S23;S22;S24, moving S24
        // up gives S21;S23;S24;S22, and deleting S21 leaves S23;S24;S22.
        row(rows, 22).findViewById(R.id.song_detail_MoveDown).performClick();
        row(rows, 24).findViewById(R.id.song_detail_MoveUp).performClick();
        row(rows, 21).findViewById(R.id.song_detail_delete).performClick();
        assertEquals(names.replace("S21;S22;S23;S24;", "S23;S24;S22;"), titles(rows, R.id.song_detail_textViewTitle));

        editor.findViewById(R.id.playlist_save_buttonAddSong).performClick();
        Intent request = shadowOf(editor).getNextStartedActivity();
        PlaylistSongChooseActivity chooser = Robolectric.buildActivity(PlaylistSongChooseActivity.class, request).setup().get();
        ListView chosen = chooser.findViewById(R.id.song_list_load_listViewSongs);
        assertEquals(newestFirst, titles(chosen, R.id.song_detail_textViewTitle));
        // Row 24 of the newest-first chooser is the oldest song, A, whose id comes back in the
        // SelectedSong extra; -1 would mean the extra was absent.
        row(chosen, 24).findViewById(R.id.song_detail_clickableEnclosing).performClick();
        assertEquals(a.getId(), shadowOf(chooser).getResultIntent().getIntExtra("SelectedSong", -1));
    }

    @Test
    @Config(qualifiers = "w470dp-h200dp")
    public void scrolledPlaylistRowsShowTheirOwnNames() {
        // Both the edit selector and the load screen must list the same six names in order.
        String names = "PLAYLIST 1;PLAYLIST 2;PLAYLIST 3;PLAYLIST 4;PLAYLIST 5;PLAYLIST 6;";
        PlaylistSelectForEditActivity select = open(R.id.main_playlist_list, PlaylistSelectForEditActivity.class);
        assertEquals(names, titles(select.findViewById(R.id.playlist_load_listView), R.id.playlist_detail_title));
        back();
        PlaylistLoadActivity load = open(R.id.main_menu_playlist_load, PlaylistLoadActivity.class);
        assertEquals(names, titles(load.findViewById(R.id.playlist_load_listView), R.id.playlist_detail_title));
    }
}
