package net.zenlarel.scutgpen.gpenapi;

import java.io.File;

/**
 * Stand-in for the native handwriting recognizer behind {@link gPenLib} (the device library that
 * gPenLib's native methods call), which cannot be loaded on this machine. It takes the same calls
 * as gPenLib: it opens the model file like the library does, and it recognizes no character, so
 * every recognition reports failure and fills no candidates.
 */
public class gPenStandIn {
    private final File modelFile;
    private boolean initialized = false;

    public gPenStandIn(File modelFile) {
        this.modelFile = modelFile;
    }

    /**
     * Succeeds only when the model file exists and can be read.
     */
    public boolean initialize() {
        initialized = modelFile.isFile() && modelFile.canRead();
        return initialized;
    }

    /**
     * Recognizes nothing: the candidate and score arrays are left as the caller allocated them.
     */
    public boolean recognize(int[] strokes, int candidateSize, int[] topCandidate, float[] scores) {
        return false;
    }

    public boolean destroy() {
        final boolean wasInitialized = initialized;
        initialized = false;
        return wasInitialized;
    }
}
