/*
 * Lazily reads a packed audio asset's index and decodes individual clips from its data stream.
 * ensureInitialised parses the index into prefix → key → (offset, size) and creates an
 * AacPacketDecoder. The decoder's channel count is checked against the asset, then stored in
 * preferences as defaultChannelCount for the next instance. open resolves a word to an index entry
 * and returns an AudioItem that, when written, reads that byte range, decodes it under the
 * instance lock and pads short output. Subclasses supply both asset streams, an asset name and the
 * cache key. release drops the decoder and index, so the next use rebuilds both.
 */
package com.lannora.dictroid.audio;

import app.analytics.AnalyticsFacade;
import app.phonetic.PhoneticUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Pair;

import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.FileLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import audio.AudioItem;
import audio.ByteStream;

/**
 * Encapsulates reading of a <code>ZhAudioPlugin</code>'s index and audio data.
 * Subclasses supply the asset streams.
 */
public abstract class EeaAtomicSoundFactoryBase {

    /**
     * Thrown by createDecoder when the first channel-count resolution fails for any reason,
     * wrapping the original exception.
     */
    public static class CalculateChannelCountException extends RuntimeException {

        public CalculateChannelCountException(Throwable cause) {
            super("Unable to calculate channel count", cause);
        }
    }

    private static final String TAG = EeaAtomicSoundFactoryBase.class.getSimpleName();

    /**
     * Channel counts shared by all instances and keyed by the subclass's getCacheKey for a source
     * and asset index, so while caching is on each key is probed at most once.
     */
    private static final Map channelCountCache = Collections
            .synchronizedMap(new HashMap());
    
    /**
     * When false, resolveChannelCount probes the asset every time and neither reads nor fills the
     * cache.
     */
    public static boolean cacheEnabled = true;
    
    private final Context context;
    
    private final AudioUtil.SampleFrequency source;
    
    private final int assetIndex;

    /**
     * Starts from the stored defaultChannelCount and is replaced by the decoder's actual count in
     * ensureInitialised.
     */
    private int channelCount;
    private AacPacketDecoder decoder;
    private AacPacketDecoder.OutputFormatListener decodeListener;

    /**
     * Null until ensureInitialised runs and again after release; maps each prefix to a sorted map
     * from key to a Pair of (offset, size) in the data stream.
     */
    private Map index;

    private AudioOutputFormat mediaFormat;

    /**
     * NOTE: the index is not read until it is first needed.
     */
    protected EeaAtomicSoundFactoryBase(
            ZhAudioPlugin packageDir,
            final AudioUtil.SampleFrequency source,
            int assetIndex, 
            final AacPacketDecoder.OutputFormatListener decodeListener,
            final Context ctx) {
        this.context = ctx;
        this.source = source;
        this.assetIndex = assetIndex;
        this.decodeListener = decodeListener;
        // Defaults to 1 when nothing was stored; a stored value comes from an earlier instance's
        // ensureInitialised.
        this.channelCount = AppPreferences.getInstance(ctx).getInt(
                "defaultChannelCount",
                1);
        if (channelCount != 1) {
            FileLog.info(TAG, "Using default channel count: " + channelCount);
        }
    }

    private int resolveChannelCount(final AacPacketDecoder decoder,
            AudioUtil.SampleFrequency source, int assetIndex, Context ctx) {
        String key = getCacheKey(source, assetIndex);
        if (!cacheEnabled) {
            return calculateChannelCount(decoder, ctx);
        }
        // This unlocked lookup is a fast path; the same lookup is repeated inside the lock so that
        // two threads racing on a miss compute the count only once.
        Integer channelCount = (Integer) channelCountCache.get(key);
        if (channelCount != null) {
            return channelCount.intValue();
        }
        
        // The lock is class-wide, so probes for different assets are also serialized.
        synchronized (PluginAudioProvider.class) {
            channelCount = (Integer) channelCountCache.get(key);
            if (channelCount != null) {
                return channelCount.intValue();
            }
            channelCount = calculateChannelCount(decoder, ctx);
            channelCountCache.put(key, channelCount);
            return channelCount.intValue();
        }
    }

