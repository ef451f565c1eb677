/*
 * Connects dictionary lookups to an Anki note store reached through NoteTypeManager. It finds or
 * creates a note type and a deck for one language, and stores their id and name in UserPreferences
 * under keys that end with the language code. Field order is fixed when the object is built: the
 * core field names come first, then one enabler field per card template. That order is shared by
 * fieldSpecs, getFieldMarks, createNoteType and the subclass's buildFieldValues. Most entry points
 * call findNoteType or resolveDeck first, which also brings the stored prefs up to date.
 */
package anki.hanping;

import app.analytics.AnalyticsFacade;
import app.lookup.LookupItem;
import app.lookup.WordUris;
import app.notetype.NoteTypeInfo;
import app.notetype.NoteType;
import app.notetype.NoteTypeManager;
import app.phonetic.PhoneticUtils;
import app.core.ChinesePrefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;

import com.lannora.dictroid.ui.ChineseWordSpan;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UserPreferences;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply the core field names, the sort field, the card templates and the mapping from
 * words to field values; this class does the prefs bookkeeping and the matching against note types
 * that already exist.
 */
abstract class AnkiNoteManager {

	private static final String TAG = "K";

	protected final Context context;

	private final NoteTypeManager api;

	/**
	 * Added to the end of every prefs key this class reads or writes, so each language keeps its
	 * own note type, deck and enabled card types.
	 */
	private final String language;

	/**
	 * Index 0 is the fallback enabled card type, and index i lines up with the i-th template sent
	 * to createNoteType and updateNoteType.
	 */
	private final CardTemplate[] cardTypes;

	final NoteField[] fieldSpecs;

	private final List coreFieldNames;

	private final String sortFieldName;

	/**
	 * Example: three core fields and two card types give five names, with the enablers at indexes
	 * 3 and 4.
	 */
	private final String[] fieldNames;

	protected AnkiNoteManager(String[] coreFieldNames, String sortFieldName, CardTemplate[] cardTypes, String language,
							  NoteTypeManager api, Context context) {
		this.context = context;
		this.api = api;
		this.coreFieldNames = Arrays.asList(coreFieldNames);
		this.fieldNames = AnkiNoteManager.concatFieldNames(coreFieldNames, cardTypes);
		this.fieldSpecs = new NoteField[fieldNames.length];
		for (int i = 0; i < fieldSpecs.length; i++) {
			this.fieldSpecs[i] = NoteField.fromName(fieldNames[i]);
		}
		this.sortFieldName = sortFieldName;
		this.cardTypes = cardTypes;
		this.language = language;
	}

	/**
	 * Values must be in fieldNames order, because fillFromList copies them into the note by
	 * position; null means nothing could be built.
	 */
	protected abstract String[] buildFieldValues(List words, CharSequence sortKey, String pronun,
			long phoneticType);

	/**
	 * checkCoverage asks this about a note type's first field, and a note type whose first field
	 * is rejected is never chosen.
	 */
	protected abstract boolean isWritableField(String fieldName);

	protected abstract List createCardTypes(String[] fieldNames);

