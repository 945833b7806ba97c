/*
 * Shows the songs of the playlist that Metronome currently has and marks the song at its current
 * playlist index. Tapping a song tells Metronome to select that index, shows a confirmation on
 * `MetronomeActivity` if one exists, and closes this screen. The edit button opens
 * `PlaylistSaveActivity` without extras, so the editor starts on the current playlist. The back
 * button only closes this screen. The rows are built once in `onCreate` from a snapshot of the
 * playlist's songs.
 */
package pl.weldevo.guitarstuner.metronome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

import java.util.List;

import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;
import pl.weldevo.guitarstuner.metronome.model.Song;

public class PlaylistSongListActivity extends AppCompatActivity {

    DatabaseManager database;

    private void onEditClicked(View v) {
        // No "SelectedPlaylist" extra is sent, so the editor falls back to Metronome's current
        // playlist.
        Intent i = new Intent(this,PlaylistSaveActivity.class);

        startActivity(i);
    }

    private void onSongItemClicked(AdapterView parent,
                                   View v,
                                   int position,
                                   long id) {

        // Negative positions are ignored, so only real rows change the selection.
        if (position < 0)
            return;

        // The list position is passed straight to Metronome as the playlist index, matching the
        // order in which `getSongs()` filled this list.
        Metronome.getInstance().selectItem(position);

        // The toast is attached to `MetronomeActivity` because this activity finishes right after.
        // It is skipped when `MetronomeActivity.getInstance()` is null.
        if (MetronomeActivity.getInstance() != null)
            Toast.makeText(
                    MetronomeActivity.getInstance(),
                    R.string.toast_playlist_songloaded,
                    Toast.LENGTH_LONG).show();

        finish();
    }

    private void onBackClicked(View v) {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playlist_list);

        database = DatabaseManager.getInstance(this);

        findViewById(R.id.playlist_list_back).setOnClickListener((v)->onBackClicked(v));

        findViewById(R.id.playlist_list_edit).setOnClickListener((v) -> onEditClicked(v));


        database.open();
        // Metronome must have a current playlist here. Its songs are read directly, and its
        // `toString()` is used for the header below.
        List<Song> playlistSongs = Metronome.getInstance().getPlaylist().getSongs();
        Song [] songs = playlistSongs.toArray(new Song[playlistSongs.size()]);
        database.close();

        SongListAdapter ad = new SongListAdapter(this,songs);

        ((TextView)findViewById(R.id.playlist_list_listenum)).setText(Metronome.getInstance().getPlaylist().toString());

        ((ListView)findViewById(R.id.playlist_list_listView)).setAdapter(ad);

        // Turning off the view's own clickability does not affect the item click listener set
        // below, which still handles song taps.
        findViewById(R.id.playlist_list_listView).setClickable(false);

        ((ListView)findViewById(R.id.playlist_list_listView)).setOnItemClickListener((parent, view, position, id)
                ->onSongItemClicked(parent,view,position,id));
    }

    /**
     * Row adapter that numbers songs from 1, highlights the current song and stripes the other
     * rows.
     */
    public class SongListAdapter extends ArrayAdapter<Song> {
        private final Context context;
        private final Song[] songs;

        public SongListAdapter(Context context, Song[] songs) {
            super(context,R.layout.song_detail,songs);

            this.context = context;
            this.songs = songs;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView==null) {
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate the view from a predefined XML layout
                convertView = inflater.inflate(R.layout.song_listed_element,
                        parent, false);
            }


                // Set song fields
                ((TextView)convertView.findViewById(R.id.song_listed_title)).setText(("".equals(songs[position].getName()))?(""+songs[position].getId()):songs[position].getName());

                ((TextView)convertView.findViewById(R.id.song_listed_number)).setText(""+(position+1));

                // The note icon is made visible first and hidden again for every row that is not
                // the current one, so a reused row never keeps a stale state.
                convertView.findViewById(R.id.song_listed_note).setVisibility(View.VISIBLE);
                // The row at Metronome's current playlist index gets the selected background and
                // keeps the note icon.
                if (Metronome.getInstance().getPlaylistIndex() == position)
                    convertView.findViewById(R.id.song_listed_enclosing).setBackgroundResource(R.drawable.listed_selected_background);
                else
                {
                    convertView.findViewById(R.id.song_listed_note).setVisibility(View.GONE);

                    // Other rows alternate backgrounds by position: even positions such as 0 and 2
                    // get `listed_0`, odd positions get `listed_1`.
                    if (position%2==0)
                        convertView.findViewById(R.id.song_listed_enclosing).setBackgroundResource(R.drawable.listed_0_background);
                    else
                        convertView.findViewById(R.id.song_listed_enclosing).setBackgroundResource(R.drawable.listed_1_background);
                }

                // The row is tagged with its position.
                convertView.setTag(position);


            return convertView;
        }
    }
}