    private int calculateChannelCount(AacPacketDecoder decoder,
            Context ctx) {
        if (AudioUtil.debugEnabled) {
            FileLog.debug(TAG, "Calculating channel count...");
        }
        // Probes the first entry of the first prefix; both maps are TreeMaps, so these are the
        // lowest keys. This needs the index loaded and non-empty, otherwise next() throws, which
        // createDecoder wraps in CalculateChannelCountException.
        Map indexMap = (Map) index.values().iterator().next();
        Pair posSize = (Pair) indexMap.values().iterator().next();
        byte[] eeaBytes = readEeaBytes(((Integer) posSize.first).intValue(),
                ((Integer) posSize.second).intValue());
        if (eeaBytes == null) {
            FileLog.warning(
                    TAG,
                    "Using default channel count because cannot read first eeaBytes: "
                            + posSize);
            // An unreadable sample falls back to 1 rather than failing decoder setup.
            return 1;
        }
        int calculatedCount = decoder.getChannelCount(eeaBytes);
        
        if (AudioUtil.debugEnabled) {
            FileLog.debug (TAG, "...calculated channel count: " + calculatedCount);
        }
        
        if (calculatedCount != 1) {
            AppPreferences prefs = AppPreferences.getInstance(ctx);
            // The channelCountReported flag limits the analytics report of a count other than 1 to
            // the first occurrence per preferences store.
            if (!prefs.getBoolean("channelCountReported",
                    false)) {
                AnalyticsFacade.logLegacyExceptionWithParams(
                        "unexpectedAudioChannelCount", null,
                        String.valueOf(calculatedCount));
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("channelCountReported",
                        true);
                edit.apply();
            }
        }
        
        return calculatedCount;
    }

    protected abstract InputStream openAssetStream(boolean isIndex)
            throws IOException;

    protected abstract String getAssetName();

    protected abstract String getCacheKey(AudioUtil.SampleFrequency source,
            int assetIndex);

    private AudioItem createReader(final int offset, final int length) {
        return new AudioItem() {

            @Override
            public int writeTo(ByteStream output) throws FileNotFoundException {
                byte[] eeaBytes = readEeaBytes(offset, length);
                if (eeaBytes == null) {
                    String msg = String.format(
                            "Could not read data for: %s (%d, %d)",
                            getAssetName(), offset, length);
                    throw new FileNotFoundException(msg);
                }
                int bytesAdded;
                // Decoding happens under the instance lock, the same lock release takes, so the
                // decoder cannot be closed mid-decode; once it has been released, writeTo returns
                // -1.
                synchronized (EeaAtomicSoundFactoryBase.this) {
                    if (decoder == null) return -1;
                    bytesAdded = decoder.decode(eeaBytes, output, decodeListener);
                }
                // Positive output shorter than 44000 bytes is padded to exactly 44000 through
                // AudioUtil.writeBytes. For example, 30000 decoded bytes get 14000 more and the
                // method returns 44000. Zero or negative decoder results are returned unchanged.
                if (bytesAdded > 0 && bytesAdded < 44000) {
                    int bytesWritten = AudioUtil.writeBytes(
                            44000 - bytesAdded, output);
                    // A negative result from the padding write is returned in place of the decoded
                    // count.
                    if (bytesWritten < 0)
                        return bytesWritten;
                    bytesAdded += bytesWritten;
                }
                return bytesAdded;
            }};
        
    }

