package anki.hanping;

import app.lookup.LookupItem;

import android.text.TextUtils;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;

import app.notetype.NoteType;
import app.notetype.NoteTypeInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** maps field values between a note manager's field layout and a note type's field layout */
class NoteFieldMapper {

	private NoteType noteType;
	protected final AnkiNoteManager noteManager;
	protected final List<String> sourceFieldNames;
	protected final List<String> targetFieldNames;

	/** index of the key field, or -1 if there is none */
	final int keyIndex;
	protected final String[] defaultValues;

	private static final String logTag = "J";

	/** mapping from local index to note type index */
	protected final int[] fieldMapping;

	/**
	 * true if the source note field layout matches the input layout, enabling
	 * optimizations
	 */
	private final boolean sameFieldLayout;

	protected NoteFieldMapper(String[] defaultValues, NoteType noteType, AnkiNoteManager noteStore) {
		this.noteType = noteType;
		this.noteManager = noteStore;

		sourceFieldNames = Arrays.asList(noteStore.getFieldNames());
		this.targetFieldNames = Arrays.asList(noteType.getFieldNames());

		// List equality compares names and order, so the same names in a different order count as
		// a different layout.
		this.sameFieldLayout = sourceFieldNames.equals(targetFieldNames);

		fieldMapping = new int[sourceFieldNames.size()];
		buildMapping();

		this.defaultValues = defaultValues;

		// the key field is the last local field mapped to the first note type field
		if (!sameFieldLayout) {
			int idx = -1;
			for (int i = 0; i < fieldMapping.length; i++) {
				if (fieldMapping[i] == 0)
					idx = i;
			}
			this.keyIndex = idx;
		} else
			this.keyIndex = 0;
	}

	/**
	 * @return true if any values changed from existing fieldData
	 */
	private boolean copyMappedValues(final String[] sourceVals, final String[] targetVals) {
		boolean changedValues = false;
		// Here sourceVals is in note-type layout and targetVals in local layout. fieldMapping[i]
		// picks the native slot for local slot i. A null native value leaves the local slot as it
		// was.
		for (int i = 0; i < targetVals.length; i++) {
			// look up the mapped index in the field map
			int targetIdx = fieldMapping[i];
			if (targetIdx >= 0 && targetIdx < sourceVals.length) {
				String val = sourceVals[targetIdx];
				if (val == null)
					continue;
				if (!AppUtils.equalsNullSafe(val, targetVals[i])) {
					changedValues = true;
					targetVals[i] = val;
				}
			}
		}
		return changedValues;
	}

	private int findTargetIndex(int idx) {
		// first, see if there's a field with the same name
		String name = sourceFieldNames.get(idx);
		// A name match comes first, then position. For local [English, Prefix, Meaning, Timestamp]
		// against native [English, Meaning, X], this gives 0, 1, 1, -1. Prefix falls back to
		// position 1, and Timestamp is past the end.
		int match = targetFieldNames.indexOf(name);
		if (match < 0) {
			if (idx >= targetFieldNames.size())
				return -1;
			return idx;
		}
		return match;
	}

	private void buildMapping() {
		for (int i = 0; i < fieldMapping.length; i++) {
			fieldMapping[i] = findTargetIndex(i);
		}
	}

	/**
	 * @return true if any values changed from existing fieldData
	 */
	boolean copyBackValues(final String[] sourceVals, final String[] targetVals) {
		boolean changedValues = false;
		// This is the reverse of copyMappedValues: local slot i is written into native slot
		// fieldMapping[i]. Null local values never overwrite.
		for (int i = 0; i < sourceVals.length; i++) {
			// look up the mapped index in the field map
			int targetIdx = fieldMapping[i];
			if (targetIdx >= 0 && targetIdx < targetVals.length) {
				String val = sourceVals[i];
				if (val == null)
					continue;
				if (!AppUtils.equalsNullSafe(val, targetVals[targetIdx])) {
					changedValues = true;
					targetVals[targetIdx] = val;
				}
			}
		}
		return changedValues;
	}

	/** convert a note's values to the local field layout; null if nothing changed */
	String[] convertEntry(NoteTypeInfo word) {
		String[] in = word.getNames();
		final String[] out = new String[sourceFieldNames.size()];
		copyMappedValues(in, out);
		boolean changedVals = AnkiNoteManager.copyChangedNames(defaultValues, out);

		// ensure that all of the required fields are valid, else ignore
		List cardTypes = noteManager.createCardTypes(out);

		if (cardTypes == null)
			return null;

		changedVals |= noteManager.fillFromList(cardTypes, null, null, -1L, false, out);
		return changedVals ? out : null;
	}

	/** detect the changed fields in the local data */
	Set findChangedFields(NoteTypeInfo word, String[] localData) {
		Set out = new HashSet();
		String[] nativeVals = word.getNames();
		for (int localIdx = 0; localIdx < localData.length; localIdx++) {
			String localField = localData[localIdx];
			if (localField == null)
				continue;
			int field_idx = fieldMapping[localIdx];
			if (field_idx < 0)
				continue;

			String nativeVal = nativeVals[field_idx];
			if (!TextUtils.equals(nativeVal, localField)) {
				NoteField field = noteManager.fieldSpecs[localIdx];
				if (field == null)
					continue;
				out.add(field);
			}
		}

		return out;
	}

	/** build field values for a given word from the dictionary */
	String[] buildFieldValues(LookupItem word, CharSequence meaningText, String label, long timeStamp) {
		// The copy keeps the shared defaults array from being changed by fillFromNote.
		String[] vals = defaultValues.clone();
		noteManager.fillFromNote(word, meaningText, label, timeStamp, false, vals);
		return vals;
	}

	String[] remapFields(String[] input) {
		// The copy stops callers that change the result from also changing the input.
		if (sameFieldLayout)
			return input.clone();

		// Native fields with no mapped local field stay null.
		final String[] out = new String[targetFieldNames.size()];
		copyBackValues(input, out);
		return out;
	}

	/** build a "primary key" representation from this data */
	protected List toLookupKey(String[] nativeFields) {
		// Defaults fill the local fields that have no native source. The resulting list may be
		// null. It is compared by equals against WordUris.toLookupFields in the export.
		String[] localVals = defaultValues.clone();
		copyMappedValues(nativeFields, localVals);
		// ensure that all of the required fields are valid, else ignore
		return noteManager.createCardTypes(localVals);
	}

	public NoteType getNoteType() {
		return noteType;
	}

	/** get the value of the key field */
	String getKeyField(String[] fieldData) {
		if (keyIndex < 0)
			return null;
		return fieldData[keyIndex];
	}

	public boolean resetNoteType() {
		// The current note type is kept when the update returns null.
		NoteType nt = noteManager.updateNoteType(noteType);
		if (nt == null)
			return false;
		noteType = nt;
		FileLog.info(logTag, "successfully reset note type: " + noteType);
		return true;
	}

	void updateIndexMapping(Set activeNotes) {
		// The mapping is rebuilt from names first, so fields unmapped earlier can be mapped again.
		// keyIndex keeps its value from the constructor.
		buildMapping();

		// unmap fields that are not among the active fields
		for (int idx = 0; idx < sourceFieldNames.size(); idx++) {
			NoteField f = NoteField.fromName(sourceFieldNames.get(idx));
			// Field names that match no NoteField stay mapped whatever the active set holds.
			if (f == null)
				continue;
			if (!activeNotes.contains(f)) {
				fieldMapping[idx] = -1;
			}
		}

		FileLog.debug(logTag, "New indexMapping: " + Arrays.toString(fieldMapping));
	}
}
