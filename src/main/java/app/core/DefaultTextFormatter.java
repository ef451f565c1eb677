package app.core;

import app.mandarin.HandwritingHolder;
import app.plugin.PluginDirectory;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.TextFormatter;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.NativeLibLoader;
import com.lannora.dictroid.util.StorageManager;

import net.zenlarel.scutgpen.gpenapi.gPenLib;

import java.io.File;

/**
 * Recognizes handwritten hanzi with the gPen engine, whose model comes with the installed
 * handwriting plugin. The engine and its native library are loaded on first use; without them
 * recognition is unavailable.
 */
public class DefaultTextFormatter implements TextFormatter {

    private static final String TAG = "x";

    /**
     * Strokes accepted on the pad before input is refused.
     */
    private static final int MAX_STROKES = 60;

    private static final int CANDIDATE_COUNT = 10;

    private gPenLib engine;

    private boolean engineFailed = false;

    /**
     * The title of the recognizer's notice.
     */
    @Override
    public int getCount() {
        return R.string.handwriting_engine;
    }

    @Override
    public int getOffset() {
        return MAX_STROKES;
    }

    /**
     * @param count the number of (x, y) pairs in startEnd that hold points; a pair of (-1, 0)
     *        ends a stroke
     * @return the candidate characters, best first, or null when recognition is unavailable
     */
    @Override
    public synchronized String format(int count, int[] startEnd) {
        gPenLib recognizer = getEngine();
        if (recognizer == null)
            return null;
        // the engine reads the points up to a closing (-1, -1) pair
        int[] strokes = new int[count * 2 + 2];
        System.arraycopy(startEnd, 0, strokes, 0, count * 2);
        strokes[count * 2] = -1;
        strokes[count * 2 + 1] = -1;
        int[] candidates = new int[CANDIDATE_COUNT];
        float[] scores = new float[CANDIDATE_COUNT];
        if (!recognizer.recognize(strokes, CANDIDATE_COUNT, candidates, scores))
            return null;
        StringBuilder result = new StringBuilder();
        for (int candidate : candidates) {
            if (candidate > 0)
                result.appendCodePoint(candidate);
        }
        return result.toString();
    }

    private gPenLib getEngine() {
        if (engine != null || engineFailed)
            return engine;
        StorageManager storage = StorageManager.getInstance(AppBase.getInstance());
        PluginDirectory installed = (PluginDirectory) HandwritingHolder.plugin.getSource(storage);
        if (installed == null)
            return null;
        try {
            NativeLibLoader.loadLibrary(AppBase.getInstance(), "gpen");
            gPenLib recognizer = new gPenLib(new File(installed.getDir(), "handwriting.dat"));
            if (recognizer.initialize()) {
                engine = recognizer;
            } else {
                recognizer.destroy();
                engineFailed = true;
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            AppLog.warningWithException(TAG, "Unable to load handwriting engine", e);
            engineFailed = true;
        }
        return engine;
    }
}
