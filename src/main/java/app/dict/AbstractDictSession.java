/*
 * Base for open dictionary sessions; it holds the dictionary info, its database handle and the id
 * under which the language context tracks it. Closing hands the id back to the language context,
 * which releases it, rather than closing the database here. Sessions are ordered by dictionary URI
 * and then by identity hash, so that two distinct sessions for the same URI can both stay in a
 * sorted set.
 */
package app.dict;

import android.content.Context;

import app.search.AnkiCollection;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.SqliteDatabase;

public abstract class AbstractDictSession implements DictSession {
    protected final DictInfo info;
    protected final SqliteDatabase pluginContext;
    protected final String dictId;

    protected AbstractDictSession(SqliteDatabase pluginContext, String dictId, DictInfo info) {
        this.info = info;
        this.pluginContext = pluginContext;
        this.dictId = dictId;
    }


    public final void close() {
        AnkiCollection ctx = getLangContext();
        ctx.releaseDict(this.dictId);
    }

    @Override
    public int compareTo(Object another) {
        // Any argument that is not a DictSession throws ClassCastException here.
        return compareSessions((DictSession) another);
    }

    public int compareSessions(DictSession another) {
        if (another == null) {
            // A null argument sorts before this session.
            return 1;
        } else if (AppUtils.equalsNullSafe(this, another)) {
            return 0;
        } else {
            int cmp = this.info.getUri().compareTo(another.getInfo().getUri());
            if (cmp != 0) {
                return cmp;
            } else {
                // When URIs match, the identity hashes break the tie so that distinct sessions do
                // not compare as equal.
                return System.identityHashCode(this) - System.identityHashCode(another);
            }
        }
    }

    protected Context getContext() {
        return getLangContext().getContext();
    }

    @Override
    public abstract AnkiCollection getLangContext();

    @Override
    public DictInfo getInfo() {
        return info;
    }
}
