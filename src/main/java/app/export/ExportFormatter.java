/*
 * Turns vocabulary entries into tab-separated rows and builds the commented header and the file
 * name for an export. Each row entry point shortens the description with
 * TextHelper.truncateWithEllipsis at 500, then passes it to one of two writers: formatBasicRow
 * keeps the keys in order, and formatSwappedRow writes its second key before the first. In both
 * writers the dialog's keepDuplicates flag decides whether a trailing tags column is written, so
 * the header's format line always has the same columns as the data rows. The language field picks
 * the header labels and goes into the file name.
 */
package app.export;

import app.dict.entry.MeaningMergeStrategy;
import app.tags.WordTag;

import android.text.TextUtils;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.util.Locale;

class ExportFormatter extends VocabExportDialog.FileRowWriter {
    final VocabExportDialog dialog;
    final Language language;

    /**
     * The lang value goes to the superclass constructor, and the language value is kept here for
     * the header and the file name; VocabExportDialog passes the same value for both.
     */
    ExportFormatter(VocabExportDialog dialog, Language lang, Language language) {
        // FileRowWriter is an inner class of VocabExportDialog, so its constructor is called on
        // the dialog, which becomes its enclosing instance.
        dialog.super(lang);
        this.dialog = dialog;
        this.language = language;
    }

    @Override
    public String formatEnglish(String word, String description, String notes, String tags) {
        return formatBasicRow(word, "", TextHelper.truncateWithEllipsis(description, 500),
                notes, tags);
    }

    @Override
    protected String formatOther(
            String key1,
            String key2,
            String description,
            String notes,
            String tags) {
        return formatBasicRow(key1, key2, TextHelper.truncateWithEllipsis(description,
                500), notes, tags);
    }

    @Override
    protected String formatRow(String simpKey, String tradKey, String pronunciation, String description, String notes, String tags) {
        // The keys reach formatSwappedRow in simplified, traditional order and come out with the
        // traditional key first.
        return formatSwappedRow(simpKey, tradKey, pronunciation,
                TextHelper.truncateWithEllipsis(description, 500), notes, tags);
    }

    private String formatBasicRow(String key1, String key2, String description, String notes,
                                  String tags) {
        String row;
        // With keepDuplicates the tags become a fifth column; without it they are dropped, e.g.
        // ("cat", "", "animal", "pet", "x") gives cat, an empty key, animal and pet joined by
        // tabs.
        if (dialog.keepDuplicates) {
            row = String.format("%s\t%s\t%s\t%s\t%s", key1, key2, description, notes, tags);
        } else {
            row = String.format("%s\t%s\t%s\t%s", key1, key2, description, notes);
        }
        return row;
    }

    @Override
    protected String formatHeader(MeaningMergeStrategy strategy) {
        String header = "// hanping export\n";
        header += "// " + TextUtils.join("\n// ", getHeaderLines(strategy));
        String rootLabels;
        switch (language) {
            case CMN:
            case YUE:
                String phoneticLabel = (language == Language.YUE) ? "jyutping"
                        : "pinyin";
                // Because formatSwappedRow writes its second argument first, these labels come out
                // as simp, trad, then the phonetic label.
                rootLabels = formatSwappedRow("trad", "simp", phoneticLabel,
                        "description", "notes", "tags");
                break;
            case EN:
                rootLabels = formatBasicRow("english", "", "description", "notes", "tags");
                break;
            default:
                rootLabels = formatBasicRow("key1", "key2", "description", "notes", "tags");
        }
        if (rootLabels != null) {
            // Tabs are written as <tab> so the format line is readable, e.g.
            // english<tab><tab>description<tab>notes for English without keepDuplicates.
            header += "\n// format: " + rootLabels.replaceAll("\t", "<tab>");
        }
        return header;
    }

    /**
     * Generates a file name by date and lang.
     *
     * @return a file name for the export
     */
    @Override
    protected String getFileName() {
        String fileName;
        fileName = (dialog.source instanceof WordTag) ? "uservocab" : "hanpingvocab";
        String filterName = dialog.getFilterName();
        if (filterName != null) {
            // Example: a WordTag source with the filter name "HSK" gives uservocab_hsk_, followed
            // by the language's lower name, the date stamp and .txt.
            fileName += "_" + filterName.toLowerCase(Locale.US);
        }
        fileName += "_" + language.getLowerName();
        fileName += "_" + AppUtils.getDateStamp();
        fileName += ".txt";
        return fileName;
    }

    private String formatSwappedRow(String simpKey, String tradKey, String phoneticLabel,
                                    String description,
                                    String notes, String tags) {
        String rootLabels;
        if (dialog.keepDuplicates) {
            rootLabels = String.format("%s\t%s\t%s\t%s\t%s\t%s", tradKey, simpKey,
                    phoneticLabel,
                    description, notes, tags);
        } else {
            rootLabels = String.format("%s\t%s\t%s\t%s\t%s", tradKey, simpKey, phoneticLabel,
                    description, notes);
        }
        return rootLabels;
    }
}
