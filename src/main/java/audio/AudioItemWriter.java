package audio;

/**
 * Writes an audio item when retrieving audio for {@link ItemPlayer}.
 */
public interface AudioItemWriter {

	/**
	 * Writes all of the audio to an audio stream.
	 * 
	 * @param audioStream
	 *            stream that should receive the audio
	 * 
	 * @return <code>>= 0</code> if audio was written and everything was fine;
	 *         <code>< 0</code> otherwise
	 */
	public int writeAll(AudioStream audioStream);

	/**
	 * Releases any resources held by this writer. Called after
	 * {@link #writeAll(AudioStream)}.
	 **/
	public void release();
}
