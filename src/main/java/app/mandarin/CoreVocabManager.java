/*
 * Builds the Mandarin core-vocabulary tag set and walks its word lists. filterTags puts the raw
 * range tags into a TreeSet that sorts hsk-prefixed codes first. It gathers grouped tags under one
 * UserGroupTag per prefix, built from the matching HskSpec, then adds a multi-character tag and a
 * tone group sized by the word table's row count. findWordsFor limits lookups to the hsk:: and
 * hskchars:: groups. walkVocab streams two-character entries of the first tagCount hsk:: tags to a
 * visitor and reports where each tag begins and ends.
 */
package app.mandarin;

import app.analytics.AnalyticsFacade;
import app.tags.BaseTag;
import app.tags.CoreVocab;
import app.tags.EntryTag;
import app.tags.RangeTag;
import app.tags.UserGroupTag;
import search.TagType;
import search.TagUtils;

import app.lookup.LookupItem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.lannora.dictroid.lang.zh.CoreVocabPlugin;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.SqliteDatabaseOpener;
import com.lannora.dictroid.util.TextHelper;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Core vocabulary tags (HSK / YCT) for Mandarin.
 */
public class CoreVocabManager extends CoreVocab {
    private static final String TAG = "b";

    /**
     * Each constant pairs a group prefix with a buildSpec that makes that group's UserGroupTag
     * from string resources of the given Context; the exam and characters specs of one series
     * share the same explanation link resource.
     */
    private enum HskSpec {
        HSK_EXAM_SPEC("hsk", Pattern.compile("hsk(\\d)")) {
            @Override
            UserGroupTag buildSpec(Context context) {
                String title = context.getString(2131952042);
                String desc = context.getString(2131952043);
                Uri explanation = Uri.parse(context.getString(2131952044));
                return new UserGroupTag(TagType.CORE, prefix, title, desc, explanation);
            }
        }, HSK_CHAR_SPEC("hskchars", Pattern.compile("hsk(\\d)characters")) {
            @Override
            UserGroupTag buildSpec(Context context) {
                String title = context.getString(2131952040);
                String desc = context.getString(2131952041);
                Uri explanation = Uri.parse(context.getString(2131952044));
                return new UserGroupTag(TagType.CORE, prefix, title, desc, explanation);
            }
        }, YCT_EXAM_SPEC("yct", Pattern.compile("yct(\\d)")) {
            @Override
            UserGroupTag buildSpec(Context context) {
                String title = context.getString(2131952618);
                String desc = context.getString(2131952619);
                Uri explanation = Uri.parse(context.getString(2131952620));
                return new UserGroupTag(TagType.CORE, prefix, title, desc, explanation);
            }
        }, YCT_CHAR_SPEC("yctchars", Pattern.compile("yct(\\d)characters")) {
            @Override
            UserGroupTag buildSpec(Context context) {
                String title = context.getString(2131952616);
                String desc = context.getString(2131952617);
                Uri explanation = Uri.parse(context.getString(2131952620));
                return new UserGroupTag(TagType.CORE, prefix, title, desc, explanation);
            }
        };

        /** The prefix with "::" appended **/
        final String prefix;
        final Pattern pattern;

        HskSpec(String prefix, Pattern pattern) {
            // With "::" appended, "hsk" becomes "hsk::", which is not a prefix of "hskchars::", so
            // startsWith checks on the two groups do not overlap.
            this.prefix = prefix + "::";
            this.pattern = pattern;
        }

        abstract UserGroupTag buildSpec(Context context);

        /**
         * Matches exactly on the "::"-suffixed form, so callers must append "::" first; a bare
         * "hsk" or any unknown string gives null.
         */
        static HskSpec fromPrefix(String prefix) {
            for (HskSpec spec : values())
                if (spec.prefix.equals(prefix))
                    return spec;
            return null;
        }
    }

    @Override
    public Set findWordsFor(LookupItem item) {
        // The cast assumes findTags hands this filter RangeTag instances; any other tag type would
        // throw ClassCastException.
        return findTags(item, new TagFilter() {
            @Override
            public boolean accept(EntryTag tag) {
                return isHskTag((RangeTag) tag);
            }

            public boolean isHskTag(final RangeTag tag) {
                // Both checks are needed because "hskchars::1" does not start with "hsk::"; a code
                // such as "yct::1" fails both.
                return tag.getCode().startsWith(HskSpec.HSK_EXAM_SPEC.prefix) ||
                        tag.getCode().startsWith(HskSpec.HSK_CHAR_SPEC.prefix);
            }
        });
    }

