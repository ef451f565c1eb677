package audio;

import com.lannora.dictroid.util.AppLog;

/**
 * Implementation of a {@link ByteStream} which splits every write into chunks
 * of at most the chunk size and passes each one to
 * {@link #writeBytes(byte[], int, int)}.
 */
public abstract class ChunkedByteStream implements ByteStream {

	private static final String TAG = "m";
	private final int chunkSize;
	private final byte[] buffer;

	public ChunkedByteStream(int chunkSize) {
		this.chunkSize = chunkSize;
		// Allocated at chunk size and only exposed through getBuffer.
		this.buffer = new byte[chunkSize];
	}

	@Override
	public int write(byte[] bytes, int offset, int length) {
		// The end is clamped to the array length; for example, length 100 with offset 80 and
		// length 50 writes only 20 bytes.
		int finalLength = length + offset;
		if (finalLength > bytes.length) {
			finalLength = bytes.length;
		}
		int bytesWritten = 0;
		int bytesNeeded = 0;
		while (offset < finalLength) {
			bytesNeeded = finalLength - offset;
			// Writes in pieces of at most chunkSize; for example, 10000 bytes at 4096 go out as
			// 4096, 4096 and 1808.
			if (bytesNeeded > this.chunkSize) {
				bytesNeeded = this.chunkSize;
			}
			int result = writeBytes(bytes, offset, bytesNeeded);
			// A negative result aborts and discards the count written so far.
			if (result < 0) {
				return result;
			} else if (result == 0) {
				AppLog.debug(TAG,
						"breaking loop because writeBytesInternal "
								+ "returned 0");
				// A zero result stops early and returns the bytes written until then.
				break;
			} else {
				offset += bytesNeeded;
				bytesWritten += result;
			}
		}
		return bytesWritten;
	}

	/**
	 * Writes one chunk.
	 * 
	 * @param bytes
	 *            raw audio bytes
	 * @param offset
	 *            offset into the byte array beginning of payload
	 * @param length
	 *            length of the payload
	 * @return <code>> 0</code> if bytes were written; 0 if the write was
	 *         cancelled for some reason; negative for an error
	 */
	protected abstract int writeBytes(byte[] bytes, int offset, int length);

	@Override
	public byte[] getBuffer() {
		return this.buffer;
	}
}
