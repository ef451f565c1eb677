/*
 * Removes one card type from the user's Anki notes in two phases. First, findEmptyCards scans
 * every source's notes on a separate AsyncTask. For each template whose enabler field exists in
 * the note type, it collects the notes where that field is filled, keyed by a pair of template and
 * field index. When the scan ends, showConfirmDialog offers the templates with their note counts,
 * and picking one runs this task. The task blanks that enabler field in each collected note, asks
 * the note type to delete empty cards, and reports the count through onResult.
 */
package anki.hanping;

import com.lannora.dictroid.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.analytics.AnalyticsFacade;
import app.notetype.NoteTypeInfo;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Toaster;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

abstract class DeleteEmptyCardsTask extends DialogTask {
    private static final String TAG = AnkiExportTask.class.getSimpleName();
    /**
     * Stays -1 until deleteEmptyCards starts, so onResult receives -1 if the deletion never ran.
     */
    private int processed = -1;
    /**
     * Summed over all sources during the scan; a total of zero or less ends the scan early.
     */
    protected int totalCards = 0;
    /**
     * Keys are Pair(template, enabler field index), and values keep notes in scan order without
     * duplicates. Filled by findEmptyCards and read by showConfirmDialog and deleteEmptyCards.
     */
    private Map<Pair, Set<NoteTypeInfo>> cardsToDelete = new LinkedHashMap<>();

    DeleteEmptyCardsTask(@NonNull AnkiIntegration host, @NonNull Activity activity) {
        super(host, activity);
    }

    @Override
    protected Object doInBackground(final Object[] templates) {
        // The argument array is the one-template array that showConfirmDialog passes to execute.
        return deleteEmptyCards((CardTemplate[]) templates);
    }

    @Override
    protected void onFinished(final boolean wasCancelled) {
        onResult(wasCancelled, processed);
    }

    protected abstract void onResult(boolean wasCancelled, int deletedCards);

    @Override
    protected void updateProgress(final Integer... progress) {
        if (progressDialog == null) {
            return;
        }
        int processingFinished = progress[0];
        // A negative value fills the bar and switches to the finishing message.
        if (processingFinished < 0) {
            processingFinished = progressDialog.getMax();
            progressDialog.setMessage(progressDialog.getContext().getString(R.string.finishingCardDeletion));
        }
        progressDialog.setProgress(processingFinished);
    }

    @Override
    protected void onProgressUpdate(final Object[] values) {
        updateProgress((Integer[]) values);
    }

