/*
 * Lets the user pick a stored playlist in a spinner, change its song list in memory, and write
 * that list back to the database. Choosing a spinner item loads the playlist whose id is the
 * position plus one and replaces `songs`. Adding a song (through a chooser activity started for a
 * result), moving a song or deleting one changes `songs`, and `refreshSongs` then rebuilds the
 * list adapter from a snapshot of it. Saving deletes the stored rows for the chosen id, inserts
 * one row per song with its play order, and closes the screen. Every database call here is wrapped
 * in `open`/`close` on the shared `DatabaseManager`.
 */
package pl.weldevo.guitarstuner.metronome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

import java.util.ArrayList;
import java.util.List;

import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;
import pl.weldevo.guitarstuner.metronome.database.PlaylistDao;
import pl.weldevo.guitarstuner.metronome.database.PlaylistSongDao;
import pl.weldevo.guitarstuner.metronome.database.SongDao;
import pl.weldevo.guitarstuner.metronome.model.Playlist;
import pl.weldevo.guitarstuner.metronome.model.Song;

public class PlaylistSaveActivity extends AppCompatActivity {

    /**
     * Fetched again from `getInstance` in `onCreate`, `onResume`, `onActivityResult` and on each
     * spinner selection.
     */
    DatabaseManager database;
    /**
     * Set by the spinner's selection listener. In this class it is read only to take its songs.
     */
    Playlist playlist;

    /**
     * Working copy of the playlist being edited. It is first filled by the spinner selection
     * listener. Add, move and remove give each song a play order equal to its list index, provided
     * the loaded list started that way.
     */
    List<Song> songs;
    /**
     * Replaced with a new adapter on every `refreshSongs` call.
     */
    SongOrderAdapter songAdapter = null;

    /**
     * Removes the song at `index` and renumbers the rest from 0 so play orders stay contiguous.
     * For example, orders 0,1,2 with index 1 removed become 0,1. The list view is not updated
     * here; the caller runs `refreshSongs` afterwards.
     */
    private void removeSong(int index) {
        songs.remove(index);

        List<Song> newList = new ArrayList<>();
        int k = 0;
        for (Song s : songs) {
            s.setPlayOrder(k);
            newList.add(s);

            k++;
        }

        songs = newList;

        Toast.makeText(this,R.string.toast_playlist_songdeleted, Toast.LENGTH_LONG).show();
    }

    /**
     * Pairs a row of `SongOrderAdapter` with the song it shows.
     */
    public static class SongHolder {
        Song song;
    }

    private void onSaveClicked(View view) {

        // The playlist id is taken as the spinner position plus one, the same mapping the
        // selection listener uses to load. Position 0 therefore saves to id 1.
        int playlistId = ((Spinner) findViewById(R.id.playlist_save_choosePlaylist)).getSelectedItemPosition() + 1;
        database.open();

        // The playlist's existing song rows are cleared first, so that after the inserts below the
        // stored list holds only the current `songs` with their play orders.
        PlaylistSongDao.deleteByPlaylist(playlistId);

        for (int i = 0; i < songs.size(); ++i)
            PlaylistSongDao.insert(playlistId, songs.get(i).getId(), songs.get(i).getPlayOrder());
        database.close();

        Toast.makeText(this,R.string.toast_playlist_save, Toast.LENGTH_LONG).show();

        // The screen closes right after saving.
        this.finish();
    }

    private void onAddSongClicked(View view) {
        Intent i = new Intent();

        i.setClass(PlaylistSaveActivity.this, PlaylistSongChooseActivity.class);

        // Request code 4563 must match the check in `onActivityResult`, or the chosen song is
        // ignored.
        startActivityForResult(i, 4563);
    }

    private void refreshSongs() {

        // The adapter is built from an array snapshot, so changes to `songs` appear only after
        // this method runs again.
        songAdapter = new SongOrderAdapter(PlaylistSaveActivity.this, songs.toArray(new Song[songs.size()]));

        ((ListView) findViewById(R.id.playlist_save_listViewSongs)).setAdapter(songAdapter);


        TextView title = findViewById(R.id.playlist_save_song_title);

        // With no songs the count text is cleared and the "no song" title is shown. Otherwise the
        // count is shown, with the singular title for 1 and the plural one for other counts. For
        // example, 3 songs show "3" with the plural title.
        if (songs.size() == 0) {
            ((TextView) findViewById(R.id.playlist_save_song_count)).setText("");
            title.setText(R.string.playlist_song_nosong);
        } else {
            ((TextView) findViewById(R.id.playlist_save_song_count)).setText("" + songs.size());

            if (songs.size() == 1)
                title.setText(R.string.playlist_song_song);
            else
                title.setText(R.string.playlist_song_songs);
        }
    }

