/*
 * Chooses and drives speech for dictionary words, using either recorded human syllable audio or
 * system text-to-speech. getPlayer reads the stored voice strategy and returns a composite player
 * when system TTS is available, otherwise only a human-voice player. The composite player starts
 * playback in pause(), picking human or system voice and creating each lazily. The system player
 * arrives asynchronously through a callback, which falls back to the human voice on failure.
 * saveStrategy records a change time that live composite players check on their next pause() to
 * drop cached players and reread the strategy.
 */
package tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.dict.words.Word;
import app.phonetic.PhoneticUtils;
import app.phonetic.SyllableSequence;
import app.plugin.AddOn;
import app.plugin.PluginManifest;
import app.plugin.PluginSource;

import audio.AudioProvider;
import audio.BaseAudioPlayer;

import com.lannora.dictroid.audio.AudioPlayer;
import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.Toaster;
import com.lannora.lib.common.AppResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class TtsManager {
    private static final String TAG = "g";
    /**
     * Static, so it is shared by all managers and players. It stays at -1 until the first
     * saveStrategy, and that is below any player's lastUsed uptime, so no player sees a change
     * before then.
     */
    private static long lastChangeTime = -1;
    private final Context context;
    private final Language dictionary;
    /**
     * Cleared by disable(). After that, onPluginInstalled ignores plugins and composite players
     * report isPaused() as false.
     */
    private boolean enabled = true;
    private final AudioProvider settings;

    public enum VoiceStrategy {
        ALTERNATE(AppResources.StringRes.voiceStrategyAlternate),
        SYSTEM_AS_LAST_RESORT(AppResources.StringRes.voiceStrategySystemAsLastResort);
        
        private final int labelResId;

        VoiceStrategy(int labelResId) {
            this.labelResId = labelResId;
        }

        public int getLabelResId() {
            return this.labelResId;
        }
    }

    public TtsManager(AudioProvider audioProvider, Language language, Context context) {
        this.context = context;
        this.dictionary = language;
        this.settings = audioProvider;
    }

    /**
     * Collects the manifest of each registered ZhAudioSource add-on. A source is skipped when its
     * plugin, plugin source or manifest is null, so the list may be empty.
     */
    public static List getPlugins(Context context) {
        StorageManager storageManager = StorageManager.getInstance(context);
        ArrayList arrayList = new ArrayList();
        for (ZhAudioSource zhAudioSource : (Collection<ZhAudioSource>) AddOn.listByType(ZhAudioSource.class)) {
            ZhAudioPlugin plugin = zhAudioSource.getPlugin();
            if (plugin != null) {
                PluginSource source = plugin.getSource(storageManager);
                if (source != null) {
                    PluginManifest manifest = source.getManifest();
                    if (manifest != null) {
                        arrayList.add(manifest);
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * A missing preference yields SYSTEM_AS_LAST_RESORT. A stored name that matches no constant
     * makes valueOf throw; that is logged and also yields the default.
     */
    public static VoiceStrategy getStrategy(Context context) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        VoiceStrategy voiceStrategy = null;
        String str = appPreferences.getString("ttsVoiceStrategy", null);
        if (str != null) {
            try {
                voiceStrategy = VoiceStrategy.valueOf(str);
            } catch (Exception unused) {
                FileLog.error(TAG, "Unknown value: " + str);
            }
        }
        return voiceStrategy == null ? VoiceStrategy.SYSTEM_AS_LAST_RESORT : voiceStrategy;
    }

    /**
     * Without system TTS, only the human voice is used and the alternate flag is ignored. In that
     * case the result is null when the word has no annotated items or the queue cannot be built.
     */
    private TtsPlayer createPlayer(Word word, boolean alternate) {
        if (!app.tts.TtsManager.checkTtsAvailable(this.context)) {
            FileLog.debug(TAG, "Using real voice TTS player because system TTS unavailable");
            return HumanVoicePlayer.create(word, this.settings, this.context);
        }
        return new CompositeTtsPlayer(alternate, word);
    }

    /**
     * Passing null removes the key, so getStrategy falls back to its default. The change time is
     * stamped after apply(), so players constructed before this call treat their cached players as
     * stale on their next pause().
     */
    public static void saveStrategy(VoiceStrategy voiceStrategy, Context context) {
        SharedPreferences.Editor edit = AppPreferences.getInstance(context).edit();
        if (voiceStrategy == null) {
            edit.remove("ttsVoiceStrategy");
        } else {
            edit.putString("ttsVoiceStrategy", voiceStrategy.name());
        }
        edit.apply();
        lastChangeTime = SystemClock.uptimeMillis();
    }

    public TtsPlayer getPlayer(Word word) {
        // The strategy is reread on every call, so each new player picks up the latest saved
        // choice.
        return createPlayer(word, getStrategy(this.context) == VoiceStrategy.ALTERNATE);
    }

    /** Same as {@link #getPlayer(Word)}: the player for the word, which its pause() starts. */
    public TtsPlayer play(Word word) {
        return getPlayer(word);
    }

    public boolean isSupported(SyllableSequence syllableSequence) {
        if (syllableSequence == null) {
            return false;
        }
        // A null sequence is reported unsupported without asking the provider; otherwise its
        // plain-text form is checked.
        return this.settings.canSpeak(PhoneticUtils.toPlainText(syllableSequence));
    }

    public void onPluginInstalled(ZhAudioPlugin zhAudioPlugin) {
        if (!this.enabled) {
            return;
        }
        FileLog.debug(TAG, "notified plugin installed: " + zhAudioPlugin);
        // Ignored once disable() has run; otherwise the provider switches to the newly installed
        // plugin.
        this.settings.setPlugin(zhAudioPlugin);
    }

    public void disable() {
        this.enabled = false;
    }

    /**
     * Player that combines a lazily created human voice with an asynchronously obtained system TTS
     * player. current is whichever one was last started. alive stays true until play() tears the
     * player down, and late callbacks check it.
     */
    private class CompositeTtsPlayer implements TtsPlayer {
        private boolean alive;
        private boolean alternate;
        private BaseAudioPlayer.StateListener listener;
        /**
         * Uptime at construction and at each pause(). It is compared with lastChangeTime to detect
         * a strategy saved since this player was last used.
         */
        private long lastUsed;
        final String tag;
        final Word voice;
        HumanVoicePlayer human = null;
        AudioPlayer system = null;
        AudioPlayer current = null;

        /**
         * Receives the outcome of the asynchronous playText request made in requestPlayer.
         */
        class SystemTtsCallback implements app.tts.TtsManager.PlaybackCallback {
            private final Word voice;

            SystemTtsCallback(Word word) {
                this.voice = word;
            }

            @Override
            public void onTextReady(String str) {
                Toaster.showResToast(context, AppResources.StringRes.systemTtsMessage, 0);
            }

            /**
             * If the composite has been killed, nothing happens. Otherwise it falls back to the
             * human voice, creating it if needed. If that creation also returns null, nothing
             * plays.
             */
            @Override
            public void onFailure() {
                FileLog.debug(tag, "failed to create system TTS audio player");
                if (!CompositeTtsPlayer.this.alive) {
                    return;
                }
                if (CompositeTtsPlayer.this.human == null) {
                    CompositeTtsPlayer.this.human = HumanVoicePlayer.create(this.voice, settings, context);
                    if (CompositeTtsPlayer.this.human == null) {
                        FileLog.error(tag, "Unable to create human audio player");
                        return;
                    }
                }
                CompositeTtsPlayer.this.current = CompositeTtsPlayer.this.human;
                CompositeTtsPlayer.this.current.pause();
            }

            @Override
            public void onPlayerReady(AudioPlayer audioPlayer) {
                FileLog.debug(tag, "successfully created system TTS audio player");
                // When the composite is dead or already holds a system player, the new player is
                // not kept. Its play() is called, as this class does when discarding players,
                // unless it is the very player already held.
                if (!CompositeTtsPlayer.this.alive || CompositeTtsPlayer.this.system != null) {
                    if (CompositeTtsPlayer.this.system != audioPlayer) {
                        audioPlayer.play();
                    }
                    return;
                }
                CompositeTtsPlayer.this.system = audioPlayer;
                CompositeTtsPlayer.this.current = CompositeTtsPlayer.this.system;
                // pause() is what starts playback on these players.
                CompositeTtsPlayer.this.current.pause();
            }
        }

        CompositeTtsPlayer(boolean alternate, Word word) {
            this.voice = word;
            this.tag = TtsPlayer.class.getSimpleName();
            this.current = null;
            this.alternate = alternate;
            this.lastUsed = SystemClock.uptimeMillis();
            this.alive = true;
        }

        private void notifyListener(BaseAudioPlayer.PlaybackState playbackState) {
            BaseAudioPlayer.StateListener stateListener = this.listener;
            if (stateListener != null) {
                stateListener.onStateChanged(playbackState);
            }
        }

        private void requestPlayer(Word word) {
            String main;
            FileLog.debug(this.tag, "requesting audio player...");
            // YUE prefers the traditional text and other languages the simplified text. Each
            // falls back to the other when null.
            if (word.getLanguage() == Language.YUE) {
                main = word.getTraditional();
                if (main == null) {
                    main = word.getSimplified();
                }
            } else {
                main = word.getSimplified();
                if (main == null) {
                    main = word.getTraditional();
                }
            }
            // The result arrives through SystemTtsCallback rather than a return value, so the
            // calling pause() returns before any system audio starts.
            app.tts.TtsManager.playText(main, word.getLanguage(), context, new SystemTtsCallback(word));
        }

        @Override
        public boolean isPlaying() {
            AudioPlayer audioPlayer = this.current;
            if (audioPlayer == null) {
                return false;
            }
            return audioPlayer.isPlaying();
        }

        @Override
        public void play() {
            if (!this.alive) {
                FileLog.debug(this.tag, "player already killed");
                return;
            }
            this.alive = false;
            this.current = null;
            if (this.human != null) {
                this.human.play();
                this.human = null;
            }
            if (this.system != null) {
                this.system.play();
                this.system = null;
            }
        }

        @Override // tts.TtsPlayer
        public Word getVoice() {
            return this.voice;
        }

        @Override
        public boolean isPaused() {
            // True only while this composite is alive and the manager is still enabled.
            return this.alive && TtsManager.this.enabled;
        }

        @Override
        public void pause() {
            AudioPlayer audioPlayer = this.current;
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                FileLog.debug(this.tag, "Already playing");
                return;
            }
            // A strategy was saved since the last use, so both cached players are discarded and
            // the alternate flag is reread.
            if (lastChangeTime > this.lastUsed) {
                if (this.system != null) {
                    this.system.play();
                    this.system = null;
                }
                if (this.human != null) {
                    this.human.play();
                    this.human = null;
                }
                this.current = null;
                this.alternate = getStrategy(context) == VoiceStrategy.ALTERNATE;
            }
            this.lastUsed = SystemClock.uptimeMillis();
            // when alternating, switch away from the human voice used last time; short words start with it
            boolean useHuman = true;
            // Example with alternate on: with no current player, a word whose length() is 5 starts
            // with the human voice and one of 10 uses system. On the next call, current is the
            // human player, so system is chosen, and on the call after that, human again. With
            // alternate off, the human voice is always tried first.
            if (this.alternate && (this.current == null ? this.voice.length() > 8 : this.current instanceof HumanVoicePlayer)) {
                useHuman = false;
            }
            this.current = null;
            if (useHuman) {
                // create can return null, either when the word has no annotated items or when
                // queue creation fails. Then current stays null and the code falls through to the
                // system voice; exceptions are logged and take the same path.
                if (this.human == null) {
                    try {
                        this.human = HumanVoicePlayer.create(this.voice, settings, context);
                        if (this.human != null) {
                            // Only the human player's state changes are forwarded to this
                            // composite's listener.
                            this.human.addListener(state -> notifyListener(state));
                        }
                        this.current = this.human;
                    } catch (Exception e) {
                        FileLog.errorWithException(this.tag, "Unable to create human player", e);
                    }
                } else {
                    this.current = this.human;
                }
            }
            if (this.current == null) {
                // With no cached system player, one is requested and playback starts later in the
                // callback.
                if (this.system == null) {
                    requestPlayer(this.voice);
                    return;
                }
                this.current = this.system;
            }
            this.current.pause();
        }

        @Override
        public void addListener(BaseAudioPlayer.StateListener stateListener) {
            this.listener = stateListener;
        }

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public void stop() {
            // Stopping before any player has been chosen is a no-op.
            if (this.current == null) {
                return;
            }
            this.current.stop();
        }
    }
}
