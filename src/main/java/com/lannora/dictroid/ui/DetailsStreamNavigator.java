/*
 * Drives a details screen through an EntryStream: it loads the entry at a position, wraps it in a
 * DetailsEntry and hands it to DetailsActivity, then moves forward or back, reloads, and reports
 * the position label and navigation state. Each move goes through loadEntryAt or
 * reloadCurrentEntry into wrapAndShow, which updates the shared position and currentEntry fields
 * and, for a PausableStream, sets how far ahead the stream loads. DetailsEntry is an inner class,
 * so every instance acts on the navigator's currentEntry, audioPlayer, langContext and stream.
 * close releases the audio player, closes the stream only when owned, and runs the callback.
 */
package com.lannora.dictroid.ui;

import search.DictQuery;
import search.SearchQuery;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;
import app.core.ChinesePrefs;
import app.core.DictionarySource;
import app.core.ExternalLinks;
import app.dict.entry.DictionaryEntry;
import app.dict.entry.Entry;
import app.dict.entry.EntryActions;
import app.dict.entry.Item;
import app.dict.words.Idiom;
import app.lookup.LookupItem;
import app.dict.words.HanziVariants;
import app.dict.words.Word;
import app.phonetic.PhoneticUtils;
import app.plugin.AddOn;
import app.plugin.PluginManifest;
import app.search.AnkiCollection;
import app.stream.EntryStream;
import app.stream.PausableStream;
import app.tts.TtsManager;
import tts.TtsPlayer;
import tts.ZhAudioSource;

import com.lannora.dictroid.R;
import com.lannora.dictroid.audio.AudioPlayer;
import com.lannora.dictroid.audio.AudioUtil;
import com.lannora.dictroid.audio.EeaAtomicSoundFactoryBase;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.Callback;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.SupportEmail;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UriBuilder;
import com.google.android.material.snackbar.Snackbar;

import billing.iab.BillingHelperBase;

import java.io.File;
import java.io.IOException;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.StaleDataException;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

/**
 * Handles navigation through a stream of details cards.
 */
class DetailsStreamNavigator {

  /**
   * Receives each entry through showEntry, except while the constructor runs.
   */
  private final DetailsActivity activity;
  private final AnkiCollection langContext;
  private final AppContext appContext;
  private final Callback callbacks;
  /**
   * Decides in close whether the stream is closed here or left to its other holder.
   */
  private final boolean ownsStream;
  private final EntryStream stream;
  /**
   * Index last requested from the stream; loadEntryAt sets it before its bounds check, so it can
   * point past the end after a failed load.
   */
  private int position;
  /**
   * Kept for reloadInitialEntry so the first shown entry can be restored after moving.
   */
  private int initialPosition;
  /**
   * Null until a load succeeds; other methods compare it with stream.getEntry(position) to tell
   * whether the shown entry still matches the stream.
   */
  private DetailsEntry currentEntry;
  /**
   * Shared by every DetailsEntry; playAudio reuses or replaces it and close and stopAudio act on
   * it.
   */
  private AudioPlayer audioPlayer;
  private static final String logTag = "y0";
  /**
   * True only during the constructor's first load, so setCurrentEntry records the entry without
   * calling activity.showEntry.
   */
  private boolean initializing = false;

  /**
   * Construct a DetailsStreamNavigator
   *
   * @param detailsActivity   the details activity using this navigator
   * @param stream            the stream of entries
   * @param position          the initial position in the stream
   * @param ownsStream        true if this navigator owns the stream. If true the stream
   *                          is closed when this navigator is closed. <br>If false
   *                          navigator will NOT close the stream
   * @param detailsCallback callbacks
   */
  private DetailsStreamNavigator(DetailsActivity detailsActivity, EntryStream stream, int position,
                                 boolean ownsStream, Callback detailsCallback) {
    this.activity = detailsActivity;
    // The stream's subject supplies language, audio and adapter services, so a stream without one
    // is rejected here.
    this.langContext = stream.getSubject();
    if (this.langContext == null) {
      throw new IllegalArgumentException("stream does not have a langContext: " + stream);
    }
    this.appContext = langContext.getAppContext();
    this.callbacks = detailsCallback;
    this.ownsStream = ownsStream;
    this.stream = stream;
    this.initialPosition = position;
    // The flag surrounds the first load so the entry is stored but not pushed to the activity
    // during construction.
    initializing = true;
    loadEntryAt(position);
    initializing = false;
  }

