/*
 * Shows one PhoneticSoundboardFragment for a syllable picked in SoundboardFragment, reading the
 * title, phonetic part and initial flag from the launching intent; a handled activity result makes
 * the shared panel notify its listeners.
 */
package com.brisavik.soundboard;

import com.lannora.dictroid.R;
import app.evriro.PhoneticSoundboardFragment;

import app.core.AppBase;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class SyllablesSoundboardActivity extends AppCompatActivity {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppBase.getInstance().handleActivityResult(requestCode, resultCode, data, this)) {
			SoundboardPanel.getInstance().notifyListeners();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppBase.applyThemeDefault(this);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String headerText = intent.getStringExtra("title");
		if (headerText != null) {
			setTitle(headerText);
		}

		String phoneticPart = intent.getStringExtra("phoneticPart");
		// Defaults to true when the extra is absent.
		boolean isInitial = intent.getBooleanExtra("isInitial", true);
		setContentView(R.layout.single_soundboard_panel);
		// Volume buttons adjust the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		PhoneticSoundboardFragment fragment = PhoneticSoundboardFragment.newInstance(phoneticPart, isInitial);
		FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
		// Replace rather than add, so a recreated activity swaps the restored fragment for the new
		// one instead of stacking both.
		fragTrans.replace(R.id.single_panel_container, fragment);
		fragTrans.commit();
	}
}