    @Override
    protected Set filterTags(final Collection rawTags) {
        AppLog.debug(TAG, "reading core tags...");
        // Codes starting with "hsk" (hskchars included) sort ahead of the rest, then compareWith
        // decides; e.g. lhs "hsk::2" against rhs "yct::1" gives diff 0 - 1 = -1, so the hsk tag
        // comes first. As with any TreeSet, a tag comparing equal to one already present is not
        // added.
        final Set<BaseTag> tags = new TreeSet<>(new Comparator<BaseTag>() {
            public int compare(BaseTag lhs, BaseTag rhs) {
                String lhsCode = lhs.getCode();
                String rhsCode = rhs.getCode();
                boolean lhsHsk = lhsCode.startsWith("hsk");
                boolean rhsHsk = rhsCode.startsWith("hsk");
                int diff = (rhsHsk ? 1 : 0) - (lhsHsk ? 1 : 0);
                if (diff != 0)
                    return diff;
                return lhs.compareWith(rhs);
            }
        });
        // One group per prefix, so every member of a group lands in the same instance and the
        // group enters the result once.
        final Map<String, UserGroupTag> groupSpecs = new HashMap<>();
        for (Object x : rawTags) {
            RangeTag tag = (RangeTag) x;
            Pair<String, String> split = TagUtils.splitGroupName(tag.getCode());
            if (split == null) {
                tags.add(tag);
                continue;
            }

            String prefix = split.first + "::";
            HskSpec spec = HskSpec.fromPrefix(prefix);
            // A grouped tag whose prefix matches no HskSpec is logged and left out of the result
            // entirely.
            if (spec == null) {
                AppLog.warning(TAG, "no spec found for group: " + prefix);
                continue;
            }

            UserGroupTag group = groupSpecs.get(prefix);
            // The first tag of a prefix builds the group and adds it to the result; member tags go
            // only into their group, not into tags itself.
            if (group == null) {
                group = spec.buildSpec(context);
                groupSpecs.put(prefix, group);
                tags.add(group);
            }

            // Characters-group labels lose the " characters" suffix, e.g. a display name "Level 3
            // characters" becomes "Level 3".
            if (spec == HskSpec.HSK_CHAR_SPEC) {
                tag.setLabel(tag.getDisplayName().replace(" characters", ""));
                tag.setNote("This character is not in HSK as an isolated word, but as part of a longer word");
            }
            group.addTag(tag);
        }

        final int wordTableCount;
        // A failing or negative row count is reported to analytics and the method returns null,
        // discarding every tag built above.
        try {
            wordTableCount = getDatabase().countRows(wordTable, "_id");
        } catch (Exception e) {
            AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.TAGS, "wordTableCount", e);
            return null;
        }

        if (wordTableCount < 0) {
            AnalyticsFacade.logCategoryParamsError(AnalyticsFacade.LogCategory.TAGS, "wordTableCount", null, String.valueOf(wordTableCount));
            return null;
        }

        // Both extra tags take the word table's row count, which is why it is read before this
        // point.
        tags.add(createMultiCharacterTag(wordTableCount));
        tags.add(createToneGroup(4, 5, wordTableCount));

        AppLog.debug(TAG, "finished reading " + tags.size() + " core tags");


