package pl.weldevo.guitarstuner.ui.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/** Simple View class that takes care of initializing the canvas and redrawing it on size changed event */
public abstract class CanvasView extends View {

    /** Height of the canvas. */
    private float canvasHeight;
    /** Width of the canvas. */
    private float canvasWidth;

    /**
     * Set when the last canvas had a zero-size side; drawing is skipped until a positive size
     * arrives.
     */
    private boolean sizeInvalid;

    /**
     * In layout edit mode only onInitEditMode runs, so subclasses must not rely on init there.
     */
    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        } else {
            onInitEditMode(attrs);
        }
    }

    /**
     * Size is read from the canvas on each draw; onSizeChanged runs only when the size changes to
     * positive values, before the draw that sees it.
     */
    private void updateSize(Canvas canvas) {
        int currWidth = canvas.getWidth();
        int currHeight = canvas.getHeight();
        if (currWidth != canvasWidth || currHeight != canvasHeight) {
            canvasWidth = currWidth;
            canvasHeight = currHeight;
            if (canvasWidth > 0 && canvasHeight > 0) {
                sizeInvalid = false;
                onSizeChanged();
            } else {
                sizeInvalid = true;
            }
        }
    }

    public float getCanvasHeight() {
        return canvasHeight;
    }

    public float getCanvasWidth() {
        return canvasWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Must run before drawing so subclasses are laid out for the current size first.
        updateSize(canvas);
        if (!sizeInvalid) {
            if (!isInEditMode()) {
                drawCanvas(canvas);
            } else {
                onDrawEditMode(canvas);
            }
        }
    }

    /**
     * Initialize this instance.
     */
    protected abstract void init(final AttributeSet attrs);

    /**
     * Draw on the canvas. This is called after the view (and itself) were measured. If the width or
     * height changed, this method is not called until the change is handled via onSizeChanged.
     */
    protected abstract void drawCanvas(Canvas canvas);

    /**
     * Copy extra attributes from the xml configuration needed in the edit mode.
     */
    protected void onInitEditMode(final AttributeSet attrs) {

    }

    /**
     * Draw on the canvas. This is called after the view (and itself) were measured. If the width or
     * height changed, this method is not called until the change is handled via onSizeChanged.
     */
    protected void onDrawEditMode(final Canvas canvas) {

    }

    /**
     * Called when the size changed, initialize the canvas with the canvasWidth and canvasHeight
     * fields.
     */
    protected abstract void onSizeChanged();
}
