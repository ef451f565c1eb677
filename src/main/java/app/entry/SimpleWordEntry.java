package app.entry;

import app.lookup.LookupItem;

/**
 * A {@link WordEntry} that entries are looked up by.
 */
public interface SimpleWordEntry extends WordEntry, LookupItem {
}
