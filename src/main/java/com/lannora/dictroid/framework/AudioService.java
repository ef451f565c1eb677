/*
 * Plays the pronunciation of one word in a short-lived started service. Each start resolves a word
 * from the intent's data URI or from its trad, simp and phonetic extras. It then either stops a
 * player that is still playing, reuses the idle player for the same word, or makes a new one from
 * a lazily created factory. A listener on callback players stops the service a second after
 * playback ends, and onDestroy releases the player and disables the factory.
 */
package com.lannora.dictroid.framework;

import app.lookup.LookupItem;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;
import app.dict.words.Word;
import app.phonetic.PhoneticUtils;
import app.phonetic.SyllableSequence;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import audio.BaseAudioPlayer;
import audio.CallbackAudioPlayer;

import com.lannora.dictroid.R;
import com.lannora.dictroid.audio.AudioPlayer;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.NotificationHelper;
import com.lannora.dictroid.util.Toaster;

import tts.TtsManager;

public class AudioService extends Service {
  private static final String TAG = AudioService.class.getSimpleName();

  private TtsManager audioPlayerFactory = null;
  private AudioPlayer audioPlayer = null;
  private Word lastWord = null;

  public class AudioBinder extends Binder {
  }

  public static PendingIntent createPendingIntent(
    Word simpleWord, Context context) {
    SyllableSequence pinyin = simpleWord.getPhonetic();
    String pinyinPlain = pinyin == null ? null : PhoneticUtils.toPlainText(pinyin);
    Intent intent = createIntent(simpleWord.getTraditional(), simpleWord.getSimplified(), pinyinPlain, context);
    // Request code 504 with FLAG_UPDATE_CURRENT keeps one PendingIntent for this service whose
    // extras each call replaces; from Android O it starts a foreground service, which is why
    // onStartCommand calls startForeground there.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
      PendingIntent.getService(
        context, 504, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
      PendingIntent.getForegroundService(
        context, 504, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static Intent createDataIntent(Uri dataUri, Context context) {
    Intent result = new Intent(context, AudioService.class);
    result.setData(dataUri);
    return result;
  }

  /**
   * Null arguments are left out, and onStartCommand needs at least one of trad and simp.
   */
  public static Intent createIntent(
    String trad, String simp, String pinyin, Context context) {
    Intent result = new Intent(context, AudioService.class);
    if (trad != null) result.putExtra("EXTRA_TRAD", trad);
    if (simp != null) result.putExtra("EXTRA_SIMP", simp);
    if (pinyin != null) result.putExtra("EXTRA_PHONETIC", pinyin);
    return result;
  }

  private static final int NOTIFICATION_ID = NotificationHelper.nextNotificationId();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AppLog.info(TAG, "Received start id " + startId + ": " + intent);
    AnalyticsFacade.setCrashlyticsKey(AudioService.this.getClass().getSimpleName(), intent == null ? null : intent.toString());
    // On Android O and later a service started through startForegroundService has to call
    // startForeground soon after; the notification is taken down again right away.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationCompat.Builder builder = NotificationBuilders.createAudioBuilder(this);
      startForeground(NOTIFICATION_ID, builder.build());
      stopForeground(true);
    }
    if (intent == null) {
      AppLog.warning(TAG, "Intent null, so ignoring");
      stopSelf();
      return START_NOT_STICKY;
    }
    Word word;
    /* the word comes either from the data uri or from the extras */
    Uri dataUri = intent.getData();
    {
      Word dictWord = null;
      // A data URI that yields no Word falls through to the extras below.
      if (dataUri != null) {
        LookupItem dictItem = DictionaryUris.extractWord(dataUri);
        if (dictItem instanceof Word) {
          AppLog.info(TAG, "Using word specified in intent uri: " + dataUri);
          dictWord = (Word) dictItem;
        }
      }
      word = dictWord;
    }
    if (word == null) {
      String trad = intent.getStringExtra("EXTRA_TRAD");
      String simp = intent.getStringExtra("EXTRA_SIMP");
      if (trad == null && simp == null) {
        AppLog.debug(TAG, "Neither trad nor simp specified");
        stopSelf();
        return START_NOT_STICKY;
      }
      String pinyin = intent.getStringExtra("EXTRA_PHONETIC");
      // The older extra name is still read when the current one is missing.
      if (pinyin == null) {
        pinyin = intent.getStringExtra("EXTRA_PINYIN");
        if (pinyin != null)
          AppLog.warning(TAG, "Using legacy extra: EXTRA_PINYIN: " + pinyin);
      }
      word = AppBase.getInstance().getWordFactory().createEntry(trad, simp, pinyin);
      if (word == null) {
        AppLog.debug(TAG, "Could not create simple word for: " + trad + ", " + simp + ", " + pinyin);
        stopSelf();
        return START_NOT_STICKY;
      }
    }
    if (this.audioPlayer != null) {
      // A start while playing acts as a stop: playback ends and the service finishes.
      if (this.audioPlayer.isPlaying()) {
        this.audioPlayer.stop();
        stopSelf();
        return START_NOT_STICKY;
      }
      // The same word on an idle player keeps that player; a different word releases it and a new
      // one is made below.
      if (!word.equals(lastWord)) {
        this.audioPlayer.play(); // the players release themselves in play() and start in pause()
        lastWord = null;
        this.audioPlayer = null;
      }
    }
    if (this.audioPlayer == null) {
      try {
        // Failures here are only logged and shown as a toast; the null check below then ends the
        // service.
        ensureAudioPlayer(word);
      } catch (Throwable t) {
        AnalyticsFacade.logCategoryException(AnalyticsFacade.LogCategory.AUDIO, "ensureAudioPlayer", t);
        Toaster.showResToast(this, R.string.changes_not_saved);
      }
      if (this.audioPlayer == null) {
        AppLog.debug(TAG, "Unable to ensure real voice audio player");
        stopSelf();
        return START_NOT_STICKY;
      }
    }
    this.audioPlayer.pause();
    // Remembered so the next start can tell whether the idle player is for the same word.
    lastWord = word;

    return START_NOT_STICKY;
  }

  private final IBinder binder = new AudioBinder();

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Creates the factory lazily. If creating it fails, it returns and audioPlayer stays null.
   */
  private void ensureAudioPlayer(Word word) {
    if (audioPlayerFactory == null) {
      try {
        // A language mismatch is only logged; the factory is still created.
        if (word.getLanguage() != AppBase.getInstance().getLangCode()) AppLog.warning(TAG, "simpleWord langCode: " + word.getLanguage() + " is different from ZhDictApplication langCode");
        audioPlayerFactory = AppBase.getInstance().createAudioPlayerFactory(null);
      } catch (RuntimeException e) {
        AppLog.errorWithException(TAG, "Unable to create audioPlayerFactory instance", e);
        return;
      }
    }
    // Only CallbackAudioPlayer instances get the stop listener; other players are stopped only by
    // a later start or by onDestroy.
    audioPlayer = audioPlayerFactory.getPlayer(word);
    if (audioPlayer instanceof CallbackAudioPlayer) {
      final CallbackAudioPlayer callbackPlayer = (CallbackAudioPlayer) audioPlayer;
      callbackPlayer.addListener(new BaseAudioPlayer.StateListener() {
        private BaseAudioPlayer.PlaybackState lastState = null;

        /** Stops the service once the given player has finished, unless it was replaced or restarted. */
        private void onStopped(CallbackAudioPlayer player) {
          // A player replaced in the meantime must not stop the service that now serves another
          // word.
          if (player != audioPlayer) {
            AppLog.info(TAG, "already moved on from old player: " + player);
            return;
          }
          // Checked again after the delay, so replaying within that second keeps the service
          // alive.
          if (audioPlayer.isPlaying()) {
            AppLog.info(TAG, "not stopping audio service, because player is playing once again");
          } else {
            AppLog.info(TAG, "stopping audio service because moved from PLAYING TO STOPPED");
            player.addListener(null);
            AudioService.this.stopSelf();
          }
        }

        @Override
        public void onStateChanged(BaseAudioPlayer.PlaybackState state) {
          // Only a PLAYING to STOPPED change schedules the check, one second later; in that branch
          // lastState stays PLAYING.
          if (state == BaseAudioPlayer.PlaybackState.STOPPED && lastState == BaseAudioPlayer.PlaybackState.PLAYING) {
            AppUtils.getMainHandler().postDelayed(new Runnable() {
              @Override
              public void run() {
                onStopped(callbackPlayer);
              }
            }, 1000);
          } else {
            lastState = state;
          }
        }
      });
    }
  }

  @Override
  public void onDestroy() {
    // Releases the current player through play(), as onStartCommand does when switching words,
    // before disabling the factory.
    if (this.audioPlayer != null) {
      this.audioPlayer.play();
      this.audioPlayer = null;
    }
    if (this.audioPlayerFactory != null) {
      this.audioPlayerFactory.disable();
      this.audioPlayerFactory = null;
    }
    super.onDestroy();
  }
}
