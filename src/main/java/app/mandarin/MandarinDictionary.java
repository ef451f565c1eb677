/*
 * Mandarin dictionary built on the shared hanzi dictionary base. It picks the default edition,
 * opens the default SQLite helper, accepts tag, search and Mandarin dictionary queries, and lists
 * the search languages for a query state. Both findPromo and createEntry first run a promo check.
 * That check reads a user preference and the install state of the ABC and ABCEC plugins. The
 * install state is worked out once and kept in a static field shared by every instance, and any
 * check taking 500 ms or more is reported to analytics.
 */
package app.mandarin;

import app.analytics.AnalyticsFacade;
import app.core.AbstractHanziDictionary;
import app.core.AppBase;
import app.core.ChineseLanguage;
import app.dict.DictPluginEntry;
import app.dict.words.Word;
import app.dict.words.ZhMatcher;
import english.EnglishLanguage;
import app.plugin.Plugin;
import app.search.SearchLang;
import app.search.SearchQuery;
import app.search.SearchQueryCache;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.MarkerInterface;
import com.lannora.dictroid.lang.zh.CoreVocabPlugin;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SqliteDatabaseManager;
import com.lannora.dictroid.util.SqliteDatabaseOpener;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.UserPreferences;

import search.BaseQuery;
import search.DictQuery;
import search.Tag;

import app.dict.hanzi.CompositeEntry;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The Mandarin dictionary, which also checks whether add-on dictionaries
 * still need installing.
 */
public class MandarinDictionary extends AbstractHanziDictionary {

    private static final String LOG_TAG = "h";

    /**
     * Creates a new <tt>MandarinDictionary</tt> instance.
     *
     * @param ctx
     */
    public MandarinDictionary(AppContext ctx) {
        super(MandarinLanguage.getInstance(), ctx);
    }

    /**
     * Returns flag 2 if the ABC plugin is not installed and flag 1 if the
     * ABCEC plugin is not installed.
     */
    private static int getPromoFlags(Context context) {
        // Bit 2 marks an ABC plugin without its install file and bit 1 an ABCEC plugin without its
        // install file; a null plugin adds no bit. For example, ABC installed and ABCEC lacking
        // its file gives 0 | 1 = 1, and both lacking their files gives 2 | 1 = 3.
        Plugin abcPlugin = ZhDictProvider.ABC.getPlugin();
        Plugin abcecPlugin = ZhDictProvider.ABCEC.getPlugin();
        int promoFlags = 0;
        if (abcPlugin == null && abcecPlugin == null) {
            return 0;
        }
        if (abcPlugin != null
                && !abcPlugin.hasInstallFile(StorageManager.getInstance(context))) {
            // A plain assignment is enough here because promoFlags is still 0 at this point.
            promoFlags = 2;
        }
        if (abcecPlugin != null
                && !abcecPlugin.hasInstallFile(StorageManager.getInstance(context))) {
            promoFlags |= 1;
        }
        return promoFlags;
    }

    /**
     * Cached promo flags
     */
    private static Integer promoFlags;

    private MarkerInterface runPromoCheck(int flags) {
        // Callers pass 1 from findPromo() and 2 from createEntry(). Zero can never match a
        // cached bit.
        if (flags == 0) {
            AppLog.warning(LOG_TAG, "no flags");
            return null;
        }
        long startSystemTime = SystemClock.uptimeMillis();
        try {
            Context context = getContext();
            if (!ZhDictProvider.ABC.isAvailable(context)
                    && !ZhDictProvider.ABCEC.isAvailable(context)) {
                return null;
            }
            if (!UserPreferences.getInstance(getContext()).isAbconlyIndicationsEnabled()) {
                return null;
            }

            // This is filled only by the first check that gets past the availability and
            // preference tests, and nothing in this class resets it, so later plugin installs do
            // not change the cached bits.
            if (MandarinDictionary.promoFlags == null) {
                MandarinDictionary.promoFlags = getPromoFlags(context);
            }

            // Example: findPromo passes 1, so with cached flags 2 (only ABC missing its file) the
            // AND is 0 and the check ends here.
            if ((flags & MandarinDictionary.promoFlags) == 0) {
                return null;
            }

            AppBase.getInstance().getOptionalFramework();
        } finally {
            // The finally block times the whole check, early returns included, so slow preference
            // or storage reads are reported as well.
            final long runtime = SystemClock.uptimeMillis() - startSystemTime;
            if (runtime >= 500L) {
                AnalyticsFacade.logPerformance("getDictPromoManagerSlow", runtime);
            }
        }
        return null;
    }

    @Override
    public CoreVocabPlugin createCoreVocabPlugin() {
        return CoreVocabManager.VOCAB_PLUGIN;
    }

    @Override
    public Pair findPromo(String query, SearchLang searchScheme) {
        runPromoCheck(1);
        return null;
    }

    @Override
    public DictPluginEntry getDefaultDict() {
        try {
            // If getting the edition throws, the CEDICT provider entry is used instead.
            return AppBase.getInstance().getEdition();
        } catch (Exception e) {
            return ZhDictProvider.CEDICT;
        }
    }

    @Override
    protected SqliteDatabaseOpener createDbHelper() {
        return SqliteDatabaseManager.createDefault(getContext());
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public boolean supports(BaseQuery baseQuery) {
        // A null query fails fast instead of counting as unsupported. Dictionary queries are
        // accepted only for the Mandarin language code, while tags and search queries are accepted
        // whatever their language.
        if (baseQuery == null) {
            throw new NullPointerException("query null");
        } else if (baseQuery instanceof Tag) {
            return true;
        } else if (baseQuery instanceof DictQuery) {
            return Language.CMN
                    .equals(baseQuery.getLangCode());
        } else if (baseQuery instanceof search.SearchQuery) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected CompositeEntry createEntry(
            Word match, ZhMatcher zMatcher, List list) {
        runPromoCheck(2);
        // The promo check runs before the base class builds the entry, and its result is not used
        // here.
        return super.createEntry(match, zMatcher, list);
    }

    @Override
    public Set getLangs(SearchQueryCache queryState) {
        PinyinLanguage pyScheme = PinyinLanguage.getInstance();
        // Without a query state the default set holds hanzi, pinyin and English, in that order.
        if (queryState == null) {
            return AppUtils
                    .newLockedLinkedHashSet(new SearchLang[]{
                            ChineseLanguage.getInstance(Language.CMN),
                            pyScheme, EnglishLanguage.getInstance()});
        }
        SearchQuery hanziQuery = queryState
                .getQuery(ChineseLanguage.getInstance(Language.CMN));
        // A hanzi query takes precedence over a pinyin one, and its search language's alternate
        // codes are returned as they are.
        if (hanziQuery != null) {
            return hanziQuery.searchLang.getAltCodes();
        }
        SearchQuery pinyinQuery = queryState.getQuery(PinyinLanguage
                .getInstance());
        if (pinyinQuery != null) {
            // The set is ordered by the preferred search language first.
            Set schemes = new TreeSet(settings.getComparator());
            schemes.addAll(settings.getSearchLangs());
            // Pinyin and English are added after the configured search languages, and the TreeSet
            // drops any that compare equal under the settings comparator.
            schemes.add(PinyinLanguage.getInstance());
            schemes.add(EnglishLanguage.getInstance());
            return schemes;
        }
        // When neither a hanzi nor a pinyin query is present, English alternate codes are the
        // fallback.
        return EnglishLanguage.getInstance().getAltCodes();
    }
}
