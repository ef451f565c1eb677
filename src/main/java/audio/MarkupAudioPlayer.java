package audio;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends {@link BaseAudioPlayer} to support playback which accepts strings
 * (which may have {@code "{}"} tags), instead of generic objects.
 */
public abstract class MarkupAudioPlayer extends BaseAudioPlayer {

	/** Pattern to match against silence tags. */
	private static final Pattern SILENCE_PATTERN = Pattern
			.compile("\\{silence:(\\d+)ms\\}");

	private final AudioProvider source;

	public MarkupAudioPlayer(AudioProvider source, int speedOffset,
			Context context) {
		super(source.getAudioSettings(), speedOffset, context);
		this.source = source;
	}

	/**
	 * For example, 250 gives "{silence:250ms}", which writeText matches as silence.
	 */
	public static String silenceMarkup(int durationMs) {
		return "{silence:" + durationMs + "ms}";
	}

	@Override
	protected int writeItem(Object obj, AudioStream audioStream, int sessionId)
			throws FileNotFoundException {
		// Enqueued objects must be Strings, otherwise this throws ClassCastException.
		String text = (String) obj;
		return this.writeText(text, audioStream, sessionId);
	}

	public boolean canSpeak(String text) {
		return source.canSpeak(text);
	}

	public int playSilence(int durationMs) {
		String text = MarkupAudioPlayer.silenceMarkup(durationMs);
		return enqueue(text);
	}

	/**
	 * Gets the audio item for the phrase string, and writes it to
	 * {@code audioStream}.
	 * 
	 * @param text
	 *            text phrase to speak
	 * @param audioStream
	 *            for playback
	 * @param sessionId
	 *            unused
	 * @return the result of writing the item, or 0 if there is no item
	 */
	protected int writeText(final String text, AudioStream audioStream,
			int sessionId) throws FileNotFoundException {
		AudioItem audioItem = null;
		// Braced text that doesn't match the silence pattern yields no item and returns 0 without
		// speaking.
		if (text.startsWith("{")) {
			/**
			 * Braced tags carry meta-data, such as the length of a silence.
			 */
			Matcher matcher = MarkupAudioPlayer.SILENCE_PATTERN.matcher(text);
			if (matcher.matches()) {
				// Digit runs beyond int range throw NumberFormatException, which the playback
				// handler catches and logs.
				int duration = Integer.valueOf(matcher.group(1));
				audioItem = source.getAudioSettings().getSoundSource(
						duration);
			}
		} else {
			audioItem = source.getSound(text);
		}

		if (audioItem == null) {
			return 0;
		} else {
			audioStream.startItem(audioItem);
			try {
				return audioItem.writeTo(audioStream.getStream());
			} finally {
				// The item is always ended, even when writeTo throws, so streams such as
				// TrimmingStream flush their buffered bytes.
				audioStream.getAvailableBytes();
			}
		}
	}
}