  /** Returns true if load successful */
  private boolean loadEntryAt(int position) {
    // Stored before the bounds check, so a failed load still leaves position at the requested
    // index.
    this.position = position;
    if (this.position >= stream.size()) return false;
    Entry entry;
    try {
      entry = stream.getEntry(this.position);
    } catch (IllegalStateException e) {
      FileLog.debug(logTag, "Unable to get entry from stream: " + stream + " (pos: " + this.position + ")");
      return false;
    }
    if (entry == null) return false;
    // Only an unfinished PausableStream gets a new target; for position 5 it is asked for 7
    // entries before wrapAndShow sets it again.
    if (stream instanceof PausableStream && !stream.isDone()) {
      // keep loading ahead of the shown entry
      ((PausableStream) stream).setTargetSize(position + 2, true);
    }
    wrapAndShow(entry);
    return true;
  }

  /**
   * @throws NullPointerException
   * if detailsEntry null
   */
  private void setCurrentEntry(DetailsEntry detailsEntry, boolean save) {
    // Fails fast on null so currentEntry is never reset to null once set.
    if (detailsEntry == null) throw new NullPointerException("detailsEntry null");
    this.currentEntry = detailsEntry;
    if (!initializing) activity.showEntry(detailsEntry, save);
  }

  private DetailsEntry wrapAndShow(Entry entry) {
    if (entry == null) return null;
    // An unresolved Item is replaced by its resolved entry, so the DetailsEntry wraps that entry
    // instead of the item.
    if (entry instanceof Item) {
      Item item = (Item) entry;
      if (!item.isResolved()) entry = item.getResolvedEntry();
    }
    DetailsEntry detailsEntry = new DetailsEntry(entry);
    setCurrentEntry(detailsEntry, true);
    if (stream instanceof PausableStream) {
      PausableStream pausableStream = (PausableStream) stream;
      // Target is position + 1 when the shown entry matches the stream at position, otherwise the
      // stream's current size; for position 5 that gives 6.
      pausableStream.setTargetSize(isCurrentEntryInStream() ? position + 1 : pausableStream.size(), true);
    }
    return detailsEntry;
  }

  /**
   * Builds the playback error text, adding the exception message after a colon only when it is
   * non-blank.
   */
  private void showAudioError(Exception e) {
    String msg = activity.getString(R.string.audioPlaybackError);
    if (e != null) {
      String eMsg = e.getMessage();
      if (!TextHelper.isBlank(eMsg)) msg += ": " + eMsg;
    }
    appContext.showMessage(msg);
  }

  public static DetailsStreamNavigator create(DetailsActivity detailsActivity, EntryStream stream, int position,
                                              boolean ownsStream, Callback detailsCallback) {
    return new DetailsStreamNavigator(detailsActivity, stream, position, ownsStream, detailsCallback);
  }

  /**
   * Inner class: actions on one entry that read and write the enclosing navigator's state, so a
   * DetailsEntry is only usable with the navigator that made it.
   */
  class DetailsEntry extends EntryActions {

