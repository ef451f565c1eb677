/*
 * Represents a tag as a labeled item whose label, equality, hash and order all come from its tag
 * name. The name "_starred" gets special handling in both the label and the order.
 */
package app.export;

import com.lannora.dictroid.R;
import android.content.Context;

class TagItem extends AbstractLabeled implements Comparable {
        public final String tagName;

        TagItem(String tag) {
            super(Labeled.LabelMode.TAG);
            this.tagName = tag;
        }

        @Override
        public final String getLabel(Context context) {
            final String tagName2;
            // The starred tag is shown as the ★ symbol inside the tag_message string, and the name
            // is matched here regardless of case.
            if ("_starred".equalsIgnoreCase(tagName)) {
                tagName2 = "\u2605";
            } else {
                tagName2 = tagName;
            }
            return context.getString(R.string.tag_message, tagName2);
        }

        @Override
        public int compareTo(Object o) {
            // Because of the cast, comparing with anything other than a TagItem throws a
            // ClassCastException.
            return compareTags((TagItem) o);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof TagItem)) return false;
            return ((TagItem) o).tagName.equals(tagName);
        }

        public int compareTags(TagItem other) {
            // Equal names give 0, consistent with equals and hashCode. Here "_starred" must match
            // in exact case, and all other names sort by String.compareTo, so uppercase letters
            // come before lowercase.
            if (this == other || tagName.equals(other.tagName)) return 0;
            // the starred tag always sorts first
            if ("_starred".equals(tagName)) return -1;
            if ("_starred".equals(other.tagName)) return 1;
            return tagName.compareTo(other.tagName);
        }

        @Override
        public int hashCode() {
            return tagName.hashCode();
        }
    }
