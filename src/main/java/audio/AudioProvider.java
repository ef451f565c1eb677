package audio;

import android.util.Pair;

import com.lannora.dictroid.audio.AudioOutputFormat;
import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;

import java.util.List;

/** An audio provider provides a {@link AudioItem} for a text input. */
public interface AudioProvider {
	/**
	 * Returning null means there is no sound; MarkupAudioPlayer then writes nothing and returns 0.
	 */
	public AudioItem getSound(String text);

	public AudioOutputFormat getAudioSettings();

	public boolean canSpeak(String text);

	public void setPlugin(ZhAudioPlugin plugin);

	/**
	 * Gets the sound for the items starting at the specified index, plus the
	 * number of items it covers.
	 * 
	 * @param items
	 *            a list of items to be included in the pronunciation
	 * @param curIndex
	 *            the current index of the segment to get
	 * @return the sound and the number of items to advance by
	 */
	public Pair getSoundAt(List items, int curIndex);

}