	/**
	 * Returns null unless both the id is non-negative and the name is not blank, so half-stored
	 * state counts as nothing stored.
	 */
	private Pair loadNoteTypeFromPrefs() {
		UserPreferences prefs = UserPreferences.getInstance(this.context);
		long prefsNoteTypeId = prefs.getLong("anki.noteTypeId." + language, -1L);
		String prefsNoteTypeName = prefs.getString("anki.noteTypeName." + language,
				null);
		Pair result;
		if (prefsNoteTypeId >= 0L && !TextHelper.isBlank(prefsNoteTypeName)) {
			result = Pair.create(prefsNoteTypeId, prefsNoteTypeName);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Prefers the note type remembered in prefs, looked up by name first and then by id. A
	 * remembered type with PARTIAL coverage is kept only if its name starts with the default name.
	 * Otherwise it scans every note type whose name has that prefix and keeps the best match. The
	 * winner is written back to prefs when its id or name differs from what was stored. A
	 * SecurityException is logged and gives null.
	 */
	private NoteType findNoteType() {
		try {
			NoteType result = null, candidate;
			CoreFieldCoverage bestFieldCoverage = null;
			Pair prefsNoteType = loadNoteTypeFromPrefs();
			if (prefsNoteType != null) {
				FileLog.debug(TAG, "noteType in prefs: " + prefsNoteType.first + "," + prefsNoteType.second);
				candidate = api.findNoteTypeByName((String) prefsNoteType.second, 2);
				bestFieldCoverage = checkCoverage(candidate, true);
				if (bestFieldCoverage == CoreFieldCoverage.NONE) {
					candidate = null;
				}
				if (candidate == null) {
					candidate = api.findNoteTypeById(((Long) prefsNoteType.first), 2);
					bestFieldCoverage = checkCoverage(candidate, true);
					if (bestFieldCoverage == CoreFieldCoverage.NONE) {
						candidate = null;
					}
				}
				if (candidate != null && bestFieldCoverage == CoreFieldCoverage.PARTIAL) {
					String defaultNoteTypeName = buildNoteTypeName();
					if (!candidate.getName().startsWith(defaultNoteTypeName)) {
						FileLog.debug(TAG,
								"not using prefs note type because partially compatible can only match with default name: " + candidate);
						candidate = null;
					}
				}
				result = candidate;
			}
			if (result == null) {
				// pick the best matching note type with the default name
				List noteTypes = api.getNoteTypes(2);
				if (noteTypes != null && !noteTypes.isEmpty()) {
					String defaultNoteTypeName = buildNoteTypeName();
					for (Iterator it = noteTypes.iterator(); it.hasNext();) {
						candidate = (NoteType) it.next();
						if (!candidate.getName().startsWith(defaultNoteTypeName)) {
							continue;
						}
						CoreFieldCoverage fieldCoverage = checkCoverage(candidate, false);
						if (fieldCoverage == CoreFieldCoverage.NONE) {
							continue;
						}
						// Coverage ranks by enum order. Example: a PARTIAL match with 500 cards
						// loses to a FULL match with 10 cards, and between two FULL matches the
						// one with more cards wins.
						if (result == null
								|| fieldCoverage.compareTo(bestFieldCoverage) > 0
								|| (fieldCoverage.equals(bestFieldCoverage) && candidate.getCardCount() > result
										.getCardCount())) {
							FileLog.debug(TAG, String.format("Best noteType match so far: %s (%d)",
									candidate.getName(), candidate.getId()));
							bestFieldCoverage = fieldCoverage;
							result = candidate;
						}
					}
				}
			}
			if (result == null) {
				return null;
			}
			// Checking both id and name keeps prefs in step when the stored name found a type with
			// a new id, or when the stored id found a renamed type.
			if (prefsNoteType == null || result.getId() != ((Long) prefsNoteType.first)
					|| !TextUtils.equals(result.getName(), (CharSequence) prefsNoteType.second)) {
				FileLog.debug(TAG, "Updating noteType id/name in prefs from: " + prefsNoteType + " to: " + result);
				saveNoteTypeToPrefs(result);
			}
			return result;
		} catch (SecurityException e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.PERMISSION, "ankiDroidFindNote", e);
			return null;
		}
	}

	/**
	 * Example: language "zh" in a non-YUE package gives "Hanping Chinese Type". Because matching
	 * uses startsWith, numbered variants such as "Hanping Chinese Type (2)" also match.
	 */
	private String buildNoteTypeName() {
		Language packageLanguage = Language.forPackage(this.context);
		return String.format("Hanping %s%s Type", isChineseLanguage() ? "" : "English-",
				packageLanguage == Language.YUE ? "Cantonese" : "Chinese");
	}

	/**
	 * The result has room for one enabler per card type, so CardTemplate.enablerNames must return
	 * exactly that many names; more makes arraycopy throw, and fewer leaves trailing nulls.
	 */
	private static String[] concatFieldNames(String[] coreFieldNames, CardTemplate[] cardTypes) {
		String[] result = Arrays.copyOf(coreFieldNames, coreFieldNames.length + cardTypes.length);
		String[] enablerNames = CardTemplate.enablerNames(cardTypes);
		System.arraycopy(enablerNames, 0, result, coreFieldNames.length, enablerNames.length);
		return result;
	}

	private boolean isChineseLanguage() {
		return "zh".equalsIgnoreCase(language);
	}

	private String buildDeckName(Context context) {
		Language packageLanguage = Language.forPackage(context);
		String languageName = packageLanguage == Language.YUE ? "Cantonese" : "Chinese";
		return "Hanping " + (this instanceof EnglishNoteConfig ? "English-" : "") + languageName;
	}

	/** Tries numbered suffixes first, then falls back to a timestamp suffix. */
	private String nextUniqueNoteTypeName() {
		String baseName = buildNoteTypeName();
		// i = 1 tries the bare name, i from 2 to 9 tries a "(i)" suffix, and i = 10 returns a
		// timestamped name without checking. Example: if the bare name and "(2)" are both taken,
		// "(3)" is returned.
		for (long i = 1; ; i++) {
			String candidate;
			if (i <= 1) {
				candidate = baseName;
			} else if (i >= 10) {
				return String.format("%s (%s)", baseName, AppUtils.getDateTimeStamp());
			} else {
				candidate = String.format("%s (%d)", baseName, i);
			}
			NoteType existingNoteType = api.findNoteTypeByName(candidate, 1);
			if (i >= 10 || existingNoteType == null) {
				return candidate;
			}
		}
	}

	private Pair findDeck() {
		return resolveDeck(false);
	}

	/**
	 * Tries, in order, the stored id (taking the deck's current name), the stored name, and the
	 * default deck name. Only when createIfNeeded is set does it then create a deck, named after
	 * the stored name or else the default. Returns null when all of these fail, and rewrites prefs
	 * whenever the resolved id or name differs from what was stored.
	 */
	private Pair resolveDeck(boolean createIfNeeded) {
		long resultId;
		String resultName;
		Pair prefsDeck = loadDeckFromPrefs();
		if (prefsDeck != null) {
			resultName = api.getNameById((Long) prefsDeck.first);
			if (resultName != null) {
				resultId = (Long) prefsDeck.first;
			} else {
				resultId = api.getIdByName((String) prefsDeck.second);
				if (resultId >= 0L) {
					resultName = (String) prefsDeck.second;
				}
			}
		} else {
			resultId = -1L;
			resultName = null;
		}
		if (resultId < 0L) {
			String defaultDeckName = buildDeckName(this.context);
			resultId = api.getIdByName(defaultDeckName);
			if (resultId >= 0L) {
				resultName = defaultDeckName;
			} else {
				if (createIfNeeded) {
					resultName = prefsDeck == null ? defaultDeckName : (String) prefsDeck.second;
					resultId = api.createDeck(resultName, "Created by Hanping");
				}
				if (resultId < 0L) {
					return null;
				}
			}
		}
		Pair updatedDeck = Pair.create(resultId, resultName);
		if (prefsDeck == null || resultId != ((Long) prefsDeck.first) || !TextUtils.equals(resultName,
				(CharSequence) prefsDeck.second)) {
			FileLog.debug(TAG, String.format("Updating deck id/name in prefs to: %s (%d)", updatedDeck.second, updatedDeck.first));
			saveDeckToPrefs(resultId, resultName);
		}
		return updatedDeck;
	}

	private void saveDeckToPrefs(long deckId, String deckName) {
		String deckIdKey = "anki.deckId." + language;
		String deckNameKey = "anki.deckName." + language;
		SharedPreferences.Editor editor = UserPreferences.getInstance(this.context).getEditor();
		if (deckId < 0L) {
			editor.remove(deckIdKey);
			editor.remove(deckNameKey);
		} else {
			editor.putLong(deckIdKey, deckId);
			editor.putString(deckNameKey, deckName);
		}
		editor.apply();
	}

	/**
	 * An empty set throws and null clears the stored choice. The new set is compared with the
	 * effective set, fallback included, so saving only the first card type when nothing is stored
	 * returns false and writes nothing.
	 */
	private boolean saveEnabledCardTypes(Set<CardTemplate> cardTypes) {
		if (cardTypes != null && cardTypes.isEmpty()) {
			throw new IllegalArgumentException("empty cardTypes not allowed");
		}
		if (getEnabledCardTypes().equals(cardTypes)) {
			return false;
		}
		String prefKey = "anki.enabledCardTypesCsv." + language;
		SharedPreferences.Editor editor = UserPreferences.getInstance(this.context).getEditor();
		if (cardTypes == null) {
			editor.remove(prefKey);
		} else {
			editor.putString(prefKey, TextUtils.join(",", cardTypes));
		}
		editor.apply();
		return true;
	}

	private void saveNoteTypeToPrefs(NoteType noteType) {
		String noteTypeIdKey = "anki.noteTypeId." + language;
		String noteTypeNameKey = "anki.noteTypeName." + language;
		SharedPreferences.Editor editor = UserPreferences.getInstance(this.context).getEditor();
		if (noteType == null) {
			editor.remove(noteTypeIdKey);
			editor.remove(noteTypeNameKey);
		} else {
			FileLog.info(TAG,
					String.format("Setting note type in prefs: %s (%d)", noteType.getName(), noteType.getId()));
			editor.putLong(noteTypeIdKey, noteType.getId());
			editor.putString(noteTypeNameKey, noteType.getName());
		}
		editor.apply();
	}

	String[] buildFieldMarks() {
		return getFieldMarks(getEnabledCardTypes());
	}

	/**
	 * Only enabler positions are filled: "x" for an enabled card type, null otherwise, and core
	 * positions stay null. Example: three core fields and card types A and B with only B enabled
	 * give [null, null, null, null, "x"].
	 */
	String[] getFieldMarks(Collection<CardTemplate> enabledCardTypes) {
		String[] result = new String[fieldNames.length];
		List nameList = Arrays.asList(fieldNames);
		for (CardTemplate cardType : cardTypes) {
			String keyField = cardType.getEnablerName();
			String value = enabledCardTypes.contains(cardType) ? "x" : null;
			result[nameList.indexOf(keyField)] = value;
		}
		return result;
	}

	/**
	 * Never empty, because of the fallback in getEnabledCardTypes; when several types are enabled,
	 * which one comes first from the HashSet is not fixed.
	 */
	public CardTemplate getDefaultCardType() {
		return getEnabledCardTypes().iterator().next();
	}

	/**
	 * Falls back to a singleton of the first card type when nothing is stored or when no stored
	 * name is recognised.
	 */
	Set<CardTemplate> getEnabledCardTypes() {
		String prefCardTypesCsv = "anki.enabledCardTypesCsv." + language;
		Set<CardTemplate> prefCardTypes = null;
		String prefCardTypesCsvValue = UserPreferences.getInstance(this.context).getString(prefCardTypesCsv, null);
		if (prefCardTypesCsvValue != null) {
			prefCardTypes = parseEnabledCardTypes(prefCardTypesCsvValue);
		}

		Set<CardTemplate> result = prefCardTypes;
		if (result == null || result.isEmpty()) {
			result = Collections.singleton(this.cardTypes[0]);
		}

		return result;
	}

	/**
	 * Unknown names are dropped without notice; a blank value gives an empty set, which the caller
	 * then replaces with the default.
	 */
	private static Set<CardTemplate> parseEnabledCardTypes(String prefCardTypesValue) {
		if (TextHelper.isBlank(prefCardTypesValue)) {
			return new HashSet();
		}
		String[] cardTypeNames = prefCardTypesValue.split(",");
		Set result = new HashSet();
		for (String cardTypeName : cardTypeNames) {
			CardTemplate cardType = CardTemplate.fromName(cardTypeName);
			if (cardType != null) {
				result.add(cardType);
			}
		}
		return result;
	}

	/**
	 * With includeCustomFields, the existing note type's getSortFieldIndex value is used as a
	 * count of card types; when it is below this.cardTypes.length, only that leading part is
	 * offered. Example: five configured types and a value of 3 give the first three.
	 */
	CardTemplate[] getLimitedCardTypes(boolean includeCustomFields) {
		CardTemplate[] result = this.cardTypes;
		if (includeCustomFields) {
			NoteType existingNoteType = findNoteType();
			if (existingNoteType != null) {
				int customFieldsIndex = existingNoteType.getSortFieldIndex();
				if (customFieldsIndex < this.cardTypes.length) {
					result = new CardTemplate[customFieldsIndex];
					System.arraycopy(this.cardTypes, 0, result, 0, result.length);
					FileLog.info(TAG, "using limited set of card types, because at least one unavailable: "
							+ Arrays.toString(result));
				}
			}
		}
		return result;
	}

	private Pair loadDeckFromPrefs() {
		UserPreferences prefs = UserPreferences.getInstance(this.context);
		long prefsDeckId = prefs.getLong("anki.deckId." + language, -1L);
		String prefsDeckName = prefs.getString("anki.deckName." + language, null);
		Pair result;
		if (prefsDeckId >= 0L && !TextHelper.isBlank(prefsDeckName)) {
			result = Pair.create(prefsDeckId, prefsDeckName);
		} else {
			result = null;
		}
		return result;
	}

	private NoteFieldMapper newNoteBuilder(NoteType noteType) {
		return new NoteFieldMapper(buildFieldMarks(), noteType, this);
	}

	boolean fillFromNote(LookupItem item, CharSequence sortValue, String cardType, long chinesePronun, boolean nullify,
			String[] noteValues) {
		List words = WordUris.toLookupFields(item);
		if (words == null) {
			return false;
		}
		return fillFromList(words, sortValue, cardType, chinesePronun, nullify, noteValues);
	}

	boolean fillFromList(List words, CharSequence sortField, String preferredCardType, long chinesePronun,
			boolean nullify, String[] noteValues) {
		String[] newValues = buildFieldValues(words, sortField, preferredCardType, chinesePronun);
		if (newValues == null) {
			return false;
		}
		// With nullify, fields the subclass left null become empty strings, so copyChangedNames
		// clears them in the note instead of keeping the old values.
		if (nullify) {
			TextHelper.replaceNullsWithEmpty(newValues);
		}
		return copyChangedNames(newValues, noteValues);
	}

	/**
	 * Null source entries never overwrite, and copying covers only the shorter length. Example:
	 * copying src [null, "a", "b"] into dest ["x", "a", "c"] changes only index 2 and returns
	 * true.
	 */
	protected static boolean copyChangedNames(String[] src, String[] dest) {
		boolean result = false;
		for (int i = 0; (i < src.length) && (i < dest.length); i++) {
			String newValue = src[i];
			if (newValue != null && !AppUtils.equalsNullSafe(newValue, dest[i])) {
				dest[i] = newValue;
				result = true;
			}
		}
		return result;
	}

	public boolean enableCardType(CardTemplate cardType) {
		return saveEnabledCardTypes(Collections.singleton(cardType));
	}

	/**
	 * The deck is only looked up, so the note type may get deck id -1. The sort field index is
	 * sortFieldName's position in fieldNames. A created type is stored in prefs so the next
	 * findNoteType tries it first.
	 */
	NoteType createNoteType() {
		try {
			Pair agg = findDeck();
			long deckId = agg == null ? -1 : ((Long) agg.first);
			CardTemplate[] cardTypes = this.cardTypes;
			String[] cardTypeNames = new String[cardTypes.length];
			String[] cardTypeFronts = new String[cardTypes.length];
			String[] cardTypeBacks = new String[cardTypes.length];
			fillCardTypeNames(cardTypeNames, cardTypeFronts, cardTypeBacks);
			String cardTypeCss = CardStyles.buildPreferencesCss(ChinesePrefs.getInstance(this.context));
			String noteTypeName = nextUniqueNoteTypeName();
			int sortFieldIndex = Arrays.asList(fieldNames).indexOf(sortFieldName);
			NoteType newNoteType = api.createNoteType(noteTypeName, fieldNames, cardTypeCss, deckId, sortFieldIndex, cardTypeNames, cardTypeFronts,
					cardTypeBacks);
			if (newNoteType != null) {
				saveNoteTypeToPrefs(newNoteType);
			}
			return newNoteType;
		} catch (SecurityException e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.PERMISSION, "ankiDroidAddNote", e);
		}
		return null;
	}

