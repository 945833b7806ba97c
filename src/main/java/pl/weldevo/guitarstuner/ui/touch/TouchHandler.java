package pl.weldevo.guitarstuner.ui.touch;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Touch event handler for custom views. */
public class TouchHandler implements View.OnTouchListener {

    /**
     * Button states.
     */
    public enum TouchState {
        PRESSED, RELEASED
    }

    /** Listeners used for communication with other classes. */

    private TouchListener listener;

    /**
     * List of ids of pointers on/at the button. When an id is added, a new finger is on the
     * button.
     */
    private final List<Integer> pointerIds = new ArrayList<>();

    /** Current state. */
    private TouchState state;

    /** Primary constructor sets the listener. */
    public TouchHandler(TouchListener listener) {
        this.listener = listener;
    }

    /** Is called when a finger is removed from the button and updates active finger count. */
    private boolean removePointer(MotionEvent motionEvent, int pointerIndex, Integer pointerId) {
        pointerIds.remove(pointerId);
        if (pointerIds.size() == 0 && state == TouchState.PRESSED) {
            releasePointer(motionEvent, pointerIndex);
        }
        return true;
    }

    /** Is called when a new finger touches the button. */
    private boolean onPointerDown(MotionEvent motionEvent, int pointerIndex,
                                  int pointerId) {
        // state starts as null, so the first touch also counts as a press; onPress fires only for
        // the first finger, and later fingers are just recorded.
        if (state != TouchState.PRESSED) {
            state = TouchState.PRESSED;
            if (listener != null) {
                listener.onPress(motionEvent.getX(pointerIndex),
                        motionEvent.getY(pointerIndex));
            }
        }

        // Every finger down is recorded, so release waits until all of them are up or have left
        // the view.
        pointerIds.add(pointerId);
        return true;
    }

    /** Is called when a finger moves on the button. A lot of events, fast method. **/
    private boolean onPointerMove(MotionEvent motionEvent, View view,
                                  int pointerIndex, Integer pointerId) {
        if (!ViewBounds.isPointerInside(motionEvent, view, pointerIndex)) {
            // pointerId is an Integer, so this removes the id by value; an int argument would
            // select List.remove(int) and remove by position.
            pointerIds.remove(pointerId);
            // Sliding the last finger out releases the button without a tap.
            if (pointerIds.size() == 0 && state == TouchState.PRESSED) {
                releasePointer(motionEvent, pointerIndex);
            }
        }
        return true;
    }

    /** Is called when a touch event ends. */
    private boolean onPointerUp(MotionEvent motionEvent, View view,
                                int pointerIndex, Integer pointerId) {
        pointerIds.remove(pointerId);
        if (pointerIds.size() == 0 && state == TouchState.PRESSED) {
            // Release fires before onTap, and a tap counts only when the final finger lifts inside
            // the view bounds.
            releasePointer(motionEvent, pointerIndex);
            if (ViewBounds.isPointerInside(motionEvent, view, pointerIndex)
                    && listener != null) {
                this.listener.onTap();
            }
        }
        return true;
    }

    /** Dispatch event given to all the private onPointerXXX methods */
    private boolean dispatchEvent(MotionEvent motionEvent, View view) {
        // The action index points at the pointer that changed; its id stays stable for that finger
        // across events while the index may shift.
        int maskedAction = motionEvent.getActionMasked();
        int pointerIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(pointerIndex);
        // Every branch returns true so the view keeps receiving the rest of the gesture.
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                return onPointerDown(motionEvent, pointerIndex, pointerId);
            case MotionEvent.ACTION_MOVE:
                // A move reports every finger at action index 0, so the others are checked too.
                for (int i = 1; i < motionEvent.getPointerCount(); i++) {
                    onPointerMove(motionEvent, view, i, motionEvent.getPointerId(i));
                }
                return onPointerMove(motionEvent, view, pointerIndex, pointerId);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                return onPointerUp(motionEvent, view, pointerIndex, pointerId);
            case MotionEvent.ACTION_CANCEL:
                return removePointer(motionEvent, pointerIndex, pointerId);
            default:
                return true;
        }
    }

    /** Called when the last finger is released from the button. */
    private void releasePointer(final MotionEvent motionEvent, int pointerIndex) {
        if (listener != null) {
            listener.onRelease(motionEvent.getX(pointerIndex), motionEvent.getY(pointerIndex));
        }
        state = TouchState.RELEASED;
    }

    /** @inheritDoc */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return dispatchEvent(motionEvent, view);
    }
}
