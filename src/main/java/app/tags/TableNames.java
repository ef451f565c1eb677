package app.tags;

/**
 * Qualified names of the tables of an attached vocabulary database, as tags put them into their
 * queries.
 */
public interface TableNames {
	/** The table of words: "words" in core vocab, "list" in user words. */
	String getWordsTable();

	/** The table that links words to tags; core tags cover ranges of its ids. */
	String getIndexTable();

	String listTable();

	String tagsTable();

	String taggingTable();
}
