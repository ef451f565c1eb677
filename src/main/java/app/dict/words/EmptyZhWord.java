/*
 * Represents the zero-length word, with one shared instance per language context cached in a
 * static map. Its methods give neutral answers: visiting succeeds with nothing visited, matching
 * finds nothing, form lookups return null, and merging hands back the other word unchanged.
 */
package app.dict.words;

import app.core.Dictionary;
import app.phonetic.SyllableSequence;
import com.lannora.dictroid.util.Language;

import java.util.HashMap;
import java.util.Map;

/** word with length 0, one instance per language context */
/* ensure to modify equals() to compare by value if add any data instance
 * variables! */
public class EmptyZhWord implements Word, SimpleWordCollection {

	/**
	 * Maps each language context to its single instance; only getInstance reads or writes it, and
	 * it does so under the class lock.
	 */
	private static final Map INSTANCES = new HashMap();

	private final Language context;

	private EmptyZhWord(Language context) {
		this.context = context;
	}

	/** @return cached instance with given language context */
	public static synchronized Word getInstance(Language context) {
		EmptyZhWord instance = (EmptyZhWord) INSTANCES.get(context);
		if (instance == null) {
			instance = new EmptyZhWord(context);
			INSTANCES.put(context, instance);
		}
		return instance;
	}

	@Override public boolean isSimplifiedOnly() {
		return false;
	}

	@Override public boolean visit(VariantVisitor visitor) {
		return true;
	}

	@Override public boolean isTraditionalOnly() {
		return false;
	}

	@Override public WordMatch findMatches(String guestWord, boolean longestOnly) {
		return null;
	}

	@Override public Language getContext() {
		return context;
	}

	@Override public Dictionary getDictionary() {
		// The context's file info is cast to Dictionary, so a context holding anything else fails
		// here with a ClassCastException.
		return (Dictionary) context.getFileInfo();
	}

	@Override public String getSimplified() {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof WordItem)) {
			return false;
		} else {
			// Any WordItem that WordOps.isEmptyWord accepts counts as equal, whatever its context,
			// which is why hashCode returns one constant.
			return WordOps.isEmptyWord((WordItem) obj);
		}
	}

	@Override
	public String getTraditional() {
		return null;
	}

	@Override public int hashCode() {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override public void accept(WordAssembler wordBuilder) {
	}

	@Override public boolean matches(Word guest) {
		/* empty word doesn't match anything */
		return false;
	}

	@Override public int length() {
		return 0;
	}

	@Override public boolean forEachSimple(SimpleWordVisitor visitor) {
		return true;
	}

	/** matches every form */
	@Override
	public boolean matchesForm(String guestForm) {
		return true;
	}

	@Override public SyllableSequence getPhonetic() {
		return null;
	}

	@Override public boolean forEachIndexed(AnnotatedSyllableVisitor visitor) {
		return true;
	}

	@Override public String toString() {
		return "<empty zh word>";
	}

	@Override
	public ZhMatcher mergeWith(Word guest) {
		// The empty word is neutral for merging: combining it with a guest gives back the guest
		// itself.
		return guest;
	}

	@Override public int getKind() {
		return 0x03;
	}

	@Override public boolean hasPhonetic() {
		return false;
	}

	@Override public Word filter(Word guest, boolean longestOnly) {
		return null;
	}
}
