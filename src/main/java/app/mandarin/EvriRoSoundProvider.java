/*
 * Picks audio for a Mandarin syllable sequence, preferring one file that covers several syllables.
 * getSoundAt first calls findAlternative, which scans every factory's keys sharing the current
 * syllable's toneless text. It splits each key into numbered syllables and keeps the longest one
 * that matchSyllables accepts, preferring exact tones over tone-changed ones. When that leaves
 * syllables uncovered, it retries on alternative words from the subclass. If nothing matches, the
 * superclass handles the syllable; alternateTones and resolveSound answer the superclass's
 * per-syllable questions from dictionary lookups and MandarinLanguage's sandhi helpers.
 */
package app.mandarin;

import app.core.ChinesePrefs;
import app.dict.words.SingleSyllable;
import app.dict.words.Word;
import app.dict.words.WordOps;
import app.phonetic.PhoneticUtils;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;
import app.starred.DictHelper;
import audio.AudioItem;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.lannora.dictroid.audio.EeaAtomicSoundFactoryBase;
import com.lannora.dictroid.audio.PluginAudioProvider;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Sound provider that resolves tone-sandhi pronunciations by matching
 * syllable sequences against available audio files.
 */
public abstract class EvriRoSoundProvider extends PluginAudioProvider {
    private static final String TAG = "a";

    /**
     * How well the syllables of a sound file match the syllables to be played.
     */
    public enum Compatibility {
        /**
         * EQUAL means every input syllable's raw text equals the file's; COMPATIBLE means at least
         * one differs only by a tone change matchSyllable accepts; INCOMPATIBLE rejects the file.
         */
        INCOMPATIBLE,
        EQUAL,
        COMPATIBLE
    }

    public EvriRoSoundProvider(List syllables, Context context) {
        super(syllables, Language.CMN, context);
    }

    /**
     * May return null or an empty list; either one skips the alternative-word retry in
     * findAlternative.
     */
    protected abstract List<Word> getAlternatives(List syllables, final int i, final int n);

