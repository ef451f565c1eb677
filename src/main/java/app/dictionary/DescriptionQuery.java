/*
 * Builds SQLite queries that look up dictionary entries for a search string, and queues them with
 * a read priority. buildFilter chooses which queries to queue for each wildcard mode. Each query
 * goes through makeColumns, which pads the normalized search string into a match pattern and an
 * optional disambiguation pattern. It then goes through buildQuery, which joins the attached
 * database's description_index and entries tables and ranks exact-length matches first. SPREAD
 * mode also adds a LIKE query over the raw description text, and every query selects the five
 * columns listed in EntryColumns.
 */
package app.dictionary;

import android.database.DatabaseUtils;
import android.util.Pair;

import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.TextHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.dict.DictUtils;

import app.search.DisambigQuery;
import app.search.SearchQuery;
import app.search.WildcardMode;

import search.CursorSource;
import search.PagedQuery;
import search.QueryQueue;

public class DescriptionQuery implements EntryColumns {

    private static final Set STOP_PREFIXES = new HashSet(Arrays.asList(new String[]{"co", "re", "st",
            "in", "pr", "ma", "de", "su", "di", "se", "sh", "ca", "ch", "ha", "ta", "con", "he",
            "un", "pa", "tr", "mo", "fi", "fo", "lo", "ex", "li", "so", "ba", "po", "pe", "si",
            "com", "be", "fa", "sp", "th", "br", "ho", "gr", "pro", "dis", "mi", "la", "me", "an",
            "wi", "wa", "le", "bo", "go", "cl", "cr", "sa", "sha", "to", "pl", "al", "en", "bu",
            "pu", "sta", "ra", "hu", "gu", "for", "sur", "ac", "ge", "fl", "dr", "wo", "fr", "te",
            "ne", "pre", "no", "do", "ro", "sc", "on", "ri", "as", "int", "ar", "ti", "tra", "str",
            "hi", "fe", "bl", "we", "wh", "ga", "vi", "da", "per", "im", "comp", "cha", "fu", "ad",
            "chi", "inte", "pla", "pi", "surname", "surnam", "surna", "surn", "na", "res", "cu", "ab",
            "bi", "sho", "mak", "ji", "wor", "tai", "mu", "make", "hav", "ru", "tak", "or", "one",
            "sl", "ea", "ap", "ve", "take", "car", "rec", "gra", "taiwan", "taiwa", "taiw", "have",
            "gua", "ev", "imp", "hea", "va", "inter", "sou", "tu", "bri", "qu", "gi", "el", "lea",
            "exp", "shan", "par", "em", "ce", "app", "spe", "op", "man", "all", "ext", "cont",
            "guan", "comm", "fir", "sm", "cons", "col", "wit", "rea", "sw", "guang", "rep", "chin",
            "thi", "jia", "ind", "acc", "har", "che", "gre", "of", "with", "ov", "han", "bea",
            "ste", "fin", "jian", "ins", "am", "sto", "yo", "ou", "ki", "ove", "jiang", "zh", "sub",
            "pri", "over", "dec", "ph", "us", "gen", "sup", "cou", "eve", "at", "mar", "thr", "ol",
            "ju", "ni", "get", "inc", "rel", "wr", "out", "ob", "des", "tur", "cor", "loo", "tran",
            "sti", "ver", "nor", "jo", "can", "sec", "you", "dist", "clo", "stu", "nu", "flo", "gl",
            "du", "pas", "cal", "pers", "ke", "old", "giv", "sin", "inf", "mon", "lu", "bre", "win",
            "trans", "mis", "hun", "give", "pol", "ja", "exc", "hig", "ref", "lon", "rem", "inv",
            "hen", "au", "sic", "pres", "high", "ci", "uni", "sen", "hol", "form", "yu", "dri",
            "cle", "fre", "cla", "min", "tri", "ag", "whi", "kn", "heb", "def", "tre", "ele", "dra",
            "compl", "act", "off", "und", "south", "sout", "bra", "hebei", "hebe", "conc", "conf",
            "stra", "ope", "north", "nort", "put", "xi"}));

    /**
     * Schema name of the attached database; it prefixes both table names in every generated SQL
     * string.
     */
    private final String tableName;
    /**
     * Connection that every PagedQuery and description LIKE query built here runs on.
     */
    private final SqliteDatabase options;
    private final int limit;

    public DescriptionQuery(String tableName, SqliteDatabase options, int limit) {
        this.tableName = tableName;
        this.options = options;
        this.limit = limit;
    }

