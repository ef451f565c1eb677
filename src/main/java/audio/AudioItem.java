package audio;

import java.io.FileNotFoundException;

/**
 * An audio item that can be written to a {@link ByteStream} via
 * {@link #writeTo(ByteStream)}.
 */
public interface AudioItem {

	/**
	 * Writes the sound to a stream of bytes.
	 * 
	 * @throws FileNotFoundException
	 *             if the sound can't be opened
	 */
	public int writeTo(ByteStream stream) throws FileNotFoundException;

}
