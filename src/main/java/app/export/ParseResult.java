/*
 * Holds one parsed entry: the looked-up item, a primary and a secondary meaning, an optional
 * label, and any categories set by a categorized parser. createRenderer wraps it in an entry whose
 * meaning is the primary, or the secondary when the primary is null. A Word lookup gets a
 * WordEntry that never looks itself up again; any other lookup gets a BaseEntry that can build a
 * URI but has no display text.
 */
package app.export;

import android.net.Uri;

import app.core.DictionarySource;
import app.dict.entry.BaseEntry;
import app.dict.entry.Entry;
import app.dict.entry.Meaning;
import app.entry.SimpleWordEntry;
import app.lookup.LookupItem;
import app.lookup.WordType;
import app.dict.words.Word;
import app.search.AnkiCollection;
import english.EnglishTextUtil;
import app.dict.entry.Item;
import app.dict.hanzi.WordEntry;

import java.util.Set;

public class ParseResult {
    public final LookupItem lookup;
    public final Meaning primary, secondary;
    public String label;

    /**
     * Null unless a categorized line parser set it.
     */
    Set<TagItem> categories;

    ParseResult(final LookupItem lookup, final Meaning primary, final Meaning secondary) {
        this.lookup = lookup;
        this.primary = primary;
        this.secondary = secondary;
    }

    private Meaning primaryOrFallback() {
        Meaning primary = this.primary;
        return primary==null?secondary:primary;
    }

    public Entry createRenderer(AnkiCollection callback) {
        if (lookup instanceof Word) {
            Word word = (Word) this.lookup;
            // callback must also be a DictionarySource, or the cast throws; the word is passed as
            // both arguments.
            return new WordEntry(
                    word,
                    word,
                    primaryOrFallback(),
                    (DictionarySource) callback) {
                @Override
                public Item resolveMatch() {
                    return this;
                }

                @Override
                public CharSequence getDisplayText(boolean traditional, boolean
                        abbreviate, WordType wordType) {
                    return formatDisplay(traditional, abbreviate, wordType);
                }

                @Override
                public boolean isStarred() {
                    return false;
                }

                @Override
                public boolean isSingleTerm() {
                    return true;
                }
            };
        }
        // getUri casts the lookup to SimpleWordEntry, so any non-Word lookup must implement it or a
        // ClassCastException is thrown.
        return new BaseEntry(lookup, primaryOrFallback(), callback) {
            @Override
            public LookupItem getWordKey() {
                return ParseResult.this.lookup;
            }

            @Override
            public Uri getUri() {
                String[] py = EnglishTextUtil.headwordPair(
                        (SimpleWordEntry) ParseResult.this.lookup);
                return callback.getLanguage().getStore().buildWordUri(py);
            }

            // Display text exists only for Word lookups; asking for it here always throws.
            @Override
            public CharSequence getDisplayText(boolean abbreviate, boolean traditional,
                                               WordType wordType) {
                throw new UnsupportedOperationException("no display text for: " + lookup);
            }

            @Override
            public boolean isStarred() {
                return false;
            }
        };
    }
}
