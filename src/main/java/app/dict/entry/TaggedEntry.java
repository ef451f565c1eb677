/*
 * Wraps a delegate item with a mutable tag set, timestamp and URI.
 */
package app.dict.entry;

import android.net.Uri;

import java.util.Set;

public interface TaggedEntry extends Item {
    Item getDelegate();

    Set getTags();

    void setTags(Set tags);

    long getTimestamp();

    Uri getItemUri();
}
