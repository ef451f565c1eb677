/*
 * Decodes a packet of length-prefixed AAC frames into raw output bytes with Android's MediaCodec.
 * decode either passes straight through or buffers in memory, then calls decodeWithHeader.
 * decodeWithHeader parses an 8-byte header, hands the leading blank length to
 * AudioUtil.writeBytes, decodes the body with decodeRange, and fills any shortfall the same way.
 * decodeRange feeds frames to the codec and writes decoded chunks until the expected byte count is
 * reached. A decoder may keep its codec between calls; static flags shared by every instance
 * control codec reuse and one-time analytics reports.
 */
package com.lannora.dictroid.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import com.lannora.dictroid.util.FileLog;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsFacade.LogCategory;
import audio.ByteStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class AacPacketDecoder {
	private static final String TAG = "f";

	/**
	 * Created lazily in decodeRange and kept after a decode only while codecReuseEnabled is true;
	 * otherwise releaseCodec discards it when each decode ends.
	 */
	private MediaCodec codec = null;
	private final AudioOutputFormat format;
	private final MediaFormat mediaFormat;
	/**
	 * When set, the first input buffer of every decode holds format.putSilence data flagged
	 * BUFFER_FLAG_CODEC_CONFIG, so the first frame goes into the next input buffer.
	 */
	private final boolean configPending;
	/**
	 * Selects the MediaFormat variant and prefixes every in-bounds frame with a header from
	 * format.createADTSHeader before it is queued.
	 */
	private final boolean hasTrailingCrc;
	/**
	 * When set, decode collects all output in memory and passes it to the caller's stream in a
	 * single write.
	 */
	private final boolean bufferOutput;

	/**
	 * Shared by all instances and cleared for good by the first runtime failure on a reused codec.
	 * After that, every decode creates and releases its own codec.
	 */
	public static boolean codecReuseEnabled = true;
	/**
	 * Set by the first timed-out or slow first dequeue in any instance, so at most one of those
	 * two analytics reports is ever sent.
	 */
	private static boolean dequeueTimedOut = false;
	private static boolean slowStartupReported = false;

	/**
	 * Microseconds, as MediaCodec expects; 200000 is 200 ms. It is divided by 1000 where it is
	 * compared with millisecond durations.
	 */
	public static long dequeueTimeoutUs = 200000;


	private AacPacketDecoder(AudioOutputFormat format, boolean configurationPending, boolean trailingCrc, boolean bufferOutput) {
		if (AudioUtil.debugEnabled) FileLog.debug(TAG, "new decoder: format=" + format);
		this.format = format;
		this.mediaFormat = format.createMediaFormat(trailingCrc);
		this.configPending = configurationPending;
		this.hasTrailingCrc = trailingCrc;
		this.bufferOutput = bufferOutput;
	}


	/**
	 * Bit 0x1 means config pending, 0x2 trailing CRC, and 0x4 buffered output; any other bits are
	 * ignored. For example, flags 5 give a pending config and buffered output without ADTS
	 * headers.
	 */
	public static AacPacketDecoder create(AudioOutputFormat format, int decodeFlags) {
		boolean configurationPending = (decodeFlags & 0x1) != 0;
		boolean trailingCrc = (decodeFlags & 0x2) != 0;
		boolean bufferOutput = (decodeFlags & 0x4) != 0;
		return new AacPacketDecoder(format, configurationPending, trailingCrc, bufferOutput);
	}


	/**
	 * From offset, each frame is a 2-byte big-endian length that counts its own prefix, followed
	 * by the payload. headerlessPacketLength is the number of output bytes wanted. Returns the
	 * bytes written, or the first negative value returned by out. It is synchronized because it
	 * shares the codec field with releaseCodec.
	 */
	private synchronized int decodeRange(byte[] packet, int offset, int headerlessPacketLength, ByteStream out, OutputFormatListener outputFormatListener) {
		boolean reusingCodec = (codec != null);
		long startTimeMs = -1;
		long endTimeMs = -1;
		boolean logReleaseFailure = true;
		final int startOffset = offset;
		int bytesWrittenToOut = 0;
		try {
			if (codec == null) {
				codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
				if (codec == null) throw new NullPointerException("createDecoderByType returned null");
			}
			// This runs on every call, even with a reused codec, because releaseCodec stops the
			// codec at the end of each decode.
			codec.configure(mediaFormat, null, null, 0);
			codec.start();

			ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean pendingConfig = configPending;

			if (AudioUtil.debugEnabled) FileLog.debug(TAG, "timeoutUs: " + dequeueTimeoutUs);
			startTimeMs = SystemClock.uptimeMillis();
			long lastInputMs = startTimeMs;

			int totalBytesNotYetWrittenOutput = headerlessPacketLength;
			int numPacketsWrittenToInput = 0;
			int numPacketsWrittenToOutput = 0;

			// The first non-config output buffer is discarded and not counted toward the bytes
			// written.
			int numLeadingPacketsToInitiallyIgnore = 1;
			boolean leadingPacketPending = true;

			boolean sawInputEOS = false;
			// The loop also exits on an output EOS flag, or on an empty output poll after input
			// EOS.
			while (totalBytesNotYetWrittenOutput > 0) {
				int inputBufIndex = -1;
				if (!sawInputEOS) {
					long dequeueStartTimeMs = SystemClock.uptimeMillis();
					inputBufIndex = codec.dequeueInputBuffer(dequeueTimeoutUs);
					@SuppressWarnings("UnnecessaryLocalVariable") long dequeueEndTimeMs = SystemClock.uptimeMillis();
					long dequeueDurationMs = dequeueEndTimeMs - dequeueStartTimeMs;
					boolean dequeueTimeoutWasNotYetReported = !dequeueTimedOut;
					// With the default timeout the threshold is 200 ms. A dequeue of 200 ms or
					// more counts as a timeout, and a first dequeue of 25 to 199 ms counts as a
					// slow start.
					boolean dequeueTimedOutNow = dequeueDurationMs >= (dequeueTimeoutUs / 1000L);
					boolean dequeueSlowFirstTimeNow = !dequeueTimedOutNow && numPacketsWrittenToInput == 0 && dequeueDurationMs >= 25;
					if (dequeueTimeoutWasNotYetReported && (dequeueTimedOutNow || dequeueSlowFirstTimeNow)) {
						dequeueTimedOut = true;
						if (dequeueTimedOutNow) {
							AnalyticsFacade.legacyEventBuilder(LogCategory.AUDIO, "mediaCodecDequeueInputBufferTimedOut")
									.withTimeout(dequeueTimeoutUs)
									.addInt("inputBufIndex", inputBufIndex)
									.addInt("numPacketsWrittenToInput", numPacketsWrittenToInput)
									.addInt("numPacketsWrittenToOutput", numPacketsWrittenToOutput).send();
						} else {
							AnalyticsFacade.logStatsValue("mediaCodecDequeueInputBufferSlowFirstTime", (int) dequeueDurationMs);
						}
					}
					if (inputBufIndex < 0) {
						FileLog.debug(TAG, "no input buffer available (timeout: " + dequeueTimeoutUs + ")");
					} else {
						ByteBuffer inputBuf = codecInputBuffers[inputBufIndex];
						lastInputMs = dequeueEndTimeMs;
						((Buffer) inputBuf).clear();
						if (pendingConfig) {
							if (AudioUtil.debugEnabled) FileLog.debug(TAG, "writing pending config");
							int configLen = format.putSilence(inputBuf, hasTrailingCrc);
							if (AudioUtil.debugEnabled) FileLog.debug(TAG, "queue config input: " + inputBufIndex);
							codec.queueInputBuffer(inputBufIndex, 0, configLen, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
							pendingConfig = false;
						} else if (offset + 2 < packet.length) {
							int packetReadIndex = offset + 2;
							short packetLength = AudioUtil.readShortBigEndian(offset, packet);
							// the stored length includes its own 2-byte prefix
							int payloadLength = packetLength - 2;
							if (AudioUtil.debugEnabled) FileLog.debug(TAG, "Just read packet: " + packetLength);
							// A stored length below 2, a payload running past the array, or a
							// frame too big for the codec buffer ends input with EOS instead of
							// throwing; any later frames are dropped.
							boolean payloadInBounds = payloadLength >= 0 && payloadLength <= packet.length - packetReadIndex;
							byte[] adtsHeader = (payloadInBounds && hasTrailingCrc) ? format.createADTSHeader(payloadLength) : null;
							int inputLength = adtsHeader != null ? adtsHeader.length + payloadLength : payloadLength;
							if (!payloadInBounds || inputLength > inputBuf.remaining()) {
								FileLog.warning(TAG, "Invalid packet length: " + packetLength);
								offset = packet.length;
								codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								sawInputEOS = true;
							} else {
								if (adtsHeader != null) {
									inputBuf.put(adtsHeader);
								}
								offset = packetReadIndex;
								inputBuf.put(packet, packetReadIndex, payloadLength);
								if (AudioUtil.debugEnabled) FileLog.debug(TAG, "queue input: " + inputBufIndex + "(size:" + inputLength + ", time:" + 0 + ")");
								codec.queueInputBuffer(inputBufIndex, 0, inputLength, 0, 0);

								if (leadingPacketPending) {
									leadingPacketPending = false;
								}
								numPacketsWrittenToInput++;
								offset = packetReadIndex + payloadLength;
							}
						} else {
							offset = packet.length;
							if (AudioUtil.debugEnabled) FileLog.debug(TAG, "Writing end of stream to decoder");
							if (AudioUtil.debugEnabled) FileLog.debug(TAG, "queue EOS input: " + inputBufIndex + "(time:" + 0 + ")");
							codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							sawInputEOS = true;
						}
					}
				}
				// While input remains, the output poll does not wait, so feeding continues. After
				// EOS it waits up to dequeueTimeoutUs for the codec to drain.
				int outputBufIndex = codec.dequeueOutputBuffer(info, sawInputEOS ? dequeueTimeoutUs : 0);

				if (outputBufIndex >= 0) {
					ByteBuffer outputBuf = codecOutputBuffers[outputBufIndex];

					// Gets the ByteBuffer to a matching size
					if (AudioUtil.debugEnabled) FileLog.debug(TAG, "info.offset/size: " + info.offset + "/" + info.size);
					((Buffer) outputBuf).position(info.offset);
					((Buffer) outputBuf).limit(info.offset + info.size);

					int chunkSize = info.size;
					byte[] chunk = new byte[chunkSize];
					outputBuf.get(chunk); // Read the buffer all at once
					if (AudioUtil.debugEnabled)
						FileLog.verbose(TAG, "got frame. size: " + chunk.length);

					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						if (AudioUtil.debugEnabled) FileLog.debug(TAG, "Skipping codec config");
					} else if (numLeadingPacketsToInitiallyIgnore > 0) {
						if (AudioUtil.debugEnabled) FileLog.debug(TAG, "Ignoring leading packet");
						numLeadingPacketsToInitiallyIgnore--;
					} else {
						int packetBytesToWrite, nextPacketRemaining;
						// Output is capped at the expected total. For example, with 1000 bytes
						// still wanted and a 4096-byte chunk, only 1000 bytes are written and the
						// loop ends.
						if (totalBytesNotYetWrittenOutput >= chunk.length) {
							packetBytesToWrite = chunk.length;
							nextPacketRemaining = totalBytesNotYetWrittenOutput - packetBytesToWrite;
						} else {
							packetBytesToWrite = totalBytesNotYetWrittenOutput;
							nextPacketRemaining = 0;
						}

						int written = out.write(chunk, 0, packetBytesToWrite);
						if (written < 0) {
							// The finally block still stops the codec on this early return.
							return written;
						}

						totalBytesNotYetWrittenOutput = nextPacketRemaining;
						bytesWrittenToOut += packetBytesToWrite;
						numPacketsWrittenToOutput++;
					}
					((Buffer) outputBuf).clear();
					if (AudioUtil.debugEnabled) FileLog.debug(TAG, "Releasing output buffer: " + outputBufIndex);
					codec.releaseOutputBuffer(outputBufIndex, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						if (AudioUtil.debugEnabled) FileLog.debug(TAG, "detected end of output stream");
						break;
					}
				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					if (AudioUtil.debugEnabled) FileLog.debug(TAG, "dequeue result: " + outputBufIndex);
					// Output indices refer to the new array once the codec reports that its
					// buffers changed.
					codecOutputBuffers = codec.getOutputBuffers();
				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					if (AudioUtil.debugEnabled) FileLog.debug(TAG, "dequeue result: " + outputBufIndex);
					MediaFormat outFormat = codec.getOutputFormat();
					if (AudioUtil.debugEnabled) FileLog.debug(TAG, "Output format has changed to " + outFormat);
					if (outputFormatListener != null) {
						// Called synchronously inside this loop, possibly before any bytes reach
						// out.
						outputFormatListener.onOutputFormatChanged(outFormat);
					}
				} else {
					// no output available yet
					if (inputBufIndex < 0 && !sawInputEOS) {
						// This is the only place endTimeMs is set, so the slow-startup report in
						// finally can only follow this stall branch.
						endTimeMs = SystemClock.uptimeMillis();
						if (reusingCodec && codecReuseEnabled) {
							long durationMs = SystemClock.uptimeMillis() - startTimeMs;
							throw new IllegalStateException("No input buffers or output buffers for reused codec (so will try again with new codec). Duration: " + durationMs);
						}
						long diff = SystemClock.uptimeMillis() - lastInputMs;
						if (diff > 500) {
							throw new IllegalStateException("Unable to decode audio (timeout)");
						}
					}
					if (sawInputEOS) {
						// This poll already waited up to dequeueTimeoutUs, so the decode ends with
						// fewer bytes than expected.
						FileLog.debug(TAG, "Nothing being written to output, and already seen end of input, so abandoning decode");
						break;
					}
				}
			}

			int totalBytesWritten = headerlessPacketLength - totalBytesNotYetWrittenOutput;
			if (AudioUtil.debugEnabled) FileLog.debug(TAG, "numPacketsWrittenToInput: " + numPacketsWrittenToInput);
			if (AudioUtil.debugEnabled) FileLog.debug(TAG, "numPacketsWrittenToOutput: " + numPacketsWrittenToOutput);
			if (AudioUtil.debugEnabled) FileLog.debug(TAG, "numBytesWritten: " + totalBytesWritten);
			if (AudioUtil.debugEnabled && totalBytesNotYetWrittenOutput > 0)
				FileLog.warning(TAG, "Not all bytes were written. Wrote " + totalBytesWritten + " of " + headerlessPacketLength);

			return totalBytesWritten;
		} catch (IOException e) {
			// This flag suppresses logging of stop and release errors in finally after a failure.
			logReleaseFailure = false;
			throw new IllegalStateException(e);
		} catch (RuntimeException e) {
			logReleaseFailure = false;
			// On a failure with a reused codec, reuse is disabled for all instances, the codec is
			// released by force, and decoding restarts from startOffset with a new codec. Because
			// the retry's codec is not reused, it cannot retry again.
			if (reusingCodec && codecReuseEnabled) {
				AnalyticsFacade.logCategoryParamsError(LogCategory.AUDIO, "disableCodecReuse", e, Build.MODEL);
				codecReuseEnabled = false;
				releaseCodec(true, false);
				codec = null;
				FileLog.debug(TAG, "Trying again...");
				final ByteStream target = out;
				final int alreadyWritten = bytesWrittenToOut;
				// Drops the first alreadyWritten bytes so the caller does not get them twice.
				// Example: with 3000 already written, a 2048-byte chunk is skipped whole and
				// reports 2048; the next chunk skips 952, forwards 1096, and reports the written
				// count plus 952.
				ByteStream retryOut = alreadyWritten == 0 ? out : new ByteStream() {
					private int toSkip = alreadyWritten;

					@Override
					public int write(byte[] b, int off, int len) {
						int skip = Math.min(toSkip, len);
						toSkip -= skip;
						if (skip == len) return len;
						int w = target.write(b, off + skip, len - skip);
						return w < 0 ? w : w + skip;
					}

					@Override
					public byte[] getBuffer() {
						return target.getBuffer();
					}
				};
				return decodeRange(packet, startOffset, headerlessPacketLength, retryOut, outputFormatListener);
			}
			throw e;
		} finally {
			// The codec is stopped after every call, and also released when reuse is off. After a
			// retry, the retry has already released it, so the codec is null here.
			releaseCodec(false, logReleaseFailure);
			if (endTimeMs >= 0) {
				long decodeTimeMs = endTimeMs - startTimeMs;
				// Reported at most once per class load, and only when the stall branch measured
				// more than 10 ms.
				if (decodeTimeMs > 10 && !slowStartupReported) {
					slowStartupReported = true;
					AnalyticsFacade.logPerformance("decoderSlowStartup", decodeTimeMs);
				}
			}
		}
	}

	/**
	 * Returns the total bytes produced, or -1 for a bad header, or a negative value passed up from
	 * out.
	 */
	private int decodeWithHeader(byte[] packet, ByteStream out, OutputFormatListener outputFormatListener) {
		Pair<Integer, Short> headerInfo = parseHeader(packet);
		if (headerInfo == null) {
			FileLog.warning(TAG, "Unable to read header");
			return -1;
		}
		int rawLen = headerInfo.first;
		short leadingBlankLen = headerInfo.second;
		if (leadingBlankLen < 0) {
			FileLog.warning(TAG, "Negative leading blank sample length: " + leadingBlankLen);
			return -1;
		}

		int decodedLen = 0;

		// The header lengths are frame counts and are converted to bytes here.
		rawLen = format.bytesForFrames(rawLen);
		int leadingBlankBytes = format.bytesForFrames(leadingBlankLen);

		if (leadingBlankBytes > 0) {
			int b;
			if ((b = AudioUtil.writeBytes(leadingBlankBytes, out)) < 0)
				return b;
			decodedLen += leadingBlankBytes;
		}
		// For example, if rawLen converts to 4096 bytes and the blank part to 256, decodeRange is
		// asked for 3840 bytes, starting after the 8-byte header.
		int remaining = rawLen - decodedLen;
		int expectedTotalLen = remaining;
		int b;
		if ((b = decodeRange(packet, 8, remaining, out, outputFormatListener)) < 0)
			return b;
		// This simplifies to b. If 3000 of 3840 bytes decode, the last 840 bytes are passed to
		// writeBytes.
		int numSamplesDecoded = remaining - (expectedTotalLen - b);
		remaining -= numSamplesDecoded;
		decodedLen += numSamplesDecoded;
		if (remaining > 0) {
			if ((b = AudioUtil.writeBytes(remaining, out)) < 0)
				return b;
			decodedLen += remaining;
		}
		// A mismatch is only logged; the actual count is still returned.
		if (decodedLen != rawLen)
			FileLog.warning(TAG, "Bytes written: " + decodedLen + " not the same as raw length: " + rawLen);
		return decodedLen;
	}

	/**
	 * Reads the header data located in the first 8 bytes
	 *
	 * @return [first] the length of the audio data and [second] the length of the leading blank samples
	 */
	public static Pair<Integer, Short> parseHeader(byte[] data) {
		// Returns null for arrays under 8 bytes or a nonzero version. Example: bytes 00 00 00 00
		// 04 00 00 40 give a raw length of 1024 and a blank length of 64.
		if (data.length < 8) return null;

		// header version
		short version = AudioUtil.readShortBigEndian(0, data);
		if (version != 0) {
			FileLog.debug(TAG, "Unsupported header: " + version);
			return null;
		}

		// Masking with 0xFF stops sign extension of each byte. A top byte of 0x80 or more still
		// makes rawLen negative, and that is not checked here.
		int rawLen = (data[2] & 0xFF) << 24;
		rawLen |= (data[3] & 0xFF) << 16;
		rawLen |= (data[4] & 0xFF) << 8;
		rawLen |= data[5] & 0xFF;
		short leadingBlankLen = AudioUtil.readShortBigEndian(6, data);
		return new Pair<>(rawLen, leadingBlankLen);
	}

	/**
	 * Always stops the codec, but releases it only when forced or when reuse is off. Exceptions
	 * are swallowed and logged only if logFailure is set.
	 */
	private synchronized void releaseCodec(boolean force, boolean logFailure) {
		if (codec == null) return;
		if (AudioUtil.debugEnabled) FileLog.debug(TAG, "Stopping codec");
		try {
			codec.stop();
		} catch (Exception e) {
			if (logFailure) {
				AnalyticsFacade.logCategoryThrowable(LogCategory.AUDIO, "mediaCodecStopError", e);
			}
		}
		if (!codecReuseEnabled || force) {
			if (AudioUtil.debugEnabled) FileLog.debug(TAG, "Releasing codec");
			try {
				codec.release();
			} catch (Exception e) {
				if (logFailure) {
					AnalyticsFacade.logCategoryThrowable(LogCategory.AUDIO, "mediaCodecReleaseError", e);
				}
			}
			codec = null;
		}
	}

	/**
	 * Decodes the whole packet while discarding output, then reads the channel count from the
	 * first format change. The sink returns -1 once the count is known, which stops decodeRange at
	 * its next write. Falls back to 1 if no positive count was reported.
	 */
	public int getChannelCount(byte[] task) {
		final AtomicInteger channelCount = new AtomicInteger(-1);
		decodeWithHeader(task, new ByteStream() {
			@Override
			public int write(byte[] b, int off, int len) {
				// Until a positive count arrives, output is accepted and thrown away, so the
				// decode can run to the end.
				if (channelCount.get() >= 0) return -1;
				// stop decoding
				return len;
			}

			@Override
			public byte[] getBuffer() {
				return null;
			}
		}, new OutputFormatListener() {
			@Override
			public void onOutputFormatChanged(MediaFormat format) {
				int formatChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				FileLog.info(TAG, "Detected num channels: " + formatChannelCount);
				if (formatChannelCount > 0) {
					channelCount.set(formatChannelCount);
				} else {
					AnalyticsFacade.logCategoryErrorParams(LogCategory.AUDIO, "onOutputFormatChangedError", String.valueOf(formatChannelCount));
				}
			}
		});
		int channelCountInt = channelCount.get();
		if (channelCountInt < 1) {
			AnalyticsFacade.logCategoryErrorParams(LogCategory.AUDIO, "calculateChannelCountError", "onOutputFormatChangedNotCalled");
			channelCountInt = 1;
		}
		return channelCountInt;
	}

	public int decode(byte[] packet, final ByteStream out, OutputFormatListener outputFormatListener) {
		// While buffering, the wrapper always reports full success. The caller's stream sees one
		// write at the end, and its result becomes the return value.
		if (!bufferOutput) return decodeWithHeader(packet, out, outputFormatListener);
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int decodedHeader = decodeWithHeader(packet, new ByteStream() {
			@Override
			public int write(byte[] b, int off, int len) {
				buffer.write(b, off, len);
				return len;
			}

			@Override
			public byte[] getBuffer() {
				// getBuffer is delegated to the caller's stream.
				return out.getBuffer();
			}
		}, outputFormatListener);
		if (decodedHeader < 0) return decodedHeader;
		byte[] decoded = buffer.toByteArray();
		return out.write(decoded, 0, decoded.length);
	}

	public AudioOutputFormat getFormat() {
		return format;
	}

	public interface OutputFormatListener {
		void onOutputFormatChanged(MediaFormat format);
	}

	public void close() {
		// Releases the codec even when reuse is on; the next decode creates a new one.
		releaseCodec(true, false);
	}
}
