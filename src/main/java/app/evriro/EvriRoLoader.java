/*
 * Walks the Mandarin core vocabulary, corrects or drops a few listed phonetics, and keeps only
 * entries with exactly two tone digits. Each kept entry is classified into an EvriRoRule and filed
 * in a sorted map keyed by its two-digit tone code, then by rule in insertion order, then by
 * space-free phonetic in sorted order, mapping to the tag mask. When the rule supplies a corrected
 * code, the same entry is filed under that code as well. The vocabulary manager comes from the
 * app's vocab loader, with a standalone CoreVocab instance as the fallback.
 */
package app.evriro;

import android.content.Context;
import android.os.SystemClock;

import app.core.AppBase;
import app.mandarin.CoreVocabManager;
import app.tags.CoreVocab;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Language;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the tone pairs and tone sandhi rule data from the vocabulary included
 * with the dictionary and builds a hierarchical map representing these various
 * tone pair scenarios.
 */
public abstract class EvriRoLoader {

    /**
     * How we refer to this class in the debug logs
     */
    private static final String TAG = EvriRoLoader.class.getSimpleName();

    /**
     * Loads the tone pair map from the vocabulary included with the installed dictionary.
     *
     * @param context context
     * @return nested maps of the form: (code => rule => phonetic => tagMask)
     */
    public static TreeMap loadTonePairs(Context context) {
        // Start time is used only for the duration in the final debug log.
        final long t1 = SystemClock.uptimeMillis();
        AppLog.debug(TAG, "Reading tone pairs...");

        // phonetics to correct, or to exclude when mapped to null
        final Map replacements = new HashMap();
        replacements.put("hou4 mian4", "hou4 mian5");
        replacements.put("cai4 dan1", null);
        replacements.put("na3 r5", null);
        replacements.put("zhong1 xin1", null);
        replacements.put("fu4 qin1", "fu4 qin5");
        replacements.put("yuan4 yi5", "yuan4 yi4");

        AppBase app = AppBase.getInstance();
        final CoreVocabManager coreVocabManager = (CoreVocabManager) app.getVocabLoader().getManagerFor(Language.CMN);
        final CoreVocabManager coreVocabManager2;
        // Falls back to a standalone instance when the loader has no Mandarin manager; if that
        // also yields null, loading fails with IllegalStateException.
        if (coreVocabManager == null) {
            AppLog.info(TAG, "coreVocabManager null so attempting to use standalone instance...");
            coreVocabManager2 = (CoreVocabManager) CoreVocab.getInstance(app.getCoreVocab(), context);
            if (coreVocabManager2 == null)
                throw new IllegalStateException("failed to get core vocab manager");
        } else
            coreVocabManager2 = coreVocabManager;
        // An AtomicInteger is used because the anonymous visitor cannot reassign a local int; it
        // counts each kept entry once, even when the entry is filed under two codes.
        final AtomicInteger count = new AtomicInteger();
        final TreeMap ret = new TreeMap();
        coreVocabManager2.walkVocab(5, new CoreVocabManager.VocabVisitor() {

            @Override
            public boolean onVocab(String word, String definition, String phonetic,
                                   int tagMask) {
                // containsKey is checked instead of get, because a null value marks an exclusion
                // rather than a missing key.
                if (replacements.containsKey(phonetic)) {
                    String replacedPhonetic = (String) replacements.get(phonetic);
                    if (replacedPhonetic == null) {
                        AppLog.debug(TAG, "excluding phonetic: " + phonetic);
                        // Excluded phonetics return true and are not counted.
                        return true;
                    }

                    AppLog.debug(TAG, "correcting phonetic from: " + phonetic + " to: " + replacedPhonetic);
                    phonetic = replacedPhonetic;
                }
                final String phonetic2 = phonetic.replaceAll(" ", "");
                // For example, "hou4 mian5" becomes "hou4mian5", and stripping every non-digit
                // leaves the code "45".
                final String code = phonetic2.replaceAll("\\D", "");
                // Entries with one tone digit or with three or more, such as a three-syllable
                // word, fail here; unlike exclusions, this path returns false.
                if (code.length() != 2) {
                    AppLog.warning(TAG, "Unexpected line format: " + phonetic2);
                    return false;
                }
                count.incrementAndGet();

                // classify the tone pair
                EvriRoRule evriRoRule = EvriRoLoader.classifyTone(word, phonetic2);
                EvriRoLoader.addPair(code, evriRoRule, phonetic2, tagMask, ret);

                // add corrected codes for tone sandhi pairs too
                String correctedCode = evriRoRule.getCorrectedCode(code);
                if (correctedCode != null)
                    EvriRoLoader.addPair(correctedCode, evriRoRule, phonetic2, tagMask, ret);

                return true;
            }

            @Override
            public boolean onTagStart(int tagMask) {
                return true;
            }

            @Override
            public boolean onTagEnd(int tagMask) {
                return true;
            }
        });

        AppLog.debug(TAG, "...finished reading tone pairs: " + count.get() + " (took: " +
                (SystemClock.uptimeMillis() - t1) + "ms)");

        return ret;
    }

    /**
     * Looks only at the first character of the word and the digits of the phonetic; the 不 and 一
     * checks come first, so a word starting with either is never classed as TWO_THIRD_TONES.
     */
    private static EvriRoRule classifyTone(String word, String phonetic) {
        // make modifications based on specific contexts
        if (word.startsWith("不")) {
            if (phonetic.endsWith("4"))
                return EvriRoRule.BU4_PLUS_4TH_TONE;
            return EvriRoRule.DEFAULT;
        } else if (word.startsWith("一")) {
            if (phonetic.endsWith("4"))
                return EvriRoRule.YI1_PLUS_4TH_TONE;
            else if (phonetic.endsWith("5")) {
                // followed by neutral tone
                return EvriRoRule.DEFAULT;
            } else
                return EvriRoRule.YI1_PLUS_OTHER_TONE;
        }

        // ends in tone 3 and an earlier syllable also has tone 3
        if (phonetic.endsWith("3")) {
            // If the first '3' sits before the final character, an earlier syllable has tone 3:
            // "ni3hao3" has its first '3' at index 2, below 6, so it is classed as
            // TWO_THIRD_TONES; "ma1hu3" has it at index 5, which equals 5, so it stays DEFAULT.
            final int indexOfFirstThird = phonetic.indexOf('3');
            if (indexOfFirstThird < phonetic.length() - 1)
                return EvriRoRule.TWO_THIRD_TONES;
        }

        return EvriRoRule.DEFAULT;
    }

    /**
     * Creates missing map levels as needed; if the same phonetic arrives again under the same code
     * and rule, the first tag mask is kept.
     */
    @SuppressWarnings("unchecked")
    private static void addPair(String code, EvriRoRule tone, String phonetic,
                                int tagMask, Map ret) {
        Map byTone = (Map) ret.get(code);
        if (byTone == null) {
            byTone = new LinkedHashMap();
            ret.put(code, byTone);
        }
        Map byPhonetic = (Map) byTone.get(tone);
        if (byPhonetic == null) {
            byPhonetic = new TreeMap();
            byTone.put(tone, byPhonetic);
        }
        if (!byPhonetic.containsKey(phonetic))
            byPhonetic.put(phonetic, tagMask);
    }

}
