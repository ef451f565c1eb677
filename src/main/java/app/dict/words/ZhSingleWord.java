package app.dict.words;

/** a single segment that is also a matcher */
public interface ZhSingleWord extends Segment, ZhMatcher {
}
