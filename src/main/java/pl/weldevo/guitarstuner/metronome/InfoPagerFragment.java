/*
 * Shows a swipeable screen of two pages, an information page at position 0 and a more-apps page at
 * position 1. A state-saving pager adapter creates the pages on demand and takes their titles from
 * string resources. The pager opens at startPage.
 */
package pl.weldevo.guitarstuner.metronome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weldevo.metronome_pitchfork.R;

import pl.weldevo.guitarstuner.common.fragments.InformationFragment;
import pl.weldevo.guitarstuner.common.fragments.MoreAppsFragment;

public class InfoPagerFragment extends Fragment {
    /**
     * Static, so it is shared by every instance; the pager opens on this page index, and 0 is the
     * information page.
     */
    private static int startPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_pager, container, false);
        ViewPager pager = view.findViewById(R.id.pager);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        pager.setAdapter(new InfoPagerAdapter(getChildFragmentManager()));
        // Set after the adapter, because the adapter supplies the pages this index refers to.
        pager.setCurrentItem(startPage);
        return view;
    }

    /**
     * A non-static inner class, so getPageTitle can call the enclosing fragment's getResources.
     */
    public class InfoPagerAdapter extends FragmentStatePagerAdapter {

        public InfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new InformationFragment();
                case 1:
                    return new MoreAppsFragment();
                // ViewPager only asks for positions below getCount, so this branch is not reached
                // while getCount returns 2.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must match the number of cases handled in getItem() and getPageTitle().
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem(); other positions get an empty string.
            switch (position) {
                case 0:
                    return getResources().getString(R.string.information);
                case 1:
                    return getResources().getString(R.string.more_apps);
                default:
                    return "";
            }
        }
    }
}
