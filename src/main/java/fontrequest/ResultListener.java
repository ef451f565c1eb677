package fontrequest;

/**
 * Receives the result of an asynchronous call.
 */
interface ResultListener {

	void onResult(Object result);
}
