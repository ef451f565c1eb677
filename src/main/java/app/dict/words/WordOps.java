/*
 * Static helpers over the word model. Most of them switch on the concrete type: a simple Word, a
 * compound ZhWord (several alternative simple words) or a WrappedWord, which is unwrapped
 * recursively. Construction runs from wordFromStrings, which pairs traditional and simplified code
 * points with phonetic syllables. When the counts disagree it falls back to rebuildFromHanzi,
 * which tries a space split, then splitEnglishInHanzi with pairsToSyllables for Language.YUE, then
 * code-point alignment. Matching helpers return WordMatch objects, comparison helpers return
 * Alignment values, and the flag helpers share a layout: bit 0 traditional, bit 1 simplified, bit
 * 2 distinct or mixed. Visitor callbacks collect into local lists or atomic holders and return
 * false to stop early.
 */
package app.dict.words;

import android.content.Context;
import android.util.Pair;

import app.core.ChinesePrefs;
import app.core.ChineseText;
import app.core.Dictionary;
import app.lookup.LookupItem;
import app.lookup.WordFilter;
import app.phonetic.PhoneticListBuilder;
import app.phonetic.PhoneticUtils;
import app.phonetic.Pinyin;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;
import app.phonetic.UnknownSyllable;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for building, inspecting and comparing words.
 */
public abstract class WordOps {

    /**
     * Log tag passed to every FileLog call in this class.
     */
    static final String TAG = "L";

    /**
     * Matches one run of ASCII letters and digits in either case; splitEnglishInHanzi calls find()
     * only once, so it handles just the first run.
     */
    private static final Pattern LATIN_WORD_PATTERN = Pattern.compile("[a-z0-9]+", Pattern.CASE_INSENSITIVE);

    /**
     * Used to break the word down into simple items. If the input word is a simple word then the
     * input object will be visited.
     *
     * @return {@code false} if word visiting was canceled
     */
    public static boolean forEachSimple(ZhMatcher word, ElementVisitor visitor) {
        // A simple Word goes to the visitor directly and its return value is passed back. For a
        // compound, each member is forwarded through forEachWord. Any other type ends in an
        // exception, and null ends in a NullPointerException from getClass().
        if (word instanceof Word) {
            return visitor.visit((Word) word);
        } else if (word instanceof ZhWord) {
            return ((ZhWord) word).forEachWord(new ElementVisitor() {
                @Override
                public boolean visit(Word word) {
                    return visitor.visit(word);
                }
            });
        } else {
            throw new IllegalStateException("word type unknown: " + word.getClass());
        }
    }

    /**
     * Returns whether the collection grew. For a simple word that is the collection's own add
     * result, so a Set already holding the word gives false.
     */
    public static boolean addSimpleWords(ZhMatcher word, final Collection<Word> collection) {
        if (isSimpleWord(word)) {
            return collection.add(firstSimpleWord(word));
        }
        // The size is taken before the walk so any growth is reported. For example, a Set already
        // holding two of three members grows by one and returns true.
        final int initialSize = collection.size();
        forEachSimple(word, new ElementVisitor() {
            @Override
            public boolean visit(Word word) {
                collection.add(word);
                return true;
            }
        });
        return collection.size() > initialSize;
    }

    /**
     * Drops the index from the indexed visit and returns whatever forEachIndexed returns, so a
     * false from the visitor stops the walk.
     */
    public static boolean forEachAnnotated(Word word, final SimpleWordVisitor visitor) {
        return word.forEachIndexed(new AnnotatedSyllableVisitor() {
            @Override
            public boolean visit(int index, SingleSyllable simpleWord) {
                return visitor.visit(simpleWord);
            }
        });
    }

    /**
     * Accepts the simple word as-is if there are no filter or the passed word is accepted.
     */
    private static Word filterSimple(Word word, WordFilter filter, boolean doFiltering) {
        // A null filter or doFiltering == false keeps the word; otherwise a rejected word becomes
        // null.
        return (filter == null || !doFiltering || filter.accept(word)) ? word : null;
    }

    /**
     * Simple words either pass or become null. Compounds go through filterCompound, which returns
     * the original object, a smaller combination, or null.
     */
    public static ZhMatcher filterLexeme(ZhMatcher word, final WordFilter filter) {
        if (word instanceof Word) {
            return filterSimple((Word) word, filter, true);
        } else if (word instanceof ZhWord) {
            return filterCompound((ZhWord) word, filter);
        } else {
            throw new IllegalStateException("word type unknown: " + word.getClass());
        }
    }

    /**
     * Each visitor call returns true, so every variant is collected in visiting order.
     */
    public static List<Variant> collectSyllables(Segment word) {
        final List<Variant> list = new ArrayList<>();
        word.visit(new VariantVisitor() {
            @Override
            public boolean onVariant(int index, Variant syllable) {
                list.add(syllable);
                return true;
            }
        });
        return list;
    }

    /**
     * A SingleSyllable yields an immutable singleton list, so callers must not add to the result.
     */
    public static List<SingleSyllable> collectAnnotated(Word word) {
        if (word instanceof SingleSyllable) {
            return Collections.singletonList((SingleSyllable) word);
        }
        final List<SingleSyllable> syllables = new ArrayList<>();
        word.forEachIndexed(new AnnotatedSyllableVisitor() {
            @Override
            public boolean visit(int index, SingleSyllable simpleWord) {
                syllables.add(simpleWord);
                return true;
            }
        });
        return syllables;
    }

    /**
     * Three cases: a SingleSyllable is returned alone, a Word yields its annotated syllables, and
     * any other segment has each variant wrapped in a new SingleSyllable with no phonetic. The
     * language argument is used only in that last case.
     */
    public static List<SingleSyllable> collectAnnotatedFrom(Segment segment, final Language language) {
        if (segment instanceof SingleSyllable) {
            return Collections.singletonList((SingleSyllable) segment);
        } else if (segment instanceof Word) {
            final List<SingleSyllable> syllables = new ArrayList<>();
            ((Word) segment).forEachIndexed(new AnnotatedSyllableVisitor() {
                @Override
                public boolean visit(int index, SingleSyllable simpleWord) {
                    syllables.add(simpleWord);
                    return true;
                }
            });
            return syllables;
        } else {
            final List<SingleSyllable> syllables = new ArrayList<>();
            segment.visit(new VariantVisitor() {
                @Override
                public boolean onVariant(int index, Variant variant) {
                    SingleSyllable syllable = new SingleSyllable(variant, null, language);
                    syllables.add(syllable);
                    return true;
                }
            });
            return syllables;
        }
    }

    /**
     * @param word The word
     * @return the compound word (unwrapping wrapped words) or {@code null} if this is not a compound word
     */
    public static ZhWord asCompoundWord(WordItem word) {
        // Null and simple words give null, and wrappers are unwrapped until a compound or simple
        // word is reached.
        if (word == null) {
            return null;
        }
        if (word instanceof Word) {
            return null;
        } else if (word instanceof ZhWord) {
            return (ZhWord) word;
        } else if (word instanceof WrappedWord) {
            return asCompoundWord(((WrappedWord) word).unwrap());
        } else {
            throw new IllegalStateException("word type unknown: " + word.getClass());
        }
    }

