/*
 * Helpers for tag text and tag names. appendTagSpans turns text into italic spannable text in
 * which detected links are drawn as a link icon and may stay clickable, with an optional leading
 * tag icon; buildSpannable and setTextWithTags wrap it. validateName and normalizeName enforce the
 * naming rules, where '::' splits a group from a local segment and each TagLevel caps the length.
 * normalizeSegment repairs invalid segments and uses validateName to decide when repair is needed.
 * The remaining helpers split and build tag strings, count list rows, build an intent and tint
 * icons.
 */
package search;

import app.core.ChineseText;
import app.dict.words.Word;
import android.text.util.Linkify;
import app.lookup.WordUris;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lannora.dictroid.ui.ColoredClickableSpan;
import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.SqlUtil;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.lib.common.AppResources;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public abstract class TagUtils {

    private static final String TAG;

    static {
        TAG = "h";
    }

    /**
     * Never clickable. A textColor of 0 means the theme's primary text color is used.
     */
    public static SpannableStringBuilder buildSpannable(String input, boolean showTagIcon, int textColor,
			float textSize, Context context) {
    	final SpannableStringBuilder result = new SpannableStringBuilder();
    	appendTagSpans(input, showTagIcon, false, textColor, textSize, context, result);
    	return result;
	}

	/**
     * add tag spans
     * 
     * @param optColor
     *            font color, 0 indicates unspecified
     * @return true if clickable spans added
     */
    public static boolean appendTagSpans(String input, boolean showTagIcon, boolean makeClickable, int optColor, float textSize, Context ctx, SpannableStringBuilder builder) {
    	if (TextHelper.isBlank(input)) {
    		return false;
    	}
		// Icons are 1.3 times the text size, truncated, so 20px text gives 26px icons and 15px
		// text gives 19px.
		final int iconSize = (int) (textSize * 1.3f);
	    int fontColor = optColor == 0 ? UiViewUtils.getPrimaryTextColor(ctx) : optColor;
	    
        builder.append(input);
        // 15 is Linkify.ALL, so web, email, phone and map links are all detected.
        Linkify.addLinks(builder, 15);
        final URLSpan[] tagURLSpans = builder.getSpans(0, builder.length(), URLSpan.class);
        boolean result = false;
        Drawable drawable = null;
        for (URLSpan tagURLSpan : tagURLSpans) {
            int start = builder.getSpanStart(tagURLSpan);
            int end = builder.getSpanEnd(tagURLSpan);
            // The link icon is created once, on the first link, and shared by every link's image
            // span.
            if (drawable == null) {
            	drawable = UiViewUtils.createSizedTintedDrawable(
            			iconSize, 0.0F,
            			fontColor, // color
            			AppResources.DrawableRes.linkIcon, ctx);
            }
            ImageSpan drawableImageSpan = new ImageSpan(drawable);
            // The image span covers the whole link text, so the link is drawn as the icon in place
            // of its characters.
            builder.setSpan(drawableImageSpan, start, end, 0);
            if (end == builder.length()) {
                // hack for blanks at end
            	builder.append(' ');
            }
            // the link span is only kept when clickable
            if (makeClickable) {
            	result = true;
            } else {
            	builder.removeSpan(tagURLSpan);
            }
        }
        if (showTagIcon) {
            // if we're using tags
        	builder.insert(0, "   ");
        	Drawable tagDrawable = UiViewUtils.createSizedTintedDrawable(
        			iconSize, 0.0F,
        			fontColor, // color
        			AppResources.DrawableRes.tagIcon, ctx);
            ImageSpan drawableImageSpan = new ImageSpan(tagDrawable, ImageSpan.ALIGN_BOTTOM);
            builder.setSpan(drawableImageSpan, 0, 1, 0);
            if (makeClickable) {
	            ColoredClickableSpan clickableSpan = new ColoredClickableSpan(fontColor) {
	                    @Override
	                    public void onClick(View view) {
		            		// Tapping the icon shows the full original input in a long toast.
		            		Toaster.showToastWithDuration(view.getContext(), input, Toast.LENGTH_LONG);
	                    }
	            };
	            builder.setSpan(clickableSpan, 0, 1, 0);
	            result = true;
            }
        }
        StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
        // Applied last, so the italic style spans the inserted spaces, icons and any trailing
        // space.
        builder.setSpan(italicSpan, 0, builder.length(), 0);
        // True only when makeClickable is set and at least one link or the tag icon was added.
        return result;
	}

	/**
	 * @param proposedName
	 * @param excludeFromDuplicateNameCheck existing full name; if its group equals the proposed group, the group is not validated again
 	 * @param guaranteedNewTag level the name is validated for
	 * @param context
	 * @return error message, or null if valid
	 */
	public static CharSequence validateName(String proposedName, String excludeFromDuplicateNameCheck, TagLevel guaranteedNewTag, Context context) {
	    if (TextHelper.isBlank(proposedName)) {
	    	return "cannot be blank";
	    }
	    // An unspecified level is resolved here. A name with '::' is split at the first separator;
	    // the group is checked as GROUP unless it equals the group of the excluded name, and the
	    // rest is checked as LOCAL. For example, "food::fruit" passes with group "food" (at most
	    // 10) and segment "fruit" (at most 16). A name without '::' is treated as SIMPLE.
	    if (guaranteedNewTag == TagLevel.UNSPECIFIED) {
	    	int groupEndIndex = proposedName.indexOf("::");
		    if (groupEndIndex >= 0) {
		    	String group = proposedName.substring(0, groupEndIndex);
		    	Pair<String, String> splitGroup;
		    	if (excludeFromDuplicateNameCheck == null || (splitGroup = TagUtils.splitGroupName(excludeFromDuplicateNameCheck)) == null || !group.equals(splitGroup.first)) {
		    		CharSequence errorMessage = validateName(group, null, TagLevel.GROUP, context);
		    		if (errorMessage != null) {
		    			return prefixLabel(errorMessage, TagLevel.GROUP.colorRes, context);
		    		}
		    	}
		    	int segmentStartIndex = groupEndIndex + 2;
		    	String segmentName = proposedName.substring(segmentStartIndex);
		    	// A segment such as "b::c" from "a::b::c" fails the recursive check on its own
		    	// '::'.
		    	CharSequence errorMessage = validateName(segmentName, null, TagLevel.LOCAL, context);
		    	if (errorMessage != null) {
		    		return prefixLabel(errorMessage, TagLevel.LOCAL.colorRes, context);
		    	}
		    	return null;
		    } else {
		    	guaranteedNewTag = TagLevel.SIMPLE;
		    }
	    }
	    // segment names may not contain group
	    if (proposedName.contains("::")) {
	    	return "cannot include '::' group separator";
	    }
	    // Length is counted in UTF-16 chars, for example at most 20 for SIMPLE. UNSPECIFIED's -1
	    // never reaches this check because it was resolved above.
	    if (proposedName.length() > guaranteedNewTag.maxLength) {
	        return "too long";
	    }
	    // check for prohibited characters
	    if (proposedName.contains(",")) {
	        return "cannot contain comma";
	    }
	    if (proposedName.contains("?")) {
	        return "cannot contain question mark";
	    }
	    if (proposedName.contains("\u2026")) {
	        return "cannot contain ellipsis";
	    }
	    if (proposedName.endsWith(":")) {
	        return "cannot end with colon";
	    }
	    // The blank check above guarantees a first code point. A leading space or symbol fails
	    // here.
	    final int codePoint = proposedName.codePointAt(0);
	    if (!Character.isLetter(codePoint) && !Character.isDigit(codePoint) && !ChineseText.isHanziCodePoint(codePoint)) {
	        return "must start with letter, digit or chinese character";
	    }
	    return null;
	}
	
	/**
	 * prefix the message with a label so it stands out as relating to a segment of the group name
	 */
	private static CharSequence prefixLabel(CharSequence translatedMessage, int labelResId, Context context) {
		// With no context, as when called from normalizeSegment, or a level without a label
		// (SIMPLE, UNSPECIFIED), the message is returned unchanged.
		if (context == null || labelResId == 0) {
			return translatedMessage;
		} else {
			return context.getString(labelResId) + " " + translatedMessage;
		}
	}
	
	/**
	 * colorRes holds the string resource for the label that prefixLabel puts in front of messages,
	 * and 0 means no label.
	 */
	public enum TagLevel {

		/** tag name hasn't been specified, handled differently depending how it is used */
		UNSPECIFIED(-1, 0),
		/** no namespacing */
		SIMPLE(20, 0),
		/** namespace, top level */
		GROUP(10, AppResources.StringRes.groupLabel),
		/** namespace, low level */
		LOCAL(16, AppResources.StringRes.localLabel);
		
		private final int maxLength;
		private final int colorRes;
		
		private TagLevel(int maxLength, int colorRes) {
			this.maxLength = maxLength;
			this.colorRes = colorRes;
		}

	}

	public static String toGroupName(String userInput) {
		// All whitespace is removed and the separator is ensured, so "My Tags" becomes "mytags::"
		// and blank input becomes "noname::".
		String groupName = userInput.toLowerCase(Locale.US).replaceAll("\\s+", "");
		if (TextHelper.isBlank(groupName)) {
			groupName = "noname";
		}
		if (!groupName.endsWith("::")) {
			groupName += "::";
		}
		return groupName;
	}
	
	public static String toPrefixName(String userInput) {
		// Whitespace is kept here, so "Foo Bar" becomes "foo bar…" and blank input becomes
		// "noname…".
		String prefixName = userInput.toLowerCase(Locale.US);
		if (TextHelper.isBlank(prefixName)) {
			prefixName = "noname";
		}
		if (!prefixName.endsWith("\u2026")) {
			prefixName += "\u2026";
		}
		return prefixName;
	}
	
	public static int countListInFile(File listFile) {
	    // Flags 0 opens the file read-write. The finally block closes the database even when
	    // counting throws.
	    SQLiteDatabase database = SQLiteDatabase.openDatabase(listFile.getPath(), null, 0);
	    try {
	        return countList(database);
	    } finally {
	        database.close();
	    }
    }

    public static int countList(SQLiteDatabase database) {
        // Counts rows of the "list" table by its "_id" column.
        return SqlUtil.countRows("list", "_id", database);
	}

    public static ContentValues buildKeyValues(String key1, String key2, String key3) {
		ContentValues result = new ContentValues();
        result.put("key1", key1);
		result.put("key2", key2);
		result.put("key3", key3);
        return result;
    }

    public static Intent selectCustomTagsIntent(Word word, boolean addNewTagsEnabled, String requestingPackage) {
        // The intent is limited to the requesting package and carries the word's URI as data plus
        // whether adding new tags is allowed.
        final Intent intent = new Intent("com.brisavik.intent.action.SELECT_CUSTOM_TAGS");
        intent.setPackage(requestingPackage);
        final Uri wordUri = WordUris.toUri(word);
		intent.setData(wordUri);
		intent.putExtra("com.brisavik.intent.extra.TAG_EDITING_ENABLED", addNewTagsEnabled);
		return intent;
	}

	public static Drawable getRedIcon(Context context) {
		return tintIcon(context, AppResources.AttrRes.redColor);
	}
	
	public static int getRedColor(Context context) {
		// The fallback -65536 is opaque red (0xFFFF0000), used when the theme lacks the attribute.
		return UiViewUtils.getColorAttrOrDefault(context, AppResources.AttrRes.redColor, -65536);
	}

	public static Drawable getBlueIcon(Context context) {
		return tintIcon(context, AppResources.AttrRes.blueColor);
	}
	
	public static int getBlueColor(Context context) {
		// The fallback -16776961 is opaque blue (0xFF0000FF).
		return UiViewUtils.getColorAttrOrDefault(context, AppResources.AttrRes.blueColor, -16776961);
	}

	private static Drawable tintIcon(Context context, int attrId) {
		// Wrapping lets the tint apply to this drawable through DrawableCompat.
		Drawable result = DrawableCompat.wrap(ContextCompat.getDrawable(context, AppResources.DrawableRes.tintableIcon));
        DrawableCompat.setTint(result, UiViewUtils.getColorAttrOrDefault(context, attrId, -65536));
        return result;
	}

	public static boolean isHidden(String tagCoreName) {
	    // Null names and names starting with an underscore, such as "_starred", count as hidden.
	    return tagCoreName == null || tagCoreName.startsWith("_");
	}

	/**
	 * Null input gives null and blank input gives an empty set. Otherwise runs of spaces become
	 * underscores before splitting on commas, and the TreeSet sorts and removes duplicates, so
	 * "new york,art,art" gives {"art", "new_york"}.
	 */
	public static Set splitTags(String entryKey) {
		Set result = null;
		if (entryKey != null) {
			if (TextHelper.isBlank(entryKey)) {
				result = Collections.emptySet();
			} else {
				final String[] splitTags = entryKey.replaceAll("[ ]+", "_").split(",");
				result = new TreeSet();
		    	Collections.addAll(result, splitTags);
			}
		}
		return result;
	}

	public static void tintBackground(boolean addTag, View view) {
		Context context = view.getContext();
		// Blue marks adding a tag and red marks removing one, and the view's existing background
		// is tinted rather than replaced.
		int backgroundColor = addTag ? getBlueColor(context) : getRedColor(context);
        Drawable background = DrawableCompat.wrap(view.getBackground());
        DrawableCompat.setTint(background, backgroundColor);
        view.setBackground(background);
	}

	/**
	 * Parses input for links and sets the resulting tag spans on the text view.
	 * 
	 * @param input
	 * @param showLeadingWildcard adds a tag icon to front of string
	 * @param tagLinkTextView text view that receives the text
	 * @return true if clickable spans were added
	 */
	public static boolean setTextWithTags(String input, boolean showLeadingWildcard, boolean makeClickable, TextView tagLinkTextView) {
		// Blank input hides the view and returns false without touching its text.
		if (TextHelper.isBlank(input)) {
		    tagLinkTextView.setVisibility(View.GONE);
			return false;
		} else {
		    tagLinkTextView.setVisibility(View.VISIBLE);
		}
		
        SpannableStringBuilder builder = new SpannableStringBuilder();
        boolean result = appendTagSpans(input, showLeadingWildcard, makeClickable, tagLinkTextView.getCurrentTextColor(), tagLinkTextView.getTextSize(), tagLinkTextView.getContext(), builder);
		tagLinkTextView.setText(builder);
        if (result) {
	        // LinkMovementMethod is needed for clickable spans to receive taps, so it is set only
	        // when such spans exist.
	        tagLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return result;
	}

    /**
     * Tri-state encoding: null gives -1, true gives 1, false gives 0.
     */
    public static int booleanToInt(Boolean state) {
        if (state == null) {
            return -1;
        } else {
            return state ? 1 : 0;
        }
    }

    /**
     * Splits at the first '::' and trims both sides, so "food :: fruit" gives ("food", "fruit").
     * Returns null when there is no separator or either side is blank.
     */
    public static Pair splitGroupName(String fullName) {
        if (fullName == null) {
            return null;
        }
        int groupEndIndex = fullName.indexOf("::");
        if (groupEndIndex < 0) {
            return null;
        }
        String group = fullName.substring(0, groupEndIndex).trim();
        if (TextHelper.isBlank(group)) {
            return null;
        }
        int segmentStartIndex = groupEndIndex + 2;
        String segmentName = fullName.substring(segmentStartIndex).trim();
        if (TextHelper.isBlank(segmentName)) {
            return null;
        }
        return Pair.create(group, segmentName);
    }

	public static String normalizeName(String name0) {
		// "_starred" is the one reserved name that passes through unchanged.
		if ("_starred".equals(name0)) {
		    return name0;
        }
		// names starting with _ are reserved
		if (name0.startsWith("_")) {
			FileLog.info(TAG, "rejecting tag name because starts with underscore: " + name0);
			return null;
		}
		// Group and segment are normalized separately. If the segment normalizes to null, only the
		// group name is returned, without '::'. If the group normalizes to null, only the segment
		// is returned.
		int groupIndex = name0.indexOf("::");
		String result;
		if (groupIndex >= 0) {
			String groupName = normalizeSegment(name0.substring(0, groupIndex), TagLevel.GROUP);
			int segmentStartIndex = groupIndex + 2;
			String segmentName = normalizeSegment(name0.substring(segmentStartIndex), TagLevel.LOCAL);
            // link name can't have double colon, otherwise will appear to
            // contain group portion
            if (segmentName == null) {
                result = groupName;
            } else {
                // For example, "a::b::c" yields segment "b::c", which normalizeSegment cannot
                // repair, so here it becomes "b-c" and the result is "a::b-c".
                segmentName = segmentName.replaceAll("::", "-").trim();
                if (groupName == null) {
                    result = segmentName;
                } else {
                    result = groupName + "::" + segmentName;
                }
            }
		} else {
			result = normalizeSegment(name0, TagLevel.SIMPLE);
		}
		return result;
	}
	
	private static String normalizeSegment(String input, TagLevel tagLevel) {
		// Lower-cases and trims first, and blank input gives null.
		String result = input.toLowerCase(Locale.US).trim();
		if (TextHelper.isBlank(result)) {
			return null;
		}
		
		// Already-valid names are returned without any repair.
		if (validateName(result, null, tagLevel, null) == null) {
			// valid name, return
			return result;
		}
		
		// replace series of punctuation including comma with one space
		result = result.replaceAll("\\s*[,?\u2026]+\\s*", " ").trim();
		
		// remove trailing colons
		result = result.replaceAll("[:]+$", "").trim();

        result = ChineseText.stripLeadingNonWord(result);
		if (TextHelper.isBlank(result)) {
			return null;
		}
		
		// prevent huge tag name lengths, which become confusing
		int maxLength = tagLevel.maxLength;
		final int resultLength = TextHelper.codePointCount(result);
		if (resultLength > maxLength) {
			// Keeps a head and a tail around three dots. For SIMPLE (max 20) and 30 code points,
			// start = floor(17/2) = 8 and end = 30 - (20 - 8 - 3) = 21, so the first 8 and last 9
			// code points surround "...", making 20 before trimming.
			final int start = (int)Math.floor((maxLength - 3) / 2d);
			// always 3 dots, then split member chars to share the rest
			final int end = resultLength - (maxLength - start - 3);
			result = TextHelper.substringByCodePoints(result, 0, start).trim()
					+ "..."
					+ TextHelper.skipCodePoints(result, end).trim();
		}
		
		// A result that is still invalid is only logged, and it is returned anyway.
		if (validateName(result, null, tagLevel, null) != null) {
			FileLog.warning(TAG, "corrected tag name from: " + input + " to invalid name: " + result);
		}
		
		return result;
	}

}
