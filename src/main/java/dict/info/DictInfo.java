/*
 * Reads every key/value row of a database's info table and keeps the per-column field settings
 * found among them. load calls readInfoTable and passes its map to the private constructor, which
 * parses keys of the form field.<table>.<column>.<setting> into a map from lowercased (table,
 * column) pairs to setting maps. getMaxLength then looks up and parses a column's maxLength. Read
 * failures reach callers as IllegalStateException, and an info table without any field keys gets a
 * fixed set of defaults.
 */
package dict.info;

import app.analytics.AnalyticsFacade;

import android.database.Cursor;
import android.util.Pair;

import com.lannora.dictroid.util.SqliteDatabase;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Summarizes relevant info in a dictionary's {@code info} table. */
public class DictInfo {

    /**
     * Keyed by a Pair of lowercased table and column names; each value maps setting names, case
     * kept as written, to string values.
     */
    public final Map fieldSettings;

    private DictInfo(Map props) {
        if (props == null || props.isEmpty()) {
            throw new IllegalStateException("No dict info available");
        }
        fieldSettings = new HashMap();
        // Three non-empty, dot-free segments anchored at both ends: "field.entries.key1.maxLength"
        // gives entries, key1 and maxLength, while a key with a fourth segment or an empty segment
        // fails to match and is skipped.
        Matcher fieldSettingKeyMatcher = Pattern.compile(
                "\\Afield\\.([^.]+)\\.([^.]+)\\.([^.]+)\\z").matcher("");
        for (Map.Entry entry : (Set<Map.Entry>) props.entrySet()) {
            fieldSettingKeyMatcher.reset((CharSequence) entry.getKey());
            if (!fieldSettingKeyMatcher.matches()) continue;
            // Locale.US lowercasing makes table and column lookups case-insensitive and
            // independent of the device locale, because getSetting lowercases the same way.
            Pair key = Pair.create(
                    fieldSettingKeyMatcher.group(1).toLowerCase(Locale.US),
                    fieldSettingKeyMatcher.group(2).toLowerCase(Locale.US));
            Map map = (Map) fieldSettings.get(key);
            if (map == null) {
                map = new HashMap();
                fieldSettings.put(key, map);
            }
            // Keys differing only in table or column case, such as field.Entries.key1.maxLength
            // and field.entries.KEY1.maxLength, share one map, and whichever HashMap iteration
            // visits last wins.
            map.put(fieldSettingKeyMatcher.group(3), (String) entry.getValue());
        }
        // Defaults apply only when no info key matched the pattern; if even one field setting
        // exists, none of these are added.
        if (fieldSettings.isEmpty()) {
            Map map = new HashMap();
            map.put("maxLength", "19");
            fieldSettings.put(Pair.create("entries", "key1"), map);
            map = new HashMap();
            map.put("maxLength", "19");
            fieldSettings.put(Pair.create("entries", "key2"), map);
            map = new HashMap();
            map.put("maxLength", "91");
            map.put("charsRegex", "[ a-z1-5]");
            fieldSettings.put(Pair.create("entries", "key3"), map);
            map = new HashMap();
            map.put("maxLength", "100");
            fieldSettings.put(Pair.create("entries", "description"), map);
            map = new HashMap();
            map.put("maxLength", "100");
            fieldSettings.put(Pair.create("description_index", "item"), map);
        }
    }

    public static DictInfo load(SqliteDatabase db,
            String dbSchemaPrefix) {
        Map props = readInfoTable(db, dbSchemaPrefix);
        return new DictInfo(props);
    }

    private String getSetting(String tableName, String columnName,
            String settingKey) {
        Map map = (Map) fieldSettings.get(Pair.create(
                tableName.toLowerCase(Locale.US),
                columnName.toLowerCase(Locale.US)));
        // Returns null when the column has no settings or lacks this setting.
        if (map == null) return null;
        return (String) map.get(settingKey);
    }
    
    public static Map readInfoTable(SqliteDatabase db,
            String dbSchemaPrefix) {
        Cursor c = null;
        try {
            // A prefix such as "aux" makes the query read aux.info, a table in that schema; with a
            // null prefix it reads info unqualified.
            c = db.rawQuery("SELECT key,value FROM " + (dbSchemaPrefix != null
                    ? (dbSchemaPrefix + '.') : "") + "info", null);
            // This and the empty-table exception are caught below and rewrapped, so every failure
            // here surfaces as IllegalStateException with the cause attached.
            if (c == null) throw new IllegalArgumentException(
                    "Unable to read info table");
            Map map = new HashMap();
            while (c.moveToNext()) map.put(c.getString(0), c.getString(1));
            if (map.isEmpty()) throw new IllegalArgumentException(
                    "info table is empty");
            return map;
        } catch (Exception e) {
            throw new IllegalStateException("Could not extract dict info", e);
        } finally {
            // Runs on success and failure alike, so the cursor is closed even when the rows are
            // rejected.
            if (c != null) c.close();
        }
    }

    public int getMaxLength(String tableName, String columnName,
            int defaultMaxLength) {
        // No maxLength setting, or one that fails to parse, yields defaultMaxLength: "19" returns
        // 19, while "19px" is logged with its text and the default is returned.
        String maxLengthLimit = getSetting(tableName, columnName, "maxLength");
        if (maxLengthLimit == null) return defaultMaxLength;
        try {
            return Integer.parseInt(maxLengthLimit);
        } catch (Exception e) {
            AnalyticsFacade.logLegacyExceptionWithParams("fieldMaxWidthError", e,
                    maxLengthLimit);
        }
        return defaultMaxLength;
    }
}
