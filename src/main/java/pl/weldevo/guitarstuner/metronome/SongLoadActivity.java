/*
 * Screen that lists saved songs from the database and lets the user pick one or delete one.
 * getView binds each row. Tapping a row passes that song to the player's playSingle and closes the
 * screen. The delete button first asks for confirmation, then removes the song and rebuilds the
 * list from a fresh query. Every database access is wrapped in storage.open() and storage.close()
 * around the SongDao calls.
 */
package pl.weldevo.guitarstuner.metronome;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class SongLoadActivity extends AppCompatActivity {

	/**
	 * Assigned in onCreate and reused by the adapter's deleteSong.
	 */
	DatabaseManager storage;
	
	public class SongLoadAdapter extends ArrayAdapter<Song>{
		private final Context context;
		/**
		 * The array this adapter was built from; row positions index into it, so a deletion needs
		 * a new adapter rather than an edit to this array.
		 */
		private final Song[] songs;
		public SongLoadAdapter(Context context, Song[] songs) {
			super(context, R.layout.song_detail, songs);
			this.context = context;
			this.songs = songs;
		}

		private void loadSong(View view){
			// The position comes from the tag getView sets on the row's clickable layout.
			int position = (Integer) view.getTag();
			
			Song song = (Song) ((ListView)findViewById(R.id.song_load_listViewSongs)).getItemAtPosition(position);
			Metronome.getInstance().playSingle(song);
			
			Toast.makeText(SongLoadActivity.this, R.string.toast_song_loaded, Toast.LENGTH_LONG).show();
			
			SongLoadActivity.this.finish();
		}
		
		private void confirmDelete(View view){
			// The delete button's parent is resolved to its list position, since only the
			// clickable layout carries a tag.
			final int position = ((ListView)findViewById(R.id.song_load_listViewSongs)).getPositionForView((View)view.getParent());
			
			DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> deleteSong(position, dialog, which);

			AlertDialog.Builder builder = new AlertDialog.Builder(SongLoadActivity.this);
			builder.setMessage(SongLoadActivity.this.getText(R.string.dialog_song_delete_prompt)+": "+songs[position].getName()+"?");
			builder.setPositiveButton(SongLoadActivity.this.getText(R.string.dialog_song_delete_yea), dialogClickListener);
			builder.setNegativeButton(SongLoadActivity.this.getText(R.string.dialog_song_delete_nay), dialogClickListener);
			builder.show();
		}
		
		private void deleteSong(int position, DialogInterface dialog, int which){
			// Only the positive button acts; the negative button just closes the dialog.
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					
					storage.open();
					SongDao.delete(songs[position]);
					List<Song> songList = SongDao.getAll();
					Song[] remainingSongs = songList.toArray(new Song[songList.size()]);
					// The list is read again after the delete so the new adapter matches what the
					// database now holds.
					storage.close();
					
					SongLoadAdapter adapter = new SongLoadAdapter(SongLoadActivity.this, remainingSongs);
					((ListView)findViewById(R.id.song_load_listViewSongs)).setAdapter(adapter);
					
					break;
			}	
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
	        // Recycled rows are rebound in full below, text, tag and both listeners, so none of
	        // them keeps data from the song it showed before.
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
                    loadSong(v);
                });

                rowView.findViewById(R.id.song_detail_buttonDelete).setOnClickListener((v) -> {
                    confirmDelete(v);
                });
			return rowView;
		}
	}
	
	private void closeScreen(View view){
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.song_load);
	    
	    storage = DatabaseManager.getInstance(this);
	    
	    findViewById(R.id.song_load_buttonBack).setOnClickListener((view) -> {
            closeScreen(view);
        });
	    
	    // Storage is open only for the query; the array is built before closing so the adapter
	    // needs no database access.
	    storage.open();
	    List<Song> songList = SongDao.getAll();
	    Song[] songs = songList.toArray(new Song[songList.size()]);
	    storage.close();
	    
	    SongLoadAdapter adapter = new SongLoadAdapter(this, songs);
	    ((ListView)findViewById(R.id.song_load_listViewSongs)).setAdapter(adapter);
	    
	}

}
