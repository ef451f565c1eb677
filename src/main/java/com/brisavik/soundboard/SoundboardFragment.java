/*
 * Hosts the syllable grid and acts on a syllable choice either in place or in a separate activity.
 * When the layout has a placeholder, onCreateView adds a PhoneticSoundboardFragment under the tag
 * "soundBoard", and onSyllableSelected looks up that tag to decide. Without the embedded fragment
 * it launches SyllablesSoundboardActivity with title, phonetic part, initial flag and language
 * extras. With it, it switches the embedded source and reveals the placeholder.
 */
package com.brisavik.soundboard;

import com.lannora.dictroid.R;
import app.phonetic.PhoneticType;

import app.evriro.ZhuyinFormatter;
import app.evriro.PhoneticSoundboardFragment;
import app.evriro.RomanizationFormatter;
import app.evriro.PinyinFormatter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.FileLog;

import app.core.AppBase;
import app.core.ChinesePrefs;

public class SoundboardFragment extends Fragment implements SyllablesFragment.OnSyllableSelectedListener {
	private static final String TAG = "b";
	private final Language language;

	public SoundboardFragment() {
		// The language is read once at construction and reused for every selection's "lang" extra.
		language = AppBase.getInstance().getDictionaryStore();
	}

	/**
	 * Shows the selected syllable in a new activity, or in the embedded fragment if there is one.
	 */
	@Override
	public void onSyllableSelected(RomanizationFormatter formatter) {
		Bundle extras = new Bundle();
		extras.putString("lang", language.getLowerName());
		PhoneticSoundboardFragment soundBoard = (PhoneticSoundboardFragment) getChildFragmentManager().findFragmentByTag("soundBoard");

		if (soundBoard == null) {
			// launch activity
			PhoneticType phoneticType = ChinesePrefs.getInstance(getContext()).getEffectivePhoneticType();
			Intent intent = new Intent(getContext(), SyllablesSoundboardActivity.class);
			String label;
			// A formatter without a source gets the all-syllables label; otherwise the label is
			// its text formatted for the effective phonetic type, with every hyphen removed.
			if (formatter.getSource() == null) {
				label = getString(R.string.label_all_syllables);
			} else {
				label = formatter.format(phoneticType).replace("-", "");
			}
			// Zhuyin formatters use a different header string; in both cases the label is
			// substituted into it.
			int headerId = formatter instanceof ZhuyinFormatter ? R.string.header_translations_non_phonetic : R.string.header_translations_new;
			extras.putString("title", getString(headerId, label));
			extras.putString("phoneticPart", formatter.getDisplayName());
			// isInitial is true only for PinyinFormatter formatters.
			extras.putBoolean("isInitial", formatter instanceof PinyinFormatter);
			intent.putExtras(extras);
			AppUtils.startActivityFromFragment(intent, this);
		} else {
			// display in fragment
			soundBoard.setSource(formatter);
			// The view can be null once the fragment's view is gone; the source has been set
			// regardless.
			View fragmentView = getView();
			if (fragmentView != null) {
				fragmentView.findViewById(R.id.soundboard_placeholder).setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			FileLog.warning(TAG, "container null");
			return null;
		}
		View result = inflater.inflate(R.layout.fragment_soundboard, container, false);
		View fragmentContainer = result.findViewById(R.id.soundboard_placeholder);
		if (fragmentContainer != null) {
			// On recreation the child fragment manager restores the "soundBoard" fragment itself,
			// so adding it again would create a second copy.
			if (savedInstanceState != null) {
				// already recreated, so don't try to recreate
				return result;
			}
			// Load PhoneticSoundboardFragment once at initialization
			PhoneticSoundboardFragment soundboard = PhoneticSoundboardFragment.newInstance(null, true);
			getChildFragmentManager().beginTransaction().add(R.id.soundboard_placeholder, soundboard, "soundBoard").commit();
		}
		return result;
	}
}
