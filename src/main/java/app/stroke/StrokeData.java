/*
 * Decodes a byte stream into StrokeSegments, each an outline path plus an estimated median path
 * used to animate it, and draws the outlines. parse reads one record per stroke: a split-offset
 * byte, a start point, then path commands until a zero byte. Coordinates are bytes times 4, so
 * they span 0 to 1020 in the 1024 square used by the animators. For each stroke it walks the
 * outline up to the split offset, pushes each point sideways along the normal, and finds the
 * nearest point past the split. A point part of the way across becomes a median sample, and
 * samples that bunch up or move backward are dropped.
 */
package app.stroke;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Parsed outline data representing character/radical stroke data.
 */
public class StrokeData {
    @SuppressWarnings("unused")
    private static final String TAG = "e";

    private StrokeData(int size, List segments) {
        super();
        this.size = size;
        this.segments = segments;
    }

    /**
     * Empty data gives no segments. If data ends mid-record, read returns -1: coordinates become
     * -4 and the command loop ends, since -1 is not greater than 0.
     */
    public static StrokeData parse(int size, byte[] data) {
        final ByteArrayInputStream in = new ByteArrayInputStream(data);
        final List segments = new ArrayList();

        for (int tag; (tag = in.read()) >= 0; ) {
            // Offset along the outline in steps of 8, so at most 255 × 8 = 2040; the median ends
            // at this point.
            final int strokeBoundaryRaw = tag * 8;
            final Path outlinePath = new Path();
            final int startXCoordRaw = in.read() * 4;
            final int startYCoordRaw = in.read() * 4;
            outlinePath.moveTo(startXCoordRaw, startYCoordRaw);
            // A zero byte ends the outline's commands.
            for (int tag2; (tag2 = in.read()) > 0; ) {
                if (tag2 == 1) {
                    // L
                    final int toXCoord = in.read() * 4;
                    final int toYCoord = in.read() * 4;
                    outlinePath.lineTo(toXCoord, toYCoord);
                } else if ((tag2) == 255) {
                    final int firstPathPointX = in.read() * 4;
                    final int firstPathPointY = in.read() * 4;
                    final int secondPathPointX = in.read() * 4;
                    final int secondPathPointY = in.read() * 4;
                    final int thirdPathPointX = in.read() * 4;
                    final int thirdPathPointY = in.read() * 4;
                    outlinePath.cubicTo(firstPathPointX, firstPathPointY, secondPathPointX,
                            secondPathPointY, thirdPathPointX, thirdPathPointY);
                } else {
                    // the first control coordinate is encoded in the tag itself
                    final int firstPathPointX = in.read() * 4;
                    final int firstPathPointY = in.read() * 4;
                    final int secondPathPointX = in.read() * 4;

                    // For tags 2 to 254 the quad's control x comes from the tag rather than the
                    // stream. Example: tag 2 gives t 0 and floor(0.5 × 4.0474…) = 2.
                    final double t = tag2 - 2;
                    final double md = 4.047430992126465;
                    final double od = (t + 0.5) * md;
                    final int midPathPointX = (int) Math.floor(od);

                    // The three bytes read become control y, end x and end y.
                    outlinePath.quadTo(midPathPointX, firstPathPointX, firstPathPointY,
                                       secondPathPointX);
                }
            }
            outlinePath.close();

            // The rest of the data is the info about where the stroke is
            final PathMeasure outlineMeasure = new PathMeasure(outlinePath, false);
            // Truncated to int; it bounds the search past the split.
            final int outlineLength = (int) outlineMeasure.getLength();
            final float offset = strokeBoundaryRaw;
            final float[] strokeEndPoint = new float[2];
            outlineMeasure.getPosTan(offset, strokeEndPoint, null);

            final float strokePointX = strokeEndPoint[0];
            final float strokePointY = strokeEndPoint[1];

            final Path medianPath = new Path();
            // The median starts at the outline's start point.
            medianPath.moveTo(startXCoordRaw, startYCoordRaw);

            // estimate point buffer size
            final float lengthRatio = (outlineLength * 1.0f - offset) / offset;
            float nf;
            if (lengthRatio < 0.8f)
                nf = 0.4f;
            else if (lengthRatio < 1.2f)
                nf = 0.5f;
            else
                nf = 0.6f;

            final int estimateBufferSize = (int) (48 / (nf + 0.5));

            final float[] point = new float[2];
            final float[] tan = new float[2];
            final float[] touchPoint = new float[2];

            // Trims both ends of the first part. Example: split 400 gives skipBegin 60 and skipEnd
            // 340.
            final int skipBegin = strokeBoundaryRaw / 10 + 20;
            final int skipEnd = strokeBoundaryRaw - skipBegin;
            final int linePrecision = 8;

            // MIN_VALUE is the smallest positive double, so the first sample is not taken as
            // moving back toward the start.
            double nearestFromCurrent = Double.MIN_VALUE;
            double nearestFromNext = Double.MAX_VALUE;

            // -1 marks that no sample has been accepted yet.
            float closestPointX = -1;
            float closestPointY = -1;

            for (int currentOffset = skipBegin; currentOffset < skipEnd; currentOffset += linePrecision) {
                outlineMeasure.getPosTan(currentOffset, point, tan);
                // point offset sideways from the outline, along its normal
                final float tx = point[0] + (tan[1] * estimateBufferSize);
                final float ty = point[1] - (tan[0] * estimateBufferSize);
                double touchDistance = Double.MAX_VALUE;
                float touchX = tx;
                float touchY = ty;

                // Finds the outline point past the split nearest the probe; the sample lies the
                // fraction nf of the way from the outline point toward it.
                for (int seekOffset = strokeBoundaryRaw; seekOffset < outlineLength; seekOffset += linePrecision) {
                    if (!outlineMeasure.getPosTan(seekOffset, touchPoint, null))
                        continue;

                    final double actualTouchDistance = Math.hypot(
                            tx - touchPoint[0], ty - touchPoint[1]);
                    if (actualTouchDistance < touchDistance) {
                        touchDistance = actualTouchDistance;
                        touchX = point[0] + ((touchPoint[0] - point[0]) * nf);
                        touchY = point[1] + ((touchPoint[1] - point[1]) * nf);
                    }
                }

                final double touchSegmentDistance = Math.hypot(closestPointX - touchX,
                        closestPointY - touchY);
                // Drops samples within 8 units of the last accepted one.
                if (touchSegmentDistance < 8)
                    continue;

                final double startNearest = Math.hypot(touchX - startXCoordRaw, touchY - startYCoordRaw);
                final double endNearest = Math.hypot(touchX - strokeEndPoint[0], touchY -
                        strokeEndPoint[1]);

                // In the first half, a sample nearer the start than the last one is dropped if
                // within 64 of the start, or if it lies nearer than the last sample to the outline
                // point 64 units back.
                if (currentOffset < strokeBoundaryRaw / 2) {
                    if (startNearest < nearestFromCurrent) {
                        if (currentOffset < 64)
                            continue;
                        // Check that it isn't jumping backward
                        outlineMeasure.getPosTan(currentOffset - 64, point, null);
                        final double oldNearestToBack = Math.hypot(touchX - point[0], touchY -
                                point[1]);
                        final double newNearestToBack = Math.hypot(closestPointX - point[0],
                                closestPointY - point[1]);
                        if (oldNearestToBack < newNearestToBack)
                            continue;
                    }
                } else {
                    // In the second half, a sample farther from the end than the last one is
                    // dropped within 64 of the split, or by the same backward test.
                    if (endNearest > nearestFromNext) {
                        if (currentOffset > strokeBoundaryRaw - 64) {
                            // Discard last few, near the end
                            continue;
                        }
                        if (currentOffset >= 64) {
                            // Check that it isn't jumping backward
                            outlineMeasure.getPosTan(currentOffset - 64, point, null);
                            final double oldNearestToBack = Math.hypot(touchX - point[0], touchY -
                                    point[1]);
                            final double newNearestToBack = Math.hypot(closestPointX - point[0],
                                    closestPointY - point[1]);
                            if (oldNearestToBack < newNearestToBack)
                                continue;
                        }
                    }
                }
                // The first sample is joined with a line; later ones curve through the previous
                // sample to the midpoint, smoothing the median.
                if (!(closestPointX < 0) && !(closestPointY < 0))
                    medianPath.quadTo(closestPointX, closestPointY, (closestPointX + touchX) / 2,
                            (closestPointY + touchY) / 2);
                else
                    medianPath.lineTo(touchX, touchY);
                closestPointX = touchX;
                closestPointY = touchY;
                nearestFromNext = endNearest;
                nearestFromCurrent = startNearest;
            }

            // finish the median at the stroke's end point
            medianPath.lineTo(strokePointX, strokePointY);

            segments.add(StrokeSegment.create(outlinePath, medianPath, strokeBoundaryRaw));
        }

        return new StrokeData(size, segments);
    }

    final int size;

    final List segments;

    public int getSize() {
        return size;
    }

    public StrokeSegment getSegment(int position) {
        return (StrokeSegment) segments.get(position);
    }

    public void draw(Paint strokePaint, Canvas canvas) {
        for (Iterator iter = segments.iterator(); iter.hasNext(); ) {
            final StrokeSegment segment = (StrokeSegment) iter.next();
            // When StrokeIndex.strokesEnabled is set, strokes wholly outside the canvas clip are
            // skipped.
            if (StrokeIndex.strokesEnabled &&
                    canvas.quickReject(segment.getSourcePath(), Canvas.EdgeType.AA)) {
                Log.d(TAG, "quickRejectStroke");
                continue;
            }
            segment.draw(strokePaint, canvas);
        }
    }

    public int getSegmentCount() {
        return segments.size();
    }
}
