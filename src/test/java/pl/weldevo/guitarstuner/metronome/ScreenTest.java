package pl.weldevo.guitarstuner.metronome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.weldevo.guitarstuner.metronome.database.DatabaseManager;
import pl.weldevo.guitarstuner.metronome.database.SongDao;
import pl.weldevo.guitarstuner.metronome.model.Song;

/** Starts the metronome screen; its tests open the other screens from it as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    ActivityController<MetronomeActivity> metronome;
    Metronome player;

    @Before
    public void startMetronome() {
        metronome = Robolectric.buildActivity(MetronomeActivity.class).setup();
        player = Metronome.getInstance();
    }

    @After
    public void releasePlayer() {
        Metronome.getInstance().release();
    }

    /** Clicks a metronome screen's button and starts the screen it asks for, the metronome screen going behind. */
    <T extends Activity> T open(int buttonId, Class<T> screen) {
        metronome.get().findViewById(buttonId).performClick();
        metronome.pause();
        T started = next(metronome.get(), screen);
        metronome.stop();
        return started;
    }

    /** Starts the screen that the given one asked for last. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The metronome screen comes to the front again. */
    void back() {
        metronome.restart().start().resume();
    }

    /** The row that shows the position once the list has scrolled to it. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Through the database manager that the open screens share, as the app's own reads do. */
    static Song store(Song song) {
        DatabaseManager db = DatabaseManager.getInstance(null);
        db.open();
        SongDao.insert(song);
        db.close();
        return song;
    }

    static Song stored(long id) {
        DatabaseManager db = DatabaseManager.getInstance(null);
        db.open();
        Song song = SongDao.getById(id);
        db.close();
        return song;
    }
}
