package app.dict.words;

/**
 * A set phrase looked up as a whole, whose text is read as written rather than by variant.
 */
public interface Idiom {
    String getText();
}
