package app.core;

import app.phonetic.PhoneticType;

/**
 * Formats a phonetic type as text.
 */
public interface Formatter2
{  /**
   * @param entry
   * @return the formatted text
   */
  public String format(PhoneticType entry);
}
