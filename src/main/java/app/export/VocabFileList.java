/*
 * Reads a vocabulary file from a subclass-supplied Reader, turns its lines into deduplicated
 * lookup entries, shows a summary view with per-tag counts, and imports the entries into the
 * user's word store with the chosen stars, tags and notes. loadEntries runs parseExternalVocab,
 * which probes every VocabFormat parser on a fresh reader and keeps the best-scoring one. It then
 * re-reads the stream line by line and feeds addEntry, which records entries and counts labels
 * into the shared tagCounts map. UI work is posted to the main handler, where bindSummaryView
 * fills the inflated view and wires the import button. A click goes through initiateImport,
 * optionally asking for a grouping tag, to runImportTask, an AsyncTask that writes every entry
 * inside one word-store transaction.
 */
package app.export;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static com.lannora.dictroid.util.TextHelper.htmlToSpanned;
import static com.lannora.dictroid.util.TextHelper.isBlank;

import app.analytics.AnalyticsFacade;
import app.lookup.LookupItem;
import app.dict.entry.Entry;
import app.dict.entry.Meaning;
import app.stream.AbstractEntryStream;
import app.search.AnkiCollection;
import app.tags.EntryTag;
import app.tags.UserWordStore;
import app.tags.WordTag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ShareCompat;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.ui.AnnouncementHelper;
import com.lannora.dictroid.ui.TagPrompt;
import com.lannora.dictroid.ui.RequestPermissionActivity;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.SupportEmail;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.PermissionHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Entry stream backed by a vocab file; subclasses supply openStream, getSourceContent and
 * buildPermissionIntent. openStream must return a new Reader on every call, because each format
 * probe and the final parse each open their own reader.
 */
public abstract class VocabFileList extends AbstractEntryStream {

    private final static String TAG = "v";

    /**
     * Value returned by size(). It is updated only in notifyItemsChanged on the main thread, so it
     * can lag entries.size() until the posted notification runs.
     */
    private int count = 0;
    /**
     * Meaning sources that count toward meaningKey. HashSet accepts null, so an entry whose
     * primary meaning has no source is counted as well.
     */
    private static final Set<String> sourceTags = new HashSet<>();

    /**
     * Dedup index by lookup: the first ParseResult for a lookup wins and later ones are dropped in
     * addEntry, before any counting.
     */
    private final Map<LookupItem, ParseResult> entriesByKey = new HashMap<>();
    /**
     * Insertion-ordered list whose positions are used by getEntry and getItemId; addEntry adds to
     * it together with entriesByKey, so both hold the same results.
     */
    private final List<ParseResult> entries = new ArrayList<>();
    /**
     * Non-comment lines that the chosen line handler rejected.
     */
    private final List<String> unparsedLines = new ArrayList<>();
    /**
     * Sorted by compareKeys. The parse thread writes it while the main thread reads it, so writes
     * and snapshot copies lock on the map itself.
     */
    private final Map<Labeled, AtomicInteger> tagCounts;
    /**
     * Inflated lazily in createView; bindSummaryView does nothing until it is set.
     */
    private View view = null;
    /**
     * Set from the winning parser's callback once format detection passes. getEntry and
     * runImportTask dereference it, so they depend on a successful parse.
     */
    private AnkiCollection source;
    protected final Context context;
    private final Uri uri;
    /**
     * Fixed key counting entries whose primary meaning source is in sourceTags; its label comes
     * from a string resource.
     */
    private static final Labeled meaningKey = new AbstractLabeled(Labeled.LabelMode.MEANING) {
        @Override
        public String getLabel(Context context) {
            return context.getString(2131952167);
        }
    };
    /**
     * Fixed key counting entries without categories, plus the counts of tags folded away by
     * dropRareTags.
     */
    private static final Labeled taglessKey = new AbstractLabeled(Labeled.LabelMode.TAGLESS) {
        @Override
        public String getLabel(Context context) {
            return context.getString(2131952469);
        }
    };
    /**
     * Fixed key counting entries with a non-blank label; bindSummaryView reads it to size the
     * notes checkbox.
     */
    private static final Labeled notesKey = new AbstractLabeled(Labeled.LabelMode.NOTES) {
        @Override
        public String getLabel(Context context) {
            return context.getString(2131952271);
        }
    };

    static {
        // null is added on purpose as a member, so a missing source matches.
        Collections.addAll(sourceTags, null, "USR", "IMP");
    }

    /**
     * Renderers built on demand in getEntry and keyed by the ParseResult instance.
     */
    private final Map<ParseResult, Entry> itemCache = new HashMap<>();
    /**
     * One shared Runnable, so every notifyChangedLater call posts the same instance.
     */
    private final Runnable notifyRunnable = () -> refreshSummaryView();
    /**
     * Static, so it is shared by all instances. loadEntries launches the permission request only
     * when the previous parse did not already end with NEEDS_STORAGE_PERMISSION, so a repeated
     * load does not launch it again.
     */
    private static ParseStatus lastParseStatus;

