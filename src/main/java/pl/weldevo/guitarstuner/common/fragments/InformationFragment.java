/*
 * Builds a plain TextView showing the information string as this fragment's whole view.
 */
package pl.weldevo.guitarstuner.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weldevo.metronome_pitchfork.R;

/** Page of the info pager: its title alone. */
public class InformationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Made in code with no layout inflated, and the container is not used.
        TextView view = new TextView(getContext());
        view.setText(R.string.information);
        return view;
    }
}
