package audio;

import com.lannora.dictroid.audio.AudioOutputFormat;

/**
 * {@link AudioStream} which inserts silence between the items written to the
 * output stream.
 */
class PaddingStream extends PassthroughStream {

	/** Set once the first item has started; later items get silence first */
	private boolean padded = false;
	/** Length of the silence inserted before each later item */
	private final int padLength;

	/**
	 * Constructs a new {@link PaddingStream} instance.
	 * 
	 * @param padLength
	 *            length of the silence to insert between items
	 */
	public PaddingStream(int padLength, AudioOutputFormat mediaFormat,
			ByteStream output) {
		super(mediaFormat, output);
		// AudioStreamFactory builds this stream only for a positive offset.
		if (padLength <= 0) {
			throw new IllegalArgumentException("padLength is not positive: "
					+ padLength);
		}
		this.padLength = padLength;
	}

	@Override
	public int startItem(AudioItem audioItem) {
		// The first item gets no leading silence; each later item is preceded by padLength
		// converted with bytesForFrames.
		if (this.padded) {
			super.writeSilence(this.settings
					.bytesForFrames(padLength));
		} else {
			padded = true;
		}
		return super.startItem(audioItem);
	}

}
