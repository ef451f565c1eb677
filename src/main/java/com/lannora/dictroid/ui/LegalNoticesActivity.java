/*
 * Lists legal notice items in a ListView: a debug item, an optional framework info item, an item
 * that is added when SQLCipher is available, and plugin notices grouped by kind. onCreate builds
 * the list at once from the last known plugin set, then asks AppContext for setup; when setup
 * returns a non-empty set, the static set is replaced and the list and adapter are rebuilt. Clicks
 * and long clicks go to each ListItem, and any exception raised there shows a toast and is logged.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.R;
import app.menu.ListItem;
import app.menu.MenuFactory;
import app.menu.TextItem;
import app.menu.TitledItem;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.Callback;
import com.lannora.dictroid.framework.InstallHost;
import com.lannora.dictroid.framework.TextFormatter;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryItem;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.Toaster;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

public class LegalNoticesActivity extends AppCompatActivity {

    private static final String logTag = "LegalNoticesActivity";

    static String getLogTag() { return logTag; }

    private LayoutInflater inflater;

    /**
     * Backs the adapter, and is replaced each time buildNoticeItems runs; the adapter and click
     * listeners index into it by position.
     */
    private List notices;

    /**
     * Static, so the last loaded plugin set survives new instances of this Activity and is used in
     * onCreate before setup finishes.
     */
    public static SortedSet pluginNotices;

    /**
     * Returns null when the framework is not available, and the item is then left out; the row it
     * builds is not clickable.
     */
    private ListItem createAppInfoItem() {
        final TextFormatter frameworkFormatter = AppBase.getInstance().getFramework();
        if(frameworkFormatter == null) {
            return null;
        }
        return new TitledItem(frameworkFormatter.getCount(), 2131952377, this) {

            @Override
            public boolean isClickable() {
                return false;
            }
            @Override
            public void onClick(View view) {}
        };
    }

    /**
     * Relies on the sorted set keeping equal kinds together: a kind header is added only when the
     * kind changes, and since tracking starts at OTHER, leading OTHER items get no header.
     */
    private List buildNoticeItems() {
        final List noticeItems = new ArrayList();
        noticeItems.add(MenuFactory.createDebugItem(null, this));
        final ListItem appInfoItem = createAppInfoItem();
        if(appInfoItem != null) {
            noticeItems.add(appInfoItem);
        }
        if (SqliteDatabase.isSqlCipherAvailable()) {
            noticeItems.add(createBuyingAppsInChinaItem());
        }
        if (pluginNotices != null) {
            DictionaryItem.Kind prevType = DictionaryItem.Kind.OTHER;
            for (final DictionaryItem item : (SortedSet<DictionaryItem>) pluginNotices) {
                final DictionaryItem.Kind currentType = item.getType();
                if(!prevType.equals(currentType)) {
                    noticeItems.add(new TextItem(currentType.getResId(), inflater));
                    prevType = currentType;
                }
                noticeItems.add(MenuFactory.createUriItem(item, this));
            }
        }
        return noticeItems;
    }

    /**
     * Clicking shows a dialog whose positive button opens a URI read from a string resource, while
     * the OK button only closes it.
     */
    private ListItem createBuyingAppsInChinaItem() {
        return new TitledItem(2131952420,
                2131952498, this) {
            @Override
            public boolean isClickable() {
                return true;
            }
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        LegalNoticesActivity.this);
                builder.setTitle(2131952420);
                builder.setMessage(2131952421);
                builder.setNegativeButton(android.R.string.ok, null);
                builder.setPositiveButton(2131952171,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int whichButton) {
                                AppUtils.openUri(Uri
                                        .parse(context.getString(2131952422)),
                                        LegalNoticesActivity.this);
                            }

                        });
                builder.show();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(2131558480);

        UiViewUtils.setActionBarElevation(getSupportActionBar());

        // The inflater must be set before buildNoticeItems runs, because kind headers are built
        // with it.
        inflater = LayoutInflater.from(this);

        setTitle(getString(2131952106));

        final ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                final ListItem item = (ListItem) notices.get(position);
                // Taps on items that are not clickable are ignored, and an exception thrown by an
                // item's click shows an error toast instead of ending the Activity.
                if (!item.isClickable()) {
                    return;
                }

                try {
                    item.onClick(view);
                }
                catch (Exception e) {
                    Toaster.showResToast(LegalNoticesActivity.this, 2131952547);
                    AnalyticsFacade.logException("aboutStartActivity", e);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ListItem item = (ListItem) notices.get(position);
                if (!item.isClickable()) {
                    // Returns false for items that are not clickable, so their long press is not
                    // consumed.
                    return false;
                }
                try {
                    item.onLongClick(view);
                }
                catch (Exception e) {
                    Toaster.showResToast(LegalNoticesActivity.this, 2131952547);
                    AnalyticsFacade.logException("aboutStartActivity", e);
                }
                return true;

            }
        });
        listView.setCacheColorHint(Color.TRANSPARENT);

        AppContext.requestAppSetup(LegalNoticesActivity.this, new InstallHost() {
            @Override
            public boolean tryHandle(Object data, Callback callback) {
                return handleAppContext((AppContext) data, callback);
            }

            @Override
            public void reset() {
                AppLog.w(logTag, "Unbound from appContext");
            }

            @Override
            public void showMessage(CharSequence message) {
                AppLog.w(logTag, "Unable to get appContext: " + message);
            }

            // finish() is called before the empty check, so the callback completes even when an
            // empty set leaves the current list unchanged.
            public boolean handleAppContext(AppContext appContext, final Callback callback) {

                final SortedSet pluginLegalNotices = AppBase.getInstance()
                        .getAvailableLanguages(appContext);

                callback.finish();

                if(pluginLegalNotices.isEmpty()) {
                    AppLog.w(logTag, "pluginLegalNotices empty");
                    return false;
                }

                pluginNotices = pluginLegalNotices;
                notices = buildNoticeItems();
                // A new adapter is set after rebuilding because each row has its own view type,
                // and ListView reads the view type count when an adapter is set.
                listView.setAdapter(new NoticesAdapter());

                return true;
            }
        });

        // Built right away so the list shows before app setup completes; the debug item is always
        // present, so the count is never zero.
        notices = buildNoticeItems();
        listView.setAdapter(new NoticesAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Gives each position its own view type and uses the position as the id, so a recycled view
     * only ever goes back to the row that made it.
     */
    private class NoticesAdapter extends ContextBaseAdapter {

        public NoticesAdapter() {
            super(LegalNoticesActivity.this);
            LegalNoticesActivity.this.inflater = LayoutInflater.from(LegalNoticesActivity.this);
        }

        @Override
        public int getCount() { return notices.size(); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return ((ListItem) notices.get(position)).inflate(convertView, parent);
        }

        @Override
        public int getViewTypeCount() { return getCount(); }

        @Override
        public boolean isEnabled(int position) {
            return ((ListItem) notices.get(position)).isClickable();
        }

        @Override
        public ListItem getItem(int position) {
            return (ListItem) notices.get(position);
        }

        @Override
        public boolean areAllItemsEnabled() { return false; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public int getItemViewType(int position) { return position; }

        @Override
        public boolean hasStableIds() { return true; }

    }

}
