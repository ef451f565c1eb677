/*
 * Turns rows of a vocabulary cursor into result entries for one tag. queryCursor takes a cursor
 * and a meaning provider from the subclass's openCursor, keeps the provider, and caches each
 * column index. createEntry then reads the current row through those indexes. A missing column
 * gives a null string, a timestamp of -1, or the row position plus one for the vocabulary ID. The
 * tag supplies the URI reported for the stream and the base URI stored in each entry.
 */
package app.stream;

import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import app.core.Dictionary;
import app.core.DictionarySource;
import app.dict.entry.Meaning;
import app.dict.entry.MeaningProvider;
import app.dict.words.Word;
import app.phonetic.SyllableSequence;
import search.Tag;
import search.TagType;
import search.TagUtils;
import app.search.result.ResultDetails;
import app.search.result.ResultEntry;

import com.lannora.dictroid.util.TextHelper;

import java.util.Set;

public abstract class VocabStream extends CursorEntryStream {
    private final Uri uri;
    private final Tag tag;
    /**
     * A value of -1 marks a missing column. All of these are set in queryCursor, which must run
     * before getRowId or createEntry.
     */
    private int idIndex = -1, vocabIdIndex = -1, tradIndex = -1, simpIndex = -1, phoneticIndex = -1,
            altPhoneticIndex = -1, descriptionIndex = -1, descriptionSourceIndex = -1, notesIndex = -1, timestampIndex, userTagsIndex, coreTagsIndex;
    /**
     * The provider returned with the cursor. It may be null, in which case entries get no display
     * meaning.
     */
    private MeaningProvider metadata;

    protected VocabStream(DictionarySource subject, Tag tag) {
        super(subject);
        this.tag = tag;
        this.uri = tag.getBaseUri();
    }

    @Override public Uri getUri() {
        return tag.toUri();
    }

    @Override public Cursor queryCursor() {
        final Pair<Cursor, MeaningProvider> pair = openCursor();
        // A null pair means there is no cursor, and the metadata and indexes keep their old
        // values.
        if(pair == null) return null;
        this.metadata = pair.second;
        final Cursor cursor = pair.first;
        // The _id column is required because getRowId reads it without a check. Every other column
        // is optional.
        if((idIndex = cursor.getColumnIndex("_id")) < 0) throw new IllegalStateException("could not find ID column");
        this.vocabIdIndex = cursor.getColumnIndex("vocab_id");
        this.tradIndex = cursor.getColumnIndex("vocab_trad");
        this.simpIndex = cursor.getColumnIndex("vocab_simp");
        this.phoneticIndex = cursor.getColumnIndex("vocab_phonetic");
        this.altPhoneticIndex = cursor.getColumnIndex("vocab_alt_phonetic");
        this.descriptionIndex = cursor.getColumnIndex("vocab_description");
        this.descriptionSourceIndex = cursor.getColumnIndex("vocab_description_source");
        this.notesIndex = cursor.getColumnIndex("vocab_notes");
        this.timestampIndex = cursor.getColumnIndex("vocab_timestamp");
        this.userTagsIndex = cursor.getColumnIndex("vocab_user_tags");
        this.coreTagsIndex = cursor.getColumnIndex("vocab_core_tags");
        return cursor;
    }

    @Override protected long getRowId() {
        // this is the relevant ID, and never the vocabulary ID
        return cursor.getLong(idIndex);
    }

    @Override public DictionarySource getSubject() {
        return (DictionarySource) subject;
    }

    protected abstract Pair<Cursor,MeaningProvider> openCursor();

    @Override protected ResultEntry createEntry() {
        long id = idIndex < 0 ? cursor.getPosition() + 1 : cursor.getLong(idIndex);
        // Example: without a vocab_id column, the row at position 4 gets vocabId 5.
        long vocabId = vocabIdIndex < 0 ? cursor.getPosition() + 1 :
                cursor.getLong(vocabIdIndex);
        String trad = tradIndex < 0 ? null : cursor.getString(tradIndex);
        String simp = simpIndex < 0 ? null : cursor.getString(simpIndex);
        String phonetic = phoneticIndex < 0 ? null : cursor.getString(phoneticIndex);
        String altPhonetic = altPhoneticIndex < 0 ? null : cursor.getString(altPhoneticIndex);
        String descrip = descriptionIndex < 0 ? null : cursor.getString(descriptionIndex);
        String descripSource = descriptionSourceIndex < 0 ? null : cursor.getString
                (descriptionSourceIndex);
        Meaning meaning = Meaning.parse(descrip, descripSource);
        String notes = notesIndex < 0 ? null : cursor.getString(notesIndex);
        Dictionary lang = getSubject().getLang();
        Word word = lang.buildEntry(trad, simp, phonetic);
        // A blank or missing alternate phonetic gives null and skips parsing.
        SyllableSequence alternatePhonetic = TextHelper.isBlank(altPhonetic) ? null : lang.parsePhonetic(
                altPhonetic);
        Meaning meaningToDisplay = this.metadata == null ? null : this.metadata.getMeaning();
        // When isPreferredOver holds for the row's meaning against the provider's meaning, the
        // row's own meaning is left out of the entry. Only the provider's meaning then shows,
        // through the details.
        if(Meaning.isPreferredOver(meaning, meaningToDisplay)) meaning = null;
        ResultDetails details = ResultDetails.create(word, alternatePhonetic, meaningToDisplay,
                getSubject());
        final long timestamp = timestampIndex < 0 ? -1 : cursor.getLong(timestampIndex);
        // A missing tag column passes null to splitTags.
        final Set<String> userTags = TagUtils.splitTags(userTagsIndex < 0 ? null : cursor.getString(userTagsIndex));
        // The tag type is read once here, so the anonymous entry's isUser only has to compare it.
        final TagType tagType = tag.getTagType();
        // Entries store the base URI, while getUri reports the tag's full URI.
        return new ResultEntry(uri, id, vocabId, meaning, notes, timestamp, userTags, details) {
            @Override public boolean isUser() {
                return tagType == TagType.USER;
            }
        };
    }
}
