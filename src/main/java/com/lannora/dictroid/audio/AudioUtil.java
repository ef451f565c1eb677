package com.lannora.dictroid.audio;

import app.phonetic.PhoneticUtils;

import app.plugin.PluginManifest;

import android.content.Context;
import android.media.AudioManager;
import android.util.SparseArray;
import android.widget.Toast;

import audio.ByteStream;
import audio.ForwardingStream;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.lib.common.AppResources;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Utilities for reading audio data and checking formats
 */
public abstract class AudioUtil {
    private static final String logTag = "b";
    /**
     * Static, so the low-volume toast is shown at most once per process.
     */
    private static boolean volumeWarned = false;

    /**
     * When set, putSilence logs each header it writes as hex.
     */
    public static boolean debugEnabled = false;

    /**
     * Get the path for finding the audio for the given syllable
     * 
     * @return the path for syllableId, including .eea extension, or null
     */
    public static String getEeaPath(String syllableId) {
        // a path that already has a subdir is used as is
        if (syllableId.contains("/")) {
            // A path that already has a subdirectory is used as is, e.g. "english/a" becomes
            // "english/a.eea".
            return syllableId + ".eea";
        }
        // The subdirectory comes from PhoneticUtils.extractLetters. A blank result means no path,
        // and the method returns null.
        final String subDir = PhoneticUtils.extractLetters(syllableId);
        if (TextHelper.isBlank(subDir)) {
            return null;
        }
        return subDir + "/" + syllableId + ".eea";
    }

    /**
     * Classify the big-endian 16-bit word at the given offset
     * 
     * @param offset byte offset where the word starts
     * @param buffer byte-buffer containing data
     * @return Boolean.FALSE if the high byte is negative, null if both bytes
     *         are 0, otherwise Boolean.TRUE
     */
    private static Boolean readBoundary(int offset, byte[] buffer) {
        // offset + 1 must lie inside the buffer. A positive high byte gives TRUE whatever the low
        // byte is.
        byte msb = buffer[offset + 1];
        if (msb < 0) {
            return Boolean.FALSE;
        } else if (msb == 0) {
            byte lsb = buffer[offset];
            if (lsb == 0) {
                return null;
            } else {
                return Boolean.TRUE;
            }
        }
        return Boolean.TRUE;
    }

    public static boolean checkVolume(Context context) {
        AudioManager audioMgr = context
                .getSystemService(AudioManager.class);
        if (audioMgr == null)
            return false;
        final int vol = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Zero volume shows a long toast and returns false. Low volume still returns true.
        if (vol == 0) {
            Toaster.showResToastWithDuration(context, AppResources.StringRes.volume_zero,
                    Toast.LENGTH_LONG);
            return false;
        }
        /*
         * warn the user that the volume is low - if haven't done so
         * yet. low = at most 1/3rd max volume
         */
        else if (vol * 3 <= audioMgr
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            if (!volumeWarned) {
                Toaster.showResToast(context, AppResources.StringRes.volume_low);
                volumeWarned = true;
            }
        }
        return true;
    }

    public static ByteStream teeStream(final OutputStream out, ByteStream wrapped) {
        return new ForwardingStream(wrapped) {
            @Override
            public int write(byte[] bytes, int start, int len) {
                try {
                    // The copy goes to out first. An IOException is only logged, so playback goes
                    // on and the result is always the wrapped stream's.
                    out.write(bytes, start, len);
                } catch (IOException e) {
                    FileLog.warning(logTag,
                            "Unable to write to output stream: "
                                    + e.getMessage());
                }
                return super.write(bytes, start, len);
            }
        };
    }

    /**
     * Skip forward to the next 0x0000 word
     *
     * @return index of that word, or the buffer length if there is none
     */
    public static int skipToBoundary(int start, byte[] buffer) {
        // A negative start is clamped to 0. An odd start is rounded down, e.g. 5 becomes 4.
        if (start < 0)
            start = 0;
        else {
            /* align to even since words are on even addresses */
            if (start % 2 != 0) {
                --start;
            }
            if (start >= buffer.length) {
                return buffer.length;
            }
        }
        while (start < buffer.length && readBoundary(start, buffer) != null) {
            start += 2;
        }
        return start;
    }

    /**
     * Step back from the given index over words of the same kind, stopping
     * at a 0x0000 word or where the kind changes
     *
     * @param start  the start index
     * @param buffer the buffer that is searched
     * @return index where the search stopped
     */
    public static int findPrevBoundary(int start, byte[] buffer) {
        // A start past the end moves to the last whole word. The loop never examines the word at
        // index 0.
        if (start < 0)
            return 0;
        else {
            /* align to even since words are on even addresses */
            if (start % 2 != 0) {
                --start;
            }
            if (start >= buffer.length) {
                start = buffer.length - 2;
            }
        }
        // Example: start 6, with words at 6 and 4 TRUE and at 2 FALSE, returns 2, the word where
        // the kind changes.
        Boolean prev = null;
        while (start >= 2) {
            Boolean check = readBoundary(start, buffer);
            if (check == null || prev != null && check != prev) {
                break;
            }
            start -= 2;
            prev = check;
        }
        return start;
    }

    public static short readShortBigEndian(int offset, byte[] buffer) {
        // buffer[offset] is the high byte and keeps its sign through the shift. The low byte is
        // masked so it does not sign-extend. {0xFF, 0x01} gives -255.
        int signIsh = (int) buffer[offset] << 8;
        int lo = buffer[offset + 1] & 0xff;
        return (short) (signIsh | lo);
    }

