/*
 * Checks the about screen opened from the metronome menu: the email button sends a mail through a
 * chooser, the website button opens a page, and every seventh tap on the logo shows a toast. When
 * no app can take the email, the screen shows its error toast instead.
 */
package pl.weldevo.guitarstuner.metronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.weldevo.metronome_pitchfork.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AboutActivityTest extends ScreenTest {

    @Test
    public void emailWebsiteAndEverySeventhLogoTap() {
        AboutActivity about = open(R.id.main_menu_about, AboutActivity.class);
        about.findViewById(R.id.about_email).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, which carries a single recipient and the app name as
        // its subject.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"mobile@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(about.getString(R.string.app_name), mail.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());

        about.findViewById(R.id.about_www).performClick();
        assertEquals("http://company.example", shadowOf(about).getNextStartedActivity().getDataString());

        View logo = about.findViewById(R.id.about_logo);
        for (int tap = 1; tap <= 14; tap++) {
            logo.performClick();
            // The toast count is tap / 7 in integer division: taps 1 to 6 give 0, tap 7 gives 1
            // and tap 14 gives 2.
            assertEquals(tap / 7, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void emailWithNoMailAppSaysSo() {
        AboutActivity about = open(R.id.main_menu_about, AboutActivity.class);
        // With checkActivities on, starting an intent that nothing resolves throws, and the screen
        // must answer with the error toast.
        shadowOf(about.getApplication()).checkActivities(true);
        about.findViewById(R.id.about_email).performClick();
        assertEquals(about.getString(R.string.about_email_error), ShadowToast.getTextOfLatestToast());
    }
}