        return tags;
    }

    /**
     * Callbacks of {@link #walkVocab(int, VocabVisitor)}; they receive one-based tag numbers
     * and return false to stop the walk.
     */
    public interface VocabVisitor {
        boolean onVocab(String trad, String simp, String phonetic, int currentTagIndex);

        boolean onTagStart(int currentTagIndex);

        boolean onTagEnd(int currentTagIndex);
    }

    /**
     * Walks the two-character vocab of the first tagCount HSK tags, telling the callback
     * where each tag begins and ends.
     *
     * @return false if the callback stopped the walk or the query failed, true if the walk finished
     */
    public boolean walkVocab(final int tagCount, final VocabVisitor callback) {
        // Ordering by vocab id is what lets the loop find tag boundaries by comparing each row id
        // with the current tag's endId; the id range runs from the first tag's startId to the last
        // tag's endId.
        final String sql = "select I._id as vocab_id, " + "trad as vocab_trad, " +
                "simp as vocab_simp, " + "phonetic as vocab_phonetic " + "from " + wordTable +
                " W, " + vocabTable + " I " + "where W._id=I.word_id and " +
                "I._id between ? and ? and " +
                // Two-character words, or longer entries containing an ellipsis
                "(length(trad) = 2 or " + "(length(trad) > 2 and trad glob '*\u2026*')) " +
                "order by vocab_id";

        final SqliteDatabase database = getDatabase();
        if (database == null) return false;

        // Looks up "hsk::1" through "hsk::" + tagCount; the query bounds use only the first and
        // last of them.
        final RangeTag[] hskTags = new RangeTag[tagCount];
        for (int i = 0; i < tagCount; i++)
            hskTags[i] = (RangeTag) findTag("hsk::" + (i + 1));

        final Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(hskTags[0].startId), String.valueOf(hskTags[tagCount - 1].endId)});
        if (cursor == null)
            return false;

        try {
            final int idCol = cursor.getColumnIndex("vocab_id"),
                    tradCol = cursor.getColumnIndex("vocab_trad"),
                    simpCol = cursor.getColumnIndex("vocab_simp"),
                    phCol = cursor.getColumnIndex("vocab_phonetic");
            // Despite its name this holds the current tag's endId; starting at -1 makes the first
            // row with a non-negative id open tag 1. currentTagIndex is zero-based while callbacks
            // get one-based numbers.
            long currentNextTagStartId = -1;
            int currentTagIndex = -1;
            while (cursor.moveToNext()) {
                /** Past the end of the current tag, so the next tag begins **/
                if (currentNextTagStartId < cursor.getInt(idCol)) {
                    // For tagCount 2 the calls run onTagStart(1), the rows of tag 1, onTagEnd(1),
                    // onTagStart(2), the rows of tag 2, then onTagEnd(2) after the loop.
                    currentTagIndex++;
                    // Guards against a row past the last requested tag; the exception propagates
                    // after the finally closes the cursor.
                    if (currentTagIndex > tagCount - 1)
                        throw new IllegalStateException("currentTagIndex too big");

                    // Example: with tag 1 ending at id 100, a row with id 101 moves to index 1 and
                    // stores tag 2's endId. Only one tag advances per row.
                    currentNextTagStartId = hskTags[currentTagIndex].endId;
                    if (currentTagIndex > 0) {
                        // The index was already incremented, so as a one-based number it names the
                        // tag just finished.
                        if (!callback.onTagEnd(currentTagIndex))
                            return false;
                    }

                    if (!callback.onTagStart(currentTagIndex + 1))
                        return false;
                }

                String trad = cursor.getString(tradCol), simp = cursor.getString(simpCol),
                        ph = cursor.getString(phCol).trim();

                // Longer rows come from the ellipsis clause of the query. They are split on the
                // ellipsis, and each two-code-point piece goes to onVocab with the simplified and
                // phonetic pieces at the same index, which assumes those texts split into at least
                // as many pieces. Counting code points keeps characters outside the BMP at one
                // each.
                if (TextHelper.codePointCount(trad) != 2) {
                    String[] parts = trad.split("\\\u2026");
                    String[] simpParts = simp.split("\\\u2026");
                    String[] phonetics = ph.split("\\\u2026");
                    for (int i = 0; i < parts.length; i++) {
                        if (TextHelper.codePointCount(parts[i]) != 2)
                            continue;
                        if (!callback.onVocab(parts[i], simpParts[i], phonetics[i].trim(), currentTagIndex + 1))
                            return false;
                    }

                } else if (!callback.onVocab(trad, simp, ph, currentTagIndex + 1))
                    return false;
            }

            // Closes the last tag; with no rows this call is onTagEnd(0).
            if (!callback.onTagEnd(currentTagIndex + 1))
                return false;
        } finally {
            // Also runs on each early false return and on exceptions, so the cursor is closed on
            // all paths.
            cursor.close();
        }

        return true;
    }

    /**
     * Private, so in the shown code only VOCAB_PLUGIN's createVocab builds one, passing the
     * plugin's language through.
     */
    private CoreVocabManager(Language language, String databaseName, File dbFile, SqliteDatabaseOpener dbOpener, Context context) {
        super(language, databaseName, dbFile, dbOpener, context);
    }

    /**
     * ZhDictProvider returns this plugin as its core vocab and registers it for installation.
     */
    public static final CoreVocabPlugin VOCAB_PLUGIN = new CoreVocabPlugin(Language.CMN) {

        @Override
        public CoreVocab createVocab(String databaseName, File dbFile, SqliteDatabaseOpener dbOpener, Context context) {
            return new CoreVocabManager(language, databaseName, dbFile, dbOpener, context);
        }
    };
}
