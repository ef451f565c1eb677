/*
 * Shows one dictionary entry at a time and lets the user move through the stream of results it
 * came from, with star, audio, copy, links, notes, tags and share actions. onCreate turns the
 * launch URI into a DetailsContextFactory and binds the AppContext; a DetailsStreamNavigator then
 * arrives at onContextReady, while errors go to onContextFailure, which may open a search or home
 * screen and always finishes. showEntry is the one step that displays an entry: it uses either a
 * three-page ViewPager (entries with a dictionary entry) or a plain list, then rebuilds the action
 * menu and the previous/next state. The navigator, current entry, current adapter and preferences
 * are shared by all handlers, so most of them need onContextReady to have run first. The static
 * pendingContext and dataChanged fields hold state beyond this instance: createIntent stores the
 * stream, and edits made here set the flag.
 */
package com.lannora.dictroid.ui;

import app.analytics.AnalyticsFacade;
import anki.hanping.AnkiIntegration;
import app.dict.hanzi.HanziEntry;
import app.core.AppBase;
import com.lannora.dictroid.util.BitmapFiles;
import app.dict.entry.ComplexHeaderPrefs;
import app.dict.entry.Countable;
import app.dict.entry.Entry;
import app.dict.entry.EntryActions;
import app.dict.entry.EntryListAdapter;
import app.dict.entry.Meaning;
import app.dict.entry.Refreshable;
import app.lookup.LookupItem;
import app.search.AnkiCollection;
import app.search.SearchLang;
import app.dict.entry.Item;
import search.BaseQuery;
import search.SearchQuery;
import app.stream.EntryStream;
import app.stream.PausableStream;
import app.tags.BaseTag;
import app.tags.TagManager;
import app.tags.UserWordStore;
import app.dict.words.Word;
import app.tts.TtsManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.database.StaleDataException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.Callback;
import com.lannora.dictroid.framework.FirstTimeInstallService;
import com.lannora.dictroid.framework.InstallHost;
import com.lannora.dictroid.framework.SearchHistory;
import com.lannora.dictroid.query.QueryException;
import com.lannora.dictroid.ui.DetailsStreamNavigator.DetailsEntry;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.LanguagePreferences;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.UserPreferences;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("deprecation")
public class DetailsActivity extends AppCompatActivity {

    private static final String TAG = DetailsActivity.class.getSimpleName();
    /**
     * Null until onContextReady stores the navigator; handlers that use it without a null check
     * need the menu and views to exist, and those are only built from that point on.
     */
    @Nullable
    private DetailsStreamNavigator detailsContext;
    @Nullable
    private NavigationDrawerController navigationController;
    /**
     * Loaded from the longPressStarHintNotNeeded preference in onContextReady; the first star
     * click sets both the field and the preference, so the preference is written once.
     */
    private boolean longPressHintShown = false;
    /**
     * True between onResume and onPause; refreshReceiver uses it to choose between refreshing now
     * and setting pendingRefresh, which onResume consumes.
     */
    private boolean resumed = false;
    private boolean pendingRefresh = false;
    /**
     * Set from the AppContext in onContextReady; star clicks, link consent and lookup counting all
     * read or write it, so they depend on that call.
     */
    @Nullable
    private AppPreferences prefs;
    /**
     * Written by createIntent with the stream being opened; being static, it outlives any one
     * activity instance.
     */
    public static EntryStream pendingContext;
    /**
     * Only ever set to true in this class: by star clicks, note saves and tag edits.
     */
    public static boolean dataChanged;
    private ActionMenuView menuView;

    /**
     * Short press goes to onCopyClick and long press to onCopyLongClick; links and audio below
     * follow the same pattern.
     */
    private void bindCopyButton(View v) {
        v.setOnClickListener(this::onCopyClick);
        v.setOnLongClickListener(this::onCopyLongClick);
    }

    private void bindLinksButton(View v) {
        v.setOnClickListener(this::onLinksClick);
        v.setOnLongClickListener(this::onLinksLongClick);
    }

    private void bindAudioButton(View v) {
        v.setOnClickListener(this::onPlayAudioClick);
        v.setOnLongClickListener(this::onPlayAudioLongClick);
    }

    /**
     * Binds the star to whatever entry is current now; it runs from buildMenu and again from
     * refreshMenu when the collection reports a change, so the checked state follows stars made
     * elsewhere. The click lambda captures this detailsEntry, so a click acts on the entry the
     * button was bound with.
     */
    private void bindStarButton(@Nullable final ToggleImageButton starButton) {
        if (starButton == null) {
            return;
        }
        final DetailsEntry detailsEntry = detailsContext.getCurrentEntry();
        if (detailsEntry == null) {
            // With no current entry the button stays in the menu but is disabled.
            starButton.setEnabled(false);
            return;
        }
        starButton.setEnabled(true);
        starButton.setOnClickListener(v -> DetailsActivity.this.onStarClick(starButton, detailsEntry, v));
        starButton.setOnLongClickListener(this::onStarLongClick);
        starButton.setChecked(detailsEntry.isStarred());
    }

    private boolean onStarLongClick(@SuppressWarnings("unused") View v) {
        showTagDialog();
        return true;
    }

    /**
     * A checked button with a negative star id is logged and left alone, and dataChanged is not
     * set in that case; otherwise a checked button leads to a prompt and an unchecked one unstars
     * the entry, and both set dataChanged.
     */
    private void onStarClick(ToggleImageButton starButton, DetailsEntry detailsEntry,
                             @SuppressWarnings("unused") View v) {
        // The first click records that the long-press hint is no longer needed; the field keeps
        // later clicks from writing the preference again.
        if (!longPressHintShown) {
            longPressHintShown = true;
            prefs.edit().putBoolean("longPressStarHintNotNeeded", true).apply();
        }
        if (starButton.isChecked()) {
            if (detailsEntry.getStarId() < 0) {
                AppLog.debug(TAG, "For some reason word could not be starred: " + detailsEntry.getEntry());
                return;
            }
            // The Anki intro prompt is tried only when showLocationSnackbar returns false, so this
            // click never requests both prompts.
            if (!BackupRestoreActivity.showLocationSnackbar(2, this)) {
                AnkiIntegration.maybeShowIntroPrompt(true, this);
            }
        } else {
            detailsEntry.unstar();
        }
        dataChanged = true;
    }

    /**
     * Uses currentEntry, which showEntry sets, rather than asking the navigator; playAudio gets
     * false here and true on a long press.
     */
    private void onPlayAudioClick(@SuppressWarnings("unused") View v) {
        if (currentEntry == null) {
            return;
        }
        currentEntry.playAudio(false);
    }

    /**
     * Returning playAudio's result leaves the long press unconsumed when nothing was played, and
     * false when no entry is shown.
     */
    private boolean onPlayAudioLongClick(View v) {
        if (currentEntry == null) {
            return false;
        }
        return currentEntry.playAudio(true);
    }

    /**
     * A short press adds the current entry to favorites; only the long press touches the
     * clipboard.
     */
    private void onCopyClick(@SuppressWarnings("unused") View v) {
        if (currentEntry == null) {
            return;
        }
        currentEntry.addToFavorites();
    }

    /**
     * Copies the headword, or appends it to text already on the clipboard. Example: clipboard
     * holds "ab" and the headword is "cd", so the appended toast shows and "abcd" is copied; with
     * a blank clipboard only "cd" is copied. A blank headword returns false without copying.
     */
    private boolean onCopyLongClick(View v) {
        final EntryActions detailsEntry = detailsContext.getCurrentEntry();
        if (detailsEntry == null) {
            return false;
        }
        String headwordText = detailsEntry.getHeadword();
        if (TextHelper.isBlank(headwordText)) {
            return false;
        }
        // Without a ClipboardManager service the long press is not consumed and nothing is copied.
        if (getSystemService(ClipboardManager.class) == null) {
            return false;
        }
        String clipboardText = AppUtils.getClipboardText(true, v.getContext());
        if (TextHelper.isBlank(clipboardText)) {
            Toaster.showResToast(v.getContext(), R.string.copiedComplexTermToClipboard, headwordText);
        } else {
            String appendedText = clipboardText + headwordText;
            Toaster.showResToast(v.getContext(), R.string.appendedTermToClipboard, headwordText);
            headwordText = appendedText;
        }
        AppBase.get().copyToClipboard(headwordText);
        return true;
    }

