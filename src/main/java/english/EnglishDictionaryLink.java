/*
 * Dictionary plugin entry for English that loads its plugin from the entry's URI on first request.
 */
package english;

import app.dict.DictPluginEntry;
import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.util.Language;

public class EnglishDictionaryLink extends DictPluginEntry {
  
  /** Lazily loaded plugin */
  protected DictPlugin plugin;
  
  public EnglishDictionaryLink(String dictUri, String title, boolean essential) {
    super(Language.EN, dictUri, title, essential);
  }

  @Override
  public DictPlugin getPlugin() {
    // A null load result leaves the field null, so the load is tried again on the next call.
    if(plugin == null) {
      plugin = loadPlugin(dictUri);
    }
    return plugin;
  }
  
}
