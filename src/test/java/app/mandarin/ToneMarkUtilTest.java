/*
 * Checks that ToneMarkUtil.toneOf reads tones only from combining marks, by normalizing syllables
 * to NFD first, and that shared string resources resolve under Robolectric.
 */
package app.mandarin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lannora.lib.common.AppResources;

import java.text.Normalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToneMarkUtilTest {

    /** Reads the tone of each mark of a decomposed syllable, as pinyin parsing does. */
    private static int toneOfSyllable(String pinyin) {
        // NFD splits a precomposed vowel into its base letter followed by a combining mark, so
        // "mā" becomes m, a and a macron.
        final String nfd = Normalizer.normalize(pinyin, Normalizer.Form.NFD);
        for (int i = 0; i < nfd.length(); i++) {
            final int tone = ToneMarkUtil.toneOf(nfd.charAt(i));
            // The first character with a nonzero tone decides; a syllable without one gives 0.
            if (tone != 0) {
                return tone;
            }
        }
        return 0;
    }

    @Test
    public void tonesComeFromCombiningMarksOnly() {
        assertEquals(1, toneOfSyllable("mā"));
        assertEquals(2, toneOfSyllable("má"));
        assertEquals(3, toneOfSyllable("mǎ"));
        assertEquals(4, toneOfSyllable("mà"));
        // A combining mark passed directly, without normalizing, also gives its tone.
        assertEquals(4, ToneMarkUtil.toneOf('\u0340'));
        assertEquals(0, toneOfSyllable("ma"));
        // a precomposed letter is no mark
        assertEquals(0, ToneMarkUtil.toneOf('ā'));
    }

    @Test
    public void commonResourcesResolveThroughR() {
        final Context context = RuntimeEnvironment.getApplication();
        assertEquals("None", context.getString(AppResources.StringRes.none));
    }
}
