/*
 * Shows a two-page pager with a search-history list and a tag manager, and keeps each page's
 * content current. setup() must run before any page is built, because it fills the tab list with
 * HISTORY and TAGS and supplies the history store and tag manager that page building reads.
 * TabPagerAdapter builds each tab's content view and caches it, attaches a Refresher to the Tab
 * constant, fills the page once, and for HISTORY registers an observer on the history store. A
 * data change on a tab that is not showing only adds it to staleTabs, and onLayout posts a refresh
 * when the current tab is stale. Listener setters keep their listener so that a TagManagerView
 * built later still gets it.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.R;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lannora.dictroid.framework.SearchHistory;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DataSetNotifier;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import app.analytics.AnalyticsFacade;
import app.tags.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuicksView extends LinearLayout {

    private static final String TAG = "QuicksView";

    private final Context context;

    private final LayoutInflater inflater;

    /**
     * Main-thread handler used to post stale-tab refreshes so they run after the current layout
     * pass, not inside it.
     */
    private final Handler handler;

    private ViewPager viewPager;

    private PagerSlidingTabStrip pagerTabs;

    private TagManagerView tagsView;

    /**
     * Null until setup(); building the HISTORY page and setHistoryAdapter both dereference it.
     */
    private SearchHistory historyStore;

    private com.lannora.dictroid.ui.QuicksView.HistoryItemClickListener historyItemClickListener;

    /**
     * Null until setup(); markTagsStale treats null as "not set up yet".
     */
    private TagManager tagManager;

    /**
     * These three tag listeners are kept even when tagsView does not exist yet, so instantiateItem
     * can apply them to each new TagManagerView.
     */
    private TagManagerView.OnTagClickListener userTagClickListener;

    private TagManagerView.OnTagClickListener coreTagClickListener;

    private TagManagerView.OnRequestContentUriListener requestContentUriListener;

    /**
     * Gains one observer the first time an observed tab's view is built in instantiateItem.
     */
    private final Set<DataSetObserver> observers = new HashSet();

    /**
     * Tabs whose data changed while another tab was current; an entry is removed just before that
     * tab is refreshed.
     */
    private final Set<Tab> staleTabs = new HashSet();

    /**
     * Pager order: the index here equals the pager position. It is empty until setup() adds
     * HISTORY at 0 and TAGS at 1.
     */
    private final List<Tab> tabs = new ArrayList();

    /**
     * Last content view built per tab. A detached view is reused. A key being present also means
     * the observer for that tab was already registered.
     */
    private final Map<Tab, View> contentViews = new HashMap();

    public QuicksView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.handler = AppUtils.getMainHandler();
        // Inflates into this layout and sets the adapter while tabs is still empty, so the pager
        // reports zero pages until setup() notifies it.
        inflater.inflate(R.layout.quicks_view, this, true);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabPagerAdapter());
        pagerTabs = (PagerSlidingTabStrip) findViewById(R.id.pager_tabs);
        UiViewUtils.setStandardElevation(pagerTabs);
    }

    /**
     * Refreshes the tab when the observable changes while it is shown, otherwise marks it stale.
     */
    private void registerObserver(DataSetNotifier observable, final Tab tab) {
        if (observable == null) {
            throw new NullPointerException("observable null");
        }
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                // The comparison reads the pager's current position through getCurrentTab, so the
                // visible tab refreshes at once and any other tab waits in staleTabs.
                if (tab == getCurrentTab()) {
                    staleTabs.remove(tab);
                    if (tab.refresher != null) {
                        tab.refresher.refresh();
                    }
                } else {
                    staleTabs.add(tab);
                }
            }
        };
        observers.add(observer);
        observable.registerObserver(observer);
    }

    /**
     * Does nothing unless the tab is stale. The tab leaves staleTabs before refresh() runs, so a
     * refresh that throws is logged once and not retried on every later layout.
     */
    private void refreshTab(Tab tab) {
        if (!staleTabs.contains(tab)) {
            return;
        }
        try {
            FileLog.info(TAG, "refreshing tab: " + tab);
            staleTabs.remove(tab);
            if (tab.refresher != null) {
                tab.refresher.refresh();
            }
        } catch (Exception e) {
            FileLog.errorWithException(TAG, "unable to refresh tab: " + tab, e);
        }
    }

    /**
     * Reads the full history list from the store on every call. An existing HistoryAdapter gets
     * the new list in place of its items, and otherwise a new adapter is created.
     */
    private void setHistoryAdapter(ListView mHistoryListView) {
        final List<String> history = historyStore.getHistory();
        // if already have one, just replace its items
        if (mHistoryListView.getAdapter() instanceof HistoryAdapter) {
            HistoryAdapter adapter = (HistoryAdapter) mHistoryListView.getAdapter();
            adapter.items = history;
            adapter.notifyDataSetChanged();
        } else {
            // The item-click listener is attached only when the first adapter is created, because
            // later calls reuse that adapter.
            mHistoryListView.setOnItemClickListener(this::onHistoryItemClick);
            HistoryAdapter adapter = new HistoryAdapter(history);
            mHistoryListView.setAdapter(adapter);
        }
    }

    /**
     * The query comes from the row's tag set in getView. The footer row is disabled through
     * isEnabled, so ListView does not route clicks from it here.
     */
    private void onHistoryItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        if (historyItemClickListener != null) {
            historyItemClickListener.onItemClicked((String) arg1.getTag());
        }
    }

    /**
     * Uses the pager position as an index into tabs; before setup() the list is empty, so the
     * lookup throws.
     */
    public QuicksView.Tab getCurrentTab() {
        int currentItem = viewPager.getCurrentItem();
        return tabs.get(currentItem);
    }

    public TagManagerView getTagsView() {
        return tagsView;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Stale-tab refresh is posted to the handler, so the content changes after this layout
        // pass completes.
        final Tab currentTab = getCurrentTab();
        if (staleTabs.contains(currentTab)) {
            handler.post(() -> refreshTab(currentTab));
        }
        // An IllegalStateException from child layout is reported to analytics with the current
        // tab's key and shown as a toast instead of being thrown.
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (IllegalStateException e) {
            AnalyticsFacade.errorBuilderForCategory(AnalyticsFacade.LogCategory.SYSTEM, "onLayout", e)
                    .param("tab", currentTab == null ? null : currentTab.key).send();
            Toaster.showToast(context, "Layout problem - try restarting Hanping. " +
                    "Please email us if problem persists");
        }
    }

    /**
     * The listener is stored in every case. It is applied now only if the tags page already
     * exists; otherwise instantiateItem applies it later.
     */
    public void setOnCoreTagClickListener(TagManagerView.OnTagClickListener listener) {
        this.coreTagClickListener = listener;
        if (tagsView == null) {
            FileLog.info(TAG, "tagsView null so not setting core tag listener yet");
            return;
        }
        tagsView.setOnCoreTagClickListener(listener);
    }

    public void setOnHistoryItemClickListener(QuicksView.HistoryItemClickListener listener) {
        this.historyItemClickListener = listener;
    }

    public void setOnRequestContentUriListener(TagManagerView.OnRequestContentUriListener listener) {
        this.requestContentUriListener = listener;
        if (tagsView == null) {
            FileLog.info(TAG, "tagsView null so not setting request content uri listener yet");
            return;
        }
        tagsView.setOnRequestContentUriListener(listener);
    }

    /**
     * The listener is registered on the tab strip, so this must run after the constructor has set
     * pagerTabs. Positions at or beyond the tab count are ignored.
     */
    public void setOnTabChangedListener(final QuicksView.OnTabSelectedListener listener) {
        if (pagerTabs == null) {
            throw new IllegalStateException("mPagerTabs null");
        }
        pagerTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position >= tabs.size()) {
                    return;
                }
                QuicksView.Tab tab = tabs.get(position);
                listener.onTabSelected(tab);
            }
        });
    }

    public void setOnUserTagClickListener(TagManagerView.OnTagClickListener listener) {
        this.userTagClickListener = listener;
        if (tagsView == null) {
            FileLog.info(TAG, "tagsView null so not setting user tag listener yet");
            return;
        }
        tagsView.setOnUserTagClickListener(listener);
    }

    /**
     * Returns false for a tab that is not in the list, for example any tab before setup() has run.
     */
    public boolean selectTab(QuicksView.Tab tab) {
        int i = tabs.indexOf(tab);
        if (i < 0) {
            FileLog.warning(TAG, "tab does not exist: " + tab);
            return false;
        }
        viewPager.setCurrentItem(i);
        return true;
    }

    /**
     * Adds HISTORY and then TAGS, so they take positions 0 and 1. The adapter is notified so the
     * pager sees its count change from 0 to 2, and only then is the strip bound, so it reads both
     * titles.
     */
    @SuppressWarnings("ConstantConditions")
    public void setup(SearchHistory historyStore, TagManager tagManager) {
        this.historyStore = historyStore;
        tabs.add(Tab.HISTORY);
        this.tagManager = tagManager;
        tabs.add(Tab.TAGS);
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        pagerTabs.setViewPager(viewPager);
    }

    /**
     * Only marks TAGS stale, and does nothing before setup(). The tags page is redrawn on the next
     * layout in which TAGS is the current tab.
     */
    public void markTagsStale() {
        if (tagManager == null) {
            return;
        }
        staleTabs.add(Tab.TAGS);
    }

    private interface Refresher {
        void refresh();
    }

    /**
     * Lists one row per query and then one footer row holding the clear button. For example, 3
     * queries give a count of 4: positions 0 to 2 are view type 0 and position 3 is the footer,
     * view type 1.
     */
    private class HistoryAdapter extends ContextBaseAdapter {

        private List<String> items;

        HistoryAdapter(List<String> items) {
            super(QuicksView.this.context);
            this.items = items;
        }

        /**
         * Expects the delete button to be a direct child of the row view that carries the query
         * tag; with any other parent, nothing is removed. The query is removed from both the
         * adapter's list and the store, and then the list redraws.
         */
        private void removeItem(View button) {
            ViewParent parent = button.getParent();
            if (!(parent instanceof View)) {
                return;
            }
            View listItemView = (View) parent;
            String itemName = (String) listItemView.getTag();
            items.remove(itemName);
            historyStore.removeQuery(itemName);
            notifyDataSetChanged();
        }

        /**
         * Clears only the store; this adapter's items are not changed here.
         */
        private void confirmClearHistory(DialogInterface dialogInterface, int i) {
            historyStore.clearHistory();
        }

        /**
         * The footer button has two roles. When the list is empty it loads default searches with
         * no prompt; otherwise it asks for confirmation, and the dialog shows the number of
         * queries.
         */
        private void onClearClicked(View button) {
            if (items.isEmpty()) {
                historyStore.populateDefaults();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setTitle(R.string.searchHistoryDialogTitle);
            builder.setMessage(context.getString(R.string.searchHistoryDialogContentFormat, items.size()));
            builder.setPositiveButton(R.string.clear, this::confirmClearHistory);
            builder.show();
        }

        @Override
        public int getCount() {
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < items.size()) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Because getViewTypeCount returns 2, a recycled view always matches its row type. The
         * click listeners are attached only when a view is first inflated, and the text and tag
         * are set again on each call.
         */
        @Override
        public View getView(final int position, View view, ViewGroup arg2) {
            final int MAIN_VIEW_TYPE = 0;
            if (getItemViewType(position) == MAIN_VIEW_TYPE) {
                View deleteButton;
                if (view == null) {
                    view = inflater.inflate(R.layout.search_history_item, arg2, false);
                    deleteButton = view.findViewById(R.id.delete);
                    deleteButton.setOnClickListener(this::removeItem);
                } else {
                    deleteButton = view.findViewById(R.id.delete);
                }
                String queryString = getItem(position);
                // The tag keeps the raw query for clicks and deletes, while the text view shows
                // the lines joined for display.
                view.setTag(queryString);
                TextView textView = (TextView) view.findViewById(R.id.text);
                String displayString = TextHelper.joinLines(queryString);
                textView.setText(displayString);
                if (deleteButton != null) {
                    deleteButton.setContentDescription(context.getString(R.string.searchHistoryDeleteItemButtonContentDescriptionFormat, displayString));
                }
            } else {
                if (view == null) {
                    view = inflater.inflate(R.layout.search_history_footer, arg2, false);
                    Button clearButton = (Button) view.findViewById(R.id.clear);
                    clearButton.setOnClickListener(this::onClearClicked);
                }
                Button clearButton = (Button) view.findViewById(R.id.clear);
                // The footer label follows the list's emptiness, matching the two roles of
                // onClearClicked.
                clearButton.setText(items.isEmpty() ? R.string.addStarterSearchesButtonLabel : R.string.searchHistoryDialogTitle);
            }
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disables only the footer; its button still receives clicks of its own.
            return position < items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String getItem(int position) {
            // Returns null for the footer position.
            if (position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    public interface HistoryItemClickListener {
        void onItemClicked(String listItem);
    }

    /**
     * Each page object is the content view itself, which is why isViewFromObject compares by
     * identity and destroyItem casts the object to a View.
     */
    private class TabPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position >= tabs.size()) {
                throw new IllegalArgumentException("No tab at position: " + position);
            }
            Tab tab = tabs.get(position);
            return getContext().getText(tab.titleResId);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            if (position >= tabs.size()) {
                throw new IllegalArgumentException("No tab at position: " + position);
            }
            Tab tab = tabs.get(position);
            FileLog.info(TAG, "instantiateItem: " + tab);
            View contentView = contentViews.get(tab);
            // make sure we don't already have an attached content view
            if (contentView == null || contentView.getParent() != null) {
                if (contentView != null) {
                    FileLog.debug(TAG, "contentView still attached to parent, so creating new one: " + tab);
                }
                DataSetNotifier observable;
                Refresher refresher;
                switch (tab) {
                    case HISTORY:
                        contentView = inflater.inflate(R.layout.quicks_history, container, false);
                        final ListView listView = (ListView) contentView.findViewById(android.R.id.list);
                        refresher = new Refresher() {
                            @Override
                            public void refresh() {
                                setHistoryAdapter(listView);
                            }
                        };
                        observable = historyStore;
                        break;
                    case TAGS:
                        // Each build replaces tagsView and applies any stored listeners, so a
                        // listener set earlier still reaches the new view.
                        tagsView = new TagManagerView(container.getContext());
                        tagsView.setTagManager(tagManager);
                        if (userTagClickListener != null) {
                            tagsView.setOnUserTagClickListener(userTagClickListener);
                        }
                        if (coreTagClickListener != null) {
                            tagsView.setOnCoreTagClickListener(coreTagClickListener);
                        }
                        if (requestContentUriListener != null) {
                            tagsView.setOnRequestContentUriListener(requestContentUriListener);
                        }
                        contentView = tagsView;
                        observable = null;
                        refresher = new Refresher() {
                            @Override
                            public void refresh() {
                                tagsView.refresh();
                            }
                        };
                        break;
                    default:
                        throw new IllegalArgumentException("Nothing known about tab: " + tab);
                }
                // The refresher is stored on the enum constant, which every QuicksView shares, so
                // it points at the view built most recently. The first refresh() fills the new
                // page.
                tab.refresher = refresher;
                refresher.refresh();
                // The observer is registered only the first time a tab is built (no cache entry
                // yet), so a rebuild adds no duplicate. TAGS has no observable and relies on
                // markTagsStale.
                if (observable != null && !contentViews.containsKey(tab)) {
                    registerObserver(observable, tab);
                }
                contentViews.put(tab, contentView);
            }
            container.addView(contentView);
            return contentView;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public enum Tab {
        HISTORY(R.string.searchHistoryActionLabel),
        TAGS(R.string.tagsTabLabel);
        public String key;
        public int titleResId;
        private Refresher refresher;

        Tab(int titleResId) {
            key = name();
            this.titleResId = titleResId;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(QuicksView.Tab tab);
    }
}
