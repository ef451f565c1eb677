/*
 * Chains one SegmentDrawAnimator per stroke into an AnimatorSet that plays them in order, and
 * draws the character by progress. currentIndex tracks the stroke being drawn: it is 0 when the
 * set starts, goes up by one as each stroke ends, and is -1 after the set ends or is cancelled.
 * draw shows all strokes opaque when not started and at half alpha during the start delay. While
 * running it shows finished strokes opaque and later ones at half alpha, with the current stroke's
 * partial fill on top. Every tick and every stroke end calls onComplete so the owner redraws.
 */
package app.stroke;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An animation to draw strokes one after another for a character.
 */
public abstract class StrokeSequenceAnimator {
    @SuppressWarnings("unused")
    private static final String TAG = "b";

    protected abstract void onComplete();

    private final AnimatorSet sequence;

    private final StrokeData strokeData;

    private final Paint strokePaint;

    /**
     * Parallel to the animator list, so currentIndex selects the partial-fill drawer for the
     * running stroke.
     */
    private final List segmentAnimators = new ArrayList();

    /**
     * -1 whenever the set is not running.
     */
    private int currentIndex = -1;

    /**
     * @param strokeData  word/radical stroke data
     * @param strokePaint Paint used to draw strokes
     */
    public StrokeSequenceAnimator(StrokeData strokeData, Paint strokePaint) {
        super();
        this.strokeData = strokeData;
        this.strokePaint = strokePaint;
        sequence = new AnimatorSet();

        final List<Animator> animators = new ArrayList();
        for (Iterator iter = strokeData.segments.iterator(); iter.hasNext(); ) {
            final StrokeSegment segment = (StrokeSegment) iter.next();
            final SegmentDrawAnimator segmentAnimator = new SegmentDrawAnimator(segment,
                    strokePaint) {
                @Override
                protected void onComplete() {
                    StrokeSequenceAnimator.this.onComplete();
                }
            };
            final Animator animator = segmentAnimator.getAnimator();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // After the last stroke it equals the stroke count until the set's end
                    // listener resets it.
                    currentIndex++;
                    StrokeSequenceAnimator.this.onComplete();
                }
            });
            animators.add(animator);
            segmentAnimators.add(segmentAnimator);
        }
        // Plays the strokes in the order of strokeData.segments.
        sequence.playSequentially(animators);
        sequence.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
                currentIndex = 0;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                currentIndex = -1;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                currentIndex = -1;
            }
        });
    }

    public static Paint createStrokePaint(int color) {
        final Paint paint = new Paint();
        // FILL style, so each outline is drawn as a solid shape.
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    public AnimatorSet getAnimatorSet() {
        return sequence;
    }


    public void draw(Canvas canvas) {
        // Not started: the whole character is drawn fully opaque.
        if (!sequence.isStarted()) {
            strokePaint.setAlpha(255);
            strokeData.draw(strokePaint, canvas);
        } else if (!sequence.isRunning()) {
            strokePaint.setAlpha(255 / 2);
            strokeData.draw(strokePaint, canvas);
        } else {
            // We are animating.
            for (int i = 0; i < strokeData.getSegmentCount(); i++) {
                final StrokeSegment segment = strokeData.getSegment(i);
                if (StrokeIndex.strokesEnabled &&
                        canvas.quickReject(segment.getSourcePath(), Canvas.EdgeType.AA)) {
                    Log.d(TAG, "quickReject: " + i);
                    continue;
                }
                // Finished strokes are opaque and the rest are half alpha; with no valid index,
                // all are opaque.
                if (i < currentIndex || currentIndex < 0)
                    strokePaint.setAlpha(255);
                else
                    strokePaint.setAlpha(255 / 2);
                segment.draw(strokePaint, canvas);
                // The running stroke's outline is drawn at half alpha, then its revealed part is
                // drawn opaque on top.
                if (currentIndex == i) {
                    strokePaint.setAlpha(255);
                    final SegmentDrawAnimator segmentAnimator = (SegmentDrawAnimator)
                            segmentAnimators.get(currentIndex);
                    segmentAnimator.drawSegment(canvas);
                }
            }
        }
    }
}
