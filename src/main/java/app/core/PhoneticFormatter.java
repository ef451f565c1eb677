package app.core;

import app.phonetic.PhoneticType;

/**
 * Formats a phonetic type as text.
 */
public interface PhoneticFormatter
{  /**
   * @param entry
   * @return the formatted text
   */
  public String format(PhoneticType entry);
}
