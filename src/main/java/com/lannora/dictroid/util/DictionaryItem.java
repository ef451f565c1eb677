/*
 * Holds one listed dictionary entry: a kind, a title, an optional subtitle and up to three uris
 * parsed leniently from strings. Kind.fromUri maps a uri's path to a kind. Items are ordered first
 * by kind, then by title text, and finally by identity hash, so distinct items rarely compare
 * equal. Equality covers all six fields, while the hash uses the subtitle alone; this stays
 * consistent because equal items share a subtitle.
 */
package com.lannora.dictroid.util;

import android.net.Uri;
import android.view.View;

import com.lannora.lib.common.AppResources;

public class DictionaryItem implements Comparable {

    public enum Kind {
        /**
         * OTHER carries 0 instead of a string resource id.
         */
        OTHER(0), DICTIONARY(AppResources.StringRes.kind_dictionary), STROKE(AppResources.StringRes.kind_stroke);
        /**
         * A null uri, and any uri whose path UriBuilder.UriPath does not recognise, fall back to
         * OTHER.
         */
        public static Kind fromUri(Uri uri) {
            UriBuilder.UriPath path = uri == null ? null : UriBuilder.UriPath.fromUri(uri);
            if (path == null) {
                return OTHER;
            }
            switch (path) {
                case DICT:
                    return DICTIONARY;
                case STROKE:
                    return STROKE;
                default:
                    return OTHER;
            }
        }

        private final int resId;

        private Kind(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }
    }

    /**
     * Blank strings and strings that Uri.parse rejects both become null, so a bad uri leaves that
     * slot empty instead of failing construction.
     */
    private static Uri parseUri(String uriString) {
        if (TextHelper.isBlank(uriString)) {
            return null;
        }
        // do not fail on invalid uri
        try {
            return Uri.parse(uriString);
        } catch (Exception e) {
            return null;
        }
    }

    private final Kind type;

    private final CharSequence title;

    private final CharSequence subtitle;

    private final Uri primaryUri;

    private final Uri secondaryUri, tertiaryUri;

    private View.OnClickListener clickListener = null;

    public DictionaryItem(Kind type, CharSequence title, CharSequence subtitle,
            String primaryUriString, String secondaryUriString, String tertiaryUriString) {
        this.type = type;
        // A blank title is replaced with "Unnamed", giving the item a visible label and a title
        // that compareItems can order by.
        this.title = TextHelper.isBlank(title) ? "Unnamed" : title;
        this.subtitle = subtitle;
        this.primaryUri = parseUri(primaryUriString);
        this.secondaryUri = parseUri(secondaryUriString);
        this.tertiaryUri = parseUri(tertiaryUriString);
    }

    @Override
    public int compareTo(Object another) {
        // Casts without checking, so comparing with anything other than a DictionaryItem throws
        // ClassCastException.
        return compareItems((DictionaryItem) another);
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        } else if (!(that instanceof DictionaryItem)) {
            return false;
        }
        DictionaryItem thatItem = (DictionaryItem) that;
        if (!AppUtils.equalsNullSafe(this.type, thatItem.type)) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.title, thatItem.title)) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.subtitle, thatItem.subtitle)) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.primaryUri, thatItem.primaryUri)) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.secondaryUri, thatItem.secondaryUri)) {
            return false;
        }
        if (!AppUtils.equalsNullSafe(this.tertiaryUri, thatItem.tertiaryUri)) {
            return false;
        }
        return true;
    }

    /**
     * Orders by Kind declaration order first (OTHER, DICTIONARY, STROKE), then by the titles'
     * string forms. For example, two DICTIONARY items titled "b" and "a" give a positive result,
     * which places "a" first.
     */
    public int compareItems(DictionaryItem another) {
        if (AppUtils.equalsNullSafe(DictionaryItem.this, another)) {
            return 0;
        }
        // compare by kind, then by title
        int result = this.type.compareTo(another.getType());
        if (result != 0) {
            return result;
        }
        result = this.getTitle().toString().compareTo(another.getTitle().toString());
        if (result != 0) {
            return result;
        }
        // Items that match in kind and title but are not equal objects are split by identity hash,
        // so a sorted set keeps both.
        return System.identityHashCode(this) - System.identityHashCode(another);
    }

    @Override
    public int hashCode() {
        // Only the subtitle feeds the hash; equal items always have equal subtitles, so this
        // agrees with equals.
        return this.subtitle == null ? 0 : this.subtitle.hashCode();
    }

    public Kind getType() {
        return type;
    }

    public Uri getTertiaryUri() {
        return tertiaryUri;
    }

    public Uri getSecondaryUri() {
        return secondaryUri;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public CharSequence getTitle() {
        return title;
    }

    public Uri getPrimaryUri() {
        return primaryUri;
    }
}