    @SuppressWarnings({
        "ConstantConditions",
    })
    public boolean playAudio(boolean tts) {
      if (currentEntry == null) return false;
      LookupItem wordKey = currentEntry.getEntry().getWordKey();
      // a second press while playing stops playback
      if (audioPlayer != null) if (audioPlayer.isPlaying()) {
        audioPlayer.stop();
        return false;
      } else if (audioPlayer instanceof TtsPlayer) {
        if (!AppUtils.equalsNullSafe(((TtsPlayer) audioPlayer).getVoice(), wordKey)
            || !audioPlayer.isPaused()) {
          audioPlayer.play();
          audioPlayer = null;
        }
      } else {
        audioPlayer.play();
        audioPlayer = null;
      }

      try {
        // AudioUtil.checkVolume decides whether playback goes on; returning false skips creating a
        // player.
        if (!AudioUtil.checkVolume(activity)) return false;
        if (audioPlayer != null && tts && !audioPlayer.isAvailable()) {
          audioPlayer.play();
          audioPlayer = null;
        }
        // A new player comes from TtsManager for TTS, using the display text and language, or from
        // langContext for recorded audio.
        if (audioPlayer == null) {
          audioPlayer = tts ? TtsManager.createAudioPlayer(langContext.getDisplayText(wordKey),
              langContext.getLanguage(), activity)
              : langContext.createPlayer(wordKey, activity);
        }
        if (audioPlayer != null) audioPlayer.pause();

        // When langContext returns a ZhAudioSource for this word, a snackbar offers it as an
        // add-on purchase.
        ZhAudioSource sampleSource = langContext.getZhSource(wordKey);
        if (sampleSource != null) showFullAudioSnackbar(sampleSource);
      } catch (EeaAtomicSoundFactoryBase.CalculateChannelCountException e) {
        AnalyticsFacade.logCategoryException(AnalyticsFacade.LogCategory.AUDIO, "channelCount", e.getCause());
        if (!showAudioPlaybackTestDialog()) showAudioError(e);
      } catch (IOException e) {
        AnalyticsFacade.logException("playAudioIOError", e);
        showAudioError(e);
      } catch (AudioPlayer.UnableToPlayException e) {
        // A missing recording logs only its reason and shows the message without exception text.
        AnalyticsFacade.logErrorDetails("playAudioMissing", e.reason);
        showAudioError(null);
      } catch (Exception e) {
        AnalyticsFacade.logException("playAudio", e);
        showAudioError(null);
      }
      return true;
    }

    DetailsEntry duplicate() {
      // Wraps the entry returned by getPreviousEntry into a new DetailsEntry.
      Entry duplicatedEntry = super.getPreviousEntry();
      return new DetailsEntry(duplicatedEntry);
    }

    /**
     * Re-shows this entry in the activity.
     *
     * @see DetailsActivity#showEntry(DetailsEntry, boolean)
     */
    void reselect() {
      // Passes save as false to showEntry, unlike wrapAndShow, which passes true.
      setCurrentEntry(this, false);
    }

    /**
     * Saves the headword of this entry and shows a confirmation toast.
     */
    void addToFavorites() {
      // Tests the navigator's currentEntry but saves this instance's headword; blank headwords are
      // skipped without a toast.
      if (currentEntry == null) return;
      String headword = super.getHeadword();
      if (!TextHelper.isBlank(headword)) {
        AppBase.getInstance().saveWordFromClipboard(headword);
        appContext.showToast(R.string.fullWordAddedHint, headword);
      }
    }

    ListAdapter createAdapter(boolean newStroke, LayoutInflater inflater) {
      Entry entry = super.getEntry();
      try {
        // The stream's lookup result is passed along, or null when there is no stream.
        return langContext.createDetailsAdapter(
            entry, 
            stream == null ? null : stream.getLookupResult(),
            newStroke, 
            inflater);
      } catch(Exception e) {
        // Any adapter failure is logged with the entry's string form and reported as a null
        // adapter.
        AnalyticsFacade.logExceptionWithDetails("createDetailsEntryAdapter", e, String.valueOf(entry));
        return null;
      }
    }

    DetailsEntry duplicateFromEnd() {
      // Wraps the entry returned by getNextEntry into a new DetailsEntry.
      Entry duplicatedEntry = super.getNextEntry();
      return new DetailsEntry(duplicatedEntry);
    }

