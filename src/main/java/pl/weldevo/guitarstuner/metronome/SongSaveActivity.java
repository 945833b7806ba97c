/*
 * Screen that stores the player's current settings as a song. saveSong inserts a new song named
 * from the text field. Tapping an existing row instead overwrites that song's tempo, time
 * signature, pattern, subdivision and volume, keeping its name. Both paths hand the stored song to
 * the player's playSingle, show a toast and close the screen. Deleting works as on the load
 * screen: confirm, delete, then rebuild the list from a fresh query. Each database access opens
 * storage, runs the SongDao call and closes it again.
 */
package pl.weldevo.guitarstuner.metronome;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

import java.util.List;

import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;
import pl.weldevo.guitarstuner.metronome.database.SongDao;
import pl.weldevo.guitarstuner.metronome.model.Song;

public class SongSaveActivity extends AppCompatActivity {

	/**
	 * Set in onCreate and set again before each database access in the adapter and in saveSong.
	 */
	DatabaseManager storage;
	
	public class SongSaveAdapter extends ArrayAdapter<Song>{
		private final Context context;
		/**
		 * The array the adapter was built from; delete prompts read names from it by list
		 * position.
		 */
		private final Song[] songs;
		public SongSaveAdapter(Context context, Song[] songs) {
			super(context, R.layout.song_detail, songs);
			this.context = context;
			this.songs = songs;
		}

		private void updateSong(View view){
			// The position comes from the tag getView sets on the row's clickable layout.
			int position = (Integer) view.getTag();
			
			Song song = (Song) ((ListView)findViewById(R.id.songSave_listViewSongs)).getItemAtPosition(position);
			
			// Only these six player values are copied in; the song's name and Id are kept, so the
			// row is updated in place.
			song.setTempo(Metronome.getInstance().getTempo());
			song.setMetrumUp(Metronome.getInstance().getBeatsPerMeasure());
			song.setMetrumLo(Metronome.getInstance().getNoteValue());
			song.setBars(Metronome.getInstance().getPattern());
			song.setSubDivision(Metronome.getInstance().getSubdivision());
			song.setVolume(Metronome.getInstance().getVolume());
			
			storage = DatabaseManager.getInstance(SongSaveActivity.this);
	        storage.open();
	        
	        SongDao.update(song);
	        storage.close();
	        
	        // Called after the update is written, so the song handed to the player matches what
	        // was stored.
	        Metronome.getInstance().playSingle(song);

	        Toast.makeText(SongSaveActivity.this, R.string.toast_song_saved, Toast.LENGTH_LONG).show();
            SongSaveActivity.this.finish();
		}
		
		private void confirmDelete(View view){
			// The delete button's parent is resolved to its list position, since only the
			// clickable layout carries a tag.
			final int position = ((ListView)findViewById(R.id.songSave_listViewSongs)).getPositionForView((View)view.getParent());
			
			DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> deleteSong(position, dialog, which);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(SongSaveActivity.this);
			builder.setMessage(SongSaveActivity.this.getText(R.string.dialog_song_delete_prompt)+": "+songs[position].getName()+"?");
			builder.setPositiveButton(SongSaveActivity.this.getText(R.string.dialog_song_delete_yea), dialogClickListener);
			builder.setNegativeButton(SongSaveActivity.this.getText(R.string.dialog_song_delete_nay), dialogClickListener);
			builder.show();
		}
		
		private void deleteSong(int position, DialogInterface dialog, int which){
			// Only the positive button deletes; the negative button just closes the dialog.
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					
					storage = DatabaseManager.getInstance(SongSaveActivity.this);
					storage.open();
					SongDao.delete(songs[position]);
					List<Song> songList = SongDao.getAll();
					Song[] remainingSongs = songList.toArray(new Song[songList.size()]);
					storage.close();
					
					// A new adapter is built because the old one holds a fixed array that still
					// includes the deleted song.
					SongSaveAdapter adapter = new SongSaveAdapter(SongSaveActivity.this, remainingSongs);
					((ListView)findViewById(R.id.songSave_listViewSongs)).setAdapter(adapter);
					
					break;
			}	
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
	        // Recycled rows are rebound in full below, so no text, tag or listener is carried over
	        // from an earlier song.
	        if (rowView == null) {
	        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.song_detail, parent, false);
	        }
				
				TextView textView = rowView.findViewById(R.id.song_detail_textViewTitle);
				Song currentSong = songs[position];
				// A song saved with an empty name is shown by its Id instead.
				textView.setText("".equals(currentSong.getName()) ? ""+currentSong.getId() : currentSong.getName());
				
				TextView tempo = rowView.findViewById(R.id.song_detail_tempo);
				tempo.setText(""+currentSong.getTempo());
				
				TextView metrum = rowView.findViewById(R.id.song_detail_metrum);
				metrum.setText(currentSong.getTimeSignature());
				
				TextView division = rowView.findViewById(R.id.song_detail_division);
				division.setText(currentSong.getSubDivisionName());
				
				LinearLayout linearLayout = rowView.findViewById(R.id.song_detail_clickableEnclosing);
                // The tag is rewritten on every bind because a recycled row may have shown another
                // position.
                linearLayout.setTag(position);
                linearLayout.setClickable(true);
                linearLayout.setFocusable(true);
                linearLayout.setOnClickListener((v) -> {
                    updateSong(v);
                });
                rowView.findViewById(R.id.song_detail_buttonDelete).setOnClickListener((v) -> {
                    confirmDelete(v);
                });
			return rowView;
		}
	}
	
	/**
	 * The name is taken as typed and may be empty; the lists then show the song by its Id.
	 */
	private void saveSong(View view){
		Song song = new Song();
		song.setName(((EditText)findViewById(R.id.songSave_editTextName)).getText().toString());
		song.setTempo(Metronome.getInstance().getTempo());
		// The same six player values as in updateSong are stored, so saving new and overwriting
		// produce matching songs.
		song.setMetrumUp(Metronome.getInstance().getBeatsPerMeasure());
		song.setMetrumLo(Metronome.getInstance().getNoteValue());
		song.setBars(Metronome.getInstance().getPattern());
		song.setSubDivision(Metronome.getInstance().getSubdivision());
		song.setVolume(Metronome.getInstance().getVolume());
		
		storage = DatabaseManager.getInstance(this);
        storage.open();
        // Storage is closed right after the insert, before the song goes to the player.
        SongDao.insert(song);
        storage.close();
        
        Metronome.getInstance().playSingle(song);

        Toast.makeText(SongSaveActivity.this, R.string.toast_song_saved, Toast.LENGTH_LONG).show();
		SongSaveActivity.this.finish();
	}
	
	private void closeScreen(View view){
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.song_save);
	    
	    storage = DatabaseManager.getInstance(this);
	    
	    findViewById(R.id.SongSave_buttonSave).setOnClickListener((view) -> {
            saveSong(view);
        });
        findViewById(R.id.songSave_buttonBack).setOnClickListener((view) -> {
            closeScreen(view);
        });
	    
	    // Storage is open only for the query; the array is built before closing so the adapter
	    // works without the database.
	    storage.open();
	    List<Song> songList = SongDao.getAll();
	    Song[] songs = songList.toArray(new Song[songList.size()]);
	    storage.close();
	    
	    SongSaveAdapter adapter = new SongSaveAdapter(this, songs);
	    ((ListView)findViewById(R.id.songSave_listViewSongs)).setAdapter(adapter);
	}

}
