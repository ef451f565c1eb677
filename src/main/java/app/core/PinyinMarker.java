package app.core;

/**
 * Declares no members of its own; everything comes from Formatter2.
 */
public interface PinyinMarker extends Formatter2 {
}
