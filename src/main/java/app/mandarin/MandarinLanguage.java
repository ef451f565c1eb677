package app.mandarin;

import app.core.ChineseLanguage;
import app.core.ChinesePrefs.HanziType;
import app.core.ChineseText;
import app.core.Dictionary;
import app.core.ToneColors;
import app.dict.words.CharInfo;
import app.dict.words.SingleSyllable;
import app.dict.words.Word;
import app.dict.words.WordOps;
import english.EnglishLanguage;
import app.phonetic.Phonetic;
import app.phonetic.PhoneticListBuilder;
import app.phonetic.PhoneticSource;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;
import app.phonetic.Pinyin;
import app.phonetic.Syllable;
import app.phonetic.Tonal;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mandarin language support: parsing pinyin into syllables, tone marks,
 * tone sandhi and sample search terms.
 */
public class MandarinLanguage extends Dictionary {

    /**
     * Each scheme holds five opaque ARGB colours, the same count as the 5 tones passed to the
     * super constructor; the fifth entry is the same grey in every scheme.
     */
    private enum ColorScheme implements ToneColors.ColorScheme {
        HANPING(0xFF42A5F5, 0xFF4CAF50, 0xFFF57C00, 0xFFD32F2F, 0xFF9E9E9E),
        DUMMITT(0xFFD32F2F, 0xFFF57C00, 0xFF4CAF50, 0xFF42A5F5, 0xFF9E9E9E),
        THOMAS(0xFF4CAF50, 0xFF42A5F5, 0xFFD32F2F, 0xFF444444, 0xFF9E9E9E),
        FISH(0xFFD32F2F, 0xFF4CAF50, 0xFF42A5F5, 0xFF9C27B0, 0xFF9E9E9E),
        UNIMELB(0xFF42A5F5, 0xFF4CAF50, 0xFF9C27B0, 0xFFD32F2F, 0xFF9E9E9E),
        SPECCY(0xFF42A5F5, 0xFFD32F2F, 0xFF9C27B0, 0xFF4CAF50, 0xFF9E9E9E);

        private final int[] colors;

        /**
         * The varargs array is kept as given and getColors() hands out that same array, so callers
         * must not modify it.
         */
        ColorScheme(final int... colors) {
            this.colors = colors;
        }

        @Override
        public int[] getColors() {
            return colors;
        }
    }

    private static final String LOG_TAG = "g";

    /**
     * SCRIPT_CODES and INTENT_EXTRAS are parallel: index 0 is traditional, 1 simplified, 2 pinyin.
     * Keep both in the same order.
     */
    public static final String[] SCRIPT_CODES = {"t", "s", "p"};

    public static final String[] INTENT_EXTRAS =
            {"com.brisavik.intent.extra.TRADITIONAL",
                    "com.brisavik.intent.extra.SIMPLIFIED",
                    "com.brisavik.intent.extra.PINYIN",};

    /**
     * Set once by getInstance(); the constructor is private, so there is no other way to create
     * one.
     */
    private static volatile MandarinLanguage instance = null;

    /**
     * The {@link PhoneticSource} used for parsing phonetic syllables.
     */
    private final PhoneticSource phoneticSource = new PhoneticSource() {
        @Override
        public Language getLanguage() {
            return Language.CMN;
        }

        @Override
        public Phonetic parse(String syllable) {
            return parsePhonetic(syllable);
        }
    };

    private MandarinLanguage(ToneData toneData) {
        super(Language.CMN, PinyinSystem.ALL_SYSTEMS, 5,
                ColorScheme.values(), toneData);
    }

