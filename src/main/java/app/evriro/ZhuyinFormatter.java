/*
 * Marks a RomanizationFormatter whose source is a StrokeMarker, adding no behaviour of its own.
 */
package app.evriro;

import app.core.StrokeMarker;

public abstract class ZhuyinFormatter extends RomanizationFormatter {

    public ZhuyinFormatter(StrokeMarker stroke) {
        super(stroke);
    }

}
