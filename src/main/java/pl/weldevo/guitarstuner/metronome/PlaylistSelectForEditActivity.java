/*
 * Lists all stored playlists and opens `PlaylistSaveActivity` for the one the user taps. The
 * tapped playlist's id is passed as the long extra "SelectedPlaylist", which the editor reads with
 * `getLong` and turns into the spinner position id minus one. The back button only closes this
 * screen. The list is loaded once in `onCreate`, inside one `open`/`close` pair on the database.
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
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

import java.util.List;

import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;
import pl.weldevo.guitarstuner.metronome.database.PlaylistDao;
import pl.weldevo.guitarstuner.metronome.model.Playlist;

public class PlaylistSelectForEditActivity extends AppCompatActivity {

    DatabaseManager database;

    private void onBackClicked(View v) {
        this.finish();
    }

    private void onPlaylistClicked(AdapterView parent,
                                   View v,
                                   int position,
                                   long id) {
        // The tapped playlist is read from the list's adapter at the clicked position.
        Playlist p = (Playlist)((ListView)findViewById(R.id.playlist_load_listView)).getItemAtPosition(position);

        Intent i = new Intent(this,PlaylistSaveActivity.class);

        // A nonzero id here makes the editor select this playlist and not the one that is
        // currently active.
        i.putExtra("SelectedPlaylist",p.getId());

        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playlist_edit_load);

        database = DatabaseManager.getInstance(this);

        findViewById(R.id.playlist_load_buttonBack).setOnClickListener(v -> onBackClicked(v));

        database.open();
        List<Playlist> allPlaylists = PlaylistDao.getAll();
        // A snapshot array is given to the adapter. Later database changes are not shown until the
        // activity is created again.
        Playlist [] playlists = allPlaylists.toArray(new Playlist[allPlaylists.size()]);
        database.close();

        PlaylistListAdapter ad = new PlaylistListAdapter(this,playlists);

        ((ListView)findViewById(R.id.playlist_load_listView)).setAdapter(ad);

        findViewById(R.id.playlist_load_listView).setClickable(true);

        ((ListView)findViewById(R.id.playlist_load_listView)).
                setOnItemClickListener((parent, view, position, id)
                        ->onPlaylistClicked(parent,view,position,id));
    }

    /**
     * Shows each playlist as a button labelled "PLAYLIST " followed by its `toString()` text.
     */
    public class PlaylistListAdapter extends ArrayAdapter<Playlist> {
        private final Context context;
        private final Playlist[] playlists;

        public PlaylistListAdapter(Context context, Playlist[] playlists) {
            super(context,R.layout.playlist_detail,playlists);

            this.context = context;
            this.playlists = playlists;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is supplied. The label is set on every
            // bind, so a reused row always shows its current playlist.
            if (convertView==null) {
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.playlist_detail,
                        parent, false);
            }

                ((Button)convertView.findViewById(R.id.playlist_detail_title)).setText("PLAYLIST "+playlists[position].toString());


            return convertView;
        }
    }
}