    /**
     * Like {@link #flushSyllable}, but when the found syllable is shorter
     * than the buffered letters, the remaining letters are put back into the
     * buffer for the next syllable.
     */
    private boolean flushNumberedSyllable(
            StringBuilder syllBuff, AtomicInteger tone,
            AtomicReference<Boolean> isExternalBoundary, char lastChar, PhoneticListBuilder listBuilder) {
        // A blank buffer flushes nothing and leaves the pending tone and boundary state untouched.
        if (TextHelper.isBlank(syllBuff)) {
            return false;
        }
        final String syll = syllBuff.toString();
        int tonenum = tone.get();
        if (tonenum <= 0) {
            // No tone given: treat as neutral
            tonenum = 5;
        }
        syllBuff.setLength(0);
        tone.set(0);
        boolean isSyllableBoundary = isSyllableBoundary(lastChar);
        // The lookup key is the letters plus the tone digit; for example, buffer "ma" with tone 3
        // looks up "ma3".
        Syllable phonetic = findSyllable(syll + String.valueOf(tonenum));
        if (phonetic == null) {
            if (tone.get() != 0 || syll.length() != 1) {
                throw new IllegalStateException("Unexpected phonetic syllable: " + syll + " tone: " + tone.get());
            }
            // An unknown syllable longer than one letter throws above. Only a lone letter is kept
            // as non-standard pinyin.
            phonetic = Pinyin.parse(syll, Language.CMN);
            AppLog.info(LOG_TAG, "allowing non-standard pinyin: " + syll);
        } else {
            // The raw form includes the tone digit, so syllLen - 1 is its letter count. For
            // example, a match with raw length 3 against four buffered letters re-buffers the
            // letters from index 2 on.
            int syllLen = phonetic.getRaw().length();
            if (syllLen - 1 < syll.length()) {
                // The syllable is shorter than the buffered letters: put
                // the remaining letters back for the next syllable
                syllBuff.append(syll.substring(syllLen - 1));
                if (tonenum != phonetic.getNumber()) {
                    // Carry the tone over to the next syllable
                    tone.set(tonenum);
                }
                // The next syllable starts on a boundary if the letter
                // before it is not a letter
                isSyllableBoundary = !Character.isLetter(syll.charAt(syllLen - 2));
            }
        }
        // The syllable is added with the boundary flag left by the previous flush. Only then is
        // the flag replaced for the next syllable, so this order must stay.
        listBuilder.addSyllable(phonetic, isExternalBoundary.get());
        isExternalBoundary.set(isSyllableBoundary);
        return true;
    }

    /**
     * Writes the contents of the given buffer as a syllable if it's not blank.
     *
     * @param syllBuff           the current buffer of characters for the syllable
     * @param tone               the tone to add with the syllable, if any
     * @param isExternalBoundary whether the syllable being flushed follows a
     *                           boundary; updated for the next syllable
     * @param lastChar           the character that caused the flush
     * @return <tt>true</tt> if a phonetic was flushed, <tt>false</tt> otherwise
     */
    private boolean flushSyllable(
            StringBuilder syllBuff, AtomicInteger tone, AtomicReference<Boolean> isExternalBoundary, char lastChar, PhoneticListBuilder listBuilder) {
        if (TextHelper.isBlank(syllBuff)) {
            return false;
        }
        final String syll = syllBuff.toString();
        int tonenum = tone.get();
        if (tonenum <= 0) {
            // No tone given: treat as neutral
            tonenum = 5;
        }
        // Unlike flushNumberedSyllable, the whole buffer must match one syllable. An unknown
        // buffer throws unless it is a single letter with no tone.
        Syllable syllable = findSyllable(syll + String.valueOf(tonenum));
        if (syllable == null) {
            if (tone.get() != 0 || syll.length() != 1) {
                throw new IllegalStateException("Unexpected phonetic syllable: " + syll + " tone: " + tone.get());
            }
            syllable = Pinyin.parse(syll, Language.CMN);
            AppLog.info(LOG_TAG, "allowing non-standard pinyin: " + syll);
        }
        // Added before the boundary flag is updated, so the flag describes the gap before this
        // syllable rather than after it.
        listBuilder.addSyllable(syllable, isExternalBoundary.get());
        syllBuff.setLength(0);
        tone.set(0);

        isExternalBoundary.set(isSyllableBoundary(lastChar));
        return true;
    }

