package audio;

import com.lannora.dictroid.audio.AudioOutputFormat;
import com.lannora.dictroid.audio.SilenceSource;

/** Implementation of a {@link AudioItem} that encapsulates audio, but also has a name. */
public class NamedAudioItem implements AudioItem {

	private final String name;
	private final SilenceSource stream;

	public NamedAudioItem(String name, AudioOutputFormat mediaFormat) {
		this.name = name;
		// The audio always comes from the format's long source; the name is used only by toString,
		// for example in error toasts.
		this.stream = mediaFormat.getLongSource();
	}

	@Override
	public int writeTo(ByteStream inputStream) {
		return this.stream.writeTo(inputStream);
	}

	@Override
	public String toString() {
		return this.name;
	}

}
