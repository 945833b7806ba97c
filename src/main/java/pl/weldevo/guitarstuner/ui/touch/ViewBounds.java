package pl.weldevo.guitarstuner.ui.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * View bounds checker for multi touched view.
 */
public class ViewBounds {

    /**
     * Checks if pointer is inside of the view.
     * @return True if the pointer is inside the view bounds, false otherwise.
     */
    public static boolean isPointerInside(final MotionEvent motionEvent, final View view, int pointerIndex) {
        // Coordinates are relative to the view, and edges count as inside, so x equal to the width
        // still hits.
        final float x = motionEvent.getX(pointerIndex);
        final float y = motionEvent.getY(pointerIndex);
        return (x >= 0 && y >= 0 && x <= view.getWidth() && y <= view.getHeight());
    }
}
