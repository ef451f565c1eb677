/*
 * Holds one colour per tone, five or six of them, and converts between that array, a run of
 * six-hex-digit groups and coloured numeral labels. Colours can come from a hex string via
 * parseColors or from the first matching run on the clipboard. The array can then be edited per
 * tone and written back with toHexString.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.TextHelper;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToneColors {

	/**
	 * Index is tone minus one; getColors and setColor work on this same array, so edits through
	 * either change equals and hashCode results.
	 */
	final int[] colors;

	/**
	 * Each tone number is appended and coloured in its own span, followed by a space and the
	 * pinyin lower-cased with the US locale; e.g. five colours and NI3 give 12345 ni3.
	 */
	public static CharSequence formatWithTones(String pinyinStr, int[] colors) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (int i = 0; i < colors.length; i++) {
			builder.append(String.valueOf(i + 1));
			builder.setSpan(new ForegroundColorSpan(colors[i]),
					builder.length() - 1, builder.length(), 0);
		}
		builder.append(' ').append(pinyinStr.toLowerCase(Locale.US));
		return builder;
	}

	public static ToneColors fromSettings(int numTones, Context context) {
		String clip = AppUtils.getClipboardText(false, context);
		if (TextHelper.isBlank(clip))
			return null;
		// Word boundaries require a standalone run of exactly numTones times six hex digits, e.g.
		// 30 for five tones; a longer run doesn't match.
		final Pattern regex = Pattern.compile(
				"\\b[a-f0-9]{" + (numTones * 6) + "}\\b", Pattern.CASE_INSENSITIVE);
		Matcher matcher = regex.matcher(clip);
		if (!matcher.find())
			return null;
		return parseColors(matcher.group(), numTones);
	}

	static ToneColors parseColors(String rawColors, int numTones) {
		if (TextHelper.isBlank(rawColors))
			return null;
		if (rawColors.startsWith("#")) {
			rawColors = rawColors.substring(1);
		}
		if (rawColors.length() != numTones * 6) {
			return null;
		}
		try {
			int[] colors = new int[numTones];
			for (int i = 0; i < numTones; ++i) {
				// Each six-digit slice becomes one #RRGGBB colour. A bad slice, or a tone count
				// other than five or six, makes the parser or the constructor throw, which yields
				// null.
				colors[i] = Color.parseColor("#" + rawColors.substring(i * 6, i * 6 + 6));
			}
			return new ToneColors(colors);
		} catch (Exception e) {
			return null;
		}
	}
	
	public ToneColors(int... rawColors) {
		if (rawColors.length != 5 && rawColors.length != 6)
			throw new IllegalStateException("rawColors is wrong length: "
					+ Arrays.toString(rawColors));
		this.colors = rawColors;
	}

	@Override
	public ToneColors clone() {
		return new ToneColors(Arrays.copyOf(colors, colors.length));
	};

	public String toHexString() {
		StringBuilder value = new StringBuilder();
		for (int color : colors) {
			// make sure we have six hex digits
			value.append(String.format("%06X", 0xFFFFFF & color));
		}
		return value.toString();
	}

	public int getColor(int toneNum) {
		// Tones outside 1 to length, such as 0, fall back to dark gray instead of throwing.
		if (!(toneNum >= 1 && toneNum <= colors.length))
			return Color.DKGRAY;
		return colors[toneNum - 1];
	}

	public int[] getColors() {
		return colors;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ToneColors))
			return false;
		ToneColors other = (ToneColors) o;
		if (!Arrays.equals(colors, other.colors))
			return false;
		return true;
	}

	public CharSequence toNumberedLabels() {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (int i = 0; i < colors.length; i++) {
			builder.append(String.valueOf(i + 1));
			builder.setSpan(new ForegroundColorSpan(colors[i]),
					builder.length() - 1, builder.length(), 0);
		}
		return builder;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(colors);
	}

	/**
	 * @throws IllegalArgumentException if tone falls outside of range
	 */
	public void setColor(int tone, int color) {
		if (!(tone >= 1 && tone <= colors.length))
			throw new IllegalArgumentException("illegal tone: " + tone);
		colors[tone - 1] = color;
	}

	public static interface ColorScheme {
		public String name();

		public int[] getColors();
	}
}
