/*
 * Thread helpers for font loading: a pool of at most one thread that can drop to zero when idle,
 * with its thread running at an Android process priority. A callable can be run on an executor
 * with its result posted back through a handler. A callable can also be waited on with a timeout.
 */
package fontrequest;

import android.os.Handler;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Utilities in performing async operations and callbacks
 */
abstract class FontExecutors {

	/**
	 * A single-thread pool whose threads run at the given priority and time out when idle.
	 */
	static ThreadPoolExecutor createThreadPool(final String threadName, final int threadPriority, final int threadKeepAliveMs) {
		final PriorityThreadFactory threadFactory = new PriorityThreadFactory(threadName, threadPriority);
		// Core size 0 with maximum 1 and an unbounded deque means at most one worker exists, and
		// queued tasks run one after another in order.
		final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
				/* corePoolSize= */0,
				/* maximumPoolSize= */1,
				/* keepAliveTime= */threadKeepAliveMs,
				TimeUnit.MILLISECONDS,
				new LinkedBlockingDeque<Runnable>(),
				threadFactory);
		// This lets the worker end after keepAlive idle milliseconds. ThreadPoolExecutor requires
		// a positive keep-alive when this is enabled.
		threadPool.allowCoreThreadTimeOut(true);
		return threadPool;
	}

	/**
	 * Runs the callable on the executor and delivers its result to the callback through a handler.
	 */
	static void executeWithCallback(final Executor executor, final Callable callable, final ResultListener callback) {
		// The handler is taken before queuing, so the callback runs through it rather than on the
		// pool thread.
		final Handler callerThreadHandler = MainHandler.get();
		executor.execute(new CallbackRunnable(callerThreadHandler, callable, callback));
	}

	/**
	 * Blocks up to timeoutMs. The future is not cancelled on timeout, so the callable may still
	 * finish in the background.
	 */
	static Object submitWithTimeout(final ExecutorService executor, final Callable callable, final int timeoutMs) throws InterruptedException {
		final Future future = executor.submit(callable);
		try {
			return future.get(timeoutMs, TimeUnit.MILLISECONDS);
		}
		catch (final ExecutionException e) {
			// A failure inside the callable surfaces as an unchecked RuntimeException wrapping the
			// ExecutionException.
			throw new RuntimeException(e);
		}
		catch (final InterruptedException e) {
			throw e;
		}
		catch (final TimeoutException e) {
			// A timeout is reported as InterruptedException("timeout"), so callers handle waiting
			// failures through one checked type.
			throw new InterruptedException("timeout");
		}
	}

	/**
	 * Creates named threads that run at a fixed priority.
	 */
	private static class PriorityThreadFactory implements ThreadFactory {
		private String threadName;
		private int threadPriority;

		PriorityThreadFactory(final String sic_threadName, final int sic_priority) {
			this.threadName = sic_threadName;
			this.threadPriority = sic_priority;
		}

		@Override
		public Thread newThread(final Runnable runnable) {
			return new PriorityThread(runnable, threadName, threadPriority);
		}

		private static class PriorityThread extends Thread {
			private final int priority;

			PriorityThread(final Runnable runnable, final String name, final int priority) {
				super(runnable, name);
				this.priority = priority;
			}

			@Override
			public void run() {
				// Process.setThreadPriority affects the calling thread, so it must run here on the
				// new thread before the task starts.
				Process.setThreadPriority(priority);
				super.run();
			}
		}
	}

	/**
	 * Runs a callable and posts its result to a callback on a specified {@link Handler}.
	 */
	private static class CallbackRunnable implements Runnable {
		private Callable callable;
		private ResultListener callback;
		private Handler handler;

		CallbackRunnable(final Handler handler, final Callable callable, final ResultListener callback) {
			this.callable = callable;
			this.callback = callback;
			this.handler = handler;
		}

		@Override
		public void run() {
			// Any exception from the callable is swallowed, so the callback then receives null as
			// its result.
			Object result = null;
			try {
				result = callable.call();
			}
			catch (final Exception ignored) {}

			// Copied into finals for the anonymous runnable posted to the handler.
			final ResultListener listener = callback;
			final Object finalResult = result;
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onResult(finalResult);
				}
			});
		}
	}
}
