package app.core;

/**
 * Declares no members of its own; everything comes from PhoneticFormatter.
 */
public interface StrokeMarker extends PhoneticFormatter {
}
