package audio;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsFacade.LogCategory;

import com.lannora.dictroid.audio.AudioOutputFormat;
import com.lannora.dictroid.audio.AudioUtil;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.SyncingFileOutputStream;
import com.lannora.dictroid.util.Toaster;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base for audio players. Supports starting, stopping, and queuing up single
 * messages. Clients implement playback by overriding the abstract
 * {@link #writeItem(Object, AudioStream, int)} method.
 */
public abstract class BaseAudioPlayer {

	private static final String TAG = "i";
	private static boolean debug;

	public static enum PlaybackState {
		STOPPED, PLAYING, PAUSED, KILLED
	};

	/** Listener for state change of a {@link BaseAudioPlayer} instance. */
	public static interface StateListener {
		/**
		 * Called when the {@link BaseAudioPlayer} state changes.
		 * 
		 * @param state
		 *            new audio state
		 */
		void onStateChanged(PlaybackState state);
	}

	private PlaybackHandler handler;
	/**
	 * The reference also serves as the monitor for wait and notify between callers, the playback
	 * thread and writers.
	 */
	private final AtomicReference<PlaybackState> state = new AtomicReference<PlaybackState>(
			PlaybackState.STOPPED);
	/**
	 * Positive while PLAYING and negative otherwise; its magnitude grows by one at each start, for
	 * example -3 becomes 4, and stopping then gives -4.
	 */
	protected int playSessionId = -1;
	private final List<StateListener> listeners = new ArrayList<StateListener>();
	protected final Context context;
	private final AudioOutputFormat format;
	private final AudioTrack audioTrack;
	private final Thread playbackThread;
	private int speedOffset;
	private final int minBufferSize;
	private final ByteStream output;

	public BaseAudioPlayer(AudioOutputFormat format, int speedOffset,
			Context context) {
		super();
		this.context = context;
		this.format = format;
		this.speedOffset = speedOffset;

		final int audioTrackMinBufferSize = format.getMinBufferSize();
		if (AudioUtil.debugEnabled) {
			AppLog.info(TAG, "audioTrackMinBufferSize: "
					+ audioTrackMinBufferSize);
		}
		// ERROR_BAD_VALUE from the minimum buffer size means the format parameters are unusable.
		if (audioTrackMinBufferSize == AudioTrack.ERROR_BAD_VALUE) {
			throw new IllegalStateException(
					"Unable to get buffer size from " + "mediaFormat: " + format);
		}
		final int bufferSize = audioTrackMinBufferSize;
		this.minBufferSize = bufferSize;
		try {
			this.audioTrack = format.createAudioTrack(bufferSize);
		} catch (IllegalArgumentException e) {
			// Records the buffer size and channel count as crash keys before rethrowing.
			AnalyticsFacade.setCrashlyticsKey(
					"audioBufferSize", "" + bufferSize);
			AnalyticsFacade.setCrashlyticsKey(
					"audioChannelCount", "" + format.getChannelCount());
			throw e;
		}
		AudioTrackStream audioTrackStream = new AudioTrackStream(bufferSize,
				this.audioTrack);
		// Every write first checks the state: it fails with -1 when stopped or killed and blocks
		// while paused.
		ByteStream output = createGuardedOutput(audioTrackStream);
		FileOutputStream fout = null;
		if (BaseAudioPlayer.debug) {
			File outFile = format.getRawOutputFile();
			try {
				fout = SyncingFileOutputStream.open(outFile);
				output = AudioUtil.teeStream(fout, output);
			} catch (IOException e) {
				AppLog.errorWithException(TAG,
						"Unable to create file: " + outFile, e);
			}
		}
		this.output = output;
		final FileOutputStream streamToClose = fout;
		this.playbackThread = new Thread("audioTrackPlayer") {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
				// The handler is set under the state lock, and notifyAll wakes waitForHandler.
				synchronized (state) {
					// Already killed: no looper is needed, just free the track
					if (state.get() == PlaybackState.KILLED) {
						AppLog.info(TAG, "Already killed before we started "
								+ "looping, so releasing audiotrack");
						audioTrack.release();
						return;
					}
					Looper.prepare();
					handler = new PlaybackHandler();
					state.notifyAll();
				}
				// Runs until kill quits the looper; teardown then releases the track.
				Looper.loop();
				onHandlerTearDown();
				if (streamToClose != null) {
					try {
						streamToClose.close();
					} catch (IOException e) {
						AppLog.warningWithException(TAG, "Unable to close fout", e);
					}
				}
			}
		};
		this.playbackThread.start();
	}

	private ByteStream createGuardedOutput(final AudioTrackStream audioTrackStream) {
		return new ByteStream() {

			@Override
			public int write(byte[] bytes, int offset, int length) {
				if (!canWrite()) {
					return -1;
				}
				return audioTrackStream.write(bytes, offset, length);
			}

			@Override
			public byte[] getBuffer() {
				return audioTrackStream.getBuffer();
			}
		};
	}

	private class PlaybackHandler extends Handler {
		private AudioStream stream;
		private int lastOffset = -1;

		/**
		 * @return <code>true</code> if the stream was recreated;
		 *         <code>false</code> if it is already current
		 */
		private boolean updateStream() {
			// The stream is rebuilt when speedOffset changes, which also resets its padding or
			// trimming state.
			if (this.stream == null || this.lastOffset != speedOffset) {
				int speed = speedOffset;
				this.stream = AudioStreamFactory.create(speed, format,
						output);
				this.lastOffset = speed;
				return true;
			} else {
				return false;
			}
		}

		public void handleMessage(Message msg) {
			try {
				/**
				 * msg.arg1 contains the playSessionId of the message.
				 */
				if (msg.what != 1) {
					AppLog.warning(TAG,
							"Nothing known about message type: " + msg.what);
					return;
				}
				// Messages from an earlier session are dropped; stopping negates the id, so every
				// queued message mismatches.
				if (msg.arg1 != playSessionId) {
					AppLog.debug(TAG,
							"abandoning message, because playSessionId: "
									+ msg.arg1 + " has moved on to: "
									+ playSessionId);
					return;
				}
				Object obj = msg.obj;
				if (obj == null) {
					AppLog.warning(TAG,
							"Message object is null: " + msg.what);
					return;
				}
				int valueCount = 0;
				try {
					// The player may have been stopped while this message was
					// queued.
					synchronized (state) {
						if (state.get() != PlaybackState.PLAYING) {
							return;
						}
					}
					// Start the track before writing.
					if (BaseAudioPlayer.this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
						BaseAudioPlayer.this.audioTrack.play();
					}
					this.updateStream();
					valueCount = writeItem(obj, stream, msg.arg1);
					if (AudioUtil.debugEnabled && valueCount <= 0) {
						AppLog.debug(TAG,
								"writableResult non-positive: " + valueCount);
					}
				} catch (Exception e) {
					AnalyticsFacade.logCategoryException(
							LogCategory.AUDIO, "writeAudioItem", e);
					Toaster.showToast(context,
							"Unable to play: "
									+ obj);
				}
			} finally {
				// Moves to STOPPED only when the queue is empty and no newer session has started.
				if (!hasMessages(1)) {
					if (playSessionId == msg.arg1) {
						AppLog.info(TAG, "No more messages so moving to "
								+ "stopped state. sessionId: " + playSessionId);
						setState(PlaybackState.STOPPED);
					}
				}
			}
		}
	}

	/**
	 * Writes the specified object to the output and returns the number of
	 * values written.
	 * 
	 * @param obj
	 *            object representing the item to be written
	 * @param output
	 *            stream which should get the audio
	 * @param sessionId
	 *            identifies the play request
	 * @return a positive number if any audio was written, a negative number on
	 *         error, or zero if an item could not be retrieved
	 * @throws FileNotFoundException
	 *             if an item could not be opened for reading
	 */
	protected abstract int writeItem(Object obj, AudioStream output,
			int sessionId) throws FileNotFoundException;

	public void addListener(StateListener listener) {
		if (listener == null)
			throw new NullPointerException("callback null");
		synchronized (this) {
			if (!this.listeners.contains(listener))
				this.listeners.add(listener);
		}
	}

	/**
	 * Notifies all listeners on the main thread that the {@link #state} has
	 * changed.
	 * 
	 * @param newState
	 *            the new state which was set on {@link #state}
	 */
	private void notifyStateChange(final PlaybackState newState) {
		if (this.listeners.isEmpty()) {
			return;
		} else {
			final List<StateListener> listeners;
			synchronized (this) {
				// The copy is taken under the lock, so listeners may add or remove listeners
				// during the callback.
				listeners = new ArrayList<StateListener>(this.listeners);
			}
			AppUtils.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					// Skip if the state has changed again before this ran.
					synchronized (state) {
						if (state.get() != newState) {
							AppLog.info(TAG, "Not notifying of state change: "
									+ newState
									+ " because already changed to: "
									+ state.get());
							return;
						}
					}
					for (StateListener listener : listeners) {
						listener.onStateChanged(newState);
					}
				}
			});
		}
	}

	private boolean canWrite() {
		synchronized (state) {
			switch (this.state.get()) {
			case STOPPED:
				return false;
			case KILLED:
				return false;
			case PLAYING:
				return true;
			case PAUSED:
				// Blocks the writer until the state leaves PAUSED; interrupts are ignored, and it
				// returns true only if playback resumed.
				do {
					AppLog.debug(TAG, "Pausing...");
					try {
						state.wait();
					} catch (InterruptedException e) {
						// swallow;
					}
				} while (this.state.get() == PlaybackState.PAUSED);
				return this.state.get() == PlaybackState.PLAYING;
			default:
				throw new IllegalStateException("Unknown state: " + state.get());
			}
		}
	}

	/**
	 * Changes the player state.
	 * 
	 * @param newState
	 *            player state to set
	 * @return <code>true</code> if successful; <code>false</code> if {@link
	 *         #state} could not be changed
	 */
	private boolean setState(PlaybackState newState) {
		synchronized (state) {
			// KILLED is final: only another KILLED request reports success.
			if (state.get() == PlaybackState.KILLED) {
				return newState == PlaybackState.KILLED;
			} else if (state.get() == newState) {
				return true;
			} else {
				// Every transition except KILLED needs the handler; KILLED may be set before the
				// playback thread has created it.
				if (newState != PlaybackState.KILLED && !waitForHandler()) {
					return false;
				} else {
					state.set(newState);
				}
				if (newState == PlaybackState.PLAYING) {
					this.playSessionId = Math.abs(playSessionId) + 1;
				} else {
					this.playSessionId = -Math.abs(playSessionId);
				}
				// Called under the state lock; listeners run later on the main thread and are
				// skipped if the state has moved on.
				notifyStateChange(newState);
				return true;
			}
		}
	}

	/**
	 * Waits for {@link #handler} to be set.
	 * 
	 * @return <code>true</code> if we could expect {@link #handler} to be
	 *         non-null upon return, or <code>false</code> if the player has
	 *         already been killed
	 */
	private boolean waitForHandler() {
		// Fast path without the lock once the playback thread has set the handler.
		if (this.handler != null) {
			return true;
		} else {
			long startTime = SystemClock.uptimeMillis();
			synchronized (this.state) {
				if (state.get() == PlaybackState.KILLED) {
					AppLog.debug(TAG, "already killed");
					return false;
				}
				try {
					// Waits at most one second for the playback thread's notifyAll, then throws if
					// the handler is still null.
					this.state.wait(1000L);
				} catch (InterruptedException e) {
					// not a problem
				}
			}
			if (this.handler == null) {
				throw new IllegalStateException("audio handler timed out");
			} else {
				AppLog.debug(
						TAG, "successfully waited for handler: "
								+ (SystemClock.uptimeMillis() - startTime));
				return true;
			}
		}
	}

	public boolean isPlaying() {
		synchronized (state) {
			return this.state.get() == PlaybackState.PLAYING;
		}
	}

	/**
	 * Cleans up once the {@link Handler} loop has finished.
	 */
	protected void onHandlerTearDown() {
		this.audioTrack.release();
		// If the loop ended without kill, the state is forced to KILLED so later setState calls
		// fail.
		if (this.state.get() != PlaybackState.KILLED) {
			AppLog.warning(TAG, "onHandlerTearDown called but we are not in "
					+ "KILLED state: " + state.get());
			this.state.set(PlaybackState.KILLED);
		}
	}

	/**
	 * Enqueues a message, and immediately sets the state to
	 * {@link PlaybackState#PLAYING PLAYING}. This method returns quickly, but
	 * the messages might take some time to be consumed and processed by the
	 * {@link PlaybackHandler}.
	 * 
	 * @param object
	 *            object representing a sound to be played
	 * @return <code>>= 0</code> session id for the playback session; negative
	 *         if the player could not be started
	 */
	public int enqueue(Object object) {
		// Holding the state lock keeps the state and session id fixed between setState and
		// sending; the lock is reentrant.
		synchronized (this.state) {
			if (setState(PlaybackState.PLAYING)) {
				// The id is positive while PLAYING; the handler compares it in arg1 against the
				// current session.
				int playSessionId = Math.abs(this.playSessionId);
				Message msg = this.handler.obtainMessage(1, playSessionId,
						0, object);
				this.handler.sendMessage(msg);
				return playSessionId;
			} else {
				return -1;
			}
		}
	}

	public synchronized void removeListener(StateListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Sets the state to STOPPED and drops queued messages.
	 */
	public void pause() {
		// Sets STOPPED rather than PAUSED, so guarded writes return -1; it does nothing once the
		// player is killed.
		if (!setState(PlaybackState.STOPPED)) {
			return;
		} else {
			final Handler handler = this.handler;
			if (handler != null) {
				handler.removeMessages(1);
			}
			// Pausing and flushing discards audio already buffered in the track.
			if (this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				this.audioTrack.pause();
				this.audioTrack.flush();
			}
		}
	}

	public void kill() {
		// Stops and flushes first, then marks KILLED. Quitting the looper lets the playback thread
		// release the track, and with no handler yet that thread releases it on seeing KILLED.
		pause();
		setState(PlaybackState.KILLED);
		final Handler handler = this.handler;
		if (handler == null) {
			return;
		}
		final Looper looper = handler.getLooper();
		AppUtils.quitLooper(looper);
	}
}