    /**
     * Returns the numbered pinyin of the left syllable with its tone sandhi
     * applied, or null if no tone sandhi applies.
     */
    public static String evriRoPinyin(
            SingleSyllable leftSyllable, SingleSyllable rightSyllable) {
        int newTone = sandhiTone(leftSyllable, rightSyllable);
        if (newTone <= 0) {
            return null;
        }
        // The new tone digit is appended to the raw rendering; for example, raw "ni" with sandhi
        // tone 2 gives "ni2".
        return leftSyllable.getTone().renderRaw(PinyinSystem.PINYIN_NUMBERED) + newTone;
    }

    /**
     * A tone outside 1–5 comes back with the digit appended, so ("ma", 7) gives "ma7"; tone 5
     * returns the syllable unmarked.
     */
    public static String toMarkedPinyin(String syll, int tone) {
        String markedSyll = applyToneMark(syll, tone);
        if (markedSyll.indexOf('v') >= 0) {
            // Any remaining 'v' vowels should be a 'ü' character.
            markedSyll = markedSyll.replace('v', 'ü');
        }
        return markedSyll;
    }

    /**
     * One Matcher is shared by all threads. Every use must reset it inside
     * synchronized(VOWEL_MATCHER), or concurrent calls would corrupt each other's state.
     */
    private static final Matcher VOWEL_MATCHER = Pattern.compile("[aeiouüv]+").matcher("");

    /**
     * Adds the tone mark to the vowel that carries it.
     */
    private static String applyToneMark(
            String pinyinSyllable, int pinyinNum) {

        if (pinyinNum < 1 || pinyinNum > 5 || pinyinSyllable.length() < 1) {
            // Bad syllable or tone
            return pinyinSyllable + pinyinNum;
        }

        if (pinyinNum == 5) {
            // Neutral tones get no mark
            return pinyinSyllable;
        }
        // Only the first run of consecutive vowels is considered when choosing the marked letter.
        char c;
        synchronized (VOWEL_MATCHER) {
            VOWEL_MATCHER.reset(pinyinSyllable);
            // Syllables such as "m" have no vowel, so the first letter takes the mark.
            if (!VOWEL_MATCHER.find()) {
                // No vowel
                c = pinyinSyllable.charAt(0);
            } else {
                String vowelMatch = VOWEL_MATCHER.group();
                // Examples: "hao" has the run "ao" and marks 'a'; "gui" has "ui" and marks the
                // second vowel 'i'; "liu" marks 'u'.
                if (vowelMatch.length() == 1) {
                    c = vowelMatch.charAt(0);
                } else {
                    // The mark goes on 'a', else 'e', else the 'o' of "ou",
                    // else the second vowel
                    if (vowelMatch.indexOf('a') >= 0) {
                        c = 'a';
                    } else if (vowelMatch.indexOf('e') >= 0) {
                        c = 'e';
                    } else if (vowelMatch.contains("ou")) {
                        c = 'o';
                    } else {
                        c = vowelMatch.charAt(1);
                    }
                }
            }
        }
        char markedC = Dictionary.applyTone(c, pinyinNum);
        return pinyinSyllable.replace(c, markedC);
    }

    /**
     * Returns the singleton instance of the {@link MandarinLanguage} class.
     *
     * @return the singleton instance of the {@link MandarinLanguage} class.
     */
    public static MandarinLanguage getInstance() {
        // ToneData is built only once. The outer check skips the lock on every call after the
        // first.
        if (instance == null) {
            synchronized (MandarinLanguage.class) {
                if (instance == null) {
                    long startTime = SystemClock.uptimeMillis();
                    ToneData toneData = new ToneData();
                    instance = new MandarinLanguage(toneData);
                    AppLog.info(LOG_TAG, "cmnlang init took: " + (SystemClock.uptimeMillis() - startTime) + "ms");
                }
            }
        }
        return instance;
    }