    /**
     * Splits hanzi that contain latin text into traditional/simplified pairs.
     */
    private static List<Pair<String, String>> splitEnglishInHanzi(String hanzi, String simp,
                                                                  final int traditionalSyllableCount) {
        // Returns null when hanzi is null, contains no latin run, or simp lacks the same run.
        // Trace for hanzi and simp both "卡拉OK": the run "OK" starts at 2, the prefix gives pairs
        // (卡,卡) and (拉,拉), and "卡拉" has 2 code points. A syllable count of 3 adds ("OK","OK"); any
        // other count adds ("O","O") and ("K","K"). The run reaches the end, so the list is
        // returned.
        if (hanzi == null) {
            return null;
        }

        Matcher matcher = LATIN_WORD_PATTERN.matcher(hanzi);
        if (!matcher.find()) {
            return null;
        }
        FileLog.info(TAG, "Found english in hanzi: " + hanzi + " (so attempting to work out syllables)");
        final List<Pair<String, String>> pairs = new ArrayList<>();
        final String latinWord = matcher.group();
        // Only when the run does not start the string is there a prefix to pair.
        if (matcher.start() > 0) {
            String before = hanzi.substring(0, matcher.start());
            // The simplified prefix is cut at the position of the same latin word, so both
            // prefixes end just before it.
            int startLatin = simp.indexOf(latinWord);
            if (startLatin < 0) {
                return null;
            }
            String beforeSimp = simp.substring(0, startLatin);
            // Pairs the two prefixes code point by code point; each pair becomes one string pair.
            TextHelper.walkCodePointPairs(before, beforeSimp, -1, new TextHelper.CodePointTripleVisitor() {
                @Override
                public boolean visit(int index, int hanziCp, int phoneticCp) {
                    pairs.add(Pair.create(TextHelper.codePointToString(hanziCp),
                            TextHelper.codePointToString(phoneticCp)));
                    return true;
                }
            });
        }
        // These two latin words are always split into fixed two-part pairs, whatever the syllable
        // count.
        if ("kilo".equalsIgnoreCase(latinWord)) {
            pairs.add(Pair.create("ki", "ki"));
            pairs.add(Pair.create("lo", "lo"));
        } else if ("fax".equalsIgnoreCase(latinWord)) {
            pairs.add(Pair.create("FA", "FA"));
            pairs.add(Pair.create("X", "X"));
        } else {
            // If removing the run leaves exactly one code point fewer than the syllable count, the
            // whole run is one syllable. Otherwise each letter is its own pair.
            if (traditionalSyllableCount == TextHelper.codePointCount(hanzi.replace(latinWord, "")) + 1) {
                pairs.add(Pair.create(latinWord, latinWord));
            } else {
                for (int i = 0; i < latinWord.length(); i++) {
                    String ch = String.valueOf(latinWord.charAt(i));
                    pairs.add(Pair.create(ch, ch));
                }
            }
        }
        // A run at the end of hanzi leaves no tail to pair.
        if (matcher.end() >= hanzi.length()) {
            return pairs;
        }
        // The tail after the first run is paired code point by code point, so any later latin run
        // in the tail is split per character.
        String after = hanzi.substring(matcher.end());
        // This indexOf finds the same first occurrence used for the prefix, and the simplified
        // tail starts right after it.
        int startAfter = simp.indexOf(latinWord);
        if (startAfter < 0) {
            FileLog.warning(TAG, "could not find english in simp: " + simp);
            return null;
        }
        String afterSimp = simp.substring(startAfter + latinWord.length());
        TextHelper.walkCodePointPairs(after, afterSimp, -1, new TextHelper.CodePointTripleVisitor() {
            @Override
            public boolean visit(int index, int hanziCp, int phoneticCp) {
                pairs.add(Pair.create(TextHelper.codePointToString(hanziCp),
                        TextHelper.codePointToString(phoneticCp)));
                return true;
            }
        });
        FileLog.info(TAG, "Breaking down trad-simp pairs like this: " + pairs);
        return pairs;
    }

    /**
     * Fills the lookup keys (traditional, simplified, phonetic) of the word into the
     * given array, allocating a new one if it is missing or too short.
     */
    public static String[] toSearchKeys(LookupItem itemIn, String[] destIn) {
        // The cast means any LookupItem that is not a Word throws ClassCastException. A passed
        // array of length three or more is reused and filled in place; only slots 0 to 2 are
        // written.
        Word item = (Word) itemIn;
        String[] dest = (destIn == null || destIn.length < 3) ?
                new String[3] : destIn;
        dest[0] = item.getTraditional();
        dest[1] = item.getSimplified();
        String phonetic = PhoneticUtils.toPlainText(item.getPhonetic());
        // phonetic keys are padded with spaces
        dest[2] = phonetic == null ? null : " " + phonetic + " ";
        return dest;
    }

    /**
     * Null gives null, a ZhMatcher is returned as-is, and a WrappedWord is unwrapped one level.
     */
    public static ZhMatcher asLexeme(WordItem item) {
        if (item == null) {
            return null;
        }
        if (item instanceof ZhMatcher) {
            return (ZhMatcher) item;
        } else if (item instanceof WrappedWord) {
            return ((WrappedWord) item).unwrap();
        } else {
            throw new IllegalStateException("word type unknown: " + item.getClass());
        }
    }

    /**
     * Returns the simple word of the given word that matches the given simple word,
     * or {@code null} if there is none.
     */
    public static Word findMatchingWord(ZhMatcher word, final Word syllable) {
        // A simple word is tested with its own matches() against the argument. Compound members
        // are tested the other way round, with the argument's matches() given each member. The
        // first matching member wins.
        if (word instanceof Word) {
            if (((Word) word).matches(syllable)) {
                return (Word) word;
            }
            return null;
        }
        // Any ZhMatcher that is not a Word is cast here, so an unexpected type throws
        // ClassCastException.
        ZhWord compound = (ZhWord) word;
        // The anonymous visitor can only capture final locals, so the result is carried out
        // through a mutable holder. The same pattern is used throughout the class.
        final AtomicReference<Word> ref = new AtomicReference<>();
        compound.forEachWord(new ElementVisitor() {
            @Override
            public boolean visit(Word item) {
                if (syllable.matches(item)) {
                    ref.set(item);
                    return false;
                }
                return true;
            }
        });
        return ref.get();
    }

    /**
     * @return the first syllable of the segment, or {@code null} if it is empty
     */
    public static Variant firstSyllable(Segment word) {
        // A Variant is its own first syllable. Otherwise the visit stops after the first callback
        // by returning false.
        if (word instanceof Variant) {
            return (Variant) word;
        }
        if (word.length() < 1) {
            return null;
        }
        final AtomicReference<Variant> ref = new AtomicReference<>();
        word.visit(new VariantVisitor() {
            @Override
            public boolean onVariant(int index, Variant syllable) {
                ref.set(syllable);
                return false;
            }
        });
        return ref.get();
    }

    /**
     * Returns the first annotated syllable of the word, or {@code null} if it is empty.
     */
    public static SingleSyllable firstAnnotated(Word word) {
        // Same pattern as firstSyllable, but over annotated syllables: a SingleSyllable returns
        // itself, and the walk stops after the first callback.
        if (word instanceof SingleSyllable) {
            return (SingleSyllable) word;
        }
        if (word.isEmpty()) {
            return null;
        }
        final AtomicReference<SingleSyllable> ref = new AtomicReference<>();
        word.forEachIndexed(new AnnotatedSyllableVisitor() {
            @Override
            public boolean visit(int index, SingleSyllable simpleWord) {
                ref.set(simpleWord);
                return false;
            }
        });
        return ref.get();
    }

    /**
     * Null or empty words give an empty immutable list, and a base matcher gives a singleton. Each
     * member of a collection is cast to ZhMatcherBase, so any other member type throws
     * ClassCastException.
     */
    public static List<ZhMatcherBase> syllablesOf(ZhMatcher word) {
        if (isEmptyWord(word)) {
            return Collections.emptyList();
        }
        if (word instanceof ZhMatcherBase) {
            return Collections.singletonList((ZhMatcherBase) word);
        }
        else if (word instanceof SimpleWordCollection) {
            SimpleWordCollection collection = (SimpleWordCollection) word;
            final List<ZhMatcherBase> syllables = new ArrayList<>();
            collection.forEachSimple(new SimpleWordVisitor() {
                @Override
                public boolean visit(WordItem word) {
                    syllables.add((ZhMatcherBase) word);
                    return true;
                }
            });
            return syllables;
        }
        else {
            throw new IllegalStateException("word type unknown: " + word.getClass());
        }
    }

    public static String romanize(ZhMatcher word, ChinesePrefs.HanziType hanziType) {
        // Formatting is delegated to HeadwordBuilder with the requested script choice.
        return HeadwordBuilder.format(word, hanziType);
    }

    /**
     * Takes a Word object and encodes it as a 3-element array: traditional, simplified, phonetic.
     */
    public static String[] toKeyArray(Word word) {
        // Unlike toSearchKeys, this always allocates a new array and leaves the phonetic unpadded.
        return new String[]{
                word.getTraditional(),
                word.getSimplified(),
                PhoneticUtils.toPlainText(word.getPhonetic()),
        };
    }

    /**
     * Takes a Word object and encodes as a 3-element string: traditional, simplified, phonetic.
     */
    public static String toKeyString(Word word) {
        // Builds the same three values as toKeyArray, joined into one string by
        // TextHelper.joinKeys.
        return TextHelper.joinKeys(word.getTraditional(),
                word.getSimplified(), PhoneticUtils.toPlainText(word.getPhonetic()));
    }

    /**
     * Returns the length of what remains of the word after filtering it against the guest,
     * or 0 if nothing remains.
     */
    public static int remainderLength(ZhMatcher word, Word guest) {
        // A null result from filter counts as 0. Otherwise lengthOf is used, which for a compound
        // is the longest member.
        ZhMatcher result = word.filter(guest, true);
        return result == null ? 0 : lengthOf(result);
    }

    /**
     * Rebuilds the word from its syllables if it has phonetic, otherwise returns it as-is.
     */
    public static Segment normalizeWord(Word word) {
        // A word with phonetic is rebuilt through rebuildWord with null passed as the phonetic and
        // the word's own language. A word without phonetic is returned unchanged.
        return word.hasPhonetic() ? rebuildWord(word, null, word.getContext()) : word;
    }

    /**
     * Shorthand for {@link #romanize(ZhMatcher, ChinesePrefs.HanziType)}
     * using the hanzi type from the preferences
     */
    public static String romanizeForLocale(
            ZhMatcher entry, Context context) {
        // The preferred hanzi type is reduced with toBaseScript before formatting.
        ChinesePrefs chinesePrefs = ChinesePrefs.getInstance(context);
        return romanize(entry, chinesePrefs.getHanziType().toBaseScript());
    }

