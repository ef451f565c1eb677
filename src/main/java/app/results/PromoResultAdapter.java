/*
 * Shows a paged result stream as one list with three parts: an optional message header, the loaded
 * result rows, and a loading footer that stays until the stream reports it is done. Stream
 * notifications and calls to the overridden notifyDataSetChanged both go through updateState.
 * updateState takes a snapshot of the result count, picks a header once (a promo, a query hint or
 * a no-results message), hides the footer when the stream is done, and then notifies the list.
 * Every ListAdapter method maps a position onto one part by subtracting the header count and then
 * the result count. Binding result rows or the footer asks the PausableStream for more entries
 * through loadPage.
 */
package app.results;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsFacade.LogCategory;
import app.core.AppBase;
import app.dict.DictPluginEntry;
import com.lannora.dictroid.util.BitmapFiles;
import app.search.AnkiCollection;
import app.search.SearchLang;
import app.stream.EntryStream;
import app.stream.PausableStream;
import app.stream.SearchEntryStream;
import search.BaseQuery;
import search.DictQuery;
import search.SearchQuery;
import search.Tag;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.QueryDispatcher;
import com.lannora.dictroid.ui.LinkClickFactory;
import com.lannora.dictroid.ui.SearchResultsHost;
import com.lannora.dictroid.ui.SingleLayoutAdapter;
import com.lannora.dictroid.ui.SingleViewAdapter;
import com.lannora.dictroid.util.ActivityHost;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;