    /**
     * Returns a Pair of (disambiguation pattern or null, search pattern). The disambiguation text
     * comes only from a DisambigQuery outside SPREAD mode and is wrapped as "* text *". The search
     * string gets a leading space unless it already has one or starts with a wildcard, so a match
     * must begin at a word boundary.
     */
    private static Pair makeColumns(SearchQuery search, boolean wholeWord,
                                    boolean extractDisambig, WildcardMode pattern) {
        String disambig;
        if (search instanceof DisambigQuery && WildcardMode.SPREAD != pattern) {
            disambig = ((DisambigQuery) search).disambig;
            if (disambig != null)
                disambig = "* " + disambig.trim() + " *";
        } else {
            disambig = null;
        }
        String terms = search.normalizedStr;
        if (!terms.startsWith(" ") && !WildcardMode.startsWithWildcard(terms.trim())) {
            terms = (" " + terms);
        }
        // For whole words a trailing space closes the match; otherwise a trailing "*" lets it run
        // on. For example "ni hao" becomes " ni hao " for whole words and " ni hao*" otherwise. A
        // string that already ends in a wildcard gets a space rather than a second wildcard.
        if (wholeWord) {
            if (!terms.endsWith(" ") && !WildcardMode.endsWithWildcard(terms.trim())) {
                terms = (terms + " ");
            }
        } else {
            if (!terms.endsWith(" ")) {
                if (WildcardMode.endsWithWildcard(terms)) {
                    terms = (terms + " ");
                } else {
                    terms = (terms + "*");
                }
            }
        }
        // The search language rewrites the padded terms into the string matched against T.item,
        // and extractDisambig and the wildcard mode are handed through to it.
        String targetLang =
                search.searchLang.buildSearchString(terms, extractDisambig, pattern, false);

        return new Pair(disambig, targetLang);
    }

    /**
     * Joins each description_index row T to its entry by T.entry_id = _id. It filters T.item with
     * a LIKE clause from DictUtils, and T.sub_item too when the disambiguation pattern is not
     * blank.
     */
    private String buildQuery(String disambig1, String targetLang) {
        String whereClause = " T.item" + DictUtils.toSqlLikeClause(targetLang);
        if (!TextHelper.isBlank(disambig1))
            whereClause = whereClause + " AND T.sub_item" + DictUtils.toSqlLikeClause
                    (disambig1);
        whereClause = whereClause + " AND T.entry_id = _id";
        String query = ("SELECT _id,key1,key2,key3,description FROM " + this.tableName + ".description_index T, " +
                this.tableName + ".entries WHERE") + whereClause;
        String sort;
        // matchChars is the count WildcardMode.countChars gives for the pattern.
        // MIN(LENGTH(item)-matchChars,1) is 0 for an item exactly that long and 1 for a longer
        // one, so doubled it ranks exact items (0) before longer ones (2). With matchChars 4, an
        // item of length 4 scores 0 and one of length 9 scores 2.
        int matchChars = WildcardMode.countChars(targetLang);
        // Without disambiguation, ties go to higher priority, then to shorter items, then to rows
        // that have no sub_item.
        if (disambig1 == null) {
            sort = " ORDER BY " +
                    "2 * MIN(LENGTH(item)-" + matchChars + ",1) ASC" + ", " +
                    "priority DESC" + ", " +
                    "LENGTH(item) ASC" + ", " +
                    "(sub_item IS NULL) DESC";
        } else {
            // The sub_item closeness adds 0 or 1 to the doubled item score. For non-null sub_items
            // this gives: both exact 0, exact item only 1, exact sub_item only 2, neither 3.
            int matchChars2 = WildcardMode.countChars(disambig1);
            sort = " ORDER BY " +
                    "2 * MIN(LENGTH(item)-" + matchChars + ",1)" +
                    "+MIN(IFNULL(LENGTH(sub_item),0)-" + matchChars2 + ",1) ASC" + ", " +
                    "priority DESC" + ", " +
                    "LENGTH(item) ASC";
        }
        query = query + sort;
        return query;
    }

    /**
     * Wraps the SQL in a PagedQuery that carries the given priority and is bound to options.
     */
    private CursorSource newQuery(String disambig, String fwd, CursorSource.Priority priority) {
        String query = buildQuery(disambig, fwd);
        return new PagedQuery(query, priority, options);
    }

