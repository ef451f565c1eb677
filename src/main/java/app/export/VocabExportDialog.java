package app.export;

import com.lannora.dictroid.R;

import app.tags.EntryTag;

import android.app.Activity;

import com.lannora.dictroid.util.Language;

public class VocabExportDialog extends FileExporter {

    public VocabExportDialog(EntryTag source, boolean keepDuplicates, Activity context) {
        // The resource id is passed to FileExporter unchanged.
        super(source, keepDuplicates, 2131952398, context);
    }

    @Override
    protected VocabExporter.RowWriter createRowWriter(Language lang) {
        // The same language is passed twice, as the writer's base language and as the formatter's
        // own.
        return new ExportFormatter(this, lang, lang);
    }

    @Override
    protected boolean supportsLanguage(Language lang) {
        // export formatter supports all languages, since it falls back to generic key columns
        return true;
    }
}
