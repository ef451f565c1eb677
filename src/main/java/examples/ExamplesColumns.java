/*
 * Holds the examples database table and column names as shared string constants, so SQL built
 * elsewhere uses one spelling.
 */
package examples;

public abstract class ExamplesColumns {
		public static String examplesTable = "examples", encSentenceColumn = "enc_sentence", tradColumn = "trad", simpColumn = "simp", phoneticColumn = "phonetic",
				englishColumn = "english", prefixIdColumn = "prefix_id", externalUriColumn = "external_uri", hanziWordLookup = "hanzi_word_lookup", exampleIdColumn = "example_id",
				prefixColumn = "prefix";
}
