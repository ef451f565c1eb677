package net.zenlarel.scutgpen.gpenapi;

import java.io.File;

/**
 * Thin wrapper around the native gPen recognition library.
 */
public class gPenLib {
    private long handle;
    private String filePath;

    /**
     * Creates the native recognizer; the model is loaded from the given file by {@link #initialize()}.
     */
    public gPenLib(File modelFile) {
        // The path is only captured here; native code first receives it in initialize().
        filePath = modelFile.getAbsolutePath();
        handle = creategPenCR();
        // The native factory signals failure with -1; any other value is kept as the handle for
        // every later native call.
        if (handle == -1) {
            throw new RuntimeException ("creategPenCR() failed");
        }
    }

    /**
     * Releases the native recognizer.
     */
    public boolean destroy () {
        // Native calls report success as 1, and every other code maps to false.
        return Destroy(handle) == 1;
    }

    /**
     * Loads the recognition model from the file given in the constructor.
     */
    public boolean initialize () {
        return Initialize(handle, filePath) == 1;
    }

    /**
     * Runs recognition on the given stroke data; results are written into
     * {@code topCandidate} and {@code scores}.
     */
    public boolean recognize (int[] strokes, int candidateSize, int[] topCandidate, float[] scores) {
        // The caller allocates topCandidate and scores, and native code fills them; candidateSize
        // is passed through unchanged.
        return Recognize(handle, strokes, candidateSize, topCandidate, scores) == 1;
    }

    private native long creategPenCR ();
    private native int Initialize (long handle, String filePath);
    private native int Recognize (long handle, int[] strokes, int candidateSize, int[] topCandidate, float[] scores);
    private native int Destroy (long handle);
}
