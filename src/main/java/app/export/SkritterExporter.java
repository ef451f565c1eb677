/*
 * Exports Chinese vocabulary as plain text of bare headwords, grouped into sections of up to 200
 * entries, one section per line, so each can be pasted separately. The writer picks traditional or
 * simplified characters from the user's preference and separates entries with spaces. Once the row
 * count is known from the cursor, it starts each section with a numbered comment line.
 * writeWithinLimit reports false once the buffer reaches MAX_CHARS.
 */
package app.export;

import com.lannora.dictroid.R;
import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import app.core.ChinesePrefs;
import app.dict.entry.MeaningMergeStrategy;
import app.dict.entry.MeaningProvider;
import app.tags.EntryTag;

import com.lannora.dictroid.util.Language;

import java.io.StringWriter;
import java.io.Writer;

import static com.lannora.dictroid.util.TextHelper.isBlank;
import static com.lannora.dictroid.util.TextHelper.toStringSafe;

public class SkritterExporter extends TextExporter {

    private static final int NUM_PER_SECTION = 200;

    /**
     * 60 * 2048 = 122880 characters; writeWithinLimit returns false once the buffer length reaches
     * this value.
     */
    private static final int MAX_CHARS = (60 * 2048);

    /**
     * Whether to write traditional rather than simplified characters.
     */
    boolean sectioned;

    public SkritterExporter(EntryTag refTag, Activity activity) {
        super(
                refTag,
                false,
                R.string.export_title_skritter,
                activity);
        // The preference is read once here, so every row written by this exporter uses the value
        // it had at construction.
        this.sectioned = ChinesePrefs.getInstance(activity).isTraditional();

    }

    @Override
    protected boolean supportsDicts() {
        return false;
    }

    @Override
    protected VocabExporter.RowWriter createRowWriter(Language toLang) {
        return new SkritterWriter(toLang);
    }

    @Override
    protected int getMaxRowCount() {
        // 200 * 125 = 25000 rows at most, which is 125 full sections.
        return NUM_PER_SECTION * 125;
    }

    @Override
    protected boolean supportsLanguage(Language lang) {
        return lang.isChineseVariant();
    }

    class SkritterWriter extends TextExporter.RowWriter {

        /**
         * Stays -1 until createRow stores the cursor's row count; while it is -1, no section
         * headers are written.
         */
        int totalCount = -1;

        SkritterWriter(Language lang) {
            super(lang);
        }

        @Override
        protected VocabExporter.CursorRow createRow(Cursor cursor, MeaningProvider meaningProvider, Language toLang, MeaningMergeStrategy strategy) {
            this.totalCount = cursor.getCount();
            return super.createRow(cursor, meaningProvider, toLang, strategy);
        }

        @Override
        protected String formatRow(String traditional, String simplified, String pinyin, String gloss, String cjkOrigin, String freq) {
            // Falls back to the other form when the preferred one is blank, so a row lacking its
            // preferred form still exports a headword.
            String entry = sectioned ? traditional : simplified;
            if (isBlank(entry)) {
                return sectioned ? simplified : traditional;
            }
            return entry;
        }

        @Override
        protected boolean writeSeparator(int count, Writer writer) {
            // The writer must be a StringWriter, since the limit check reads its buffer length;
            // any other Writer fails here with a ClassCastException.
            return writeWithinLimit(count, (StringWriter) writer);
        }

        @Override
        protected String formatEntry(MeaningMergeStrategy meaningMergeStrategy) {
            return "// hanping export for skritter\n"
                    + "//\n"
                    + "// Skritter allows you to paste up to " + NUM_PER_SECTION + " words at a time (per section)\n"
                    + "// So this text is organized into " + NUM_PER_SECTION + " words per line so that you can copy one line per section.\n"
                    + "//\n"
                    + "// " + TextUtils.join("\n// ", getHeaderLines(meaningMergeStrategy));
        }

        @Override
        protected boolean writeWithinLimit(int count, StringWriter writer) {
            // each section starts on a new line with a numbered comment
            if (count % NUM_PER_SECTION == 0) {
                // Headers appear only when there is more than one section. Example: totalCount 450
                // and count 400 give start 401 and end 600; end is cut to 450 because 450 lies in
                // 401..599, so the line reads //name 0401-0450. A count of 0 gives 0001-0200.
                if (totalCount > NUM_PER_SECTION) {
                    int start = count + 1;
                    int end = count + NUM_PER_SECTION;
                    if (totalCount >= start && totalCount < end) {
                        end = totalCount;
                    }
                    String prefix = String.format("\n//%s %04d-%04d\n",
                            toStringSafe(SkritterExporter.this.getFilterName()),
                            start,
                            end);
                    writer.write(prefix);
                }
            } else {
                // Within a section, entries are separated by single spaces.
                writer.write(" ");
            }
            // The length check runs after the separator is written, so the result includes that
            // separator.
            return writer.getBuffer().length() < MAX_CHARS;
        }
    }
}
