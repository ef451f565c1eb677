/*
 * Exports Chinese vocabulary as a tab-separated text file. It accepts only Chinese variant
 * languages and hands each row to an InkstoneWriter. The writer turns meanings into
 * slash-separated definitions and writes simplified, traditional, pinyin and definitions on each
 * line, after a block of comment header lines.
 */
package app.export;

import com.lannora.dictroid.R;
import android.app.Activity;
import android.text.TextUtils;

import app.dict.entry.Meaning;
import app.dict.entry.MeaningMergeStrategy;
import app.tags.EntryTag;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;

import java.util.Locale;

import static com.lannora.dictroid.util.TextHelper.isBlank;

public class InkstoneExporter extends FileExporter {

    public InkstoneExporter(EntryTag refTag, Activity activity) {
        super(refTag,
                false,
                R.string.export_title_inkstone,
                activity);
    }

    @Override
    protected VocabExporter.RowWriter createRowWriter(Language toLang) {
        return new InkstoneWriter(toLang);
    }

    @Override
    protected boolean supportsLanguage(Language lang) {
        return lang.isChineseVariant();
    }

    class InkstoneWriter extends FileRowWriter {

        InkstoneWriter(Language lang) {
            super(lang);
        }

        @Override
        protected String getEntryText(Meaning meaning) {
            // Meaning.truncate caps the meaning at 500 before display, and a null result exports
            // as an empty string. The " • " separators between senses become "/", so senses join
            // the same way as definitions in the row.
            meaning = Meaning.truncate(meaning, 500);
            if (meaning == null) return "";
            return meaning.toDisplayString(null).toString().replaceAll(" \u2022 ", "/");
        }

        @Override
        protected String formatRow(String traditional, String simplified, String pinyin, String gloss, String cjkOrigin, String freq) {
            // definitions are joined by and wrapped in slashes
            String ref = null;
            // Example: gloss "to eat" with cjkOrigin "x" gives "/to eat/x/"; a gloss already
            // wrapped as "/a/b/" is not wrapped again.
            if (isBlank(gloss)) {
                ref = cjkOrigin;
            } else if (!isBlank(cjkOrigin)) {
                ref = gloss + "/" + cjkOrigin;
            } else {
                ref = gloss;
            }
            if (!isBlank(ref)) {
                if (!ref.startsWith("/")) ref = "/" + ref;
                if (!ref.endsWith("/")) ref = ref + "/";
            }
            // The column order is simplified, traditional, pinyin, definitions, even though the
            // parameters take traditional first.
            return String.format("%s\t%s\t%s\t%s", simplified, traditional, pinyin, ref);
        }

        @Override
        protected String formatHeader(MeaningMergeStrategy meaningMergeStrategy) {
            // The fixed first line is followed by each line from getHeaderLines, every one
            // prefixed with "// ".
            return "// hanping export for inkstone\n"
                    + "// " + TextUtils.join("\n// ", getHeaderLines(meaningMergeStrategy));
        }

        @Override
        protected String getFileName() {
            // The filter name is lowercased under Locale.US so the file name does not change with
            // the device locale. For example, filter "HSK1" gives "inkstone_hsk1_" followed by the
            // date stamp and ".txt".
            String listName = InkstoneExporter.this.getFilterName();
            String base = (listName == null) ? "inkstone" : ("inkstone_" + listName.toLowerCase(Locale.US));
            base += "_" + AppUtils.getDateStamp();
            return base + ".txt";
        }
    }
}
