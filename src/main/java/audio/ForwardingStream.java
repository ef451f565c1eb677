package audio;

/**
 * {@link ByteStream} implementation which forwards bytes and calls to another
 * {@link ByteStream} instance.
 */
public abstract class ForwardingStream implements ByteStream {
	protected final ByteStream downstream;

	/**
	 * Subclasses override write to intercept bytes; getBuffer always returns the downstream
	 * buffer.
	 */
	public ForwardingStream(ByteStream downstream) {
		super();
		this.downstream = downstream;
	}

	@Override
	public int write(byte[] bytes, int offset, int length) {
		return this.downstream.write(bytes, offset, length);
	}

	@Override
	public byte[] getBuffer() {
		return this.downstream.getBuffer();
	}

}
