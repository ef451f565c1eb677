package app.evriro;

import app.mandarin.MandarinLanguage;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each rule lists the two-digit tone codes it applies to. It also gives the extra code its pairs
 * are filed under in the map from EvriRoLoader.
 */
public enum EvriRoRule {

    /**
     * Has no codes and no corrected code. collectPairs therefore returns an empty map, and the
     * loader files these pairs under their own code only.
     */
    DEFAULT {

        @Override
        public Collection getPairCodes() {
            return Collections.emptySet();
        }

        @Override
        public String getDescription(PhoneticType phoneticType) {
            return null;
        }

        @Override
        public String getCorrectedCode(String pairCode) {
            return null;
        }

        @Override
        public String getExplanation(PhoneticType phoneticType) {
            return null;
        }

    },

    /**
     * 3rd tone followed by 3rd tone; such pairs are also filed under code 23
     */
    TWO_THIRD_TONES {

        @Override
        public Collection getPairCodes() {
            // The loader gives this rule to phonetics ending in tone 3 with an earlier tone 3. For
            // two-syllable pairs that is only "33".
            return Collections.singleton("33");
        }

        @Override
        public String getDescription(PhoneticType phoneticType) {
            return "tone 3 ➔ tone 2";
        }

        @Override
        public String getCorrectedCode(String pairCode) {
            return "23";
        }

        @Override
        public String getExplanation(PhoneticType phoneticType) {
            return "tone 3 followed by tone 3";
        }

    },

    /**
     * 不 (bu4) followed by 4th tone; such pairs are also filed under code 24
     */
    BU4_PLUS_4TH_TONE {

        private String formatSyllable(PhoneticType phoneticType) {
            return PhoneticUtils.formatWords("bu4", phoneticType, MandarinLanguage.getInstance());
        }

        @Override
        public Collection getPairCodes() {
            return Collections.singleton("44");
        }

        @Override
        public String getDescription(PhoneticType phoneticType) {
            return this.formatSyllable(phoneticType) + " (不) ➔ tone 2";
        }

        @Override
        public String getCorrectedCode(String pairCode) {
            return "24";
        }

        @Override
        public String getExplanation(PhoneticType phoneticType) {
            return this.formatSyllable(phoneticType) + " is '不' and followed by tone 4";
        }

    },

    /**
     * 一 (yi1) followed by 4th tone; such pairs are also filed under code 24
     */
    YI1_PLUS_4TH_TONE {

        private String formatSyllable(PhoneticType phoneticType) {
            return PhoneticUtils.formatWords("yi1", phoneticType, MandarinLanguage.getInstance());
        }

        @Override
        public Collection getPairCodes() {
            // The loader gives this rule to words starting with 一 whose last tone is 4.
            return Collections.singleton("14");
        }

        @Override
        public String getDescription(PhoneticType phoneticType) {
            return formatSyllable(phoneticType) + " (一) ➔ tone 2";
        }

        @Override
        public String getCorrectedCode(String pairCode) {
            return "24";
        }

        @Override
        public String getExplanation(PhoneticType phoneticType) {
            return this.formatSyllable(phoneticType) + " is '一' and followed by tone 4";
        }

    },

    /**
     * 一 (yi1) followed by tone 1, 2 or 3; such pairs are also filed under
     * tone 4 followed by the original second tone
     */
    YI1_PLUS_OTHER_TONE {

        private String formatSyllable(PhoneticType phoneticType) {
            return PhoneticUtils.formatWords("yi1", phoneticType, MandarinLanguage.getInstance());
        }

        @Override
        public Collection getPairCodes() {
            return Arrays.asList("11", "12", "13");
        }

        @Override
        public String getDescription(PhoneticType phoneticType) {
            return formatSyllable(phoneticType) + " (一) ➔ tone 4";
        }

        @Override
        public String getCorrectedCode(String pairCode) {
            // Keeps the second tone and makes the first tone 4, e.g. "12" becomes "42". pairCode
            // needs at least two characters, which the loader ensures.
            return "4" + pairCode.charAt(1);
        }

        @Override
        public String getExplanation(PhoneticType phoneticType) {
            return formatSyllable(phoneticType) + " is '一' and followed by tone 1, 2 or 3";
        }

    };

    /**
     * Collects the pairs in the provided map (keyed the same as the map built in
     * {@link EvriRoLoader}) that match the tone sandhi handled by this instance
     *
     * @param pairMap the map (code => rule => phonetic => tagMask)
     * @return map (phonetic => tagMask) containing only entries that match tone sandhi rule
     */
    public Map collectPairs(Map pairMap) {
        Collection codes = this.getPairCodes();
        if (codes.isEmpty())
            return Collections.emptyMap();
        // Sorted by phonetic, whatever the order of the codes.
        Map ret = new TreeMap();
        // Every code must be in pairMap with an entry for this rule. Otherwise get returns null
        // and this throws NullPointerException.
        for (String code : (Collection<String>) codes) {
            ret.putAll((Map) ((Map) pairMap.get(code)).get(this));
        }
        return ret;
    }

    /**
     * @return the map codes of this tone sandhi rule
     */
    public abstract Collection getPairCodes();

    /**
     * Gives brief description of tone pair rule, e.g. {@code tone 3 ➔ tone 2}
     *
     * @return display name of rule
     */
    public abstract String getDescription(PhoneticType phoneticType);

    /**
     * Gets the additional code under which pairs of this rule are filed,
     * <em>e.g.</em> 23 for {@link #TWO_THIRD_TONES}
     *
     * @param pairCode current code of tone pair
     * @return the additional code, or null if this rule has none
     */
    public abstract String getCorrectedCode(String pairCode);

    /**
     * Gives a more detailed, but still brief, explanation of the tone sandhi
     * rule handled by this instance. e.g.
     *
     * <ul>
     * <li>"tone 3 followed by tone 3"</li>
     * <li>"bu4 is '不' and followed by tone 4"</li>
     * </ul>
     */
    public abstract String getExplanation(PhoneticType phoneticType);

}