    /**
     * Returns the chosen audio with the number of syllables it covers, or null. After a retry the
     * count refers to the alternative word's syllables, not to the caller's list.
     */
    private Pair<AudioItem, Integer> findAlternative(List syllables, final int i, final boolean recursiveOnAlternates) {
        final SingleSyllable syllable = (SingleSyllable) syllables.get(i);
        final int numSyllablesLeft = syllables.size() - i;
        // A multi-syllable file needs at least two syllables left from i.
        if (numSyllablesLeft <= 1) return null;

        final Syllable pinyin = syllable.getTone();
        if (pinyin == null) return null;
        if (!pinyin.isNumbered()) return null;
        final String inputRawPinyin = pinyin.getRaw();
        if (inputRawPinyin.length() < 2)
            return null;
        // Drops the tone digit to get the key prefix, e.g. raw "ni3" gives "ni"; the length check
        // above leaves at least one character.
        final String match = inputRawPinyin.substring(0, inputRawPinyin.length() - 1);

        int bestAlternativeSyllableSequenceLength = -1;
        Compatibility bestCompatibility = null;
        AudioItem bestAudio = null;
        for (EeaAtomicSoundFactoryBase factory : factories.values()) {
            final Set<String> keys = factory.getKeysForPrefix(match);
            for (String key : keys) {
                final String bareKey = FileUtils.stripExtension(key);
                // The lookbehind splits after every digit and keeps it, so "ni3hao3" yields
                // ["ni3", "hao3"]; a key with no digit stays one component.
                final String[] components = bareKey.split("(?<=\\d)"); // split on: positive lookbehind for digit.
                if (components == null || components.length == 0) {
                    AppLog.warning(TAG, "Unable to get cmps for: " + bareKey);
                    continue;
                }

                // Single-syllable files are never candidates in this search.
                if (components.length == 1) continue;

                // Cant match multi-syllable things when we dont have syllables to match them to
                if (components.length > numSyllablesLeft)
                    continue;

                // We can not have a match with a less good bestAlternativeLength
                if (components.length < bestAlternativeSyllableSequenceLength)
                    continue;

                // An equal match of this length was already found
                if (components.length == bestAlternativeSyllableSequenceLength &&
                        bestCompatibility == Compatibility.EQUAL)
                    continue;

                // Matching runs only for candidates that could replace the current best, which
                // also limits how often factory.open is called.
                final Compatibility compatibility = matchSyllables(syllables, i, components);
                if (compatibility == Compatibility.INCOMPATIBLE) continue;

                // A longer accepted match always replaces the best whatever its compatibility;
                // e.g. a COMPATIBLE three-syllable file replaces an EQUAL two-syllable one.
                if (bestAudio == null || components.length > bestAlternativeSyllableSequenceLength) {
                    bestAlternativeSyllableSequenceLength = components.length;
                    bestCompatibility = compatibility;
                    bestAudio = factory.open(key);
                    continue;
                }

                // From this point, we know that they must be the same length.
                if (components.length == bestAlternativeSyllableSequenceLength &&
                        compatibility == Compatibility.EQUAL) {
                    // At equal length only an EQUAL match replaces the best; after that, further
                    // files of that length are skipped by the check above.
                    bestCompatibility = compatibility;
                    bestAudio = factory.open(key);
                }
            }
        }

        // Try alternative words of the same syllables whose audio may be available instead
        if (recursiveOnAlternates && bestAlternativeSyllableSequenceLength < numSyllablesLeft) {

            // Asks for alternatives one syllable longer than the best match, or one syllable long
            // when nothing matched; e.g. with four syllables left and a two-syllable best, n is 3.
            int len = 1;
            if (bestAlternativeSyllableSequenceLength >= 0)
                len = bestAlternativeSyllableSequenceLength + 1;

            final List<Word> alternatives = getAlternatives(syllables, i, len);

            if (alternatives != null && !alternatives.isEmpty()) {

                for (Word w : alternatives) {
                    final List tmp = WordOps.collectAnnotated(w);
                    // Passing false means alternatives of alternatives are never searched. The
                    // first alternative with any match is returned in place of bestAudio, even if
                    // it covers fewer syllables.
                    final Pair<AudioItem, Integer> recursiveResult = findAlternative(tmp, 0, false);
                    if (recursiveResult == null)
                        continue;
                    AppLog.info(TAG, "playing alternative sound: " + w);
                    final ChinesePrefs prefs = ChinesePrefs.getInstance(super.context);
                    // Shows the alternative's pronunciation in the user's preferred phonetic type.
                    Toaster.showToastWithDuration(super.context,
                            "Playing alternative pronunciation: " +
                                    PhoneticUtils.toText(w.getPhonetic(), prefs.getPhoneticType()),
                            Toast.LENGTH_SHORT);
                    return recursiveResult;
                }
            }
        }

        return bestAudio == null ? null : Pair.create(bestAudio, bestAlternativeSyllableSequenceLength);
    }

