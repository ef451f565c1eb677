/*
 * Builds a board of tappable syllable tiles and plays them through one MarkupAudioPlayer.
 * Subclasses supply the dictionary, the entries grouped by rule, the maximum level, the billing
 * add-on and the one-time initialization. Every tile stores its sound text as its view tag, and
 * the shared click listeners read that tag back: they play a single toned sound, play every tone
 * of a bare syllable, or start the upgrade flow for tiles above the level limit. Plays are counted
 * in sessionPlays and added to the stored total once the last Refreshable listener is removed.
 */
package com.brisavik.soundboard;

import com.lannora.dictroid.R;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.audio.AudioUtil;
import com.lannora.dictroid.audio.PluginAudioProvider;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;
import com.lannora.dictroid.ui.AnnouncementHelper;
import com.lannora.dictroid.ui.FlowLayout;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SupportEmail;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.AppEdition;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;
import app.core.Dictionary;
import search.LanguageHandler;
import app.evriro.Refreshable;
import app.evriro.EvriRoRule;

import audio.BaseAudioPlayer;
import audio.MarkupAudioPlayer;

import billing.iab.BillingHelperBase;

import androidx.cardview.widget.CardView;

import com.lannora.dictroid.util.BitmapFiles;

import tts.ZhAudioSource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses provide content and licensing through the abstract methods. This class owns view
 * building, click routing, playback queueing and play-count bookkeeping.
 */
public abstract class SoundboardPanel {

    /**
     * Padding on each side of a column, in dp
     */
    private static final int COL_WIDTH_PADDING = 8;

    /**
     * Set once in the constructor from AppUtils.getApplicationContextSafe. It is used for
     * preferences, toasts and the audio player.
     */
    protected final Context context;
    /**
     * The session play count at which the rating announcement appears. It is also the stored total
     * from which removeListener starts reporting play statistics.
     */
    private static final int N_PLAYS_EXIT_RATING = 100;
    /**
     * The session play count at which the long-click hint appears, unless the user has already
     * long-clicked a tile.
     */
    private static final int N_PLAYS_PROMPT_RATING = 10;
    /**
     * Counts taps on toned tiles since the last flush in removeListener. It is incremented before
     * playSound, so a tap blocked by the volume check still counts.
     */
    private int sessionPlays = 0;

