/*
 * Builds the single list item that shows every example sentence one source returned for a search.
 * The constructor walks the matches in their map order, where each hit maps to the word it was
 * found for. For each hit it builds a clickable span, then has ResultFormatter append the
 * sentence, label and word to one SpannableStringBuilder, which getContent and getPairInfo return.
 * Clicking a sentence rebuilds a Word from its forms and plain pinyin and launches it through
 * WordUris. When the source is not available, opening is handed to the source's runDeferred.
 */
package examples;

import app.lookup.WordType;
import app.lookup.WordUris;

import app.dict.words.Word;

import app.phonetic.Phonetic;
import app.phonetic.PhoneticUtils;

import app.core.ChinesePrefs;
import app.core.Dictionary;
import app.core.DictionarySource;

import com.lannora.dictroid.ui.ColoredClickableSpan;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.View;

import java.util.Iterator;
import java.util.Map;


/**
 * We produce one of these items for each {@link ExamplesSource}.
 */
public class ExampleResultItem extends ListEntry implements ExamplesItem {

    private final ExamplesSource source;
    private final Map matches;
    private final SpannableStringBuilder text;

    private ExampleResultItem(Word word, Map matches, ExamplesSource source, DictionarySource service) {
        // The same word is passed for both of the first two constructor arguments, with null for
        // the third.
        super(word, word, null, service);
        this.source = source;
        this.matches = matches;

        this.text = new SpannableStringBuilder();
        service.getLanguage();
        ChinesePrefs settings = service.getSettings();
        Iterator it = matches.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry match = (Map.Entry)it.next();

            // A blank line goes between sentences but not before the first one.
            if (text.length() > 0) text.append("\n\n");

            Word entry = (Word)(match.getValue());
            ExampleHit excerpt = (ExampleHit)match.getKey();
            Word clickableEntry = excerpt.getEntry();

            // The span captures the hit's forms, label and uri when it is built, so a click does
            // not need the map.
            ColoredClickableSpan clickable = this.makeClickable(clickableEntry.getTraditional(), clickableEntry.getSimplified(),
                    clickableEntry.getPhonetic(), excerpt.getLabel(), excerpt.getUri(),
                    settings.getDictionary());

            ResultFormatter
                    .appendExample(clickableEntry, excerpt.getLabel(), entry, clickable, settings, "\n", text);
        }
    }

    private ColoredClickableSpan makeClickable(String trad, String simp, final Phonetic phonetic, String label,
            final Uri uri, final Dictionary lang) {

        return new ColoredClickableSpan(-4560696) {
            private void open(Context context) {

                // The phonetic is reduced to plain pinyin text, because buildEntry takes a pinyin
                // string.
                String plainPhonetic =
                    PhoneticUtils.toPlainText(PhoneticUtils.asSimple(phonetic));
                Word clickableEntry = lang.buildEntry(trad, simp, plainPhonetic);
                WordUris.launch(clickableEntry, label, ExampleResultItem.this.getAbbreviation(), uri, context);
            }

            @Override
            public void onClick(View widget) {
                final Context context = widget.getContext();
                // If the source is available, the entry opens at once; otherwise open is wrapped
                // as the runnable for the source's runDeferred, with the same context.
                if (source.isSourceAvailable(context)) {
                    open(context);
                } else {
                    source.runDeferred(new Runnable() {
                        @Override
                        public void run() {
                            open(context);
                        }
                    }, context);
                }
            }
        };
    }

    public static ExampleResultItem create(Word word, Map matches, ExamplesSource source,
            DictionarySource service) {
        return new ExampleResultItem(word, matches, source, service);
    }

    @Override
    public boolean isSpeakable() {
        return false;
    }

    @Override
    public void launch(Context context) {
        source.launchEntry(null, context);
    }

    @Override
    public ListItem asItem() {
        return this;
    }

    @Override
    public String getAbbreviation() {
        return source.getAbbreviation();
    }

    @Override
    public Uri getUri() {
        // Derived from the item's own word, not from the uri of any hit.
        return WordUris.toUri(getWord());
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public int getSortOrder() {
        return source.getSortOrder();
    }

    @Override
    public CharSequence formatText(boolean includeReading, boolean rightToLeft,
            final WordType type) {
        return buildText(includeReading, rightToLeft, type);
    }

    @Override
    public void runDeferred(Context context) {
        source.runDeferred(null, context);
    }

    @Override
    public Pair getContent() {
        return Pair.create(this.text, true);
    }

    /**
     * Listed among a word's entries, the item's definition is its linked example sentences.
     */
    @Override
    public Pair<CharSequence, Boolean> getPairInfo() {
        return getContent();
    }
}
