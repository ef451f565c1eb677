/*
 * Wraps one already-built TextToSpeech engine for speaking text in a locale. speak routes through
 * speakInternal, which checks the locale first and shows a toast for missing or unsupported
 * language data. Any exception is turned into a toast, a logged exception and a false result. The
 * context is used only for those toasts.
 */
package app.tts;

import app.analytics.AnalyticsFacade;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.lannora.dictroid.util.Toaster;
import com.lannora.lib.common.AppResources;

import java.util.HashMap;
import java.util.Locale;

/** The wrapper of {@link TextToSpeech}, with error handling and such */
public class TtsEngine implements TtsSpeaker {

    private final TextToSpeech tts;
    private final Context context;

    public TtsEngine(TextToSpeech tts, Context context) {
        this.tts = tts;
        this.context = context;
    }

    private int getLanguageAvailability(Locale locale) {
        return tts.isLanguageAvailable(locale);
    }

    private boolean speakInternal(String text, Locale locale) {
        int availability = getLanguageAvailability(locale);
        // Missing data and unsupported locale both return false before setLanguage, so the
        // engine's current language stays unchanged.
        if(availability == TextToSpeech.LANG_MISSING_DATA) {
            Toaster.showResToast(context, AppResources.StringRes.ttsLangMissingData, String.valueOf(locale));
            return false;
        }
        if(availability == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toaster.showResToast(context, AppResources.StringRes.ttsLangNotSupported, String.valueOf(locale));
            return false;
        }
        tts.setLanguage(locale);

        // The parameter map sends the audio to the music stream.
        HashMap<String,String> params = new HashMap<String,String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                String.valueOf(AudioManager.STREAM_MUSIC));
        // QUEUE_FLUSH drops whatever was playing or queued; any result other than SUCCESS yields
        // false.
        int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        return result == TextToSpeech.SUCCESS;
    }

    /** Returns true if the text was queued for speaking */
    @Override public boolean speak(String text, Locale locale) {
        // Catching Throwable keeps engine failures from reaching the caller.
        try {
            return speakInternal(text, locale);
        } catch (Throwable tr) {
            Toaster.showResToast(context, AppResources.StringRes.ttsError);
            AnalyticsFacade.logLegacyException("ttsPlayError", tr);
            return false;
        }
    }

    public TextToSpeech getTextToSpeech() {
        return tts;
    }

    public boolean isSpeaking() {
        return tts.isSpeaking();
    }

    public void stopSpeaking() {
        // When nothing is speaking, stop is skipped.
        if (!tts.isSpeaking()) return;
        tts.stop();
    }
}
