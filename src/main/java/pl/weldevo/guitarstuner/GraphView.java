/*
 * Draws a semicircular tuning gauge with a coloured tick scale, an animated needle, and labels for
 * the target range, target frequency, measured frequency and note name. onSizeChanged lays out all
 * geometry and text positions from the canvas size, and drawing reads those fields. The tuning
 * callbacks store new values, map the measured frequency to a target angle between 30 and 150
 * degrees, and request a redraw. drawNeedle then eases the needle toward that angle, redrawing
 * itself each time until it is within 0.01 radians.
 */
package pl.weldevo.guitarstuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.Locale;

import pl.weldevo.guitarstuner.serialized.Note;
import pl.weldevo.guitarstuner.tuning.TuningListener;
import pl.weldevo.guitarstuner.ui.touch.CanvasView;

public class GraphView extends CanvasView implements TuningListener {

    /**
     * Callbacks with a frequency outside 26 to 12544 Hz are ignored.
     */
    private static final double FREQUENCY_MAX_VALUE = 12544;
    private static final double FREQUENCY_MIN_VALUE = 26;
    /**
     * Needle velocity carried from one smoothDamp call to the next; the field is static, so every
     * GraphView shares it.
     */
    private static float springVelocity;

    /**
     * Angle the needle moves toward; pi/2 is the middle of the scale.
     */
    float targetAngle = (float) Math.PI / 2f;

    /**
     * Angle at which the needle is drawn now; it trails targetAngle while animating.
     */
    float needleAngle = (float) Math.PI / 2f;

    private double frequency = 82.41;
    private double targetLowFrequency = 80.06;
    private double targetFrequency = 82.41;
    private double targetHighFrequency = 84.82;
    private String noteName = "A4";

    private double tickOuter;
    private double majorTickInner;
    private double minorTickInner;
    private double needleLength;
    private float smallTextSize;
    private float labelTextSize = 15;
    private float labelWidth;
    private float decimalWidth;
    private float pivotRadius;

    private Point2D center;
    private Point2D minLabelPos;
    private Point2D maxLabelPos;
    private Point2D targetHzLabelPos;
    private Point2D frequencyHzLabelPos;
    private Point2D noteLabelPos;
    private Point2D tickOrigin;

    private Paint tickPaint;
    private Paint paint;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawCenteredText(Canvas canvas, String text, float x, float y, Paint paint) {
        // The paint is aligned RIGHT, so moving the right edge by half the width centres the text
        // on x.
        float w = paint.measureText(text);
        drawTextAt(canvas, text, x, y, paint, w / 2);
    }

    /**
     * Draws one tick at the given angle and returns the counter plus one. Counts 0, 10, 20 and so
     * on get a major tick: thicker, and reaching from 0.41 of the width instead of 0.44.
     */
    private int drawTick(Canvas canvas, double angle, int tick) {
        Point2D start;
        Point2D end;
        if ((tick % 10) == 0) {
            tickPaint.setStrokeWidth(6);
            start = Point2D.offsetFrom(angle, tickOrigin, majorTickInner);
            end = Point2D.offsetFrom(angle, tickOrigin, tickOuter);
        } else {
            tickPaint.setStrokeWidth(2);
            start = Point2D.offsetFrom(angle, tickOrigin, minorTickInner);
            end = Point2D.offsetFrom(angle, tickOrigin, tickOuter);
        }
        tick++;
        // The colour uses the incremented count, so the first tick (count 0) is coloured as tick
        // 1.
        setTickColor(tick);
        canvas.drawLine((float) start.x, (float) start.y, (float) end.x, (float) end.y, tickPaint);
        return tick;
    }

    private void drawTextAt(Canvas canvas, String text, float x, float y, Paint paint, float alignedWidth) {
        // The paint is right-aligned, so alignedWidth moves the text's right edge and the text
        // runs leftward from x plus that width.
        canvas.drawText(text, x + alignedWidth, y, paint);
    }

