/*
 * Base for Mandarin query matchers: gives the MandarinLanguage singleton to QueryMatcher and keeps
 * it in settings so subclasses can read language settings directly.
 */
package app.mandarin;

import app.core.QueryMatcher;
import app.dict.DictInfo;

import com.lannora.dictroid.util.SqliteDatabase;

public abstract class ZhDictPluginBase extends QueryMatcher {
    protected final MandarinLanguage settings;

    protected ZhDictPluginBase(SqliteDatabase database, String databaseName, DictInfo dictInfo) {
        super(database, databaseName, dictInfo, MandarinLanguage.getInstance());
        this.settings = MandarinLanguage.getInstance();
    }
}
