package app.core;

/**
 * Declares no members of its own; everything comes from Formatter2.
 */
public interface StrokeMarker extends Formatter2 {
}
