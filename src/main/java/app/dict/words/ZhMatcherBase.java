/*
 * Adds no members to ZhMatcher; WordRunSequence casts each of its runs to this type.
 */
package app.dict.words;

public interface ZhMatcherBase extends ZhMatcher {
}
