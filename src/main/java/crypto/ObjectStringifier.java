package crypto;

/**
 * Turns a stored blob back into the text it encodes.
 */
public interface ObjectStringifier {

	/**
	 * @throws IllegalStateException when the blob cannot be decoded
	 */
	String convert(byte[] blob);
}
