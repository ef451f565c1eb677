/*
 * Holds one example sentence: its row id, the Word built from its text, the translation label and
 * the uri of its source. Equality and hashing use only the Word, so hits with the same sentence
 * but different ids, labels or uris are equal. ExampleDb depends on this to drop repeated
 * sentences.
 */
package examples;

import app.dict.words.Word;

import android.net.Uri;

/**
 * An example sentence entry with its label and source uri.
 */
public class ExampleHit {

    private final long id;
    private final Word entry;
    private final String label;
    private final Uri uri;

    public ExampleHit(long id, Word entry, String label, Uri uri) {
        this.id = id;
        this.entry = entry;
        this.label = label;
        this.uri = uri;
    }

    public Word getEntry() {
        return entry;
    }

    public String getLabel() {
        return label;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ExampleHit)) return false;
        ExampleHit that = (ExampleHit)o;
        return this.entry.equals(that.entry);
    }

    @Override
    public int hashCode() {
        return entry.hashCode();
    }

    @Override
    public String toString() {
        // The uri appears in parentheses only when it is non-null.
        String uriString = uri == null ? "" : " (" + uri + ")";
        return entry + ": " + label + uriString;
    }


}
