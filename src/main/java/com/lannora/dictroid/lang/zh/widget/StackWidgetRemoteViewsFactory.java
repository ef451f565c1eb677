/*
 * Supplies the rows of a home-screen collection widget, one per word from the widget's tag query.
 * onDataSetChanged reloads WidgetConfig and tracks size and layout changes. It then queries the
 * shared cursor through loadCursor, which getCount, getViewAt and getItemId read after mapping
 * positions through toCursorPosition. Each row gets an image URI from StackWidgetImageProvider and
 * fill-in intents for the provider's click template. When nothing can be loaded, showMessage swaps
 * the whole widget for a clickable text message, and a ContentObserver on the cursor asks
 * StackWidgetProvider to refresh when the data changes.
 */
package com.lannora.dictroid.lang.zh.widget;

import search.TagType;

import app.dict.words.Word;

import app.starred.DictHelper;

import app.analytics.AnalyticsFacade;

import app.core.Dictionary;

import search.LanguageHandler;

import app.mandarin.MandarinLanguage;

import app.lookup.WordUris;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UserPreferences;

/**
 * RemoteViewsFactory for homescreen Widget to populate the list
 */
class StackWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private static final String TAG = "a";

	private final Context context;
	private final DictHelper vocabStore;
	private final Language settings;
	private final UserPreferences themeManager;
	/**
	 * Registered on each cursor loadCursor opens and removed when that cursor is replaced;
	 * onChange asks StackWidgetProvider to reload this widget's data.
	 */
	private final ContentObserver contentObserver;

	/** The stored state for this particular widget */
	private WidgetConfig widgetState;
	private Cursor cursor = null;
	private final int widgetId;
	/**
	 * Set in onCreate when the plugin is missing; while true, onDataSetChanged shows the
	 * missing-data message instead of querying and loadCursor returns ERROR.
	 */
	private boolean requiresAppUnlock = false;
	/**
	 * Wide rows show the spinner placeholder and action buttons; onDataSetChanged sets this from
	 * the toolbar setting and a width of at least 100 dp.
	 */
	private boolean wideLayout = false;
	/**
	 * Last widget size in dp, null until the first onDataSetChanged; getViewAt reads its height.
	 */
	private Point widgetSize = null;

	/**
	 * Outcome of loadCursor with the string showMessage displays; ITEMS carries 0 because callers
	 * only show a message for the other states.
	 */
	private enum LoadState {
		CONFIGURE(R.string.widget_config_required),
		ITEMS(0),
		NO_ITEMS(R.string.word_list_empty),
		ERROR(R.string.widget_load_error);

		int messageId;

		LoadState(int messageId) {
			this.messageId = messageId;
		}
	}

	private enum MessageKind {
		APP, CONFIGURE
	}

	public StackWidgetRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
		vocabStore = DictHelper.create(context);
		themeManager = UserPreferences.getInstance(context);
		settings = Language.forPackage(context);
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// make sure list is updated if material/item is changed in the
		// background
		contentObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				AppLog.debug(TAG, "onChange(): " + uri + " (id: " + widgetId + ")");

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				StackWidgetProvider.notifyViewDataChanged(widgetId, widgetState,
						appWidgetManager);
			}
		};
	}
	
	@Override
	public void onCreate() {
		requiresAppUnlock = !AppContext.isPluginInstalled(context);

	}

	@Override
	public int getCount() {
		return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
	}

	@Override
	public RemoteViews getLoadingView() {
		return buildLoadingView(wideLayout);
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// The loading view is built first and returned unchanged whenever the row cannot be
		// filled.
		boolean widgetIsWide = wideLayout;
		RemoteViews rv = buildLoadingView(widgetIsWide);
		if (cursor == null) {
			AppLog.info(TAG, "cursor null: " + widgetId);
			AnalyticsFacade.logCategoryValue(AnalyticsFacade.LogCategory.WIDGETS, "getViewAtCursorNull", getCount());
			return rv;
		}
		int cursorPosition = position;
		try {
			cursorPosition = toCursorPosition(position);
			// An empty cursor replaces the whole widget with the empty-list message that opens
			// configuration; a non-empty cursor that rejects the position is only logged.
			if (!cursor.moveToPosition(cursorPosition)) {
				AppLog.info(TAG, "Cannot initialise because cannot move to position: " + widgetId);
				if (cursor.getCount() == 0) {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					showMessage(context.getString(LoadState.NO_ITEMS.messageId), MessageKind.CONFIGURE, appWidgetManager);
				} else {
					AnalyticsFacade.logEventWithLabel("generic", "nonEmptyWidgetViewAtIllegalIndex");
				}
				return rv;
			}
		} catch (IllegalStateException e) {
			AnalyticsFacade.errorBuilderForCategory(AnalyticsFacade.LogCategory.WIDGETS, "getViewAtMoveToPosition",
					e).withValue(position).send();
			loadCursor();
			if (cursor == null || !cursor.moveToPosition(cursorPosition))
				return rv;
		}

		if (widgetState == null) {
			AppLog.info(TAG, "Cannot initialise because widget state not found: " + widgetId);
			return rv;
		}

		// Rows offer the star toolbar only when the widget is at least 85 dp tall.
		boolean showAppToolbar = widgetSize.y >= 85;

		// Setup remote list item based on our stacked widget item
		try {
			if (cursor == null || cursor.isClosed())
				AnalyticsFacade.logLegacyError("populateViewsCursorNull");
			else
				populateRow(widgetIsWide, showAppToolbar, cursor, rv);
		} catch (Exception e) {
			AnalyticsFacade.logLegacyException("populateViews", e);
		}
		return rv;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Column 0 of the query is the row id, which hasStableIds promises is stable; -1 means no
		// row.
		if (cursor == null)
			return -1L;
		if (cursor.moveToPosition(toCursorPosition(position)))
			return cursor.getLong(0);
		return -1L;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Load the {@link #cursor cursor} and configure layout.
	 * 
	 * @return the resulting load state
	 */
	private LoadState loadCursor() {
		try {
			// The old cursor's observer is removed so a replaced cursor no longer triggers
			// refreshes.
			if (cursor != null) {
				AppLog.debug(TAG, "closing old cursor before new query: " + widgetId);
				cursor.close();
				cursor.unregisterContentObserver(contentObserver);
				cursor = null;
			}

			if (requiresAppUnlock && !AppContext.isPluginInstalled(context))
				return LoadState.ERROR;
			// The config is loaded here only when missing; onDataSetChanged reloads it before
			// calling in.
			if (widgetState == null) {
				widgetState = WidgetConfig.load(widgetId, themeManager);
				if (widgetState == null)
					return LoadState.CONFIGURE;
			}

			// Query to the provider
			Uri tagQuery = widgetState.tagQueryUri;
			cursor = vocabStore.queryByUri(tagQuery);

			if (cursor == null) {
				AppLog.info(TAG, "content provider returned null: " + widgetId);
				return LoadState.ERROR;
			}

			cursor.registerContentObserver(contentObserver);

			if (cursor.getCount() == 0)
				return LoadState.NO_ITEMS;

			return LoadState.ITEMS;

		} catch (Exception e) {
			AppLog.errorWithException(TAG, "Failed to create cursor", e);
			return LoadState.ERROR;
		}
	}

	@Override
	public void onDataSetChanged() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// Once the plugin is found the flag is cleared, so later calls skip this check.
		if (requiresAppUnlock) {
			boolean hasPlugin = AppContext.isPluginInstalled(context);
			if (!hasPlugin) {
				showMessage(context.getString(R.string.app_data_missing), MessageKind.APP, appWidgetManager);
				return;
			}
			requiresAppUnlock = false;
		}

		/*
		 * This is triggered when you call AppWidgetManager.notifyAppWidgetViewDataChanged on the root view. This allows
		 * you to update your data while processing is done on a non-ui thread.
		 */
		Uri prevTagQuery = (widgetState == null) ? null : widgetState.tagQueryUri;
		// The previous query is captured before reloading so a changed tag query can force a full
		// requery below.
		widgetState = WidgetConfig.load(widgetId, themeManager);

		Point newWidgetSize = StackWidgetBitmapRenderer.WidgetSizeHelper.getWidgetSize(widgetId, appWidgetManager, false);
		// A size change clears this widget's images held by StackWidgetImageProvider.
		if (!newWidgetSize.equals(widgetSize)) {
			widgetSize = newWidgetSize;
			StackWidgetImageProvider.clearWidget(widgetId);
		}

		boolean tagQueryChanged = false;
		// Only a change between two known queries counts; on first load there is no cursor, so the
		// full path runs anyway.
		if (prevTagQuery != null && widgetState != null && !AppUtils.equalsNullSafe(prevTagQuery, widgetState.tagQueryUri)) {
			AppLog.debug(TAG, "tagQuery for widget " + widgetId + " changed to: " + widgetState.tagQueryUri);
			tagQueryChanged = true;
		}

		boolean nextWidgetIsWide = (widgetState != null && widgetState.showToolbar && widgetSize.x >= 100);
		if (nextWidgetIsWide != wideLayout) {
			StackWidgetImageProvider.clearWidget(widgetId);
			wideLayout = nextWidgetIsWide;
		}

		// Fast path: an open cursor with rows and an unchanged query is refreshed in place without
		// clearing images.
		if (cursor != null && !cursor.isClosed() && cursor.getCount() >= 1 && !tagQueryChanged) {
			// CORE lists are never requeried here; only the presence of a dictionary is checked.
			if (widgetState != null && widgetState.getTagCode() == TagType.CORE) {
				if (!AppContext.hasAnyDict(context))
					showMessage(context.getString(R.string.app_data_missing), MessageKind.APP, appWidgetManager);
				return;
			}
			// if card was just starred or unstarred, don't reload the widget
			if (StackWidgetProvider.lastActionWidgetId == widgetId
					&& StackWidgetProvider.lastActionTime + 3000 > SystemClock.uptimeMillis()) {
				AppLog.debug(TAG, "widget just starred or unstarred, so no need to requery: " + widgetId);
				return;
			}

			// The widget is rebuilt only when the row count changes, e.g. 12 rows becoming 11;
			// otherwise only the cursor is swapped.
			final int prev = getCount();
			LoadState loadState = loadCursor();
			if (loadState != LoadState.ITEMS) {
				showMessage(context.getString(loadState.messageId), MessageKind.CONFIGURE, appWidgetManager);
			} else {
				if (prev != getCount())
					StackWidgetProvider.updateWidget(widgetId, widgetState, appWidgetManager, context);
			}
			return;
		}
		// Full path: no usable cursor or a new query, so images are cleared, the cursor reloaded
		// and the widget rebuilt.
		StackWidgetImageProvider.clearWidget(widgetId);

		// don't need a reference to cursor - have already set class-level cursor object
		LoadState loadState = loadCursor();

		// Without a cursor, an installed plugin shows the load state's message opening
		// configuration, otherwise the missing-data message opening search.
		if (cursor == null) {
			if (AppContext.isPluginInstalled(context))
				showMessage(context.getString(loadState.messageId), MessageKind.CONFIGURE, appWidgetManager);
			else
				showMessage(context.getString(R.string.app_data_missing), MessageKind.APP, appWidgetManager);
			return;
		}

		StackWidgetProvider.updateWidget(widgetId, widgetState, appWidgetManager, context);
	}

	@Override
	public void onDestroy() {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {

				AppLog.errorWithException(TAG, "cursor.close() error", e);
			}
			cursor = null;
		}
	}

	/**
	 * Placeholder row whose spinner shows only in the wide layout.
	 */
	private RemoteViews buildLoadingView(boolean isWideLayout) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.word_list_loading);
		setBackground(R.id.root, rv);
		rv.setViewVisibility(R.id.spinner, isWideLayout ? View.VISIBLE : View.GONE);
		return rv;
	}

	/**
	 * Convert a widget row index to a cursor position index.
	 * 
	 * @param widgetRow
	 *            index/position in widget list view
	 * @return index of item in cursor
	 */
	private int toCursorPosition(int widgetRow) {
		// Without a config, positions pass through unchanged.
		if (widgetState == null) {
			AppLog.warning(TAG, "widgetState null");
			return widgetRow;
		}

		int count = getCount();

		// Random order is delegated to the stored config with the count and widget id;
		// out-of-range rows pass through.
		if (widgetState.randomizeWordOrder) {
			if (count > 0 && widgetRow < count) {
				return widgetState.getRandomPosition(widgetRow, count, widgetId, themeManager);
			} else {
				return widgetRow;
			}
		} else {
			// USER lists are read from the end: with 5 rows, row 0 maps to cursor position 4 and
			// row 4 to 0.
			return (widgetState.getTagCode() == TagType.USER) ? count - widgetRow - 1 : widgetRow;
		}
	}

	private int getTextColor() {
		UserPreferences.Theme theme = isDarkMode() ? UserPreferences.Theme.DARK : UserPreferences.Theme.LIGHT;
		return theme.getPrimaryTextColor(context);
	}

	/**
	 * Falls back to the Mandarin language when the package's handler is not a Dictionary.
	 */
	private Dictionary getZhLanguage() {
		LanguageHandler lang = settings.getFileInfo();
		if (lang instanceof Dictionary)
			return (Dictionary) lang;

		AppLog.warning(TAG, "Could not get ZhLang for code (so using CmnLang): " + settings);
		return MandarinLanguage.getInstance();
	}

	/**
	 * Without a config, the night-mode preference stored under the invalid widget id decides,
	 * defaulting to light.
	 */
	private boolean isDarkMode() {
		if (widgetState != null)
			return widgetState.nightMode;
		return themeManager.getBoolean(WidgetConfig.nightModeKey(AppWidgetManager.INVALID_APPWIDGET_ID), false);
	}

	/**
	 * Hides the stack and list views and shows the text in the empty view; CONFIGURE makes a tap
	 * open configuration, APP opens search.
	 */
	private void showMessage(CharSequence sequence, MessageKind kind, AppWidgetManager appWidgetManager) {
		RemoteViews widget = StackWidgetProvider.buildRemoteViews(widgetId, widgetState, context);

		// Setup will put app into configure mode
		final PendingIntent pendingIntent;
		switch (kind) {
		case CONFIGURE:
			pendingIntent = StackWidgetProvider.createConfigurePendingIntent(widgetId, context);
			break;
		default:
			pendingIntent = StackWidgetProvider.createSearchPendingIntent(widgetId, context);
		}

		widget.setOnClickPendingIntent(R.id.emptyView, pendingIntent);

		widget.setViewVisibility(R.id.stack_view, View.GONE);
		widget.setViewVisibility(R.id.word_list, View.GONE);
		widget.setViewVisibility(R.id.emptyView, View.VISIBLE);
		setBackground(R.id.emptyView, widget);
		widget.setInt(R.id.emptyView, "setTextColor", getTextColor());
		widget.setTextViewText(R.id.emptyView, sequence);
		// A NullPointerException from the update is reported and shown as a toast instead of
		// propagating.
		try {
			appWidgetManager.updateAppWidget(widgetId, widget);
		} catch (NullPointerException e) {
			AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.WIDGETS, "updateAppWidgetNPE", sequence);
			Toaster.showResToast(context, R.string.appWidgetUpdateError, "homescreen widget could not be updated");
		}
	}

	private void populateRow(boolean isWideLayout, boolean showToolbar, Cursor cursor, RemoteViews rv) {
		// Column names are the language's first three key names prefixed with vocab_; a missing
		// column yields null rather than an exception.
		String[] keyColumns = settings.getKeyNames();
		int tradCol = cursor.getColumnIndex("vocab_" + keyColumns[0]);
		int simpCol = cursor.getColumnIndex("vocab_" + keyColumns[1]);
		int pronCol = cursor.getColumnIndex("vocab_" + keyColumns[2]);
		int meaningCol = cursor.getColumnIndex("vocab_description");
		String trad = tradCol < 0 ? null : cursor.getString(tradCol);
		String simp = simpCol < 0 ? null : cursor.getString(simpCol);
		String pron = pronCol < 0 ? null : cursor.getString(pronCol);
		if (TextHelper.isBlank(trad) && TextHelper.isBlank(simp)) {
			// avoid failing the whole row when the expected columns are missing
			AppLog.warning(TAG, "both trad and simp blank (probably problem with column names");
			return;
		}

		Word word = getZhLanguage().buildEntry(trad, simp, pron);

		String gloss = meaningCol < 0 ? null : cursor.getString(meaningCol);
		// A non-blank description and its source are encoded into the word URI, which then
		// identifies the row for the image and every click intent.
		Uri wordUri = TextHelper.isBlank(gloss) ? WordUris.toUri(word) : WordUris.toUri(word, gloss,
				cursor.getColumnIndex("vocab_description_source") < 0 ? null
						: cursor.getString(cursor.getColumnIndex("vocab_description_source")));

		// Wide rows pass 32 instead of 0 to the image provider; a null URI leaves the row as the
		// loading placeholder.
		Uri uri = StackWidgetImageProvider.buildImageUri(widgetId, wordUri, isWideLayout ? 32 : 0, context);
		if (uri == null)
			return;

		rv.setImageViewUri(R.id.star_image, uri);

		if (isWideLayout) {
			// Only Boolean.TRUE counts as starred, so a null result shows the add-star button and
			// a STAR action.
			boolean isStarred = vocabStore.isStarred(word) == Boolean.TRUE;
			rv.setImageViewResource(R.id.star, isStarred ? R.drawable.btn_delete_star : R.drawable.btn_add_star);
			// The star action is the opposite of the current state and carries the widget id in
			// its extras.
			if (showToolbar) {
				rv.setViewVisibility(R.id.star, View.VISIBLE);
				// Next, set a fill-intent which will be used to fill-in the pending intent template
				// which is set on the collection view in StackWidgetProvider.
				Intent dbEditIntent = new Intent(isStarred ? "ACTION_UNSTAR" : "ACTION_STAR", wordUri);
				dbEditIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				rv.setOnClickFillInIntent(R.id.star, dbEditIntent);
			} else {
				rv.setViewVisibility(R.id.star, View.GONE);
			}

			Intent copyIntent = new Intent("ACTION_COPY", wordUri);
			rv.setOnClickFillInIntent(R.id.copy, copyIntent);

			Intent pronouceIntent = new Intent("ACTION_PLAY", wordUri);
			rv.setOnClickFillInIntent(R.id.play, pronouceIntent);
		}

		// The details intent is set on every row, wide or not.
		Intent detailIntent = new Intent("ACTION_DETAILS", wordUri);
		rv.setOnClickFillInIntent(R.id.root, detailIntent);
	}

	/**
	 * The background drawable follows isDarkMode and is applied through the RemoteViews call to
	 * setBackgroundResource.
	 */
	private void setBackground(int viewId, RemoteViews rv) {
		boolean isInvert = isDarkMode();
		int res = isInvert ? R.drawable.widget_bg_dark : R.drawable.widget_bg_light;
		rv.setInt(viewId, "setBackgroundResource", res);
	}
}
