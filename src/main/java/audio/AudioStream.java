package audio;

/**
 * Provides a {@link ByteStream} that audio items are written to, and is told
 * when each item starts and ends.
 */
public interface AudioStream {

	/**
	 * Notifies this stream that an item is about to be written to
	 * {@link #getStream()}. May write silence before the item.
	 *
	 * @param audioItem
	 *            can be <code>null</code>
	 * 
	 * @return <code>&gt;= 0</code> if the item is ready; <code>&lt; 0</code>
	 *         otherwise (e.g. writing to the stream already failed)
	 */
	public int startItem(AudioItem audioItem);

	/**
	 * Stream that the current item should be written to.
	 */
	public ByteStream getStream();

	/**
	 * Notifies this stream that the sound bytes of the previously started
	 * item have been fully written to {@link #getStream()}.
	 */
	public int getAvailableBytes();

}
