/*
 * A drawing surface for handwriting input that records touch strokes as coordinate pairs, sends
 * snapshots of them to the app framework's recognizer on a background task, and shows the returned
 * characters in a row of tappable cells. The inner ink view owns the drawing bitmap, but it writes
 * the outer view's shared point buffer and counters. The outer view handles selection, the
 * listener callbacks and a short most-recent-first history that is kept in preferences as
 * comma-separated text. The points array is the lock for changes to the point buffer. The
 * recognizing flag is the lock for the hand-off of queued recognition jobs.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;
import com.lannora.dictroid.util.BitmapFiles;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.TextFormatter;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.SyncingFileOutputStream;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import android.util.Pair;

public class HandwritingInputView extends LinearLayout {

    /**
     * Shared by every character cell: zero width with weight 1, so each cell gets an equal share
     * of the row's weight sum.
     */
    private static final LinearLayout.LayoutParams charLayoutParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

    private static final String TAG = "j1";

    /**
     * Kept for inflating cells, reading preferences and showing toasts after construction.
     */
    private final Context context;
    /**
     * The main-thread handler, used to post a stroke redraw after a resize.
     */
    private final Handler handler;
    private final LinearLayout charRow;
    private final InkView inkView;
    private final TextView statusText;
    private final ImageButton undoButton;
    private final ImageButton clearButton;
    private final View closeButton;
    /**
     * Cell text size in dp, fixed in the constructor from the display size.
     */
    private final int charTextSize;

    private final TextFormatter recognizer;
    private final int inkColor;
    /**
     * The ink color at half alpha, used for history cells and the status text.
     */
    private final int dimColor;
    private final ExtendedViewAnimator viewAnimator;

    /**
     * x/y pairs of the drawn points; a (-1, 0) pair marks the end of a stroke
     */
    private final int[] points = new int[4096];
    private final List<HistoryEntry> history;

    /**
     * Once the points buffer is full, only every n-th point of a stroke is kept
     */
    private int sampleInterval = 1;
    /**
     * Counts move events while down-sampling
     */
    private int sampleCounter = 0;

    /**
     * Number of x/y pairs in the points buffer, counting the stroke-break pairs as well.
     */
    private short pointCount;
    /**
     * Number of stroke breaks recorded, which is the number of finished strokes.
     */
    private short strokeCount;
    /**
     * Latest recognizer output; it is only written into the stroke dump.
     */
    private String candidateText;
    /**
     * Once set, touches are passed to the default View handling and no more ink is recorded until
     * the buffer is cleared or an undo runs.
     */
    private boolean pointLimitReached = false;
    /**
     * Last selected code point, or 0. The next new drawing or close() commits it to history.
     */
    private int lastCodePoint = 0;
    /**
     * Set whenever the history list changes; saveHistory() writes preferences only while it is
     * set.
     */
    private boolean historyDirty = false;
    /**
     * Holds the flag passed to showCharacters, so it is true while history fills the row and false
     * while recognizer results do.
     */
    private boolean showingCandidates = false;
    /**
     * Stops recordCodePoint from adding a second entry until a new non-zero code point is
     * selected.
     */
    private boolean historyPending = false;

    private OnRecognizeListener recognizeListener;
    private Runnable closeRequestRunnable;

    public HandwritingInputView(Context context) {
        super(context);
        this.context = context;
        handler = AppUtils.getMainHandler();
        history = loadHistory(context);
        inkColor = ContextCompat.getColor(context, R.color.orig_cursor_color);
        dimColor = Color.argb(128, Color.red(inkColor),
                Color.green(inkColor), Color.blue(inkColor));

        final Activity activity = AppUtils.getActivity(context);
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point size = BitmapFiles.getDisplaySize(display);
        int tCount = 10;
        // Tries ten cells, each a tenth of the shorter screen side, and clamps the size to 36..60.
        // Below 36 the size stays 36 and fewer cells are used: on a 300x500 screen 30 becomes 36,
        // and the count is min(300/36, 500/36) = min(8, 13) = 8.
        int newCharTextSize = Math.min(size.x / 10, size.y / 10);
        if (newCharTextSize < 36) {
            int maxFontSize = 36;
            newCharTextSize = maxFontSize;
            tCount = (int) Math.min(
                    Math.floor(size.x / maxFontSize),
                    Math.floor(size.y / maxFontSize));
        } else if (newCharTextSize > 60) {
            newCharTextSize = 60;
        }
        charTextSize = newCharTextSize;

        this.recognizer = AppBase.getInstance().getFramework();
        LayoutInflater.from(context).inflate(R.layout.hand_writing_input_view, this, true);
        viewAnimator = (ExtendedViewAnimator) findViewById(R.id.hand_writing_input_view_animator);
        UiViewUtils.setStandardElevation(viewAnimator);
        // The row height is the cell text size plus 12, converted from dp to pixels.
        newCharTextSize += 12;
        viewAnimator.setMinimumHeight(BitmapFiles.dpToPx(
                newCharTextSize, context));
        final int charBackgroundId = UiViewUtils.getStyledResourceId(
                context, false
        );
        charRow = (LinearLayout) findViewById(R.id.handwriting_input_char_row);
        // The weight sum equals the cell count, so hiding cells later leaves their space empty
        // instead of widening the others.
        charRow.setWeightSum(tCount);
        for (int i = 0, l = tCount; i < l; i++) {
            charRow.addView(createCharView(charBackgroundId));
        }
        undoButton = (ImageButton) findViewById(R.id.handwriting_input_undo_button);
        undoButton.setOnClickListener((v) ->
        {
            // Undo removes the last stroke. The final entry is that stroke's break, so the search
            // starts at pointCount - 2. Example: strokes at 0..3 and 5..7 with breaks at 4 and 8
            // give pointCount 9. The walk goes 7, 6, 5 and stops at 4, which sets pointCount to 5.
            // With only one stroke the walk reaches 0 and clears everything.
            if (pointCount <= 1) {
                return;
            }
            final int lastFilled = pointCount - 2;
            // walk back to the break ending the previous stroke
            for (short i = (short) lastFilled; i >= 0; i--) {
                if (i == 0) {
                    clear();
                    setSelectedCodePoint(0, true);
                    break;
                }
                final int xIdx = (i << 1);
                final int yIdx = xIdx + 1;
                final int x = points[xIdx], y = points[yIdx];

                if (x == -1 && y == 0) {
                    // Truncating the buffer keeps the previous stroke's break as the last entry.
                    // The limit flag is lifted because space has been freed.
                    synchronized (points) {
                        pointCount = (short) (i + 1);
                        strokeCount--;
                        pointLimitReached = false;
                    }
                    // Redrawing also runs recognition again on the remaining strokes.
                    HandwritingInputView.this.inkView.redrawStrokes();
                    break;
                }
            }
        });
        undoButton.setOnLongClickListener((v) -> onUndoLongClick(v));
        clearButton = (ImageButton) findViewById(R.id.handwriting_input_clear_button);
        clearButton.setOnClickListener((v) -> onClearClick(v));
        clearButton.setOnLongClickListener((v) -> onClearLongClick(v));
        closeButton = findViewById(R.id.handwriting_input_close_button);
        closeButton.setOnClickListener((v) -> onCloseClick(v));
        closeButton.setOnLongClickListener((v) -> onCloseLongClick(v));
        statusText = (TextView) findViewById(R.id.handwriting_status_text);
        statusText.setTextColor(dimColor);
        // The ink view goes in at index 0 of the wrapper, so it sits behind the wrapper's other
        // children.
        inkView = new InkView(context);
        inkView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final ViewGroup inputWrapper = (ViewGroup) findViewById(R.id.handwriting_input_view_layout);
        inputWrapper.addView(inkView, 0);
    }

    public void setOnRecognizeListener(OnRecognizeListener listener) {
        this.recognizeListener = listener;
    }

    /**
     * Commits the pending selection before saving, so the last chosen character is persisted, then
     * clears the ink and resets the point state.
     */
    public void close() {
        if (lastCodePoint > 0) {
            recordCodePoint(lastCodePoint);
        }
        saveHistory();
        inkView.clearInk(true);
    }

    public void clear() {
        inkView.clearInk(true);
        showHistory();
    }

    /**
     * Forces a write of the now-empty list by marking it dirty first.
     */
    public void clearHistory() {
        inkView.clearInk(true);
        history.clear();
        historyDirty = true;
        saveHistory();
        showHistory();
    }

    /**
     * Forgets the last selection without recording it in history.
     */
    public void reset() {
        showHistory();
        lastCodePoint = 0;
    }

    public boolean isHistoryEmpty() {
        return history.isEmpty();
    }

    /**
     * Consumes the back press and forwards it to the close-request runnable, if one is set.
     */
    public boolean onBack() {
        requestClose();
        return true;
    }

    public void setOnCloseRequestRunnable(Runnable runnable) {
        this.closeRequestRunnable = runnable;
    }

    private TextView createCharView(int backgroundId) {
        final TextView charView = new TextView(context);
        charView.setGravity(Gravity.CENTER);
        charView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, charTextSize);
        charView.setTextColor(ContextCompat.getColor(context, R.color.orig_cursor_color));
        charView.setIncludeFontPadding(false);
        charView.setLayoutParams(charLayoutParams);
        charView.setFocusable(true);
        charView.setBackgroundResource(backgroundId);
        charView.setOnClickListener((v) -> onCharClick(v));
        charView.setOnLongClickListener((v) -> onCharLongClick(v));
        return charView;
    }

    /**
     * Tapping a cell clears the ink and selects its first code point; setSelectedCodePoint treats
     * a repeated tap on the same character as a confirmation. While history is shown, the tap also
     * resets the listener, records the character and refreshes the history row.
     */
    private void onCharClick(View v) {
        inkView.clearInk(true);
        final String string = String.valueOf(((TextView) v).getText());
        if (string.length() > 0) {
            final int codePoint = Character.codePointAt(string, 0);
            setSelectedCodePoint(codePoint, true);
            if (showingCandidates) {
                if (null != recognizeListener) {
                    recognizeListener.onRecognitionReset();
                }
                recordCodePoint(codePoint);
                showHistory();
            }
        } else {
            AppLog.error(TAG, "Could not get code point for hanzi: " + string);
        }
    }

    /**
     * A long press opens the dictionary search built from the cell's text.
     */
    private boolean onCharLongClick(View v) {
        final String string = String.valueOf(((TextView) v).getText());
        UriBuilder.canOpenDetails(UriBuilder.buildSearchUriFor(string, true,
                AppBase.getInstance().getDictionaryInfo(), context), context);
        return true;
    }

    /**
     * The long press hides the button until the next updateButtons call shows it again; the clear
     * and close buttons below behave the same way.
     */
    private boolean onUndoLongClick(View v) {
        undoButton.setVisibility(View.GONE);
        return true;
    }

    private void onClearClick(View v) {
        clear();
        setSelectedCodePoint(0, true);
    }

    private boolean onClearLongClick(View v) {
        clearButton.setVisibility(View.GONE);
        return true;
    }

    private void onCloseClick(View v) {
        requestClose();
    }

    private boolean onCloseLongClick(View v) {
        closeButton.setVisibility(View.GONE);
        return true;
    }

    /**
     * Code point 0 clears the selection through the listener. A negative value means reuse
     * lastCodePoint, or clear when there is none. Choosing the current selection again with
     * addToHistory set commits it: the listener is reset, the character is recorded and the ink is
     * cleared. Otherwise the listener only gets the new code point. lastCodePoint ends up holding
     * the value actually used.
     */
    private void setSelectedCodePoint(int codePoint, boolean addToHistory) {
        if (codePoint == 0) {
            if (null != recognizeListener) {
                recognizeListener.onCodePointRecognized(codePoint);
            }
        } else {
            historyPending = false;
            if (codePoint < 0) {
                if (lastCodePoint > 0) {
                    codePoint = lastCodePoint;
                } else {
                    setSelectedCodePoint(0, addToHistory);
                    return;
                }
            }
            if (addToHistory && codePoint == lastCodePoint) {
                if (null != recognizeListener) {
                    recognizeListener.onRecognitionReset();
                }
                recordCodePoint(codePoint);
                clear();
            } else {
                if (null != recognizeListener) {
                    recognizeListener.onCodePointRecognized(codePoint);
                }
            }
        }
        lastCodePoint = codePoint;
    }

    private void requestClose() {
        if (closeRequestRunnable != null) {
            closeRequestRunnable.run();
        }
    }

    /**
     * Each CSV token is one code point followed by an optional reading. Tokens are inserted at the
     * front, so the oldest-first text becomes a most-recent-first list; saveHistory writes it back
     * in the reverse order. On any parse error the stored value is removed and whatever was parsed
     * so far is returned.
     */
    private static List<HistoryEntry> loadHistory(Context context) {
        final List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
        final AppPreferences prefs = AppPreferences.getInstance(context);
        final String codeLine = prefs.getString("handwritingHistoryCsv", null);
        if (null != codeLine) {
            try {
                final String[] tokens = codeLine.split(",");
                for (String string : tokens) {
                    if (TextHelper.isBlank(string)) {
                        continue;
                    }
                    int codePoint = string.codePointAt(0);
                    final String reading = string.substring(Character.charCount(codePoint));
                    entries.add(0, new HistoryEntry(codePoint, TextHelper.nullIfBlank(reading)));
                }
            } catch (final Exception e) {
                AppLog.warning(TAG, "Unable to read handwriting history: " + codeLine);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.remove("handwritingHistoryCsv");
                editor.apply();
            }
        }
        return entries;
    }

    /**
     * The recognition hand-off works like this: recognize() stores the newest point snapshot in
     * pendingJob. At most one background loop takes jobs until none is left, so bursts of strokes
     * leave only the latest snapshot waiting.
     */
    private final AtomicBoolean recognizing = new AtomicBoolean(false);
    private final AtomicReference<Pair<Short, int[]>> pendingJob = new AtomicReference<>(null);
    private long recognizeStartMillis = -1;

    /**
     * The snapshot has the full buffer length but copies only the pCount pairs in use, taken under
     * the points lock so the ink view cannot change them mid-copy. If a task is already running it
     * will find this job when its current pass ends, so no new task is started.
     */
    private void recognize() {
        synchronized (recognizing) {
            final short pCount;
            final int[] pointsCopy;
            synchronized (points) {
                pCount = pointCount;
                pointsCopy = new int[points.length];
                System.arraycopy(points, 0, pointsCopy, 0, pCount * 2);
            }
            // a newer job replaces any job not picked up yet
            pendingJob.set(Pair.create(pCount, pointsCopy));

            if (recognizing.get()) {
                return;
            }
            recognizeStartMillis = System.currentTimeMillis();

        }
        new AsyncTask<Void, Void, String>() {
            long initElapsedMillis = -1;
            boolean failed = false;

            private String recognizeSnapshot(final short pCount, final int[] pointsCopy) {
                return recognizer.format(pCount, pointsCopy);
            }

            // Takes the job and sets the recognizing flag atomically. A task that finds the flag
            // set or the queue empty returns null without running the recognizer. After each pass
            // it takes any newer job, and clears the flag only when none is waiting, so the last
            // result returned belongs to the newest snapshot.
            protected String doInBackground(Void... x) {
                final Pair<Short, int[]> pendingJobCur;
                String result;
                synchronized (recognizing) {
                    if (recognizing.get()) {
                        AppLog.warning(TAG, "looks like we started two asyncs at the same time");
                        return null;
                    }
                    pendingJobCur = pendingJob.getAndSet(null);
                    if (null == pendingJobCur) {
                        AppLog.warning(TAG, "no pending job available - presumably another task took control of it");
                        return null;
                    }
                    recognizing.set(true);
                    result = null;
                }
                // keep going while newer jobs were queued during recognition
                Pair<Short, int[]> cJobSnap = pendingJobCur;
                while (cJobSnap != null) {
                    try {
                        result = recognizeSnapshot(cJobSnap.first, cJobSnap.second);
                        synchronized (recognizing) {
                            cJobSnap = pendingJob.getAndSet(null);
                            if (null == cJobSnap) {
                                recognizing.set(false);
                            }
                        }
                    } catch (final Throwable t) {
                        // A recognizer failure clears the flag even if logging throws, so later
                        // strokes can start a new task.
                        try {
                            AnalyticsFacade.logException("handwritingRecognize", t);
                            failed = true;
                        } finally {
                            synchronized (recognizing) {
                                recognizing.set(false);
                            }
                        }
                        return null;
                    }
                }
                return result;
            }

            protected void onPostExecute(final String result) {
                // A null result either means this task handed its work to another one, and then it
                // does nothing, or that recognition threw, and then an error toast is shown and
                // the view closes.
                if (null == result) {
                    if (failed) {
                        AppLog.info(TAG, "showing handwriting error toast");
                        Toaster.showResToast(context, R.string.handwriting_error);
                        close();
                    }
                    return;
                } else {
                    candidateText = result;
                }
                final long totalElapsedMillis = System.currentTimeMillis() - recognizeStartMillis;
                // Runs that took a second or more, counted from when the first queued job started,
                // are reported with the point and stroke counts.
                if (totalElapsedMillis >= 1000) {
                    AnalyticsFacade.performanceBuilder("handwritingSlow", totalElapsedMillis)
                            .addParam("initElapsedMillis", String.valueOf(initElapsedMillis))
                            .addParam("candidateStr", result)
                            .addParam("pointsCount", String.valueOf(pointCount))
                            .addParam("strokesCount", String.valueOf(strokeCount))
                            .send();
                }
                Toaster.cancelPending();
                // A blank result blanks the status text. Otherwise every returned code point goes
                // into a cell and the first one is selected without being added to history.
                if (TextHelper.isBlank(result)) {
                    showSuggestions(null);
                } else {
                    final Iterator<Integer> iter = TextHelper.codePointIterator(result);
                    showSuggestions(iter);
                    int firstCodePoint = result.codePointAt(0);
                    setSelectedCodePoint(firstCodePoint, false);
                }
            }
        }.execute();
    }

    /**
     * Undo and clear are shown only while the buffer holds points, and close is shown again on
     * every call, which undoes a long-press hide.
     */
    private void updateButtons() {
        if (0 == pointCount) {
            undoButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        } else {
            undoButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
        }
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reading is null for entries added from the UI; only loaded CSV tokens can carry one.
     */
    private static class HistoryEntry {
        final int codePoint;
        final String reading;

        HistoryEntry(int codePoint, String reading) {
            this.codePoint = codePoint;
            this.reading = reading;
        }
    }

    /**
     * @return true if candidates or history is being displayed
     */
    private boolean showHistory() {
        // Turns the history entries into a stream of their code points for showCharacters; an
        // empty history shows the empty-status text instead.
        if (history.isEmpty()) {
            return showCharacters(null, true);
        } else {
            final Iterator<HistoryEntry> entries = history.iterator();
            final Iterator<Integer> codePoints = new Iterator<Integer>() {
                @Override
                public boolean hasNext() {
                    return entries.hasNext();
                }

                @Override
                public Integer next() {
                    final HistoryEntry entry = entries.next();
                    return (entry == null) ? null : Integer.valueOf(entry.codePoint);
                }

                @Override
                public void remove() {
                    entries.remove();
                }
            };
            return showCharacters(codePoints, true);
        }
    }

    /**
     * @param codePoints set of code points to display in word matches
     * @return true if candidates or history is being displayed
     */
    private boolean showSuggestions(Iterator<Integer> codePoints) {
        return showCharacters(codePoints, false);
    }

    /**
     * @param codePoints set of code points to display in word matches (zero or more)
     * @return true if candidates or history is being displayed
     */
    private boolean showCharacters(final Iterator<Integer> codePoints, boolean historyOrCand) {
        // When there is at least one code point, the row is shown and filled cell by cell; cells
        // past the end of the stream are hidden. For history the fill runs from the last cell
        // backwards and unused cells are GONE. For recognizer results it runs forwards and unused
        // cells are INVISIBLE. A null or empty stream switches to the status text, which shows the
        // empty prompt for history and is blank for results. Only as many items as there are cells
        // are shown.
        showingCandidates = historyOrCand;
        if (null != codePoints && codePoints.hasNext()) {
            viewAnimator.setDisplayedChildById(R.id.handwriting_input_char_row);
            for (int i = 0, l = charRow.getChildCount(), codePoint; i < l; i++) {
                String charString = null;
                if (codePoints.hasNext()) {
                    codePoint = codePoints.next().intValue();
                    if (codePoint > 0) {
                        charString = TextHelper.codePointToString(codePoint);
                    }
                }
                // Reverse direction so that most recent item appears nearest to ink area
                final int childIdx = historyOrCand ? (charRow.getChildCount() - (i + 1)) : i;
                final TextView textView = (TextView) charRow.getChildAt(childIdx);
                if (TextHelper.isBlank(charString)) {
                    if (historyOrCand) {
                        textView.setVisibility(View.GONE);
                    } else {
                        textView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    textView.setText(charString);
                    textView.setTextColor(historyOrCand ? dimColor : inkColor);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            return true;
        } else {
            viewAnimator.setDisplayedChildById(R.id.handwriting_status_text);
            if (historyOrCand) {
                statusText.setText(R.string.handwriting_empty_status);
            } else {
                statusText.setText("");
            }
            return false;
        }
    }

    /**
     * Writes the current strokes, the recognizer text and the selected character to a timestamped
     * file beside the app log. It does nothing when no log file is set or the buffer is empty.
     */
    private void dumpStrokes(HistoryEntry selected) {
        File logDir = null;
        if (AppLog.logFile == null) {
            return;
        } else {
            logDir = AppLog.logFile.getParentFile();
        }
        if (pointCount <= 0) {
            return;
        }

        PrintWriter writer = null;
        try {
            final File strokesFile = new File(logDir, "hw_" + AppUtils.getFileTimestamp(true) + ".log");
            AppLog.info(TAG, "Writing strokes to file: " + strokesFile);
            writer = new PrintWriter(SyncingFileOutputStream.open(strokesFile));
            writer.println("Suggestions: " + candidateText);
            if (selected != null) {
                final String selCodePoint = TextHelper.codePointToString(selected.codePoint) +
                        " (" + selected.codePoint + ")";
                writer.println("Selected: " + selCodePoint);
            }
            // The cap is (4096 - 1) / 2, which is 2047 in integer division, so at most 2047 pairs
            // are written.
            for (int i = 0, l = Math.min(pointCount, (int) Math.ceil((points.length - 1) / 2)); i < l; i++) {
                final int xIdx = (i << 1);
                final int yIdx = xIdx + 1;
                writer.println(points[xIdx] + "," + points[yIdx]);
            }
        } catch (Exception e) {
            AppLog.errorWithException(TAG, "Unable to write strokes", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                    AppLog.info(TAG, "... finished writing strokes");
                } catch (Exception e) {
                    AppLog.errorWithException(TAG, "Unable to close", e);
                }
            }
        }
    }

    /**
     * Writes entries from the last index to the first, oldest first, which is the order
     * loadHistory expects. Example: the list [B, A] is stored as "A,B".
     */
    public void saveHistory() {
        if (!historyDirty) {
            return;
        }
        final StringBuilder csvBuilder = new StringBuilder();
        for (int i = (history.size() - 1); i >= 0; i--) {
            final HistoryEntry entry = history.get(i);
            if (csvBuilder.length() > 0) {
                csvBuilder.append(',');
            }
            csvBuilder.append(TextHelper.codePointToString(entry.codePoint));
            final String reading = entry.reading;
            if (!TextHelper.isBlank(reading)) {
                csvBuilder.append(reading);
            }
        }
        AppLog.info(TAG, "Updating handwriting history pref: " + csvBuilder);

        final AppPreferences prefs = AppPreferences.getInstance(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("handwritingHistoryCsv", csvBuilder.toString());
        editor.apply();
        historyDirty = false;
    }

    /**
     * Records a positive code point once per selection. The historyPending flag blocks repeat
     * entries until setSelectedCodePoint picks a new non-zero value.
     */
    private void recordCodePoint(int codePoint) {
        if (codePoint <= 0) {
            return;
        }
        if (historyPending) {
            return;
        }
        addHistoryEntry(new HistoryEntry(codePoint, null));
        historyPending = true;
    }

    /**
     * The strokes are dumped first, while the buffer still holds the ink that led to this choice.
     * An existing entry for the same code point is removed before the new one goes to the front,
     * so each character appears once. The list is then trimmed to ten entries.
     */
    private void addHistoryEntry(final HistoryEntry entry) {
        dumpStrokes(entry);
        for (HistoryEntry e : history) {
            if (e.codePoint == entry.codePoint) {
                history.remove(e);
                break;
            }
        }
        history.add(0, entry);
        historyDirty = true;
        while (history.size() > 10) {
            history.remove(history.size() - 1);
        }
        showHistory();
    }

    /**
     * Draws finished strokes into an offscreen bitmap and the stroke in progress as a live path on
     * top. It records every touch point into the enclosing view's buffer through addPoint.
     */
    private class InkView extends View {
        private final Paint strokePaint;
        private final Paint bitmapPaint;
        private final Path strokePath;
        private final TextPaint textPaint;
        private float lastX;
        private float lastY;
        private Bitmap bitmap;
        private Canvas bitmapCanvas;

        public InkView(Context context) {
            this(context, null);
        }

        public InkView(Context context, AttributeSet attrs) {
            super(context, attrs);
            final TypedArray ta = getContext().obtainStyledAttributes(
                    new int[]{android.R.attr.textColorHint});
            final int resId = ta.getResourceId(0, Color.BLACK);
            ta.recycle();
            final int placeholderColor = ContextCompat.getColor(context, resId);
            // The ink color is the secondary text color composited over the theme background, so
            // it is opaque.
            final int strokeColor = androidx.core.graphics.ColorUtils.compositeColors(UiViewUtils.getSecondaryTextColor(context),
                    UiViewUtils.getColorAttr(context, android.R.attr.colorBackground));
            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            final float strokeWidth = 6.0f;
            final float displayDensity = context.getResources().getDisplayMetrics().density;
            strokePaint.setStrokeWidth(displayDensity * strokeWidth);

            textPaint = new TextPaint();
            textPaint.setColor(placeholderColor);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14.0f,
                    context.getResources().getDisplayMetrics()));
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);

            bitmapPaint = new Paint(Paint.DITHER_FLAG);
            // The construction resets the shared point state, so a new ink view always starts with
            // an empty buffer.
            pointCount = 0;
            strokeCount = 0;
            sampleInterval = 1;
            pointLimitReached = false;
            strokePath = new Path();
        }

        /**
         * With the placeholder, the point buffer is reset and the prompt is drawn in the middle.
         * Without it only the bitmap is wiped, which redrawStrokes relies on to repaint from the
         * kept points. Buttons are updated before the bitmap check, so they follow the counts even
         * before the first layout.
         */
        private void clearInk(boolean showPlaceholder) {
            if (showPlaceholder) {
                synchronized (points) {
                    pointCount = 0;
                    strokeCount = 0;
                    sampleInterval = 1;
                    pointLimitReached = false;
                }
            }
            updateButtons();
            if (bitmapCanvas == null) {
                return; // Not ready
            }
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (showPlaceholder) {
                final String placeholder = getResources().getString(R.string.handwriting_prompt);
                bitmapCanvas.drawText(placeholder, bitmapCanvas.getWidth() / 2,
                        bitmapCanvas.getHeight() / 2, textPaint);
            }
            invalidate();
        }

        private void addPoint(int x, int y) {
            // The buffer holds 2048 pairs. When it is nearly full, the points in it are thinned in
            // place with a step one larger than before. The step also makes onTouchEvent skip move
            // events.
            if (pointCount + 1 >= 2048) {
                sampleInterval++;
                AppLog.debug(TAG, "Reached points limit (strokes: " + strokeCount + "), " +
                        "so down-sampling to: " + sampleInterval);
                synchronized (points) {
                    short pOutCount = 0;
                    short pInCount = 0;
                    short strokeCounter = 0;
                    int lastY = 0;
                    int lastX = -1;
                    // down-sample by checking point interval against sampleInterval
                    for (int i = 0; i < pointCount; i++) {
                        final int newX = points[pInCount++];
                        final int newY = points[pInCount++];
                        final short nextStrokeCounter;
                        if (newX == -1 && newY == 0) {
                            if (lastX == -1 && lastY == 0) {
                                AppLog.info(TAG, "Ignoring stroke break because follows stroke break");
                                strokeCounter = 0;
                                continue;
                            }
                            // keep the last skipped point so the stroke still ends where it was drawn
                            if (lastX >= 0 && lastY >= 0) {
                                points[pOutCount++] = lastX;
                                points[pOutCount++] = lastY;
                            }
                            nextStrokeCounter = 0;
                            lastY = 0;
                        } else {
                            nextStrokeCounter = (short) (strokeCounter + 1);
                            if (strokeCounter % sampleInterval > 0) {
                                strokeCounter = nextStrokeCounter;
                                lastY = newY;
                                lastX = newX;
                                continue;
                            }
                            lastY = -1;
                        }
                        points[pOutCount++] = newX;
                        points[pOutCount++] = newY;
                        strokeCounter = nextStrokeCounter;
                        lastX = -1;
                    }
                    final int simplifiedCount = (pOutCount / 2);

                    final short oldCount = pointCount;
                    pointCount = (short) simplifiedCount;
                    // If thinning freed nothing, the new point is dropped and further ink is
                    // blocked.
                    if (simplifiedCount >= oldCount) {
                        AppLog.debug(TAG,  "Unable to further simplify points after " +
                                strokeCount + " strokes");
                        Toaster.showResToast(context, R.string.handwriting_points_limit_unable);
                        pointLimitReached = true;
                        return;
                    }
                } // synchronized (points)
            } // if (pointCount + 1 >= 2048)
            final int xIdx = pointCount << 1;
            final int yIdx = xIdx + 1;
            synchronized (points) {
                // A point equal to the previous pair is not stored, so a stationary finger does
                // not fill the buffer.
                if (xIdx > 1 && points[xIdx - 1] == y && points[xIdx - 2] == x) {
                    // same as the previous point
                    return;
                } else if (x == -1 && y == 0) {
                    strokeCount++;
                }
                points[xIdx] = (short) x;
                points[yIdx] = (short) y;
                pointCount++;
            }
        }

        /**
         * Rebuilds the bitmap from the buffer. Start points get back the 2 subtracted by moveTo,
         * and a point followed by a break ends its stroke, after which the break itself is
         * skipped. Nothing is added to the buffer, and recognition runs again on the result.
         */
        private void redrawStrokes() {
            if (pointCount <= 0) {
                clearInk(true);
                return;
            }
            clearInk(false);
            boolean isStart = true;
            for (int i = 0; i < pointCount - 1; i++) {
                final int xIdx = i << 1;
                final int yIdx = xIdx + 1;
                final int x = points[xIdx], y = points[yIdx];
                if (isStart) {
                    // start points were stored shifted by -2
                    moveTo(x + 2, y + 2, false);
                    isStart = false;
                } else {
                    final int nextXIdx = (i + 1) << 1;
                    final int nextYIdx = nextXIdx + 1;
                    final int nextX = points[nextXIdx], nextY = points[nextYIdx];
                    if (nextX == -1 && nextY == 0) {
                        finishStroke(x, y, false, false);
                        i++;
                        isStart = true;
                    } else {
                        quadTo(x, y, false, false);
                    }
                }
            }
            recognize();
        }

        /**
         * Starts a new path at the touch position. When recording, the stored pair is the position
         * minus 2.
         */
        private void moveTo(float x, float y, boolean addPoint) {
            if (addPoint) {
                final int newX, newY;
                newX = (int) x - 2;
                newY = (int) y - 2;
                addPoint(newX, newY);
            }
            strokePath.reset();
            strokePath.moveTo(x, y);
            lastX = x;
            lastY = y;
        }

        /**
         * Extends the path only after a move of at least 4 pixels on either axis, or when
         * finishing. The curve uses the previous position as control point and ends at the
         * midpoint. Example: last (10,10), new (20,10) gives a quad with control (10,10) ending at
         * (15,10).
         */
        private void quadTo(float x, float y, boolean recordPoint, boolean finishing) {
            if (recordPoint) {
                addPoint((int) x, (int) y);
            }
            final float dx = Math.abs(x - lastX);
            final float dy = Math.abs(y - lastY);
            if (finishing || dx >= 4.0f || dy >= 4.0f) {
                final float halfFloat = 0.5f;
                strokePath.quadTo(lastX, lastY, (x + lastX) * halfFloat,
                        (y + lastY) * halfFloat);
                lastX = x;
                lastY = y;
                invalidate();
            }
        }

        /**
         * When recording, the last point and a (-1, 0) break are stored. A path with zero-size
         * bounds, such as a tap without movement, is discarded without drawing, but its points
         * stay in the buffer. Otherwise the path goes into the bitmap and is reset for the next
         * stroke.
         */
        private void finishStroke(float x, float y, boolean addPoint, boolean doRecognize) {
            if (addPoint) {
                addPoint((int) x, (int) y);
                addPoint(-1, 0);
            }
            quadTo(x, y, false, true);
            strokePath.lineTo(lastX, lastY);
            final RectF bounds = new RectF();
            strokePath.computeBounds(bounds, true);
            if (bounds.left == bounds.right && bounds.top == bounds.bottom) {
                strokePath.reset();
                return;
            }
            if (null != bitmapCanvas) {
                bitmapCanvas.drawPath(strokePath, strokePaint);
            }
            strokePath.reset();
            if (doRecognize) {
                recognize();
            }
            updateButtons();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The bitmap is created on first draw if onSizeChanged did not create it. If memory
            // runs out, the failure is reported and nothing is drawn this frame.
            if (null == bitmap) {
                /* previous bitmap is gone, need to create new one */
                try {
                    bitmap = Bitmap.createBitmap(
                            canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                    bitmapCanvas = new Canvas(bitmap);
                } catch (final OutOfMemoryError e) {
                    AnalyticsFacade.errorBuilder("gpenCreateBitmapOOM", e).withStackTrace()
                            .addIntParam("width", canvas.getWidth())
                            .addIntParam("height", canvas.getHeight()).send();
                    Toaster.showToast(context, "Insufficient memory to draw strokes");
                    return;
                }
            }
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawPath(strokePath, strokePaint);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w <= oldw && h <= oldh) {
                return;
            } else if (w == 0 || h == 0) {
                return;
            }
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            try {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError oome) {
                AnalyticsFacade.errorBuilder("createBitmapOOMError", oome)
                        .addIntParam("width", w).addIntParam("height", h).send();
                return;
            } catch (NullPointerException npe) {
                AnalyticsFacade.errorBuilder("createBitmapNPE", npe)
                        .addIntParam("width", w).addIntParam("height", h).send();
                return;
            }
            bitmapCanvas = new Canvas(bitmap);
            if (pointCount <= 0) {
                clearInk(true);
                showHistory();
            } else {
                handler.post(() -> {
                    redrawStrokes();
                });
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Ink is refused once the buffer is full or the stroke count reaches
            // recognizer.getOffset(); the event then goes to the default View handling.
            if (pointLimitReached) {
                return super.onTouchEvent(event);
            } else if (strokeCount >= recognizer.getOffset()) {
                Toaster.showResToast(context, R.string.handwriting_points_limit_unable);
                pointLimitReached = true;
                return super.onTouchEvent(event);
            }
            final float x = event.getX();
            final float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The first touch on an empty buffer starts a new character. The listener is
                    // reset, any pending selection is committed to history, the row is blanked and
                    // the placeholder is wiped.
                    if (0 == pointCount) {
                        if (null != recognizeListener) {
                            recognizeListener.onRecognitionReset();
                        }
                        if (lastCodePoint > 0) {
                            recordCodePoint(lastCodePoint);
                        }
                        showSuggestions(null);
                        clearInk(false);
                    }
                    sampleCounter = 0;
                    moveTo(x, y, true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // With sampleInterval n, the counter cycles 1..n-1 and then 0, so only every
                    // n-th move is recorded and drawn.
                    if (sampleInterval > 1) {
                        /* Only record every n-th move while down-sampling */
                        sampleCounter = ++sampleCounter % sampleInterval;
                        if (sampleCounter > 0) {
                            return true;
                        }
                    }
                    quadTo(x, y, true, false);
                    break;
                // Lifting the finger closes the stroke and starts recognition.
                case MotionEvent.ACTION_UP:
                    sampleCounter = 0;
                    finishStroke(x, y, true, true);
                    break;
            }
            // Returning true keeps the move and up events of this gesture coming to this view.
            return true;
        }
    }

}
