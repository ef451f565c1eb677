/*
 * Turns one line of a detected table into a parse result using what ColumnDetectingLoader chose.
 * parseEntry splits the line with the chosen separator and has the splitter fill the loader's
 * shared scripts array with headword forms. It then picks the primary form through pickPrimary and
 * hands it to buildEntry with the phonetic cell, lookup and meaning.
 */
package app.export;

import app.core.ChineseText;
import app.core.DictionarySource;
import app.dict.entry.Meaning;
import app.search.AnkiCollection;

import android.text.TextUtils;
import android.util.Pair;

import com.lannora.dictroid.util.TextHelper;

/**
 * Parses the rows of a file using the separator and columns picked by
 * {@link ColumnDetectingLoader}.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class DetectedRows extends CharacterVariantParser.CategorizedLineParser {

    final ColumnDetectingLoader loader;
    final ColumnDetectingLoader.Separator separator;
    final CharacterVariantParser.ScriptSplitter splitter;
    final DictionarySource source;
    final CharacterVariantParser.ExampleLookup lookup;
    final int phoneticCol;
    final int charsCol;

    DetectedRows(ColumnDetectingLoader loader, AnkiCollection src,
                float score, ColumnDetectingLoader.Separator separator,
                  CharacterVariantParser.ScriptSplitter splitter,
                DictionarySource source, int phonCol,
                  int charsCol,
                CharacterVariantParser.ExampleLookup lookup) {
        // Built as an inner-class instance of the loader; the collection parameter receives the
        // dictionary source.
        loader.super(src, score);
        this.loader = loader;
        this.separator = separator;
        this.splitter = splitter;
        this.source = source;
        this.phoneticCol = phonCol;
        this.charsCol = charsCol;
        this.lookup = lookup;
    }

    @Override
    ParseResult parseEntry(String line) {
        final String[] items = TextUtils.split(line, separator.regex);
        if (items.length < 2) return null;
        // The splitter writes into loader.scripts, so both slots are read right after it returns.
        if (!splitter.splitScripts(items, loader.scripts))
            return null;
        final String hanzi = loader.scripts[0];
        final String phonetic = loader.scripts[1];
        if (!ChineseText.containsHanzi(hanzi)) return null;
        // A second form whose code point count differs from the headword, such as 2 against 3, is
        // not passed to pickPrimary.
        final boolean syllableCountsDiffer = phonetic != null && TextHelper.codePointCount(hanzi) !=
                    TextHelper.codePointCount(phonetic);
        final Pair<String, String> pick = CharacterVariantParser.pickPrimary(hanzi,
                    syllableCountsDiffer ? null : phonetic,
                    source);
        final String primary = pick.first;
        final String primaryPh = pick.second;
        final String phonetic1;
        final int i = phoneticCol;
        // A column index of -1, or one beyond a short row, yields no phonetic text; the meaning
        // column follows the same rule.
        if (i >= 0 && i < items.length)
            phonetic1 =  items[i];
        else phonetic1 = null;
        final Meaning meaning1;
        {
            final int i2 = charsCol;
            if (i2 >= 0 && i2 < items.length)
                meaning1 = Meaning.parse(items[i2], "IMP");
            else meaning1 = null;
        }
        return CharacterVariantParser.buildEntry(primary, primaryPh, phonetic1, lookup, meaning1, source);
    }
}