    /**
     * @param phoneticUnits pinyin syllables of a candidate sound file
     */
    private static Compatibility matchSyllables(List syllables, final int i, final String[] phoneticUnits) {
        // Rejects files with more syllables than remain from i.
        if (phoneticUnits.length + i > syllables.size()) {
            AppLog.debug(TAG, "Not enough syllables in list, for pinyins: " + Arrays.toString(phoneticUnits));
            return Compatibility.INCOMPATIBLE;
        }

        int virtualIndex = i;
        boolean equality = false;
        boolean tones = false;
        // virtualIndex walks the input list while j walks the file's syllables.
        for (int j = 0; j < phoneticUnits.length; j++, virtualIndex++) {
            Compatibility compatibility = matchSyllable(syllables, virtualIndex, phoneticUnits, j);

            switch (compatibility) {
                // COMPATIBLE falls through into EQUAL and so sets both flags; INCOMPATIBLE on any
                // syllable rejects the whole file.
                case COMPATIBLE:
                    tones = true;
                case EQUAL:
                    equality = true;
                    break;
                case INCOMPATIBLE:
                    return Compatibility.INCOMPATIBLE;
            }

        }

        /** If syllables in input were equal, tones in pinyin were equal */
        if (!tones && equality)
            return Compatibility.EQUAL;

        /** If syllables were equal in input, and some tones in input were unequal compatible with pinyin */
        if (equality && tones) {
            AppLog.debug(TAG, "Found match by applying tone sandhi: " + Arrays.toString(phoneticUnits));
            return Compatibility.COMPATIBLE;
        }

        // Reached only with an empty phoneticUnits, since every other path sets equality or
        // returns.
        return Compatibility.EQUAL;
    }

    /**
     * @param i              The index of the syllable list we are processing
     * @param pinyinElements The pinyin syllables of a candidate sound file
     * @param j              The index of the pinyin array
     */
    private static Compatibility matchSyllable(List syllables, final int i, final String[] pinyinElements,
                                               final int j /** index for the pinyin array */) {
        final SingleSyllable syllable = (SingleSyllable) syllables.get(i);

        final Syllable inSyll = syllable.getTone();
        if (inSyll == null) return Compatibility.INCOMPATIBLE;
        final String raw = inSyll.getRaw();
        if (raw == null) return Compatibility.INCOMPATIBLE;

        // Identical raw text, tone included, is EQUAL without looking at the neighbours.
        if (pinyinElements[j].equals(raw))
            return Compatibility.EQUAL;

        // Otherwise the element without its final tone character is compared with the input's
        // numbered rendering; a mismatch means different syllables, not just a different tone.
        String txt = pinyinElements[j].substring(0, pinyinElements[j].length() - 1);
        if (!inSyll.renderRaw(PinyinSystem.PINYIN_NUMBERED).equals(txt))
            return Compatibility.INCOMPATIBLE;

        final SingleSyllable nextSyllable;
        if (i < syllables.size() - 1)
            nextSyllable = (SingleSyllable) syllables.get(i + 1);
        else
            nextSyllable = null;
        // A tone change depends on the following syllable, so the last input syllable can only
        // match exactly.
        if (nextSyllable == null) return Compatibility.INCOMPATIBLE;

        final Syllable nextSyll = nextSyllable.getTone();
        if (nextSyll == null) return Compatibility.INCOMPATIBLE;

        // Likewise the file's last element has no following element, so it can only be EQUAL.
        if (j >= pinyinElements.length - 1) return Compatibility.INCOMPATIBLE;

        // The following syllable must match the file exactly, tone included.
        if (!pinyinElements[j + 1].equals(nextSyll.getRaw()))
            return Compatibility.INCOMPATIBLE;

        final int firstNum = inSyll.getNumber();
        final int expectedNum = MandarinLanguage.sandhiTone(syllable, nextSyllable);

        // Example: if sandhiTone gives 2 for this pair, a file element ending in "2" is accepted;
        // a result of 0 or less skips this test.
        if (expectedNum > 0 && pinyinElements[j].endsWith(String.valueOf(expectedNum)))
            return Compatibility.COMPATIBLE;

        // if next syllable / syllable is 3-3 then we can expect that firstTone == 2
        if (nextSyll.getNumber() == 3 && pinyinElements[j].endsWith("3")) {
            // Example: input "ni2" before "hao3" matches a file "ni3hao3", covering input that is
            // already written with the changed tone.
            if (firstNum == 2) return Compatibility.COMPATIBLE;
        }

        return Compatibility.INCOMPATIBLE;
    }

    @Override
    public Pair<AudioItem, Integer> getSoundAt(List syllables, int i) {
        // Multi-syllable and alternative-word matches take precedence over super.getSoundAt.
        final Pair<AudioItem, Integer> match = findAlternative(syllables, i, true);
        if (match != null) return match;
        return super.getSoundAt(syllables, i);
    }

