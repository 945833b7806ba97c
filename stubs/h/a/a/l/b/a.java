package h.a.a.l.b;

import android.app.Activity;

/**
 * Stand-in for the maker's ads set-up (consent and ad network start), which can't be had here:
 * setting up shows nothing; it only counts the set-ups.
 */
public class a {

    /** How many times ads were set up. */
    public static int setUps;

    public a(Activity activity) {
    }

    /** The set-up to run. */
    public a a() {
        return this;
    }

    /** Runs the set-up. */
    public void k() {
        setUps++;
    }
}
