package audio;

import android.content.Context;

import com.lannora.dictroid.audio.AudioOutputFormat;

/**
 * Extends {@link BaseAudioPlayer} to play items through an
 * {@link AudioItemWriter}. Subclasses provide the writers via
 * {@link #getItemWriter(Object)}.
 */
public abstract class ItemPlayer extends BaseAudioPlayer {

	public ItemPlayer(AudioOutputFormat format, int speedOffset,
			Context context) {
		super(format, speedOffset, context);
	}

	@Override
	protected int writeItem(Object item, AudioStream output, int sessionId) {
		int valueCount = 0;

		AudioItemWriter itemWriter = this.getItemWriter(item);
		try {
			// Returns writeAll's result; release runs even if writeAll throws.
			valueCount = itemWriter.writeAll(output);
		} finally {
			itemWriter.release();
		}

		return valueCount;
	}

	/** @return object for writing the item to the player's audio track */
	protected abstract AudioItemWriter getItemWriter(Object item);
}
