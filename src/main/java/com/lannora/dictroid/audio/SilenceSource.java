package com.lannora.dictroid.audio;

import audio.AudioItem;
import audio.ByteStream;

import com.lannora.dictroid.audio.AudioUtil.SampleFrequency;

public class SilenceSource implements AudioItem {
    private final int byteLength;

    public SilenceSource(int byteLength) {
        this.byteLength = byteLength;
    }

    public static SilenceSource of(int byteLength) {
        return new SilenceSource(byteLength);
    }

    public static SilenceSource fromMillis(int time,
            SampleFrequency sampleFreq, int channelCount) {
        // Integer division truncates. 200 ms at 44100 Hz gives 8820 frames, which is 17640 bytes
        // in mono. At 96000 Hz, a time above about 22369 ms overflows int.
        int frames = (sampleFreq.sampleFreq * time) / 1000;
        return fromFrames(frames, channelCount);
    }

    public static SilenceSource fromFrames(int frames, int channelCount) {
        final int byteLength = 2 * channelCount * frames;
        return of(byteLength);
    }

    /**
     * Write the bytes needed to represent the specified time in silence
     *
     * @return number of bytes written, or the negative result of the stream
     */
    @Override
    public int writeTo(ByteStream stream) {
        // Negative stream results are passed through unchanged.
        return AudioUtil.writeBytes(byteLength, stream);
    }

    @Override
    public String toString() {
        return "";
    }
}
