/*
 * Wraps an entry stream so that a background load can pause once a target count of entries is
 * reached, resume when the target rises, or stop. drain runs the wrapped stream's load with a
 * StreamGate listener. The gate's canContinue blocks on the shared lock while the state is paused.
 * setTargetSize changes the target and wakes waiting threads. A target of 0 pauses loading until a
 * larger target is set.
 */
package app.stream;

import com.lannora.dictroid.util.AppLog;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class PausableStream extends EntryStreamWrapper {

	private static final String TAG = "n";

	/**
	 * A value of -1 means that no target or minimum has been set yet.
	 */
	private final AtomicInteger targetSize = new AtomicInteger(-1), minSize = new AtomicInteger(-1);

	/**
	 * This object guards target changes, and it is the monitor that paused loaders wait on.
	 */
	private final Object lock;

	public PausableStream(EntryStream wrapped, Object lock) {
		super(wrapped);
		this.lock = lock;
	}

	/**
	 * Loading is only allowed through drain, so the gate is always attached.
	 */
	@Override public boolean load(StreamListener l) {
		throw new UnsupportedOperationException();
	}

	protected abstract boolean shouldStop();

	public enum GateState {
		DEFAULT,
		ABORTED,
		PAUSED
	}

	@Override public boolean isRandomAccess() {
		return false;
	}

	public void clearTarget() {
		setTargetSize(0, false);
	}

	public boolean drain() {
		final StreamGate gate = new StreamGate();
		return wrapped.load(gate);
	}

	/**
	 * Returns true only when the stored target changes, and in that case it wakes paused loaders.
	 */
	public boolean setTargetSize(int targetSize, boolean force) {
		if(targetSize < 0) throw new IllegalArgumentException("targetSize negative");
		synchronized(lock) {
			if(wrapped.isDone()) {
				// nothing to do
				return false;
			} else if(targetSize == 0) {
				this.targetSize.set(0);
				return false;
			} else {
				// With force set, the minimum is raised to one past the current size. Example:
				// size 40 with target 50 sets minSize to 41, so a later call with target 30 is
				// lifted to 41.
				if(force && targetSize > wrapped.size() && minSize.get() < wrapped.size()
						+ 1) {
					minSize.set(wrapped.size() + 1);
				}
				if(targetSize < minSize.get()) targetSize = minSize.get();
				if(this.targetSize.get() == targetSize) return false;
				this.targetSize.set(targetSize);
				lock.notifyAll();
				return true;
			}
		}
	}

	private class StreamGate implements StreamListener {
		private PausableStream.GateState nextState() {
			synchronized(lock) {
				if(isClosed()) {
					return PausableStream.GateState.DEFAULT;
				} else if(isDone()) {
					return PausableStream.GateState.DEFAULT;
				} else if(shouldStop()) {
					return PausableStream.GateState.ABORTED;
				} else if(wrapped instanceof SearchEntryStream && wrapped.size() >= 1000) {
					AppLog.d(TAG, "Stream reached max size so finishing prematurely");
					wrapped.cancelLoad();
					return PausableStream.GateState.ABORTED;
				} else if(targetSize.get() < 0) {
					// no target set
					return PausableStream.GateState.DEFAULT;
				} else if(wrapped.size() < targetSize.get()) {
					return PausableStream.GateState.DEFAULT;
				} else {
					return PausableStream.GateState.PAUSED;
				}
			}
		}

		@Override public boolean canContinue() {
			// Yields before taking the lock. The loop re-runs nextState after each wake, so an
			// interrupt or spurious wakeup only pauses again if the state is still paused.
			Thread.yield();
			synchronized(lock) {
				while(true) {
					final PausableStream.GateState nextState = nextState();
					switch(nextState) {
						case PAUSED:
							try {
								lock.wait();
							} catch(InterruptedException ex) {
								// an interruption just re-checks the state
							}
							// resume running at outer loop
							break;
						case ABORTED:
							return false;
						case DEFAULT:
							return true;
					}
				}
			}
		}

		@Override public void onCancelled() {
			synchronized(lock) {
				// Wakes loaders blocked in canContinue so that they re-check the state.
				lock.notifyAll();
			}
		}
	}

}
