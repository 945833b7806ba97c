/*
 * Lists every stored playlist and makes the tapped one the metronome's playlist. onCreate opens
 * the database, reads all playlists through PlaylistDao into an array, closes it, and hands the
 * array to PlaylistAdapter. A row tap looks up the playlist by position in the list view and
 * passes it to the Metronome singleton before closing the screen.
 */
package pl.weldevo.guitarstuner.metronome;

import android.content.Context;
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

public class PlaylistLoadActivity extends AppCompatActivity {
	/**
	 * The database handle, used only for the read in onCreate.
	 */
	DatabaseManager playlistStore;

	private void onBackClick(View v) {
		finish();
	}

	private void onPlaylistSelected(AdapterView parent, View view, int pos, long id) {
		ListView listView = this
				.findViewById(R.id.playlist_load_listView);
		// The position indexes the adapter's array, so this is the same Playlist object shown in
		// the tapped row.
		Playlist playlist = (Playlist) listView.getItemAtPosition(pos);
		Metronome.getInstance().setPlaylist(playlist, this);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_load);
		playlistStore = DatabaseManager.getInstance(this);

		findViewById(R.id.playlist_load_buttonBack).setOnClickListener((v) -> onBackClick(v) );
		// PlaylistDao.getAll runs between open and close, so the database is open only for this
		// read.
		playlistStore.open();
		List<Playlist> pl = PlaylistDao.getAll();
		Playlist[] playlists = pl.toArray(new Playlist[pl.size()]);
		playlistStore.close();

		PlaylistAdapter adapter = new PlaylistAdapter(this, playlists);
		((ListView) findViewById(R.id.playlist_load_listView)).setAdapter(adapter);
		findViewById(R.id.playlist_load_listView).setClickable(true);
		((ListView) findViewById(R.id.playlist_load_listView)).setOnItemClickListener((parent, view, pos, id) -> onPlaylistSelected(parent, view, pos, id) );
	}

	/**
	 * A row adapter over a fixed array; each row shows the playlist's text on a button, prefixed
	 * with "PLAYLIST ".
	 */
	public class PlaylistAdapter extends ArrayAdapter<Playlist> {
		private final Context context;
		private final Playlist[] playlists;

		public PlaylistAdapter(Context context, Playlist[] playlists) {
			super(context, R.layout.playlist_detail, playlists);
			this.context = context;
			this.playlists = playlists;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A recycled row is reused when given, and a new row is inflated only otherwise. The
			// title is set in both cases, so a reused row never keeps an old title.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.playlist_detail, parent,
						false);
			}
				((Button) rowView.findViewById(R.id.playlist_detail_title))
						.setText("PLAYLIST " + playlists[position].toString());

			return rowView;
		}
	}
}
