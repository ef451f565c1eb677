package billing.iab;

/**
 * A MessageSource that returns the text given at construction.
 */
public class MessageText implements MessageSource {

  private final CharSequence text;

  public MessageText(CharSequence text) {
    this.text = text;
  }

  @Override
  public CharSequence getMessage() {
    return text;
  }
}
