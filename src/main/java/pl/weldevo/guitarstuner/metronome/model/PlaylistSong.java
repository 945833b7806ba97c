package pl.weldevo.guitarstuner.metronome.model;

import pl.weldevo.guitarstuner.metronome.database.PlaylistDao;
import pl.weldevo.guitarstuner.metronome.database.SongDao;

/**
 * Link of a playlist and a song. Only id is stored, and toString prints it as plain digits.
 */
public class PlaylistSong {

    private long id;

    // region get playlist
    public void loadPlaylist(long idPlaylist) {
        // select onto resultset
        PlaylistDao.getById(idPlaylist);
    }
    // endregion

    // region get song in playlist
    public void loadSong(long idSong) {
        // select onto resultset
        SongDao.getById(idSong);
    }
    // endregion

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id + "";
    }
}