    /**
     * Returns the tone of the first syllable after tone sandhi, or -1 if no
     * tone sandhi applies.
     */
    public static int sandhiTone(
            SingleSyllable wordA,
            SingleSyllable wordB) {

        // A null syllable, a missing or non-numbered tone, or a left syllable that is not a single
        // character all mean no sandhi (-1).
        if (wordA == null || wordB == null) {
            return -1;
        }

        Tonal toneA = wordA.getTone();
        if (toneA == null || !toneA.isNumbered()) {
            return -1;
        }

        CharInfo charEntryA = WordOps.asCodePointSyllable(wordA.getVariant());
        if (charEntryA == null) {
            return -1;
        }

        int currTone = toneA.getNumber();

        Tonal toneB = wordB.getTone();
        if (toneB == null || !toneB.isNumbered()) {
            return -1;
        }
        int nextTone = toneB.getNumber();

        // Flag two selects the flagged code point of the character; otherwise the default one is
        // used.
        int codePoint = WordOps.hasSimplified(wordA) ? charEntryA
                .getSimplifiedCodePoint() : charEntryA.getTraditionalCodePoint();
        // Code points are decimal: 19968 is U+4E00, logged as 一, and 19981 is U+4E0D, logged as 不.
        switch (codePoint) {
            case 19968:
                // 一 Rules
                if (currTone == 1) {
                    AppLog.info(LOG_TAG, "Applying 一 tone sandhi");
                    // With tone 1, 一 becomes tone 2 before tone 4, and tone 4 before any other
                    // numbered tone, including neutral 5.
                    if (nextTone == 4) {
                        // Tone in this context becomes 2
                        return 2;
                    }
                    // Tone in this context becomes 4
                    return 4;
                }
                // 一 not in tone 1, and 不 not followed by two fourth tones, fall through to the
                // third-tone rule below.
                break;
            case 19981:
                if (currTone == 4 && nextTone == 4) {
                    AppLog.info(LOG_TAG, "Applying 不 tone sandhi");
                    // Tone in this context becomes 2
                    return 2;
                }
                break;
        }
        // This rule applies to any character, e.g. tones 3 + 3 give 2 for the first syllable.
        if (currTone == 3 && nextTone == 3) {
            AppLog.info(LOG_TAG, "Applying 'two 3rd tones' tone sandhi");
            // Tone in this context becomes 2
            return 2;
        }
        return -1;
    }

    @Override
    public Word newEntry() {
        // The numbered pinyin has five syllables, one for each of the five characters in both the
        // traditional and simplified strings.
        return createEntry(
                "\u4E09\u570B\u6F14\u7FA9\u7684",
                "\u4E09\u56FD\u6F14\u4E49\u7684",
                "san1 guo2 yan3 yi4 de5");
    }

    /**
     * Returns <tt>true</tt> if the given syllable is the neutral tone "r5"
     * syllable.
     *
     * @return <tt>true</tt> if the given syllable is the neutral tone "r5"
     * syllable.
     */
    public static boolean isNeutralSyllable(Syllable syllable) {
        // Any syllable not created as a MandarinSyllable is never neutral here.
        if (!(syllable instanceof MandarinSyllable)) {
            return false;
        }
        return ((MandarinSyllable) syllable).isNeutralTone();
    }

    @Override
    public PhoneticType parseSyllable(String phsys) {
        final PhoneticType sys;
        // A null name gives null. Besides the three short names, the name must match a
        // PinyinSystem constant; otherwise the error is logged and null returned.
        if (phsys == null) {
            sys = null;
        } else {
            if (PhoneticType.NONE.name().equals(phsys)) {
                sys = PhoneticType.NONE;
            } else if ("PINYIN".equals(phsys)) {
                sys = PinyinSystem.PINYIN_MARKED;
            } else if ("PIN1YIN1".equals(phsys)) {
                sys = PinyinSystem.PINYIN_NUMBERED;
            } else if ("ZHUYIN".equals(phsys)) {
                sys = PinyinSystem.ZHUYIN_MARKED;
            } else {
                try {
                    sys = PinyinSystem.valueOf(phsys);
                } catch (Exception e) {
                    AppLog.error(LOG_TAG, "Unable to parse name: " + phsys);
                    return null;
                }
            }
        }
        return sys;
    }

    /**
     * Excluded characters end the syllable and are kept as their own non-standard entries. Space
     * characters only end the syllable.
     */
    private static final String EXCLUDED_CHARS = ",.?!…";

    private static final String SPACE_CHARS = " -'‘’“”*()";

