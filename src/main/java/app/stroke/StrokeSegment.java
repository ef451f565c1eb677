package app.stroke;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;

/**
 * Pairs a stroke outline with its median path. Measures and lengths are computed once here so
 * animation frames need not measure again.
 */
public class StrokeSegment {
    /*
     * Parsed details from the outline
     */

    // Draw the full outline.
    final Path sourcePath;

    // Split at the first point of the stroke, into two parts.
    final float splitPoint;

    /**
     * The median the animation follows. Its length sets the animator's value range and duration.
     */
    final Path targetPath;

    // These are used to draw animation frames quickly
    final PathMeasure targetMeasure;

    final float targetLength;

    final PathMeasure sourceMeasure;
    final float sourceLength;
    private static Paint debugPaint = new Paint();

    static {
        debugPaint.setStrokeWidth(4);
        debugPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * @param sourcePath The outline of the stroke.
     * @param targetPath An estimate of the stroke, derived from the median of
     *                   the stroke.
     * @param splitPoint Offset along the outline at which it is split into two parts.
     */
    private StrokeSegment(Path sourcePath, Path targetPath, float splitPoint) {

        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.sourceMeasure = new PathMeasure(sourcePath, false);
        this.sourceLength = sourceMeasure.getLength();
        this.targetMeasure = new PathMeasure(targetPath, false);
        this.targetLength = targetMeasure.getLength();
        this.splitPoint = splitPoint;
    }

    public static StrokeSegment create(Path outlinePath, Path medianPath, float splitPoint) {
        return new StrokeSegment(outlinePath, medianPath, splitPoint);
    }

    /**
     * Start of the median, with coordinates truncated to int.
     */
    public Point getStartPoint() {
        final Point point = new Point();
        final float[] pos = new float[2];
        targetMeasure.getPosTan(0, pos, null);
        point.set((int) pos[0], (int) pos[1]);
        return point;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    public void draw(Paint strokePaint, Canvas canvas) {
        canvas.drawPath(sourcePath, strokePaint);
    }
}
