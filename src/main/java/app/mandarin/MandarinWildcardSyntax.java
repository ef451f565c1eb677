/*
 * Builds a search pattern from comma-delimited Mandarin syllables by wrapping them in '*'
 * wildcards as the wildcard mode asks, with optional extra '%' wildcards, then strips the commas
 * for user queries; a string counts as containing a space when it has more than one syllable.
 */
package app.mandarin;

import app.phonetic.PhoneticUtils;
import app.search.SearchLang;
import app.search.WildcardMode;

import com.lannora.dictroid.util.Language;

public abstract class MandarinWildcardSyntax extends SearchLang {
    protected MandarinWildcardSyntax(String scriptCode, String reprCode, String altCodes) {
        super(scriptCode, reprCode, altCodes, Language.CMN);
    }

    @Override
    public String buildSearchString(String str, boolean preserveExtraWildcards,
                                    WildcardMode wildcardMode, boolean isUserQuery) {

        switch (wildcardMode) {
            case PREFIX:
                if (preserveExtraWildcards) {
                    str = str + ",%";
                }
                // Example: PREFIX on "ni3,hao3" with extra wildcards gives "ni3,hao3,%" and then
                // "ni3,hao3,%,*".
                str = str + ",*";
                break;
            case SUFFIX:
                if (preserveExtraWildcards) {
                    str = "%," + str;
                }
                str = "*," + str;
                break;
            case INFIX:
                if (preserveExtraWildcards) {
                    str = "%," + str + ",%";
                }
                str = "*," + str + ",*";
                break;
            case SPREAD:
                // Put a wildcard * between each syllable
                str = str.replaceAll("\\,", ",*,");
                str = "*," + str + ",*";
                break;
            default:
                break;
        }

        // For a user query the PREFIX example above becomes "ni3hao3%*".
        if (isUserQuery) {
            // Remove the delimiting commas
            str = str.replaceAll(",", "");
        }

        return str;
    }

    @Override
    public boolean containsSpace(String str) {
        return PhoneticUtils.countSyllables(str) > 1;
    }
}
