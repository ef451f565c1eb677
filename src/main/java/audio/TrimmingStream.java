package audio;

import com.lannora.dictroid.audio.AudioOutputFormat;
import com.lannora.dictroid.audio.AudioUtil;
import com.lannora.dictroid.util.AppLog;

import java.io.ByteArrayOutputStream;

/**
 * {@link AudioStream} implementation which trims the beginning and ending of a
 * word when speaking it faster.
 */
class TrimmingStream extends PassthroughStream {
	private static final String TAG = "g";
	private final int trimLength;
	/** Received bytes temporarily stored here */
	private final ByteArrayOutputStream buffer;
	/** Item whose bytes are currently being buffered */
	private AudioItem pendingItem = null;

	/**
	 * Constructs a new {@link TrimmingStream} instance.
	 * 
	 * @param trimLength
	 *            amount to trim from the beginning and ending of every item
	 */
	public TrimmingStream(int trimLength, AudioOutputFormat mediaFormat,
			ByteStream output) {
		super(mediaFormat, output);
		if (trimLength <= 0) {
			throw new IllegalArgumentException("trimLength is not positive: "
					+ trimLength);
		}
		this.trimLength = trimLength;
		// The initial capacity is one second of bytes; the buffer grows past it as needed.
		this.buffer = new ByteArrayOutputStream(
				mediaFormat.getBytesPerSecond());
	}

	@Override
	public int getAvailableBytes() {
		if (buffer == null) {
			AppLog.warning(TAG,
					"There are no audio bytes, so not " + "writing to audioAvailable");
			return 0;
		}
		/**
		 * Write what's left after trimming the beginning and ending.
		 */
		byte[] bytes = buffer.toByteArray();
		int startOffset = trimLength;
		int bufferSize = buffer.size();
		// Caps the leading trim at 12.5% of the buffered bytes and at 4000; for example, 16000
		// bytes with trimLength 3000 gives a start of 2000.
		int maxTrimmingOffset = Math.min((int) (bufferSize * 0.125), 4000);
		if(maxTrimmingOffset < startOffset) {
			AppLog.debug(TAG, "Reducing subset offset because too long: "
					+ startOffset + " (" + maxTrimmingOffset + ")");
			startOffset = maxTrimmingOffset;
		}
		// Round up to an even offset.
		int normalizedStartOffset = startOffset + (startOffset % 2);
		int startIndex = AudioUtil.findPrevBoundary(normalizedStartOffset, bytes);
		// Keep at least half of the buffered bytes.
		int calculatedLength = bufferSize - trimLength * 2;
		int calculatedLength2 = (int) (bufferSize / 2D);
		int tempLength = calculatedLength > calculatedLength2 ? calculatedLength
				: calculatedLength2;
		int byteLength = 0;
		// Only a buffer of zero or one byte reaches the else branch; the item is then ended
		// without writing anything.
		if (tempLength > 0) {
			int normalizedEndOffset = tempLength + (tempLength % 2) + startIndex;
			int endIndex = AudioUtil.skipToBoundary(normalizedEndOffset,
					bytes);
			byteLength = endIndex - startIndex;
		} else {
			AppLog.warning(TAG, "Everything was trimmed "
					+ "away, so nothing to write");
			return super.getAvailableBytes();
		}
		int bytesWritten = 0;
		// The pending item is started downstream only now, right before its trimmed bytes.
		bytesWritten = super.startItem(pendingItem);
		if (bytesWritten < 0)
			return bytesWritten;
		bytesWritten = super.write(bytes, startIndex, byteLength);
		if (bytesWritten < 0)
			return bytesWritten;
		pendingItem = null;
		return super.getAvailableBytes();
	}

	@Override
	public int write(byte[] bytes, int offset, int length) {
		/**
		 * Bytes are only buffered here and passed on in getAvailableBytes(),
		 * so that both the beginning and ending of the word can be trimmed.
		 **/
		buffer.write(bytes, offset, length);
		// Reports the whole length as accepted even though nothing has reached downstream yet.
		return length;
	}

	@Override
	public int startItem(AudioItem audioItem) {
		/**
		 * The item is started downstream only once its trimmed bytes are
		 * written.
		 */
		this.pendingItem = audioItem;
		// Drops any bytes buffered for a previous item that was never finished.
		buffer.reset();
		return 0;
	}
}