    @Override
    protected Collection<Integer> alternateTones(SingleSyllable currentSyllable) {
        final Syllable currentTone = currentSyllable.getTone();
        if (currentTone == null) return null;

        // The traditional form is looked up only when the user reads simplified and the syllable
        // has a traditional-only form; otherwise the simplified form is used.
        final boolean trad = !ChinesePrefs.getInstance(context).isTraditional() &&
                currentSyllable.isTraditionalOnly();
        final String key = trad ? currentSyllable.getTraditional() : currentSyllable.getSimplified();

        final DictHelper wordProvider = DictHelper.create(context);
        if (wordProvider == null) {
            AppLog.warning(TAG, "could not get local dict provider instance");
            return null;
        }

        List words = wordProvider.lookup(key);
        if (words == null)
            return null;

        // Stays null until a tone qualifies, so callers get null rather than an empty list; one
        // tone number can be added more than once if several entries share it.
        List<Integer> alternateTones = null;
        final int currentToneNum = currentTone.getNumber();
        // Each result is treated as a Pair whose first element is a Word; null pairs and entries
        // without exactly one syllable are skipped.
        for (Pair pair : (List<Pair>) words) {
            if (pair == null) continue;
            final SyllableSequence phonetic = ((Word) pair.first).getPhonetic();
            if (phonetic == null || phonetic.length() != 1) {
                AppLog.warning(TAG, "Could not get single syllable phonetic from: " + phonetic);
                continue;
            }

            final Syllable alternateSylTone = PhoneticUtils.getFirstSyllable(phonetic);
            final int alternateToneNum = alternateSylTone.getNumber();

            if (alternateToneNum == currentToneNum)
                continue;

            /**
             * Even if the tone number is not the same, the toneless pinyin should be the same.
             **/
            if (!AppUtils.equalsNullSafe(currentTone.renderRaw(PinyinSystem.PINYIN_NUMBERED),
                    alternateSylTone.renderRaw(PinyinSystem.PINYIN_NUMBERED))) {
                AppLog.debug(TAG, "ignoring alt pinyin because toneless-wise, not equivalent: " +
                        alternateSylTone);
                continue;
            }

            if (alternateTones == null) {
                alternateTones = new ArrayList<>();
            }
            alternateTones.add(alternateToneNum);
        }

        return alternateTones;
    }

    /**
     * Returns null when there is no next syllable, no next tone, a neutral next tone, no derived
     * pinyin or no matching sound. Otherwise it returns the audio for the pinyin that
     * MandarinLanguage.evriRoPinyin derives from this syllable and the next.
     */
    @Override
    protected Pair<AudioItem, Integer> resolveSound(String inputPinyin, SingleSyllable syllable, SingleSyllable nextSyllable) {
        final AudioItem audio;

        if (nextSyllable == null) {
            audio = null;
        } else {
            final Syllable nextTone = nextSyllable.getTone();
            if (nextTone == null) {
                audio = null;
            } else if (MandarinLanguage.isNeutralSyllable(nextTone)) {
                final String tonePinyin = inputPinyin + nextTone.getRaw();
                AppLog.debug(TAG, "erhua variant unavailable: " + tonePinyin);
                return null;
            } else {
                final String tonePinyin = MandarinLanguage.evriRoPinyin(
                        syllable, nextSyllable);
                if (tonePinyin != null) {
                    audio = getSound(tonePinyin);
                    if (audio != null) {
                        AppLog.debug(TAG, "tone sandhi variant available: " + tonePinyin);
                    }
                } else {
                    audio = null;
                }
            }
        }

        if (audio == null) {
            return null;
        } else {
            // The 1 is the count of syllables covered, matching the Integer of findAlternative's
            // result.
            return Pair.create(audio, 1);
        }
    }

}
