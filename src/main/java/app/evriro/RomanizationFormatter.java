package app.evriro;

import app.core.Formatter2;
import app.phonetic.PhoneticType;

import java.util.Map;

public abstract class RomanizationFormatter {

    /**
     * May be null, in which case the shown subclasses format as the dash string.
     */
    protected final Formatter2 source;

    public RomanizationFormatter(Formatter2 source) {
        this.source = source;
    }

    public Formatter2 getSource() {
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