    /**
     * A tag ending in a digit is treated as a syllable with a tone number, so "ma3" queues one
     * sound. A tag the dictionary accepts as a bare syllable queues each of its tones instead. Any
     * other tag only shows a toast.
     */
    private final OnClickListener clickListener = new
            OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object o = view.getTag();
                    final String atomicSoundText = (o == null ? null : o.toString());
                    if (atomicSoundText == null) {
                        Toaster.showToast(context, "No atomicSoundText");
                    } else {
                        int l = atomicSoundText.length();
                        char c = atomicSoundText.charAt(l - 1);
                        if (Character.isDigit(c)) {
                            sessionPlays++;
                            playSound(atomicSoundText);
                            // The checks use equality, so each threshold fires once per session:
                            // the hint on the 10th tap and the announcement on the 100th. They
                            // fire again only after removeListener resets sessionPlays.
                            if (sessionPlays == N_PLAYS_PROMPT_RATING) {
                                // show the long-click hint unless the user already long-clicked
                                if (!isLongClickAlerted()) {
                                    AnnouncementHelper.showSnackbarText(R.id.exit_rating,
                                            R.string.long_click_help,
                                            0,
                                            view.getContext());
                                }
                            // at the exit-rating threshold, show the rating announcement with the total play count
                            } else if (sessionPlays == N_PLAYS_EXIT_RATING) {
                                // The stored count does not yet include this session, so both are
                                // added. For example, a stored 250 plus 100 session plays gives
                                // 350.
                                int totalPlays = AppPreferences.getInstance(context).getInt
                                        ("numPlays", 0) + sessionPlays;
                                AnnouncementHelper.showRatingAnnouncementById(R.id.exit_rating,
                                        totalPlays, view.getContext());
                            }
                        } else if (getDictionary().isSyllable(atomicSoundText)) {
                            // Whatever is playing is stopped before the tone series is queued.
                            stopPlayback();
                            // For Mandarin one tone is dropped from the count, so a tone count of
                            // 5 queues ma1 to ma4. Only tones that canPlay accepts are queued.
                            int l1 = getDictionary().getToneCount();
                            if(getDictionary().getLanguage()== Language.CMN){
                                l1--;
                            }
                            for (int i = 1; i <= l1; i++) {
                                String s = atomicSoundText + i;
                                if (canPlay(s)) {
                                    playSound(s);
                                }
                            }
                        } else {
                            Toaster.showToast(context, "Unable to play: " + atomicSoundText);
                        }
                    }
                }
            };
    /**
     * Attached to tiles above the maximum level. A tap there opens the upgrade or purchase flow
     * instead of playing audio.
     */
    private final OnClickListener unplayableClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            SoundboardPanel.this.onTextClick(view);
        }
    };

    /**
     * Holds the lazily loaded "alreadyLongClickedAtomicSound" preference. Null means the
     * preference has not been read yet.
     */
    private Boolean longClickedCache = null;
    /**
     * The first long-click is stored in preferences and the cache so the hint at
     * N_PLAYS_PROMPT_RATING is suppressed. The tag is then spaced and passed to speakText. A null
     * tag returns false, which leaves the long-click unconsumed.
     */
    private final OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if(!isLongClickAlerted()) {
                // remember that the user has long-clicked so the hint is no longer shown
                AppPreferences prefs = AppPreferences.getInstance(context);
                prefs.edit().putBoolean("alreadyLongClickedAtomicSound",
                        true).apply();
                longClickedCache = true;
            }

            Object o = view.getTag();
            final String atomicSound = (o == null ? null : o.toString());

            if (atomicSound == null) {
                Toaster.showToast(context, "No atomicSoundText");
                return false;
            } else {
                // Adds a space after each digit and trims the trailing one, so "ni3hao3" becomes
                // "ni3 hao3 " and then "ni3 hao3".
                String sound = atomicSound.replaceAll("(\\d)", "$1 ").trim();
                speakText(sound, view.getContext());
                return true;
            }
        }
    };

    /**
     * Created in the constructor. It queues and plays every sound this panel requests.
     */
    private final MarkupAudioPlayer player;

    /**
     * getDictionary() is called here before any subclass constructor body runs, so a subclass
     * implementation cannot rely on its own instance fields being set yet.
     */
    protected SoundboardPanel(Context context, ZhAudioPlugin... zhPlugins) {
        this.context = AppUtils.getApplicationContextSafe(context);

        LanguageHandler dictionary = getDictionary();
        List<ZhAudioPlugin> zhPlugins1 = Arrays.asList(zhPlugins);
        final PluginAudioProvider audioProvider = dictionary.getLanguage().createAudioPlayer(zhPlugins1, this.context);
        // The overridden teardown releases the audio provider together with the player's handler,
        // so the provider lives exactly as long as the player.
        this.player = new MarkupAudioPlayer(audioProvider, 100, this.context) {
            @Override
            public void onHandlerTearDown() {
                super.onHandlerTearDown();
                audioProvider.release();
            }
        };
    }

    /**
     * Checks whether the companion sound package is installed. The result decides between a choice
     * dialog and a direct purchase.
     */
    private static boolean isSoundBoxInstalled(PackageManager packageManager) {
        return AppUtils.isPackageInstalled("com.lannora.hanping.app.soundbox",
                packageManager);
    }

    /**
     * Shows the rule's explanation for the given phonetic type as a toast.
     */
    private void showDefinitionInfo(EvriRoRule rule, PhoneticType pt, View view) {
        final CharSequence desc = rule.getExplanation(pt);
        Toaster.showToast(context, desc);
    }

    private void onTextClick(View view) {
        showUpgradeDialog(view.getContext());
    }

    private static void purchaseAddOn(BillingHelperBase bhb,
                                      ZhAudioSource addOn, Activity activity,
                                      DialogInterface dialogInterface, int ii) {
        bhb.purchase(addOn, activity);
    }

    private void requestAddOnTransfer(DialogInterface dialogInterface, int ii) {
        SupportEmail.sendEmail("Request to transfer audio add-on purchase",
                "Please include Google Play Order number or Google account email address used " +
                        "to make the add-on purchase in the Hanping SoundBox" + " app.", context);
    }

    /**
     * PAUSED and PLAYING are only forwarded. Any other state is forwarded and then stateListener
     * is removed from the player.
     */
    private void onStateChanged(final BaseAudioPlayer.StateListener stateListener,
                                BaseAudioPlayer.PlaybackState playbackState) {
        switch (playbackState) {
            case PAUSED:
            case PLAYING:
                stateListener.onStateChanged(playbackState);
                break;
            default:
                // relay the state and manually remove the listener
                stateListener.onStateChanged(playbackState);
                player.removeListener(stateListener);
        }
    }

    /**
     * Any edition other than HANPING_CHINESE_DICT_PRO only gets a toast. A null add-on, activity
     * or billing helper ends the method silently. If the companion package is present, a dialog
     * offers purchase, transfer or cancel. Otherwise the purchase starts directly.
     */
    private void showUpgradeDialog(final Context context) {
        final AppEdition appEdition = AppEdition.fromContext(context);
        if (appEdition != AppEdition.HANPING_CHINESE_DICT_PRO) {
            Toaster.showResToast(context, R.string.requires_hanping_chinese_dict_pro);
            return;
        }

        final ZhAudioSource addOn = getBillingManager();
        if (addOn == null) {
            return;
        }

        final Activity activity = AppUtils.getActivity(context);
        if (activity == null) {
            return;
        }

        final BillingHelperBase bhb = AppContext.getDictManager();
        if (bhb == null) {
            return;
        }

        if (isSoundBoxInstalled(context.getPackageManager())) {
            AlertDialog.Builder downloadHtc = new AlertDialog.Builder(activity);
            downloadHtc.setTitle(R.string.audio_addon_not_yet_purchased);
            downloadHtc.setIcon(appEdition.iconResId);
            downloadHtc.setCancelable(true);
            downloadHtc.setMessage(R.string.purchase_audio_addon_encourage_soundbox);
            downloadHtc.setPositiveButton(R.string.ok,
                    (dialogInterface, ii) -> purchaseAddOn(bhb, addOn, activity, dialogInterface, ii));
            downloadHtc.setNeutralButton(R.string.transfer_audio,
                    (dialogInterface, ii) -> SoundboardPanel.this.requestAddOnTransfer(dialogInterface, ii));
            downloadHtc.setNegativeButton(android.R.string.cancel, null);
            downloadHtc.show();
        } else {
            addOn.startPurchase(bhb, activity);
        }
    }

    /**
     * Performs the initialization; called at most once, on a background thread, by
     * {@link #initAsync(InitCallback)}.
     */
    protected abstract void initialize();

    /**
     * Reports whether audio is enabled for this panel.
     */
    public abstract boolean isAudioEnabled();

    public abstract Dictionary getDictionary();

    /**
     * Returns each sound text of one rule group mapped to its level.
     */
    public abstract Map<String, Integer> getEntries(EvriRoRule patternGroup);

    /**
     * Returns rule groups for a sentence-index range, each mapping sound text to level. playRange
     * walks these maps in their iteration order.
     */
    public abstract Map<EvriRoRule, Map<String, Integer>> getRangeEntries(int startSentenceIndex,
                                                                      int endSentenceIndex);

    /**
     * Supplies the audio add-on used by the upgrade flow. A null return makes showUpgradeDialog do
     * nothing.
     */
    protected abstract ZhAudioSource getBillingManager();

    /**
     * Passes a URI for the text as a standalone word or phrase to
     * {@link UriBuilder#canOpenDetails}.
     *
     * @param text Word or phrase
     */
    private void speakText(String text, Context context) {
        // The first two arguments are null, so only the text shapes the URI.
        Uri uri = getDictionary().getLanguage().getStore().buildDefaultWordUri(null, null, text);
        UriBuilder.canOpenDetails(uri, context);
    }

    /**
     * Reads the preference only on the first call and afterwards returns the cached value. The
     * long-click listener also updates the cache.
     */
    private boolean isLongClickAlerted() {
        if (longClickedCache == null) {
            longClickedCache = AppPreferences.getInstance(context).getBoolean(
                    "alreadyLongClickedAtomicSound", false);
        }
        return longClickedCache;
    }

    /**
     * Sizes a column for two phonetic-suffix widths plus a space, with padding on each side. It
     * then spreads the columns evenly across the screen. For example, with suffix width 20, space
     * width 5 and 8dp equal to 16px, the preferred width is 45 + 32 = 77. A 1080px screen minus 2
     * × 10px padding leaves 1060. That gives floor(1060/77) = 13 columns, floor(1060/13) = 81, and
     * 81 × 0.95 truncates to 76.
     */
    private static int computeColumnWidth(TextPaint paint,
                                          PhoneticType phoneticType, Context context) {
        float w = paint.measureText(phoneticType.getSuffix());
        float h = paint.measureText(" ");
        int preferredW = (int) (w * 2 + h) + 2 * BitmapFiles.dpToPx(COL_WIDTH_PADDING, context);
        Display d = BitmapFiles.getDisplay(context);
        Point p = new Point();
        d.getSize(p);
        float screenW = (p.x - getPaddingPx(context) * 2) * 1f;

        // calculate the number of columns and the resulting exact width of each column
        int bestNumCols = (int) Math.floor(screenW / preferredW);

        double bestW = Math.floor(screenW / bestNumCols);

        // shave off 5%
        return (int) (bestW * 0.95d);
    }

    /**
     * A negative size leaves the ListView's current divider height unchanged.
     */
    public static void setListDivider(int size, ListView lv) {
        if (size >= 0) {
            lv.setDividerHeight(size);
        }
    }

    /**
     * Compat padding keeps the card's shadow space consistent across platform versions.
     */
    public static CardView wrapInCard(View oldLayout, Context context) {
        CardView card = new CardView(context);
        card.setUseCompatPadding(true);
        card.addView(oldLayout);
        return card;
    }

    /**
     * Horizontal screen padding of 5dp, converted to pixels. computeColumnWidth subtracts it
     * twice.
     */
    public static int getPaddingPx(Context context) {
        final int dp = 5;
        return BitmapFiles.dpToPx(dp, context);
    }

    /**
     * Returns the panel held by the application singleton, not a new instance.
     */
    public static SoundboardPanel getInstance() {
        return AppBase.getInstance().getSoundboard();
    }

    /**
     * When the panel is already initialized, onSuccess runs synchronously on the calling thread.
     * Otherwise initialize() runs on an AsyncTask background thread, and the callback is invoked
     * on the main thread afterwards.
     */
    public void initAsync(final InitCallback callback) {
        if (initialized) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Void... voids) {
                // The second check under the panel's monitor means concurrent calls run
                // initialize() at most once. A caller that finds it already done returns null and
                // so reports success.
                synchronized (SoundboardPanel.this) {
                    if (!initialized) {
                        try {
                            initialize();
                            initialized = true;
                            return null;
                        } catch (Throwable t) {
                            AnalyticsFacade.logCategoryThrowable(
                                    AnalyticsFacade.LogCategory.SOUNDBOARD, "init", t);
                            return t;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Throwable throwable) {
                onInitFinished(throwable);
            }

            private void onInitFinished(Throwable throwable) {
                if (callback == null) {
                    return;
                }
                if (throwable == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(throwable);
                }
            }
        }.execute();
    }

    public boolean canPlay(String syllableAndNumber) {
        return player.canSpeak(syllableAndNumber);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns -1 when the volume check fails, otherwise the player's enqueue result. playRange
     * treats only a positive result as a queued sound.
     */
    public int playSound(String toneSyllable) {
        // skip playback if the volume check fails
        if (!AudioUtil.checkVolume(context))
            return -1;
        return player.enqueue(toneSyllable);
    }

    /**
     * Attempts to play an entire range of sentence files - or stops playback and leaves if it's already playing.
     * If playback can be initiated then the passed {@link BaseAudioPlayer.StateListener} will be relayed all
     * {@link BaseAudioPlayer.StateListener#onStateChanged(BaseAudioPlayer.PlaybackState)} events until
     * a state other than {@code PLAYING} or {@code PAUSED} is received, at which it will be removed.
     * @param start the starting sentence index
     * @param end   the ending sentence index
     * @param stateListener the {@link BaseAudioPlayer.StateListener} to listen for state changes
     * @return {@code true} if playback was able to be initiated {@code false} otherwise
     */
    public boolean playRange(int start, int end, final BaseAudioPlayer.StateListener stateListener) {
        if (player.isPlaying()) {
            stopPlayback();
            return false;
        }

        // The wrapper relays every state through onStateChanged and removes itself once a state
        // other than PAUSED or PLAYING arrives.
        player.addListener(new BaseAudioPlayer.StateListener() {
            @Override
            public void onStateChanged(BaseAudioPlayer.PlaybackState playbackState) {
                SoundboardPanel.this.onStateChanged(stateListener, playbackState);
                if (playbackState != BaseAudioPlayer.PlaybackState.PAUSED
                        && playbackState != BaseAudioPlayer.PlaybackState.PLAYING) {
                    player.removeListener(this);
                }
            }
        });

        // Entries whose level exceeds the maximum are skipped. A 1500ms silence goes between
        // queued sounds but not before the first or after the last. Playable sounds a, b and c
        // therefore play as a, silence, b, silence, c.
        int maxLevel = getMaxLevel();
        Map<EvriRoRule, Map<String, Integer>> lmap = getRangeEntries(start, end);
        int pauses = 0;
        for (Map.Entry<EvriRoRule, Map<String, Integer>> e : lmap.entrySet()) {
            Map<String, Integer> map1 = e.getValue();
            for (Map.Entry<String, Integer> e1 : map1.entrySet()) {
                int level = e1.getValue();
                if (level > maxLevel) {
                    continue;
                }
                String syllableAndTone = e1.getKey();
                if (canPlay(syllableAndTone)) {
                    // 1500ms silence after each sound that was queued
                    if (pauses != 0) {
                        pauses=0;
                        player.playSilence(1500);
                    }
                    if (playSound(syllableAndTone) > 0) {
                        pauses = 1;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Null entries in the set are skipped.
     */
    public void notifyListeners() {
        for (Refreshable l : listeners) {
            if (l != null) {
                l.refresh();
            }
        }
    }

    public abstract int getMaxLevel();

    /**
     * Tone pairs and their sandhi rules are Mandarin's, so only a Mandarin soundboard has the tone
     * pairs tab.
     */
    public boolean hasTonePairs() {
        return getDictionary().getLanguage() == Language.CMN;
    }

    public void addListener(Refreshable listener) {
        listeners.add(listener);
    }

    public void stopPlayback() {
        player.pause();
    }

    /**
     * Backed by a HashSet, so adding the same listener twice keeps one entry and the refresh order
     * is unspecified.
     */
    private final Set<Refreshable> listeners = new HashSet<>();

    /**
     * Removing the last listener after any session plays adds those plays to the stored "numPlays"
     * and resets sessionPlays, so they are not counted twice. Once the total reaches 100, it is
     * reported whenever it is at least double the last reported value. The first report comes at
     * 100 or more, the next at 200 or more, then 400 or more.
     */
    public void removeListener(Refreshable listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && sessionPlays > 0) {
            AppPreferences p = AppPreferences.getInstance(context);
            int n = p.getInt("numPlays", 0);
            Editor e = p.edit();
            n += sessionPlays;
            e.putInt("numPlays", n);
            if (n >= N_PLAYS_EXIT_RATING) {
                int prevReported = p.getInt("numPlaysReported", 0);
                if (n >= prevReported * 2) {
                    AnalyticsFacade.logStatsValue("numPlays", n);
                    e.putInt("numPlaysReported", n);
                }
            }
            e.apply();
            sessionPlays = 0;
        }
    }

    /**
     * Binds the sound text to the view and attaches the click listeners.
     */
    public void bindText(String genericUrl, TextView widget) {
        // The tag is the raw sound text that both click listeners read back. The playable listener
        // is attached here whatever the tile's level.
        widget.setTag(genericUrl);
        widget.setOnClickListener(clickListener);
        widget.setOnLongClickListener(longClickListener);
        // let the width wrap the content
        LayoutParams lp = widget.getLayoutParams();
        if (lp != null) {
            lp.width = LayoutParams.WRAP_CONTENT;
        }
    }

    public CardView createCard(Map<String, Integer> map, int maxLevel, PhoneticType phoneticType,
                                ViewGroup parent, LayoutInflater inflater) {
        // The columns are built first and then wrapped in a compat-padded card.
        ViewGroup cols = createColumns(map, maxLevel, phoneticType, parent, inflater);
        return wrapInCard(cols, parent.getContext());
    }

    public ViewGroup createColumns(Map<String, Integer> map, int maxLevel,
                              PhoneticType phoneticType, ViewGroup parent, LayoutInflater inflater){
        // The width is computed once from the first widget's paint and applied as the minimum
        // width of every tile. An empty map returns an empty FlowLayout.
        int minW = -1;
        final Context c = parent.getContext();
        ViewGroup colLayout = new FlowLayout(c, null, 0, 0);
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            String syllable = e.getKey();
            int level = e.getValue();
            TextView widget = createItemView(syllable, level <= maxLevel, phoneticType, parent, inflater);
            if (minW < 0) {
                minW = computeColumnWidth(widget.getPaint(), phoneticType, c);
            }
            widget.setMinWidth(minW);
            colLayout.addView(widget);
        }
        return colLayout;
    }

    /**
     * Tiles above the maximum level are drawn at half opacity and open the upgrade flow when
     * tapped. The tag keeps the unspaced text, while the displayed text is spaced the same way as
     * in the long-click listener.
     */
    public TextView createItemView(String syllable, boolean maxLevelIsGreaterThanOrEqual,
                                   PhoneticType phoneticType, ViewGroup parent,
                                   LayoutInflater inflater) {
        TextView widget = (TextView) inflater.inflate(R.layout.soundboard_list_item, parent, false);
        // dim items above the max level
        widget.setAlpha(maxLevelIsGreaterThanOrEqual ? 1 : 0.5f);
        widget.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        widget.setPadding(0, 0, 0, 0);
        widget.setTag(syllable);
        widget.setOnLongClickListener(longClickListener);
        // let the width wrap the content
        LayoutParams lp = widget.getLayoutParams();
        if (lp != null) {
            lp.width = LayoutParams.WRAP_CONTENT;
        }
        if (maxLevelIsGreaterThanOrEqual) {
            widget.setOnClickListener(clickListener);
        } else {
            widget.setOnClickListener(unplayableClickListener);
        }
        syllable = syllable.replaceAll("(\\d)", "$1 ").trim();
        widget.setText(PhoneticUtils.formatWords(syllable, phoneticType,
                getDictionary()));
        return widget;
    }

    /**
     * Returns null when the rule has no description for this phonetic type, so callers must handle
     * a missing header. Tapping the header shows the rule's explanation.
     */
    public TextView createDefinitionView(EvriRoRule pattern,
                                         PhoneticType pt, ViewGroup parent, LayoutInflater inflater) {
        String desc = pattern.getDescription(pt);
        if (desc == null)
            return null;
        TextView widget = (TextView) inflater.inflate(R.layout.definition_header, parent, false);
        widget.setText(context.getString(R.string.definition, desc));
        widget.setOnClickListener(view -> showDefinitionInfo(pattern, pt, view));
        return widget;
    }

    /**
     * Receives the outcome of initAsync. Results of a background run arrive on the main thread.
     */
    public interface InitCallback {

        void onSuccess();

        void onError(final Throwable t);
    }

    /**
     * Set only after initialize() returns normally inside the synchronized block. It is read by
     * initAsync and isInitialized.
     */
    private boolean initialized = false;
}
