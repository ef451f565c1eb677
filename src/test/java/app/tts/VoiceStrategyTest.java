package app.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import app.core.AppBase;
import app.dict.words.Word;

import com.lannora.dictroid.framework.AudioService;
import com.lannora.dictroid.ui.AppRun;
import com.lannora.dictroid.util.Language;
import com.lannora.lib.common.AppResources;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Which voice speaks a word: the human voice of the bundled base audio (silent sample sounds) or
 * the device's text-to-speech, which is absent here unless a test installs an engine (Robolectric's
 * TextToSpeech then speaks).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceStrategyTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /** Bytes the app has written to its audio tracks. */
    private final AtomicInteger played = new AtomicInteger();

    @Before
    public void install() {
        AppRun.installBundledAddOns();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
    }

    /** The TTS state lives as long as the process: each test starts as a new one. */
    @After
    public void shutDownTts() {
        TtsManager.releaseEngines(app);
        TtsManager.clearShuttingDown();
    }

    @Test
    public void withoutADeviceTtsAWordIsSpokenByTheHumanVoice() {
        // as the word-stack widget and links start it
        Intent intent = AudioService.createIntent("你好", "你好", "ni3 hao3", app);
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1);
        AppRun.waitFor(() -> played.get() > 0);
        assertEquals(app.getString(AppResources.StringRes.ttsUnavailable), ShadowToast.getTextOfLatestToast());
        // the service stops once the word is spoken
        AppRun.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theAlternateStrategySpeaksTheWordWithTheDeviceTtsEveryOtherTime() {
        installTtsEngine();
        ShadowTextToSpeech.addLanguageAvailability(Language.CMN.getLocale());
        tts.TtsManager.saveStrategy(tts.TtsManager.VoiceStrategy.ALTERNATE, app);
        // as the details screen plays a word
        tts.TtsPlayer player = AppBase.getInstance().createAudioPlayerFactory(null).getPlayer(word());

        player.pause();
        AppRun.waitFor(() -> played.get() > 0 && !player.isPlaying());
        assertNull(lastSpoken());
        player.pause();
        engineReady();
        AppRun.waitFor(() -> "你好".equals(lastSpoken()));
    }

    @Test
    public void aLanguageTheDeviceTtsLacksFallsBackToTheHumanVoice() {
        installTtsEngine();
        tts.TtsManager.saveStrategy(tts.TtsManager.VoiceStrategy.ALTERNATE, app);
        tts.TtsPlayer player = AppBase.getInstance().createAudioPlayerFactory(null).getPlayer(word());
        player.pause();
        AppRun.waitFor(() -> played.get() > 0 && !player.isPlaying());
        played.set(0);

        player.pause();
        engineReady();
        AppRun.waitFor(() -> played.get() > 0);
        assertNull(lastSpoken());
    }

    private Word word() {
        return AppBase.getInstance().getWordFactory().createEntry("你好", "你好", "ni3 hao3");
    }

    /** An app that answers the TTS data check, as a TTS engine does. */
    private void installTtsEngine() {
        ResolveInfo engine = new ResolveInfo();
        engine.activityInfo = new ActivityInfo();
        engine.activityInfo.packageName = app.getString(AppResources.StringRes.ttsEnginePackage);
        engine.activityInfo.name = "CheckVoiceData";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), engine);
    }

    /** The engine's answer once the app has asked for a TextToSpeech. */
    private static void engineReady() {
        AppRun.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private static String lastSpoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }
}
