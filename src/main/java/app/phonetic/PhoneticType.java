/*
 * Describes how a kind of phonetic is shown: its typeface, label, prefix and suffix, display name,
 * comparators and dictionary. NONE is a built-in type that shows nothing and sorts by plain string
 * order.
 */
package app.phonetic;

import android.content.Context;
import android.graphics.Typeface;

import app.core.Dictionary;
import app.core.ToneColors;
import com.lannora.lib.common.AppResources;

import java.util.Comparator;

public interface PhoneticType {

    Typeface getTypeface(Context context);

    CharSequence formatLabel(ToneColors toneColors, Context context);

    Dictionary getLanguage();

    /**
     * Type used when no phonetic should be shown.
     */
    PhoneticType NONE = new PhoneticType() {

        @Override
        public String formatLabel(ToneColors toneColors, Context context) {
            // The label and the display name both come from the same string resource.
            return context.getString(AppResources.StringRes.none);
        }

        @Override
        public Dictionary getLanguage() {
            // Has no dictionary, so PhoneticUtils.buildDisplayText throws IllegalArgumentException
            // for this type.
            return null;
        }

        @Override
        public boolean usesTypeface() {
            return false;
        }

        @Override
        public Typeface getTypeface(Context context) {
            return null;
        }

        @Override
        public Comparator<String> getComparator() {
            // Both comparators of NONE are the shared COMPARATOR.
            return PhoneticType.COMPARATOR;
        }

        @Override
        public String name() {
            return "NONE";
        }

        @Override
        public String getPrefix() {
            // Empty prefix and suffix, so nothing is wrapped around the text.
            return "";
        }

        @Override
        public String getSuffix() {
            return "";
        }

        @Override
        public String getDisplayName(Context context) {
            return context.getString(AppResources.StringRes.none);
        }

        @Override
        public Comparator<String> getDefaultComparator() {
            return PhoneticType.COMPARATOR;
        }
    };

    /**
     * Implicitly static; orders strings by String.compareTo and returns 0 early for equal strings.
     */
    Comparator<String> COMPARATOR = PhoneticComparators::compare;

    String name();

    String getPrefix();

    String getSuffix();

    Comparator<String> getComparator();

    String getDisplayName(Context context);

    Comparator<String> getDefaultComparator();

    boolean usesTypeface();
}
