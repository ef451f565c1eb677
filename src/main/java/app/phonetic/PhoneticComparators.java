package app.phonetic;

/**
 * Ways to compare and sort phonetics
 *
 */
public abstract class PhoneticComparators {

    static {
        // loads PhoneticType together with this class
        PhoneticType none = PhoneticType.NONE;
    }

    /**
     * Plain String order by UTF-16 code units. A null argument throws.
     */
    public static int compare(String s1, String s2) {
        if (s1.equals(s2)) return 0;
        return s1.compareTo(s2);
    }
}
