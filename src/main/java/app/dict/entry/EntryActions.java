/*
 * Performs user actions on one entry: reporting problems, sharing, starring, notes and tags,
 * flashcard creation and moving to neighbouring entries. The constructor takes the entry's source
 * collection and that collection's tracker, and most actions go through those two. Actions that
 * need a dictionary resolve one from the entry by unwrapping a tagged entry and then taking the
 * first item of an entry list. Reports first try the CC-CEDICT editor for CC-CEDICT entries and
 * otherwise fall back to a support e-mail, with a toast when neither can start. Subclasses supply
 * the decomposition, character tree and info screens.
 */
package app.dict.entry;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;

import app.analytics.AnalyticsFacade;
import app.core.ChinesePrefs;
import app.dict.DictSession;
import app.dict.words.CharInfo;
import app.dict.words.Word;
import app.dict.words.WordOps;
import app.dict.words.ZhMatcher;
import app.phonetic.PhoneticUtils;
import app.plugin.PluginManifest;
import app.search.AnkiCollection;
import app.stroke.StrokeIndex;
import app.tags.TagManager;
import app.tags.UserWordStore;

import com.lannora.dictroid.R;
import com.lannora.dictroid.ui.TagDialogHelper;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SupportEmail;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import app.lookup.LookupItem;