    public static SingleSyllable createSyllable(int traditionalCodepoint, int simplifiedCodepoint,
                                                Syllable phonetic, Language language) {
        // The substitution happens only when a traditional code point exists. With traditional -1,
        // a '-' stays as the simplified code point. For example, traditional 0x4E2D with
        // simplified '-' becomes 0x4E2D for both forms.
        if (simplifiedCodepoint == '-' && traditionalCodepoint >= 0) {
            // a '-' simplified form stands for the traditional one
            simplifiedCodepoint = traditionalCodepoint;
        }
        Variant syllable = new CharInfo(traditionalCodepoint, simplifiedCodepoint);
        return new SingleSyllable(syllable, phonetic, language);
    }

    /**
     * Returns null when either string holds more than one code point, or when both are empty. A
     * missing form is stored as -1. For example, "ab" fails because its length 2 exceeds the
     * charCount 1 of 'a', while a single supplementary character of length 2 passes.
     */
    private static SingleSyllable singleSyllableOf(String traditionalString, String simplifiedString,
                                                   Syllable phonetic, Language language) {
        final int traditionalCodepoint;
        if (TextHelper.isEmpty(traditionalString)) {
            traditionalCodepoint = -1;
        } else {
            traditionalCodepoint = Character.codePointAt(traditionalString, 0);
            if (traditionalString.length() > Character.charCount(traditionalCodepoint)) {
                return null;
            }
        }
        final int simplifiedCodepoint;
        if (TextHelper.isEmpty(simplifiedString)) {
            if (traditionalCodepoint < 0) {
                return null;
            } else {
                simplifiedCodepoint = -1;
            }
        } else {
            simplifiedCodepoint = Character.codePointAt(simplifiedString, 0);
            if (simplifiedString.length() > Character.charCount(simplifiedCodepoint)) {
                return null;
            }
        }
        // An UnknownSyllable is stored as no phonetic at all.
        if (phonetic instanceof UnknownSyllable) {
            phonetic = null;
        }
        CharInfo syllable = new CharInfo(traditionalCodepoint, simplifiedCodepoint);
        return new SingleSyllable(syllable, phonetic, language);
    }

    /**
     * Builds a simple word from the syllables of the segment and the given phonetic.
     * Returns the segment itself if it is already a word with the same phonetic and language.
     */
    public static Word rebuildWord(Segment word, SyllableSequence phonetic, Language language) {
        // The early return compares phonetic and language by reference, so an equal but distinct
        // phonetic object still causes a rebuild. Empty segments give the shared empty word. A
        // single variant with null or one-syllable phonetic becomes a SingleSyllable. Everything
        // else goes through WordBuilder. For example, a segment of length 1 with two phonetic
        // syllables takes the builder path.
        if (word instanceof Word) {
            Word annotatedWord = (Word) word;
            if (annotatedWord.getPhonetic() == phonetic && annotatedWord.getContext() == language) {
                return annotatedWord;
            }
        }
        if (word.length() < 1) {
            return EmptyZhWord.getInstance(language);
        }
        if (word.length() == 1 && (phonetic == null || phonetic.length() == 1)) {
            final AtomicReference<Variant> ref = new AtomicReference<>();
            word.visit(new VariantVisitor() {
                @Override
                public boolean onVariant(int index, Variant syllable) {
                    ref.set(syllable);
                    return false;
                }
            });
            Variant firstSyllable = ref.get();
            // Guards a length-1 segment whose visit produced no variant.
            if (firstSyllable == null) {
                return null;
            }
            Syllable syllable = PhoneticUtils.getFirstSyllable(phonetic);
            return new SingleSyllable(firstSyllable, syllable, language);
        }
        WordBuilder charInfos = new WordBuilder(language);
        charInfos.addWord(word, phonetic);
        return charInfos.build();
    }

    /**
     * Without a predicate, the first member of a compound is returned, after unwrapping any
     * wrapper.
     */
    public static Word firstSimpleWord(WordItem word) {
        return firstSimpleWordMatching(word, null);
    }

    /**
     * Predicate used by firstSimpleWordMatching to prefer a member other than the first.
     */
    public interface WordPredicate {
        boolean matches(Word word);
    }

    /**
     * The first member is kept as a fallback. A null predicate stops the walk right away. With a
     * predicate, the walk continues until a member matches and replaces the fallback; if none
     * match, the first member is returned. An empty compound gives null.
     */
    public static Word firstSimpleWordMatching(WordItem word, final WordPredicate predicate) {
        if (word == null) {
            return null;
        } else if (word instanceof Word) {
            return (Word) word;
        } else if (word instanceof ZhWord) {
            final AtomicReference<Word> ref = new AtomicReference<>();
            ((ZhWord) word).forEachWord(new ElementVisitor() {
                @Override
                public boolean visit(Word simpleWord) {
                    if (ref.get() == null) {
                        ref.set(simpleWord);
                    }
                    if (predicate == null) {
                        return false;
                    } else if (predicate.matches(simpleWord)) {
                        // Reference comparison: the message is logged only when the matching
                        // member is not the first one.
                        if (ref.get() != simpleWord) {
                            FileLog.info(TAG, "Using simple word that is not first word: " + simpleWord);
                            ref.set(simpleWord);
                        }
                        return false;
                    } else {
                        return true;
                    }
                }
            });
            return ref.get();
        } else if (word instanceof WrappedWord) {
            return firstSimpleWordMatching(((WrappedWord) word).unwrap(), predicate);
        } else {
            throw new IllegalStateException("word type unknown: " + word.getClass());
        }
    }

    /**
     * Builds a word from traditional and simplified strings and phonetic syllables, pairing
     * code points with syllables. If the syllable count does not match the hanzi, the word is
     * rebuilt by {@link #rebuildFromHanzi(String, String, int, SyllableSequence, Language)}.
     *
     * @param traditional Traditional characters
     * @param simplified  Simplified characters
     * @param phonetic    phonetic syllable(s)
     * @param language    language of the word
     */
    public static Word wordFromStrings(String traditional, String simplified,
                                       SyllableSequence phonetic, Language language) {
        // Both forms null gives the empty word. A one-syllable phonetic first tries
        // singleSyllableOf, which returns null for longer strings, and then falls through to the
        // general loop.
        if (traditional == null && simplified == null) {
            return EmptyZhWord.getInstance(language);
        }

        if (phonetic != null && phonetic.length() == 1) {
            SingleSyllable ss = singleSyllableOf(traditional, simplified, PhoneticUtils.getFirstSyllable(phonetic),
                    language);
            if (ss != null) {
                return ss;
            }
        }

        // The general path walks both strings' code points in step and takes one phonetic syllable
        // per position. A missing syllable becomes null, and a missing code point becomes -1.
        final List<SingleSyllable> newlist = new ArrayList<>();

        final Iterator<Integer> traditionalIter = (traditional == null) ? null :
                TextHelper.codePointIterator(traditional);
        final Iterator<Integer> simplifiedIter = (simplified == null) ? null :
                TextHelper.codePointIterator(simplified);
        final List<Syllable> list = PhoneticUtils.toList(phonetic);
        final Iterator<Syllable> phoneticIter = (list == null) ? null : list.iterator();

        for (; ; ) {
            int traditionalCodepoint = (traditionalIter != null && traditionalIter.hasNext()) ?
                    traditionalIter.next() : -1;
            int simplifiedCodepoint = (simplifiedIter != null && simplifiedIter.hasNext()) ?
                    simplifiedIter.next() : -1;
            // The loop ends only when both strings are exhausted, so its length is the longer
            // string's code point count.
            if (traditionalCodepoint < 0) {
                if (simplifiedCodepoint < 0) {
                    break;
                } else {
                    // pad the shorter form so both stay aligned
                    if (traditional != null) {
                        if (ChineseText.isFullStopType(simplifiedCodepoint)) {
                            traditional = traditional + TextHelper.codePointToString(simplifiedCodepoint);
                        } else {
                            traditional = traditional + '？';
                        }
                    }
                }
            } else if (simplifiedCodepoint < 0) {
                // pad the shorter form so both stay aligned
                if (simplified != null) {
                    if (ChineseText.isFullStopType(traditionalCodepoint)) {
                        simplified = simplified + TextHelper.codePointToString(traditionalCodepoint);
                    } else {
                        simplified = simplified + '？';
                    }
                }
            } else if (traditionalCodepoint >= '\uFF21' && traditionalCodepoint <= '\uFF3A' &&
                    simplifiedCodepoint >= '\uFF21' && simplifiedCodepoint <= '\uFF3A') {
                // convert fullwidth latin capitals to ASCII
                traditionalCodepoint -= 65248;
                simplifiedCodepoint -= 65248;
            }
            // createSyllable also applies the '-' rule, so a simplified '-' copies the traditional
            // code point.
            SingleSyllable sw = createSyllable(traditionalCodepoint, simplifiedCodepoint,
                    ((phoneticIter != null && phoneticIter.hasNext()) ? phoneticIter.next() : null), language);
            newlist.add(sw);
        }
        // A syllable count that differs from the number of positions sends the padded strings to
        // rebuildFromHanzi. For example, "卡拉OK" has 4 positions; with 3 syllables it is rebuilt
        // with a count of 4.
        if (phonetic != null && phonetic.length() != newlist.size()) {
            return rebuildFromHanzi(traditional, simplified, newlist.size(), phonetic, language);
        }
        switch (newlist.size()) {
            case 0:
                return EmptyZhWord.getInstance(language);
            case 1:
                return newlist.get(0);
        }
        // The original phonetic object is kept alongside the per-syllable list.
        return new MultiSyllableWord(traditional, simplified, phonetic, newlist);
    }

