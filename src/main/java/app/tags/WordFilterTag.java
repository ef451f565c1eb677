/*
 * Base for query-built word tags: passes null as EntryItem's last argument and reports item type
 * -1.
 */
package app.tags;

import com.lannora.dictroid.util.Language;

public abstract class WordFilterTag extends EntryItem {
	protected WordFilterTag(Language language, String code, String title, String description) {
		super(language, code, title, description, null);
	}

	@Override public int getItemType() {
		return -1;
	}
}