    /**
     * Only the first template is used. If several entries carry it, the last one in insertion
     * order supplies the field index and note set. Returns 0 when none match, before touching the
     * dialog.
     */
    protected Integer deleteEmptyCards(final CardTemplate... templates) {
        final CardTemplate template = templates[0];
        processed = 0;
        int ord = -1;
        Set<NoteTypeInfo> cards = null;
        for (Map.Entry<Pair, Set<NoteTypeInfo>> entry : cardsToDelete.entrySet()) {
            final Pair pair = entry.getKey();
            if (pair.first != template) {
                continue;
            }
            ord = (Integer) pair.second;
            cards = entry.getValue();
        }
        if (ord < 0) {
            return 0;
        }
        progressDialog.setMax(cards.size());
        try {
            for (NoteTypeInfo card : cards) {
                // Cancelling stops between notes; fields already blanked stay blank.
                if (isCancelled()) {
                    return processed;
                }
                // Cloning leaves the array from getNames unchanged, and the blanked copy is
                // written back through the note store. An empty enabler makes that card's front
                // render empty (see CardTemplate.buildFront).
                final String[] fieldNames = card.getNames().clone();
                fieldNames[ord] = "";
                host.noteStore.setFieldNames(card.getId(), fieldNames);
                publishProgress(new Integer[]{++processed});
            }
            // Empty cards are deleted only if at least one note changed. A negative result from
            // deleteEmptyCards is not logged.
            if (processed > 0) {
                final AnkiNoteManager source = host.findSourceFor(template);
                if (source != null) {
                    final NoteFieldMapper noteBuilder = source.findNoteBuilder();
                    if (noteBuilder != null) {
                        long now = SystemClock.uptimeMillis();
                        final int deletedCards = noteBuilder.getNoteType().deleteEmptyCards();
                        if (deletedCards >= 0) {
                            FileLog.info(TAG, noteBuilder + ": deleted " + deletedCards + " empty cards (took: " + (SystemClock.uptimeMillis() - now) + ")");
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            // A permission failure is flagged for showPermissionDialog, and the count reached so
            // far is returned.
            AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.ANKI, "permissionProblem",
                    DeleteEmptyCardsTask.class.getSimpleName());
            reportPermissionProblem();
        }
        return processed;
    }

    public void showConfirmDialog() {
        // The TreeMap orders choices by template declaration order. If two entries share a
        // template, the later count replaces the earlier one.
        final Map<CardTemplate, Integer> options = new TreeMap<>();
        for (final Map.Entry<Pair, Set<NoteTypeInfo>> entry : cardsToDelete.entrySet()) {
            final CardTemplate type = (CardTemplate) entry.getKey().first;
            options.put(type, entry.getValue().size());
        }
        // On a finishing activity the picker is skipped and only logged.
        if (activity.isFinishing()) {
            FileLog.info(TAG, "activity already finishing, so not showing dialog");
            return;
        }
        AnkiIntegration.showMapPickerDialog(options, R.string.selectCardTypes, false,
                new AnkiNoteManager.CardTypeListener() {
                    @Override
                    public void onCardTypeSelected(CardTemplate type) {
                        if (type == null) {
                            return;
                        }
                        // The progress dialog must exist before execute, because deleteEmptyCards
                        // sets its maximum.
                        showProgress(R.string.preparingToDeleteCards, activity);
                        execute(new CardTemplate[]{type});
                    }
                }, activity);
    }

    void findEmptyCards() {
        @SuppressLint("StaticFieldLeak")
        final AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            // Collects notes from every source first, then checks each note's enabler fields.
            // cardsForCurrentSource is never reset, so the maximum covers all sources, matching
            // numSearched, which also counts across sources.
            private void findCards() {
                cardsToDelete.clear();
                final Map<AnkiNoteManager, List<NoteTypeInfo>> cardsBySource =
                        new LinkedHashMap<>();
                final AnkiNoteManager[] sources = host.getSources();
                int cardsForCurrentSource = 0;
                for (final AnkiNoteManager source : sources) {
                    final NoteFieldMapper noteBuilder = source.findNoteBuilder();
                    final List<NoteTypeInfo> cards = noteBuilder == null ? null : noteBuilder
                            .getNoteType().getNotes();
                    if (cards == null || cards.isEmpty()) {
                        continue;
                    }
                    totalCards += cards.size();
                    cardsForCurrentSource += cards.size();
                    cardsBySource.put(source, cards);
                }
                if (totalCards <= 0) {
                    return;
                }
                progressDialog.setMax(cardsForCurrentSource);
                int numSearched = 0;
                for (Map.Entry<AnkiNoteManager, List<NoteTypeInfo>> entry : cardsBySource.entrySet()) {
                    final AnkiNoteManager source = entry.getKey();
                    final NoteFieldMapper noteBuilder = source.findNoteBuilder();
                    if (noteBuilder == null) {
                        continue;
                    }
                    final List<NoteTypeInfo> cards = entry.getValue();

                    final Set<Pair> targets = new LinkedHashSet<>();
                    // Each template's enabler is looked up by its getEnablerName among the
                    // mapper's target field names. Templates without such a field are ignored for
                    // this source.
                    for (CardTemplate type : source.getLimitedCardTypes(false)) {
                        final String enablerName = type.getEnablerName();
                        final int index = noteBuilder.targetFieldNames.indexOf(enablerName);
                        if (index >= 0) {
                            targets.add(Pair.create(type, index));
                        }
                    }
                    // A source without enablers still advances progress by its note count, so the
                    // bar ends full.
                    if (targets.isEmpty()) {
                        FileLog.warning(TAG, "Could not find any enabler fields: " + source);
                        numSearched += cards.size();
                        publishProgress(numSearched);
                        continue;
                    }
                    for (NoteTypeInfo card : cards) {
                        if (isCancelled()) {
                            return;
                        }
                        // A note is added under every template whose enabler is filled, so one
                        // note can count toward several choices.
                        for (final Pair pair : targets) {
                            if (TextUtils.isEmpty(card.getNames()[(Integer) pair.second])) {
                                continue;
                            }
                            Set<NoteTypeInfo> cardsForTemplate = cardsToDelete.get(pair);
                            if (cardsForTemplate == null) {
                                cardsForTemplate = new LinkedHashSet<>();
                                cardsToDelete.put(pair, cardsForTemplate);
                            }
                            cardsForTemplate.add(card);
                        }
                        numSearched++;
                        publishProgress(numSearched);
                    }
                }
                if (cardsToDelete.isEmpty()) {
                    FileLog.info(TAG, "no cards to delete");
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                findCards();
                return null;
            }

            protected void onProgressUpdate(Integer... progress) {
                int searched = progress[0];
                if (progressDialog != null) {
                    progressDialog.setProgress(searched);
                }
            }

            // Runs only when the scan was not cancelled. An empty result shows a toast instead of
            // the picker.
            @Override
            protected void onPostExecute(Void result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (cardsToDelete.isEmpty()) {
                    Toaster.showResToast(activity, R.string.noEmptyCardsFound);
                } else {
                    showConfirmDialog();
                }
            }
        };
        // The dialog is created before execute because findCards sets its maximum.
        showCancelableProgress(task, activity);
        task.execute();
    }
}
