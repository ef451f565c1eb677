/*
 * Holds one query, its QueryPlan and the result adapter, and forwards cycling and toggling to
 * whichever language interfaces the plan implements. Capability checks answer false when the plan
 * lacks the interface, while cycle throws instead.
 */
package com.lannora.dictroid.framework;

import search.QueryPlan;
import app.lang.LangCyclable;
import app.lang.LangProcessor;
import app.lang.LangToggleable;
import app.results.ResultListAdapter;
import app.stream.SearchEntryStream;
import search.BaseQuery;

public class LanguageSession {
    private final ResultListAdapter data;
    private final BaseQuery config;
    private final QueryPlan advanceLang;

    public LanguageSession(BaseQuery config, QueryPlan advanceLang,
            ResultListAdapter data) {
        this.config = config;
        this.advanceLang = advanceLang;
        this.data = data;
    }

    /**
     * Check canCycleLang first, since it tests the same LangCyclable interface; any other plan
     * throws IllegalStateException.
     */
    public void cycle() {
        if (advanceLang instanceof LangCyclable) {
            ((LangCyclable) advanceLang).cycleLang();
        } else {
            throw new IllegalStateException(
                    "Tried to cycle lang but not lang-cyclable");
        }
    }

    /**
     * A LangProcessor plan is refreshed even when no toggle follows. Returns true only when a
     * toggle actually ran.
     */
    public boolean toggle() {
        if (advanceLang instanceof LangProcessor) {
            ((LangProcessor) advanceLang).refresh();
        }
        if (advanceLang instanceof LangToggleable) {
            final LangToggleable toggleableLang = (LangToggleable) advanceLang;
            if (toggleableLang.canToggle()) {
                toggleableLang.toggle();
                return true;
            }
        }
        return false;
    }

    public ResultListAdapter getSessionData() {
        return data;
    }

    public BaseQuery getConfig() {
        return config;
    }

    public QueryPlan getLang() {
        return advanceLang;
    }

    public SearchEntryStream getEntryList() {
        return SearchEntryStream.unwrap(data.getStream());
    }

    /**
     * Asks LangProcessor.canCycle, which is separate from canCycleLang and from what cycle
     * requires.
     */
    public boolean canCycle() {
        if (advanceLang instanceof LangProcessor) {
            return ((LangProcessor) advanceLang).canCycle();
        } else {
            return false;
        }
    }

    /**
     * A null adapter and an empty stream both count as empty.
     */
    public synchronized boolean isEmpty() {
        return data == null || data.getStream().size() == 0;
    }

    public boolean canToggle() {
        if (advanceLang instanceof LangToggleable) {
            return ((LangToggleable) advanceLang).canToggle();
        } else {
            return false;
        }
    }

    public boolean canCycleLang() {
        if (advanceLang instanceof LangCyclable) {
            return ((LangCyclable) advanceLang).canCycleLang();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // A null adapter prints as 0 entries.
        return "session: " + config + " (" + (data == null ? 0 : data.getStream().size()) + " entries)";
    }
}
