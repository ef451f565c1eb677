package audio;

import com.lannora.dictroid.audio.AudioOutputFormat;
import com.lannora.dictroid.audio.AudioUtil;

/**
 * {@link AudioStream} implementation that immediately passes through any bytes
 * received. Useful for writing without any padding or trimming to the stream,
 * or as the base class for other streams.
 */
class PassthroughStream implements AudioStream, ByteStream {

	protected AudioItem currentItem = null;
	/** Total duration written, in milliseconds */
	private int bytesWritten = 0;
	protected final ByteStream downstream;
	protected final AudioOutputFormat settings;

	public PassthroughStream(AudioOutputFormat settings, ByteStream downstream) {
		super();
		this.downstream = downstream;
		this.settings = settings;
	}

	@Override
	public int getAvailableBytes() {
		// Ends the current item; subclasses call this through super to finish an item.
		currentItem = null;
		return 0;
	}

	@Override
	public int write(byte[] bytes, int offset, int length) {
		int bytesWritten = downstream.write(bytes, offset, length);
		// A negative downstream result is returned before the duration tally is updated.
		if (bytesWritten < 0)
			return bytesWritten;
		int millisWritten = this.settings.samplesToMillis(length);
		this.bytesWritten += millisWritten;
		return bytesWritten;
	}

	@Override
	public ByteStream getStream() {
		// Returns itself so item bytes go through this write, which subclasses such as
		// TrimmingStream override.
		return this;
	}

	@Override
	public byte[] getBuffer() {
		return downstream.getBuffer();
	}

	@Override
	public int startItem(AudioItem audioItem) {
		this.currentItem = audioItem;
		return 0;
	}

	/**
	 * @param millis
	 *            length of the silence to write
	 */
	public int writeSilence(int millis) {
		// Silence goes straight downstream, so it skips this write, the duration tally and any
		// subclass buffering.
		return AudioUtil.writeBytes(millis, downstream);
	}

}
