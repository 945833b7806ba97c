/*
 * Offers four fixed buttons, each picking one stored playlist by position and handing it to the
 * metronome before closing. onCreate loads all playlists into the array before wiring the buttons,
 * so the handlers read a filled array.
 */
package pl.weldevo.guitarstuner.metronome;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

import java.util.List;

import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;
import pl.weldevo.guitarstuner.metronome.database.PlaylistDao;
import pl.weldevo.guitarstuner.metronome.model.Playlist;

public class PlaylistLoadBoxesActivity extends AppCompatActivity {
	DatabaseManager playlistStore;
	/**
	 * Playlists in the order PlaylistDao.getAll returned them. The four buttons use indices 0 to
	 * 3.
	 */
	Playlist[] playlists;

	private void onBackClick(View v) {
		finish();
	}
	private void onPlaylistOneClick(View v)
	{
		// Button one takes index 0, and so on up to index 3 for the fourth button. Each button
		// expects at least that many stored playlists.
		Metronome.getInstance().setPlaylist(playlists[0], this);
		finish();
	}
	private void onPlaylistTwoClick(View v)
	{
		Metronome.getInstance().setPlaylist(playlists[1], this);
		finish();
		
	}
	private void onPlaylistThreeClick(View v)
	{
		Metronome.getInstance().setPlaylist(playlists[2], this);
		finish();
		
	}
	private void onPlaylistFourClick(View v)
	{
		Metronome.getInstance().setPlaylist(playlists[3], this);
		finish();
		
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_load_button);
		playlistStore = DatabaseManager.getInstance(this);
		// The database is opened only for this read and closed right after.
		playlistStore.open();
		List<Playlist> pl = PlaylistDao.getAll();
		playlists = pl.toArray(new Playlist[pl.size()]);
		playlistStore.close();
		
		findViewById(R.id.playlist_load_buttonBack).setOnClickListener((v) -> onBackClick(v) );
		findViewById(R.id.playlist_load_pl_a).setOnClickListener((v) -> onPlaylistOneClick(v) );
		findViewById(R.id.playlist_load_pl_b).setOnClickListener((v) -> onPlaylistTwoClick(v) );
		findViewById(R.id.playlist_load_pl_c).setOnClickListener((v) -> onPlaylistThreeClick(v) );
		findViewById(R.id.playlist_load_pl_d).setOnClickListener((v) -> onPlaylistFourClick(v) );
	}
}
