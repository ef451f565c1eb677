package app.lookup;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;

/**
 * Marks the text that matched a search.
 */
public abstract class Highlighter {

  /**
   * Sets the range in bold.
   */
  public static void highlight(Spannable text, int start, int end) {
    text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }
}
