/*
 * Shows the splash layout and, once it has stayed resumed for 1.5 seconds, asks MainActivity to
 * remove it.
 */
package pl.weldevo.guitarstuner;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.weldevo.metronome_pitchfork.R;

/**
 * Shows the app's name over the picker for a short moment, then hands itself to
 * MainActivity.removeSplash.
 */
public class SplashFragment extends Fragment {

    private static final long SPLASH_MILLIS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Casts the host activity, so this fragment must be shown inside a MainActivity.
     */
    private final Runnable leave = () -> ((MainActivity) requireActivity()).removeSplash(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume schedules the exit afresh.
        handler.postDelayed(leave, SPLASH_MILLIS);
    }

    @Override
    public void onPause() {
        // Cancelling on pause keeps the callback from running while paused, and a splash paused
        // early waits its full time again after it resumes.
        handler.removeCallbacks(leave);
        super.onPause();
    }
}
