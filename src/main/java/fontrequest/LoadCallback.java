package fontrequest;

/**
 * Told the outcome of a font load.
 */
interface LoadCallback {

	void onLoaded(FontLoader.LoadResult result);
}
