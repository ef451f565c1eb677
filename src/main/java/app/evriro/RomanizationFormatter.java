package app.evriro;

import app.core.PhoneticFormatter;
import app.phonetic.PhoneticType;

import java.util.Map;

public abstract class RomanizationFormatter {

    /**
     * May be null, in which case the shown subclasses format as the dash string.
     */
    protected final PhoneticFormatter source;

    public RomanizationFormatter(PhoneticFormatter source) {
        this.source = source;
    }

    public PhoneticFormatter getSource() {
    	return source;
    }
    
    /**
     * @return the unformatted text of the source, or null if there is no source
     */
    public String getDisplayName() {
        return source == null ? null : source.format(null);
    }

    public abstract String format(PhoneticType phoneticType);

    /**
     * Adds entries mapping each formatted syllable to its plain syllable
     */
    protected abstract void addEntries(PhoneticType phoneticType, Map mask);

    @Override
    public String toString() {
        // Uses a null phonetic type, so the text depends on how each subclass handles null.
        return format(null);
    }

}