    protected VocabFileList(Uri uri, AppContext appContext) {
        super(appContext);
        this.uri = uri;
        this.context = appContext.context;
        // The comparator calls compareKeys, which needs this instance's context, so the TreeMap is
        // built here rather than at field declaration.
        this.tagCounts = new TreeMap<>((o1, o2) -> compareKeys(o1, o2));
    }

    @Override
    public AnkiCollection getSubject() {
        return source;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    protected abstract Reader openStream() throws FileNotFoundException;

    protected abstract Object getSourceContent();

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds the tag ids for one item: the import tag id when it is positive, plus the id of each
     * category found in tagIdMap. Categories missing from the map are skipped, for example tags
     * whose names importEntries did not request. Example: prefix "Lesson" and tags {_starred,
     * food} look up "_starred" and "Lesson::food".
     */
    private static Set<Long> tagIdsFor(Set<TagItem> tags, long importedTagId, Map<String, Long> tagIdMap,
                                       String groupPrefix) {
        Set<Long> out = new HashSet<>();
        if (importedTagId > 0)
            out.add(importedTagId);
        if (tags != null)
            for (TagItem tag : tags) {
                String tagName = tag.tagName;
                // This prefix rule must match the one importEntries uses to build tagNames, or the
                // lookup misses.
                if (!isBlank(groupPrefix) && !tagName.equals("_starred"))
                    tagName = groupPrefix + "::" + tagName;
                Long id = tagIdMap.get(tagName);
                if (id == null)
                    continue;
                out.add(id);
            }
        return out;
    }

    private BufferedReader openReader() throws FileNotFoundException {
        // Wraps a new stream on each call; every caller closes it with try-with-resources.
        return new BufferedReader(openStream());
    }

    /**
     * Two TagItems are ordered by compareTags; any other pairing, including a TagItem against a
     * fixed key, is ordered by localized label, so the display order depends on the locale.
     */
    private int compareKeys(Labeled o1, Labeled o2) {
        if (o1 instanceof TagItem && o2 instanceof TagItem)
            return ((TagItem) o1).compareTags((TagItem) o2);
        return o1.getLabel(context).compareTo(o2.getLabel(context));
    }

    private void refreshSummaryView() {
        // A null status makes updateSummary take a snapshot copy and bindSummaryView treat the
        // parse as still running, so the import button is not wired yet.
        updateSummary(null);
    }

    /**
     * Runs on the main thread. The closed check is done under this object's lock, so observers are
     * not notified after the stream closes, and a notification failure is reported instead of
     * thrown.
     */
    private void notifyItemsChanged() {
        count = entries.size();
        synchronized (this) {
            if (closed.get())
                return;
            try {
                dataSetObservable.notifyChanged();
            } catch (Exception e) {
                String msg = "Unable to notify change because: " + e.getMessage();
                appContext.showMessage(msg);
                AnalyticsFacade.logCategoryException(AnalyticsFacade.LogCategory.APP, "entryStreamNotifyChanged", e);
            }
        }
    }

    /**
     * Counts labels into tagCounts during one parse; minCount is the smallest count that lets a
     * tag survive dropRareTags.
     */
    private class ItemCollector {
        int minCount = 2;

        private void addOne(Labeled key) {
            addCount(key, 1);
        }

        private void addCount(Labeled key, int amount) {
            // Creates or increments a counter under the map lock, since the main thread may be
            // copying the map at the same time.
            synchronized (tagCounts) {
                AtomicInteger counter = tagCounts.get(key);
                if (counter == null)
                    tagCounts.put(key, new AtomicInteger(amount));
                else
                    counter.addAndGet(amount);
            }
        }

        /**
         * Removes every TagItem whose count is below minCount and adds the removed counts to
         * taglessKey; fixed keys are left alone. Example: a=5, b=1, c=1 removes b and c and adds 2
         * to tagless.
         */
        void dropRareTags() {
            synchronized (tagCounts) {
                Iterator<Map.Entry<Labeled, AtomicInteger>> iter = tagCounts.entrySet().iterator();
                List<TagItem> tags = new ArrayList<>();
                int rareCount = 0;
                while (iter.hasNext()) {
                    Map.Entry<Labeled, AtomicInteger> entry = iter.next();
                    Labeled key = entry.getKey();
                    if (!(key instanceof TagItem))
                        continue;
                    int count = entry.getValue().get();
                    if (count < minCount) {
                        iter.remove();
                        rareCount += count;
                    } else {
                        tags.add((TagItem) key);
                    }
                }
                if (rareCount > 0)
                    addCount(taglessKey, rareCount);
                AtomicInteger taglessCount = tagCounts.get(taglessKey);
                // a single remaining tag with no tagless items carries no information
                if (tags.size() == 1 && taglessCount == null) {
                    TagItem tag = tags.get(0);
                    // Example: one tag "food" at 40 with no tagless key is removed, and tagless
                    // becomes 40. If any rare tag was dropped, the tagless key already exists, so
                    // this fold does not happen.
                    int count = tagCounts.remove(tag).get();
                    addCount(taglessKey, count);
                }
            }
        }
    }

    /**
     * Runs on the parse thread through the line handler's listener. Duplicate lookups return
     * before any counting, so every count reflects unique entries. An entry with several
     * categories adds one to each of them; an entry with no categories adds one to tagless.
     */
    private void addEntry(ItemCollector itemCollector, ParseResult result) {
        if (entriesByKey.containsKey(result.lookup))
            return;
        entriesByKey.put(result.lookup, result);
        entries.add(result);
        // Posts the change notification for each new entry, so observers and count catch up on the
        // main thread.
        AppUtils.getMainHandler().post(() -> notifyItemsChanged());
        Meaning primary = result.primary;
        if (primary != null) {
            String dictAbbrev = primary.getSource();
            if (sourceTags.contains(dictAbbrev))
                itemCollector.addOne(meaningKey);
        }
        if (!isBlank(result.label))
            itemCollector.addOne(notesKey);
        if (result.categories == null || result.categories.isEmpty())
            itemCollector.addOne(taglessKey);
        else
            for (TagItem tag : result.categories)
                itemCollector.addOne(tag);
    }

    /**
     * Runs on the main thread because it shows a toast. FileNotFoundException is only logged
     * locally; other errors go to analytics.
     */
    private void onParseFailure(Throwable e) {
        if (e instanceof FileNotFoundException)
            AppLog.errorWithException(TAG, "unable to parse external vocab", e);
        else
            AnalyticsFacade.logException("parseExternalVocab", e);
        Toaster.showToast(context, e.getMessage());
    }

    private void showParseStatus(ParseStatus parseStatus) {
        // A non-null status makes updateSummary bind the live map and lets bindSummaryView wire
        // the import button.
        updateSummary(parseStatus);
    }

    private void importTagged(Activity activity, Map<Labeled, AtomicInteger> displayTags,
                              boolean useStars, boolean useTags, boolean useNotes,
                              String groupingTag) {
        // Target of the tag prompt callback; the entered name becomes the group tag.
        runImportTask(activity, displayTags, useStars, useTags, useNotes, groupingTag);
    }

    /**
     * When grouping applies, asks the user. Yes opens the tag prompt and imports with the entered
     * name; No imports without a group. The dialog cannot be cancelled, so one of its two buttons
     * decides.
     */
    private void initiateImport(Activity activity, boolean useStars, boolean useTags, boolean useNotes,
                                Map<Labeled, AtomicInteger> displayTags, boolean groupedTags) {

        if (groupedTags) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(2131952052);
            builder.setIcon(AppEdition.getIconRes(activity));
            builder.setCancelable(false);
            builder.setMessage("Group tags under one 'grouping' tag?");
            builder.setPositiveButton(2131952623, (dialog, which) -> onGroupingPositive(activity, displayTags, useStars, useTags, useNotes, dialog, which));
            builder.setNegativeButton(2131952248, (dialog, which) -> onGroupingNegative(activity, displayTags, useStars, useTags, useNotes, dialog, which));
            builder.show();
        } else {
            runImportTask(activity, displayTags, useStars, useTags, useNotes, null);
        }
    }

