/*
 * USER-source entry tag whose code is lowercased with Locale.US, so codes match without regard to
 * case or device locale. Its entries sort descending and its word id column is "W._id". Codes
 * starting with "_", such as "_starred", are treated as special rather than user-made.
 */
package app.tags;

import java.util.Locale;

import search.TagType;

public abstract class WordTag extends EntryTag {

    public WordTag(String code, String displayName, String sortKey) {
        super(TagType.USER, code.toLowerCase(Locale.US), displayName, sortKey, null, null);
    }

    @Override
    public final String getWordIdColumn() {
        return "W._id";
    }

    @Override
    public boolean isAscending() {
        return false;
    }

    public abstract String getLookupKey();

    public final String getCanonicalCode() {
        // Final alias of the subclass's lookup key.
        return getLookupKey();
    }

    public boolean isUserTag() {
        // Special codes like "_starred" and "_imported::..." return false, and buildGroups skips
        // them.
        return !getCode().startsWith("_");
    }

}