    /**
     * Gets a headword query for the entry.
     * Simplified or traditional according to user preference.
     *
     * @return the headword with its language, or null if the entry has no usable headword.
     */
    SearchQuery getPronunciationInfo() {
      LookupItem wordKey = getEntry().getWordKey();
      String headwordSimp = null, headwordTrad = null;
      if (wordKey instanceof Word) {
        HanziVariants zhWord = (Word) wordKey;
        // With the traditional preference or a traditional-only word, both headword variables hold
        // the traditional form; otherwise only the simplified one is set.
        if (ChinesePrefs.getInstance(activity).isTraditional() || zhWord.isTraditionalOnly()) {
          headwordTrad = zhWord.getTraditional();
          headwordSimp = headwordTrad;
        } else headwordSimp = zhWord.getSimplified();
      } else if (wordKey instanceof Idiom) {
        Idiom zhIdiom = (Idiom) wordKey;
        headwordSimp = zhIdiom.getText();
      } else return null;
      if (headwordSimp == null) return null;
      return new SearchQuery(headwordSimp, wordKey.getLanguage());

    }

    private DetailsEntry(Entry entry) {
      super(entry);
    }

    /**
     * Opens the character's Wenlin description (CDL), which tells the components it is made of.
     */
    @Override
    public void viewDecomposition(Activity callingActivity) {
      LookupItem wordKey = getEntry().getWordKey();
      // Only Word keys have a decomposition link; other keys do nothing.
      if (!(wordKey instanceof Word)) return;
      Intent intent = ExternalLinks.LinkSite.WENLIN_CDL.buildIntent((Word) wordKey, null,
          ChinesePrefs.getInstance(callingActivity), callingActivity);
      // A null intent means no link could be built, so nothing is started.
      if (intent != null) AppUtils.startActivitySafely(intent, callingActivity);
    }

    /**
     * Opens the word's tree: the word with the entries found within it, character by character.
     */
    @Override
    public void viewCharTree(Activity callingActivity) {
      LookupItem wordKey = getEntry().getWordKey();
      if (!(wordKey instanceof Word)) return;
      Word word = (Word) wordKey;
      // A null phonetic becomes an empty string so the URI still gets built.
      String phonetic = word.getPhonetic() == null ? "" : PhoneticUtils.toPlainText(word.getPhonetic());
      // Builds an INVERSE_PREFIX_DEEP dictionary URI from both character forms and the plain
      // phonetic, then passes it to UriBuilder.canOpenDetails.
      UriBuilder.canOpenDetails(word.getContext().getStore().buildDictWordUri(
          DictQuery.SearchType.INVERSE_PREFIX_DEEP, word.getTraditional(), word.getSimplified(),
          phonetic), callingActivity);
    }

    /**
     * Shows the entry's address and, for a dictionary entry, the dictionary's name and version.
     */
    @Override
    public void showInfo(Activity callingActivity) {
      Entry entry = getEntry();
      StringBuilder info = new StringBuilder(String.valueOf(entry.getUri()));
      if (entry instanceof DictionaryEntry) {
        PluginManifest manifest = ((DictionaryEntry) entry).getDictionary().getInfo().getPluginInfo();
        // For a DictionaryEntry the message becomes the URI, a newline, then the plugin name and
        // version separated by a space.
        info.append("\n").append(manifest.getName()).append(" ").append(manifest.getVersionName());
      }
      new AlertDialog.Builder(callingActivity).setTitle(R.string.more_info).setMessage(info)
          .setPositiveButton(android.R.string.ok, null).show();
    }
  }