    /**
     * Returns <tt>true</tt> if the given char is a syllable separator.
     */
    private static boolean isSyllableBoundary(char c) {
        // The straight apostrophe ends a syllable without counting as a boundary. In "xi'an", "an"
        // is added with the external-boundary flag false.
        return !Character.isLetter(c) && c != '\'';
    }

    public static String normalizePinyin(String pinyin) {
        return PhoneticUtils.normalizePinyin(pinyin, 5);
    }

    /**
     * Parses the given tonemarked or numbered pinyin into syllables, adding
     * them to the given builder.
     */
    public void convertToPhonetics(String tonemarkedPinyin, PhoneticListBuilder listBuilder) {
        // A single character goes to getPhoneticForChar(), so a lone 'a', 'e', 'o' or 'r' keeps
        // its tone.
        if (tonemarkedPinyin.length() == 1) {
            // A single character: return immediately
            listBuilder.add(getPhoneticForChar(tonemarkedPinyin
                    .charAt(0)));
            return;
        }
        // Put an apostrophe before erhua "er" where it starts a syllable
        Matcher matcher = ERHUA_PATTERN.matcher(tonemarkedPinyin);
        // When a match skips appendReplacement, it is not dropped. The next appendReplacement or
        // appendTail copies it unchanged.
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {

            // The text up to the 'e' doesn't end with a known syllable of
            // two or more letters
            if (!endsWithSyllable(tonemarkedPinyin, matcher.start() + 1, 2)) {
                matcher.appendReplacement(sb, "'$1");
                continue;
            }

            // A syllable of two or more letters starts after the 'e'
            if (startsSyllableAt(tonemarkedPinyin, matcher.start() + 1, 2)) {
                continue;
            }

            // The text before the 'e' doesn't end with a known syllable
            if (!endsWithSyllable(tonemarkedPinyin, matcher.start(), 1)) {
                continue;
            }

            matcher.appendReplacement(sb, "'$1");
        }
        matcher.appendTail(sb);
        String tonemarkedPinyinRedux = sb.toString();

        if (tonemarkedPinyinRedux.equals(tonemarkedPinyin)) {
            tonemarkedPinyinRedux = tonemarkedPinyin;
        }

        StringBuilder syll = new StringBuilder();

        AtomicInteger tone = new AtomicInteger(0);
        // These holders let the flush helpers update tone and boundary state for this loop. The
        // first syllable always starts on a boundary.
        AtomicReference<Boolean> isExternalBoundary = new AtomicReference<Boolean>(
                true);
        for (int currIndex = 0; currIndex < tonemarkedPinyinRedux.length(); currIndex++) {
            char currChar = tonemarkedPinyinRedux.charAt(currIndex);

            // Punctuation and spacing are tested before tone marks and letters, so they always end
            // the current syllable first.
            if (EXCLUDED_CHARS.indexOf(currChar) >= 0) {
                flushSyllable(syll, tone, isExternalBoundary, currChar, listBuilder);
                listBuilder.addNonStandard(String.valueOf(currChar));
                continue;
            }

            if (SPACE_CHARS.indexOf(currChar) >= 0) {
                flushSyllable(syll, tone, isExternalBoundary, currChar, listBuilder);
                continue;
            }

            // A standalone tone-mark character sets the pending tone without adding a letter.
            int toneNum = ToneMarkUtil.toneOf(currChar);
            if (toneNum > 0) {
                tone.set(toneNum);
                continue;
            }
            Pair<Character, Integer> charPair = Pinyin
                    .toneInfo(currChar);

            final char baseChar;
            int toneVal = 0;
            if (charPair == null) {
                // Unmarked ü is buffered as 'v', the spelling the syllable trie is searched with
                // (see startsSyllableAt).
                baseChar = currChar == 'ü' ? 'v' : currChar;
            } else {
                baseChar = charPair.first;
                toneVal = charPair.second;
            }

            // An uppercase letter always starts a new syllable. It is lowercased only when a
            // lowercase letter or, for 'A', a '!' follows; in all-caps text it stays uppercase.
            if (Character.isUpperCase(currChar)) {
                flushSyllable(syll, tone, isExternalBoundary, currChar, listBuilder);
                if (toneVal > 0) {
                    syll.append(baseChar);
                    tone.set(toneVal);
                } else if (currIndex + 1 < tonemarkedPinyinRedux.length()) {
                    char nextChar = tonemarkedPinyinRedux
                            .charAt(currIndex + 1);
                    if (Character.isLetter(nextChar) && Character.isLowerCase(nextChar)) {
                        syll.append(Character.toLowerCase(currChar));
                    } else if (currChar == 'A' && nextChar == '!') {
                        syll.append(Character.toLowerCase(currChar));
                    } else {
                        syll.append(currChar);
                    }
                } else {
                    syll.append(currChar);
                }
                continue;
            }
            if (!Character.isLetter(currChar)) {
                AppLog.warning(LOG_TAG,
                        "Unexpected char (" + currChar + ") in tonemarked pinyin: "
                                + tonemarkedPinyinRedux);
                flushSyllable(syll, tone, isExternalBoundary, currChar, listBuilder);
                continue;
            }

            // i, u and ü never start a new syllable here. A mark on them only sets the pending
            // tone.
            if ("iuv".indexOf(baseChar) >= 0) {
                if (toneVal > 0) {
                    tone.set(toneVal);
                }
                syll.append(baseChar);
                continue;
            }
            // A second marked a/e/o while a tone is pending means a new syllable has begun.
            // flushNumberedSyllable can return surplus letters to the buffer.
            if ("aeo".indexOf(baseChar) >= 0) {
                if (toneVal > 0) {
                    if (tone.get() > 0) {
                        flushNumberedSyllable(syll, tone, isExternalBoundary,
                                currChar, listBuilder);
                    }
                    tone.set(toneVal);
                }
                syll.append(baseChar);
                continue;
            }
            if (currChar == 'r') {
                // After a lone 'e', only flush if a vowel follows the 'r'
                if (syll.length() == 1 && syll.charAt(0) == 'e') {
                    if (currIndex + 1 < tonemarkedPinyinRedux.length()
                            && "aeiouv"
                            .indexOf(Pinyin
                                    .toBaseVowel(tonemarkedPinyinRedux
                                            .charAt(currIndex + 1))) >= 0) {
                        flushSyllable(syll, tone, isExternalBoundary, currChar, listBuilder);
                    }
                } else {
                    // Outside a lone "e" buffer, 'r' always flushes what came before and begins
                    // the next syllable.
                    flushSyllable(syll, tone, isExternalBoundary, currChar, listBuilder);
                }
                syll.append(currChar);
                continue;
            }
            // A consonant that could extend the buffered syllable is split off only when a
            // syllable can start at it. With no tone pending, the following character must also be
            // a vowel; for example, unmarked "fanan" flushes "fa" before the first 'n'.
            if (syll.length() > 0 && isSyllable(syll.toString())) {
                // The buffer already holds a syllable
                if (hasPrefix(syll.toString() + currChar)) {
                    // Adding this character could still extend the syllable,
                    // but it may also start the next one
                    if (hasVowelAhead(tonemarkedPinyinRedux, currIndex)) {
                        if (tone.get() > 0) {
                            flushSyllable(syll, tone, isExternalBoundary, currChar, listBuilder);
                        } else {
                            if (currIndex + 1 < tonemarkedPinyinRedux.length()
                                    && "aeiouv".indexOf(Pinyin.toBaseVowel(
                                    tonemarkedPinyinRedux.charAt(currIndex + 1))) >= 0) {
                                flushSyllable(syll, tone, isExternalBoundary, currChar, listBuilder);
                            }
                        }
                    }
                } else {
                    // The buffered syllable can't take this character, so
                    // flush it
                    flushSyllable(syll, tone, isExternalBoundary, currChar, listBuilder);
                }
            }
            syll.append(currChar);
            if (toneVal > 0) {
                AppLog.warning(LOG_TAG, "letter has tone: " + currChar);
            }
        }
        // A final flush emits trailing letters. '\0' is not a letter, so the boundary flag ends up
        // true.
        flushSyllable(syll, tone, isExternalBoundary, '\0', listBuilder);
    }

