/*
 * Configures a lite Mandarin dictionary edition on top of ZhDictProvider. It reports itself as
 * lite and returns true from handleBillingResult for any request. It creates a MandarinDictionary
 * only for CMN, installs LiteDictManager to restrict which plugins are enabled, and builds a
 * soundboard from the base audio plugin. Free and extended license options are exposed as
 * constants built by AppBase.
 */
package com.lannora.dictroid.lang.cmn.lite;

import app.stroke.LicenseInfo;

import android.app.Activity;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.Language;
import com.brisavik.soundboard.SoundboardPanel;

import app.core.AppBase;
import app.dict.DictInstallReceiver;

import app.mandarin.AbstractPinyinDictionary;
import app.mandarin.MandarinDictionary;
import app.mandarin.ZhDictProvider;

public class CmnDictLiteApplication extends ZhDictProvider {

    public static final LicenseInfo FREE_LICENSE = AppBase
            .createLanguageOption(LicenseInfo.Level.FREE),

            EXTENDED_LICENSE = AppBase
                    .createLanguageOption(LicenseInfo.Level.EXTENDED);

    @Override
    public boolean handleBillingResult(int requestCode, int resultCode,
            Activity activity) {
        return true;
    }

    @Override
    public boolean isLiteEdition() {
        return true;
    }

    @Override
    public AppEdition getProductType() {
        // SearchHistory.populateDefaults treats this value like a null edition and seeds the
        // default title resource.
        return AppEdition.HANPING_CHINESE_DICT_PRO;
    }

    @Override
    public MandarinDictionary createLoader(Language language, AppContext ctx) {
        // Every language other than CMN yields null, so callers must handle a missing loader.
        switch (language) {
        case CMN:
            return new MandarinDictionary(ctx);
        default:
            return null;
        }
    }

    @Override
    public DictInstallReceiver createFrameworkHelper(AppContext context) {
        return new LiteDictManager(context);
    }

    @Override
    protected SoundboardPanel createSoundboard() {
        // The soundboard uses only the base audio plugin and never reports its audio as enabled.
        return new AbstractPinyinDictionary(this,
                new ZhAudioPlugin[] { MEIQI_BASE.getPlugin() }) {

            @Override
            public boolean isAudioEnabled() {
                return false;
            }
        };
    }
}
