package audio;

import android.content.Context;
import android.util.Pair;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;

import java.io.IOException;
import java.util.List;

/**
 * Writes each item in a list using a {@link AudioProvider}.
 */
public class ItemListWriter implements AudioItemWriter {

	private final List items;
	private final Context context;
	private final AudioProvider source;

	/**
	 * Constructs a new {@link ItemListWriter} instance for a list.
	 * 
	 * @param items
	 *            items to write
	 * @param language
	 *            the language of the word list
	 * @param source
	 *            provider of the sounds
	 * @param context
	 *            used to show errors
	 */
	public ItemListWriter(List items, Language language,
			AudioProvider source, Context context) {
		super();
		this.items = items;
		this.source = source;
		this.context = context;
	}

	@Override
	public int writeAll(AudioStream audioStream) {
		/**
		 * The provider returns the sound and the number of list entries it
		 * covers, which is how far the index advances.
		 */
		int adjustedIndex = 0;
		// Advances by the count the provider returns, which must be positive or the loop never
		// ends.
		for (int i = 0; i < this.items.size(); i += adjustedIndex) {
			Pair pair = this.source.getSoundAt(items, i);
			AudioItem audioItem = (AudioItem) pair.first;
			adjustedIndex = (Integer) pair.second;
			
			// A negative start result aborts the whole list.
			int bytesWritten = audioStream.startItem(audioItem);
			if(bytesWritten < 0) {
				return bytesWritten;
			}
			try {
				bytesWritten = audioItem.writeTo(audioStream
						.getStream());
				if (bytesWritten < 0) {
					return bytesWritten;
				}
			} catch (IOException e) {
				// A read failure is only shown as a toast; the item is still ended and the next
				// one is written.
				Toaster.showToast(this.context,
						"Unable to read sound: " + audioItem);
			}
			bytesWritten = audioStream
					.getAvailableBytes();
			if (bytesWritten < 0) {
				return bytesWritten;
			}
		}
		// Returns 0 on success regardless of how many bytes were written.
		return 0;
	}

	@Override
	public void release() {
	}
}
