package app.stream;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;

import app.analytics.AnalyticsFacade;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;

import app.lookup.WordType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link AbstractEntryStream} is the wrapper for anything that buffers a results set on
 * demand.
 * 
 * @see CursorEntryStream
 * 
 */
public abstract class AbstractEntryStream implements EntryStream {

	@SuppressWarnings("unused")
	private static final String TAG = "g";

	/**
	 * Atomic because closed is also read on the main thread by posted notifications.
	 */
	protected final AtomicBoolean loaded = new AtomicBoolean(false), closed = new AtomicBoolean(
			false);

	protected StreamListener listener = null;

	protected DataSetObservable dataSetObservable = new DataSetObservable();

	protected final AppContext appContext;

	/**
	 * Main-thread handler used to post change notifications.
	 */
	protected final Handler handler;

	private final AtomicBoolean cancelled = new AtomicBoolean(false);

	public AbstractEntryStream(AppContext appContext) {
		this.appContext = appContext;
		this.handler = AppUtils.getMainHandler();
	}

	protected abstract boolean loadEntries();

	/**
	 * Runs on the main thread through handler and does nothing once closed. A failing observer is
	 * reported to the user and to analytics instead of escaping into the handler.
	 */
	private void notifyChangedSafely() {
		if (closed.get()) {
			return;
		}
		synchronized (this) {
			if (closed.get()) {
				return;
			}
			try {
				dataSetObservable.notifyChanged();
			} catch (Exception e) {
				appContext.showMessage("Unable to notify change because: " + e.getMessage());
				AnalyticsFacade.logCategoryException(AnalyticsFacade.LogCategory.APP,
						"entryStreamNotifyChanged", e);
			}
		}
	}

	/**
	 * This method returns true if we can continue to load entries (or take
	 * other actions), and false if it should stop.
	 * 
	 * NOTE that the {@link StreamListener#canContinue()} method is called every
	 * time from this method, so any extra messaging may be done there
	 */
	protected final boolean checkCanProceed(final boolean notify) {
		if (cancelled.get() || closed.get()) return false;
		// The notification is posted even if the listener stops the load next, so observers still
		// see what was added.
		if (notify) handler.post(() -> notifyChangedSafely());

		// delegate almost all cancellation decisions here
		if (listener != null && !listener.canContinue()) {
			// Rechecked after canContinue because the listener may close or cancel the stream
			// without returning false.
			return false;
		}
		// override any decisions that don't set cancelled field by default
		if (cancelled.get() || closed.get()) return false;

		return true;
	}

	@Override
	public void close() {
		FileLog.debug(TAG, "close()");
		closed.set(true);
		if (listener != null) listener.onCancelled();

	}

	@Override
	public AppContext getAppContext() {
		return appContext;
	}

	@Override
	public final boolean load(StreamListener listener) {
		// Set before loadEntries so checkCanProceed can consult it during loading.
		this.listener = listener;
		boolean success;
		try {
			success = loadEntries();
		} catch (Throwable e) {
			//mark as loaded even if loading fails
			loaded.set(true);
			// Marks the stream done and notifies observers before rethrowing, so views refresh
			// even on failure.
			checkCanProceed(true);
			throw e;
		}
		loaded.set(true);
		// A stream cancelled or closed during loading returns false even when loadEntries
		// succeeded.
		if (!checkCanProceed(true)) return false;
		return success;
	}

	@Override
	public boolean isClosed() {
		return closed.get();
	}

	@Override
	public boolean isDone() {
		// A closed stream counts as done even if it never loaded.
		return closed.get() || loaded.get();
	}

	@Override
	public void cancelLoad() {
		// Cancelling after loading finishes is ignored, so isLoadCancelled stays false.
		if (loaded.get()) return;
		cancelled.set(true);
		if (listener != null) listener.onCancelled();
	}

	@Override
	public WordType getLookupResult() {
		return null;
	}

	@Override
	public boolean isLoadCancelled() {
		return cancelled.get();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}
}