    private AacPacketDecoder createDecoder(AudioUtil.SampleFrequency source, int assetIndex, Context ctx) {
        // The first decoder uses the stored channel count, and it is kept only if the asset's
        // resolved count matches.
        AudioOutputFormat outputFormat = new AudioOutputFormat(source,
                this.channelCount);

        AacPacketDecoder decoderSafe = AacPacketDecoder.create(outputFormat,
                assetIndex);

        int calculatedCountSafe;
        try {
            calculatedCountSafe = resolveChannelCount(decoderSafe, source,
                    assetIndex, ctx);
        } catch (Exception e) {
            throw new CalculateChannelCountException(e);
        }

        if (calculatedCountSafe == this.channelCount) {
            return decoderSafe;
        }

        FileLog.debug(TAG,
                "decoder channel count inconsistency, so recreating decoder with asset channel count: " + calculatedCountSafe);
        
        // Worked case: the stored count is 1 and the asset resolves to 2. The first decoder is
        // closed, a new one is built for 2, and the count is resolved again. With caching on, that
        // second resolution returns the cached 2, and a channelCountVerifySuccess event records 1
        // and 2.
        int originalChannelCount = this.channelCount;
        decoderSafe.close();

        AudioOutputFormat unsafeFormat = new AudioOutputFormat(source,
                calculatedCountSafe);
        AacPacketDecoder decoderUnsafe = AacPacketDecoder.create(unsafeFormat,
                assetIndex);

        // Unlike the first resolution, exceptions here are not wrapped and propagate as thrown.
        int calculatedCountUnsafe = resolveChannelCount(decoderUnsafe, source,
                assetIndex, ctx);
        if (calculatedCountUnsafe == calculatedCountSafe) {
            FileLog.info(TAG, "Successfully reconfigured decoder to use channel count: " + calculatedCountSafe);
            AnalyticsFacade
                    .legacyEventBuilder(
                            AnalyticsFacade.LogCategory.AUDIO,
                            "channelCountVerifySuccess")
                    .put("defaultChannelCount", originalChannelCount).put("calculatedCount", calculatedCountSafe).log();
        } else {
            AnalyticsFacade
                    .legacyEventBuilder(
                            AnalyticsFacade.LogCategory.AUDIO,
                            "channelCountVerifyError")
                    .put("defaultChannelCount", originalChannelCount)
                    .put("calculatedCount", calculatedCountSafe)
                    .put("secondCalculatedCount", calculatedCountUnsafe).log();
        }

        // The recreated decoder is returned whether or not the second resolution agreed; a
        // disagreement is only logged to analytics.
        return decoderUnsafe;
    }