    private CursorSource buildQueryFor(SearchQuery search,
                                       boolean wholeWord, WildcardMode pattern,
                                       boolean extractDisambig, CursorSource.Priority priority) {
        Pair p = makeColumns(search, wholeWord, extractDisambig, pattern);
        String disambig = (String) p.first;
        String fwd = (String) p.second;
        return newQuery(disambig, fwd, priority);
    }

    /**
     * Builds a LIKE query straight over entries.description, without the index. The terms get a
     * leading "*" (or "* " plus a trimmed end when disambig is true) and a trailing "*", so "tea"
     * becomes "*tea*". WildcardMode.toLikePattern converts that pattern and sqlEscapeString quotes
     * it for SQL.
     */
    private String descriptionLikeQuery(String terms, boolean disambig) {
        String query = ("SELECT _id,key1,key2,key3,description FROM " + this.tableName + ".entries WHERE") + " " +
                "description";
        String terms2 = disambig ? "* " + terms.trim() + " " : "*" + terms;
        query = query + " LIKE " + DatabaseUtils.sqlEscapeString(WildcardMode.toLikePattern(terms2 + "*"));
        return query;
    }

    /** @throws NullPointerException if pattern is null */
    QueryQueue buildFilter(SearchQuery search, WildcardMode pattern) {
        // a search string made only of wildcards gets the default queue
        if (WildcardMode.isWildcardOnly(search.normalizedStr)) {
            return QueryQueue.DEFAULT;
        }
        // This check comes after the wildcard-only test, so a wildcard-only string returns DEFAULT
        // even when pattern is null.
        if (pattern == null) {
            throw new NullPointerException("pattern null");
        }
        // Sources are enqueued in the order they should be read. Exact whole-word lookups are
        // PRIMARY, prefix lookups SECONDARY, and the looser modes TERTIARY.
        QueryQueue queue = new QueryQueue();
        switch (pattern) {
            case NONE:
                queue.enqueue(buildQueryFor(search, true, WildcardMode.NONE, true,
                        CursorSource.Priority.PRIMARY));
                break;
            case PREFIX:
                queue.enqueue(buildQueryFor(search, true, WildcardMode.PREFIX, false,
                        CursorSource.Priority.SECONDARY));
                // A one-character prefix gets only the whole-word query; longer strings also get
                // an open-ended prefix query.
                if (search.normalizedStr.length() > 1) {
                    queue.enqueue(buildQueryFor(search, false, WildcardMode.PREFIX, false,
                            CursorSource.Priority.SECONDARY));
                }
                break;
            case SUFFIX:
                queue.enqueue(buildQueryFor(search, true, WildcardMode.SUFFIX, true,
                        CursorSource.Priority.TERTIARY));
                break;
            case INFIX:
                queue.enqueue(buildQueryFor(search, true, WildcardMode.INFIX, true,
                        CursorSource.Priority.TERTIARY));
                break;
            case SPREAD:
                // A valid search gets a whole-word query, plus an open-ended one when it is longer
                // than two characters and has no trailing space. An invalid search of at most two
                // non-space characters returns with nothing queued. Every other case continues to
                // the description LIKE query below.
                if (search.isValid()) {
                    queue.enqueue(buildQueryFor(search, true, WildcardMode.SPREAD, false,
                            CursorSource.Priority.TERTIARY));
                    if (search.normalizedStr.length() > 2 && !search.normalizedStr.endsWith(" ")) {
                        queue.enqueue(buildQueryFor(search, false, WildcardMode.SPREAD, false,
                                CursorSource.Priority.TERTIARY));
                    }
                } else if (search.normalizedStr.trim().length() <= 2) {
                    // no query on the description text
                    return queue;
                }
                {
                    String terms = search.normalizedStr;
                    // Chip off a trailing and leading asterisk because the LIKE pattern already has
                    // it
                    if (terms.startsWith("*")) {
                        terms = terms.substring(1);
                    }
                    if (terms.endsWith("*")) {
                        terms = terms.substring(0, terms.length() - 1);
                    }
                    // Stripping can leave only spaces, in which case no description query is
                    // added.
                    if (!(TextHelper.isBlank(terms))) {
                        // Definition Search, with a SQL LIKE pattern
                        queue.addQuery(descriptionLikeQuery(terms, /* disambig */false),
                                CursorSource.Priority.TERTIARY, options);
                    }
                    // This break ends the SPREAD case; without it, control would fall into default
                    // and throw.
                    break;
                }
            default:
                // Any mode not handled above is rejected here.
                throw new UnsupportedOperationException(
                        "filterType not supported for description: " + pattern);
        }
        return queue;
    }
}
