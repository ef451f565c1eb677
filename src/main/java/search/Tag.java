/*
 * Tag query that names a tag by language, type and a lower-cased name, with an optional alternate
 * language it can switch to. Public construction goes through createWithAlt, which normalizes the
 * name. Limit and offset default to -1 and are appended to the URI only when non-negative. equals
 * and hashCode cover language, type, name and alternate language, but not limit, offset or
 * fragment.
 */
package search;

import android.content.Context;
import android.net.Uri;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.util.Locale;

public class Tag extends BaseQuery {

    private static final String LOG_TAG;
    
    private final Language langCode;
    private final TagType tagType;
    private final String name;
    /**
     * -1 means unset. buildUri only appends limit or offset when it is zero or above.
     */
    protected int limit = -1;
    protected int offset = -1;
    protected String fragment = null;
    private final Language altLangCode;

    static {
        LOG_TAG = "f";
    }

    private Tag(Language l, TagType tt, String n, Language altLang) {
        this.langCode = l;
        this.tagType = tt;
        this.name = n;
        this.altLangCode = altLang;
    }

    public static Tag create(Language l, TagType tagType, String code) {
        return createWithAlt(l, tagType, code, null);
    }

    public static Tag createWithAlt(Language l, TagType t, String n, Language altLang) {
        // Returns null rather than throwing for a missing type or a blank CORE name, so callers
        // must check the result.
        if (t == null) {
            return null;
        }
        if (TextHelper.isBlank(n)) {
            if (TagType.CORE == t) {
                // core tags must have a name
                return null;
            }
            // Blank USER names become null, which hashCode counts as 0 and equals matches
            // null-safely.
            n = null;
        } else if ("\u2605".equals(n)) {
            FileLog.info(LOG_TAG, "corrected legacy starred tag code: " + n);
            n = "_starred";
        } else {
            // always default to lower case
            n = n.toLowerCase(Locale.US);
        }
        return new Tag(l, t, n, altLang);
    }
    
    @Override
    public Language getLangCode() {
        return langCode;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Tag)) {
            return false;
        }
        Tag o2 = (Tag) o;
        // Languages and alternate languages are compared by reference.
        if (langCode != o2.getLangCode()) {
            return false;
        }
        if (tagType != o2.tagType) {
            return false;
        }

        if (!AppUtils.equalsNullSafe(name, o2.name)) {
            return false;
        }
        return altLangCode == o2.altLangCode;
    }

    public Language getAltLangCode() {
        return altLangCode;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 37 * result + langCode.hashCode();
        result = 37 * result + tagType.hashCode();
        result = 37 * result + (name != null ? name.hashCode() : 0);
        // The alternate language is mixed in only when present, so a missing alternate adds
        // nothing to the hash.
        if (altLangCode != null) {
            result = 37 * result + altLangCode.hashCode();
        }
        return result;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public String getFragment() {
        return fragment;
    }

    public String getName() {
        return name;
    }
    
	public Uri getBaseUri() {
        return langCode.getStore().buildTagUri(tagType, name);
    }

    public TagType getTagType() {
        return tagType;
    }

    public boolean isUser() {
        return TagType.USER == tagType;
    }

    public void setLimitOffset(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }
    
    public void setFragment(String fragment) {
        this.fragment = fragment;
    }
    
    /**
     * Swaps main and alternate language, so switching twice yields a tag equal to the original.
     */
    public Tag switchLang() {
        if (altLangCode == null) {
            throw new IllegalStateException(
                    "Cannot switch langs because no alt lang exists: " + this);
        }
        return new Tag(altLangCode, tagType, name, langCode);
    }

	public Uri buildUri(Context context) {
		Uri result = getBaseUri();
        // For example, offset 0 and limit 10 add ?offset=0&limit=10 to the store's tag URI. With
        // both at -1, the base URI is returned unchanged.
        if (offset >= 0 || limit >= 0) {
            Uri.Builder rb = result.buildUpon();
            if (offset >= 0) {
            	rb.appendQueryParameter("offset", String.valueOf(offset));
            }
            if (limit >= 0) {
            	rb.appendQueryParameter("limit", String.valueOf(limit));
            }
            result = rb.build();
        }
		return result;
	}
	
    public Uri toUri() {
        return buildUri(null);
    }
    
    public String toString() {
    	Uri uri = toUri();
        // Falls back to the bare name when no URI is built, then appends the alternate language in
        // brackets.
        String result = (uri == null) ? name : uri.toString();
        if (altLangCode != null) {
            result += " [" + altLangCode + "]";
        }
        return result;
    }
}
