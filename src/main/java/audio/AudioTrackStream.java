package audio;

import android.media.AudioTrack;

/**
 * {@link ByteStream} implementation which writes bytes to an underlying
 * {@link AudioTrack}.
 */
public class AudioTrackStream extends ChunkedByteStream {
	private final AudioTrack track;

	/** Constructs a new {@link AudioTrackStream} instance. */
	public AudioTrackStream(int bufferSize, AudioTrack track) {
		super(bufferSize);
		this.track = track;
	}

	@Override
	protected int writeBytes(byte[] bytes, int offset, int length) {
		// An empty write reports ERROR_BAD_VALUE, a negative code that callers treat as an error.
		if (length <= 0) {
			// Nothing to write.
			return AudioTrack.ERROR_BAD_VALUE;
		} else {
			// AudioTrack.write returns the bytes written or a negative error code.
			return this.track.write(bytes, offset, length);
		}
	}
}
