package english;

import app.entry.SimpleWordEntry;
import search.LanguageHandler;
import app.search.SearchLang;

/**
 * English as an extra language, creating English word entries from keys.
 */
public class EnglishExtraLanguage extends LanguageHandler {

  /** Single instance */
  private static volatile EnglishExtraLanguage instance;

  /**
   * Use getInstance to access singleton instance.
   */
  private EnglishExtraLanguage() {
    // Entries created here report the language held by the superclass.
    super(com.lannora.dictroid.util.Language.EN);
  }

  public static EnglishExtraLanguage getInstance() {
    if (instance == null) {
      synchronized (EnglishExtraLanguage.class) {
        if (instance == null) {
          instance = new EnglishExtraLanguage();
        }
      }
    }
    return instance;
  }

  @Override
  public SearchLang getSearchLang() {
    // Searches go through the EnglishLanguage singleton.
    return EnglishLanguage.getInstance();
  }

  /** Key names for special fields containing extra languages */
  public static final String[] keyNames =
    new String[] { "e", "prefix" };

  /** Intent extra names for the English headword and prefix */
  public static final String[] INTENT_EXTRAS = {
    "com.brisavik.intent.extra.ENGLISH",
    "com.brisavik.intent.extra.PREFIX",
  };

  /**
   * Create {@code WordEntry} instance for extra language entry, plus an
   * optional suffix string.
   *
   * @param keys
   *   at least one key, optionally a second one as suffix
   * @return
   *    a new word entry
   */
  @Override
  public SimpleWordEntry toWord(final String... keys) {
    // Null or empty keys throw IllegalArgumentException; a null first key throws
    // NullPointerException.
    if(keys == null || keys.length == 0)
      throw new IllegalArgumentException("no keys: " + keys);
    if(keys[0] == null) throw new NullPointerException("listKey1 null");
    final String key1 = keys[0].trim();
    // Only the second key is used as suffix; any further keys are ignored.
    final String suffix = keys.length == 1 ? null : keys[1];
    // The suffix is trimmed and given one leading space, e.g. keys " go " and " up" give headword
    // "go" and suffix " up".
    final String suffix2 = suffix == null ? null : " " + suffix.trim();
    return new SimpleWordEntry() {

      @Override
      public String getSuffix() {
        return suffix2;
      }

      @Override
      public String getHeadword() {
        return key1;
      }

      @Override
      public com.lannora.dictroid.util.Language getLanguage() {
        return language;
      }
    };
  }
}
