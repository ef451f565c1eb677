/*
 * Keeps a weak set of DataSetObserver instances and calls each one's onChanged when notifyChanged
 * runs, on the main thread. Observers sit in a synchronized WeakHashMap, so ones no longer
 * referenced elsewhere drop out without unregistering. Notifying copies the keys first, so
 * callbacks may register or unregister, and one throwing observer does not stop the rest.
 */
package com.lannora.dictroid.util;

import android.database.DataSetObserver;

import app.analytics.AnalyticsFacade;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class DataSetNotifier {

	/**
	 * Keys are the observers and the value is just the shared lock object, so registering one
	 * observer twice leaves one entry.
	 */
	private final Map observers = Collections.synchronizedMap(new WeakHashMap());

	/**
	 * Static, so only the first callback failure across all instances goes to analytics; later
	 * ones go to AppLog.
	 */
	private static boolean reportedError;

	private final Object lock = new Object();

	private void dispatchChange(final boolean invalidated) {
		if (AppUtils.isMainThread()) {
			notifyObservers(invalidated);
		} else {
			AppUtils.getMainHandler().post(new Runnable() {
				public void run() {
					notifyObservers(invalidated);
				}
			});
		}
	}

	private void notifyObservers(boolean invalidated) {
		Set<DataSetObserver> obsList;
		synchronized (observers) {
			obsList = new HashSet<DataSetObserver>(observers.keySet());
		}
		observers: for (DataSetObserver observer : obsList) {
			if (observer == null) {
				continue observers;
			}
			try {
				if (invalidated) {
					observer.onInvalidated();
				} else {
					observer.onChanged();
				}
			} catch (Exception e) {
				String methodName = invalidated ? "onInvalidated" : "onChanged";

				if (reportedError) {
					AppLog.errorWithException(getClass().getSimpleName(), methodName, e);
				} else {
					reportedError = true;
					AnalyticsFacade.logExceptionWithDetails(methodName, e, getClass().getSimpleName());
				}
			}
		}
	}

	public void registerObserver(DataSetObserver observer) {
		observers.put(observer, lock);
	}

	public void notifyChanged() {
		dispatchChange(false);
	}

	public boolean unregisterObserver(DataSetObserver observer) {
		return observers.remove(observer) != null;
	}

}