    /**
     * Builds a word from the given annotated syllables. Where a syllable has no phonetic,
     * a syllable is guessed from its variant.
     */
    public static Word wordFromSyllables(List<SingleSyllable> syllables, Language language) {
        // Zero syllables give the empty word, and one is returned itself. Larger lists are passed
        // to MultiSyllableWord directly, without being copied here.
        int size = syllables.size();
        if (size == 0) {
            return EmptyZhWord.getInstance(language);
        }
        if (size == 1) {
            return syllables.get(0);
        }
        StringBuilder traditionalBuilder = new StringBuilder();
        StringBuilder simplifiedBuilder = new StringBuilder();
        PhoneticListBuilder phoneticBuilder = new PhoneticListBuilder(language);
        boolean hasTraditional = false;
        boolean hasSimplified = false;
        boolean hasPhonetic = false;
        for (SingleSyllable syllable : syllables) {
            Variant variant = syllable.getVariant();
            // appendForms takes the simplified builder first and the traditional builder second.
            variant.appendForms(simplifiedBuilder, traditionalBuilder);
            // A form string is kept only if at least one variant reports that form; otherwise it
            // is null.
            if (!hasTraditional && hasTraditional(variant)) {
                hasTraditional = true;
            }
            if (!hasSimplified && hasSimplified(variant)) {
                hasSimplified = true;
            }
            // A syllable with phonetic adds its own tone. One without phonetic adds a syllable
            // guessed by Pinyin.parseFromLookup. The built sequence is used only if at least one
            // syllable had real phonetic, so all-guessed phonetic gives null.
            if (syllable.hasPhonetic()) {
                phoneticBuilder.add(syllable.getTone());
                hasPhonetic = true;
                continue;
            }
            phoneticBuilder.add(Pinyin.parseFromLookup(variant, language));
        }
        String traditional = hasTraditional ? traditionalBuilder.toString() : null;
        String simplified = hasSimplified ? simplifiedBuilder.toString() : null;
        SyllableSequence phonetic = hasPhonetic ? phoneticBuilder.build() : null;
        return new MultiSyllableWord(traditional, simplified, phonetic, syllables);
    }

    /**
     * Returns the segment as-is if it is already a word with the given phonetic,
     * otherwise rebuilds it with that phonetic.
     */
    public static Word wordWithPhonetic(Segment word, SyllableSequence phonetic, Language language) {
        // Unlike rebuildWord's reference check, phonetic is compared by value with a null-safe
        // equals. A Word whose phonetic is null is returned as-is when null is requested.
        if (word instanceof Word) {
            Word simpleWord = (Word) word;
            if (AppUtils.equalsNullSafe(phonetic, simpleWord.getPhonetic())) {
                return simpleWord;
            }
        }
        return rebuildWord(word, phonetic, language);
    }

    /**
     * Null gives null and a simple word gives a singleton. Compound members are copied in visiting
     * order into a new list.
     */
    public static List<Word> simpleWordsOf(ZhMatcher word) {
        if (word == null) {
            return null;
        }
        if (word instanceof Word) {
            return Collections.singletonList((Word) word);
        }
        if (!(word instanceof ZhWord)) {
            throw new IllegalStateException("word type unknown: " + word.getClass());
        }
        final List<Word> words = new ArrayList<>();
        ((ZhWord) word).forEachWord(new ElementVisitor() {
            @Override
            public boolean visit(Word item) {
                words.add(item);
                return true;
            }
        });
        return words;
    }