import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class EntryActions {

    private static final String TAG = "k";

    private final TagManager userStore;
    private final Entry entry;
    private final AnkiCollection dictCache;

    /**
     * The entry and its source must be non-null, since both are dereferenced here.
     */
    public EntryActions(Entry entry) {
        this.entry = entry;
        this.dictCache = entry.getSource();
        this.userStore = dictCache.getAppContext().getTracker();
    }

    private DictionaryEntry getDictionaryEntry() {
        return findDictionaryEntry(entry);
    }

    @Nullable
    private static DictionaryEntry findDictionaryEntry(Entry entry) {
        // Unwrapping happens in this order, so a tagged list resolves to the list's first item,
        // and an empty list gives null.
        if (entry instanceof TaggedEntry) {
            entry = ((TaggedEntry) entry).getDelegate();
        }
        if (entry instanceof EntryList) {
            List entryList = ((EntryList) entry).getItems();
            if (entryList.isEmpty()) {
                return null;
            }
            entry = (Entry) entryList.get(0);
        }
        // Anything that is not a dictionary entry after unwrapping yields null, which callers
        // treat as having no dictionary.
        if (!(entry instanceof DictionaryEntry)) {
            return null;
        }

        return (DictionaryEntry) entry;
    }


    private LookupItem getWordKey() {
        return entry.getWordKey();
    }

    /**
     * Whether the entry comes from CC-CEDICT, judged by its class name
     */
    private boolean isCcCedict(DictionaryEntry dictEntry) {
        if (dictEntry == null) {
            return false;
        }
        // Detection uses the class name alone: any class whose lowercased name contains
        // "cccedict", such as one ending in CcCedictEntry, counts.
        String className = dictEntry.getClass().getName();
        if (!className.toLowerCase(Locale.US).contains("cccedict")) {
            return false;
        }
        return true;
    }

    /**
     * Opens the CC-CEDICT editor prefilled with the given entry
     */
    private static boolean reportToCcCedict(ListItem dictEntry, Activity callingActivity) {
        Word word = dictEntry.getWordKey();
        String pinyinPlain = word == null ? null : PhoneticUtils.toPlainText(word
                .getPhonetic());
        if (!TextHelper.isBlank(pinyinPlain)) {
            pinyinPlain = pinyinPlain.trim();
        }
        // Builds one line in CEDICT layout: traditional, simplified and bracketed plain pinyin,
        // then the meaning between slashes. The meaning's toString adds " <SOURCE>" when it has a
        // source, and the whole line is URL-encoded into the editor's query.
        String simplified = word.getTraditional() + " " + word.getSimplified() + " [" +
                pinyinPlain + "]";
        Meaning meaning = dictEntry.getMeaning();
        String payload = simplified + "/" + meaning + "/";
        String uri =
                "https://cc-cedict.org/editor/editor.php?insertsimpleentry_old_cedict=" + Uri.encode
                        (payload) + "&handler=InsertSimpleEntry";
        return AppUtils.openUri(Uri.parse(uri), callingActivity);
    }

    private boolean reportCedictEntry(DictionaryEntry dictEntry, Activity callingActivity) {
        if (!isCcCedict(dictEntry)) {
            return false;
        }
        // A CC-CEDICT class that is not a ListItem cannot be reported this way, so it is logged
        // and the caller falls back to e-mail.
        if (!(dictEntry instanceof ListItem)) {
            AnalyticsFacade.logLegacyErrorWithParams("unexpectedDictEntryClass", String.valueOf
                    (dictEntry));
            return false;
        }
        return reportToCcCedict((ListItem) dictEntry, callingActivity);
    }

    /**
     * Reports a possibly problematic entry by e-mail
     */
    private boolean reportProblem(LookupItem wordKey, Activity callingActivity) {
        AppEdition brand = AppEdition.fromContext(callingActivity);
        // Without a known app edition there is no name or version for the body, so nothing is sent
        // and the caller shows a toast.
        if (brand == null) {
            return false;
        }
        // Word keys are romanized in the base script of the user's Hanzi setting; other keys use
        // their toString.
        String words = wordKey instanceof Word ? WordOps.romanize((Word) wordKey,
                ChinesePrefs.getInstance(callingActivity).getHanziType().toBaseScript()) :
                wordKey.toString();

        StringBuilder meaningBuilder = new StringBuilder(String.valueOf(entry.getDisplayText
                (false, true, null)));
        Pair<CharSequence, Boolean> pairInfo = entry.getPairInfo();
        // The second display text is appended in lowercase, and it is dropped when it contains
        // either of the two phrases checked here.
        if (pairInfo != null && !TextHelper.isBlank(pairInfo.first)) {
            String meaning = pairInfo.first.toString().toLowerCase(Locale.US);
            if (meaning.contains("wenlin's abc") || meaning.contains("pro version")) {
                meaning = null;
            }
            if (meaning != null) {
                meaningBuilder.append("\n").append(meaning);
            }
        }
        String body = meaningBuilder.toString();

        body += "\n\nApp: " + callingActivity.getString(brand.nameResId) + " " + brand.getVersion
                (callingActivity.getPackageManager());

        // Dictionary plugin name and version are added only when a dictionary entry can be
        // resolved from the entry.
        DictionaryEntry dictEntry = getDictionaryEntry();
        if (dictEntry != null) {
            DictSession dictionary = dictEntry.getDictionary();
            PluginManifest manifest = dictionary.getInfo().getPluginInfo();
            body += "\nDict: " + manifest.getName() + " " + manifest.getVersionName();
        }

        // Cantonese entries get a pointer to a separate forum; every other language gets the
        // CC-CEDICT add-entry link.
        if (dictCache.getLanguage() == Language.YUE) {
            body += "\n\nNote: please consider reporting here: https://www.cantonese.sheik.co.uk/phorum/list.php?14";
        } else {
            String cedictUrl = "https://cc-cedict.org/editor/editor.php?handler=InsertSimpleEntry";
            body += "\n\nNote: if you would like to add a new entry, please consider adding here: " + cedictUrl;
        }

        brand.getBrand();
        return SupportEmail.sendEmailDirect("Problem with entry: " + words, body,
                callingActivity);
    }

    private boolean tryReport(Activity callingActivity) {
        if (entry == null) {
            return false;
        }
        LookupItem wordKey = entry.getWordKey();
        if (wordKey == null) {
            return false;
        }
        DictionaryEntry dictEntry = getDictionaryEntry();
        // The lookup is logged before any report, with the dictionary entry URI and plugin version
        // when a dictionary entry exists.
        String details = dictEntry == null ? null : dictEntry.getUri() + " (" + dictEntry
                .getDictionary().getInfo().getPluginInfo().getVersionName() + ")";
        AnalyticsFacade.logWordLookup("ie:", wordKey, details, callingActivity);

        // The CC-CEDICT editor is tried first; any false from it, including for non-CEDICT
        // entries, falls through to the e-mail report.
        if (dictEntry != null && reportCedictEntry(dictEntry, callingActivity)) {
            return true;
        }
        return reportProblem(wordKey, callingActivity);
    }

    public List getRelatedEntries() {
        return dictCache.findRelated(entry);
    }

    public Map getCustomTags() {
        return TagDialogHelper.getTagStates(getWordKey(), userStore);
    }

    public Entry getEntry() {
        return entry;
    }

    public String getNote () {
        UserWordStore store = dictCache.getUserWordStore();
        // With no user word store there are no notes, and the result is null rather than an empty
        // string.
        if (store == null) {
            return null;
        }

        return store.readNotes(getWordKey());
    }

    public String getHeadword() {
        // The collection formats the headword text, not the entry.
        return dictCache.getDisplayText(getWordKey());
    }

    public boolean hasDictEntry() {
        DictionaryEntry dictionaryEntry = getDictionaryEntry();
        return dictionaryEntry != null;
    }

    public boolean isStarred() {
        // Star state comes from the tracker, not from the entry's own isStarred.
        return userStore.isStarred(getWordKey());
    }

    /**
     * Cycle to the next {@link DictionaryEntry}
     *
     * @return the entry or <b>null</b>
     */
    @Nullable
    protected Entry getNextEntry() {
        DictionaryEntry dictEntry = getDictionaryEntry();
        if (dictEntry == null) {
            return null;
        }
        DictionaryEntry entry = dictEntry.next();
        // When next gives no entry, the session is asked with id -1 and the forward flag so that
        // cycling can continue past the end.
        if (entry == null) {
            entry = dictEntry.getDictionary().getEntryWithFlag(-1L, false);
        }
        return entry;
    }

    /**
     * Cycle to the previous {@link DictionaryEntry}
     *
     * @return the entry or <b>null</b>
     */
    protected Entry getPreviousEntry() {
        DictionaryEntry dictEntry = getDictionaryEntry();
        if (dictEntry == null) {
            return null;
        }
        DictionaryEntry entry = dictEntry.previous();
        if (entry == null) {
            // Same fallback as getNextEntry, but with the backward flag.
            entry = dictEntry.getDictionary().getEntryWithFlag(-1L, true);
        }
        return entry;
    }

    public boolean reportEntryProblem(Activity callingActivity) {
        boolean result = tryReport(callingActivity);
        // Every failure path of tryReport, including a missing edition or word key, ends in the
        // same reportNoEmail toast.
        if (!result) {
            Toaster.showResToast(callingActivity, R.string.reportNoEmail);
        }
        return result;
    }

    public boolean reportStrokeOrderProblem(Activity callingActivity) {
        ChinesePrefs prefs = ChinesePrefs.getInstance(callingActivity);
        ChinesePrefs.HanziType hanziType = prefs.getHanziType();
        String problemCharName = null;
        LookupItem wordKey = entry.getWord();
        if (wordKey instanceof Word) {
            Word word = (Word) wordKey;
            // Stroke data is looked up only for the first annotated variant of the word; a null
            // CharInfo skips to naming the problem by romanization or display text.
            CharInfo charInfo = WordOps.asCodePointSyllable(WordOps.firstAnnotated(word).getVariant());
            if (charInfo != null) {
                StrokeIndex strokeIndex = StrokeIndex.getInstance(callingActivity);
                // A missing stroke index gets its own error toast instead of an e-mail.
                if (strokeIndex == null) {
                    Toaster.showResToast(callingActivity, R.string
                            .strokeOrderIndexErrorMessage);
                    return false;
                }
                StringBuilder builder = new StringBuilder();
                // The simplified form is added under any setting except TRAD, and only when the
                // index has strokes for it; under SIMP it is the only form tried.
                if (hanziType != ChinesePrefs.HanziType.TRAD) {
                    int codePoint = charInfo.getSimplifiedCodePoint();
                    if (strokeIndex.getAvailability(codePoint) == StrokeIndex.StrokeAvailability
                            .AVAILABLE) {
                        builder.appendCodePoint(codePoint);
                    }
                }
                if (hanziType != ChinesePrefs.HanziType.SIMP) {
                    final int codePoint = charInfo.getTraditionalCodePoint();
                    // Any setting other than SIMP adds the traditional form when nothing was added
                    // yet or when hasDistinctForms holds, again only if stroke data is available; a
                    // setting that is neither TRAD nor SIMP can add both.
                    if (builder.length() == 0 || WordOps.hasDistinctForms(charInfo)) {
                        if (strokeIndex.getAvailability(codePoint) == StrokeIndex.StrokeAvailability
                                .AVAILABLE) {
                            builder.appendCodePoint(codePoint);
                        }
                    }
                }

                // When neither form has stroke data, the report ends with a toast and no e-mail.
                if (builder.length() == 0) {
                    Toaster.showResToast(callingActivity, R.string.reportNoEmail);
                    return false;
                }
                problemCharName = builder.toString();
            }
        }
        // Non-Word keys, or a Word without char info, are named by romanizing a ZhMatcher in the
        // current Hanzi type, or else by the full display text.
        if (problemCharName == null) {
            if (wordKey instanceof ZhMatcher) {
                ZhMatcher word = (ZhMatcher) wordKey;
                problemCharName = WordOps.romanize(word, hanziType);
            } else {
                problemCharName = String.valueOf(entry.getDisplayText(false, false, null));
            }
        }
        AppEdition brand = AppEdition.fromContext(callingActivity);
        String body = null;
        // The body stays null when the edition is unknown, but the e-mail is still attempted.
        if (brand != null) {
            body = "App: " + callingActivity.getString(brand.nameResId) + " " + brand
                    .getVersion(callingActivity.getPackageManager());
            brand.getBrand();
        }
        return SupportEmail.sendEmailDirect("Problem with Stroke Order: " + problemCharName,
                body, callingActivity);
    }


    /**
     * Shows the components that the entry's character is made of.
     */
    public abstract void viewDecomposition(Activity callingActivity);

    /**
     * Shows the characters that contain the entry's character.
     */
    public abstract void viewCharTree(Activity callingActivity);

    /**
     * Shows where the entry comes from, such as its dictionary and version.
     */
    public abstract void showInfo(Activity callingActivity);

    public void share(Activity callingActivity) {
        // The full, untruncated display text is shared, and the subject comes from the
        // collection's tag provider.
        CharSequence entryText = entry.getDisplayText(false, false, null);
        String extraText = entryText != null ? String.valueOf(entryText) : null;
        String subject = dictCache.getTagProvider().formatTag(entry);
        Intent shareIntent = ShareCompat.IntentBuilder.from(callingActivity)
                .setType("text/plain")
                .setText(extraText)
                .setSubject(subject)
                .getIntent();
        // ACTION_SEND is set explicitly before the intent is wrapped in a chooser titled with
        // sendOptionsLabel.
        shareIntent.setAction(Intent.ACTION_SEND);
        Intent intent = Intent.createChooser(shareIntent, callingActivity.getString(R.string
                .sendOptionsLabel));
        AppUtils.startActivitySafely(intent, callingActivity);
    }

    @Override
    public String toString() {
        return entry.toString();
    }

    public long getStarId() {
        // Calling this stars the word with its current meaning and returns the tracker's id, so it
        // is not a pure getter.
        return userStore.starItem(getWordKey(), entry.getMeaning());
    }

    public void startCreateFlashcard(final Activity callingActivity) {
        // The front is the truncated display text and the back is the first element of the pair
        // info.
        String front = String.valueOf(entry.getDisplayText(false, true, null));
        String back = String.valueOf(entry.getPairInfo().first);
        Language sourceCode = dictCache.getLanguage();
        // Only an entry that is itself a DictionaryEntry supplies the target language; tagged or
        // list entries are not unwrapped here.
        Language targetLangCode = entry instanceof DictionaryEntry ? ((DictionaryEntry) entry)
                .getDictionary().getInfo().getTargetLang() : null;
        if (targetLangCode == null) {
            AnalyticsFacade.ReportBuilder reportBuilder = AnalyticsFacade.errorBuilderForCategory
                    (AnalyticsFacade.LogCategory.DICT,
                            "startCreateFlashcardActivity targetLangCodeMissing", null);
            if (entry instanceof DictionaryEntry) {
                reportBuilder.putUri("dictUri", ((DictionaryEntry) entry).getDictionary().getInfo().getUri
                        ());
            } else {
                reportBuilder.putUri("entryUri", entry.getUri());
            }
            reportBuilder.report();
            // After the report, English is used, unless the source is also English; for example,
            // an EN-source collection gets the app's default language instead.
            targetLangCode = Language.EN;
            if (targetLangCode == sourceCode) {
                targetLangCode = dictCache.getAppContext().getDefaultLang();
            }
        }
        final Intent intent = AppUtils.createFlashcardIntent(front, sourceCode, back,
                targetLangCode);
        AppUtils.startActivitySafely(intent, callingActivity);
    }

    public boolean unstar() {
        long itemId;
        LookupItem wordKey = getWordKey();
        itemId = userStore.unstarItem(wordKey);
        // A negative id from the tracker counts as a failed unstar, so it is logged and false is
        // returned.
        if (itemId < 0L) {
            FileLog.warning(TAG, "just been unstarred but itemId not set: " + itemId);
            return false;
        }
        return true;
    }
}
