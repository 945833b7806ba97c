/*
 * Tests the bar-split screen, whose container alternates box groups (up arrow, value, down arrow)
 * with separator texts; the two helpers read the shown split and press one box's arrow. Arrow
 * presses must keep the boxes summing to the bar's beats. Approve writes the boxes into the player
 * as its accent pattern. If the player's bar changed after the screen opened, approve must refuse
 * instead.
 */
package pl.weldevo.guitarstuner.metronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldevo.metronome_pitchfork.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BarSplitBoxesActivityTest extends ScreenTest {

    /** The boxes as the screen shows them, e.g. "3+2". */
    static String boxes(BarSplitBoxesActivity screen) {
        ViewGroup container = screen.findViewById(R.id.barsplit_choose_container);
        String shown = "";
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Each group contributes its middle child, the box value, and each plain text between
            // groups contributes as it is, so the result reads like "3+2".
            shown += ((TextView) (child instanceof ViewGroup ? ((ViewGroup) child).getChildAt(1) : child)).getText();
        }
        return shown;
    }

    /** Clicks a box's up (0) or down (2) arrow. */
    static void arrow(BarSplitBoxesActivity screen, int box, int arrow) {
        // Boxes sit at even container positions with separators between them, hence child 2 × box.
        View view = ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.barsplit_choose_container))
                .getChildAt(2 * box)).getChildAt(arrow);
        // The arrow must be visible before it is pressed, so a hidden arrow fails the test rather
        // than being clicked.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    @Test
    public void arrowsRebalanceTheBoxesToTheBarAndApproveSetsTheAccentPattern() {
        player.setPattern(new int[]{5});
        BarSplitBoxesActivity screen = open(R.id.barDivision, BarSplitBoxesActivity.class);
        // A 5-beat bar opens as 3+2, and every step below keeps the sum at 5. For example,
        // lowering box 1 from 2 to 1 adds a new box of 1, giving 3+1+1.
        assertEquals("3+2", boxes(screen));
        arrow(screen, 1, 2);
        assertEquals("3+1+1", boxes(screen));
        arrow(screen, 0, 2);
        assertEquals("2+1+2", boxes(screen));
        arrow(screen, 2, 0);
        assertEquals("2+3", boxes(screen));
        arrow(screen, 0, 0);
        assertEquals("3+2", boxes(screen));

        screen.findViewById(R.id.split_approve).performClick();
        // The approved split becomes the pattern {3, 2}, and the bar still has 5 beats.
        assertArrayEquals(new int[]{3, 2}, player.getPattern());
        assertEquals(5, player.getBeatsPerMeasure());
        assertEquals(screen.getString(R.string.toast_barsplit_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void approveSaysWhyNotWhenTheBarNoLongerMatchesTheBoxes() {
        // The screen is built for the current bar before the pattern changes to {3}. Approving
        // then finds a mismatch, leaves the pattern as it is and keeps the screen open.
        BarSplitBoxesActivity screen = open(R.id.barDivision, BarSplitBoxesActivity.class);
        player.setPattern(new int[]{3});
        screen.findViewById(R.id.split_approve).performClick();
        assertEquals(screen.getString(R.string.toast_barsplit_miss), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[]{3}, player.getPattern());
        assertFalse(screen.isFinishing());
    }
}
