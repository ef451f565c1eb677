package audio;

import com.lannora.dictroid.audio.AudioOutputFormat;

/**
 * Factory for creating {@link AudioStream} which wrap a base
 * {@link ByteStream}. The returned {@link AudioStream} may trim or pad the
 * audio written to it to match a desired playback speed.
 */
public abstract class AudioStreamFactory {

	/** @return newly created {@link AudioStream} instance */
	public static AudioStream create(int playSpeed,
			AudioOutputFormat mediaFormat, ByteStream output) {
		int msPerBufferIteration = 500;
		int offset;
		if (playSpeed < 100) {
			// Slower than 100 pads between items, for example 90 gives 500 + 10 * 612 = 6620.
			offset = msPerBufferIteration + (100 - playSpeed) * 612;
		} else if (playSpeed > 100) {
			// Faster speeds shrink the padding; 120 gives 200, trimming starts at 134 (-10), and
			// the -4000 cap is reached at 400.
			offset = msPerBufferIteration - (playSpeed - 100) * 15;
			if (offset < -4000)
				offset = -4000;
		} else {
			offset = msPerBufferIteration;
		}
		return createForOffset(offset, mediaFormat, output);
	}

	/**
	 * @param offset
	 *            if more than 0, silence of this length is inserted between
	 *            items; if less than 0, every item is trimmed by this much;
	 *            otherwise items pass through unchanged
	 * @return newly created {@link AudioStream} instance
	 */
	private static AudioStream createForOffset(int offset,
			AudioOutputFormat mediaFormat, ByteStream output) {
		// The sign picks the stream: negative trims by its magnitude, positive pads, and zero
		// passes through.
		if (offset < 0) {
			return new TrimmingStream(-offset, mediaFormat, output);
		} else if (offset > 0) {
			return new PaddingStream(offset, mediaFormat, output);
		} else {
			return new PassthroughStream(mediaFormat, output);
		}
	}
}