    private void onLinksClick(@SuppressWarnings("unused") View v) {
        showLinksDialog();
    }

    /**
     * Unlike the short press, this does not go through showLinksDialog; it asks the links
     * activity, via the autoLaunchFirstLink extra, to open its first link. Any missing entry or
     * word key returns false.
     */
    private boolean onLinksLongClick(View v) {
        final EntryActions detailsEntry = detailsContext.getCurrentEntry();
        if (detailsEntry == null) {
            return false;
        }
        Entry entry = detailsEntry.getEntry();
        if (entry == null) {
            return false;
        }
        LookupItem headword = entry.getWordKey();
        if (headword == null) {
            return false;
        }
        Intent intent = ExternalLinksDialogActivity.createIntent(headword, entry.getMeaning(), this);
        intent.putExtra("autoLaunchFirstLink", true);
        AppUtils.startActivitySafely(intent, this);
        return true;
    }

    /**
     * Stores the navigator, hooks observers, builds the views and menu, counts the lookup and
     * shows the first entry. If the activity is already finishing, the navigator is closed here
     * because it was never stored, so onDestroy would not reach it.
     */
    public void onContextReady(final DetailsStreamNavigator detailsContext) {
        if (UiViewUtils.isActivityFinishedOrDestroyed(this)) {
            AppLog.info(TAG, "DetailsActivity already finishing, so don't bother drawing the UI");
            detailsContext.close();
            return;
        }
        AppContext.setActivity(this);
        this.detailsContext = detailsContext;
        // The observer is created once and registered on the first navigator's collection; a later
        // call keeps it and does not register again. onDestroy unregisters it.
        if (this.contextObserver == null) {
            this.contextObserver = createDataObserver();
            final UserWordStore collection = this.detailsContext.getLangContext().getCollection();
            if (collection != null) {
                // request notification of changes to tags or favorites, so we can update our UI
                collection.registerObserver(this.contextObserver);
            }
        }
        this.prefs = detailsContext.getAppContext().preferences;
        this.longPressHintShown = this.prefs.getBoolean("longPressStarHintNotNeeded", false);
        final EntryStream openStream = this.detailsContext.getOpenStream();
        // Only a PausableStream that is not done can still grow, so only then is onDataChanged
        // wired in to re-evaluate previous/next.
        if ((openStream instanceof PausableStream) && !openStream.isDone()) {
            // listen for stream updates to update navigation if necessary
            openStream.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    DetailsActivity.this.onDataChanged();
                }
            });
        }
        // setUpViews must precede showEntry, which needs the flipper, pager and menu view it
        // creates; incrementLookups needs prefs assigned above.
        setUpViews();
        incrementLookups();
        final DetailsEntry initialEntry = this.detailsContext.getCurrentEntry();
        // No entry to show: the failure is logged and the screen finishes without drawing an
        // entry.
        if (initialEntry == null) {
            AnalyticsFacade.logCategoryError(AnalyticsFacade.LogCategory.DETAILS,
                    "detailsActivityNoResults");
            finish();
        } else {

            Entry entry = initialEntry.getEntry();
            // A Countable without a meaning gets its headword as label; an Item is only logged to
            // analytics with its formatted meaning.
            if (entry instanceof Countable) {
                if (entry.getMeaning() == null) {
                    final String wordText = initialEntry.getHeadword();
                    entry.setLabel(wordText);
                }
            } else if (entry instanceof Item) {
                final Item item = (Item) entry;
                final String meaningText = Meaning.formatMeaning(entry.getMeaning(), null);
                AnalyticsFacade.logWordLookup("_exc:", item.getWordKey(), meaningText, this);
            }
            // true makes showEntry rebind all three pager pages.
            showEntry(initialEntry, true);
            // When the entry yields a SearchQuery it is added to the search history.
            SearchQuery searchQuery = initialEntry.getPronunciationInfo();
            if (searchQuery != null) {
                SearchHistory.getInstance(this).add(searchQuery);
            }
        }
    }

    /**
     * Every path ends in finish(); the order of checks decides where the user lands. A search
     * caller simply gets control back, a failed SearchQuery reopens search for its text, a call
     * from another details screen simply returns, and otherwise a search or home screen is
     * started.
     */
    public void onContextFailure(Exception e) {
        AppLog.info(TAG, "onCreateDetailsContextFailure()");
        // Null errors and NoMatchesException are not reported; any other error is logged with the
        // launch URI.
        if ((e != null) && !(e instanceof DetailsContextFactory.NoMatchesException)) {
            Intent launchIntent = getIntent();
            AnalyticsFacade.logExceptionWithDetails("onCreateDetailsContext", e,
                    launchIntent == null ? null : String.valueOf(launchIntent.getData()));
        }
        if (isCalledBySearch()) {
            finish();
            return;
        }
        if (e instanceof QueryException) {
            BaseQuery query = ((QueryException) e).getQuery();
            if (query instanceof SearchQuery) {
                SearchQuery sq = (SearchQuery) query;
                UriBuilder.openSearchFor(sq.getSearchLang(), sq.getQueryText(), this);
                finish();
                return;
            }
        }

        if (isCalledByThisActivity()) {
            finish();
            return;
        }

        Intent backPressedIntent = null;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            Uri intentUri = launchIntent.getData();
            if (intentUri != null) {
                // Example: a launch URI with search=abc opens search for "abc"; with only word=xyz
                // it searches for "xyz"; with neither, or blank values, home is opened.
                String searchQueryText = intentUri.getQueryParameter("search");
                if (!TextHelper.isBlank(searchQueryText)) {
                    backPressedIntent = UriBuilder.createSearchIntent(searchQueryText, null, this);
                } else {
                    String wordQueryText = intentUri.getQueryParameter("word");
                    if (!TextHelper.isBlank(wordQueryText)) {
                        backPressedIntent = UriBuilder.createSearchIntent(wordQueryText, null, this);
                    }
                }
            }
        }

        if (backPressedIntent == null) {
            backPressedIntent = UriBuilder.createHomeIntent(this);
        }
        AppUtils.startActivitySafely(backPressedIntent, this);

        finish();
    }

    /**
     * Runs from the stream observer when entries arrive, so the position label and buttons reflect
     * the new size.
     */
    public void onDataChanged() {
        updateNavigation();
    }

    /**
     * The toggle is checked when isPreferComplex is false. It is enabled right away only when the
     * current adapter is an EntryListAdapter whose hasMore is true; otherwise it is disabled, and
     * for an EntryListAdapter an observer enables it once hasMore turns true.
     */
    private void updateDisplayToggle() {
        final boolean complex = displayModeHelper.isPreferComplex();
        displayToggle.setChecked(!complex);
        if (currentAdapter instanceof EntryListAdapter) {
            final EntryListAdapter detailsListAdapter = ((EntryListAdapter) currentAdapter);
            // hasMore already true: the current mode is pushed to the adapter and the toggle
            // enabled without waiting.
            if (detailsListAdapter.hasMore()) {
                detailsListAdapter.onFlagChanged(complex);
                displayToggle.setEnabled(true);
                return;
            } else {
                // enable the toggle once the adapter has finished loading
                detailsListAdapter.setObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        // An observer left on an adapter that is no longer current detaches
                        // itself, so it cannot enable the toggle for another entry.
                        if (detailsListAdapter != currentAdapter) {
                            detailsListAdapter.setObserver(null);
                            return;
                        }
                        if (detailsListAdapter.hasMore()) {
                            displayToggle.setEnabled(true);
                            detailsListAdapter.setObserver(null);
                        }
                    }
                });
            }
        }
        // Reached for adapters that are not EntryListAdapter, for a null adapter and while waiting
        // on the observer.
        displayToggle.setEnabled(false);
    }

    /**
     * Flips the preference and applies it only to the visible surface: flipper child 0 is the
     * pager, so all three pages are updated; child 1 is the list view. The preference itself is
     * saved in onPause.
     */
    private void onDisplayModeClick(@SuppressWarnings("unused") View v) {
        displayModeHelper.toggle();
        if (viewFlipper.getDisplayedChild() == 0) {
            pagerAdapter.setComplexMode(displayModeHelper.isPreferComplex());
        } else {
            final ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof EntryListAdapter) {
                final EntryListAdapter detailsListAdapter = (EntryListAdapter) adapter;
                if (detailsListAdapter.hasMore()) {
                    detailsListAdapter.onFlagChanged(displayModeHelper.isPreferComplex());
                }
            }
        }
    }

    /**
     * Ids match those assigned in buildMenu. Items 8, 9 and 10 carry action views with their own
     * listeners, so arriving here with them throws. Item 11 runs the related-link chooser that
     * buildMenu stored in searchAction.
     */
    private boolean onMenuItemSelected(MenuItem menuItem) {
        final EntryActions detailsEntry = detailsContext.getCurrentEntry();
        if (detailsEntry == null) {
            return false;
        }
        switch (menuItem.getItemId()) {
            case 1:
                detailsEntry.startCreateFlashcard(this);
                return true;
            case 2:
                detailsEntry.viewDecomposition(this);
                return true;
            case 3:
                detailsEntry.viewCharTree(this);
                return true;
            case 4:
                showNoteDialog();
                return true;
            case 5:
                showTagDialog();
                return true;
            case 6:
                detailsEntry.share(this);
                return true;
            case 7:
                detailsEntry.showInfo(this);
                return true;
            case 8:
                throw new IllegalStateException("Star menu item unexpectedly invoked");
            case 9:
                throw new IllegalStateException("Play audio menu item unexpectedly invoked");
            case 10:
                throw new IllegalStateException("Clipboard menu item unexpectedly invoked");
            case 11:
                // A BadTokenException raised while showing the chooser is logged instead of
                // propagating.
                if (searchAction != null) {
                    try {
                        searchAction.onClick(null);
                    } catch (WindowManager.BadTokenException bte) {
                        AppLog.warningWithException(TAG, "Unable to handle search action", bte);
                    }
                }
                return true;
            case 12:
                showLinksDialog();
                return true;
        }
        return false;
    }

    /**
     * Returns true when back was consumed. An entry outside the stream is handed to
     * reloadCurrentEntry; at the initial position false lets normal back handling continue;
     * otherwise the navigator returns to the initial entry and its result is passed on.
     */
    private boolean navigateBack() {
        DetailsStreamNavigator detailsContext;
        detailsContext = this.detailsContext;
        if (detailsContext == null) {
            return false;
        }
        try {
            if (!detailsContext.isCurrentEntryInStream()) {
                return detailsContext.reloadCurrentEntry();
            }

            if (detailsContext.getInitialPosition() == detailsContext.getPosition()) {
                return false;
            }
            return detailsContext.reloadInitialEntry();
        } catch (final StaleDataException sde) {
            AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.DETAILS,
                    "navigating", sde);
            return false;
        }
    }

    /**
     * Returns whether the navigator moved; when it could not, the button for that direction is
     * disabled. The swipe handler also uses the result to decide whether to reselect the swiped
     * entry instead.
     */
    private boolean navigate(boolean forward) {
        final boolean moved = detailsContext.moveToAdjacentEntry(forward);
        if (!moved) {
            View navButton = forward ? nextButton : previousButton;
            // we shouldn't be in a state where we're allowed to click this button
            navButton.setEnabled(false);
        }
        return moved;
    }

    private void onPreviousClick(View v) {
        navigate(false);
    }

    private void onNextClick(View v) {
        navigate(true);
    }

    /**
     * nextButton is null until setUpViews has run, which guards early calls from the stream
     * observer. A blank label makes the header INVISIBLE rather than GONE, so it keeps its space
     * in the layout.
     */
    private void updateNavigation() {
        if (nextButton == null) {
            return;
        }
        headerText.setVisibility(View.VISIBLE);
        Pair<Boolean, Boolean> enabledPair = detailsContext.getNavigationState();
        boolean prevEnabled = enabledPair.first;
        boolean nextEnabled = enabledPair.second;
        previousButton.setEnabled(prevEnabled);
        previousButton.setFocusable(prevEnabled);
        nextButton.setEnabled(nextEnabled);
        nextButton.setFocusable(nextEnabled);
        String labelText = detailsContext.getPositionLabel();
        if (TextHelper.isBlank(labelText)) {
            headerText.setVisibility(View.INVISIBLE);
        } else {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(labelText);
        }
    }

    /**
     * Runs from the collection observer: rebinds the star to the current entry and asks a
     * Refreshable adapter to reload tags and notes, without rebuilding the menu.
     */
    private void refreshMenu() {
        bindStarButton(starButton);

        if (currentAdapter instanceof Refreshable) {
            Refreshable entryListAdapter = (Refreshable) currentAdapter;
            entryListAdapter.refreshTags();
            entryListAdapter.refreshNotes();
        }
    }


    /**
     * Creates the flipper's two children in order, the ViewPager as child 0 and the list view as
     * child 1, which showEntry and onDisplayModeClick rely on. The menu is built here for the
     * first entry before displayModeHelper and the navigation buttons are assigned below.
     */
    private void setUpViews() {
        this.viewFlipper = findViewById(R.id.homeListAnimator);

        this.menuView = findViewById(R.id.actionMenuView);
        menuView.setOnMenuItemClickListener(this::onMenuItemSelected);
        menuView.setPopupTheme(R.style.PopupMenuTheme);
        buildMenu(menuView.getMenu(), menuView, this.detailsContext.isLanguageReady());

        listView = (ListView) getLayoutInflater().inflate(R.layout.details_list,
                viewFlipper, false);

        pagerAdapter = new DetailsPagerAdapter(this.viewFlipper);
        this.viewPager = new ViewPager(this);
        viewPager.setAdapter(pagerAdapter);
        // Item 1 is the middle page; the side pages are only filled while the user drags toward
        // them.
        viewPager.setCurrentItem(1, false);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts as DRAGGING, so onPageSelected ignores selections until a scroll state change
            // has been reported.
            private int scrollState = ViewPager.SCROLL_STATE_DRAGGING;

            @Override
            public void onPageScrolled(final int position, final float positionOffset,
                                       final int positionOffsetPixels) {
                // position is the leftmost visible page. 0 brings the left page into view, filled
                // from pages[1].entry.duplicate(); 1 with a positive offset, or 2, brings the
                // right page, filled from duplicateFromEnd. A side is bound only while its entry
                // is null, so dragging does not rebuild it.
                if (position == 0) {
                    // load the previous entry into the left page
                    PageHolder leftPage = pages[0];
                    if (leftPage.entry == null) {
                        leftPage.bindEntry(pages[1].entry.duplicate());
                    }
                } else if ((position == 1 && positionOffset > 0) || (position == 2)) {
                    // load the next entry into the right page
                    PageHolder rightPage = pages[2];
                    if (rightPage.entry == null) {
                        rightPage.bindEntry(pages[1].entry.duplicateFromEnd());
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (detailsContext != null) {
                    // Audio from the previous page stops as soon as any page is selected.
                    detailsContext.stopAudio();
                }
                // A swipe onto either side page is handled here. The three holders are rotated
                // so the selected entry ends up in pages[1], then the pager jumps back to item 1
                // without animation, which keeps one free page on each side.
                if (position == 0 || position == 2) {
                    PageHolder newMiddle = pages[0];
                    PageHolder newRight = pages[1];
                    PageHolder newLeft = pages[2];
                    int state = this.scrollState;
                    // Selections reported while dragging are ignored.
                    if (state != ViewPager.SCROLL_STATE_IDLE && state != ViewPager.SCROLL_STATE_SETTLING) {
                        return;
                    }
                    // Onto the left page: the holder that was on the right is cleared and becomes
                    // the left page, and onPageScrolled binds it again on the next swipe.
                    if (position == 0) {
                        if (newLeft != null) {
                            newLeft.bindEntry(null);
                        }
                    } else {
                        // Onto the right page: the old left holder is cleared and becomes the
                        // right page, the old right holder becomes the middle, and the old middle
                        // becomes the left.
                        if (newMiddle != null) {
                            newMiddle.bindEntry(null);
                        }
                        PageHolder oldMiddle = newRight;
                        newRight = newMiddle;
                        newMiddle = newLeft;
                        newLeft = oldMiddle;
                    }
                    // A page that would become the middle with no entry means it was never bound;
                    // the rotation is abandoned, a message shown, and pages stays as it was.
                    if (newMiddle.entry == null) {
                        AnalyticsFacade.logLegacyEvent("viewPagerNewMiddlePageHelperNull");
                        detailsContext.getAppContext().showMessage(R.string.cannotViewDetailsYet);
                        return;
                    }
                    // rotate the pages so the selected one becomes the middle page again
                    pages[0] = newLeft;
                    pages[1] = newMiddle;
                    pages[2] = newRight;
                    // notifyDataSetChanged makes the pager call getItemPosition, which returns
                    // each holder's new index in pages, so the existing views are moved to their
                    // new slots.
                    try {
                        pagerAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        AnalyticsFacade.logException("notifyDataSetChanged", e);
                    }
                    viewPager.setCurrentItem(1, false);
                    // Once the pages and pager index agree, the navigator moves through the
                    // results as the Next/Previous buttons do; where it cannot (past either end,
                    // or from an entry outside the results) the swiped-to entry is shown instead.
                    if (!navigate(position == 2)) {
                        newMiddle.entry.reselect();
                    }
                    Toaster.cancel();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Keeps the latest state for the check in onPageSelected.
                this.scrollState = state;
            }
        });

        // Order matters: the pager becomes child 0 and the list child 1.
        viewFlipper.addView(this.viewPager);
        viewFlipper.addView(this.listView);

        Toolbar toolbar = findViewById(R.id.toolbar);

        this.setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        // The custom header view and up button need an action bar, so its absence fails
        // immediately.
        if (actionBar == null) {
            throw new NullPointerException("actionBar null");
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.details_header);
        actionBar.setDisplayHomeAsUpEnabled(true);

        this.navigationController = new MainMenuController(1, false, this);

        this.headerText = findViewById(R.id.headerText);

        // Created only here, after prefs is set in onContextReady; updateDisplayToggle, page
        // binding and onPause all use it.
        this.displayModeHelper = ComplexHeaderPrefs.getInstance(this.prefs);


        this.displayToggle = findViewById(R.id.displayToggle);
        // Starts disabled; updateDisplayToggle enables it once the shown adapter can take the mode
        // change.
        this.displayToggle.setChecked(this.displayModeHelper.isPreferComplex());
        displayToggle.setEnabled(false);
        this.displayToggle.setOnClickListener(this::onDisplayModeClick);

        this.previousButton = findViewById(R.id.previousButton);
        this.previousButton.setOnClickListener(this::onPreviousClick);
        this.nextButton = findViewById(R.id.nextButton);
        this.nextButton.setOnClickListener(this::onNextClick);

    }

    /**
     * getCallingActivity is non-null only for a start that expects a result, so a plain launch
     * never counts as a caller.
     */
    private boolean isCalledByThisActivity() {
        final ComponentName caller = getCallingActivity();
        return caller != null && (getClass().getName().equals(caller.getClassName()));
    }

    /**
     * Matches by substring: any caller whose class name contains SearchActivity's simple name
     * counts.
     */
    private boolean isCalledBySearch() {
        final ComponentName caller = getCallingActivity();
        return caller != null && caller.getClassName().contains(SearchActivity.class.getSimpleName());
    }

    /**
     * With removeAllIntermediates false and a live search activity, CLEAR_TOP returns to that
     * instance; otherwise the task is cleared and the parent started in a new task. Nothing
     * happens, besides a warning, when no parent intent exists.
     */
    private void navigateUp(boolean removeAllIntermediates) {
        final Intent upIntent = NavUtils.getParentActivityIntent(this);

        if (upIntent == null) {
            AppLog.warning(TAG, "parent activity intent null");
        } else {
            int flags;
            if (!removeAllIntermediates && SearchActivity.isActivityAlive()) {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
            } else {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
            }
            upIntent.setFlags(flags);
            AppUtils.startActivitySafely(upIntent, this);
            finish();
        }
    }

    /**
     * Once the prompt has been accepted, stored as linksTermsAccepted, later clicks go straight to
     * openExternalLinks; declining stores nothing, so the prompt appears again next time.
     */
    private void showLinksDialog() {
        if (prefs.getBoolean("linksTermsAccepted", false)) {
            openExternalLinks();
        } else {
            // No dialog is built for a finishing activity.
            if (isFinishing()) {
                AppLog.warning(TAG, "activity finishing so not showing links dialog");
                return;
            }
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setIcon(AppContext.getAppIconId(this));
            adb.setTitle(R.string.action_links);
            adb.setMessage(R.string.external_links_prompt);
            adb.setCancelable(true);
            adb.setPositiveButton(R.string.external_links_accept, this::onLinksAccepted);
            adb.setNegativeButton(R.string.pp_disagree, null);
            adb.show();
        }
    }

    private void onLinksAccepted(DialogInterface dialog, @SuppressWarnings("unused") int which) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("linksTermsAccepted", true);
        e.apply();
        openExternalLinks();
    }

    /**
     * The intent is built with the application context but started from this activity.
     */
    private void openExternalLinks() {
        final EntryActions detailsEntry = detailsContext.getCurrentEntry();
        if (detailsEntry == null) {
            return;
        }
        Entry entry = detailsEntry.getEntry();
        Intent intent = ExternalLinksDialogActivity.createIntent(entry.getWordKey(), entry.getMeaning(), getApplicationContext());
        AppUtils.startActivitySafely(intent, this);
    }

    /**
     * Set by buildMenu to open the related-link chooser, or null when the entry has no related
     * URLs; menu item 11 invokes it.
     */
    private View.OnClickListener searchAction = null;
    /**
     * The three page holders in display order: left, middle, right. The constructor of
     * DetailsPagerAdapter fills them, and the swipe handler rotates the references so the shown
     * entry is in pages[1].
     */
    private PageHolder[] pages = new PageHolder[3];
    private DataSetObserver contextObserver = null;
    /**
     * Handle to the open tag dialog; onDismiss clears it and onPause cancels it.
     */
    private TagDialogHelper.Cancellable tagDialog = null;
    /**
     * Set by onUserLeaveHint; afterwards a back press with no result caller goes up to the parent
     * instead of default back.
     */
    private boolean leftActivity = false;


    /**
     * Posted from showNoteDialog to the main handler, so it runs after the dialog has been shown.
     */
    private void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The text is trimmed and compared with the note the dialog opened with. Example: stored "hi"
     * and typed "  hi " compare equal, so nothing is written. A null stored note never equals a
     * string, so any text, even empty, is written then.
     */
    private void onNoteSaved(EditText notesText, String existingNote, final DetailsEntry detailsEntry,
                             DialogInterface dialog, @SuppressWarnings("unused") int which) {
        final String note = notesText.getText().toString().trim();
        if (!note.equals(existingNote)) {
            final UserWordStore tracker = detailsContext.getLangContext().getCollection();
            if (tracker != null) {
                Entry entry = detailsEntry.getEntry();
                if (entry != null) {
                    tracker.setItemNotes(entry.getWordKey(), entry.getMeaning(), note);
                    dataChanged = true;
                }
            }
        }
    }

    /**
     * Runs on every dismissal, after OK or Cancel alike, so the adapter reloads notes either way.
     */
    private void onNoteDismissed(DialogInterface dialog) {
        if (currentAdapter instanceof Refreshable) {
            ((Refreshable) currentAdapter).refreshNotes();
        }
    }

    /**
     * Not cancelable by back or outside touch; only OK saves. The entry and its original note are
     * captured when the dialog opens and passed to onNoteSaved.
     */
    public void showNoteDialog() {
        DetailsEntry detailsEntry = detailsContext.getCurrentEntry();
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.action_notes);
        adb.setCancelable(false);
        EditText et = new EditText(this);
        // 16dp converted to pixels and used on all four sides.
        int margin = BitmapFiles.dpToPx(16, this);
        et.setPadding(margin, margin, margin, margin);
        et.setLines(3);
        et.setHint("notes about " + detailsEntry.getHeadword());
        String note = detailsEntry.getNote();
        et.setText(note);
        // Puts the cursor after the existing note.
        if (note != null) {
            et.setSelection(note.length());
        }
        et.setGravity(Gravity.LEFT | Gravity.BOTTOM);

        et.setImeOptions(EditorInfo.IME_ACTION_DONE);

        adb.setView(et);
        adb.setPositiveButton(android.R.string.ok,
                (dialog1, which) -> DetailsActivity.this.onNoteSaved(et, note, detailsEntry, dialog1,
                        which));
        adb.setNeutralButton(android.R.string.cancel, null);
        adb.setOnDismissListener(this::onNoteDismissed);
        adb.show();
        AppUtils.getMainHandler().post(() -> DetailsActivity.this.showKeyboard(et));
    }

    /**
     * Null-safe at both steps, so it can be used after activity results when no navigator or entry
     * exists yet.
     */
    @Nullable
    Entry getVisibleEntry() {
        final DetailsStreamNavigator dc = detailsContext;
        if (dc == null) {
            return null;
        }
        final EntryActions detailsEntry = dc.getCurrentEntry();
        if (detailsEntry == null) {
            return null;
        }
        return detailsEntry.getEntry();
    }

    /**
     * The host supplies the operations TagDialogHelper calls, and each one that changes data sets
     * dataChanged. The entry is captured once, so every edit applies to the entry that was current
     * when the dialog opened.
     */
    public void showTagDialog() {
        final DetailsEntry detailsEntry = detailsContext.getCurrentEntry();
        final TagManager manager = detailsContext.getAppContext().getTracker();
        tagDialog = TagDialogHelper.showTagManager(new TagDialogHelper.TagDialogHost() {
            @Override
            public boolean canEdit() {
                return true;
            }

            @Override
            @Nullable
            public String addTag(String fullName) {
                final LookupItem headword = getHeadword();
                final BaseTag tagFound;
                // Without a word key no tag is created and null is returned, which also leaves
                // dataChanged untouched.
                if (headword == null) {
                    tagFound = null;
                } else {
                    // New tags take the language of the headword's LookupItem.
                    tagFound = manager.addTag(fullName, headword.getLanguage());
                }
                if (tagFound == null) {
                    return null;
                }
                dataChanged = true;
                return tagFound.getCode();
            }

            @Nullable
            private LookupItem getHeadword() {
                Entry entry = detailsEntry.getEntry();
                return entry == null ? null : entry.getWordKey();
            }

            @Override
            public void deleteTag(String uniqueName) {
                manager.deleteTag(uniqueName);
                dataChanged = true;
            }

            @Override
            public void setSelectedTags(Set<String> selectedUniqueNames) {
                final LookupItem headword = getHeadword();
                if (headword == null) {
                    return;
                }
                Entry entry = detailsEntry.getEntry();
                // A failing update shows a toast and is logged; dataChanged is set only when
                // updateTaggings reports a change.
                try {
                    if (manager.updateTaggings(headword, entry.getMeaning(), selectedUniqueNames)) {
                        dataChanged = true;
                    }
                } catch (Exception e) {
                    Toaster.showResToast(DetailsActivity.this, R.string.failed_to_store);
                    AnalyticsFacade.logLegacyException("updateCustomTaggings", e);
                }
            }

            @NonNull
            @Override
            public Map<String, BaseTag> getCustomTagMap() {
                // Falls back to an empty map, so the dialog still gets a map when loading tags
                // throws.
                try {
                    return detailsEntry.getCustomTags();
                } catch (Exception e) {
                    AnalyticsFacade.logLegacyException("getCustomTagMap", e);
                    return Collections.emptyMap();
                }
            }

            @Override
            public void renameTag(String fromUniqueName, String toUniqueName) {
                manager.renameTag(fromUniqueName, toUniqueName);
                dataChanged = true;
            }

            @Override
            public void onDismiss() {
                // Clearing the handle stops onPause from cancelling a closed dialog; the adapter
                // then reloads its tags.
                tagDialog = null;
                if (currentAdapter instanceof Refreshable) {
                    Refreshable wordListAdapter = (Refreshable) currentAdapter;
                    wordListAdapter.refreshTags();
                }
            }
        }, this);
    }

    /**
     * Lists the related entries by their raw strings; picking one searches for it in the
     * dictionary's search language.
     */
    private void showLinkChooser(List<String> urls, SearchLang searchLang, @SuppressWarnings("unused") View button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.search_for_word);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setItems(urls.toArray(new String[0]),
                (dialog, which) -> openSelectedLink(urls, searchLang, dialog, which));

        builder.show();
    }

    private void openSelectedLink(List<String> urls, SearchLang searchLang, DialogInterface dialog, int which) {
        Intent intent = UriBuilder.createSearchIntent(urls.get(which), searchLang, this);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppUtils.startActivitySafely(intent, this);
        dialog.dismiss();
    }

    /**
     * Rebuilds the whole menu for the current entry and runs on every showEntry. Star, notes and
     * tags need languageReady; audio, copy and links are always added as action views with their
     * own listeners; the other items use fixed ids that onMenuItemSelected handles.
     */
    private void buildMenu(final Menu menu, ViewGroup parent, boolean languageReady) {
        if (detailsContext == null) {
            AppLog.warning(TAG, "detailsContext null");
            return;
        }

        // Clearing first keeps repeated calls from stacking duplicate items.
        menu.clear();

        final EntryActions detailsEntry = detailsContext.getCurrentEntry();
        if (detailsEntry == null) {
            AppLog.warning(TAG, "visibleEntryHelper null");
            return;
        }
        AnkiCollection langContext = detailsContext.getLangContext();
        if (languageReady) {
            MenuItem starIconItem = menu.add(0, 8, 0, R.string.action_star);
            // A new star button replaces the field on each rebuild, and refreshMenu later binds
            // whichever one is current.
            starButton = (ToggleImageButton) getLayoutInflater().inflate(R.layout.starred_button, parent, false);
            starButton.setImageResource(R.drawable.ic_star_dark_24dp);
            starButton.setContentDescription(getString(R.string.action_star));
            starIconItem.setActionView(starButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            bindStarButton(starButton);
        }

        if (languageReady) {
            MenuItem item = menu.add(0, 4, 0, R.string.action_notes);
            item.setIcon(R.drawable.ic_note_black_24dp);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        MenuItem audioAsIconItemIcon = menu.add(0, 9, 0, R.string.play_audio);
        ImageButton audioButton = (ImageButton) getLayoutInflater().inflate(R.layout.image_button, parent, false);
        audioButton.setImageResource(R.drawable.ic_volume_up_black_24dp);
        audioButton.setContentDescription(getString(R.string.play_audio));
        audioAsIconItemIcon.setActionView(audioButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        bindAudioButton(audioButton);

        MenuItem copyAsIcon = menu.add(0, 10, 0, android.R.string.copy);
        ImageButton copyButton = (ImageButton) getLayoutInflater().inflate(R.layout.image_button, parent, false);
        copyButton.setImageResource(R.drawable.ic_content_copy_black_24dp);
        copyButton.setContentDescription(getString(R.string.add_to_tracked_words));
        copyAsIcon.setActionView(copyButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        bindCopyButton(copyButton);

        List<String> relatedUrls = detailsEntry.getRelatedEntries();
        SearchLang searchLang = langContext.getDictionary().getSearchLang();
        if (relatedUrls.isEmpty()) {
            searchAction = null;
        } else {

            menu.add(0, 11, 0, R.string.search_for_word)
                    .setIcon(R.drawable.ic_open_in_new_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            searchAction = view -> DetailsActivity.this.showLinkChooser(relatedUrls, searchLang, view);
        }

        // Example: a 320dp-wide screen is under 360, so links become IF_ROOM; a 411dp screen keeps
        // them ALWAYS.
        MenuItem linksItem = menu.add(0, 12, 0, R.string.action_links);
        // narrow screens only show the links button if there is room
        int showAsAction = BitmapFiles.pxToDp(BitmapFiles.getScreenWidthPx(this)) < 360
                ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_ALWAYS;
        ImageButton linksButton = (ImageButton) getLayoutInflater().inflate(R.layout.image_button, parent, false);
        linksButton.setImageResource(R.drawable.ic_list_black_24dp);
        linksButton.setContentDescription(getString(R.string.action_links));
        linksItem.setActionView(linksButton).setShowAsAction(showAsAction);
        bindLinksButton(linksButton);

        if (languageReady) {
            menu.add(Menu.NONE, 5, 0, R.string.action_tags).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
        }
        menu.add(Menu.NONE, 6, 0, R.string.share_entry).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_NEVER);
        // EntryActions.startCreateFlashcard asks for an entry with a meaning.
        if (detailsEntry.getEntry().getPairInfo() != null) {
            menu.add(Menu.NONE, 1, 0, R.string.create_flashcard).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
        }
        menu.add(Menu.NONE, 7, 0, R.string.more_info).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_NEVER);

        Entry entry = detailsEntry.getEntry();
        // Only a HanziEntry gets word-length checks; for any other entry type item is null.
        HanziEntry item = ((entry instanceof HanziEntry) ? (HanziEntry) entry : null);

        MenuItem characterTreeMenuItem = menu.add(Menu.NONE, 3,
                0, R.string.action_view_char_tree);
        characterTreeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        characterTreeMenuItem.setEnabled(false);
        // Enabled for non-Hanzi entries and for words shorter than 40: a length of 39 keeps it
        // enabled, 40 leaves it disabled.
        if (item == null || ((Word) item.getWordKey()).length() < 40) {
            characterTreeMenuItem.setEnabled(true);
        }

        if (item != null) {
            MenuItem decompositionMenuItem = menu.add(Menu.NONE, 2, 0, R.string.action_view_decomposition);
            decompositionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            // Added only for Hanzi entries and enabled only when the word has length 1.
            decompositionMenuItem.setEnabled(((Word) item.getWordKey()).length() == 1);
        }
    }

    /**
     * Views
     */
    private ExtendedViewAnimator viewFlipper;
    private ListView listView;
    private View nextButton;
    private View previousButton;
    private TextView headerText;
    private ViewPager viewPager;
    private DetailsPagerAdapter pagerAdapter;
    private ToggleImageButton starButton;
    private ToggleImageButton displayToggle;

    /**
     * Helpers
     */
    private ComplexHeaderPrefs displayModeHelper;

    /**
     * Builds the details intent and leaves the stream in pendingContext. With a stream URI the
     * data is that URI plus "#index" and the entry's own URI goes in the wordUri extra; without
     * one, the entry URI with its fragment set to the index becomes the data. Example: stream URI
     * s and index 4 give data "s#4". Returns null when neither URI exists. onCreate reads wordUri
     * back when the stream cannot be opened.
     */
    public static Intent createIntent(EntryStream context, int entryIndex,
                                      Context appContext) {
        pendingContext = context;
        final Uri streamUri = context.getUri();
        Entry entry = context.getEntry(entryIndex);
        Uri entryUri;
        if (entry == null) {
            entryUri = null;
        } else {
            entryUri = entry.getUri();
            if (entryUri != null) {
                entryUri = entryUri.buildUpon().encodedFragment(
                        String.valueOf(entryIndex)).build();
            }
        }

        Uri uri;
        Uri wordUri;
        if (streamUri == null) {
            if (entryUri == null) {
                return null;
            } else {
                uri = entryUri;
                wordUri = null;
            }
        } else {
            // A negative index keeps the stream URI with no fragment added.
            if (entryIndex >= 0) {
                uri = Uri.parse(streamUri.toString() + '#' + entryIndex);
            } else {
                uri = streamUri;
            }
            wordUri = entryUri;
        }

        Intent detailsIntent = UriBuilder.detailsIntent(uri, appContext);


        if (wordUri != null) {
            detailsIntent.putExtra("wordUri", wordUri.toString());
        }
        return detailsIntent;
    }

    /**
     * Both are set only by showEntry; the adapter is the pager's middle list adapter or the list
     * view's adapter, and is what refreshMenu and the dismiss handlers refresh.
     */
    private DetailsEntry currentEntry;
    private ListAdapter currentAdapter;

    /**
     * Both change and invalidation refresh the star and the adapter's tags and notes.
     */
    private DataSetObserver createDataObserver() {
        return new DataSetObserver() {
            @Override
            public void onChanged() {
                DetailsActivity.this.refreshMenu();
            }

            @Override
            public void onInvalidated() {
                DetailsActivity.this.refreshMenu();
            }

        };
    }

    /**
     * currentEntry is assigned before the child-count check, so the audio and copy handlers see
     * the new entry even when showing stops early. Entries with hasDictEntry go to the pager as
     * child 0, rebinding pages only when invalidate is true; others get a new adapter in the list
     * view as child 1. Then the toggle is updated, audio stopped, and menu and navigation rebuilt.
     */
    void showEntry(DetailsEntry visibleEntry, boolean invalidate) {
        DetailsActivity.this.currentEntry = visibleEntry;
        final int animatorChildCount = viewFlipper.getChildCount();
        if (animatorChildCount == 0) {
            AppLog.warning(TAG, "main animator has no children!");
            return;
        }
        if (currentEntry.hasDictEntry()) {
            viewFlipper.setDisplayedChild(0);
            if (invalidate) {
                pagerAdapter.showEntryInPages(visibleEntry);
            }
            currentAdapter = pagerAdapter.currentAdapter();
        } else {
            viewFlipper.setDisplayedChild(1);
            final ListAdapter listAdapter = visibleEntry.createAdapter(displayModeHelper.isPreferComplex(), getLayoutInflater());
            if (listAdapter == null) {
                listView.setAdapter(null);

                currentAdapter = null;
            } else {
                listView.setAdapter(listAdapter);
                currentAdapter = listAdapter;
            }
        }

        updateDisplayToggle();

        this.detailsContext.stopAudio();

        // This covers the toolbar's options menu; the separate ActionMenuView is rebuilt directly
        // on the next line.
        supportInvalidateOptionsMenu();

        buildMenu(menuView.getMenu(), menuView, this.detailsContext.isLanguageReady());
        updateNavigation();
    }

    /**
     * Redraws the current entry with a full page rebind; runs from refreshReceiver, or from
     * onResume when deferred.
     */
    public void refresh() {
        if (detailsContext == null) {
            return;
        }
        AppLog.info(TAG, "Refreshing contents");
        showEntry(detailsContext.getCurrentEntry(), true);
    }

    /**
     * Unlike getVisibleEntry, this needs the navigator to be set.
     */
    @Nullable
    public Meaning getCurrentLocation() {
        EntryActions helper = this.detailsContext.getCurrentEntry();
        if (helper == null) {
            return null;
        }
        return helper.getEntry().getMeaning();
    }

    /**
     * requestCode 1 goes straight to super. Code 2 with RESULT_OK adds the returned URI as a user
     * dictionary and toasts the outcome. AppUtils.INSTANCE_NUMBER checks whether a TTS settings
     * prompt is needed. Any other code goes to AppBase; if that handled it, the visible entry is
     * reopened in a new details screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1) {
            if (requestCode != 2) {
                if (requestCode == AppUtils.INSTANCE_NUMBER) {
                    if (TtsManager.needsInstallPrompt(this)) {
                        DialogHelper.showTtsSettingsDialog(this);
                    }
                } else if (AppBase.get().handleActivityResult(requestCode, resultCode, data, this)) {
                    final Entry visibleEntry = getVisibleEntry();
                    // This screen finishes only when the new one actually started, so a failed
                    // start leaves it in place.
                    if (visibleEntry != null
                            && AppUtils.startActivitySafely(UriBuilder.detailsIntent(visibleEntry.getUri(), this), this)) {
                        finish();
                        return;
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                if (UserPreferences.getInstance(this).addUserDictionary(uri, getContentResolver())) {
                    Toaster.showResToast(this, R.string.userDictionaryAdded);
                } else {
                    Toaster.showResToast(this, R.string.userDictionarySaveError);
                }
            }
        }
        // super runs on every path except the successful restart.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order of precedence: close the drawer, step back within the stream, go up to the parent when
     * launched from history or after the user left once with no result caller, and only then
     * default back.
     */
    @Override
    public void onBackPressed() {
        if ((navigationController != null) && navigationController.handleBackPressed()) {
            // back press closes drawer
            return;
        }

        if (navigateBack()) {
            return;
        }
        if ((getCallingActivity() == null) &&
                ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
            AppLog.debug(TAG, "Jumping to home because launched from history");
            navigateUp(false);
            return;
        }
        if (this.leftActivity && (getCallingActivity() == null)) {
            AppLog.debug(TAG, "Jumping to home because already left this activity at least once before");
            navigateUp(false);
            return;
        }
        // An IllegalStateException from default back handling is logged instead of crashing.
        try {
            super.onBackPressed();
        } catch (final IllegalStateException illegalStateException) {
            AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.SYSTEM,
                    "detailsActivityOnBackPressedError", illegalStateException);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass app configuration change to the drawer toggle
        if (navigationController != null) {
            navigationController.onConfigurationChanged(newConfig);
        }
    }

    /**
     * prepareActivity runs before super.onCreate. A first-time install flow finishes this screen.
     * A navigator already present is shown directly. Otherwise the launch URI is first opened as a
     * stream and, failing that, the wordUri extra or the URI itself as a single word; the factory
     * runs once AppContext binds, and any exception goes to onContextFailure.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppBase.prepareActivity(this);
        super.onCreate(savedInstanceState);
        try {
            // A VerifyError while inflating the layout is logged and startup continues.
            setContentView(R.layout.details_activity);
        } catch (VerifyError ve) {
            AnalyticsFacade.logException("splashScreenVerifyError", ve);
        }
        if (FirstTimeInstallService.startIfNeeded(this)) {
            finish();
            return;
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (detailsContext != null) {
            AnalyticsFacade.logLegacyError("detailsContextAlreadySet");
            onContextReady(detailsContext);
            return;
        }

        Intent launchIntent = getIntent();

        Uri uri = null;
        // No intent or no data URI: the search screen opens instead.
        if ((launchIntent == null) || ((uri = launchIntent.getData()) == null)) {
            AppLog.warning(TAG, "Either intent or intent uri was null");
            AppUtils.launchActivity(SearchActivity.class, this);
            finish();
            return;
        }

        try {
            DetailsContextFactory detailsContextFactory =
                    DetailsContextFactory.createFromStream(uri, this);
            if (detailsContextFactory == null) {
                final String wordFileUriString = launchIntent.getStringExtra("wordUri");
                Uri wordFile = uri;
                // If parsing wordUri throws, the launch URI stays as the fallback.
                if (!TextHelper.isBlank(wordFileUriString)) {
                    try {
                        wordFile = Uri.parse(wordFileUriString);
                    } catch (final Exception wordFileException) {
                        AppLog.error(TAG, "unable to parse uri: " + wordFileUriString);
                    }
                }

                detailsContextFactory = DetailsContextFactory.create(wordFile, this);

                if (detailsContextFactory == null) {
                    throw new IllegalArgumentException("Unable to create helper for detailsContext" +
                            " using uri: " + wordFile);
                }
            }

            final DetailsContextFactory finalContextFactory = detailsContextFactory;
            // The host decides whether the bound context is used: a finished activity or an
            // AppContext with no language contexts refuses it, and showMessage or reset route to
            // onContextFailure unless the activity is finished.
            AppContext.bind(this, new InstallHost() {
                @Override
                public boolean tryHandle(final Object result, Callback installHandler) {
                    final AppContext appContext = (AppContext) result;
                    if (UiViewUtils.isActivityFinishedOrDestroyed(DetailsActivity.this)) {
                        AnalyticsFacade.logLegacyError("onBindAppContextButDetailsActivityFinished");
                        return false;
                    } else if (appContext.getLangContexts().isEmpty()) {
                        showMessage("no lang contexts!");
                        return false;
                    } else {
                        finalContextFactory.handle(appContext, installHandler);
                        return true;
                    }
                }

                @Override
                public void showMessage(CharSequence displayMessage) {
                    if (UiViewUtils.isActivityFinishedOrDestroyed(DetailsActivity.this)) {
                        AnalyticsFacade.logLegacyError("onBindErrorAppContextButDetailsActivityFinished");

                    } else {
                        onContextFailure(new RuntimeException(String.valueOf(displayMessage)));
                    }
                }

                @Override
                public void reset() {
                    DetailsActivity.this.onContextFailure(new RuntimeException("unbound"));
                }
            });
        } catch (Exception exception) {
            this.onContextFailure(exception);
            return;
        }


        // Registered only when setup got this far without an exception.
        LanguagePreferences.registerRefreshReceiver(refreshReceiver, this);
    }

    /**
     * Defers refreshes while paused so the UI is only redrawn when the screen is active.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (resumed) {
                refresh();
            } else {
                // Activity is currently inactive. Will refresh when activity is resumed
                pendingRefresh = true;
            }
        }
    };

    /**
     * The observer is unregistered before the navigator is closed, because the collection is
     * reached through the navigator.
     */
    @Override
    public void onDestroy() {
        if (detailsContext != null) {
            if (this.contextObserver != null) {
                final UserWordStore collection = detailsContext.getLangContext().getCollection();
                if (collection != null) {
                    collection.unregisterObserver(this.contextObserver);
                }
                this.contextObserver = null;
            }
            detailsContext.close();
        }
        LanguagePreferences.unregisterRefreshReceiver(refreshReceiver, this);
        super.onDestroy();
    }

    /**
     * Forwards low memory to the AppContext only when a navigator exists.
     */
    @Override
    public void onLowMemory() {
        if (detailsContext != null) {
            detailsContext.getAppContext().onLowMemory();
        }
        super.onLowMemory();
    }

    /**
     * An intent equal to the current one (filterEquals ignores extras) just tries to step back to
     * the original entry. A different one with data is rewritten by createDetailsIntent and
     * started as a new screen; an intent without data is ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.filterEquals(getIntent())) {
            if (navigateBack()) {
                AppLog.info(TAG, "navigated back to original entry for intent: " + intent);
            }
            return;
        }
        Uri intentUri = intent.getData();
        if (intentUri == null) {
            AppLog.warning(TAG, "intentUri null so ignoring: " + intent);
            return;
        }
        AppLog.info(TAG, "starting new activity instance (from onNewIntent) because " +
                "looks to be different from existing intent: " + intent);

        Intent detailsIntent = UriBuilder.createDetailsIntent(intentUri, this);
        // Differing flags start only the rewritten intent and keep this screen; matching flags log
        // the event and also finish this screen.
        if (intent.getFlags() != detailsIntent.getFlags()) {
            AppLog.info(TAG, "rewrote intent: " + intent + " as: " + detailsIntent);
        } else {
            AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.SYSTEM,
                    "detailsOnNewIntentEvenWithDesiredFlags", intent.toString());
            finish();
        }

        AppLog.info(TAG, "starting rewritten details intent: " + detailsIntent);
        AppUtils.startActivitySafely(detailsIntent, this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar up button goes to the parent, reusing a live search screen.
        if (item.getItemId() == android.R.id.home) {
            navigateUp(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * resumed turns false first, so a refresh broadcast during pause is deferred. TTS, the tag
     * dialog and the stream are stopped, and the display mode is saved.
     */
    @Override
    public void onPause() {
        resumed = false;
        AppContext.setActivity(null);
        AppBase.get().updateState();
        TtsManager ttsManager = TtsManager.getInstance(this);
        ttsManager.stop();
        if (this.tagDialog != null) {
            this.tagDialog.cancel();
            this.tagDialog = null;
        }
        if (detailsContext != null) {
            detailsContext.stopAndRewindStream();
        }
        if (displayModeHelper != null) {
            displayModeHelper.save();
        }
        super.onPause();
    }

    /**
     * navigationController is still null here unless a navigator already arrived, so the sync is
     * skipped then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (navigationController != null) {
            navigationController.syncToggleState();
        }
    }

    /**
     * Consumes a refresh that arrived while paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
        AppContext.setActivity(this);
        AppBase.from(this).updateState();
        if (pendingRefresh) {
            // refresh if we got an intent to refresh when we were paused
            pendingRefresh = false;
            refresh();
        }
    }

    /**
     * The search key always clears the task and opens the parent.
     */
    @Override
    public boolean onSearchRequested() {
        navigateUp(true);
        return true;
    }

    /**
     * onUserLeaveHint runs when the user leaves by their own action, such as pressing Home, which
     * changes later back presses.
     */
    @Override
    protected void onUserLeaveHint() {
        this.leftActivity = true;
        super.onUserLeaveHint();
    }

    /**
     * Increments the stored lookup count on each onContextReady. Every hundredth lookup shows a
     * rating announcement: going from 199 to 200 shows it, 200 to 201 does not. The count is
     * stored even when the root view is missing.
     */
    public void incrementLookups() {
        int oldLookups = this.prefs.getInt("numLookups", 0);
        int newLookups = oldLookups + 1;
        SharedPreferences.Editor mEditor = this.prefs.edit();
        mEditor.putInt("numLookups", newLookups);
        mEditor.apply();

        View root = findViewById(R.id.root);
        if (root == null) {
            return;
        }
        if (newLookups % 100 == 0) {
            AnnouncementHelper.showRatingAnnouncement(newLookups, root);
        }
    }

    /**
     * Fixed three-page adapter whose page objects are the PageHolders in the outer pages array; it
     * keeps no order of its own, so rotating that array and calling notifyDataSetChanged reorders
     * the pager.
     */
    private class DetailsPagerAdapter extends PagerAdapter {
        private final LayoutInflater inflater = getLayoutInflater();

        /**
         * Fills pages with fresh list views; every holder starts without an entry.
         */
        private DetailsPagerAdapter(ViewGroup parent) {
            for (int i = 0; i < pages.length; ++i) {
                ListView lv = (ListView) inflater.inflate(R.layout.details_list, parent, false);
                pages[i] = new PageHolder(lv);
            }
        }

        /**
         * Adapter of the middle list, or null when the holder or its list is missing.
         */
        private ListAdapter currentAdapter() {
            PageHolder middlePage = pages[1];
            if (middlePage == null) {
                return null;
            }
            ListView listView = middlePage.listView;
            if (listView == null) {
                return null;
            }
            return listView.getAdapter();
        }

        /**
         * Binds the entry to the middle page only and clears both sides, which onPageScrolled
         * fills again later; then selects item 1.
         */
        private ListAdapter showEntryInPages(DetailsEntry visibleEntry) {
            ListAdapter middleAdapter = null;
            for (int i = 0; i < pages.length; i++) {
                PageHolder pageHelper = pages[i];
                if (1 == i) {
                    middleAdapter = pageHelper.bindEntry(visibleEntry);
                } else {
                    pageHelper.bindEntry(null);
                }
            }
            notifyDataSetChanged();
            viewPager.setCurrentItem(1);
            return middleAdapter;
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * A page object matches only its own list view.
         */
        @Override
        public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
            if (!(arg1 instanceof PageHolder)) {
                return false;
            }
            return arg0 == ((PageHolder) arg1).listView;
        }

        /**
         * Returns the holder's current index in pages, so after a rotation the pager moves each
         * view to its new slot; objects not in pages get POSITION_NONE.
         */
        @Override
        public int getItemPosition(@NonNull Object o) {
            // allows the pages to be rearranged dynamically
            if (!(o instanceof PageHolder)) {
                return POSITION_NONE;
            }
            PageHolder page;
            for (int i = 0; i < pages.length; ++i) {
                page = pages[i];
                if (page != null && page == o) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        /**
         * Adds the holder's list view for that slot and returns the holder as the page key. An
         * IndexOutOfBoundsException from addView is reported with the position and entry and shown
         * as a toast, and the holder is still returned.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            PageHolder pageHelper = pages[position];
            try {
                container.addView(pageHelper.listView);
            } catch (IndexOutOfBoundsException ioob) {
                AnalyticsFacade.errorBuilder("detailsPagerInstantiateItem", ioob).nonFatal()
                        .putInt("position", position)
                        .putString("detailsEntry", String.valueOf(currentEntry))
                        .send();
                Toaster.showResToast(DetailsActivity.this, R.string.detailsIoobError,
                        ioob.getMessage());
            }

            return pageHelper;
        }

        /**
         * Removes the view of the holder passed in rather than the one at position, since rotation
         * can change which holder a position holds.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(((PageHolder) object).listView);
        }

        /**
         * Pushes the mode to every page whose EntryListAdapter has hasMore true; pages with no
         * adapter fail the type check and are skipped.
         */
        private void setComplexMode(boolean complex) {
            for (PageHolder pageHelper : pages) {
                ListView lv = pageHelper.listView;
                if (lv == null) {
                    continue;
                }
                ListAdapter adapter = lv.getAdapter();
                if (adapter instanceof EntryListAdapter) {
                    EntryListAdapter adapter1 = (EntryListAdapter) adapter;
                    if (adapter1.hasMore()) {
                        adapter1.onFlagChanged(complex);
                    }
                }
            }
        }
    }

    /**
     * One pager page: a list view and the entry bound to it; a null entry marks a page that
     * onPageScrolled still has to fill.
     */
    public class PageHolder {
        ListView listView;
        private DetailsEntry entry;

        PageHolder(ListView listView) {
            this.listView = listView;
        }

        /**
         * Builds a new adapter for the entry in the current display mode, or clears the list when
         * entry is null, and returns the adapter.
         */
        private ListAdapter bindEntry(DetailsEntry entry) {
            this.entry = entry;
            ListAdapter adapter;
            if (entry == null) {
                adapter = null;
            } else {
                adapter = entry.createAdapter(DetailsActivity.this.displayModeHelper.isPreferComplex(),
                        DetailsActivity.this.getLayoutInflater());
            }
            this.listView.setAdapter(adapter);
            return adapter;
        }
    }


}