    private void drawLabels(Canvas canvas) {
        // Text is drawn with FILL, and the style is set back to STROKE at the end of the method.
        paint.setTextSize(smallTextSize);
        paint.setStyle(Paint.Style.FILL);
        String s;
        s = String.format(Locale.US, "%.2f", targetLowFrequency);
        // The range labels are rotated -60 and 60 degrees at the two ends of the scale.
        drawRotatedText(canvas, s, (float) minLabelPos.x, (float) minLabelPos.y, -60, paint);
        s = String.format(Locale.US, "%.2f", targetHighFrequency);
        drawRotatedText(canvas, s, (float) maxLabelPos.x, (float) maxLabelPos.y, 60, paint);
        paint.setTextSize(labelTextSize);
        s = String.format(Locale.US, "%.2f Hz", targetFrequency);
        // Both Hz labels share the same x and are shifted by the width of "00 Hz", so their right
        // edges line up.
        drawTextAt(canvas, s, (float) targetHzLabelPos.x, (float) targetHzLabelPos.y, paint, labelWidth);
        s = String.format(Locale.US, "%.2f Hz", frequency);
        drawTextAt(canvas, s, (float) frequencyHzLabelPos.x, (float) frequencyHzLabelPos.y, paint, labelWidth);
        s = noteName;

        drawCenteredText(canvas, s, (float) noteLabelPos.x, (float) noteLabelPos.y, paint);

        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Every size scales with the canvas width, and the pivot sits at 82% of the height. The needle
     * length (0.43) falls between where the major ticks (0.41) and minor ticks (0.44) begin.
     */
    private void updateGeometry() {
        pivotRadius = getCanvasWidth() / 30;
        needleLength = getCanvasWidth() * 0.43f;
        center = Point2D.of(getCanvasWidth() / 2f, getCanvasHeight() * 0.82f);
        // Ticks radiate from a point 3 pixels left of the needle pivot.
        tickOrigin = Point2D.of(getCanvasWidth() / 2f - 3, getCanvasHeight() * 0.82f);
        majorTickInner = getCanvasWidth() * 0.41f;
        minorTickInner = getCanvasWidth() * 0.44f;
        tickOuter = getCanvasWidth() * 0.47f;
    }

    /**
     * This reads center and tickOuter, so updateGeometry must run first. The target label sits
     * straight above the pivot just beyond the ticks, the note name 1.2 text heights above that,
     * and the measured frequency at 94% of the height.
     */
    private void layoutFrequencyLabels() {
        labelTextSize = getCanvasHeight() / 12f;
        paint.setTextSize(labelTextSize);
        // The width of "00 Hz" is the right-align offset for both Hz labels.
        labelWidth = paint.measureText("00 Hz");
        targetHzLabelPos = Point2D.offsetFrom(Math.PI / 2, center, tickOuter + labelTextSize / 2);
        frequencyHzLabelPos = Point2D.of(targetHzLabelPos.x, getCanvasHeight() * 0.94f);
        noteLabelPos = Point2D.of(targetHzLabelPos.x, targetHzLabelPos.y - labelTextSize * 1.2f);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        // The offsets in drawTextAt and drawCenteredText are worked out for RIGHT alignment.
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    private void layoutRangeLabels() {
        smallTextSize = getCanvasHeight() / 20f;
        paint.setTextSize(smallTextSize);
        // The width of ".00" is the offset drawRotatedText adds to each range label.
        decimalWidth = paint.measureText(".00");
        double offset = smallTextSize / 3;
        minLabelPos = Point2D.offsetFrom(Math.PI / 6, center, tickOuter + offset);
        maxLabelPos = Point2D.offsetFrom(5 * Math.PI / 6, center, tickOuter + offset);
    }

    private void layoutLabels() {
        layoutFrequencyLabels();
        layoutRangeLabels();
    }

    /**
     * Colours run from green toward yellow for counts below 10, then from orange toward red. Count
     * 1 gives rgb(33, 250, 0), count 9 gives rgb(255, 210, 0) after 297 is clamped, count 10 gives
     * rgb(255, 182, 0) and count 40 gives rgb(255, 62, 0).
     */
    private void setTickColor(int tick) {
        if (tick < 10) {
            tickPaint.setColor(Color.rgb(Math.min(0xff, 33 * tick), 0xff - 5 * tick, 0));
        } else {
            tickPaint.setColor(Color.rgb(0xff, 0xde - 4 * tick, 0));
        }
    }

    /**
     * Moves current toward target like a damped spring and updates the shared springVelocity.
     * omega is 2/smoothTime, exp is a cubic approximation of e to the minus omega times deltaTime,
     * and the distance per call is clamped to maxSpeed times smoothTime. With the needle's values
     * (0.33, 0.62831855, 0.05), omega is about 6.06, x about 0.303, exp about 0.739 and the clamp
     * about 0.207 radians.
     */
    private static float smoothDamp(float current, float target, float smoothTime,
                                    float maxSpeed, float deltaTime) {
        // The floor on smoothTime keeps omega finite when smoothTime is 0 or negative.
        smoothTime = Math.max(0.0001f, smoothTime);
        float omega = 2f / smoothTime;

        float x = omega * deltaTime;
        float exp = 1f / (1f + x + 0.48f * x * x + 0.235f * x * x * x);
        float change = current - target;
        float originalTo = target;

        // Clamp maximum speed
        float maxChange = maxSpeed * smoothTime;
        if (change <= -maxChange) {
            change = -maxChange;
        } else if (change >= maxChange) {
            change = maxChange;
        }
        // Target is replaced by a point at most maxChange from current, so a large jump is covered
        // over several calls.
        target = current - change;

        float temp = (springVelocity + omega * change) * deltaTime;
        springVelocity = (springVelocity - omega * temp) * exp;
        float output = target + (change + temp) * exp;

        // Prevent overshooting
        if (((originalTo - current) > 0.0f) == ((output) > originalTo)) {
            output = originalTo;
            springVelocity = (output - originalTo) / deltaTime;
        }
        return output;
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        // Ticks first, then the needle, then the labels, so each later layer draws over the
        // earlier ones.
        drawTickScale(canvas);
        drawNeedle(canvas);
        drawLabels(canvas);
    }

    @Override
    protected void init(AttributeSet attrs) {
        setBackgroundColor(Color.TRANSPARENT);
        tickPaint = new Paint();
    }

    @Override
    protected void onSizeChanged() {
        // Layout measures text with paint and places labels using center and tickOuter, so the
        // paint and the geometry must exist first.
        initPaint();
        updateGeometry();
        layoutLabels();
    }

    /**
     * Example: for a range of 80.06 to 84.82 Hz and a reading of 82.41 Hz, (2.35 / 4.76) times
     * 2.0944 plus 0.5236 is about 1.558 rad, just under 90 degrees. Readings below the low bound
     * pin to 30 degrees and readings above the high bound pin to 150.
     */
    double angleForFrequency(double frequency) {
        // maps the target range onto angles between 30 and 150 degrees
        double angle = (frequency - targetLowFrequency) / (targetHighFrequency - targetLowFrequency);
        angle *= 2.0943951023931957; // 120 degrees in radians
        angle += Math.PI / 6.0;
        if (angle < (Math.PI / 6.0)) {
            angle = Math.PI / 6.0;
        } else if (angle > (5 * Math.PI / 6.0)) {
            angle = (5 * Math.PI / 6.0);
        }

        return angle;
    }

    public void drawNeedle(Canvas canvas) {
        // Each redraw advances one fixed 0.05 s step and posts another redraw, so the needle keeps
        // moving until it is within 0.01 rad of targetAngle.
        if (Math.abs(needleAngle - targetAngle) > 0.01f) {
            needleAngle = smoothDamp(needleAngle, targetAngle, 0.33f, 0.62831855f, 0.05f);
            postInvalidate();
        }

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float) center.x, (float) center.y, pivotRadius/2, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle((float) center.x, (float) center.y, pivotRadius, paint);
        Point2D needleTip = Point2D.offsetFrom(needleAngle, center, needleLength);
        canvas.drawLine((float) center.x, (float) center.y,
                (float) needleTip.x+3, (float) needleTip.y, paint);
    }

    public void drawTickScale(Canvas canvas) {
        // Each half has its own counter, so both halves start with a major tick at 90 degrees and
        // place major ticks symmetrically every 12 degrees. The step is 1.2 degrees, and the
        // bounds stop near 151 degrees going up and near 29 degrees going down; the 90 degree tick
        // is drawn by both loops.
        int tick = 0;
        int mirroredTick = 0;
        // Starting colour and width; drawTick overrides both for each tick.
        tickPaint.setColor(Color.rgb(0xff, 0xc2, 0));
        tickPaint.setStrokeWidth(2);
        tickPaint.setTextSize(labelTextSize);
        tickPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // each half of the scale is drawn outward from the centre with its own counter
        for (double angle = Math.PI / 2.0;
             angle <= 2.6389378290154264;
             angle += 0.020943951023931956) {
            tick = drawTick(canvas, angle, tick);
        }
        for (double angle = Math.PI / 2.0;
             angle >= 0.5026548245743668;
             angle -= 0.020943951023931956) {
            mirroredTick = drawTick(canvas, angle, mirroredTick);
        }
    }

    public void drawRotatedText(Canvas canvas, String text, float x, float y, float degrees, Paint paint) {
        canvas.save();
        canvas.rotate(degrees, x, y);
        // The rotation is about (x, y), and the decimalWidth shift is applied in the rotated
        // frame.
        drawTextAt(canvas, text, x, y, paint, decimalWidth);
        canvas.restore();
    }

    @Override
    public void onFrequencyChanged(double _frequency) {
        // Out-of-range readings leave the gauge as it is.
        if (!(FREQUENCY_MIN_VALUE <= _frequency && _frequency <= FREQUENCY_MAX_VALUE)) {
            return;
        }
        frequency = _frequency;
        targetAngle = (float) angleForFrequency(frequency);
        postInvalidate();
    }

    @Override
    public void onTargetNoteChanged(double _targetLowFrequency, double _targetFrequency, double _targetHighFrequency, String _noteName, Note _note) {
        if (!(FREQUENCY_MIN_VALUE <= _targetFrequency && _targetFrequency <= FREQUENCY_MAX_VALUE)) {
            return;
        }
        targetLowFrequency = _targetLowFrequency;
        targetFrequency = _targetFrequency;
        targetHighFrequency = _targetHighFrequency;
        noteName = _noteName;
        // The stored reading is remapped onto the new range, so the needle moves even before the
        // next reading arrives.
        targetAngle = (float) angleForFrequency(frequency);
        postInvalidate();
    }
}