    public PinyinText createTokenizer(String pinyin) {
        if (pinyin == null) {
            return null;
        }
        return new PinyinText(pinyin, phoneticSource);
    }

    /**
     * Returns <tt>true</tt> if the text before the given index ends with a
     * known syllable.
     */
    public boolean endsWithSyllable(String dictLine, int endIndex, int degreesFromEnd) {
        // An index of 0 or less has no text before it.
        if (endIndex <= 0) {
            return false;
        }
        // Only the last (marked suffix length + 1) characters before endIndex are checked, clamped
        // at the start of the string.
        String prefix = dictLine
                .substring(
                        Math.max(0, endIndex
                                - (PinyinSystem.PINYIN_MARKED.getSuffix().length() + 1)),
                        endIndex);
        return endsWithKnownSyllable(prefix, degreesFromEnd);
    }

    /**
     * Returns <tt>true</tt> if the given string, without tone marks, ends with
     * a known syllable of at least the given length.
     */
    public boolean endsWithKnownSyllable(String str, int degreesFromEnd) {
        // Locale.US keeps case mapping independent of the device locale, e.g. Turkish dotted and
        // dotless i.
        str = Pinyin.stripToneMarks(str).toLowerCase(Locale.US);
        // This is a linear scan over every known syllable. Any syllable at least degreesFromEnd
        // long that ends the text counts.
        for (String syllable : index.getSyllableMap().keySet()) {
            if (syllable.length() < degreesFromEnd) {
                continue;
            }
            if (str.endsWith(syllable)) {
                return true;
            }
        }
        return false;
    }

