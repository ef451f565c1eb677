/*
 * Tag selecting the index rows whose ids lie in the inclusive range startId to endId, each joined
 * with the word row it belongs to.
 */
package app.tags;

import android.net.Uri;
import android.util.Pair;

import com.lannora.dictroid.util.Language;

public class RangeTag extends EntryItem {

    protected final long rowId;

    public final long startId;

    public final long endId;

    RangeTag(Language langId, long rowId, String code, String name, String sortKey,
             String description, Uri uri, long firstId, long lastId) {
        super(langId, code, name, sortKey, description, uri);
        this.rowId = rowId;
        this.startId = firstId;
        this.endId = lastId;
    }

    /** The label, shared by a word tag and its characters tag. */
    public String getTagName() {
        return getLabel();
    }

    public int getRowId() {
        // Narrows the stored long id to int.
        return (int) rowId;
    }

    @Override
    public int getItemType() {
        // Returns the number of ids in the range; for example, ids 10 to 19 give 10.
        return (int) (endId - startId + 1);
    }

    @Override
    public String getIndexIdColumn() {
        return "I._id";
    }

    @Override
    public String getWordIdColumn() {
        return "W._id";
    }

    @Override
    protected Pair<String, String[]> buildQuery(TableNames tableNames) {
        // An inverted range such as 5 to 4 yields no query at all.
        if (endId < startId) {
            return null;
        }
        return Pair.create(
                tableNames.getWordsTable() + " W"
                        + " INNER JOIN " + tableNames.getIndexTable() + " I"
                        + " ON W._id=I.word_id AND I._id between ? and ?",
                new String[]{String.valueOf(startId), String.valueOf(endId)});
    }

}