import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class PromoResultAdapter extends ResultsAdapter {

    private static final String TAG = "g";
    private final PromoHeaderAdapter promoHeader;
    private final SingleViewAdapter footerView;
    /**
     * Starts true only while the stream is not done. updateState sets it to false once the stream
     * is done, and no code shown here sets it back to true.
     */
    private final AtomicBoolean footerVisible = new AtomicBoolean(false);
    /**
     * Set when an update was put off, either because the paginator was loading or because this
     * stream was not yet current. refreshIfPending clears it and applies the update.
     */
    public final AtomicBoolean pendingRefresh = new AtomicBoolean(false);
    private Handler handler;
    /**
     * A snapshot of the result count, changed only in the constructor and in updateState. It keeps
     * positions consistent with what the list was last told, even while the stream keeps growing.
     */
    private int dataCount;
    private final SearchResultsHost paginator;
    private final QueryDispatcher promoManager;

    public PromoResultAdapter(BaseQuery source, final EntryStream dataList,
                              QueryDispatcher promoManager, SearchResultsHost paginator, Activity activity) {
        super(source, dataList, 0, activity);
        this.promoManager = promoManager;
        this.paginator = paginator;
        this.handler = AppUtils.getMainHandler();
        this.dataCount = dataList.size();
        this.footerVisible.set(!dataList.isDone());
        LayoutInflater inflater = LayoutInflater.from(activity);
        this.promoHeader = new PromoHeaderView(source, inflater);
        promoHeader.setEnabled(false);
        this.footerView = new SingleLayoutAdapter(activity) {
            @Override
            public View createView(ViewGroup parent) {
                return inflater.inflate(R.layout.feedback_item, parent, false);
            }
        };
        footerView.setEnabled(false);
        dataList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateState(false);
            }
        });
        // Posting runs the update later on the main thread. It passes true, so a load that is
        // still in progress cannot put it off.
        if (dataList.size() > 0 || dataList.isDone()) {
            // make sure state is updated for any results already loaded
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateState(true);
                }
            });
        }
    }

    /**
     * The flag is true for the constructor's posted update and for refreshIfPending, and false for
     * stream notifications and notifyDataSetChanged. Only calls with false are put off while the
     * paginator is loading and not finished.
     */
    private void updateState(boolean fromOnChanged) {
        if (!fromOnChanged && paginator != null && paginator.isLoading() && !paginator.isFinished()) {
            pendingRefresh.set(true);
            return;
        }
        // Updates for a stream the dispatcher no longer treats as current are dropped. They are
        // kept as pending only when the dispatcher's pending query equals this adapter's source.
        if (!promoManager.isStreamCurrent(dataList)) {
            if (AppUtils.equalsNullSafe(promoManager.getPendingQuery(), source)) {
                pendingRefresh.set(true);
            }
            return;
        }
        boolean done = dataList.isDone();
        this.dataCount = dataList.size();
        // decide at what point, the header should be shown
        if (!isHeaderShown()) {
            SearchEntryStream unwrapped = SearchEntryStream.unwrap(dataList);
            if (unwrapped != null) {
                // When the query is the same object (==) as the app's dictionary info and nothing
                // matched, a hint with the query text is shown. Otherwise, a stream that finished
                // empty or reported no match goes to showNoResults.
                if (unwrapped.getQuery() == AppBase.getInstance().getDictionaryInfo() &&
                        unwrapped.hasFoundNoMatch()) {
                    showQueryHint(unwrapped.getQueryText());
                } else if (done && dataCount == 0) {
                    showNoResults(unwrapped.getQuery());
                } else if (unwrapped.hasFoundNoMatch() && !isHeaderShown()) {
                    showNoResults(unwrapped.getQuery());
                }
            } else if (dataCount == 0 && done) {
                showNoResults((SearchLang) null);
            }
        }
        // From the next notification on, getCount no longer includes the footer rows.
        if (done) {
            footerVisible.set(false);
        }
        // This calls the base notify directly, because this class's notifyDataSetChanged would
        // call updateState again. A ConcurrentModificationException thrown during the notification
        // is logged and not rethrown.
        try {
            super.notifyDataSetChanged();
        } catch (ConcurrentModificationException e) {
            AnalyticsFacade.logLegacyException("concurrentModError", e);
        }
    }

    /**
     * Takes the collection from the stream's subject. If there is none, it asks the current
     * AppContext, using the query language's dictionary or, when queryLang is null, the default
     * language. It returns false and leaves the header unchanged when any lookup gives null. The
     * pair it finds holds the message resource first and the entry to purchase second.
     */
    private boolean showPromo(SearchLang queryLang) {
        SearchEntryStream unwrapped = SearchEntryStream.unwrap(dataList);
        if (unwrapped == null) return false;
        AnkiCollection collection = unwrapped.getSubject();
        if (collection == null) {
            AppContext context = AppContext.getCurrent();
            if (context != null) {
                collection = context.findLangContext(queryLang == null ? context.getDefaultLang() : queryLang.getDictionary());
            }
            if (collection == null) return false;
        }
        Pair<Integer, DictPluginEntry> promo = collection.findPromo(unwrapped.getQueryText(), queryLang);
        if (promo == null) return false;
        AnalyticsFacade.legacyEventBuilder(LogCategory.PROMO, "promoMsgShown")
                .param("query", unwrapped.getQueryText()).send();
        final int msgResId = promo.first;
        final DictPluginEntry promoEntry = promo.second;
        // A promo is the only header given a listener, which makes its row enabled and adds
        // padding to it.
        promoHeader.show(null, msgResId, new PromoHeaderAdapter.ActionListener() {
            @Override
            public void onAction(ActivityHost host) {
                onPromoClicked(unwrapped, promoEntry, host);
            }
        });
        return true;
    }

    /**
     * A promo comes first. Without one, a message is shown only when the stream is done and empty,
     * so a no-match report while entries are still loading shows nothing. For example, a Tag
     * source that finishes with 0 entries gets the tag message, while a DictQuery gets no header.
     */
    private void showNoResults(SearchLang queryLang) {
        if (showPromo(queryLang)) return;
        // no match :-(
        if (dataList.size() == 0 && dataList.isDone()) {
            if (source instanceof DictQuery) {
                // no header for this kind of query
            } else {
                int msgResId = source instanceof Tag ? R.string
                        .no_tag_match_header : R.string.no_search_match_header;
                promoHeader.showMessage(null, msgResId);
            }
        }
    }

    private void showQueryHint(String query) {
        promoHeader.showMessage(query, R.string.search_header);
    }

    /**
     * A header counts as shown only when a non-zero message resource id is stored. Until then,
     * every position mapping below skips the header part.
     */
    private boolean isHeaderShown() {
        return promoHeader.hasMessage();
    }

    /**
     * Expects a non-null host, because the purchase reads its activity directly.
     */
    private static void onPromoClicked(SearchEntryStream unwrapped, DictPluginEntry promoEntry,
                                       ActivityHost host) {
        AnalyticsFacade.legacyEventBuilder(LogCategory.PROMO, "promoMsgClicked")
                .param("query", unwrapped.getQueryText()).send();
        promoEntry.purchase(AppContext.getDictManager(), host.getActivity());
    }

    public void pauseLoading() {
        if (!(dataList instanceof PausableStream)) return;
        ((PausableStream) dataList).clearTarget();
    }

    /**
     * When the list comes to rest, the next pages are fetched ahead.
     */
    public void setScrollIdle(boolean idle) {
        if (idle) {
            loadPage(false);
        }
    }

    /**
     * pageNum is the paginator's current page plus 1, or 0 when the current page is negative. When
     * the load is forced, the paginator is already loading, or there are no more pages, the target
     * is pageNum + 1; otherwise the stream prefetches up to pageNum + 20. For example, current
     * page 3 gives pageNum 4, so the target is 5 when forced or 24 when prefetching. Streams that
     * cannot pause return false.
     */
    public boolean loadPage(boolean forceLoad) {
        if (!(dataList instanceof PausableStream)) return false;
        PausableStream pausableStream = (PausableStream) dataList;
        final int targetSize;
        int pageNum = paginator.getCurrentPage();
        if (pageNum < 0) {
            pageNum = 0;
        } else {
            pageNum++;
        }
        if (forceLoad || paginator.isLoading() || !paginator.hasMorePages()) {
            targetSize = pageNum + 1;
            return pausableStream.setTargetSize(targetSize, forceLoad);
        } else {
            targetSize = pageNum + 20;
            return pausableStream.setTargetSize(targetSize, false);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public void onItemClick(int position, long id, ActivityHost hostOrNull) {
        // Header rows run the promo callback, which is null for plain messages. Other positions
        // are shifted past the header before the result-count check.
        if (isHeaderShown()) {
            int headerCount = promoHeader.getCount();
            if (position < headerCount) {
                promoHeader.onPromoAction(hostOrNull);
                return;
            } else {
                position -= headerCount;
            }
        }
        if (position < dataCount) {
            super.onItemClick(position, id, hostOrNull);
        } else if (footerVisible.get()) {
            FileLog.warning(TAG, "Unexpected click on footer");
        }
    }

    @Override
    public int getCount() {
        // Header and footer rows count only while they are shown. The result part comes from the
        // dataCount snapshot, not from the live stream.
        int count = isHeaderShown() ? promoHeader.getCount() : 0;
        count += dataCount;
        if (footerVisible.get()) {
            count += footerView.getCount();
        }
        return count;
    }

    /**
     * Positions past the last part return null here. The matching methods below return -1 for ids
     * and view types and false for isEnabled.
     */
    @Override
    public Object getItem(int position) {
        if (isHeaderShown()) {
            int headerCount = promoHeader.getCount();
            if (position < headerCount) {
                return promoHeader.getItem(position);
            } else {
                position -= headerCount;
            }
        }
        if (position < dataCount) {
            return super.getItem(position);
        }
        position -= dataCount;
        if (footerVisible.get()) {
            if (position < footerView.getCount()) {
                return footerView.getItem(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (isHeaderShown()) {
            int headerCount = promoHeader.getCount();
            if (position < headerCount) {
                return promoHeader.getItemId(position);
            } else {
                position -= headerCount;
            }
        }
        if (position < dataCount) {
            return super.getItemId(position);
        }
        position -= dataCount;
        if (footerVisible.get()) {
            if (position < footerView.getCount()) {
                return footerView.getItemId(position);
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderShown()) {
            int headerCount = promoHeader.getCount();
            if (position < headerCount) {
                return promoHeader.getItemViewType(position);
            } else {
                position -= headerCount;
            }
        }
        // View types go in this order: header types, then the base adapter's types, then the
        // footer's. Negative types are passed through unchanged. For example, with 1 header type
        // and 2 base types, base type 1 becomes 2 and footer type 0 becomes 3. The offset includes
        // the header types even when no header is shown.
        int nViewTypes = promoHeader.getViewTypeCount();
        if (position < dataCount) {
            int itemType = super.getItemViewType(position);
            return itemType < 0 ? itemType : nViewTypes + itemType;
        }
        nViewTypes += super.getViewTypeCount();
        position -= dataCount;
        if (footerVisible.get()) {
            if (position < footerView.getCount()) {
                int itemType = footerView.getItemViewType(position);
                return itemType < 0 ? itemType : nViewTypes + itemType;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isHeaderShown()) {
            int headerCount = promoHeader.getCount();
            if (position < headerCount) {
                return promoHeader.getView(position, convertView, parent);
            } else {
                position -= headerCount;
            }
        }
        if (position < dataCount) {
            View dataView = super.getView(position, convertView, parent);
            loadPage(false);
            return dataView;
        }
        position -= dataCount;
        View footer = null;
        // Binding the footer means the list has reached its end. A pending update is applied on a
        // later turn of the main thread, and the next page is loaded by force. The view is null
        // when the footer is hidden.
        if (footerVisible.get()) {
            if (position < footerView.getCount()) {
                footer = footerView.getView(position, convertView, parent);
            }
            // keep loading if visible
            if (pendingRefresh.get()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshIfPending();
                    }
                });
            }
            loadPage(true);
        }
        return footer;
    }

    @Override
    public int getViewTypeCount() {
        // The types of all three parts are counted whether the header and footer are shown or not,
        // so type numbers stay fixed as the parts appear and disappear.
        return promoHeader.getViewTypeCount() + super.getViewTypeCount() + footerView.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        if (isHeaderShown() && !promoHeader.hasStableIds()) return false;
        if (!super.hasStableIds()) return false;
        return !footerVisible.get() || footerView.hasStableIds();
    }

    @Override
    public EntryStream getStream() {
        return dataList;
    }

    @Override
    public boolean isEmpty() {
        if (isHeaderShown() && !promoHeader.isEmpty()) return false;
        if (dataCount > 0) return false;
        return !footerVisible.get() || footerView.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        if (isHeaderShown()) {
            int headerCount = promoHeader.getCount();
            if (position < headerCount) {
                return promoHeader.isEnabled(position);
            } else {
                position -= headerCount;
            }
        }
        if (position < dataCount) {
            return super.isEnabled(position);
        }
        position -= dataCount;
        if (footerVisible.get()) {
            if (position < footerView.getCount()) {
                return footerView.isEnabled(position);
            }
        }
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        updateState(false);
    }

    public boolean isFooterShown() {
        return footerVisible.get();
    }

    /**
     * getAndSet clears the flag in the same step, so only one of several racing callers runs
     * updateState for each put-off update. Passing true skips the loading check that caused the
     * delay.
     */
    public boolean refreshIfPending() {
        if (!promoManager.isStreamCurrent(dataList)) return false;
        if (pendingRefresh.getAndSet(false)) {
            updateState(true);
            return true;
        }
        return false;
    }

    /**
     * The header contract: a message pair, an optional callback run by onPromoAction, and
     * hasMessage, which tells the outer adapter whether header rows exist.
     */
    private interface PromoHeaderAdapter extends ListAdapter {
        interface ActionListener {
            void onAction(ActivityHost hostContext);
        }

        void show(CharSequence msg, int msgResId, ActionListener promoCallback);

        void showMessage(CharSequence msg, int msgResId);

        boolean hasMessage();

        void setEnabled(boolean state);

        void onPromoAction(ActivityHost hostContext);
    }

    private static class PromoHeaderView extends SingleLayoutAdapter implements PromoHeaderAdapter {
        private CharSequence message = null;
        private int messageResId = 0;
        private ActionListener callback = null;
        private final BaseQuery source;
        private final LayoutInflater inflater;

        private PromoHeaderView(BaseQuery source, LayoutInflater inflater) {
            super(inflater.getContext());
            this.source = source;
            this.inflater = inflater;
        }

        @Override
        public void onPromoAction(ActivityHost hostContext) {
            if (callback != null) callback.onAction(hostContext);
        }

        /**
         * Stores the state first so that createView can bind it if the view does not exist yet.
         * bindMessage reads the callback field, so the field has to be set before binding.
         */
        @Override
        public void show(CharSequence msg, int msgResId, ActionListener promoCallback) {
            this.message = msg;
            this.messageResId = msgResId;
            this.callback = promoCallback;
            if (view == null || messageResId == 0) return;
            bindMessage(msg, msgResId, view);
        }

        @Override
        public boolean isEnabled(int position) {
            return callback != null;
        }

        @Override
        public void showMessage(CharSequence msg, int msgResId) {
            show(msg, msgResId, null);
        }

        @Override
        public boolean hasMessage() {
            return messageResId != 0;
        }

        /**
         * After the message is bound, the icon is shown and wired to a listener only when all of
         * these hold: the source is a SearchQuery with non-blank text,
         * TranslateHelper.hasTranslateApp returns true, the host is a LinkClickFactory that
         * returns a listener, and the layout has an icon. If any check fails, the view is returned
         * without the icon.
         */
        @Override
        public View createView(ViewGroup parent) {
            View view = inflater.inflate(R.layout.results_header, parent, false);
            bindMessage(message, messageResId, view);

            final Context context = parent.getContext();
            if (source instanceof SearchQuery && TranslateHelper.hasTranslateApp(context.getPackageManager())) {
                final String utterance = ((SearchQuery) source).getSearchText();
                if (TextHelper.isBlank(utterance)) return view;
                final Activity hostActivity = AppUtils.getActivity(context);
                if (!(hostActivity instanceof LinkClickFactory)) return view;
                OnClickListener listener = ((LinkClickFactory) hostActivity).createListener(utterance, null);
                if (listener == null) return view;
                ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
                if (icon == null) return view;
                icon.setVisibility(View.VISIBLE);
                icon.setOnClickListener(listener);
            }
            return view;
        }

        /**
         * The header line is hidden when msg is null, and the resource text goes into the
         * R.id.footer view. Vertical padding is 16dp converted to pixels for promo headers, and 0
         * otherwise.
         */
        private void bindMessage(CharSequence msg, int msgResId, View view) {
            TextView txt = (TextView) view.findViewById(R.id.header);
            txt.setText(msg);
            txt.setVisibility(msg == null ? View.GONE : View.VISIBLE);
            TextView txt2 = (TextView) view.findViewById(R.id.footer);
            txt2.setText(msgResId);
            int pad = callback != null ? BitmapFiles.dpToPx(16, view.getContext()) : 0;
            view.setPadding(view.getPaddingLeft(), pad, view.getPaddingRight(), pad);
        }
    }

}
