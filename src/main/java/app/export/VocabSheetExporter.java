/*
 * Sets up the text-sheet export for every language. Rows come from VocabSheetRowWriter, which
 * reads variant and romanization choices from the ChinesePrefs held here. appendTags formats the
 * tags column.
 */
package app.export;

import android.app.Activity;
import android.text.TextUtils;

import app.core.ChinesePrefs;
import app.tags.EntryTag;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

/**
 * Keeps in memory
 */
public class VocabSheetExporter extends TextExporter {

    static final String TAG = "P";

    final ChinesePrefs dictionary;

    public VocabSheetExporter(EntryTag exportTag, boolean keepDuplicates, Activity activity) {
        super(exportTag, keepDuplicates, R.string.exportFilenameCvButton, activity);
        dictionary = ChinesePrefs.getInstance(activity);
    }
    @Override
    protected VocabExporter.RowWriter createRowWriter(Language lang) {
        return new VocabSheetRowWriter(this, lang);
    }

    @Override
    protected boolean supportsLanguage(Language lang) {
        return true;
    }

    /**
     * Always adds the column separator, so rows keep the tags column even with no tags.
     * Comma-separated tags become space-separated, with "_starred" shown as ★ and other tags
     * prefixed with '#': "a,_starred" gives " \t#a ★".
     */
    static void appendTags(StringBuilder sb, String tagsStr) {
        sb.append(" \t");
        if (TextHelper.isBlank(tagsStr)) {
            return;
        }
        String[] tagsArray = TextUtils.split(tagsStr, ",");
        boolean commaClause = false;
        for (String tag : tagsArray) {
            if (commaClause) {
                sb.append(' ');
            } else {
                commaClause = true;
            }
            if ("_starred".equals(tag)) {
                sb.append("★");
            } else {
                sb.append('#');
                sb.append(tag);
            }
        }
    }
}
