package fontrequest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

/**
 * Helper for loading fonts from a font provider.
 * <p>
 * 	Provides a caching layer, as well as tracking which Typeface requests are in-progress so that multiple in-progress
 * 	operations can be resolved from one query.
 * </p>
 */
abstract class FontLoader {

	/**
	 * Separate style values give separate cache entries and separate in-flight groups, e.g.
	 * identifier "abc" with style 1 gives the key "abc-1".
	 */
	private static String createCacheKey(final FontRequest request, final int style) {
		return request.getIdentifier() + "-" + style;
	}

	// Maps the provider's status and the per-font codes to a load result code; 0 means success.
	private static int getResultCode(final FontsContractCompat.FontFamilyResult result) {
		// The per-font codes are only examined when the provider status is 0; provider status 1
		// maps to -2 and any other non-zero status to -3.
		if (result.getStatusCode() != 0) {
			if (result.getStatusCode() == 1) {
				return -2;
			} else {
				return -3;
			}
		}

		int resultCode = 0;
		final FontsContractCompat.FontInfo[] fonts = result.getFonts();
		// A null or empty font list is reported as result 1, not as success.
		if (fonts == null || fonts.length == 0) {
			resultCode = 1;
		} else {
			for (final FontsContractCompat.FontInfo info : fonts) {
				final int statusCode = info.getResultCode();
				// The first non-zero font code decides the result: negative codes become -3 and
				// positive codes pass through, e.g. codes {0, 2, -1} give 2.
				if (statusCode != 0) {
					if (statusCode < 0) {
						resultCode = -3;
					} else {
						resultCode = statusCode;
					}
					break;
				}
			}
		}
		return resultCode;
	}

	/**
	 * Only successful loads are cached, so a failed request is queried again on the next call. The
	 * cache is checked again here because another load may have filled it since the caller
	 * checked.
	 */
	static LoadResult loadFontInternal(final String cacheKey, final Context context, final FontRequest request, final int style) {
		// Check the cache first
		Typeface typeface = (Typeface) typefaceCache.get(cacheKey);
		if (null != typeface) {
			return new LoadResult(typeface);
		}

		// Then query the font provider
		final FontsContractCompat.FontFamilyResult result;
		try {
			result = FontProvider.getFontFamilyResult(context, request, null);
		} catch (final PackageManager.NameNotFoundException e) {
			// A provider package that cannot be found is reported as -1.
			return new LoadResult(-1);
		}

		final int resultCode = getResultCode(result);
		if (resultCode != 0) {
			return new LoadResult(resultCode);
		}

		typeface = TypefaceCompat.createFromFontInfo(context, null, result.getFonts(), style);

		if (typeface != null) {
			typefaceCache.put(cacheKey, typeface);
			return new LoadResult(typeface);
		}
		// A null typeface from the font info is reported as -3 and nothing is cached.
		return new LoadResult(-3);
	}