	/**
	 * Builds field values for the item with the current note type's builder, then searches that
	 * note type for a note by the key field; returns null when there is no note type or no key.
	 */
	NoteTypeInfo createNote(LookupItem item) {
		NoteType noteType = findNoteType();
		if (noteType == null) {
			return null;
		}
		NoteFieldMapper noteBuilder = newNoteBuilder(noteType);
		String[] noteValues = noteBuilder.buildFieldValues(item, null, null, -1L);
		String keyValue = noteBuilder.getKeyField(noteValues);
		if (keyValue == null) {
			return null;
		}
		return noteType.findNote(keyValue);
	}

	/**
	 * Pushes the current CSS, deck and templates onto an existing note type. The value from
	 * getType() is taken as the sort field index and replaced by sortFieldName's position when
	 * that is found and differs. Templates below the getSortFieldIndex() value are updated in
	 * place, and any failure there returns null. Templates beyond it are added together with their
	 * enabler fields. The result comes from a fresh findNoteType.
	 */
	NoteType updateNoteType(NoteType noteType) {
		String[] cardTypeNames = null;
		String[] cardTypeFronts = null;
		String[] cardTypeBacks = null;
		try {
			Pair agg = findDeck();
			long deckId = agg == null ? -1 : ((Long) agg.first);
			CardTemplate[] cardTypes = this.cardTypes;
			cardTypeNames = new String[cardTypes.length];
			cardTypeFronts = new String[cardTypes.length];
			cardTypeBacks = new String[cardTypes.length];
			fillCardTypeNames(cardTypeNames, cardTypeFronts, cardTypeBacks);
			String cardTypeCss = CardStyles.buildPreferencesCss(ChinesePrefs.getInstance(this.context));
			int sortFieldIndex = noteType.getType();
			int newSortFieldIndex = Arrays.asList(noteType.getFieldNames()).indexOf(sortFieldName);
			if (newSortFieldIndex >= 0 && sortFieldIndex != newSortFieldIndex) {
				FileLog.info(TAG, "Updating sort field index to: " + newSortFieldIndex);
				sortFieldIndex = newSortFieldIndex;
			}
			if (noteType.update(noteType.getName(), cardTypeCss, deckId, sortFieldIndex)) {
				int existingCardCount = noteType.getSortFieldIndex();
				for (int i = 0; i < this.cardTypes.length; i++) {
					if (i < existingCardCount) {
						if (!noteType.updateField(i, cardTypeNames[i], cardTypeFronts[i], cardTypeBacks[i])) {
							return null;
						}
						continue;
					}
					FileLog.info(TAG, "adding new card type: " + this.cardTypes[i]);
					try {
						// A negative result means the card type was not added, which ends the
						// whole update with null; a failure to add the field below is only logged.
						if (noteType.countNotes(cardTypeNames[i], cardTypeFronts[i], cardTypeBacks[i]) < 0) {
							FileLog.warning(TAG, "failed to add new card type: " + this.cardTypes[i]);
							return null;
						}
						String fieldName = this.cardTypes[i].getEnablerName();
						FileLog.info(TAG, "adding new field: " + fieldName);
						if (noteType.countNotesByChecksum(fieldName) < 0) {
							FileLog.warning(TAG, "failed to add new field: " + fieldName);
						}
					} catch (Exception e) {
						FileLog.warningWithException(TAG, "known problem when inserting new card type: " + this.cardTypes[i], e);
						// Stops adding further card types, but still re-reads the note type below.
						break;
					}
				}

				NoteType updatedNoteType = findNoteType();
				FileLog.info(TAG, String.format("Updated note type: %s", noteType));
				return updatedNoteType;
			}
		} catch (SecurityException e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.PERMISSION, "ankiDroidAddNote", e);
		}
		return null;
	}

	/**
	 * Fills the arrays by index in this.cardTypes order, so each array must be at least that long.
	 */
	private void fillCardTypeNames(String[] cardTypeNames, String[] cardTypeFronts, String[] cardTypeBacks) {
		Language packageLanguage = Language.forPackage(this.context);
		boolean intentSchemeDisabled = AnkiIntegration.isIntentSchemeDisabled(this.context);
		for (int i = 0; i < this.cardTypes.length; i++) {
			CardTemplate cardType = this.cardTypes[i];
			cardTypeNames[i] = cardType.getName();
			cardTypeFronts[i] = cardType.buildFront(packageLanguage, intentSchemeDisabled, this.context);
			cardTypeBacks[i] = cardType.buildAnswer(packageLanguage, intentSchemeDisabled, this.context);
		}
	}

	NoteType getOrCreateNoteType() {
		NoteType noteType = findNoteType();
		if (noteType == null) {
			noteType = createNoteType();
			if (noteType == null) {
				FileLog.warning(TAG, "unable to create note type");
			} else {
				FileLog.info(TAG, "created note type: " + noteType.getName() + " (" + noteType.getId() + ")");
			}
		}
		return noteType;
	}

	NoteFieldMapper findNoteBuilder() {
		NoteType noteType = findNoteType();
		return noteType == null ? null : newNoteBuilder(noteType);
	}

	NoteFieldMapper getOrCreateNoteBuilder() {
		NoteType noteType = getOrCreateNoteType();
		return noteType == null ? null : newNoteBuilder(noteType);
	}

	long getOrCreateDeckId() {
		Pair result = resolveDeck(true);
		return result == null ? -1 : ((Long) result.first);
	}

	boolean isNoteReady() {
		NoteFieldMapper noteBuilder = findNoteBuilder();
		if (noteBuilder == null) {
			return false;
		}
		return noteBuilder.resetNoteType();
	}

	String[] getFieldNames() {
		return fieldNames;
	}

	boolean hasCardType(CardTemplate cardType) {
		return Arrays.asList(cardTypes).contains(cardType);
	}

	/**
	 * When includeCustomFields is set, the picker lists only the card types that the existing note
	 * type can serve.
	 */
	public void chooseCardType(int resultCode, boolean includeCustomFields, CardTypeListener cardTypeListener,
			Activity activity) {
		CardTemplate[] limitedCardTypes = this.getLimitedCardTypes(includeCustomFields);
		AnkiIntegration.showPickerDialog(Arrays.asList(limitedCardTypes), null, resultCode, includeCustomFields, cardTypeListener, activity);
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", language, Arrays.toString(fieldNames));
	}

	private static final Pattern SPECIAL_CHARS_PATTERN = Pattern.compile("[\\Q%'&/?<\\E]");

	private static final Pattern HTML_TAG_PATTERN = Pattern.compile("<.+?>");

	/**
	 * Removes tags first, including <br> and the chinese_word span markup, then decodes percent
	 * escapes; blank input gives null.
	 */
	protected static String decodeFieldText(String fieldText) {
		if (TextHelper.isBlank(fieldText)) {
			return null;
		}
		fieldText = HTML_TAG_PATTERN.matcher(fieldText).replaceAll("");
		fieldText = Uri.decode(fieldText);
		return fieldText;
	}

	/**
	 * Uri.encode leaves the apostrophe unchanged, so it gets a fixed "%27"; the other characters
	 * are encoded, for example "%" becomes "%25".
	 */
	private static String encodeSpecialChar(String specialChar) {
		return "'".equals(specialChar) ? "%27" : Uri.encode(specialChar);
	}

	protected static void appendEscapedChar(int c, StringBuilder dest) {
		int i = "%'&/?<".indexOf(c);
		if (i < 0) {
			dest.appendCodePoint(c);
		} else {
			String special = String.valueOf("%'&/?<".charAt(i));
			dest.append(encodeSpecialChar(special));
		}
	}

	/**
	 * Returns the same string when nothing matches, and creates the buffer only at the first
	 * match.
	 */
	protected static String escapeSpecialChars(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sbResult = null;
		Matcher m = SPECIAL_CHARS_PATTERN.matcher(value);
		while (m.find()) {
			if (sbResult == null) {
				sbResult = new StringBuffer();
			}
			m.appendReplacement(sbResult, encodeSpecialChar(m.group()));
		}
		if (sbResult == null) {
			return value;
		}
		m.appendTail(sbResult);
		return sbResult.toString();
	}

	protected static String idToString(long id) {
		return id < 0 ? null : String.valueOf(id);
	}

	/**
	 * Maps an index in the raw text to the same position after each earlier '%' has become "%25",
	 * which adds two characters. Example: in "a%b", index 2 ('b') maps to 4 in "a%25b".
	 */
	private static int escapedIndex(String text, int index) {
		int result = index;
		for (int i = 0; i < index; i++) {
			if (text.charAt(i) == '%') {
				result += Uri.encode("%").length() - 1;
			}
		}
		return result;
	}

	/**
	 * Percent signs are encoded first so that decodeFieldText restores them. The text covered by
	 * each ChineseWordSpan is replaced by a chinese_word span holding
	 * simplified|traditional|lowercase phonetic, with '<' encoded. Finally, newlines become <br>
	 * and apostrophes become %27.
	 */
	protected static String toHtmlField(CharSequence newValue) {
		if (newValue == null) {
			return null;
		}
		String result = newValue.toString().replaceAll("[%]", Uri.encode("%"));
		if (newValue instanceof Spanned) {
			Spanned spanned = (Spanned) newValue;
			ChineseWordSpan[] spans = spanned.getSpans(0, spanned.length(), ChineseWordSpan.class);
			if (spans.length > 0) {
				// Positions come from the unmodified text, so working backwards leaves the part
				// before each span untouched when the spans are in text order.
				for (int i = spans.length - 1; i >= 0; i--) {
					ChineseWordSpan span = spans[i];
					int start = escapedIndex(spanned.toString(), spanned.getSpanStart(span));
					int end = escapedIndex(spanned.toString(), spanned.getSpanEnd(span));
					String spanText = PhoneticUtils.toPlainText(span.phonetic);
					if (!TextHelper.isBlank(spanText)) {
						spanText = spanText.toLowerCase(Locale.US);
					}
					spanText = TextHelper.joinDelimited('|', false, true, new String[] {
						span.simplified, span.traditional, spanText
					});
					spanText = spanText.replaceAll("[<]", Uri.encode("<"));
					spanText = String.format("%s<span class=chinese_word>%s</span>%s", result.substring(0, start),
							spanText, result.substring(end));
					result = spanText;
				}
			}
		}
		return result.replaceAll("\n", "<br>")
				.replaceAll("[']", "%27");
	}

	private enum CoreFieldCoverage {
		NONE, PARTIAL, FULL;
	}

	/**
	 * A note type qualifies only if its first field is writable and it shares at least two names
	 * with coreFieldNames; it is FULL when it has all of them. Example: with four core names,
	 * having three gives PARTIAL and having one gives NONE.
	 */
	private CoreFieldCoverage checkCoverage(NoteType noteType, boolean logProblems) {
		if (noteType == null) {
			return CoreFieldCoverage.NONE;
		}
		if (!isWritableField(noteType.getFieldNames()[0])) {
			if (logProblems) {
				FileLog.info(TAG, "no way to write trad or simp to "
						+ "the first field, so we cannot do proper lookups: " + noteType.getName());
			}
			return CoreFieldCoverage.NONE;
		}
		Set<String> intersect = new HashSet(Arrays.asList(noteType.getFieldNames()));
		intersect.retainAll(this.coreFieldNames);
		if (intersect.size() < 2) {
			if (logProblems) {
				FileLog.info(TAG, String.format("too few core fields in note type: %s (%s)",
						noteType.getName(), Arrays.toString(noteType.getFieldNames())));
			}
			return CoreFieldCoverage.NONE;
		}
		return this.coreFieldNames.size() == intersect.size()
				? CoreFieldCoverage.FULL : CoreFieldCoverage.PARTIAL;
	}

	public interface CardTypeListener {

		void onCardTypeSelected(CardTemplate cardType);
	}
}
