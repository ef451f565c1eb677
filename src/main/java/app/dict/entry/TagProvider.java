package app.dict.entry;

import java.util.Arrays;
import java.util.List;

/**
 * Formats an entry into a tag string, used as the subject when sharing
 */
public interface TagProvider {
    /**
     * Shared hashtags; the list from Arrays.asList is fixed-size, so add or remove throws.
     */
    List<String> HASHTAGS = Arrays.asList("#hanping", "#learnchinese");

    String formatTag(Entry entry);
}
