package pl.weldevo.guitarstuner.ui.touch;

/** An interface callback for a multi touch button. */
public interface TouchListener {
    /**
     * Called when the first finger presses down on the button.
     */
    void onPress(float x, float y);

    /**
     * Called when the last finger removes from the button.
     */
    void onRelease(float x, float y);

    /**
     * Called when button is tapped. In other words when the last finger is removed inside the
     * button.
     */
    void onTap();
}
