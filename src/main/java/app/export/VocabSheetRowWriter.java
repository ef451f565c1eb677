/*
 * Formats the sheet. formatEntry writes a title, the entry's header lines and a column header
 * chosen by language. formatRow writes a hanzi row with a padded phonetic column, while
 * formatEnglish and formatOther write rows keyed by one or two keys. Each field is followed by "
 * \t", and the tags column appears in both the header and the rows only when the exporter keeps
 * duplicates.
 */
package app.export;

import android.text.TextUtils;

import app.core.ChineseText;
import app.dict.entry.MeaningMergeStrategy;
import app.phonetic.PhoneticType;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

class VocabSheetRowWriter extends TextExporter.RowWriter {

    final VocabSheetExporter exporter;
    VocabSheetRowWriter(VocabSheetExporter exporter, Language lang) {
        // RowWriter is an inner class of TextExporter, so the exporter is named as its enclosing
        // instance; rows then go into that exporter's buffer.
        exporter.super(lang);
        this.exporter = exporter;
    }

    /**
     * Column names must match the field order of the format methods; jyutping replaces pinyin for
     * YUE.
     */
    private String getHeaderLine() {
        switch (language) {
            case EN:
                { String sb = "english \tdefinition \tnotes";
                if (exporter.keepDuplicates) {
                    sb += " \ttags";
                }
                return sb;
            }
            case CMN:
            case YUE:
                { String sb = "hanzi \t"
                        + (language == Language.YUE ? "jyutping" : "pinyin")
                        + " \tdefinition \tnotes";
                if (exporter.keepDuplicates) {
                    sb += " \ttags";
                }
                return sb;
            }
            default:
                { String sb = "key1 \tkey2 \tdefinition \tnotes";
                if (exporter.keepDuplicates) {
                    sb += " \ttags";
                }
                return sb;
                }
        }
    }

    @Override
    public String formatEnglish(String key1, String definition, String notes, String tagsStr) {
        StringBuilder sb = new StringBuilder();
        sb.append(key1);
        sb.append(" \t");
        final int maxDisplayLength = 500;
        // Text longer than 500 chars is cut at 500, trimmed and given '…'; for example, a 620-char
        // definition shows its first 500 chars plus the ellipsis.
        if (definition.length() > maxDisplayLength) {
            definition = definition
                    .substring(0, maxDisplayLength).trim() + '…';
        }
        sb.append(definition);
        sb.append(" \t");
        if (notes.length() > maxDisplayLength) {
            notes = notes
                    .substring(0, maxDisplayLength).trim() + '…';
        }
        sb.append(notes);
        if (exporter.keepDuplicates) {
            VocabSheetExporter.appendTags(sb, tagsStr);
        }

        // Rows whose text is all whitespace come back as null.
        if (TextHelper.isBlank(sb)) {
            FileLog.debug(VocabSheetExporter.TAG, "Row does not contain any data");
            return null;
        }
        return sb.toString();
    }

    @Override
    protected String formatOther(String key1, String key2, String definition,
                                 String notes, String tagsStr) {
        // Unlike the other two format methods, fields here are neither shortened nor checked for
        // blank.
        StringBuilder sb = new StringBuilder();
        sb.append(key1);
        sb.append(" \t");
        sb.append(key2);
        sb.append(" \t");
        sb.append(definition);
        sb.append(" \t");
        sb.append(notes);
        if (exporter.keepDuplicates) {
            VocabSheetExporter.appendTags(sb, tagsStr);
        }
        return sb.toString();
    }

    @Override
    protected String formatRow(String trad, String simp, String pinyin, String definition,
                               String notes, String tagsStr) {
        StringBuilder sb = new StringBuilder();
        // Picks which of the two forms to show from the preferences; a blank choice gives no row.
        String hanzi = exporter.dictionary.pickVariantIf(trad, simp, false);
        if (TextHelper.isBlank(hanzi)) {
            return null;
        }
        String hanziNoKanji = ChineseText.replaceNonHanzi(hanzi, "");
        int cjkCount = TextHelper.codePointCount(hanziNoKanji);
        int nonCjkCount = TextHelper.codePointCount(hanzi) - cjkCount;

        /* CJK characters are wider than others when padding the column */
        int definitionColPos = (int)Math.round(1.67 * cjkCount) +
                nonCjkCount;
        // The width estimate counts each CJK character as 1.67 columns. With cjkCount 2 and
        // nonCjkCount 0, it is round(3.34) = 3, so 13 spaces pad the hanzi to 16.
        sb.append(hanzi);
        while (definitionColPos < 16) {
            ++definitionColPos;
            sb.append(' ');
        }

        sb.append(" \t");
        // The separators are written even when no phonetic is shown, so the columns stay in line
        // with the header.
        if (exporter.dictionary.getPhoneticType() != PhoneticType.NONE) {
            sb.append(!TextHelper.isBlank(pinyin) ?
                    TextHelper.padRight(exporter.dictionary.romanize(pinyin), 16) : "");
        }
        sb.append(" \t");
        sb.append(TextHelper.truncateWithEllipsis(definition, 500));
        sb.append(" \t");
        sb.append(TextHelper.truncateWithEllipsis(notes, 500));
        if (exporter.keepDuplicates) {
            VocabSheetExporter.appendTags(sb, tagsStr);
        }

        if (TextHelper.isBlank(sb)) {
            FileLog.debug(VocabSheetExporter.TAG, "Row does not contain any data");
            return null;
        }
        return sb.toString();
    }

    @Override
    protected String formatEntry(MeaningMergeStrategy entry) {
        // The header ends with a newline and openWriter adds another, leaving a blank line before
        // the first row.
        return "Hanping Vocab Sheet\n" + TextUtils.join("\n", getHeaderLines(entry)) + "\n\n"
                + getHeaderLine() + '\n';
    }
}
