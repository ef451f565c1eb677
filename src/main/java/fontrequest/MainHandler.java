package fontrequest;

import android.os.Handler;
import android.os.Looper;

/**
 * Handlers for delivering results back to the calling thread.
 */
abstract class MainHandler {

	/**
	 * A handler on the calling thread's looper, or on the main looper when the thread has none.
	 */
	static Handler get() {
		final Looper looper = Looper.myLooper();
		return new Handler(looper != null ? looper : Looper.getMainLooper());
	}
}
