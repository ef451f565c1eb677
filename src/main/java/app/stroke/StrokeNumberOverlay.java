/*
 * Draws numbered circles marking where each stroke of a character begins, growing one after
 * another as a ValueAnimator runs. progress holds the animator's current time in milliseconds, and
 * every update asks the subclass to invalidate so draw runs again. draw takes a renderer for the
 * current text size from a soft-reference cache, building it with buildFrame when missing;
 * buildFrame picks one circle center per stroke, moving it along the stroke when it would overlap
 * an earlier circle.
 */
package app.stroke;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.text.TextPaint;

import androidx.core.graphics.ColorUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StrokeNumberOverlay {

  /** animation progress, initially negative so we don't draw anything */
  private float progress = -1f;

  private final Paint paint;

  private final TextPaint textPaint;

  private final StrokeData strokes;

  private final ValueAnimator animator;

  /**
   * Maps text size to a SoftReference of its renderer, so centers are rebuilt only when the size
   * changes or memory pressure clears the entry.
   */
  private Map cache = new HashMap();

  public StrokeNumberOverlay(StrokeData strokes, final Paint paint) {
    super();
    this.strokes = strokes;
    this.paint = paint;
    this.textPaint = new TextPaint();
    this.textPaint.setAntiAlias(true);
    // Text is white on dark paint colours and black on light ones.
    this.textPaint.setColor(ColorUtils.calculateLuminance(paint.getColor()) < 0.5 ? Color.WHITE : Color.BLACK);
    // Text shrinks with stroke count but not below 60: 5 strokes give 75, while 12 strokes give
    // 54, which is raised to 60.
    this.textPaint.setTextSize(Math.max(90f - strokes.getSegmentCount() * 3, 60f));
    this.textPaint.setTextAlign(Paint.Align.CENTER);
    final int modelInterval = 50;
    final int modelDuration = 300;

    /** animation duration, in milliseconds */
    final int animDuration = modelInterval * (strokes.getSegmentCount() - 1) + modelDuration;

    // Circles start 50 ms apart and each grows for 300 ms, so 5 strokes last 50 × 4 + 300 = 500
    // ms.
    this.animator = ValueAnimator.ofFloat(0, (float) animDuration);
    this.animator.setDuration(animDuration);
    this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        progress = (Float) animation.getAnimatedValue();
        invalidate();
      }
    });
    this.animator.addListener(new AnimatorListenerAdapter() {
      private boolean cancelled;

      @Override
      public void onAnimationCancel(Animator animation) {
        this.cancelled = true;
        // Cancelling or ending sets progress past every stagger so all circles and numbers are
        // drawn at full size.
        progress = Float.MAX_VALUE;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // end full animation with circles and numbers for all segments showing
        progress = Float.MAX_VALUE;
      }

      @Override
      public void onAnimationStart(Animator animation) {
        this.cancelled = false;
        progress = 0f;
      }
    });
  }

  private FrameRenderer buildFrame(int textSize) {

    // Circle radius is two thirds of the text size, so size 75 gives 50 and a sampling step of 25.
    final int circleRadius = (int) (textSize * 2f / 3f);
    final List<Point> centers = new ArrayList<Point>();
    final float[] coords = new float[2];

    for (int index = 0; index < strokes.getSegmentCount(); index++) {
      StrokeSegment segment = (StrokeSegment) strokes.segments.get(index);

      Point center = segment.getStartPoint();
      /**
       * to avoid overlapping circles, we need to give them all the correct center point within
       * their own stroke
       */
      final int sampleDist = circleRadius / 2;
      // Samples cover a third of the stroke, at least 100 units, but never more than the stroke's
      // own length.
      final double iterations = Math.min(Math.max(segment.targetLength / 3f, 100f), segment.targetLength);
      double maxDistMult = Integer.MIN_VALUE;
      boolean checkedStart = false;
      // Samples go step, start, step, two steps and onward; with a step of 25 the order is 25, 0,
      // 25, 50, 75. The loop stops at the first sample clear of every earlier circle.
      for (int i = 0; i < iterations; i += sampleDist) {
        if (i == 0) {
          // check the point one step along first
          i += sampleDist;
        } else if (i == 2 * sampleDist && !checkedStart) {
          // then go back to the start point
          checkedStart = true;
          i = 0;
        }
        segment.targetMeasure.getPosTan(i, coords, null);
        boolean touchedOtherCircle = false;
        for (Point otherCircleCenter : centers) {
          double distFromOtherCircle = Math.hypot(otherCircleCenter.x - coords[0], otherCircleCenter.y - coords[1]);
          if (distFromOtherCircle >= circleRadius * 2) {
            continue;
          }
          touchedOtherCircle = true;
          // Overlap distance is weighted toward the stroke start: length 200, sample 50 and
          // distance 40 give 150 × 40 / 200 = 30. The best weighted sample replaces the center,
          // and the start point remains when no sample overlapped.
          double weightedDist = (segment.targetLength - i) * distFromOtherCircle / segment.targetLength;
          if (weightedDist > maxDistMult) {
            center = new Point((int) coords[0], (int) coords[1]);
            maxDistMult = weightedDist;
          }
        }
        if (!touchedOtherCircle) {
          break;
        }
      }

      centers.add(center);
    }

    // keep a reference to the outside vars
    final int r = circleRadius;
    return new FrameRenderer() {

      private final TextPaint localPaint = new TextPaint();

      @Override
      public void draw(float percent, Canvas canvas) {
        // The initial negative progress makes this return, so nothing appears before the animation
        // starts.
        if (percent <= 0) return;
        this.localPaint.set(textPaint);
        for (int index = 0; index < centers.size(); index++) {
          Point center = centers.get(index);
          // staggered: circle for segment 0 grows until 300ms,
          // circle for segment 1 grows from 50ms to 350ms, etc
          float localPercent = (percent - index * 50) / 300f;
          // Stroke index 2 at 200 ms gets (200 − 100) / 300 ≈ 0.33 of its radius and text size;
          // values are clamped to 1.
          if (localPercent <= 0) continue;
          if (localPercent >= 1) localPercent = 1f;
          float radius = r * localPercent;
          canvas.drawCircle(center.x, center.y, radius, paint);
          final TextPaint usedTextPaint;
          if (localPercent == 1) {
            usedTextPaint = textPaint;
          } else {
            this.localPaint.setTextSize(localPercent * textPaint.getTextSize());
            usedTextPaint = this.localPaint;
          }
          // The baseline is pushed down by half the radius so the number sits near the circle's
          // center.
          canvas.drawText(String.valueOf(index + 1), center.x, center.y + radius / 2f, usedTextPaint);
        }
      }
    };
  }

  public ValueAnimator getAnimator() {
    return this.animator;
  }

  public void draw(Canvas canvas) {
    int textSize = (int) this.textPaint.getTextSize();
    SoftReference<FrameRenderer> renderRef = (SoftReference<FrameRenderer>) this.cache.get(textSize);
    FrameRenderer render = renderRef == null ? null : renderRef.get();
    if (render == null) {
      render = buildFrame(textSize);
      this.cache.put(textSize, new SoftReference<FrameRenderer>(render));
    }
    render.draw(this.progress, canvas);
  }

  protected abstract void invalidate();

  private interface FrameRenderer {
    void draw(float percentAnimationCompleted, Canvas canvas);
  }

}
