/*
 * Shows one dictionary entry at a time from the entry sequence held by a BrowseContext, with
 * up/down stepping through that sequence and action-bar buttons for starring, audio, copying,
 * searching, links, tags and sharing. onCreate either rebinds an existing context or hands off to
 * BrowseContextLoader, and bindContext then builds the views and shows the entry at the context's
 * index. The activity keeps currentEntry and entryIndex as shared state. Following a synonym row
 * or a neighbouring dictionary entry changes currentEntry but not entryIndex, and the back key
 * uses that gap to step back through refreshEntry. Each showEntry rebuilds the entry layout,
 * invalidates the options menu so onPrepareOptionsMenu recreates the actions for the new entry,
 * and refreshes the navigation buttons. onPause persists the context and onDestroy closes it.
 */
package com.lannora.dictroid.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannora.dictroid.dictionary.Dictionary;
import com.lannora.dictroid.entry.DictEntry;
import com.lannora.dictroid.entry.DictionaryEntry;
import com.lannora.dictroid.entry.EntryFields;
import com.lannora.dictroid.entry.EntryFormatter;
import com.lannora.dictroid.display.DensityUtils;
import com.lannora.dictroid.framework.AppRegistry;
import com.lannora.dictroid.framework.ListItem;
import com.lannora.dictroid.framework.ViewTouchHandler;
import com.lannora.dictroid.lang.LanguageInfo;
import com.lannora.dictroid.lang.LanguageInfos;
import com.lannora.dictroid.query.ContextErrorDetail;
import com.lannora.dictroid.query.ContextException;
import com.lannora.dictroid.query.QueryMode;
import search.SearchQuery;
import com.lannora.dictroid.sequence.EntryFilter;
import com.lannora.dictroid.sequence.EntrySequence;
import com.lannora.dictroid.sequence.StreamingEntrySequence;
import com.lannora.dictroid.subject.Subject;
import com.lannora.dictroid.subject.SubjectFactory;
import com.lannora.dictroid.util.ActivityUtils;
import com.lannora.dictroid.util.CollectionUtil;
import com.lannora.dictroid.util.DictInfo;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.SafeTextView;
import com.lannora.dictroid.util.ToggleImageButton;
import com.lannora.hanping.app.lite.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class BrowseActivity extends SherlockFragmentActivity {

    static final String TAG = BrowseActivity.class.getSimpleName();

    public static boolean sFinishOnBack = false;

    /**
     * Holds the sequence, the starting index, starred/tag storage and the app host. It is null
     * until bindContext runs, so the lifecycle, key and menu handlers check it before use.
     */
    BrowseContext browseContext;

    /**
     * Taken from the context's host in bindContext, so it is only available after a context is
     * bound.
     */
    AppPreferences prefs;

    /**
     * If {@link #entryIndex} does not equal {@link BrowseContext#getIndex()},
     * then {@link #currentEntry} may differ from the
     * {@link EntrySequence#get(int)} for {@link BrowseContext#getSequence()}
     *
     * @see #refreshEntry()
     * @see BrowseContext#getSequence()
     */
    DictEntry currentEntry;

    /**
     * Position of the shown entry within the context's sequence. When an entry outside the
     * sequence is shown, this index stays put, and the test
     * currentEntry.equals(seq.get(entryIndex)) tells whether the view is currently on the
     * sequence.
     */
    private int entryIndex;

    /**
     * @see #onPrepareOptionsMenu(Menu)
     */
    private ToggleImageButton starToggleButton;

    /**
     * These action views are re-inflated on every onPrepareOptionsMenu, so they refer to the
     * latest menu only.
     */
    private ImageButton playAudioButton;
    private ImageButton copyButton;

    private View downButton;
    private View upButton;
    private TextView streamIndexView;

    /**
     * Whether the back button should return to the search page
     */
    private boolean ensureSearchOnBack = false;

    /**
     * Tag id to use for the current word, -1 until one is chosen
     */
    long starredTagId = -1L;

    /**
     * Cached flag, cleared whenever a new entry is shown
     */
    Boolean cachedFirstFlag = null;

    /**
     * Cached flag, cleared whenever a new entry is shown
     */
    Boolean cachedSecondFlag = null;

    long pendingStarId = -1L;

    /**
     * Read in bindContext from the preference "longPressStarHintNotNeeded", defaulting to false.
     */
    boolean longPressHintNotNeeded = false;

    /**
     * Pixel sizes computed in onCreate from 32dp and 16dp and used for the dictionary icon rows
     * under the entry; -1 before onCreate.
     */
    private int imageHeight = -1;
    private int imageMargin = -1;

    boolean suppressNavigation = false;

    /**
     * Built in onPrepareOptionsMenu for the current entry and set to null when the entry has no
     * search terms or links; onOptionsItemSelected invokes them for items 8 and 9.
     */
    private View.OnClickListener searchClickListener = null;
    private View.OnClickListener linksClickListener = null;

    // ------------------------------------------------------------------------
    // Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CollectionUtil.initialize(false, this);
        AppRegistry.init(this);
        super.onCreate(savedInstanceState);
        // Converts density-independent sizes to pixels, e.g. at a density of 2.0 this gives a 64px
        // icon height and a 32px margin.
        imageHeight = DensityUtils.dpToPx(32, this);
        imageMargin = DensityUtils.dpToPx(16, this);
        // Makes the volume keys adjust the media stream while this screen is showing, which is the
        // stream used for pronunciation audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // When the field already holds a context, it is rebound directly and the event is logged;
        // the intent checks and the load are skipped.
        if (browseContext != null) {
            ErrorReporter.logEvent("browseContextAlreadySet", null, null, this);
            bindContext(browseContext);
        } else {
            final Intent intent = getIntent();
            // An entry URI in the intent data is required, because without one there is nothing to
            // load, so the activity finishes at once.
            if (intent == null || getIntent().getData() == null) {
                Log.w(TAG, "Either intent or intent uri was null");
                finish();
                return;
            }
            // The extra is ignored when SearchActivity is the caller, since a plain back then
            // already lands on search.
            ensureSearchOnBack = intent.getBooleanExtra(
                    "ensureSearchActivityOnBack", false) && !isCalledFromSearch();
            // Any load failure goes to onContextFailure, which chooses how to leave the screen.
            try {
                BrowseContextLoader.load(this);
            } catch (Exception e) {
                onContextFailure(e);
            }
        }
    }

    public void bindContext(BrowseContext browseContext) {
        // The context is closed here because it is never stored in the field, so onDestroy would
        // not close it.
        if (isFinishing()) {
            Log.i(TAG, "BrowseActivity already finishing, so don't bother drawing the UI");
            browseContext.close();
            return;
        }
        this.browseContext = browseContext;
        this.prefs = browseContext.app.getHost().prefs;
        this.longPressHintNotNeeded = prefs.getBoolean(
                "longPressStarHintNotNeeded", false);
        // the sequence may still be loading, so listen for further entries
        final EntrySequence seq = browseContext.getSequence();
        // While a streaming sequence is still loading, a LoadListener holding this activity is
        // registered so it can be told about entries that arrive later.
        if (seq instanceof StreamingEntrySequence && !seq.isComplete()) {
            seq.addLoadListener(new LoadListener(this));
        }
        // Views must exist before showEntry, which looks up the entry layout and updates the
        // navigation buttons.
        initViews();
        final DictEntry entry = browseContext.getEntry();
        // A missing entry at the context's index means there are no results, so the screen
        // finishes instead of showing an empty page.
        if (entry == null) {
            ErrorReporter.logEvent("browseActivityNoResults", null, null, this);
            finish();
            return;
        }
        // Navigation starts from the context's own index.
        this.entryIndex = browseContext.getIndex();
        showEntry(entry);
    }

    /**
     * @param e may be null
     */
    public void onContextFailure(Exception e) {
        Log.i(TAG, "onCreateBrowseContextFailure()");
        // Only a non-null exception is reported, annotated with the intent's data URI when there
        // is an intent.
        if (e != null) {
            final Intent intent = getIntent();
            final Map<String, String> annotations = Collections.singletonMap("intentData",
                    intent == null ? null : String.valueOf(intent.getData()));
            ErrorReporter.logError("browseContextError", e, annotations, this);
        }
        // The exit path is chosen in this order. A search caller gets a plain finish, which
        // returns to search. A ContextException carrying a ContextErrorDetail shows its title and
        // message first. A caller that is another BrowseActivity also gets a plain finish. Any
        // other case starts the fallback intent so the user lands somewhere before this screen
        // closes.
        if (isCalledFromSearch()) {
            finish();
        } else if (e instanceof ContextException
                && ((ContextException) e).getDetail() instanceof ContextErrorDetail) {
            final ContextErrorDetail detail = (ContextErrorDetail) ((ContextException) e)
                    .getDetail();
            ActivityUtils.showDialog(this, detail.message, detail.title);
            finish();
        } else if (isCalledFromSameActivity()) {
            finish();
        } else {
            startActivity(ActivityUtils.getFallbackIntent(this));
            finish();
        }
    }

    private boolean isCalledFromSearch() {
        // getCallingActivity is non-null only when this activity was started for a result, and the
        // caller is matched by a substring of its class name.
        final ComponentName componentName = getCallingActivity();
        return componentName != null
                && componentName.getClassName().contains(SearchActivity.class.getSimpleName());
    }

    private boolean isCalledFromSameActivity() {
        final ComponentName componentName = getCallingActivity();
        // Unlike the search check, this requires an exact match of the caller's full class name.
        return componentName != null && getClass().getName().equals(componentName.getClassName());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops event-bus handlers such as the one registered in onActivityResult, so none stays
        // active across a pause.
        ActivityEventBus.getInstance().clearHandlers();
        if (browseContext != null) {
            // Clears cached per-entry data and persists the context. A streaming sequence is
            // released only while it is still incomplete.
            browseContext.clearCache();
            browseContext.persist(true);
            final EntrySequence seq = browseContext.getSequence();
            if (seq instanceof StreamingEntrySequence && !seq.isComplete()) {
                ((StreamingEntrySequence) seq).release();
            }
        }
    }

    @Override
    public void onStop() {
        if (browseContext != null) {
            // Marks the host inactive while this screen is stopped.
            browseContext.app.getHost().setActive(false);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (browseContext != null) {
            // The activity owns the bound context, so it is closed here as the screen ends.
            browseContext.close();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Results for request code 3 are not handled inline: a handler holding this activity
            // is registered on the event bus. Android delivers results before onResume, so this
            // registration comes after the onPause clear and lasts until the next pause.
            case 3:
                final ActivityResultHandler handler = new ActivityResultHandler(this);
                ActivityEventBus.getInstance().register(handler);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ------------------------------------------------------------------------
    // Init/Load device-independent views

    private void initViews() {
        // Replaces the action bar title with a custom view and uses the host's icon for home.
        setContentView(R.layout.browse_activity);
        final ActionBar ab = getSupportActionBar();
        ab.setIcon(browseContext.app.getHost().getIcon());
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.browse_action_bar);
        ab.setDisplayShowTitleEnabled(false);

        streamIndexView = (TextView) findViewById(R.id.StreamIndexTextView);

        // Both listeners hold this activity; updateNavigationButtons later enables or disables
        // these buttons.
        downButton = findViewById(R.id.DownButton);
        downButton.setOnClickListener(new DownClickListener(this));

        upButton = findViewById(R.id.UpButton);
        upButton.setOnClickListener(new UpClickListener(this));
    }

    /**
     * Steps back one level. If the sequence entry at entryIndex differs from the shown entry, that
     * sequence entry is shown and entryIndex is kept. Otherwise entryIndex returns to the
     * context's index and the context's entry is shown. For example, after starting at index 2,
     * stepping down to 5 and tapping a synonym, the first back shows entry 5 and the second shows
     * entry 2.
     */
    private void refreshEntry() {
        final EntrySequence seq = browseContext.getSequence();
        if (seq != null) {
            final DictEntry tentativeEntryToDisplay = seq.get(entryIndex);
            if (tentativeEntryToDisplay != null && !currentEntry.equals(tentativeEntryToDisplay)) {
                showEntry(tentativeEntryToDisplay);
                return;
            }
        }
        entryIndex = browseContext.getIndex();
        final DictEntry entry = browseContext.getEntry();
        if (entry != null) {
            showEntry(entry);
        }
    }

    /**
     * Tells the user, with a short toast naming the tag, that the default tag is being used, and
     * records that tag as the current choice.
     */
    final void useDefaultTag() {
        final long defaultTagId = browseContext.getDefaultTagId();
        Toast.makeText(this, getString(R.string.using_default_tag_X, browseContext.getTagName(defaultTagId)),
                Toast.LENGTH_SHORT).show();
        starredTagId = defaultTagId;
    }

    /**
     * Moves entryIndex one step within the sequence and shows the entry there. The button for that
     * direction is disabled when there is no sequence or when the move would leave the range
     * 0..size-1. For example, with size 3 and index 2, a move down is refused.
     */
    private boolean navigateEntry(boolean downIfTrue) {
        final View btnToActivateAfterwards;
        boolean success = false;
        if (downIfTrue) {
            btnToActivateAfterwards = downButton;
        } else {
            btnToActivateAfterwards = upButton;
        }
        final EntrySequence seq = browseContext.getSequence();
        if (seq == null) {
            btnToActivateAfterwards.setEnabled(false);
            return false;
        } else if(!currentEntry.equals(seq.get(entryIndex))) {
            return false;
        } else if (downIfTrue) {
            if (seq.size() > 1 && entryIndex < seq.size() - 1) {
                entryIndex++;
            } else {
                btnToActivateAfterwards.setEnabled(false);
                return false;
            }
        } else {
            if (seq.size() > 1 && entryIndex > 0) {
                entryIndex--;
            } else {
                btnToActivateAfterwards.setEnabled(false);
                return false;
            }
        }
        final DictEntry entryToDisplay = seq.get(entryIndex);
        // A null entry at the new index is not shown, and false is returned.
        if (entryToDisplay == null) {
            return false;
        }
        showEntry(entryToDisplay);
        success = true;
        return success;
    }

    /**
     * Navigate to next entry within dictionary
     *
     * @param downIfTrue down indicates next, up indicates previous
     * @return whether navigation was performed
     */
    final boolean navigateDictionaryEntry(boolean downIfTrue) {
        // Only DictionaryEntry has next and previous neighbours within its dictionary. These are
        // shown without changing entryIndex, so the view leaves the sequence and the sequence
        // buttons turn off.
        if (!(currentEntry instanceof DictionaryEntry)) {
            return false;
        }
        final DictionaryEntry entry;
        if (downIfTrue) {
            entry = ((DictionaryEntry) currentEntry).getNext();
        } else {
            entry = ((DictionaryEntry) currentEntry).getPrevious();
        }
        if (entry == null) {
            return false;
        } else {
            showEntry(entry);
            return true;
        }
    }

    /**
     * Rebuilds the view for the same entry, e.g. after display settings change.
     */
    public void redisplayEntry() {
        if (currentEntry != null) {
            showEntry(currentEntry);
        }
    }

    final void updateNavigationButtons() {
        // A null downButton means initViews has not run yet.
        if (downButton == null) {
            return;
        }
        streamIndexView.setVisibility(View.VISIBLE);
        final EntrySequence seq = browseContext.getSequence();
        boolean up = false;
        boolean down = false;
        // Both buttons stay disabled unless the shown entry is the sequence entry at entryIndex.
        // When it is, down needs a later index and up an earlier one, and an incomplete streaming
        // sequence is asked to prefetch around the current index. An entry off the sequence hides
        // the counter.
        if (currentEntry != null && seq != null) {
            if (currentEntry.equals(seq.get(entryIndex))) {
                down = entryIndex < seq.size() - 1;
                up = entryIndex > 0;
                final EntrySequence streamSeq = browseContext.getSequence();
                if (streamSeq instanceof StreamingEntrySequence && !streamSeq.isComplete()) {
                    ((StreamingEntrySequence) streamSeq).prefetch(entryIndex, true);
                }
            } else {
                streamIndexView.setVisibility(View.INVISIBLE);
            }
        }
        downButton.setEnabled(down);
        downButton.setFocusable(down);
        upButton.setEnabled(up);
        upButton.setFocusable(up);

        // The counter is 1-based and marks an unfinished sequence with "+": index 0 of 20 loaded
        // entries, still loading, reads "1  of  20+". An empty or missing sequence gives an empty
        // string.
        String text = "";
        if (seq != null && !seq.isEmpty()) {
            text = (entryIndex + 1) + "  of  " + seq.size();
            if (!seq.isComplete()) {
                text += "+";
            }
        }
        streamIndexView.setText(text);
    }

    /**
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Repeated key events go straight to the default handling.
        if (event.getRepeatCount() != 0) {
            return super.onKeyUp(keyCode, event);
        }
        // Back first returns from an off-sequence entry, or from a moved index, through
        // refreshEntry and consumes the key. Only when the view is already at the context's index
        // does back leave the screen, going to search when ensureSearchOnBack is set. With no
        // context bound, false is returned without the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (browseContext == null) {
                return false;
            }
            boolean tryAgain = false;
            final EntrySequence seq = browseContext.getSequence();
            if (currentEntry == null || seq == null) {
                // do nothing
            } else if(!currentEntry.equals(seq.get(entryIndex))) {
                tryAgain = true;
            } else if (entryIndex != browseContext.getIndex()) {
                tryAgain = true;
            }
            if (tryAgain) {
                refreshEntry();
                return true;
            } else {
                if (ensureSearchOnBack) {
                    returnToSearch();
                    return true;
                }
            }
        } else if (KeyEvent.KEYCODE_SEARCH == keyCode) {
            returnToSearch();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * @see android.app.Activity#onKeyLongPress(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean success = false;
        // A long back press skips the step-back behaviour and goes straight to search.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToSearch();
            success = true;
        }
        return success;
    }

    /**
     * Targets SearchActivity by explicit class name in this package, then finishes so this screen
     * is not left beneath it.
     */
    private void returnToSearch() {
        final Intent intent = new Intent();
        intent.setClassName(getPackageName(), SearchActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // this removes every activity on top of
        // search from history
        startActivity(intent);
        finish();
    }

    /**
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onPrepareOptionsMenu(com.actionbarsherlock.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on each prepare for the current entry;
        // invalidateOptionsMenu in showEntry triggers this.
        if (browseContext == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        menu.clear();
        if (currentEntry == null) {
            return true;
        }

        // The attribute array supplies the action icons by index and is recycled at the end of
        // this method, so any early return added below needs to recycle it too.
        final TypedArray a = obtainStyledAttributes(
                com.lannora.lib.ui.res.Styleable.ActionBarDrawables
        );
        // Items 5, 6 and 7 carry their own action views with click listeners, and
        // onOptionsItemSelected treats a direct selection of them as an error.
        MenuItem item = menu.add(Menu.NONE, 5, 0, R.string.star);
        starToggleButton = (ToggleImageButton) getLayoutInflater().inflate(
                R.layout.action_toggle_button, null);
        starToggleButton.setImageDrawable(a.getDrawable(10));
        item.setActionView(starToggleButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        setupStarButton(starToggleButton);

        item = menu.add(Menu.NONE, 6, 0, R.string.play_audio);
        playAudioButton = (ImageButton) getLayoutInflater().inflate(R.layout.action_button, null);
        playAudioButton.setImageDrawable(a.getDrawable(9));
        item.setActionView(playAudioButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        setupAudioButton(playAudioButton, currentEntry.getSubject());

        item = menu.add(Menu.NONE, 7, 0, R.string.copy);
        copyButton = (ImageButton) getLayoutInflater().inflate(R.layout.action_button, null);
        copyButton.setImageDrawable(a.getDrawable(2));
        item.setActionView(copyButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        setupCopyButton(copyButton);

        // The search action is added only when the subject yields search terms for this entry; its
        // listener is stored for item 8.
        final Subject subject = currentEntry.getSubject();
        final List<String> searchTerms = subject.getSearchTerms(currentEntry);
        final LanguageInfo lang = subject.getLanguage().getInfo();
        if (searchTerms.isEmpty()) {
            this.searchClickListener = null;
        } else {
            menu.add(Menu.NONE, 8, 0, R.string.search)
                    .setIcon(a.getDrawable(8))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            this.searchClickListener = new SearchMenuAction(this, searchTerms, lang);
        }

        // Labels are copied into an array in the same order as the links, so label i matches link
        // i in the list handed to the listener.
        final List<ListItem> links = new LinkedList<ListItem>(browseContext.getLinks(currentEntry));
        if (links.isEmpty()) {
            this.linksClickListener = null;
        } else {
            menu.add(Menu.NONE, 9, 0, R.string.links)
                    .setIcon(a.getDrawable(5))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            final CharSequence[] linkLabels = new CharSequence[links.size()];
            for (int i = 0; i < linkLabels.length; i++) {
                linkLabels[i] = links.get(i).getLabel();
            }
            this.linksClickListener = new LinksMenuAction(this, linkLabels, links);
        }

        // Items 2 (tags) and 3 (share) always stay in the overflow menu.
        menu.add(Menu.NONE, 2, 0, R.string.tags).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(
                Menu.NONE, 3, 0, R.string.share
        ).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_NEVER
        );

        // the result of this query is not used
        final Intent ttsIntent = CollectionUtil.buildIntent("", null, "", null);
        getPackageManager().queryIntentActivities(ttsIntent, 0).isEmpty();

        a.recycle();

        return true;
    }

    private void setupStarButton(ToggleImageButton starButton) {
        // The tag choice resets with each new star button, and the checked state shows whether the
        // current entry already has a starred id of 0 or more.
        starredTagId = -1L;
        starButton.setOnClickListener(new StarClickListener(this, starButton));
        starButton.setOnLongClickListener(new StarLongClickListener(this, starButton));
        if (currentEntry != null) {
            final long id = browseContext.findStarredId(currentEntry.getFields());
            starToggleButton.setChecked(id >= 0);
        }
    }

    private void setupAudioButton(View playAudioButton, Subject subject) {
        playAudioButton.setOnClickListener(new AudioClickListener(this));
        playAudioButton.setOnLongClickListener(new AudioLongClickListener(this));
    }

    private void setupCopyButton(View copyButton) {
        copyButton.setOnClickListener(new CopyClickListener(this));
        copyButton.setOnLongClickListener(new CopyLongClickListener(this));
    }

    /**
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Uses a local copy of the entry and does nothing when no entry is shown.
        final DictEntry entry = currentEntry;
        if (entry == null) {
            return false;
        }
        switch (item.getItemId()) {
        // The tags item goes through toggleStar, which stars the entry first if needed.
        case 2:
            toggleStar();
            return true;
        case 9:
            if (linksClickListener != null) {
                linksClickListener.onClick(null);
            }
            return true;
        case 8:
            if (searchClickListener != null) {
                searchClickListener.onClick(null);
            }
            return true;
        // these do not appear in drop-down menus normally
        case 7:
            throw new IllegalStateException("Clipboard menu item unexpectedly invoked");
        case 6:
            throw new IllegalStateException("Play audio menu item unexpectedly invoked");
        case 5:
            throw new IllegalStateException("Star menu item unexpectedly invoked");
        // The share subject is the entry formatted on one line with spaces as separators, the body
        // is its plain text, and a null subject is passed through as null.
        case 3: {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            final EntryFormatter formatter = SubjectFactory.forEntry(entry);
            CharSequence subjectText = formatter.formatText(entry, false, true, " ");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText == null ? null : subjectText.toString());
            shareIntent.putExtra(Intent.EXTRA_TEXT, formatter.getPlainText(entry));
            startActivity(shareIntent);
            return true;
        }
        // Builds an intent from the entry text, using "\n" as the separator, and the headword
        // summary. The target language is the dictionary source's language for a DictionaryEntry.
        // Otherwise it is Chinese when the source language is English and English for any other
        // source, so a non-dictionary English entry targets Chinese.
        case 4: {
            final EntryFormatter formatter = SubjectFactory.forEntry(entry);

            final String entryText = String.valueOf(
                    formatter.formatText(entry, false, false, "\n")
            );

            final String headword = String.valueOf(
                    formatter.formatSummary(entry, null)
            );

            final Language sourceLang = entry.getSubject().getLanguage();
            final LanguageInfo targetLang;
            if (entry instanceof DictionaryEntry) {
                targetLang = ((DictionaryEntry)entry)
                        .getDictionary()
                        .getSource()
                        .getInfo()
                        .getLanguageInfo();
            } else {
                targetLang = null;
            }

            final Intent launchIntent =
                    CollectionUtil.buildIntent(entryText, sourceLang, headword,
                            targetLang == null
                                    ? Language.EN == sourceLang
                                    ? LanguageInfos.CHINESE
                                    : LanguageInfos.ENGLISH
                                    : targetLang
                    );
            startActivity(launchIntent);
            return true;
        }
        default:
            break;
        }
        return false;
    }

    /**
     * Never removes a star. It adds the entry to the starred store when it is not starred yet,
     * ticks the button, and then always opens the tags dialog. A failed add, meaning a negative
     * id, shows a message and stops before the dialog.
     */
    final void toggleStar() {
        long starId;
        starId = browseContext.findStarredId(currentEntry.getFields());
        if (starId < 0) {
            starId = browseContext.addStarred(currentEntry.getFields(), currentEntry.getSearchKey());
            if (starId < 0) {
                browseContext.app.getHost().showMessage(R.string.unable_to_star_word);
                return;
            }
            starToggleButton.setChecked(true);
        }
        showTagsDialog(starId);
    }

    /**
     * Requires a starred id of 0 or more. The tag cursor is fetched only to confirm that the
     * starred database can be read and is closed right away. A null cursor or an SQLiteException
     * shows an error message instead of opening the dialog.
     */
    private void showTagsDialog(long starredId) {
        if (starredId < 0) {
            throw new IllegalStateException("Cannot set tag ids when word is not starred");
        }
        boolean success = false;
        Cursor tagCur = null;
        try {
            tagCur = browseContext.getStarredTags(starredId);
            success = tagCur != null;
        } catch (SQLiteException e) {
            final Map<String, String> annotations = Collections.singletonMap(
                    "starredId", String.valueOf(starredId));
            ErrorReporter.logEvent("starredDbGetStarredListError", e, annotations, this);
        } finally {
            if (tagCur != null) {
                tagCur.close();
            }
        }
        if (!success) {
            browseContext.app.getHost().showMessage(R.string.unable_to_fetch_tags);
            return;
        }
        final Dialog dialog = DialogFactory.createTagDialog(new TagDialogListener(this, starredId),
                this);
        // A dialog that could not be created is reported as a starred-database error.
        if (dialog == null) {
            browseContext.app.getHost().showMessage(R.string.error_X, "Starred database error");
        } else {
            dialog.show();
        }
    }

    /**
     * Shows an entry view
     */
    private void showEntry(DictEntry entry) {
        // A null entry fails fast here instead of leaving a half-built view.
        if (entry == null) {
            throw new NullPointerException("entry null");
        }
        this.currentEntry = entry;
        // The context cache and both cached flags belong to the previous entry, so they are
        // cleared before the new one is shown.
        browseContext.clearCache();
        cachedSecondFlag = null;
        cachedFirstFlag = null;
        final View scroller = findViewById(R.id.entry_scroll_view);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.entry_view);
        // The entry area is rebuilt from scratch for each entry.
        layout.removeAllViews();

        // The fling detector uses the device's scaled touch slop and minimum fling velocity. The
        // touch handler is attached to the scroller and to every view added below, so gestures on
        // child views still reach it.
        final ViewConfiguration config = ViewConfiguration.get(this);
        final int touchSlop = config.getScaledTouchSlop();
        final int minimumVelocity = config.getScaledMinimumFlingVelocity();
        final GestureDetector flingGestureDetector =
                new GestureDetector(new FlingGestureListener(this, scroller, layout, touchSlop,
                        minimumVelocity));

        final ViewTouchHandler targetHandler = new TouchTargetHandler(this, flingGestureDetector);
        targetHandler.attach(scroller);

        final LayoutInflater inflater = getLayoutInflater();

        final EntryFormatter formatter = SubjectFactory.forEntry(entry);

        View entryView;
        // A formatting failure is logged with the entry text, and the main view is left out, but
        // the other-dictionary rows below are still built.
        try {
            entryView = formatter.createView(entry, inflater, targetHandler);
        } catch (Exception e) {
            ErrorReporter.logError(
                    "formatError",
                    e,
                    Collections.singletonMap("entry", String.valueOf(entry)),
                    this
            );
            entryView = null;
        }

        starredTagId = -1L;

        final Subject subject = entry.getSubject();
        if (entryView != null) {
            layout.addView(entryView);
        }

        // The entry's own dictionary is taken out of the subject's dictionaries so only the others
        // are offered; if it was not in the set, the mismatch is logged.
        final SortedSet<Dictionary> synonymDicts = subject.getDictionaries();
        if (
                (entry instanceof DictionaryEntry)
                        && ((DictionaryEntry)entry).getDictionary() != null

        ) {
            final Dictionary dict = ((DictionaryEntry)entry).getDictionary();
            if (dict != null) {
                if (!synonymDicts.remove(dict)) {
                    Log.e(TAG, "Dict should be in list: " + dict + ": "
                            + synonymDicts);
                }
            }
        }
        // Only the first remaining dictionary is searched, using the headword, alternate form and
        // reading in default query mode.
        if (!synonymDicts.isEmpty()) {
            final EntryFields fields = entry.getFields();
            final String[] qs = new String[]{
                    fields.getHeadword(), fields.getAlternate(), fields.getReading()
            };
            final Dictionary dict = synonymDicts.first();
            final Uri uri = dict.getSource().getInfo().uri;
            final EntrySequence searchResults =
                    dict.search(new SearchQuery(uri, QueryMode.DEFAULT, qs));
            try {
                // Rows are added only when the results are ready right away. Each result gets an
                // icon row of imageHeight with an imageMargin top gap, followed by a centred
                // title, and both open that entry through the same listener.
                if (searchResults.isReady((EntryFilter) null)) {
                    final DictInfo dictInfo = dict.getSource().getInfo();
                    for (int i = 0; i < searchResults.size(); i++) {
                        final DictionaryEntry nextEntry = (DictionaryEntry)searchResults.get(i);
                        final EntryClickListener clickListener =
                                new EntryClickListener(this, nextEntry);

                        final ImageView view = new ImageView(this);
                        view.setOnClickListener(clickListener);

                        final LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        imageHeight);
                        params.setMargins(0, imageMargin, 0, 0);
                        view.setLayoutParams(params);
                        view.setImageBitmap(dictInfo.bitmap);
                        targetHandler.attach(view);
                        layout.addView(view);

                        final SafeTextView textView = new SafeTextView(this);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        textView.setText(SubjectFactory.forEntry(nextEntry)
                                .formatTitle(nextEntry));
                        textView.setOnClickListener(clickListener);
                        targetHandler.attach(textView);
                        layout.addView(textView);
                    }
                }
            } finally {
                // The result sequence is closed even if building a row throws.
                searchResults.close();
            }
        }
        // The menu must be rebuilt for the new entry's star, links and search terms, and the
        // buttons must reflect whether the entry is still on the sequence.
        invalidateOptionsMenu();
        updateNavigationButtons();
    }

}