    private void onGroupingPositive(Activity activity, Map<Labeled, AtomicInteger> displayTags, boolean useStars, boolean useTags, boolean useNotes, DialogInterface dialog, int which) {
        // The import runs only from the prompt's callback, so if the prompt is dismissed without a
        // tag, nothing is imported.
        TagPrompt.promptForTag(activity, groupTag -> importTagged(activity, displayTags, useStars, useTags, useNotes, groupTag), null);
    }

    private void onGroupingNegative(Activity activity, Map<Labeled, AtomicInteger> displayTags, boolean useStars, boolean useTags, boolean useNotes, DialogInterface dialog, int which) {
        runImportTask(activity, displayTags, useStars, useTags, useNotes, null);
    }

    /**
     * Counts each import outcome; the index of each entry in STAT_NAMES matches its position in
     * the counts array built in summarize.
     */
    private static class ImportStats {
        private static final String[] STAT_NAMES = new String[]{"new", "duplicates", "updated", "failed"};
        private int addedCount;
        private int duplicateCount;
        private int updatedCount;
        private int failedCount;

        /**
         * Joins the nonzero counts in a fixed order, for example added=3 and failed=1 give "3 new,
         * 1 failed". It returns null when every count is zero, so the caller substitutes a
         * resource message.
         */
        String summarize() {
            int[] counts = new int[]{addedCount, duplicateCount, updatedCount, failedCount};
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < counts.length; i++) {
                int count = counts[i];
                if (count <= 0)
                    continue;
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(count);
                sb.append(" ");
                String stat = STAT_NAMES[i];
                sb.append(stat);
            }
            if (isBlank(sb))
                return null;
            return sb.toString();
        }