    /**
     * NOTE: assumes readIndex has been called, and thereby index has been populated.
     */
    private byte[] readEeaBytes(int startOffset, int size) {
        // Offsets count from the start of the data stream, so the stream is reopened and skipped
        // forward on every read rather than kept open.
        int extraSkipRequired = startOffset;
        InputStream in = null;
        try {
            byte[] eeaBytes = new byte[size];
            in = openAssetStream(false);
            long skipResult;
            while (extraSkipRequired > 0) {
                // skip may move fewer bytes than requested, so it loops until the whole offset is
                // consumed.
                skipResult = in.skip(extraSkipRequired);
                if (skipResult < 0) {
                    FileLog.warning(TAG, "skip returned negative value for: "
                            + getAssetName());
                    return null;
                }
                extraSkipRequired -= skipResult;
                if (extraSkipRequired > 0) {
                    FileLog.debug(TAG, "Continuing to skip: "
                            + extraSkipRequired + " bytes");
                }
            }
            int readResult;
            int extraReadRequired = size;
            while (extraReadRequired > 0) {
                // read may also return fewer bytes, so each call fills from where the last one
                // stopped; reaching end of stream before size bytes yields null.
                readResult = in.read(eeaBytes, size - extraReadRequired,
                        extraReadRequired);
                if (readResult < 0) {
                    FileLog.warning(TAG, "read returned negative value for: "
                            + getAssetName());
                    return null;
                }
                extraReadRequired -= readResult;
                if (extraReadRequired > 0) {
                    FileLog.debug(TAG, "Continuing to read: "
                            + extraReadRequired + " bytes");
                }
            }
            return eeaBytes;
        } catch (IOException ioe) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    
    private Pair findIndexEntry(String key) {
        ensureInitialised();
        final String ENGLISH_PREFIX = "english";
        // A key with a slash is split at the first slash, so "english/cat" looks up key "cat"
        // under prefix "english".
        int slashIndex = key.indexOf('/');
        String prefix;
        if (slashIndex < 0) {
            // no explicit prefix, so derive one from the key
            prefix = PhoneticUtils.extractLetters(key);
            if (prefix == null) {
                // Check to see if this is an English word:
                if (key.length() == 1) {
                    char letter = key.charAt(0);
                    if (Character.isLetter(letter)) {
                        // single letters are looked up under the english prefix
                        prefix = ENGLISH_PREFIX;
                        key = String.valueOf(Character.toLowerCase(letter));
                    }
                    else return null;
                }
                else return null;
            }
        }
        else {
            prefix = key.substring(0, slashIndex);
            key = key.substring(slashIndex+1);
        }
        Map indexMap;
        // The lookup is locked and re-initialises, because release may have cleared the index
        // since the first ensureInitialised call.
        synchronized (this) {
            ensureInitialised();
            indexMap = (Map) index.get(prefix);
        }
        return indexMap == null ? null : (Pair) indexMap.get(key);
    }
    
    private Map readIndex() throws IOException {
        InputStream stream = null;
        try {
            int indexSize;
            byte[] indexBytes;
            try {
                stream = openAssetStream(true);
                // The index stream starts with a two-byte little-endian length, so bytes 0x10 then
                // 0x02 give 16 | (2 << 8) = 528 index bytes.
                int lowByte = stream.read(); // read in little endian format
                int hiByte = stream.read();
                if (lowByte < 0 || hiByte < 0) {
                    throw new IllegalStateException("Could not read hanzi count from start of index");
                }
                indexSize = lowByte | (hiByte << 8);
                indexBytes = new byte[indexSize];
                int totalIndexBytesRead = 0, status;
                while (totalIndexBytesRead < indexSize) {
                    status = stream.read(indexBytes, totalIndexBytesRead, indexSize-totalIndexBytesRead);
                    if (status < 0) {
                        break;
                    }
                    totalIndexBytesRead += status;
                }
                // A stream that ends before the declared length is treated as an error rather than
                // as a truncated index.
                if (totalIndexBytesRead < indexSize) {
                    throw new IllegalStateException("index size: " + indexSize + " too big for stream");
                }
            } catch (IOException ioe) {
                // An IOException while opening or reading makes readIndex return null rather than
                // throw.
                FileLog.debug(TAG, "no stroke plugin in assets");
                return null;
            }
        
            stream.close(); stream = null;
        
            Map index = new TreeMap(); // maps prefix -> (key -> (offset, size))
            // Clip offsets start right after the two length bytes and the index, then advance by
            // each entry's size. With indexSize 528 and a first entry of 300 bytes, the first two
            // entries sit at 530 and 830.
            int offset = 2 + indexSize;
            int byteIndex = 0, uShortSize, charWidth; String fileKey; String prefix; Map wordMap;
            while (byteIndex < indexSize) {
                // Each entry is a one-byte key length, the key bytes, and a two-byte little-endian
                // unsigned clip size.
                charWidth = indexBytes[byteIndex++];
                fileKey =  new String(indexBytes, byteIndex, charWidth);
                byteIndex += charWidth;
                uShortSize = (indexBytes[byteIndex++] & 0xFF) | ((indexBytes[byteIndex++] & 0xFF) << 8); // unsigned, little endian
                // Keys under english/ are stored without that prefix; all other keys are grouped
                // by the letters PhoneticUtils extracts.
                if (fileKey.startsWith("english/")) {
                    fileKey = fileKey.substring(8);
                    prefix = "english";
                }
                else prefix = PhoneticUtils.extractLetters(fileKey);
                
                if (prefix == null) {
                    FileLog.debug(TAG, "prefix null: " + fileKey);
                }
                else {
                    wordMap = (Map) index.get(prefix);
                    if (wordMap == null) index.put(prefix, wordMap = new TreeMap());
                    wordMap.put(fileKey, Pair.create(offset, uShortSize));
                }
                // The offset advances even for skipped entries, so later entries keep their
                // correct positions.
                offset += uShortSize;
            }
            // Guards that the entries consumed exactly the declared index length.
            if (byteIndex != indexSize) {
                throw new IllegalStateException("totalBytesRead: " + byteIndex + " but index expected to have: " + indexSize);
            }
            return index;
        } finally {
            if (stream != null) stream.close();
        }
    }
    
    public AudioItem open(String word) {
        Pair indexInfo = findIndexEntry(word);
        return indexInfo == null ? null : createReader (((Integer) indexInfo.first).intValue(), ((Integer) indexInfo.second).intValue());
    }
    
    /**
     * Prepares the decoder and index for streaming.
     */
    public void ensureInitialised() {
        // the index and decoder are created lazily
        if (index == null || decoder == null) {
            // The unlocked null check skips the lock once both exist. The checks are repeated
            // under the lock so that only one thread reads the index or builds the decoder.
            synchronized (this) {
                // The index is read before the decoder because channel-count probing in
                // createDecoder reads the first index entry.
                if (index == null) {
                    try {
                        long startMillis = SystemClock.uptimeMillis();
                        index = readIndex();
                        FileLog.info(TAG, "readIndex took: " +  (SystemClock.uptimeMillis() - startMillis) );
                    } catch (IOException ioe) {
                        throw new IllegalStateException("Unable to read index: " + getAssetName(), ioe);
                    }
                }
                if (decoder == null) {
                    this.decoder = createDecoder(source, assetIndex, context);
                    this.mediaFormat = this.decoder.getFormat();
                    int actualChannelCount = this.mediaFormat.getChannelCount();
                    // A count that differs from the stored one is saved as defaultChannelCount, so
                    // the next instance's first decoder starts with it.
                    if (this.channelCount != actualChannelCount) {
                        FileLog.info(TAG, "Updating channel count to: " + actualChannelCount);
                        this.channelCount = actualChannelCount;
                        SharedPreferences prefs = AppPreferences
                                .getInstance(context);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("defaultChannelCount",
                                actualChannelCount);
                        edit.apply();
                    }
                }
            }
        }
    }

    AudioOutputFormat getMediaFormat() {
        // If initialisation left no format, a placeholder built from the source and the current
        // channel count is cached and returned.
        if (this.mediaFormat == null) {
            FileLog.warning(TAG, "mediaFormat null, so ensuring initialised...");
            ensureInitialised();
            FileLog.warning(TAG, "...finished ensuring initialised. channelCount: " + this.channelCount);
            if (this.mediaFormat == null) {
                FileLog.warning(TAG, "mediaFormat still null so using dummy format");
                this.mediaFormat = new AudioOutputFormat(this.source, this.channelCount); 
            }
        }
        return this.mediaFormat;
    }
    
    public Set getKeysForPrefix(String prefix) {
        ensureInitialised();
        final Map indexMap = (Map) index.get(prefix);
        // Returns the index's own key set view for that prefix rather than a copy, or an empty set
        // for an unknown prefix.
        return indexMap == null ? Collections.emptySet() : indexMap.keySet();
    }
    
    public void release() {
        // Only a live decoder triggers cleanup; clearing the index along with it forces
        // ensureInitialised to re-read the index on the next use.
        if (decoder == null)
            return;
        synchronized (this) {
            decoder.close();
            decoder = null;
            index = null;
        }
    }
    
}
