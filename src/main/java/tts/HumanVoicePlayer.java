/*
 * Plays a word's recorded human-voice syllables through an ItemPlayer queue. create gathers the
 * word's annotated items and builds the queue, returning null when there are none or when the
 * queue cannot be built. Every queue state change is forwarded to one listener. pause() enqueues
 * the items to start playback and stop() pauses the queue. play() kills the queue, after which
 * isPaused() returns false.
 */
package tts;

import app.analytics.AnalyticsFacade;
import app.dict.words.Word;
import app.dict.words.WordOps;

import android.content.Context;

import com.lannora.dictroid.audio.AudioOutputFormat;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;

import java.util.List;

import audio.AudioItemWriter;
import audio.AudioProvider;
import audio.BaseAudioPlayer;
import audio.ItemListWriter;
import audio.ItemPlayer;

class HumanVoicePlayer implements TtsPlayer {
    private BaseAudioPlayer.StateListener listener = null;
    /**
     * True from creation until play() kills the queue; this is the value isPaused() reports.
     */
    private boolean active = true;
    private final HumanAudioQueue player;
    private final Word voice;

    private HumanVoicePlayer(Word word, HumanAudioQueue humanAudioQueue) {
        this.voice = word;
        this.player = humanAudioQueue;
        // Routing through notifyListener reads the listener field at event time, so a listener set
        // later by addListener still gets events; while it is null, events are dropped.
        humanAudioQueue.addListener(state -> notifyListener(state));
    }

    private void notifyListener(BaseAudioPlayer.PlaybackState playbackState) {
        BaseAudioPlayer.StateListener stateListener = this.listener;
        if (stateListener != null) {
            stateListener.onStateChanged(playbackState);
        }
    }

    /**
     * Only IllegalStateException from the queue constructor is caught, logged to analytics and
     * shown as a toast; other exceptions propagate to the caller, and CompositeTtsPlayer catches
     * those. The 100 is passed as the queue's speed argument.
     */
    public static HumanVoicePlayer create(Word word, AudioProvider audioProvider, Context context) {
        List collectAnnotated = WordOps.collectAnnotated(word);
        if (collectAnnotated.isEmpty()) {
            return null;
        }
        HumanAudioQueue humanAudioQueue;
        try {
            humanAudioQueue = new HumanAudioQueue(collectAnnotated, word.getLanguage(), audioProvider.getAudioSettings(), 100, audioProvider, context);
        } catch (IllegalStateException e) {
            AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.AUDIO, "createAudioTrackRunnable", e.getMessage());
            Toaster.showToast(context, "Unable to instantiate audio player. Please try restarting your device");
            return null;
        }
        return new HumanVoicePlayer(word, humanAudioQueue);
    }

    @Override
    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    @Override
    public void play() {
        this.active = false;
        this.player.kill();
    }

    @Override // tts.TtsPlayer
    public Word getVoice() {
        return this.voice;
    }

    @Override
    public boolean isPaused() {
        return this.active;
    }

    @Override
    public void pause() {
        // Each call enqueues the whole item list again.
        this.player.playItems();
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void addListener(BaseAudioPlayer.StateListener stateListener) {
        // Holds a single listener; a second call replaces the first.
        this.listener = stateListener;
    }

    @Override
    public void stop() {
        this.player.pause();
    }

    /**
     * Queue whose enqueue input is the word's item list. getItemWriter casts that input back to
     * List and wraps it in an ItemListWriter, together with the word's language and the audio
     * provider.
     */
    private static class HumanAudioQueue extends ItemPlayer {
        private final Language resources;
        private final AudioProvider source;
        private final List items;

        @Override
        protected AudioItemWriter getItemWriter(Object itemsInput) {
            return createPlayerFor((List) itemsInput);
        }

        protected AudioItemWriter createPlayerFor(List list) {
            return new ItemListWriter(list, this.resources, this.source, context);
        }

        public void playItems() {
            super.enqueue(this.items);
        }

        private HumanAudioQueue(List list, Language resources, AudioOutputFormat audioOutputFormat, int speedDw, AudioProvider audioProvider, Context context) {
            super(audioOutputFormat, speedDw, context);
            this.resources = resources;
            this.source = audioProvider;
            this.items = list;
        }
    }
}
