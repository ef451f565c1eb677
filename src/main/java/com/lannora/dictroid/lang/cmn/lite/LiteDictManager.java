/*
 * Limits plugins for the lite edition. isEnabled matches only the CC-CEDICT plugin, compared by
 * reference, and getEnabledPlugins returns a new empty set on each call.
 */
package com.lannora.dictroid.lang.cmn.lite;

import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.framework.AppContext;

import java.util.HashSet;
import java.util.Set;

import app.dict.DictInstallReceiver;

import app.mandarin.ZhDictProvider;

class LiteDictManager extends DictInstallReceiver {

    LiteDictManager(AppContext context) {
        super(context);
    }

    /**
     * For lite app, only the CC-CEDICT plugin is enabled.
     */
    @Override
    public boolean isEnabled(DictPlugin plugin) {
        return ZhDictProvider.CEDICT.getPlugin() == plugin;
    }

    @Override
    public Set<DictPlugin> getEnabledPlugins() {
        return new HashSet<DictPlugin>();
    }
}