    /**
     * Write the given number of bytes from the stream's buffer (or a new
     * zeroed buffer if the stream has none)
     *
     * @param bytes the number of bytes to write
     * @return bytes requested, or the negative result of the stream
     */
    public static int writeBytes(int bytes, ByteStream stream) {
        if (bytes < 0) {
            throw new IllegalArgumentException("length negative: " + bytes);
        } else if (bytes == 0) {
            return 0;
        }
        // The stream's own buffer is written as it is. Only a newly allocated buffer is all zeros.
        byte[] buffer = stream.getBuffer();
        if (buffer == null || buffer.length == 0) {
            buffer = new byte[bytes];
        }
        int remaining = bytes;
        while (remaining > 0) {
            // remaining drops by the requested size rather than by the count the stream reports. A
            // result of 0 ends the loop, but the method still returns bytes.
            final int request = Math.min(remaining, buffer.length);
            final int written = stream.write(buffer, 0, request);
            if (written < 0)
                return written;
            else if (written == 0) {
                FileLog.debug(logTag, "writeBytes returned 0 so breaking out of loop");
                break;
            }
            remaining -= request;
        }
        return bytes;
    }

    /**
     * Wraps an integer sample freq. value, caching one instance per allowed
     * sample frequency and the silence sources made for it
     */
    public static class SampleFrequency {
        /**
         * List order is the MPEG-4 sampling-frequency index, 0 for 96000 up to 11 for 8000. The
         * static check below pins 44100 at index 4.
         */
        private static final List<Integer> sampleFreqValues = Arrays.asList(
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
                12000, 11025, 8000);
        private static final SampleFrequency[] sampleFreqCache = new SampleFrequency[SampleFrequency.sampleFreqValues
                .size()];
        /* a cache of silence sources, keyed by the number
         * of milliseconds of silence desired
         */
        private final SparseArray<SilenceSource> frameCache = new SparseArray<>();
        /**
         * Only one channel count is cached at a time, and switching counts empties frameCache.
         */
        private int cachedChannelCount = -1;

        public final int sampleFreq;
        public final byte sampleFreqIndex;
        public final byte[] headerBytes;

        static {
            if (SampleFrequency.sampleFreqValues
                    .get(4) != 44100)
                throw new IllegalStateException(
                        "Invalid values in SAMPLE_FREQ_VALUES!");
        }

        private SampleFrequency(int sampleFreq, byte sampleFreqIndex,
                byte[] headerBytes) {
            this.sampleFreq = sampleFreq;
            this.sampleFreqIndex = sampleFreqIndex;
            this.headerBytes = headerBytes;
        }

        public static SampleFrequency create(int sampleFreq,
                byte sampleFreqIndex) {

            // For 44100, which is index 4, the bytes are 0x12 and 0x08. The channel configuration
            // is always 1, whatever channel count is used elsewhere.
            byte headerByte0 = (byte) (
                    /* 5 bits. object type */
                    2 << 3
                            /* high 3 bits of sample freq index */
                            | sampleFreqIndex >> 1);
            byte headerByte1 = (byte) (
                    /* low bit of sample frequency index */
                    (sampleFreqIndex & 1) << 7
                            /* 4 bits. channel config */
                            | 1 << 3);
            byte[] headerBytes = new byte[] { headerByte0, headerByte1 };
            return new SampleFrequency(sampleFreq, sampleFreqIndex,
                    headerBytes);
        }

        /**
         * create a silence source
         *
         * @param time          the time in milliseconds
         * @param channelCountX the number of audio channels, 1 or more
         * @return the sound source
         */
        private SilenceSource createSoundSource(int time,
                int channelCountX) {
            return SilenceSource.fromMillis(time, this, channelCountX);
        }

        public static SampleFrequency fromManifest(PluginManifest manifest) {
            int freq = manifest
                    .getInt("sampleFrequency", -1);
            // A missing key gives -1 and throws here. Other values that are not listed throw in
            // forFrequency.
            if (freq < 0)
                throw new IllegalArgumentException(
                        "sampleFrequency not set in manifest");
            return forFrequency(freq);
        }

        public static SampleFrequency forFrequency(int freq) {
            final int sampleFreqIndex = SampleFrequency.sampleFreqValues.indexOf(freq);
            if (sampleFreqIndex < 0)
                throw new IllegalArgumentException(
                        "invalid freq: " + freq);
            SampleFrequency status;
            // Locked on AudioUtil.class so that each listed frequency gets exactly one shared
            // instance.
            synchronized (AudioUtil.class) {
                status = SampleFrequency.sampleFreqCache[sampleFreqIndex];
                if (status == null) {
                    status = SampleFrequency.create(freq, (byte) sampleFreqIndex);
                    SampleFrequency.sampleFreqCache[sampleFreqIndex] = status;
                }
            }
            return status;
        }

        /**
         * Get a cached instance of {@link SilenceSource}
         * 
         * @param time
         *            length in milliseconds of the silence that should be
         *            returned
         * @param channelCount
         *            number of channels in the format (e.g. mono)
         * @return the requested silence source
         */
        public SilenceSource getSoundSource(int time,
                int channelCount) {
            // Alternating between channel counts rebuilds the cache on every switch.
            if (this.cachedChannelCount < 0
                    || this.cachedChannelCount != channelCount) {
                this.cachedChannelCount = channelCount;
                this.frameCache.clear();
            }
            SilenceSource inst = this.frameCache.get(time);
            if (inst == null) {
                inst = this.createSoundSource(time, channelCount);
                this.frameCache.put(time, inst);
            }
            return inst;
        }

        @Override
        public String toString() {
            return "" + this.sampleFreq;
        }
    }
}
