/*
 * Song chooser that `PlaylistSaveActivity` starts for a result. It lists every stored song with
 * its tempo, time signature and subdivision. Tapping a row puts that song's id in the int extra
 * "SelectedSong", sets `RESULT_OK` and closes the screen. The back button closes it without
 * setting a result. The song list is read once in `onCreate` into an array that both the list's
 * adapter and the row handler use.
 */
package pl.weldevo.guitarstuner.metronome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

import java.util.List;

import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;
import pl.weldevo.guitarstuner.metronome.database.SongDao;
import pl.weldevo.guitarstuner.metronome.model.Song;

public class PlaylistSongChooseActivity extends AppCompatActivity {

    DatabaseManager database;

    private void onBackClicked(View v) {

        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.song_list_selectable);

        database = DatabaseManager.getInstance(this);

        findViewById(R.id.song_list_load_buttonBack).setOnClickListener(v -> onBackClicked(v));


        database.open();
        List<Song> allSongs = SongDao.getAll();
        Song [] songs = allSongs.toArray(new Song[allSongs.size()]);
        database.close();

        SongChooseAdapter ad = new SongChooseAdapter(this,songs);

        ((ListView)findViewById(R.id.song_list_load_listViewSongs)).setAdapter(ad);
    }

    /**
     * Row adapter that shows song details and turns each row's enclosing layout into the tap
     * target that returns the song.
     */
    public class SongChooseAdapter extends ArrayAdapter<Song> {
        private final Context context;
        private final Song[] songs;

        public SongChooseAdapter(Context context, Song[] songs) {
            super(context,R.layout.song_detail,songs);

            this.context = context;
            this.songs = songs;
        }

        private void onSongClicked(View v) {
            // The position comes from the tag set on the enclosing layout in `getView`.
            int index = (int)v.getTag();

            Song s = (Song)((ListView)findViewById(R.id.song_list_load_listViewSongs)).getItemAtPosition(index);

            Intent i = new Intent();

            // The id is cast to int because the editor reads it with `getIntExtra`, where -1 means
            // the extra is missing.
            i.putExtra("SelectedSong",(int)s.getId());

            // The result must be set before `finish()` so that the calling activity receives it.
            setResult(Activity.RESULT_OK,i);
            finish();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView==null) {
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate the view from a predefined XML layout
                convertView = inflater.inflate(R.layout.song_detail,
                        parent, false);
            }


                // Set song fields
                ((TextView)convertView.findViewById(R.id.song_detail_textViewTitle)).setText(("".equals(songs[position].getName()))?(""+songs[position].getId()):songs[position].getName());

                ((TextView)convertView.findViewById(R.id.song_detail_tempo)).setText(""+songs[position].getTempo());
                ((TextView)convertView.findViewById(R.id.song_detail_metrum)).setText(songs[position].getTimeSignature());
                ((TextView)convertView.findViewById(R.id.song_detail_division)).setText(songs[position].getSubDivisionName());


                // The shared row layout has a delete button, which is hidden here because this
                // screen only picks songs.
                convertView.findViewById(R.id.song_detail_buttonDelete).setVisibility(View.GONE);

                // Tag, clickability and listener are set again on every bind, so a reused row
                // reports its current position and not the one it was first built for.
                LinearLayout l = convertView.findViewById(R.id.song_detail_clickableEnclosing);
                l.setTag(position);
                l.setClickable(true);
                l.setFocusable(true);
                l.setOnClickListener((v)->onSongClicked(v));


            return convertView;
        }
    }
}
