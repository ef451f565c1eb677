/*
 * Builds the whole export as text in one StringWriter and, on success, puts it into the
 * notification. beforeExport must run first, because it creates the buffer that the inner
 * RowWriter writes headers and rows into. closeWriter adds a blank line after each successful
 * block, and afterExport appends the closing note and caps the size.
 */
package app.export;

import app.dict.entry.MeaningMergeStrategy;
import app.tags.EntryTag;

import android.app.Activity;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Keeps in memory
 */
abstract class TextExporter extends VocabExporter {

    /**
     * Size cap for the notification text, counted in code points by afterExport; writeWithinLimit
     * compares the buffer's UTF-16 length against the same number.
     */
    private static final int TOO_MANY_CHARS = 122880;

    protected StringWriter buffer;

    protected TextExporter(final EntryTag exportTag, final boolean keepDuplicates, int resId, Activity activity) {
        super(exportTag, keepDuplicates, resId, activity);
    }

    @Override
    protected int getMaxRowCount() {
        return 1000;
    }

    @Override
    protected String getMimeType() {
        return "text/plain";
    }

    @Override
    protected void beforeExport() {
        this.buffer = new StringWriter();
    }

    @Override
    protected void afterExport(boolean totalSuccess) {
        if (!totalSuccess) {
            return;
        }
        buffer.write(activity.getString(R.string.exportDoneNote));
        String content = buffer.getBuffer().toString();
        int len = TextHelper.codePointCount(content);
        // Text over the cap is cut at the cap and then back to the last line break, so no row is
        // shown half. For example, with 130000 code points, the first 122880 are kept up to their
        // final '\n', followed by a truncation note.
        if (len > TOO_MANY_CHARS) {
            content = TextHelper.substringByCodePoints(content, 0, TOO_MANY_CHARS);
            int lastLineBreak = content.lastIndexOf('\n');
            if (lastLineBreak >= 0) {
                content = content.substring(0, lastLineBreak);
            }
            content += "\n<this text has been truncated because there are too many items>\n";
        }
        // Logs the length measured before any cut.
        FileLog.debug(TextExporter.class.getSimpleName(), "length: " + len);
        notificationBuilder.setText(content);
    }

    abstract protected class RowWriter extends VocabExporter.RowWriter {

        protected RowWriter(Language lang) {
            super(lang);
        }

        @Override
        protected boolean writeSeparator(int curRow, Writer out) throws IOException {
            // out must be the StringWriter returned by openWriter, or the cast fails.
            return writeWithinLimit(curRow, (StringWriter) out);
        }

        @Override
        protected void closeWriter(boolean success) {
            if (!success) {
                return;
            }
            buffer.write("\n\n");
        }

        @Override
        protected StringWriter openWriter(MeaningMergeStrategy entry) {
            // A null header is skipped; the same shared buffer is returned for every entry.
            String headerLine = formatEntry(entry);
            if (headerLine != null) {
                buffer.write(headerLine);
                buffer.write('\n');
            }
            return buffer;
        }

        protected boolean writeWithinLimit(int curRow, StringWriter out) throws IOException {
            super.writeSeparator(curRow, out);
            // Returns false once the buffer holds TOO_MANY_CHARS chars or more.
            return out.getBuffer().length() < TOO_MANY_CHARS;
        }

        abstract protected String formatEntry(MeaningMergeStrategy entry);
    }
}
