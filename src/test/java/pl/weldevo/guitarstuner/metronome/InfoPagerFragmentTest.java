/*
 * Hosts InfoPagerFragment in the metronome activity's root layout and checks its pager: two pages
 * titled information and more apps, the shown page following setCurrentItem, and that page kept
 * when the fragment's view is recreated by detach and attach.
 */
package pl.weldevo.guitarstuner.metronome;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.weldevo.metronome_pitchfork.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Nothing in the app adds the pager; the metronome screen, whose panel fragment it is, hosts it here. */
public class InfoPagerFragmentTest extends ScreenTest {

    static String page(ViewPager pager) {
        // The fragment for the current position must have its view inside this very pager, so a
        // fragment still tied to an older pager fails here; its text is the page content.
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals(pager, shown.getView().getParent());
        return ((TextView) shown.getView()).getText().toString();
    }

    @Test
    public void showsItsTwoPagesInformationAndMoreApps() {
        InfoPagerFragment panel = new InfoPagerFragment();
        // commitNow adds the fragment synchronously, and the idle runs whatever the pager posts
        // while it lays out its pages.
        metronome.get().getSupportFragmentManager().beginTransaction().add(R.id.rootLayout, panel).commitNow();
        ShadowLooper.idleMainLooper();
        ViewPager pager = panel.getView().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(metronome.get().getString(R.string.information), pager.getAdapter().getPageTitle(0));
        assertEquals(metronome.get().getString(R.string.more_apps), pager.getAdapter().getPageTitle(1));
        assertEquals(metronome.get().getString(R.string.information), page(pager));
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(metronome.get().getString(R.string.more_apps), page(pager));

        // Its view made anew, it shows the page it was on in the new pager.
        metronome.get().getSupportFragmentManager().beginTransaction().detach(panel).commitNow();
        metronome.get().getSupportFragmentManager().beginTransaction().attach(panel).commitNow();
        ShadowLooper.idleMainLooper();
        assertEquals(metronome.get().getString(R.string.more_apps), page(panel.getView().findViewById(R.id.pager)));
    }
}
