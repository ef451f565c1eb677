package com.lannora.dictroid.ui;

import app.phonetic.Phonetic;

/**
 * Marks a Chinese word within styled text. Text exported to Anki carries the word's simplified and
 * traditional forms and its reading in place of the marked characters.
 */
public class ChineseWordSpan {
	public final String simplified;
	public final String traditional;
	public final Phonetic phonetic;

	public ChineseWordSpan(String simplified, String traditional, Phonetic phonetic) {
		this.simplified = simplified;
		this.traditional = traditional;
		this.phonetic = phonetic;
	}
}
