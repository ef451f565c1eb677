/*
 * Marks a RomanizationFormatter whose source is a PinyinMarker, adding no behaviour of its own.
 */
package app.evriro;

import app.core.PinyinMarker;

public abstract class PinyinFormatter extends RomanizationFormatter {

    public PinyinFormatter(PinyinMarker pinyin) {
        super(pinyin);
    }

}
