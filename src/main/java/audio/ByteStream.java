package audio;

/** Simple stream for writing bytes to a target */
public interface ByteStream {
	/**
	 * Writes bytes from an array.
	 * 
	 * @param data
	 *            bytes to be written
	 * @param offset
	 *            first byte to read
	 * @param length
	 *            number of bytes to read
	 * @return <code>>= 0</code> if the write was successful, and the number of
	 *         bytes written; <code>< 0</code> otherwise
	 */
	public int write(byte[] data, int offset, int length);

	/**
	 * Gets a buffer belonging to this stream.
	 * 
	 * @return the buffer
	 */
	public byte[] getBuffer();
}
