/*
 * Base for dictionary info that carries an ordered set of alternate codes, fixed at construction:
 * the superclass first receives the downloaded file, manifest and language source, then the set is
 * taken from one of two places depending on the package type.
 */
package app.core;

import app.dict.AbstractDictInfo;
import app.plugin.PluginManifest;

import com.lannora.dictroid.util.AppEdition;

import java.io.File;
import java.util.LinkedHashSet;

public abstract class AltCodesDictInfo extends AbstractDictInfo {
    /**
     * Final, so it is assigned exactly once in the constructor, from whichever source the edition
     * check picks.
     */
    protected final LinkedHashSet
            wordSet;

    protected AltCodesDictInfo(File downloadedFile, PluginManifest
            packageManifest, DictionarySource
                                           langContext) {
        super(downloadedFile, packageManifest, langContext);
        // Build packages read the variants from the inherited langContext; other packages use the
        // running application's dictionary info.
        if (AppEdition.isBuildPackage(
                langContext.getContext())) {
            wordSet = ChineseLanguage.getInstance(
                    langContext.getLanguage()).getAltCodes();
        } else {
            wordSet = AppBase.getInstance().getDictionaryInfo()
                    .getAltCodes();
        }
    }
}
