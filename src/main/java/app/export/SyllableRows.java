/*
 * Turns one tab-separated row into a parse result using the splitter and phonetic lookup chosen by
 * SyllableColumnLoader. The splitter places the first column's headword into the loader's shared
 * scripts array. Column 1 supplies the phonetic text, and column 2, when present and not blank,
 * supplies the meaning.
 */
package app.export;

import app.core.DictionarySource;
import app.dict.entry.Meaning;
import app.search.AnkiCollection;

import android.text.TextUtils;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.TextHelper;

import java.util.Arrays;

/**
 * Parses the rows of a file once {@link SyllableColumnLoader} has settled
 * the headword order and phonetic lookup.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class SyllableRows extends CharacterVariantParser.CategorizedLineParser {

    final SyllableColumnLoader loader;
    final CharacterVariantParser.ScriptSplitter splitter;
    final DictionarySource source;
    final CharacterVariantParser.ExampleLookup sideLookup;

    SyllableRows(SyllableColumnLoader loader, AnkiCollection src,
                float score, CharacterVariantParser.ScriptSplitter splitter,
                CharacterVariantParser.ExampleLookup sideLookup,
                DictionarySource source) {
        loader.super(src, score);
        this.loader = loader;
        this.splitter = splitter;
        this.sideLookup = sideLookup;
        this.source = source;
    }

    @Override
    ParseResult parseEntry(String line) {
        final String[] entryArr = TextUtils.split(line, "\t");
        // Rows with fewer than two cells are logged and skipped; cells beyond the third are not
        // read.
        if (entryArr.length < 2) {
            AppLog.i(SyllableColumnLoader.TAG, "ignoring line with too few components: " +
                        line);
            return null;
        }
        // The splitter writes into the loader's shared scripts array, so both values must be read
        // before the next row is split.
        if (!splitter.splitScripts(entryArr, loader.scripts)) {
            AppLog.i(SyllableColumnLoader.TAG, "hanzi invalid: " +
                        Arrays.toString(entryArr));
            return null;
        }
        // Either slot may be null, depending on the splitter; assignSide with first false leaves
        // slot 0 null.
        final String hanzi = loader.scripts[0];
        final String phonetic = loader.scripts[1];
        final Meaning meaning;
        if (entryArr.length >= 3) {
            final String meaningField = entryArr[2];
            if (!TextHelper.isBlank(meaningField))
                meaning = Meaning.parse(meaningField, "IMP");
            else meaning = null;
        } else meaning = null;
        // Column 1 is always passed as the phonetic text, since shorter rows were rejected above.
        return CharacterVariantParser.buildEntry(hanzi, phonetic, entryArr.length >= 2 ? entryArr[1] :
                    null, sideLookup, meaning, source);
    }
}
