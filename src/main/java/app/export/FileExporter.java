/*
 * Writes each batch of export rows to a UTF-8 file in the app's temporary directory and attaches
 * the finished file to the share intent. FileRowWriter supplies the open and close hooks that
 * RowWriter.writeRows calls around its row loop. openWriter replaces any earlier file of the same
 * name and writes an optional header. closeWriter either deletes the file after a failed write or
 * adds its URI as a stream to notificationBuilder. The export-wide hooks do nothing, the row count
 * is unbounded and the MIME type is generic binary.
 */
package app.export;

import app.tags.EntryTag;

import android.app.Activity;
import android.net.Uri;

import com.lannora.dictroid.util.FileUris;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import app.dict.entry.MeaningMergeStrategy;

abstract class FileExporter extends VocabExporter {

	protected FileExporter(final EntryTag source,
	                       final boolean keepDuplicates, final int titleResId,
	                       final Activity activity) {
		super(source, keepDuplicates, titleResId, activity);
	}

	protected abstract class FileRowWriter extends RowWriter {
		/**
		 * Set by openWriter and read by closeWriter, so closeWriter relies on openWriter having
		 * run first on the same instance.
		 */
		private PrintWriter writer = null;
		private File file = null;

		protected FileRowWriter(Language language) {
			super(language);
		}

		/**
		 * Name of the file inside the temporary directory; an existing file with this name is
		 * deleted before writing.
		 */
		protected abstract String getFileName();

		@Override
		protected PrintWriter openWriter(
				final MeaningMergeStrategy openMode) throws IOException {
			final String fileName = getFileName();
			final File exportDir = StorageManager.getInstance(activity)
					.getTmpDir(null, StorageManager.StoragePreference.PREFER_EXTERNAL);
			file = new File(exportDir, fileName);
			FileUtils.deleteFile(file);
			writer = new PrintWriter(file, StandardCharsets.UTF_8.name());
			// write out preamble
			final String header = formatHeader(openMode);
			// A null header means no preamble. Otherwise the header ends with one newline, and the
			// default writeSeparator adds another before the first row.
			if (null != header) {
				writer.write(header);
				writer.write('\n');
			}
			return writer;
		}

        protected abstract String formatHeader(MeaningMergeStrategy openMode);

		@Override
		protected void closeWriter(boolean successful) {
			writer.close();
			// On failure the partial file is removed. On success a missing share URI throws
			// IllegalStateException out of writeRows' finally block.
			if (!successful)
				FileUtils.deleteFile(file);
			else {
				final Uri shareFile = FileUris.getUriForFile(file, activity);
				if (null == shareFile)
					throw new IllegalStateException("no shareFile for export: "
							+ file);
				notificationBuilder.addStream(shareFile);
            }
		}
	}

	@Override
	protected void beforeExport() {
	}

	@Override
    protected void afterExport(boolean successful) {
	}

	@Override
    protected int getMaxRowCount() {
		// No limit, so writeRows never rejects a cursor for its size.
		return Integer.MAX_VALUE;
	}

	@Override
	protected String getMimeType() {
		return "application/octet-stream";
	}
}