    public Pair getPairForPinyin(String pinyin) {
        return splitVariants(normalizePinyin(pinyin), index.getTrie());
    }

    @Override
    public ToneData createIndex() {
        return (ToneData) index;
    }

    /**
     * Returns a {@link MandarinSyllable} for a lone 'a', 'e', 'o' or 'r',
     * with or without a tone mark. Otherwise it will call
     * {@link Pinyin#parse(String, Language)}.
     */
    public Syllable getPhoneticForChar(char ch) {
        Pair<Character, Integer> toneInfo = Pinyin
                .toneInfo(ch);
        if (toneInfo == null) {
            // Only a, e, o and r have standalone syllables looked up here, as neutral tone 5 when
            // unmarked. Anything else, or a failed lookup, is passed to Pinyin.parse().
            if (ch == 'a' || ch == 'e' || ch == 'o' || ch == 'r') {
                MandarinSyllable phon = (MandarinSyllable) getInstance().getSyllable(
                        String.valueOf(ch),
                        5);
                if (phon != null) {
                    return phon;
                } else {
                    AppLog.warning(LOG_TAG,
                            "Unable to create standard phonetic for: " + ch);
                }
            }
        } else if (toneInfo.first == 'a' || toneInfo.first == 'e'
                || toneInfo.first == 'o' || toneInfo.first == 'r') {
            MandarinSyllable p = (MandarinSyllable) getSyllable(String.valueOf(toneInfo.first),
                    toneInfo.second);
            if (p != null) {
                return p;
            } else {
                AppLog.warning(LOG_TAG,
                        "Unable to create standard phonetic for: " + ch);
            }
        }
        return Pinyin.parse(String.valueOf(ch), language);
    }

    /**
     * Two comma-separated single-letter numbered syllables.
     */
    private static final Pattern EE_TONE_PATTERN =
            Pattern.compile("(?:^|(?<=,))([a-z])[0-5]\\,([a-z])[0-5]",
                    Pattern.CASE_INSENSITIVE);

    @Override
    protected boolean isExcluded(String pinyin) {
        Matcher m = EE_TONE_PATTERN.matcher(pinyin);
        int startIndex = 0;
        // Restarting at group 2 lets the second syllable of one pair be the first of the next, so
        // overlapping pairs are each checked. Any pair that is not e + e excludes the pinyin.
        while (m.find(startIndex)) {
            if ('e' != m.group(1).charAt(0) || 'e' != m.group(2).charAt(0)) {
                return true;
            }
            startIndex = m.start(2);
        }
        return false;
    }

