package com.lannora.dictroid.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;

import com.lannora.dictroid.audio.AudioUtil.SampleFrequency;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Audio output format: a sample frequency and a channel count
 */
public class AudioOutputFormat {
    private static final String logTag = "c";
    private final SampleFrequency sampleFreq;
    private final int channelCount;

    public AudioOutputFormat(SampleFrequency sampleFreq, int channelCount) {
        this.sampleFreq = sampleFreq;
        this.channelCount = channelCount;
    }

    private int getChannelMask() {
        // Any count above 1 maps to stereo.
        return channelCount > 1
                ? AudioFormat.CHANNEL_OUT_STEREO
                : AudioFormat.CHANNEL_OUT_MONO;
    }

    private String getRawFileName() {
        // For example "audio_out-44100Hz.raw".
        return "audio_out-" + sampleFreq + "Hz.raw";
    }

    /**
     * Get the number of bytes per second for this format
     */
    public int getBytesPerSecond() {
        // Two bytes per 16-bit sample per channel, so 44100 Hz mono gives 88200.
        return (2 * channelCount) * sampleFreq.sampleFreq;
    }

    /**
     * Get an AAC {@link MediaFormat} for this sample rate and channel count,
     * e.g. for use by a {@link android.media.MediaCodec}
     * 
     * @param isADTS
     *            if true, configure the format for ADTS packets
     * @return the media format
     */
    public MediaFormat createMediaFormat(boolean isADTS) {
        final MediaFormat format = new MediaFormat();
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE,
                sampleFreq.sampleFreq);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        // Decoder output is limited to one channel whatever channelCount says.
        format.setInteger("aac-max-output-channel_count", 1);
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // With ADTS enabled, the codec gets a fixed codec-specific config that does not depend on
        // sampleFreq.
        if (isADTS) {
            format.setInteger("is-adts", 1);
            ByteBuffer csd0 = ByteBuffer.wrap(new byte[] { 17, -112 });
            format.setByteBuffer("csd-0", csd0);
        }
        return format;
    }

    /**
     * create the 7-byte ADTS header required to 'frame' raw AAC-packets
     * into valid ADTS frames.
     *
     * @param numDataBytes the number of AAC data bytes in the standard frame
     * @return the ADTS header bytes
     */
    public byte[] createADTSHeader(int numDataBytes) {
        byte sampleFreqIndex = sampleFreq.sampleFreqIndex;
        // total adts packet size = frame size + header size
        int frameLength = numDataBytes + 7;

        // fill in ADTS data without crc
        byte[] adtsHeader = new byte[7];
        adtsHeader[0] = (byte) 0xFF; // sync
        adtsHeader[1] = (byte) 0xF9; // sync, MPEG2, layer 0, protection absent
        // For 44100, which is index 4, this byte is 80.
        adtsHeader[2] = (byte) (
                // profile (2)
                (1 << 6) |
                        // sample freq index (4) + private bit (1) + channel count:
                        // MBS (1)
                        sampleFreqIndex << 2);
        // channel count (2 LSB) of 1, then the high bits of the frame length
        adtsHeader[3] = (byte) ((frameLength >> 11) + 64);
        adtsHeader[4] = (byte) ((frameLength & 0x7FF) >> 3);
        adtsHeader[5] = (byte) (((frameLength & 7) << 5) + 0x1F);
        adtsHeader[6] = (byte) 0xFC;
        return adtsHeader;
    }

    /**
     * Create an {@link AudioTrack} for this format with the given buffer
     * size.
     * 
     * @param bufferSizeBytes
     *            the length of the used buffer in bytes
     * @return the new audio track
     */
    public AudioTrack createAudioTrack(int bufferSizeBytes) {

        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA).build();
        final int channelMask = getChannelMask();
        final AudioFormat format = new AudioFormat.Builder()
                .setChannelMask(channelMask)
                .setSampleRate(sampleFreq.sampleFreq)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
        final AudioTrack track = new AudioTrack(audioAttributes, format,
                bufferSizeBytes, AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
        final int state = track.getState();
        // The track is released before throwing so that the failed native track is not left open.
        if (state != AudioTrack.STATE_INITIALIZED) {
            track.release();
            throw new IllegalStateException("AudioTrack state: " + state
                    + ", sr: " + sampleFreq.sampleFreq + ", chf: "
                    + channelMask + ", buf: " + bufferSizeBytes);
        }
        return track;
    }

    public int getMinBufferSize() {
        return AudioTrack.getMinBufferSize(sampleFreq.sampleFreq,
                getChannelMask(), AudioFormat.ENCODING_PCM_16BIT);
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Get a cached 200 ms {@link SilenceSource}
     * 
     * @return the requested silence source
     */
    public SilenceSource getShortSource() {
        return getSoundSource(200);
    }

    public File getRawOutputFile() {
        return new File(Environment.getExternalStorageDirectory(),
                getRawFileName());
    }

    /**
     * Get a cached 400 ms {@link SilenceSource}
     * 
     * @return the requested silence source
     */
    public SilenceSource getLongSource() {
        return getSoundSource(400);
    }

    /**
     * Get a cached instance of {@link SilenceSource}
     *
     * @param time length in milliseconds of the silence that should be
     *             returned
     * @return the requested silence source
     */
    public SilenceSource getSoundSource(int time) {
        return sampleFreq.getSoundSource(time, channelCount);
    }

    public int bytesForFrames(int frames) {
        // For example, 100 frames in stereo gives 400 bytes.
        return 2 * channelCount * frames;
    }

    public int samplesToMillis(int samples) {
        // For example, 88200 samples at 44100 Hz gives 1000.
        return samples * 1000 / 2 / sampleFreq.sampleFreq;
    }

    /**
     * Put the header bytes of the sample frequency into the given buffer
     *
     * @param buffer
     *            the target buffer
     * @param addAdtsHeader
     *            not used
     * @return number of bytes written to buffer
     */
    public int putSilence(ByteBuffer buffer, boolean addAdtsHeader) {
        final byte[] header = sampleFreq.headerBytes;
        final int bytesWritten = header.length;
        if (AudioUtil.debugEnabled) {
            FileLog.debug(logTag, "put: " + TextHelper.toHexString(header));
        }
        // The buffer needs room for the header bytes, or ByteBuffer.put throws
        // BufferOverflowException.
        buffer.put(header);
        return bytesWritten;
    }

    @Override
    public String toString() {
        return "{" + "sampleFreq=" + sampleFreq + ", channelCount="
                + channelCount + "}";
    }
}