	/**
	 * Returns the typeface only on a cache hit, where the callback has already run on the calling
	 * thread. Otherwise it returns null and the callback runs later, posted through the handler
	 * from MainHandler.get().
	 */
	static Typeface getFontAsync(final Context context, final FontRequest request, final int style, final Executor executor, final LoadCallback callback) {
		final String cacheKey = createCacheKey(request, style);

		// Fast path for font that is already cached.
		final Typeface cachedTypeface = (Typeface) typefaceCache.get(cacheKey);
		if (cachedTypeface != null) {
			callback.onLoaded(new LoadResult(cachedTypeface));
			return cachedTypeface;
		}

		final ResultListener resultListener = new ResultListener() {
			@Override
			public void onResult(final Object sic_result) {
				deliver((LoadResult) sic_result);
			}

			void deliver(LoadResult result) {
				// A null result arrives when the callable threw inside CallbackRunnable; it is
				// reported as -3.
				if (result == null) result = new LoadResult(-3);
				callback.onLoaded(result);
			}
		};

		// Add to pending callbacks.
		synchronized (FontLoader.lock) {
			final ArrayList<ResultListener> pendingReplies = (ArrayList<ResultListener>) pendingCallbacks.get(cacheKey);
			// A request for a key that is already loading joins the waiting list and starts no
			// second load.
			if (pendingReplies != null) {
				pendingReplies.add(resultListener);
				return null;
			}
			final ArrayList<ResultListener> newPendingReplies = new ArrayList<ResultListener>();
			newPendingReplies.add(resultListener);
			pendingCallbacks.put(cacheKey, newPendingReplies);
		}

		// Either we've got a slow operation, or an Executor. Either way, kick the request to a new thread.
		final Callable<LoadResult> loader = new Callable<LoadResult>() {
			@Override
			public LoadResult call() {
				// Catching Throwable makes every failure a -3 result, so the waiting list for this
				// key is always delivered.
				try {
					return loadFontInternal(cacheKey, context, request, style);
				} catch (final Throwable e) {
					return new LoadResult(-3);
				}
			}
		};

		// A null executor falls back to the shared single-thread pool.
		FontExecutors.executeWithCallback(executor == null ? FontLoader.executor : executor, loader, new ResultListener() {
			@Override
			public void onResult(final Object sic_result) {
				deliver((LoadResult) sic_result);
			}

			void deliver(final LoadResult result) {
				// Grab up the pending callbacks and remove them
				ArrayList<ResultListener> pendingReplies;
				synchronized (FontLoader.lock) {
					pendingReplies = (ArrayList<ResultListener>) pendingCallbacks.get(cacheKey);
					if (pendingReplies == null) {
						return;
					}
					// The list is taken out under the lock and the listeners run after it is
					// released. A request arriving during delivery starts a new load instead of
					// joining this list.
					pendingCallbacks.remove(cacheKey);
				}

				// Deliver the result to every pending callback
				for (int i = 0; i < pendingReplies.size(); i++) {
					pendingReplies.get(i).onResult(result);
				}
			}
		});
		return null;
	}

	/**
	 * Runs the callback before returning on every path shown here. A failure thrown inside the
	 * load is rethrown as a RuntimeException and the callback is not called.
	 */
	static Typeface getFontSync(final Context context, final FontRequest request, final LoadCallback callback, final int style, final int timeout) {
		final String cacheKey = createCacheKey(request, style);

		// First check if we have the font in the cache
		Typeface cachedTypeface = (Typeface) typefaceCache.get(cacheKey);
		if (cachedTypeface != null) {
			callback.onLoaded(new LoadResult(cachedTypeface));
			return cachedTypeface;
		}

		// No timeout: load on the calling thread
		if (timeout == -1) {
			final LoadResult loadResult = loadFontInternal(cacheKey, context, request, style);
			callback.onLoaded(loadResult);
			return loadResult.typeface;
		}

		final Callable<LoadResult> loader = new Callable<LoadResult>() {
			@Override
			public LoadResult call() {
				return loadFontInternal(cacheKey, context, request, style);
			}
		};
		try {
			// Waits at most timeout milliseconds, e.g. 500 waits half a second. The task is not
			// cancelled on timeout and can still fill the cache later.
			final LoadResult loaded = (LoadResult) FontExecutors.submitWithTimeout(executor, loader, timeout);
			callback.onLoaded(loaded);
			return loaded.typeface;
		}
		catch (final InterruptedException e) {
			// submitWithTimeout also reports a timeout as InterruptedException, so both cases give
			// -3.
			callback.onLoaded(new LoadResult(-3));
			return null;
		}
	}

	/**
	 * Font的缓存
	 */
	final static LruCache typefaceCache = new LruCache(16);
	/**
	 * Result of a font load: a typeface on success, otherwise a non-zero status code.
	 */
	static final class LoadResult {
		final Typeface typeface;
		final int statusCode;

		LoadResult(final int sic_statusCode) {
			this.typeface = null;
			this.statusCode = sic_statusCode;
		}

		LoadResult(final Typeface resultTypeface) {
			this.typeface = resultTypeface;
			this.statusCode = 0;
		}

		boolean isSuccess() {
			return this.statusCode == 0;
		}
	}

	/**
	 * The pool's single worker thread exits after 10000 ms without work.
	 */
	private final static ExecutorService executor = FontExecutors.createThreadPool("fonts-androidx", Process.THREAD_PRIORITY_BACKGROUND, 10000);
	/**
	 * Guards every read and write of pendingCallbacks.
	 */
	final static Object lock = new Object();
	final static SimpleArrayMap pendingCallbacks = new SimpleArrayMap();
}