    /**
     * Used when the phonetic syllable count does not match the hanzi. Tries to pair
     * traditional/simplified parts split by spaces (or, for Cantonese, around embedded latin
     * text) with phonetic syllables, otherwise aligns code points with syllables one by one.
     */
    private static Word rebuildFromHanzi(final String traditional, final String simp,
                                        final int traditionalSyllableCount, final SyllableSequence phonetic,
                                        final Language language) {
        // Requires a non-null phonetic, since the alignment visitor reads phonetic.length(); the
        // only caller, wordFromStrings, ensures this. The space split is tried first. Then, for
        // Language.YUE only, the latin split is tried.
        List<Pair<String, String>> pairs = null;
        if (traditional != null && simp != null && phonetic != null) {
            String delim = " ";
            if (traditional.contains(" ")) {
                // split takes a regular expression. Two adjacent spaces yield an empty piece,
                // which changes the counts and rejects the split. For example, "A B" with two
                // syllables gives pairs (A,·) and (B,·).
                String[] traditionalSplit = traditional.split(delim);
                String[] simpSplit = simp.split(delim);
                if (traditionalSplit.length == simpSplit.length && traditionalSplit.length == phonetic.length()) {
                    FileLog.info(TAG, "breaking down hanzi by using space delimiter: " + traditional +
                            " to: " + Arrays.toString(traditionalSplit));
                    pairs = new ArrayList<>();
                    for (int i = 0; i < traditionalSplit.length; i++) {
                        pairs.add(Pair.create(traditionalSplit[i], simpSplit[i]));
                    }
                }
            }
            if (pairs == null && language == Language.YUE) {
                pairs = splitEnglishInHanzi(traditional, simp, phonetic.length());
            }
        }
        final List<Syllable> phoneticList = PhoneticUtils.toList(phonetic);
        // The null check comes first, so phoneticList is read only when pairs exist, and pairs
        // exist only with a non-null phonetic.
        final List<SingleSyllable> newlist = (pairs == null || pairs.size() != phoneticList.size()) ?
                null : pairsToSyllables(pairs, phonetic, language);
        final List<SingleSyllable> charinfos;
        if (newlist != null) {
            charinfos = newlist;
        } else {
            // pair code points with phonetic syllables one by one, skipping or taking
            // an extra syllable to realign when punctuation does not line up
            charinfos = new ArrayList<>();
            TextHelper.walkCodePointPairs(traditional, simp, -1, new TextHelper.CodePointTripleVisitor() {
                int index = 0;
                // Positive delta means more code points than syllables; negative means fewer. Each
                // misalignment fix spends one unit of it.
                int delta = traditionalSyllableCount - phonetic.length();

                @Override
                public boolean visit(int position, int traditionalCp, int simplifiedCp) {
                    // The simplified code point is preferred for classifying the position. A
                    // missing or '-' simplified form is then replaced by the traditional one for
                    // storage.
                    final int headword = simplifiedCp >= 0 ? simplifiedCp : traditionalCp;
                    if (simplifiedCp < 0 || simplifiedCp == '-') {
                        simplifiedCp = traditionalCp;
                    }
                    // Full-stop type punctuation and every non-hanzi code point, such as a latin
                    // letter, are expected to pair with a syllable that is not numbered.
                    boolean headwordIsPhonetic = ChineseText.isFullStopType(headword) ||
                            !ChineseText.isHanziCodePoint(headword);
                    Syllable phoneticSyllable = null;
                    if (phoneticList != null && !phoneticList.isEmpty()) {
                        // The next syllable is taken and the index advanced. Past the end the
                        // position gets null.
                        Syllable syllable = (this.index >= 0 && this.index < phoneticList.size()) ?
                                phoneticList.get(this.index++) : null;
                        // A mismatch means the code point's kind disagrees with whether the
                        // syllable is present and not numbered.
                        if (headwordIsPhonetic != (syllable != null && !syllable.isNumbered())) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("hanzi/phonetic punctuation misalignment: ");
                            sb.append(traditional == null ? simp : traditional);
                            sb.append(" ");
                            sb.append(phonetic);
                            FileLog.warning(TAG, sb.toString());
                            // For example, with 4 code points and 3 syllables (delta 1), the first
                            // mismatch steps the index back. That code point gets no phonetic and
                            // the same syllable is offered to the next code point.
                            if (delta > 0) {
                                // more hanzi than syllables: leave this one without phonetic
                                this.index--;
                                delta--;
                            } else if (delta < 0) {
                                // fewer hanzi than syllables: skip a syllable
                                // Skipping may run past the last syllable, which leaves this code
                                // point without phonetic.
                                if (this.index < phoneticList.size()) {
                                    phoneticSyllable = phoneticList.get(this.index++);
                                }
                                delta++;
                            } else {
                                // With no surplus either way, the mismatched syllable is still
                                // used.
                                phoneticSyllable = syllable;
                            }
                        } else {
                            phoneticSyllable = syllable;
                        }
                    }
                    CharInfo ch = new CharInfo(traditionalCp, simplifiedCp);
                    SingleSyllable sw = new SingleSyllable(ch, phoneticSyllable, language);
                    charinfos.add(sw);
                    return true;
                }
            });
        }
        // The stored phonetic is rebuilt from the tone each aligned syllable ended up with, not
        // taken from the input sequence.
        PhoneticListBuilder postPhonetic = new PhoneticListBuilder(language);
        for (SingleSyllable charinfo : charinfos) {
            postPhonetic.add(charinfo.getTone());
        }
        Word fixedWord;
        switch (charinfos.size()) {
            case 0:
                fixedWord = EmptyZhWord.getInstance(language);
                break;
            case 1:
                fixedWord = charinfos.get(0);
                break;
            default:
                fixedWord = new MultiSyllableWord(traditional, simp, postPhonetic.build(), charinfos);
                break;
        }
        // The log records the input forms and phonetic next to the corrected word and its syllable
        // count.
        FileLog.info(TAG, "Corrected " + simp + "[" + traditional + "]" + phonetic +
                " to: " + fixedWord + " (" + fixedWord.length() + " syllables)");
        return fixedWord;
    }

    /**
     * Wrappers are unwrapped recursively. A null argument reaches getClass() and throws
     * NullPointerException.
     */
    public static boolean isSimpleWord(WordItem word) {
        if (word instanceof Word) {
            return true;
        } else if (word instanceof ZhWord) {
            return false;
        } else if (word instanceof WrappedWord) {
            return isSimpleWord(((WrappedWord) word).unwrap());
        } else {
            throw new IllegalStateException("word type unknown: " + word.getClass());
        }
    }

    /**
     * Constructs a list of syllables from traditional/simplified pairs and phonetic syllables
     */
    private static List<SingleSyllable> pairsToSyllables(List<Pair<String, String>> pairs,
                                                         SyllableSequence postPhonetic, Language language) {
        // Returns null on a count mismatch. Each pair with one code point becomes a CharInfo, with
        // -1 for a null form. A longer pair becomes a MultiCodepointWord built from the
        // traditional string, or the simplified one when traditional is null. For example,
        // ("OK","OK") becomes a MultiCodepointWord and ("卡","卡") becomes a CharInfo.
        final List<Syllable> list = PhoneticUtils.toList(postPhonetic);
        if (pairs.size() != list.size()) {
            return null;
        }
        final List<SingleSyllable> syllables = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Pair<String, String> pair = pairs.get(i);
            Syllable phonetic = list.get(i);
            String traditional = pair.first;
            String simplified = pair.second;
            final Variant syllable;
            if (TextHelper.codePointCount((traditional == null) ? simplified : traditional) == 1) {
                final int traditionalCodepoint = traditional == null ? -1 : Character.codePointAt(traditional, 0);
                final int simplifiedCodepoint = simplified == null ? -1 : Character.codePointAt(simplified, 0);
                syllable = new CharInfo(traditionalCodepoint, simplifiedCodepoint);
            } else {
                if (traditional == null) {
                    traditional = simplified;
                }
                syllable = new MultiCodepointWord(traditional);
            }
            syllables.add(new SingleSyllable(syllable, phonetic, language));
        }
        return syllables;
    }

    /**
     * @return the length if this is a {@link Word}
     * or the maximum length of all members if this is
     * a {@link ZhWord}
     */
    public static int lengthOf(WordItem word) {
        // Null counts as 0 and wrappers are unwrapped recursively. For example, a compound with
        // members of length 2 and 3 gives 3 here.
        if (word == null) {
            return 0;
        } else if (word instanceof Word) {
            return ((Word) word).length();
        } else if (word instanceof ZhWord) {
            return ((ZhWord) word).getMaxLength();
        } else if (word instanceof WrappedWord) {
            return lengthOf(((WrappedWord) word).unwrap());
        } else {
            throw new IllegalStateException("word type unknown: " + word.getClass());
        }
    }

    /**
     * Keys are read in the order traditional, simplified, phonetic. Missing trailing keys become
     * null and entries past the third are ignored. The entry itself is built by the dictionary.
     */
    public static Word lookupWord(String[] keys, Dictionary dictionary) {
        if (keys == null) {
            throw new NullPointerException("keys null");
        }
        if (keys.length < 1) {
            throw new IllegalArgumentException("keys empty");
        }
        String trad = keys[0];
        String simp = (keys.length < 2) ? null : keys[1];
        String phonetic = (keys.length >= 3) ? keys[2] : null;
        return dictionary.buildEntry(trad, simp, phonetic);
    }

    /**
     * @return the length if this is a {@link Word}
     * or the minimum length of all members if this is
     * a {@link ZhWord}
     */
    public static int syllableCountOf(WordItem word) {
        // Uses the compound's minimum member length. The compound from the lengthOf example, with
        // members of length 2 and 3, gives 2 here.
        if (word == null) {
            return 0;
        } else if (word instanceof Word) {
            return ((Word) word).length();
        } else if (word instanceof ZhWord) {
            return ((ZhWord) word).getMinLength();
        } else if (word instanceof WrappedWord) {
            return syllableCountOf(((WrappedWord) word).unwrap());
        } else {
            throw new IllegalStateException("word type unknown: " + word.getClass());
        }
    }

    /**
     * Only compounds can be separated, and then only when they report a variable length.
     */
    public static boolean isSeparated(WordItem word) {
        if (word == null) {
            return false;
        } else if (word instanceof Word) {
            return false;
        } else if (word instanceof ZhWord) {
            return ((ZhWord) word).isVariableLength();
        } else if (word instanceof WrappedWord) {
            return isSeparated(((WrappedWord) word).unwrap());
        } else {
            throw new IllegalStateException("word type unknown: " + word.getClass());
        }
    }

    /**
     * A field is tracked only when requested and when the compound reports having it. Each tracked
     * field collects the members' distinct values. HashSet accepts null, so a null value counts as
     * one more distinct value. For example, members with traditional "X" and "Y" give a set of
     * size 2, so the result is false.
     */
    public static boolean hasConsistentFields(ZhWord word,
                                              boolean trackTraditional, boolean trackSimplified, boolean trackPhonetic) {
        final Set<String> traditionalSet = (trackTraditional && hasTraditional(word)) ? new HashSet<String>() : null;
        final Set<String> simplifiedSet = (trackSimplified && hasSimplified(word)) ? new HashSet<String>() : null;
        final Set<SyllableSequence> phoneticSet = (trackPhonetic && word.hasPhonetic()) ?
                new HashSet<SyllableSequence>() : null;
        word.forEachWord(new ElementVisitor() {
            @Override
            public boolean visit(Word item) {
                if (traditionalSet != null) {
                    traditionalSet.add(item.getTraditional());
                }
                if (simplifiedSet != null) {
                    simplifiedSet.add(item.getSimplified());
                }
                if (phoneticSet != null) {
                    phoneticSet.add(item.getPhonetic());
                }
                return true;
            }
        });
        if (traditionalSet != null && traditionalSet.size() > 1) {
            return false;
        }
        if (simplifiedSet != null && simplifiedSet.size() > 1) {
            return false;
        }
        if (phoneticSet != null && phoneticSet.size() > 1) {
            return false;
        }
        return true;
    }

    /**
     * Simple words, including wrapped ones, are always consistent.
     */
    public static boolean isConsistent(WordItem word,
                                       boolean trackTraditional, boolean trackSimplified, boolean trackPhonetic) {
        if (isSimpleWord(word)) {
            return true;
        }
        return hasConsistentFields(asCompoundWord(word), trackTraditional, trackSimplified, trackPhonetic);
    }

    /**
     * True only when traditional, simplified and phonetic are all present.
     */
    public static boolean hasAllFields(ZhMatcher word) {
        return hasTraditional(word) && hasSimplified(word) && word.hasPhonetic();
    }

    public static boolean hasTraditional(KindedWord word) {
        return isTraditionalSet(word.getKind());
    }

    /**
     * Bit 0 of the kind flags marks a traditional form; differenceFlags sets the same bit.
     */
    public static boolean isTraditionalSet(int flags) {
        // traditional
        return (flags & (1 << 0)) != 0;
    }

    public static boolean hasSimplified(KindedWord word) {
        return isSimplifiedSet(word.getKind());
    }

    /**
     * Bit 1 marks a simplified form.
     */
    public static boolean isSimplifiedSet(int flags) {
        // simplified
        return (flags & (1 << 1)) != 0;
    }

    public static boolean isPartial(KindedWord word) {
        return isPartialFlags(word.getKind());
    }

    /**
     * @return {@code true} unless both the traditional and simplified bits are set
     */
    public static boolean isPartialFlags(int flags) {
        // Only the low two bits are read. For example, flags 1 and 2 are partial, while 3 and 7
        // are not.
        return (flags & 0x3) != 3;
    }

    public static boolean hasDistinctForms(KindedWord word) {
        // Bit 2 is the bit differenceFlags sets when both forms exist and differ, and
        // combinedFlags sets for mixed partial words.
        return (word.getKind() & (1 << 2)) != 0;
    }

    /**
     * True only when the low three bits equal 3. For example, flags 3 gives true, and 7 and 1 give
     * false.
     */
    public static boolean isPlainFlagged(KindedWord word) {
        int flags = word.getKind();
        if (isPartialFlags(flags)) {
            return false;
        }
        return (flags & (1 << 2)) == 0;
    }

    /**
     * Combines and returns {@link KindedWord} flags for the collection of words specified.
     */
    public static int combinedFlags(Iterable<? extends KindedWord> words) {
        // Flags are ORed together. If any item is partial and the union still lacks one of the two
        // form bits, bit 2 is added. For example, items 1 and 1 give 5, items 1 and 2 give 3, and
        // items 3 and 3 give 3.
        int flags = 0;
        boolean mixedPhonetic = false;
        for (KindedWord item : words) {
            flags |= item.getKind();
            if (!mixedPhonetic && isPartial(item)) {
                mixedPhonetic = true;
            }
        }
        if (mixedPhonetic && (flags & 3) != 3) {
            flags |= 1 << 2;
        }
        return flags;
    }

    /**
     * Combines and returns {@link KindedWord} flags for the flag values specified.
     */
    public static int combineFlagBits(int... flagsCollection) {
        // Same rule as combinedFlags, applied to raw flag values. For example, combineFlagBits(2,
        // 2) gives 6.
        int flags = 0;
        boolean mixedPhonetic = false;
        for (int f : flagsCollection) {
            flags |= f;
            if (!mixedPhonetic && isPartialFlags(f)) {
                mixedPhonetic = true;
            }
        }
        if (mixedPhonetic && (flags & 3) != 3) {
            flags |= 1 << 2;
        }
        return flags;
    }

    /**
     * Lengths and syllables must agree. Phonetic is compared only when both words have it, so a
     * missing phonetic on either side does not prevent a match.
     */
    public static boolean isSameWord(Word base, Word guest) {
        if (base.length() != guest.length()) {
            return false;
        }
        if (!sameSyllables(base, guest)) {
            return false;
        }
        return !base.hasPhonetic() || !guest.hasPhonetic() ||
                AppUtils.equalsNullSafe(base.getPhonetic(), guest.getPhonetic());
    }

    /**
     * CMN is used only to wrap the variants of segments that are not words, and those wrappers
     * carry no phonetic. Syllables are compared pairwise with SingleSyllable.matches.
     */
    public static boolean sameSyllables(Segment base, Segment guest) {
        if (base.length() != guest.length()) {
            return false;
        }
        Language language = Language.CMN;
        List<SingleSyllable> baseSyllables = collectAnnotatedFrom(base, language);
        List<SingleSyllable> guestSyllables = collectAnnotatedFrom(guest, language);
        if (baseSyllables.size() != guestSyllables.size()) {
            return false;
        }
        for (int i = 0; i < baseSyllables.size(); i++) {
            if (!baseSyllables.get(i).matches(guestSyllables.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the word without its first syllables up to the start index.
     */
    public static Word substringFrom(Word word, int startIndex) {
        // Keeps syllables from startIndex to the end; a start equal to the length gives the empty
        // word.
        return substring(word, startIndex, word.length());
    }

    /**
     * Filters every simple word of the compound word against the guest. If requested, only
     * entries of the greatest length are kept.
     */
    public static ZhMatcher deriveAgainst(ZhWord word, final Word guest, final boolean trackMaxLength) {
        // matchFound records that at least one member was dropped, not merely changed. If nothing
        // was dropped, the original compound is returned even if filtered copies differ. With
        // trackMaxLength, a member shorter than the longest so far is dropped, and a longer
        // surviving one clears the list. For example, lengths 2, 3, 3 keep the two members of
        // length 3. If every member is filtered out, combineLexemes returns null.
        final List<Word> list = new ArrayList<>();
        final AtomicInteger maxTrackedLength = new AtomicInteger(-1);
        final AtomicBoolean matchFound = new AtomicBoolean(false);
        word.forEachWord(new ElementVisitor() {
            @Override
            public boolean visit(Word item) {
                int length = item.length();
                if (trackMaxLength && length < maxTrackedLength.get()) {
                    // only entries of the greatest length are kept
                    matchFound.set(true);
                    return true;
                }
                // Length is measured on the original member, before filtering.
                Word customized = item.filter(guest, false);
                if (customized == null) {
                    matchFound.set(true);
                } else {
                    if (trackMaxLength && length > maxTrackedLength.get()) {
                        maxTrackedLength.set(length);
                        if (!list.isEmpty()) {
                            matchFound.set(true);
                        }
                        list.clear();
                    }
                    list.add(customized);
                }
                return true;
            }
        });
        return !matchFound.get() ? word : combineLexemes(list);
    }

    /**
     * Extracts the syllables from start (inclusive) to end (exclusive).
     */
    public static Word substring(final Word word, final int start, final int end) {
        // Bounds are checked before anything else. For example, for a word of length 4,
        // substring(1, 3) keeps the syllables at indexes 1 and 2. An equal start and end give the
        // empty word, and the full range returns the same object.
        if (start < 0 || start > word.length()) {
            throw new IndexOutOfBoundsException("invalid start: " + start +
                    " for: " + word);
        }
        if (end < 0 || end > word.length()) {
            throw new IndexOutOfBoundsException("invalid end: " + end +
                    " for: " + word);
        }
        if (end < start) {
            throw new IllegalArgumentException("end: " + end +
                    " is less than start: " + start);
        }
        final Language language = word.getContext();
        if (end == start) {
            return EmptyZhWord.getInstance(language);
        }
        if (start == 0 && end == word.length()) {
            return word;
        }
        final WordBuilder charinfos = new WordBuilder(language);
        word.forEachIndexed(new AnnotatedSyllableVisitor() {
            @Override
            public boolean visit(int index, SingleSyllable syllable) {
                if (index < start) {
                    return true;
                } else if (index >= end) {
                    // Returning false stops the walk once the end index is reached.
                    return false;
                } else {
                    charinfos.addItem(syllable);
                    return true;
                }
            }
        });
        return charinfos.build();
    }

    /**
     * Matches every simple word of the compound word against the start of the lexeme.
     * If requested, only matches covering the most characters are kept.
     *
     * @return {@code null} if nothing matched
     */
    public static WordMatch matchAgainst(ZhWord word, final String lexeme,
                                         boolean trackMaxLength) {
        // Members whose longest form is already shorter than the best match are skipped without
        // matching. matchFound records that some member was dropped, either because it did not
        // match or because it was beaten. In that case the result word is a combination of the
        // kept members; otherwise it is the original compound. Without trackMaxLength, the length
        // stays -1 and is passed to WordMatch that way.
        final List<Word> list = new ArrayList<>();
        final AtomicBoolean traditionalMatch = new AtomicBoolean(false);
        final AtomicBoolean simplifiedMatch = new AtomicBoolean(false);
        final AtomicInteger maxTrackedLength = new AtomicInteger(-1);
        final AtomicBoolean matchFound = new AtomicBoolean(false);

        word.forEachWord(new ElementVisitor() {
            @Override
            public boolean visit(Word item) {
                final int hwLength = maxKeyLength(item);
                if (trackMaxLength && hwLength < maxTrackedLength.get()) {
                    // cannot beat the current longest match
                    matchFound.set(true);
                    return true;
                }
                WordMatch match = matchSyllables(item, lexeme);
                if (match == null) {
                    matchFound.set(true);
                    return true;
                }
                int syllableLength = match.matchedCodePoints();
                if (trackMaxLength && syllableLength < maxTrackedLength.get()) {
                    matchFound.set(true);
                    return true;
                }

                if (trackMaxLength && syllableLength > maxTrackedLength.get()) {
                    if (!list.isEmpty()) {
                        matchFound.set(true);
                    }
                    // A longer match restarts the kept list and the two form flags, so the flags
                    // describe only the members that remain.
                    list.clear();
                    traditionalMatch.set(false);
                    simplifiedMatch.set(false);
                    maxTrackedLength.set(syllableLength);
                }
                if (match.matchesAllTraditional()) {
                    traditionalMatch.set(true);
                }
                if (match.matchesAllSimplified()) {
                    simplifiedMatch.set(true);
                }
                list.add(item);
                return true;
            }
        });
        // No member matched, so there is no result.
        if (list.isEmpty()) {
            return null;
        }
        WordMatch result = new WordMatch(traditionalMatch.get(), simplifiedMatch.get(),
                maxTrackedLength.get(), lexeme);
        if (matchFound.get()) {
            result.word = combineLexemes(list);
        } else {
            result.word = word;
        }
        return result;
    }

    /**
     * Returns the single syllable of the item, or {@code null} if it does not consist of
     * exactly one syllable.
     */
    public static Variant singleVariantOf(KindedWord item) {
        // The checks run in order: a Variant is returned directly, a Segment must have length 1,
        // and a WordItem must be simple with a single annotated syllable. Any other type gives
        // null.
        if (item instanceof Variant) {
            return (Variant) item;
        }
        if (item instanceof Segment) {
            Segment segment = (Segment) item;
            if (segment.length() != 1) {
                return null;
            }
            return firstSyllable(segment);
        }
        if (item instanceof WordItem) {
            WordItem wordItem = (WordItem) item;
            if (!isSimpleWord(wordItem)) {
                return null;
            }
            Word word = firstSimpleWord(wordItem);
            if (word.length() != 1) {
                return null;
            }
            SingleSyllable syllable = firstAnnotated(word);
            if (syllable == null) {
                return null;
            }
            return syllable.getVariant();
        }
        return null;
    }

    /**
     * @return {@code null} if no matches found
     */
    public static WordMatch matchSyllables(Segment word, final String input) {
        // Each variant is matched against the text not yet consumed, and its match is merged into
        // the result. The callback returns false when the text is used up or a variant finds no
        // entry. A result is returned only when visit returns true and something matched. For
        // example, if the input matches only the first of two variants, the result is null.
        final WordMatch result = new WordMatch(input);
        boolean completePartialMatch = word.visit(new VariantVisitor() {
            @Override
            public boolean onVariant(int i, Variant var) {
                String str = result.remainingText();
                if (str == null) {
                    return false;
                }
                WordMatch syllableMatch = var.findEntry(str);
                if (syllableMatch == null) {
                    return false;
                }
                result.merge(syllableMatch);
                return true;
            }
        });
        return completePartialMatch && result.hasMatches() ? result : null;
    }

    /**
     * Matches the headword against the start of the input.
     *
     * @param input Text to find an initial word for
     * @return the match, or {@code null} if none
     */
    public static WordMatch matchHeadword(ZhSingleWord headword, String input) {
        // A SingleSyllable is matched through its variant's findEntry; other headwords go through
        // matchAffix. The headword is then recorded on the match.
        WordMatch match;
        if (headword instanceof SingleSyllable) {
            match = ((SingleSyllable) headword).getVariant().findEntry(input);
        } else {
            match = matchAffix(headword, input);
        }
        if (match == null) {
            return null;
        }
        match.word = headword;
        return match;
    }

    /**
     * Checks whether the input starts with the traditional or simplified form of the segment.
     *
     * @return {@code null} if neither form matches
     */
    public static WordMatch matchAffix(Segment segment, String input) {
        // Both forms are tested as prefixes of the input. The footprint counts UTF-16 chars, taken
        // from the traditional form when it matched and from the simplified form otherwise. For
        // example, input "中文字" with traditional "中文" gives a footprint of 2.
        String traditional = segment.getTraditional();
        String simplified = segment.getSimplified();
        boolean traditionalMatch = traditional != null && input.startsWith(traditional);
        boolean simplifiedMatch = simplified != null && input.startsWith(simplified);
        if (!traditionalMatch && !simplifiedMatch) {
            return null;
        } else {
            int footprint = traditionalMatch ? traditional.length() : simplified.length();
            return new WordMatch(traditionalMatch, simplifiedMatch, footprint, input);
        }
    }

    /**
     * @return the syllable as a {@link CharInfo}, or {@code null} if it is not one
     */
    public static CharInfo asCodePointSyllable(Variant syllable) {
        // Any variant that is not a CharInfo gives null. Those whose getIndex() is 1 are also
        // logged.
        if (syllable instanceof CharInfo) {
            return (CharInfo) syllable;
        } else if (syllable.getIndex() == 1) {
            FileLog.warning(TAG, "scp hanzi syllable but not a SingleCodePointSimpleHanziSyllable: " + syllable);
            return null;
        } else {
            return null;
        }
    }

    /**
     * @return a description of the word in the form traditional[simplified]/annotation
     */
    public static String describeWord(WordItem word) {
        // Traditional comes first, then simplified in brackets, then the annotation. A slash is
        // inserted only when the text so far ends in a letter or digit. For example, "中" with
        // annotation "zhong1" gives "中/zhong1", while "中[中]" is followed directly by the
        // annotation with no slash.
        HeadwordBuilder headword = HeadwordBuilder.create(asLexeme(word), ChinesePrefs.HanziType.TRAD_SIMP, null);
        CharSequence trad = headword.getTraditional();
        CharSequence simp = headword.getSimplified();
        CharSequence phonetic = headword.getAnnotation();
        StringBuilder sb = new StringBuilder();
        if (!TextHelper.isBlank(trad)) {
            sb.append(trad);
        }
        if (!TextHelper.isBlank(simp)) {
            sb.append('[').append(simp).append(']');
        }
        if (!TextHelper.isBlank(phonetic)) {
            if (sb.length() > 0 &&
                    Character.isLetterOrDigit(sb.charAt(sb.length() - 1))) {
                sb.append('/');
            }
            sb.append(phonetic);
        }
        return sb.toString();
    }

    /**
     * Shorthand for
     * {@link #compareWordsWith(Segment, Segment, boolean, boolean)}
     * comparing both traditional and simplified
     */
    public static Alignment compareWords(Segment base, Segment guest) {
        // Compares both forms, which is the common case.
        return compareWordsWith(base, guest, true, true);
    }

    /**
     * Compares the traditional and/or simplified forms of two syllables. A side that has a form
     * the other lacks is "covering"; if both cover each other the result is
     * {@link Alignment#MISALIGNED}, and differing forms give {@link Alignment#INCOMPATIBLE}.
     */
    public static Alignment compareSyllables(Variant a, Variant b,
                                             boolean compareTraditional, boolean compareSimplified) {
        // Traditional is checked before simplified, and any non-null forms that are not equal
        // return INCOMPATIBLE at once. For example, a syllable with only a traditional form
        // compared with one having only a simplified form gives MISALIGNED.
        boolean baseMore = false;
        boolean guestMore = false;
        if (compareTraditional) {
            Object x = a.getTraditional();
            Object y = b.getTraditional();
            if (x == null) {
                if (y != null) {
                    guestMore = true;
                }
            } else if (y == null) {
                baseMore = true;
            } else if (!x.equals(y)) {
                return Alignment.INCOMPATIBLE;
            }
        }
        if (compareSimplified) {
            Object x = a.getSimplified();
            Object y = b.getSimplified();
            if (x == null) {
                if (y != null) {
                    guestMore = true;
                }
            } else if (y == null) {
                baseMore = true;
            } else if (!x.equals(y)) {
                return Alignment.INCOMPATIBLE;
            }
        }
        if (baseMore) {
            return guestMore ? Alignment.MISALIGNED : Alignment.BASE_IS_COVERING;
        } else if (guestMore) {
            return Alignment.GUEST_IS_COVERING;
        } else {
            return Alignment.EQUAL;
        }
    }

    /**
     * Compares two segments syllable by syllable using
     * {@link #compareSyllables(Variant, Variant, boolean, boolean)}.
     */
    public static Alignment compareWordsWith(Segment base, Segment guest,
                                             boolean compareTraditional, boolean compareSimplified) {
        // Different lengths are INCOMPATIBLE. Per-syllable results are merged, so covering in
        // opposite directions on different syllables also gives MISALIGNED. For example,
        // BASE_IS_COVERING on syllable 0 and GUEST_IS_COVERING on syllable 1 give MISALIGNED.
        if (base.length() != guest.length()) {
            return Alignment.INCOMPATIBLE;
        }
        List<Variant> baseSyllables = collectSyllables(base);
        List<Variant> guestSyllables = collectSyllables(guest);
        boolean misaligned = false;
        boolean baseMore = false;
        boolean guestMore = false;
        for (int i = 0; i < baseSyllables.size(); i++) {
            Alignment alignment = compareSyllables(baseSyllables.get(i), guestSyllables.get(i),
                    compareTraditional, compareSimplified);
            switch (alignment) {
                case INCOMPATIBLE:
                    return alignment;
                case MISALIGNED:
                    misaligned = true;
                    break;
                case BASE_IS_COVERING:
                    baseMore = true;
                    break;
                case GUEST_IS_COVERING:
                    guestMore = true;
                    break;
                default:
                    break;
            }
        }
        if (misaligned) {
            return Alignment.MISALIGNED;
        }
        if (baseMore) {
            return guestMore ? Alignment.MISALIGNED : Alignment.BASE_IS_COVERING;
        } else if (guestMore) {
            return Alignment.GUEST_IS_COVERING;
        } else {
            return Alignment.EQUAL;
        }
    }

    /**
     * Like {@link #compareSyllables(Variant, Variant, boolean, boolean)} but also
     * compares the phonetic of the two syllables.
     */
    public static Alignment compareAnnotated(SingleSyllable base, SingleSyllable guest) {
        // The tone check runs before the MISALIGNED early return, so differing tones make the
        // result INCOMPATIBLE even when the variants were misaligned. For example, equal variants
        // with only the guest having a tone give GUEST_IS_COVERING.
        Alignment alignment = compareSyllables(base.getVariant(), guest.getVariant(), true, true);
        if (alignment == Alignment.INCOMPATIBLE) {
            return alignment;
        }
        boolean baseMore = (alignment == Alignment.BASE_IS_COVERING);
        boolean guestMore = (alignment == Alignment.GUEST_IS_COVERING);
        Syllable bp = base.getTone();
        Syllable gp = guest.getTone();
        if (bp == null) {
            if (gp != null) {
                guestMore = true;
            }
        } else if (gp == null) {
            baseMore = true;
        } else if (!bp.equals(gp)) {
            return Alignment.INCOMPATIBLE;
        }
        if (alignment == Alignment.MISALIGNED) {
            return alignment;
        }
        if (baseMore) {
            return guestMore ? Alignment.MISALIGNED : Alignment.BASE_IS_COVERING;
        } else if (guestMore) {
            return Alignment.GUEST_IS_COVERING;
        } else {
            return Alignment.EQUAL;
        }
    }

    /**
     * Null counts as empty, a compound never does, and wrappers are unwrapped recursively.
     */
    public static boolean isEmptyWord(WordItem word) {
        if (word == null) {
            return true;
        } else if (word instanceof Word) {
            return ((Word) word).isEmpty();
        } else if (word instanceof ZhWord) {
            return false;
        } else if (word instanceof WrappedWord) {
            return isEmptyWord(((WrappedWord) word).unwrap());
        } else {
            throw new IllegalStateException("word type unknown: " + word.getClass());
        }
    }

    /**
     * Like {@link #compareWords(Segment, Segment)} but also compares the phonetic of the words.
     */
    public static Alignment compareSimpleWords(Word base, Word guest) {
        // Same merge as compareAnnotated, but over the whole phonetic sequences of the two words.
        // Sequences that are both present but not equal give INCOMPATIBLE.
        Alignment alignment = compareWords(base, guest);
        if (alignment == Alignment.INCOMPATIBLE) {
            return alignment;
        }
        boolean baseMore = (alignment == Alignment.BASE_IS_COVERING);
        boolean guestMore = (alignment == Alignment.GUEST_IS_COVERING);
        SyllableSequence bp = base.getPhonetic();
        SyllableSequence gp = guest.getPhonetic();
        if (bp == null) {
            if (gp != null) {
                guestMore = true;
            }
        } else if (gp == null) {
            baseMore = true;
        } else if (!bp.equals(gp)) {
            return Alignment.INCOMPATIBLE;
        }
        if (alignment == Alignment.MISALIGNED) {
            return alignment;
        }
        if (baseMore) {
            return guestMore ? Alignment.MISALIGNED : Alignment.BASE_IS_COVERING;
        } else if (guestMore) {
            return Alignment.GUEST_IS_COVERING;
        } else {
            return Alignment.EQUAL;
        }
    }

    /**
     * Whether each syllable of the first segment covers the syllable at the same
     * index of the second segment.
     */
    public static boolean matchesSyllables(Segment guest, final Segment base
    ) {
        // The list holds base's variants, and each variant of guest must cover base's variant at
        // the same index. A guest variant past the end of base gives false. Base variants beyond
        // guest's length are never checked. The method returns what guest.visit returns.
        final List<Variant> guestItems = collectSyllables(base);
        return guest.visit(new VariantVisitor() {
            @Override
            public boolean onVariant(int index, Variant var) {
                if (index >= guestItems.size()) {
                    return false;
                }
                return var.covers(guestItems.get(index));
            }
        });
    }

    /**
     * Unlike filterSimple, a null filter throws here. If any member is rejected, the kept members
     * are combined, which gives null when none remain. Otherwise the original compound is
     * returned.
     */
    private static ZhMatcher filterCompound(ZhWord word, final WordFilter filter) {
        if (filter == null) {
            throw new NullPointerException("filter null");
        }
        final List<Word> list = new ArrayList<>();
        final AtomicBoolean matched = new AtomicBoolean(false);
        word.forEachWord(new ElementVisitor() {
            @Override
            public boolean visit(Word item) {
                if (filter.accept(item)) {
                    list.add(item);
                } else {
                    matched.set(true);
                }
                return true;
            }
        });
        return matched.get() ? combineLexemes(list) : word;
    }

    /**
     * @return a combination of the simple words, the single word itself if there is
     * only one, or {@code null} if there are none
     */
    public static ZhMatcher combineLexemes(final List<Word> items) {
        // Flags come from combinedFlags, phonetic is true if any item has it, and the language is
        // taken from the first item. For example, lengths 2 and 3 give a VariableWordSequence with
        // minimum 2 and maximum 3, while equal lengths give a FixedWordSequence.
        if (items.isEmpty()) {
            return null;
        } else if (items.size() == 1) {
            return items.get(0);
        }
        int minLength = items.get(0).length();
        int maxLength = items.get(0).length();
        boolean phonetic = items.get(0).hasPhonetic();
        int flags = combinedFlags(items);
        for (int i = 1; i < items.size(); i++) {
            Word item = items.get(i);
            phonetic |= item.hasPhonetic();
            minLength = Math.min(minLength, item.length());
            maxLength = Math.max(maxLength, item.length());
        }
        Language language = items.get(0).getContext();
        if (minLength == maxLength) {
            return new FixedWordSequence(items, minLength, flags, phonetic, language);
        } else {
            return new VariableWordSequence(items, minLength, maxLength, flags, phonetic,
                    language);
        }
    }

    /**
     * A single item must be a Segment and is rebuilt with the given phonetic. Several items go to
     * PhoneticHanziWord.of, and an empty list gives null.
     */
    public static ZhMatcher combineWords(List<?> items, SyllableSequence pinyin, Language language) {
        if (items.isEmpty()) {
            return null;
        } else if (items.size() == 1) {
            return rebuildWord((Segment) items.get(0), pinyin, language);
        }
        return PhoneticHanziWord.of(items, pinyin, language);
    }

    /**
     * Flags describing two strings: bit 1 if the first is present, bit 2 if the second is
     * present, bit 4 if both are present and differ.
     */
    public static int differenceFlags(CharSequence trad, CharSequence simp) {
        // Uses the same bit positions as isTraditionalSet, isSimplifiedSet and hasDistinctForms.
        // For example, ("中","中") gives 3, ("國","国") gives 7, and (null,"x") gives 2.
        int flags = 0
                | (trad != null ? 1 : 0)
                | (simp != null ? 2 : 0);

        if (trad != null && simp != null &&
                !trad.toString().equals(simp.toString())) {
            flags |= 1 << 2;
        }
        return flags;
    }

    /**
     * The length argument is a syllable count supplied by the caller, not the string length. A
     * blank key gives 0. For example, "中" with length 1 hashes to its code point 20013; longer
     * words use String.hashCode.
     */
    public static int keyHash(String hw, int length) {
        if (TextHelper.isBlank(hw)) {
            return 0;
        } else if (length == 1) {
            // a single syllable hashes to its code point
            return Character.codePointAt(hw, 0);
        } else {
            return hw.hashCode();
        }
    }

    /**
     * Null throws and an empty word hashes to 0. The traditional form is used when present,
     * otherwise the simplified form.
     */
    public static int simpleWordHash(Word word) {
        if (word == null) {
            throw new NullPointerException("simpleWord null");
        }
        if (word.isEmpty()) {
            return 0;
        }
        String hw = word.getTraditional();
        if (hw == null) {
            hw = word.getSimplified();
        }
        return keyHash(hw, word.length());
    }

    /**
     * The maximum number of characters in the simplified
     * or traditional version of this word
     */
    public static int maxKeyLength(Segment word) {
        // The traditional length counts only when isTraditionalOnly() is true, and the simplified
        // length only when isSimplifiedOnly() is true. With neither, the result is -1. Lengths are
        // in UTF-16 chars.
        int result = -1;
        if (word.isTraditionalOnly()) {
            result = word.getTraditional().length();
        }
        return word.isSimplifiedOnly() ? Math.max(word.getSimplified().length(), result) : result;
    }

    /**
     * Relation between two compared items. Covering means that side has a form or phonetic the
     * other lacks; MISALIGNED means each side has something the other lacks; INCOMPATIBLE means
     * both have a value and the values differ.
     */
    public enum Alignment {
        EQUAL,
        BASE_IS_COVERING,
        GUEST_IS_COVERING,
        MISALIGNED,
        INCOMPATIBLE;
    }
}
