/*
 * Animates one stroke by filling its outline step by step along the stroke's median. A
 * ValueAnimator moves phase from 0 to the median length and calls onComplete on each tick to ask
 * for a redraw. drawSegment takes the median point at phase and finds the nearest outline point on
 * each side of splitPoint. It then fills the area formed by the outline up to the first hit, a
 * curved bridge to the second hit, and the outline from there to its end. The offsets of the last
 * successful frame narrow the next frame's search and are reset whenever the animator starts.
 */
package app.stroke;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

/**
 * Draws a hand-drawn looking stroke into a canvas.
 */
abstract class SegmentDrawAnimator {
    @SuppressWarnings("unused")
    private static final String TAG = "d";

    /**
     * Called on every animation tick so the owner redraws.
     */
    protected abstract void onComplete();

    private final ValueAnimator animator;
    private final StrokeSegment segment;
    private final Paint paint;

    /**
     * Median distance reached, set on each tick; -1 until the first tick.
     */
    private int phase = -1;

    /**
     * Scratch buffer reused for every position query so frames do not allocate.
     */
    private final float[] pointBuffer = new float[2];

    private Path outPath = new Path();

    private Path segmentPath = new Path();

    /**
     * Out and in offsets from the last drawn frame; -1 means the next search covers the whole
     * outline.
     */
    private float lastOutOffset = -1;

    private float lastInOffset = -1;

    SegmentDrawAnimator(final StrokeSegment segment, Paint paint) {
        super();
        this.segment = segment;
        this.paint = paint;
        animator = ValueAnimator.ofInt(0, (int) segment.targetLength);
        // Longer strokes take longer. Example: a median of 600 gives 500 + 200 = 700 ms.
        animator.setDuration(500 + (int) (segment.targetLength / 3.0f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            final RectF bounds = new RectF();

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Integer) animation.getAnimatedValue();
                segment.sourcePath.computeBounds(bounds, false);
                SegmentDrawAnimator.this.onComplete();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Reset on every start so a restarted run does not search near the previous run's
                // end.
                phase = -1;
                lastOutOffset = -1;
                lastInOffset = -1;
            }
        });
    }

    public ValueAnimator getAnimator() {
        return animator;
    }

    /**
     * Draws the part of the stroke outline reached at the current phase.
     *
     * @param canvas
     */
    public void drawSegment(Canvas canvas) {
        // If the median gives no point at phase, nothing is drawn.
        if (!segment.targetMeasure.getPosTan(phase, pointBuffer, null))
            return;

        float targetPointX = pointBuffer[0];
        float targetPointY = pointBuffer[1];

        float outPathOffset = -1;
        float inPathOffset = -1;

        float outTouchX, outTouchY;

        boolean seekRange = lastOutOffset < 0 || lastInOffset < 0;
        // Searches forward from the earlier of the last out offset and splitPoint.
        float outSearchStart = seekRange ? 0.0f : Math.min(lastOutOffset, segment.splitPoint);

        // The backward search starts from the later of the last in offset and splitPoint.
        float outSearchEnd = seekRange ? segment.sourceLength : Math.max(lastInOffset,
                segment.splitPoint);

        double outTouchDistance = Double.MAX_VALUE;

        outTouchX = outTouchY = -1;
        // Steps of 8 up to splitPoint, keeping the nearest sample; the search stops once a sample
        // is more than twice the best distance away. Example: best 10, a sample at 25 ends the
        // search.
        for (float offset = outSearchStart; offset <= segment.splitPoint; offset += 8) {
            if (segment.sourceMeasure.getPosTan(offset, pointBuffer, null)) {
                final double distance = Math.hypot(targetPointX - pointBuffer[0],
                        targetPointY - pointBuffer[1]);
                if (distance < outTouchDistance) {
                    outTouchX = pointBuffer[0];
                    outTouchY = pointBuffer[1];
                    outTouchDistance = distance;
                    outPathOffset = offset;
                } else if (outPathOffset >= 0 && distance > (outTouchDistance * 2)) {
                    // Moving away from the point
                    break;
                }
            }
        }

        // No outline sample found, so phase is used as the offset and the median point as the hit.
        if (outPathOffset < 0) {
            Log.w(TAG, "approximating outPathOffset");
            outPathOffset = phase;
            outTouchX = targetPointX;
            outTouchY = targetPointY;
        }

        // A zero out offset would give an empty first part, so nothing is drawn.
        if (outPathOffset <= 0)
            return;

        float inTouchX = -1;
        float inTouchY = -1;
        double inTouchDistance = Double.MAX_VALUE;
        // Same search, walking backward from outSearchEnd down to splitPoint.
        for (float offset = outSearchEnd; offset >= segment.splitPoint; offset -= 8) {
            if (segment.sourceMeasure.getPosTan(offset, pointBuffer, null)) {
                final double distance = Math.hypot(targetPointX - pointBuffer[0],
                        targetPointY - pointBuffer[1]);
                if (distance < inTouchDistance) {
                    inTouchX = pointBuffer[0];
                    inTouchY = pointBuffer[1];
                    inTouchDistance = distance;
                    inPathOffset = offset;
                } else if (inPathOffset >= 0 && distance > (inTouchDistance * 2)) {
                    // Moving away from the point
                    break;
                }
            }
        }

        if (inPathOffset < 0) {
            Log.w(TAG, "approximating inPathOffset");
            // Fallback mirrors phase from the outline's end; when there is a hit, the bridge ends
            // at the hit rather than at the median point.
            inPathOffset = segment.sourceLength - phase;
        } else {
            targetPointX = inTouchX;
            targetPointY = inTouchY;
        }

        // An in offset at the end would give an empty second part.
        if (inPathOffset >= segment.sourceLength)
            return;

        outPath.reset();
        segmentPath.reset();
        // On failure the frame is skipped and the last offsets are not changed.
        if (!segment.sourceMeasure.getSegment(0, outPathOffset, outPath, true) ||
                !segment.sourceMeasure.getSegment(inPathOffset, segment.sourceLength, segmentPath,
                                                  true)) {
            Log.w(TAG, String.format(
                    "Unable to get in/out path segment " + "for phase: %s, medianLength: %s, " +
                            "outlineLength: %s, outPathOffset: %s, inPathOffset: %s", phase,
                    (int) segment.targetLength, (int) segment.sourceLength, (int) outPathOffset,
                    (int) inPathOffset));
            return;
        }

        // Saved only after both parts are extracted, so a failed frame does not narrow the next
        // search.
        lastOutOffset = outPathOffset;
        lastInOffset = inPathOffset;

        /*
         * Draw the line from the end point of the out path to the start point
         * of the in path.
         */

        float dx = targetPointX - outTouchX;
        float dy = targetPointY - outTouchY;
        double length = Math.hypot(dx, dy);
        // Bulge of the bridge: at most half the chord, the median length still to go, and 64.
        // Example: chord 100 and 300 to go give 50, so pointerLeni is 0.5 and the control point
        // sits 50 units off the chord's midpoint. The bulge flattens as the stroke ends.
        double adjustBack = Math.min(Math.min(length / 2, segment.targetLength - phase), 64);
        float pointerLeni = length > 0 ? (float) (adjustBack / length) : 0f;

        outPath.quadTo(((outTouchX + targetPointX) / 2) - (dy * pointerLeni),
                ((outTouchY + targetPointY) / 2) + (dx * pointerLeni), targetPointX, targetPointY);

        // draw second part
        outPath.addPath(segmentPath);

        // close, so we get line join for both areas formed by the two parts of
        // the paths.
        outPath.close();
        canvas.drawPath(outPath, paint);
    }
}