  /**
   * Anchored on the details view; the action starts the add-on purchase and then dismisses the
   * snackbar if it is still shown. Always returns true.
   */
  private boolean showFullAudioSnackbar(final AddOn addOn) {
    final View contentView = activity.findViewById(R.id.details);
    String message = "Full audio available in: " + activity.getString(addOn.getTitleMsgId(activity));
    final Snackbar snackbar = Snackbar.make(contentView, message, Snackbar.LENGTH_SHORT);
    snackbar.setAction(R.string.buyHint, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        BillingHelperBase billingManager = appContext.getDictManagerInstance();
        addOn.purchase(billingManager, activity);
        if (snackbar.isShown()) snackbar.dismiss();
      }
    });
    snackbar.show();
    // Registered with AnnouncementHelper against the same content view.
    AnnouncementHelper.rememberSnackbar(contentView, snackbar);
    return true;
  }

  /**
   * Returns false when langContext is not a DictionarySource, so the caller falls back to
   * showAudioError; otherwise shows the dialog and returns true.
   */
  private boolean showAudioPlaybackTestDialog() {
    if (!(langContext instanceof DictionarySource)) return false;
    final DictionarySource fullSource = (DictionarySource) langContext;
    final Word word = fullSource.getLang().getSampleWord();
    AlertDialog.Builder menu = new AlertDialog.Builder(activity);
    menu.setTitle("Audio Playback Test");
    menu.setMessage("This is a quick test to make sure Hanping's audio playback is working on your device.\n\nWhen you press Play you should hear:\n\n" + PhoneticUtils.toPlainText(word.getPhonetic()));
    menu.setPositiveButton("Play", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        try {
          // File logging is switched on before the sample plays so the log can be attached if the
          // user reports a problem.
          FileLog.setLoggingEnabled(true, activity);
          try {
            FileLog.debug(logTag, "Audio playback test: " + word);
            fullSource.createPlayer(word, activity).pause();
          } catch (Exception e) {
            AnalyticsFacade.logCategoryException(AnalyticsFacade.LogCategory.AUDIO, "audioTest", e);
          }
          // ask for the result once the sample had time to play
          AppUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
              // The delayed dialog is skipped if the activity finished or was destroyed meanwhile.
              if (UiViewUtils.isActivityFinishedOrDestroyed(activity)) return;
              AlertDialog.Builder menu = new AlertDialog.Builder(activity);
              menu.setTitle("Audio Playback Test");
              menu.setMessage("You should have heard " + word.length() + " syllables");
              menu.setPositiveButton("It works!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  // The stats value records the outcome: 0 for working, 1 for a reported problem.
                  AnalyticsFacade.logStatsValue("audioPlayBackTest", 0L);
                }
              });
              menu.setNegativeButton("Problem!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  AnalyticsFacade.logStatsValue("audioPlayBackTest", 1L);
                  String lineBreak = "\n\n";
                  String body = "The audio playback is not working properly." + lineBreak + "Android version: " + Build.VERSION.SDK_INT + lineBreak + "App version: " + AppUtils.getVersionCode(activity) + lineBreak + "Device model: " + Build.MODEL + lineBreak + "Please describe the audio problem in more details below:" + lineBreak;
                  File logFile = FileLog.logFile;
                  // Without a log file the support email goes out with no attachment.
                  if (logFile == null) {
                    SupportEmail.sendEmail("Audio Playback Problem", body, activity);
                  } else {
                    SupportEmail.sendEmailWithFile("Audio Playback Problem", body, logFile, activity);
                  }
                }
              });
              menu.show();
            }
          }, word.length() * 500L);
        } catch (Exception e) {
          AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.AUDIO, "playTestError", e);
        }
      }
    });
    menu.show();
    return true;
  }

  /**
   * @return true if entry transitioned successfully,  false otherwise
   */
  boolean reloadInitialEntry() {
    // An empty stream fails without touching position.
    if (stream.size() == 0) return false;
    return loadEntryAt(initialPosition);
  }

  public void close() {
    // A stream not owned by this navigator is left open for its owner.
    if (ownsStream && stream != null && !stream.isClosed()) {
      stream.close();
    }
    if (audioPlayer != null) {
      audioPlayer.play();
      audioPlayer = null;
    }
    // The callback runs on every close, whether or not anything was released.
    callbacks.run();
  }

  /**
   * Stops the audio and clears the loading target of the stream
   */
  void stopAndRewindStream() {
    stopAudio();
    EntryStream openStream = getOpenStream();
    // Only an unfinished PausableStream has a loading target to clear.
    if (openStream instanceof PausableStream && !openStream.isDone()) {
      ((PausableStream) openStream).clearTarget();
    }
  }

  /**
   * @param forward true if next, false if previous
   *
   * @return whether or not we did move to the entry
   */
  boolean moveToAdjacentEntry(boolean forward) {
    if (stream == null || stream.size() == 0) {
      return false;
    } else if (isCurrentEntryInStream()) {
      if (forward) {
        if (stream.size() > 1 && position < stream.size() - 1) return loadEntryAt(position + 1);
      } else if (stream.size() > 1 && position > 0) return loadEntryAt(position - 1);
    }
    return false;
  }

  public void stopAudio() {
    if (audioPlayer != null && audioPlayer.isPlaying()) audioPlayer.stop();

  }

  public boolean isLanguageReady() {
    return langContext.isReady();
  }

  /**
   * Pair of (hasPrevious, hasNext); both stay false unless the stream is open, holds more than one
   * entry and matches currentEntry at position. For position 0 in a 3-entry stream it gives
   * (false, true).
   */
  Pair getNavigationState() {
    boolean hasNext = false;
    boolean hasPrevious = false;
    if (currentEntry != null && !stream.isClosed() && stream.size() > 1 && position < stream.size() && currentEntry.getEntry().equals(stream.getEntry(position))) {
      hasNext = position < stream.size() - 1;
      hasPrevious = position > 0;
    }
    return Pair.create(hasPrevious, hasNext);
  }

  public AppContext getAppContext() {
    return appContext;
  }

  int getPosition() {
    return position;
  }

  AnkiCollection getLangContext() {
    return langContext;
  }

  /**
   * Return the current position formatted as an integer plus count label. ie, "4 of 40"
   *
   * @return "" if there is nothing to navigate
   */
  String getPositionLabel() {
    // Empty when the shown entry left the stream, or when a finished stream holds at most one
    // entry.
    if (!isCurrentEntryInStream() || stream.isDone() && stream.size() <= 1) return "";
    String positionLabel;
    int currentStreamSize = stream.size();
    // Position is 0-based, so index 3 in 40 entries reads "4  of  40", and "+" is appended while
    // the stream is still loading.
    positionLabel = (position + 1) + "  " + "of" + "  " + currentStreamSize;
    if (!stream.isDone()) positionLabel += "+";
    return positionLabel;
  }

  EntryStream getOpenStream() {
    if (stream != null && !stream.isClosed()) return stream;
    return null;
  }

  int getInitialPosition() {
    return initialPosition;
  }

  DetailsEntry getCurrentEntry() {
    return currentEntry;
  }

  boolean isCurrentEntryInStream() {
    // Out-of-range positions and stream exceptions all count as not in the stream; the two
    // exception types are logged under different categories.
    if (currentEntry == null) return false;
    else if (position >= stream.size()) return false;
    try {
      return currentEntry.getEntry().equals(stream.getEntry(position));
    } catch (IllegalStateException e) {
      AnalyticsFacade.logLegacyException("alreadyClosedQueryError", e);
      return false;
    } catch (StaleDataException e) {
      AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.SQLITE, "staleDataError", e);
      return false;
    }
  }

  /** Returns true if load successful */
  boolean reloadCurrentEntry() {
    if (currentEntry == null) return false;
    else if (position < 0) return false;
    else if (position >= stream.size()) {
      FileLog.debug(logTag, "Not navigating to stream, because current pos (" + position + ") too large for stream size: " + stream.size());
      return false;
    }
    Entry entry;
    try {
      entry = stream.getEntry(position);
      if (entry == null) {
        FileLog.info(logTag, "entry null on stream. pos: " + position);
        return false;
      }
      wrapAndShow(entry);
      return true;
    } catch (StaleDataException e) {
      AnalyticsFacade.errorBuilder("navigateToStreamStaleDataError", e).withContext()
        .withParam("streamCls", stream.getClass().getSimpleName())
        .withParam("streamPos", String.valueOf(position))
        .send();
      return false;
    }
  }
}