        @Override
        public String toString() {
            String summary = summarize();
            return summary == null ? "no items" : summary;
        }
    }

    /**
     * Changes the message, then requests a cooperative cancel without interrupting. importEntries
     * checks isCancelled between items, and AsyncTask then calls onCancelled instead of
     * onPostExecute.
     */
    private static void cancelImport(ProgressDialog progressDialog, Activity activity, AtomicReference<AsyncTask<Void, Integer, Boolean>> atomicRef, View view) {
        progressDialog.setMessage(activity.getString(2131952437));
        atomicRef.get().cancel(false);
    }

    private void onImportClick(CheckBox tagCheck, boolean isGrouped, Map<Labeled, AtomicInteger> displayTags, CheckBox starCheck, CheckBox notesCheck, View v) {
        // Grouping is offered only when tags are imported and the summary judged the file to hold
        // real tag groups.
        boolean grouped = tagCheck.isChecked() && isGrouped;
        initiateImport((Activity) v.getContext(), starCheck.isChecked(), tagCheck.isChecked(), notesCheck.isChecked(), displayTags, grouped);
    }

    /**
     * Probe order matters: parseExternalVocab tries values() in declaration order and stops early
     * at the first weight of 0.5 or more.
     */
    private enum VocabFormat {
        HANPING {
            @Override
            protected CharacterVariantParser createParser() {
                return new HanziVocabParser();
            }
        }, COMMON {
            @Override
            protected CharacterVariantParser createParser() {
                return new SyllableColumnLoader();
            }
        }, DELIMITED_LINE {
            @Override
            protected CharacterVariantParser createParser() {
                return new ColumnDetectingLoader();
            }
        }, REGEX_LINE {
            @Override
            protected CharacterVariantParser createParser() {
                return new ChineseTextImporter();
            }
        }, MULTI_PER_LINE {
            @Override
            protected CharacterVariantParser createParser() {
                return new SimpleTextImporter();
            }
        };

        protected abstract CharacterVariantParser createParser();
    }

    /**
     * Two passes over the stream: a probe of each format on its own reader, then a full parse with
     * the winner. Example: weights 0.3, 0.45 and 0.4 pick 0.45; if the best weight is below 0.2,
     * or no parser gives settings, the result is UNKNOWN_FORMAT.
     */
    private ParseStatus parseExternalVocab() throws IOException {
        AppLog.info(TAG, "starting external vocab parse...");
        VocabFormat bestFormat = null;
        CharacterVariantParser.ParserSettings bestParser = null;
        // pick the format whose parser gives the highest score
        for (VocabFormat format : VocabFormat.values()) {
            try (BufferedReader reader = openReader()) {
                CharacterVariantParser parser = format.createParser();
                if (parser == null)
                    continue;
                CharacterVariantParser.ParserSettings parserSettings = parser.createParser(reader, appContext);
                if (parserSettings == null)
                    continue;
                // The strict greater-than keeps the earlier format on a tie.
                if (bestParser == null || parserSettings.getWeight() > bestParser.getWeight()) {
                    bestFormat = format;
                    bestParser = parserSettings;
                    if (bestParser.getWeight() >= 0.5f)
                        break;
                }
            }
        }
        if (bestParser == null || bestParser.getWeight() < 0.2f)
            return ParseStatus.UNKNOWN_FORMAT;
        // Set before the line loop, so renderers and the import can use it once entries appear.
        source = bestParser.getCallback();
        ParseStatus result = ParseStatus.SUCCESS;
        int lineNum = 0;
        AppLog.info(TAG, "format analyzed: " + bestFormat + " (score: " + bestParser.getWeight() + ")");
        ItemCollector ic = new ItemCollector();
        try (BufferedReader reader = openReader()) {
            String line;
            CharacterVariantParser.LineHandler handler = bestParser.setListener(vocabItem -> addEntry(ic, vocabItem));
            while ((line = reader.readLine()) != null) {
                // Closing the stream mid-parse returns UNKNOWN_ERROR and skips dropRareTags.
                if (isClosed()) {
                    AppLog.debug(TAG, "detected stream has closed (so aborting parse)");
                    return ParseStatus.UNKNOWN_ERROR;
                }
                if (isBlank(line))
                    continue;
                // Lines starting with // still go to the handler, but they neither count toward
                // the line limit nor land in unparsedLines when rejected.
                boolean ignore = line.startsWith("//");
                if (!ignore)
                    ++lineNum;
                if (lineNum > 5000) {
                    result = ParseStatus.TOO_MANY_ITEMS;
                    break;
                }
                if (!handler.parseLine(line)) {
                    if (!ignore)
                        unparsedLines.add(line);
                    continue;
                }
                // Posts a summary refresh for each accepted line.
                notifyChangedLater(entries.size());
            }
        }
        // NO_ITEMS takes priority over TOO_MANY_ITEMS when nothing was parsed.
        if (entries.isEmpty())
            return ParseStatus.NO_ITEMS;
        // Rare-tag folding runs only when the chosen parser reports no header, so with a header
        // every tag keeps its own count.
        if (!bestParser.isHeader())
            ic.dropRareTags();
        AppLog.info(TAG, "...finished parsing vocab file");
        return result;
    }

    private void notifyChangedLater(int count) {
        AppUtils.getMainHandler().post(notifyRunnable);
    }

    /**
     * Each status carries a message resource id. SUCCESS holds 0, which is never looked up because
     * bindSummaryView skips the message for SUCCESS.
     */
    private enum ParseStatus {
        SUCCESS(0),
        NEEDS_STORAGE_PERMISSION(2131952293),
        TOO_MANY_ITEMS(2131952495),
        NO_ITEMS(2131952257),
        UNKNOWN_FORMAT(2131952561),
        UNKNOWN_ERROR(2131952539);

        final int messageResId;

        ParseStatus(int messageResId) {
            this.messageResId = messageResId;
        }
    }

    /**
     * The tagCounts parameter shadows the field and holds the map bound in the summary.
     */
    private void runImportTask(Activity activity, Map<Labeled, AtomicInteger> tagCounts, boolean useStars, boolean useTags, boolean useNotes, String importGroupTag) {
        AtomicReference<AsyncTask<Void, Integer, Boolean>> atomicRef = new AtomicReference<>();
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(2131952063));
        // The null listener only creates the button, and getButton returns it only after show().
        // Setting a View listener on it afterwards also replaces the dialog's default click
        // handling, so a tap does not close the dialog.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(2131952433), (DialogInterface.OnClickListener) null);
        progressDialog.show();
        progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> cancelImport(progressDialog, activity, atomicRef, v));
        // Relies on source, which is set only after a successful format detection.
        UserWordStore wordStore = this.source.getNotes();
        AsyncTask<Void, Integer, Boolean> asyncTask = new AsyncTask<Void, Integer, Boolean>() {
            private Throwable error;
            private final ImportStats stats = new ImportStats();
            private EntryTag importTag = null;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    AppLog.info(VocabFileList.TAG, "starting user vocab import...");
                    return importEntries(useStars, useTags, useNotes);
                } catch (Throwable t) {
                    error = t;
                    return null;
                }
            }

            // Runs the whole import inside one transaction. With no import tag, it ends the
            // transaction without marking it successful and returns FALSE.
            private Boolean importEntries(boolean useStars, boolean useTags, boolean useNotes) {
                wordStore.beginTransaction();
                Pair<WordTag, Long> tagInfo = wordStore.getImportedTag();
                if (tagInfo == null) {
                    AppLog.warning(VocabFileList.TAG, "unable to get ID for imported user tag");
                    wordStore.endTransaction();
                    return Boolean.FALSE;
                }
                importTag = tagInfo.first;
                long importTagId = tagInfo.second;
                boolean allPassed = false;
                try {
                    Set<String> tagNames = new HashSet<>();
                    // Only TagItems become tag names: _starred when stars are chosen, others when
                    // tags are chosen, with the group prefix applied. Fixed keys such as notes and
                    // tagless are skipped.
                    if (useStars || useTags)
                        for (Map.Entry<Labeled, AtomicInteger> entry : tagCounts.entrySet()) {
                            Labeled label = entry.getKey();
                            if (label instanceof TagItem) {
                                String tagName = ((TagItem) label).tagName;
                                if (tagName.equals("_starred")) {
                                    if (!useStars)
                                        continue;
                                } else {
                                    if (!useTags)
                                        continue;
                                    if (!isBlank(importGroupTag))
                                        tagName = importGroupTag + "::" + tagName;
                                }
                                tagNames.add(tagName);
                            }
                        }
                    Map<String, Long> tagIdMap = wordStore.getTagIdMap(tagNames);
                    Set<LookupItem> importedItems = new HashSet<>();
                    // Same size as entries, since addEntry fills both maps together.
                    progressDialog.setMax(entriesByKey.size());
                    int processedCount = 0;
                    // baseDate is decremented before each use, so items at time T get T-1, T-2,
                    // T-3 in file order, and earlier lines carry later timestamps.
                    long baseDate = System.currentTimeMillis();
                    long notTaggedId = -1;
                    for (ParseResult item : entries) {
                        if (isCancelled())
                            break;
                        ++processedCount;
                        publishProgress(processedCount);
                        Set<TagItem> categories = item.categories;
                        LookupItem lookup = item.lookup;
                        // Set.add returns false for a lookup already handled in this run; that
                        // decides whether an UPDATED result counts as updated or as a duplicate.
                        boolean firstImport = importedItems.add(lookup);
                        Meaning entry = item.primary;
                        String notes = useNotes ? item.label : null;
                        Set<Long> tagIds = tagIdsFor(item.categories, importTagId, tagIdMap, importGroupTag);
                        // With a group tag, an item left with no tag, or with only the import tag,
                        // gets "<group>::non-tagged". Example: group "Lesson", no categories,
                        // import tag id 7 gives {7}, then the non-tagged id is added. The id is
                        // fetched once and fetched again later only while it is still negative.
                        if (!isBlank(importGroupTag) && (tagIds.isEmpty() || importTagId > 0 && tagIds.size() == 1 && tagIds.contains(importTagId))) {
                            if (notTaggedId < 0) {
                                String name = importGroupTag + "::" + "non-tagged";
                                Map<String, Long> map = wordStore.getTagIdMap(Collections.singleton(name));
                                if (!map.isEmpty()) {
                                    notTaggedId = map.values().iterator().next();
                                    AppLog.info(VocabFileList.TAG, "created non-tagged tag");
                                }
                            }
                            if (notTaggedId > 0)
                                tagIds.add(notTaggedId);
                        }
                        // each item gets a timestamp one ms earlier than the previous one
                        UserWordStore.TaggingResult result = wordStore.addTagsToItem(lookup, entry, notes, tagIds, --baseDate);
                        // Results other than these three cases are not counted.
                        switch (result) {
                            case ADDED:
                                ++stats.addedCount;
                                break;
                            case UPDATED:
                                if (firstImport)
                                    ++stats.updatedCount;
                                else
                                    ++stats.duplicateCount;
                                break;
                            case FAILED:
                                ++stats.failedCount;
                                break;
                        }
                    }
                    // This is also reached after a cancelled break, so the items processed before
                    // the cancel are committed.
                    allPassed = true;
                    wordStore.setTransactionSuccessful();
                } finally {
                    // Runs on every path after the import tag was obtained, including exceptions,
                    // which then propagate to doInBackground.
                    wordStore.endTransaction();
                }
                return allPassed;
            }

            // Shared by the success and cancel paths. Observers are notified only if something
            // changed; the toast is used when no snackbar was shown. In a SearchActivity it shows
            // the import tag, or refreshes the list if there is none, and then shows the group.
            private void showImportResult() {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                boolean changed = stats.addedCount > 0 || stats.duplicateCount > 0 || stats.updatedCount > 0;
                if (changed)
                    wordStore.notifyObservers();
                String popupText = stats.summarize();
                if (popupText == null)
                    popupText = activity.getString(2131952276);
                if (AnnouncementHelper.showSnackbarInActivity(R.id.searchLayout, popupText, -2, activity) == null)
                    Toaster.showToast(activity, popupText);
                if (changed && activity instanceof SearchActivity) {
                    SearchActivity searchActivity = (SearchActivity) activity;
                    if (importTag == null)
                        searchActivity.refreshList(true, true);
                    else
                        searchActivity.showTag(importTag);
                    if (!isBlank(importGroupTag))
                        searchActivity.showTagGroup(importGroupTag);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A FALSE result, such as a missing import tag, also takes the failure branch; the
                // toast appears only when a throwable was caught.
                if (error == null && result == Boolean.TRUE) {
                    AppLog.info(VocabFileList.TAG, "...finished user vocab import (" + stats + ")");
                    showImportResult();
                } else {
                    if (error instanceof FileNotFoundException)
                        AppLog.errorWithException(VocabFileList.TAG, "unable to import", error);
                    else
                        AnalyticsFacade.logException("importVocab", error);
                    AnnouncementHelper.showSnackbarText(R.id.searchLayout, 2131952536, 0, activity);
                    if (error != null)
                        Toaster.showToast(activity, error.getMessage());
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // AsyncTask delivers this on the main thread, so setting the dialog progress here
                // is allowed.
                int progress = values[0];
                if (progressDialog != null)
                    progressDialog.setProgress(progress);
            }

            @Override
            protected void onCancelled() {
                showImportResult();
            }
        };
        // Set on the main thread before any click can be handled there, so cancelImport always
        // finds the task.
        atomicRef.set(asyncTask);
        asyncTask.execute();
    }

    /**
     * While parsing (null status), it copies the map under its lock because the parse thread may
     * still be writing. With a final status, parsing is over, so the live map is bound and then
     * kept by the import click listener.
     */
    private void updateSummary(ParseStatus parseStatus) {
        Map<Labeled, AtomicInteger> counts;
        if (parseStatus == null)
            synchronized (tagCounts) {
                counts = new LinkedHashMap<>(tagCounts);
            }
        else
            counts = tagCounts;
        bindSummaryView(counts, parseStatus);
    }

    private void bindSummaryView(Map<Labeled, AtomicInteger> tagCounts, ParseStatus parseStatus) {
        // Called with a null map from createView, before any parse data exists.
        if (view == null)
            return;
        CharSequence message = null;
        if (parseStatus != null && parseStatus != ParseStatus.SUCCESS)
            message = view.getContext().getText(parseStatus.messageResId);
        CharSequence text;
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        CheckBox starCheck = (CheckBox) view.findViewById(R.id.attributeStar);
        CheckBox tagCheck = (CheckBox) view.findViewById(R.id.attributeTag);
        CheckBox notesCheck = (CheckBox) view.findViewById(R.id.attributeNotes);
        Button importButton = (Button) view.findViewById(R.id.importButton);
        // Counts and checkboxes are shown while parsing or whenever entries exist; otherwise only
        // a message is shown.
        if (parseStatus == null || !entriesByKey.isEmpty()) {
            String countText = view.getContext().getString(2131952060, entriesByKey.size());
            // Inline images are capped at 1.15 times the text size, for example 40px text allows
            // 46px.
            int imageMax = (int) (textView.getTextSize() * 1.15);
            int textColor = textView.getCurrentTextColor();
            Spanned spanned = htmlToSpanned(countText, new AppUtils.HtmlImageGetter(-1, imageMax, textColor, view.getContext()), null);
            CharSequence finalCS;
            if (isBlank(message)) {
                finalCS = spanned;
            } else {
                SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
                int start = builder.length();
                // A non-success status with entries, such as TOO_MANY_ITEMS, is appended as a bold
                // warning.
                builder.append("\n\nWARNING: ").append(message);
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), 0);
                finalCS = builder;
            }
            text = finalCS;
            int starCount = 0;
            int tagCount = 0;
            int taggedCount = 0;
            int notesCount = 0;
            // starCount sums the _starred counts, tagCount counts the other tags, and taggedCount
            // sums their counts, so an entry with two tags adds 2.
            if (tagCounts != null) {
                for (Map.Entry<Labeled, AtomicInteger> entry : tagCounts.entrySet()) {
                    Labeled key = entry.getKey();
                    if (!(key instanceof TagItem))
                        continue;
                    TagItem tag = (TagItem) key;
                    int count = entry.getValue().get();
                    if ("_starred".equals(tag.tagName))
                        starCount += count;
                    else {
                        ++tagCount;
                        taggedCount += count;
                    }
                }
                AtomicInteger countObj = tagCounts.get(notesKey);
                notesCount = countObj == null ? 0 : countObj.get();
            }
            if (starCount <= 0) {
                starCheck.setVisibility(View.GONE);
            } else {
                starCheck.setVisibility(View.VISIBLE);
                starCheck.setText(context.getString(2131951698, starCount));
                // A checkbox is pre-checked exactly when it is enabled.
                starCheck.setChecked(starCheck.isEnabled());
            }
            // While parsing, the tag checkbox stays hidden when there is at most one tag or every
            // tag has count 1. For example, counts 1,1,1 give tagCount 3 and taggedCount 3; the
            // final bind shows whatever dropRareTags left.
            if (parseStatus == null && (tagCount <= 1 || taggedCount == tagCount)) {
                tagCount = 0;
                taggedCount = 0;
            }
            if (tagCount <= 0) {
                tagCheck.setVisibility(View.GONE);
            } else {
                tagCheck.setVisibility(View.VISIBLE);
                tagCheck.setText(context.getString(2131951699, taggedCount, tagCount));
                tagCheck.setChecked(tagCheck.isEnabled());
            }
            if (notesCount <= 0) {
                notesCheck.setVisibility(View.GONE);
            } else {
                notesCheck.setVisibility(View.VISIBLE);
                notesCheck.setText(context.getString(2131951697, notesCount));
                notesCheck.setChecked(notesCheck.isEnabled());
            }
            if (parseStatus != null && tagCounts != null) {
                // Grouped means more than one tag, or a single tag that does not cover every
                // entry, for example one tag on 30 of 50 entries.
                boolean isGrouped = tagCount > 1 || tagCount == 1 && taggedCount < entriesByKey.size();
                importButton.setEnabled(true);
                importButton.setOnClickListener(v -> onImportClick(tagCheck, isGrouped, tagCounts, starCheck, notesCheck, v));
            }
        } else {
            // With a final status and no entries, the status message is shown, or the no-items
            // text if it is blank, and every control is hidden.
            text = isBlank(message) ? context.getText(2131952257) : message;
            starCheck.setVisibility(View.GONE);
            tagCheck.setVisibility(View.GONE);
            notesCheck.setVisibility(View.GONE);
            importButton.setVisibility(View.GONE);
        }
        // Adds a tappable support-email link. A Uri source is attached as a stream; any other
        // content is put into the body text.
        if (parseStatus == ParseStatus.UNKNOWN_FORMAT || parseStatus == ParseStatus.UNKNOWN_ERROR) {
            SpannableStringBuilder contactClause = new SpannableStringBuilder(text);
            contactClause.append("\n\nPlease ");
            int contactStart = contactClause.length();
            contactClause.append("email us");
            contactClause.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ShareCompat.IntentBuilder emailBuilder = SupportEmail.createEmailBuilder(view.getContext(), "Reporting vocab format issue", "Please enter more information here about what you would like to import");
                    Object content = getSourceContent();
                    if (content instanceof Uri)
                        emailBuilder.setStream((Uri) content);
                    else {
                        String body = "=== VOCAB CONTENT BELOW ===\n" + content;
                        emailBuilder.setText(body);
                    }
                    AppUtils.startActivitySafely(emailBuilder.createChooserIntent(), view.getContext());
                }
            }, contactStart, contactClause.length(), 0);
            contactClause.append(" to report an unsupported vocab format");
            final MovementMethod movementMethod = textView.getMovementMethod();
            // ClickableSpan reacts to taps only with LinkMovementMethod, so it is installed unless
            // already present or links are disabled.
            if (!(movementMethod instanceof LinkMovementMethod) && textView.getLinksClickable())
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            text = contactClause;
        }
        textView.setText(text);
    }

    public View createView(ViewGroup parent, LayoutInflater inflater) {
        // Inflates once and reuses the view. The first bind has a null map, so every checkbox is
        // hidden and the import button is not wired.
        if (view == null) {
            view = inflater.inflate(2131558550, parent, false);
            bindSummaryView(null, null);
        }
        return view;
    }

    protected abstract Intent buildPermissionIntent();

    @Override
    protected boolean loadEntries() {
        if (isDone())
            return false;
        ParseStatus parseStatus = null;
        try {
            parseStatus = parseExternalVocab();
        } catch (Throwable e) {
            // Takes the permission route only for a FileNotFoundException whose message mentions
            // permission while storage read access is missing.
            if (e instanceof FileNotFoundException
                    && e.getMessage() != null
                    && e.getMessage().toLowerCase(Locale.US).contains("permission")
                    && !PermissionHelper.hasPermission(READ_EXTERNAL_STORAGE, context)) {
                if (lastParseStatus != ParseStatus.NEEDS_STORAGE_PERMISSION)
                    AppUtils.startActivitySafely(RequestPermissionActivity.createRequestIntent(buildPermissionIntent(), new String[]{READ_EXTERNAL_STORAGE}, context), context);
                parseStatus = ParseStatus.NEEDS_STORAGE_PERMISSION;
                // The finally block still runs after this return, so it records and posts
                // NEEDS_STORAGE_PERMISSION.
                return true;
            }
            parseStatus = ParseStatus.UNKNOWN_ERROR;
            // Any other failure becomes UNKNOWN_ERROR, and the throwable is reported on the main
            // thread.
            AppUtils.getMainHandler().post(() -> onParseFailure(e));
        } finally {
            // Runs on every path, so the status shown always matches the one stored for the next
            // load.
            lastParseStatus = parseStatus;
            ParseStatus result = parseStatus;
            AppUtils.getMainHandler().post(() -> showParseStatus(result));
        }
        return true;
    }

    @Override
    public Entry getEntry(int position) {
        ParseResult result = entries.get(position);
        Entry renderer = itemCache.get(result);
        if (renderer == null) {
            renderer = result.createRenderer(source);
            itemCache.put(result, renderer);
        }
        return renderer;
    }

    @Override
    public boolean isRandomAccess() {
        return false;
    }

    @Override
    public int size() {
        return count;
    }
}
