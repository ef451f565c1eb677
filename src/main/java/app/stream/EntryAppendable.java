/*
 * Receives entries while a load runs, and each boolean result reports whether the load may go on.
 */
package app.stream;

import android.os.CancellationSignal;

import app.dict.entry.Entry;

import java.util.Collection;

public interface EntryAppendable {

	CancellationSignal getCancellationSignal();

	boolean appendAll(Collection<Entry> entries);
	
	boolean append(Entry entry);
}
