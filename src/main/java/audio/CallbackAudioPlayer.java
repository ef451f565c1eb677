package audio;

import com.lannora.dictroid.audio.AudioPlayer;

/**
 * Extends {@link AudioPlayer}, adding support for registering a
 * {@link BaseAudioPlayer.StateListener}.
 */
public interface CallbackAudioPlayer extends AudioPlayer {

	/**
	 * @param callback
	 *            must not be <code>null</code>
	 */
	public void addListener(BaseAudioPlayer.StateListener callback);
}
