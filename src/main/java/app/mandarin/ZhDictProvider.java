/*
 * Configures the Mandarin edition of the app. Static fields create its dictionary, radicals, audio
 * and example plugins once, when the class loads. The AppBase overrides hand these out, build a
 * sound provider whose alternative words come from the core vocabulary, and open the example index
 * over the two app-linked sources. They also queue installers for plugins that need installing.
 * Both example sources open hits through TutorAppLauncher; they differ in sort order, in the
 * package text they accept and in how they treat a missing URI.
 */
package app.mandarin;

import app.core.AppBase;
import app.core.Dictionary;
import app.core.PluginDictionary;
import app.dict.words.Word;
import app.launcher.TutorAppLauncher;
import app.tags.CoreVocab;



import android.content.Context;
import android.net.Uri;

import com.lannora.dictroid.framework.FirstTimeInstallService;
import com.lannora.dictroid.lang.zh.CoreVocabPlugin;
import com.lannora.dictroid.lang.zh.examples.ZhExamplesPlugin;
import com.lannora.dictroid.lang.zh.galnorel.GalnorelPlugin;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.lib.gpen.HandwritingPlugin;

import english.EnglishDictionaryLink;

import examples.ExampleDb;
import examples.ExampleHit;
import examples.ExamplesSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import tts.ZhAudioSource;

import galnorel.radicals.RadicalsDatabase;

public abstract class ZhDictProvider extends AppBase {
    private static final String TAG = "d";

    public static final PluginDictionary CEDICT = new PluginDictionary(Language.CMN, "cccedict", "cc", false);
    public static final PluginDictionary ABC = new PluginDictionary(Language.CMN, "abcce", "abc", true);
    public static final EnglishDictionaryLink ABCEC = new EnglishDictionaryLink("abcec", "abc", true);
    public static final GalnorelPlugin GALNOREL = new GalnorelPlugin(Language.CMN);
    public static final ZhAudioSource MEIQI_BASE = new ZhAudioSource(Language.CMN, "meiqi", "base", false);
    /**
     * Both this audio source and MEIQI_HSK6 override getPinyin with a fixed string.
     */
    public static final ZhAudioSource MEIQI_HSK2_5 = new ZhAudioSource(Language.CMN, "meiqi", "hsk2to5", true) {

        @Override
        public String getPinyin() {
            return "hsk2-5";
        }
    };
    public static final ZhAudioSource MEIQI_HSK6 = new ZhAudioSource(Language.CMN, "meiqi", "hsk6", true) {

        @Override
        public String getPinyin() {
            return "hsk6";
        }
    };
    public static final ZhExamplesPlugin EXAMPLES = new ZhExamplesPlugin(Language.CMN);

    /**
     * Its hits carry id -1 and open through TutorAppLauncher.
     */
    public static final ExamplesSource TCB = new ExamplesSource(EXAMPLES, "tcb") {

        @Override
        public int getSortOrder() {
            return 0;
        }

        @Override
        public boolean acceptsUri(Uri packageUri) {
            // Matches by substring anywhere in the package URI text.
            return packageUri.toString().contains("chairman");
        }

        @Override
        public void launchEntry(ExampleHit entry, Context screenContext) {
            TutorAppLauncher.launchOrShowDialog(entry, screenContext);
        }

        @Override
        public void runDeferred(Runnable runInApp, Context context) {
            // With nothing to run afterwards the install dialog opens directly. Otherwise a promo
            // comes first: its OK action opens the install dialog carrying runInApp, and runInApp
            // is also passed to the promo itself.
            if (runInApp == null) {
                TutorAppLauncher.showInstallDialog(null, context);
            } else {
                Runnable okRunnable = () -> launchInstallPrompt(runInApp, context);
                ExampleDb.showPromo(2131952481, okRunnable, runInApp, context);
            }
        }

        private static void launchInstallPrompt(Runnable runInApp, Context context) {
            TutorAppLauncher.showInstallDialog(runInApp, context);
        }

        @Override
        public boolean isSourceAvailable(Context context) {
            // Uses the same check as TUTOR_MANDARIN.
            return TutorAppLauncher.hasShownTmDialog(context);
        }

        @Override
        public ExampleHit createEntry(Word word, String text, Uri uri) {
            // Accepts a null uri, unlike TUTOR_MANDARIN's createEntry.
            return new ExampleHit(-1L, word, text, uri);
        }
    };
    public static final ExamplesSource TUTOR_MANDARIN = new ExamplesSource(EXAMPLES, "tm") {

        @Override
        public int getSortOrder() {
            return 2131231032;
        }

        @Override
        public boolean acceptsUri(Uri packageUri) {
            return packageUri.toString().contains("tutormandarin");
        }

        @Override
        public void launchEntry(ExampleHit entry, Context screenContext) {
            TutorAppLauncher.launchOrShowDialog(entry, screenContext);
        }

        @Override
        public void runDeferred(final Runnable runInApp, final Context context) {
            if (runInApp == null) {
                TutorAppLauncher.showInstallDialog(null, context);
            } else {
                Runnable okRunnable = () -> launchInstallPrompt(runInApp, context);
                ExampleDb.showPromo(2131952521, okRunnable, runInApp, context);
            }
        }

        private static void launchInstallPrompt(Runnable dismissRunnable, Context context) {
            TutorAppLauncher.showInstallDialog(dismissRunnable, context);
        }

        @Override
        public boolean isSourceAvailable(Context context) {
            return TutorAppLauncher.hasShownTmDialog(context);
        }

        @Override
        public ExampleHit createEntry(Word word, String text, Uri uri) {
            // A hit without a URI is not created; callers get null instead.
            if (uri == null) {
                return null;
            } else {
                return new ExampleHit(-1L, word, text, uri);
            }
        }
    };