    /**
     * Spinner adapter whose drop-down rows show a radio button, checked for the item that is
     * currently selected. `items` keeps the texts so that `getDropDownView` can look them up by
     * position.
     */
    public class PlaylistSpinnerAdapter extends ArrayAdapter<String> {

        Spinner spinner = null;

        public PlaylistSpinnerAdapter(Spinner spinner, Context context, int layoutId, String[] texts) {
            super(context, layoutId, texts);
            this.spinner = spinner;
            this.items = texts;
        }

        @Override
        public android.view.View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A new drop-down row is inflated on every call and any recycled `convertView` is
            // discarded, so the radio state always reflects the current selection.
            convertView = getLayoutInflater().inflate(R.layout.spinner_singletextandradio, parent, false);

            ((TextView) convertView.findViewById(R.id.spinner_singletextandradio_text)).setText(items[position]);

            ((RadioButton) convertView.findViewById(R.id.spinner_singletextandradio_radio)).setChecked(spinner.getSelectedItemPosition() == position);

            return convertView;
        }


        /**
         * The closed spinner uses the plain layout passed to the constructor.
         */
        @Override
        public android.view.View getView(int position, View view, ViewGroup parent) {
            return super.getView(position, view, parent);
        }

        String[] items = null;
    }


    /**
     * Swaps the song at `index` with the next one. Each song's play order moves by one, so play
     * order keeps matching list position. For example, orders 2 and 3 at indexes 2 and 3 become 3
     * and 2 and then trade places. The last index is left as is. The caller refreshes the view.
     */
    private void moveSongDown(int index) {
        if (index == songs.size() - 1)
            return;

        songs.get(index + 1).setPlayOrder(songs.get(index + 1).getPlayOrder() - 1);
        songs.get(index).setPlayOrder(songs.get(index).getPlayOrder() + 1);

        Song s = songs.get(index + 1);

        songs.set(index + 1, songs.get(index));
        songs.set(index, s);
    }

    /**
     * Mirror of `moveSongDown`: it swaps the song with the previous one and adjusts both play
     * orders by one. Index 0 is left as is.
     */
    private void moveSongUp(int index) {
        if (index == 0)
            return;

        songs.get(index-1).setPlayOrder(songs.get(index-1).getPlayOrder()+1);
        songs.get(index).setPlayOrder(songs.get(index).getPlayOrder()-1);

        Song s = songs.get(index-1);

        songs.set(index-1,songs.get(index));
        songs.set(index,s);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        database = DatabaseManager.getInstance(this);

        // Only a `RESULT_OK` from the chooser adds a song. Leaving the chooser with its back
        // button sets no result, so nothing is added.
        if (requestCode == 4563 && resultCode == RESULT_OK) {
            // The chooser sends the song id. -1 means the extra is missing.
            int songId = data.getIntExtra("SelectedSong", -1);

            if (songId == -1) {
                Toast.makeText(this, "Error during song selection - please try again", Toast.LENGTH_SHORT).show();
                return;
            }

            database.open();
            Song s = SongDao.getById(songId);
            // A new song gets a play order equal to the current count, which appends it at the
            // end. For example, with 3 songs its order is 3.
            s.setPlayOrder(songs.size());
            songs.add(s);
            database.close();

            refreshSongs();

            Toast.makeText(this,R.string.toast_playlist_songadded, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playlist_save);

        database = DatabaseManager.getInstance(this);

        findViewById(R.id.playlist_save_buttonSave).setOnClickListener(v -> onSaveClicked(v));

        findViewById(R.id.playlist_save_buttonAddSong).setOnClickListener(v -> onAddSongClicked(v));

        findViewById(R.id.playlist_save_listViewSongs).setClickable(false);

        // The spinner lists the names in `getAll` order, so spinner position i shows
        // `allPlaylists.get(i)`.
        database.open();
        List<Playlist>allPlaylists = PlaylistDao.getAll();
        int numPlaylists = allPlaylists.size();
        String[] playlistNames = new String[allPlaylists.size()];
        for(int i=0;i<numPlaylists;++i)
            playlistNames[i]=allPlaylists.get(i).toString();
        database.close();

        findViewById(R.id.playlist_save_choosePlaylist).setClickable(true);

        ((Spinner) findViewById(R.id.playlist_save_choosePlaylist)).setAdapter(new PlaylistSpinnerAdapter(findViewById(R.id.playlist_save_choosePlaylist), this, android.R.layout.simple_spinner_item, playlistNames));


        // Initial selection: a nonzero "SelectedPlaylist" extra selects that id minus one. A zero
        // or missing extra selects the current Metronome playlist's id minus one, or position 0
        // when there is no current playlist. For example, id 3 selects position 2. `getLong`
        // returns 0 when the key is absent.
        Bundle extras = getIntent().getExtras();


        if (extras != null) {
            long playlistId = extras.getLong("SelectedPlaylist");

            if (playlistId == 0) {
                if (Metronome.getInstance().getPlaylist()==null)
                    ((Spinner) findViewById(R.id.playlist_save_choosePlaylist)).setSelection(0);
                else
                    ((Spinner) findViewById(R.id.playlist_save_choosePlaylist)).setSelection((int)Metronome.getInstance().getPlaylist().getId()-1);
            }
            else
                ((Spinner) findViewById(R.id.playlist_save_choosePlaylist)).setSelection((int) playlistId - 1);
        } else {
            if (Metronome.getInstance().getPlaylist()==null)
                ((Spinner) findViewById(R.id.playlist_save_choosePlaylist)).setSelection(0);
            else
                ((Spinner) findViewById(R.id.playlist_save_choosePlaylist)).setSelection((int)Metronome.getInstance().getPlaylist().getId()-1);
        }

        ((Spinner) findViewById(R.id.playlist_save_choosePlaylist)).setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The selection loads the matching playlist and replaces `songs` and the list with
                // its songs. Any edits not yet saved are discarded.
                database = DatabaseManager.getInstance(PlaylistSaveActivity.this);

                database.open();
                // Position plus one is used as the id, the same mapping as in `onSaveClicked`.
                playlist = PlaylistDao.getById(position+1);
                songs = playlist.getSongs();
                database.close();

                refreshSongs();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onResume() {
        database = DatabaseManager.getInstance(this);
        super.onResume();
    }

    /**
     * List adapter for the editable rows. Each row has up, down and delete buttons that act on
     * `songs` through the activity's methods and then rebuild the list.
     */
    public class SongOrderAdapter extends ArrayAdapter<Song> {
        private final Context context;
        public final SongHolder[] holders;

        public SongOrderAdapter(Context context, Song[] songs) {
            super(context, R.layout.song_detail_orderable_minimal, songs);

            this.context = context;
            // `holders[i]` wraps `songs[i]`, so row positions index straight into this array.
            this.holders = new SongHolder[songs.length];
            for (int i = 0; i < songs.length; ++i) {
                holders[i] = new SongHolder();
                holders[i].song = songs[i];
            }
        }

        /**
         * The row index comes from the button tag set in `getView`.
         */
        private void onMoveUpClicked(View v) {
            moveSongUp((Integer) v.getTag());

            Log.d("M", "" + v.getTag());

            refreshSongs();
        }

        private void onMoveDownClicked(View v) {
            moveSongDown((Integer) v.getTag());

            refreshSongs();
        }

        private void onDeleteClicked(View v) {
            removeSong((Integer) v.getTag());

            refreshSongs();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate the view from a predefined XML layout
                convertView = inflater.inflate(R.layout.song_detail_orderable_minimal,
                        parent, false);
            }


                // Set song fields
                ((TextView) convertView.findViewById(R.id.song_detail_textViewTitle))
                        .setText(("".equals(holders[position].song.getName())) ? ("" + holders[position].song.getId()) : holders[position].song.getName());

                ((TextView) convertView.findViewById(R.id.song_detail_songNumber))
                        .setText("" + (position+1));

                // Each button is tagged with its row position so the click handlers know which
                // song to act on.
                convertView.findViewById(R.id.song_detail_MoveUp).setTag(position);
                convertView.findViewById(R.id.song_detail_MoveDown).setTag(position);
                convertView.findViewById(R.id.song_detail_delete).setTag(position);

                // A reused row may hold a first or last row's hidden button.
                convertView.findViewById(R.id.song_detail_MoveUp).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.song_detail_MoveDown).setVisibility(View.VISIBLE);

                // The first row hides "up" and the last row hides "down". The index checks in
                // `moveSongUp`/`moveSongDown` cover the same edges again.
                if (position == 0)
                    convertView.findViewById(R.id.song_detail_MoveUp).setVisibility(View.GONE);

                if (position == holders.length - 1)
                    convertView.findViewById(R.id.song_detail_MoveDown).setVisibility(View.GONE);

                // Listeners are set again on every bind because a reused row now shows a different
                // position.
                convertView.findViewById(R.id.song_detail_MoveUp).setOnClickListener(v -> {
                            onMoveUpClicked(v);
                        }
                );
                convertView.findViewById(R.id.song_detail_MoveDown).setOnClickListener(v -> onMoveDownClicked(v));

                convertView.findViewById(R.id.song_detail_delete).setOnClickListener(v -> onDeleteClicked(v));


            return convertView;
        }

    }
}
