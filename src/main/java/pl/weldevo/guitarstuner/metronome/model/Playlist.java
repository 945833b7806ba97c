package pl.weldevo.guitarstuner.metronome.model;

import java.util.List;

import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;
import pl.weldevo.guitarstuner.metronome.database.SongDao;

/**
 * A playlist is only its id; its songs are the PlaylistSong links read back in play order.
 */
public class Playlist {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Read fresh on each call. The player calls this after the screens have closed the database,
     * so it is opened for the read then and closed again.
     */
    public List<Song> getSongs() {
        DatabaseManager manager = DatabaseManager.getInstance(null);
        boolean wasOpen = manager.isOpen();
        manager.open();
        List<Song> songs = SongDao.getByPlaylist(id);
        if (!wasOpen) {
            manager.close();
        }
        return songs;
    }

    @Override
    public String toString() {
        return id + "";
    }
}