    public boolean hasVowelAhead(CharSequence str, int currIndex) {
        return startsSyllableAt(str, currIndex, 1);
    }

    /**
     * Returns <tt>true</tt> if a known syllable of at least the given length
     * starts at the given index, ignoring tone numbers.
     */
    public boolean startsSyllableAt(
            CharSequence str, int startIndex, int minSyllableSize) {
        // In the trie, a null key marks the end of a complete syllable. Tone marks are skipped,
        // and vowels are reduced to base form with ü as 'v'.
        AbstractMap node = index.getTrie();
        int matchedSyllIndex = 0;
        for (int c = startIndex; c < str.length(); c++) {
            char x = str.charAt(c);
            x = Character.toLowerCase(x);
            if (ToneMarkUtil.toneOf(x) > 0) {
                continue;
            }
            x = Pinyin.toBaseVowel(x);
            if (x == 'ü') {
                x = 'v';
            }
            node = (Dictionary.TrieNode) node
                    .get(Character.valueOf(x));
            if (node == null) {
                return false;
            }
            matchedSyllIndex++;
            // Returns at the first complete syllable of the required length. With minSyllableSize
            // 2 on "an", the lone 'a' is too short, but "an" succeeds.
            if (node.containsKey(null)
                    && matchedSyllIndex >= minSyllableSize) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches "er" whose 'e' is plain, precomposed with a tone mark, or followed by a combining
     * tone mark. A space, apostrophe or comma before it prevents the match.
     */
    private static final Pattern ERHUA_PATTERN = Pattern
            .compile("(?<![ ',])((?:[eēéěè]|e[\u0300\u0340\u0301\u0304\u030C])r)");

    @Override
    public HanziType createSettings(Context context) {
        // Phones in a traditional-character region default to traditional; all others default to
        // simplified.
        if (ChineseText.isTraditionalRegionPhone(context)) {
            return HanziType.TRAD;
        }
        return HanziType.SIMP;
    }

    @Override
    public Map createMapping(HanziType settings, PhoneticType phoneticType) {
        ChineseLanguage cmnScheme = ChineseLanguage.getInstance(language);
        PinyinLanguage pyScheme = PinyinLanguage.getInstance();
        EnglishLanguage enScheme = EnglishLanguage.getInstance();
        final Map map;
        // LinkedHashMap keeps insertion order, so the sample terms come out in the order they are
        // put here. Hanzi samples switch between traditional and simplified forms with the
        // settings.
        map = new LinkedHashMap();
        map.put("hello", enScheme);
        map.put("\u670B\u53CB", cmnScheme);
        map.put("pengyou", pyScheme);
        map.put(
                settings.isTraditional() ? "\u4E2D\u570B"
                        : "\u4E2D\u56FD", cmnScheme);
        map.put("friend", enScheme);
        map.put(
                settings.isTraditional() ? "\u8B1D\u8B1D\u60A8\u4E0B\u8F09\u6211\u5011\u7684\u8EDF\u4EF6"
                        : "\u8C22\u8C22\u60A8\u4E0B\u8F7D\u6211\u4EEC\u7684\u8F6F\u4EF6", cmnScheme);
        map.put(settings.isTraditional() ? "\u666e\u901a\u8a71"
                : "\u666E\u901A\u8BDD", cmnScheme);
        map.put(
                settings.isTraditional() ? "\u670D\u52D9\u54E1"
                        : "\u670D\u52A1\u5458", cmnScheme);
        map.put(
                settings.isTraditional() ? "\u7D50\u5E33"
                        : "\u7ED3\u5E10", cmnScheme);

        map.put(
                settings.isTraditional() ?
                        "\u6625\u7bc0"
                        : "\u6625\u8282", cmnScheme);
        map.put(
                settings.isTraditional() ?
                        "\u65b0\u5e74\u5feb\u6a02"
                        : "\u65B0\u5E74\u5FEB\u4E50", cmnScheme);
        map.put(
                settings.isTraditional() ?
                        "\u9ebb\u5a46\u8c46\u8150"
                        : "\u9EBB\u5A46\u8C46\u8150", cmnScheme);
        return map;
    }
}
