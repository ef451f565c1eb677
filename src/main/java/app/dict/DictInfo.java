package app.dict;

import com.lannora.dictroid.util.DictionaryItem;

import android.net.Uri;

import app.search.AnkiCollection;

import com.lannora.dictroid.util.Language;

import app.plugin.PluginManifest;

import java.io.File;
import java.util.List;

/**
 * Information about a dictionary and functions related to the dictionary whose backend is not closed over
 * (i.e. doesn't need to be open to function)
 */
public interface DictInfo {
    /**
     * Everything here stays usable without an open backend. The dictionary uri is also the basis
     * for entry uris and session ordering.
     */
    DictSession getSession();

    File getFile();

    Language getTargetLang();

    Uri getUri();

    Uri buildEntryUri(long entryId);

    String getDictName();

    AnkiCollection getLangContext();

    PluginManifest getPluginInfo();

    List<DictionaryItem> getLegalNotices();
}
