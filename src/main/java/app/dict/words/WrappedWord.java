/*
 * A word item that hands out an inner ZhMatcher through unwrap().
 */
package app.dict.words;

public interface WrappedWord extends WordItem {

    ZhMatcher unwrap();
}