    @Override
    public PluginDictionary getEdition() {
        return CEDICT;
    }

    @Override
    public CoreVocabPlugin getCoreVocab() {
        return CoreVocabManager.VOCAB_PLUGIN;
    }

    @Override
    public Dictionary getSettingsStore() {
        return MandarinLanguage.getInstance();
    }

    @Override
    public Language getDictionaryStore() {
        return Language.CMN;
    }

    @Override
    public boolean isTrialActive() {
        return false;
    }

    @Override
    protected EvriRoSoundProvider createAudioSource(List syllables) {
        // Alternatives come from this app's vocab loader for Language.CMN; when no core vocab is
        // loaded, null makes findAlternative skip the alternative-word retry.
        return new EvriRoSoundProvider(syllables, this) {
            @Override
            protected List<Word> getAlternatives(List syllables, int i, int n) {

                CoreVocab coreVocab = ZhDictProvider.this.getVocabLoader().forLanguage(ZhDictProvider.this.getDictionaryStore());
                if (coreVocab == null) {
                    AppLog.warning(TAG, "coreVocabManager null");
                    return null;
                }
                return coreVocab.findAlternativeWords(syllables, i, n);

            }
        };
    }

    @Override
    public boolean applyOptions(Map updaters) {
        StorageManager storageManager = StorageManager.getInstance(this);
        HandwritingPlugin handwriting = HandwritingHolder.plugin;
        // The non-short-circuit |= makes every addInstallerIfNeeded call run even after one
        // reports an update; the result is true if any did.
        boolean updates = FirstTimeInstallService.addInstallerIfNeeded(
                handwriting, false, updaters, storageManager);
        updates |= FirstTimeInstallService.addInstallerIfNeeded(CoreVocabManager.VOCAB_PLUGIN,
                false, updaters, storageManager);
        updates |= FirstTimeInstallService.addInstallerIfNeeded(
                GALNOREL, false, updaters, storageManager);
        updates |= FirstTimeInstallService.addInstallerIfNeeded(
                CEDICT.getPlugin(), true, updaters, storageManager);
        updates |= FirstTimeInstallService.addInstallerIfNeeded(
                EXAMPLES, false, updaters, storageManager);
        AppPreferences pref = AppPreferences.getInstance(storageManager.getContext());
        // When optional updates are ignored, every entry whose value is Boolean false is removed;
        // updates keeps the value computed before the removal.
        if (FirstTimeInstallService.isOptionalUpdateIgnored(pref)) {
            updaters.values().removeAll(Collections.singleton(false));
        }

        return updates;
    }

    @Override
    protected ExampleDb createVocabIndex() {
        // Lists TUTOR_MANDARIN before TCB.
        return ExampleDb.open(this, TUTOR_MANDARIN, TCB);
    }

    @Override
    protected RadicalsDatabase createCacheStore() {
        return RadicalsDatabase.load(ZhDictProvider.GALNOREL, this);
    }
}
