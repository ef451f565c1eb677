package billing.iab;

/**
 * Supplies message text on demand.
 */
public interface MessageSource {
  CharSequence getMessage();
}
