/*
 * Shows one ToneSoundboardFragment for the tone pair passed in the intent, and adds an
 * always-visible menu action that plays a range for the same pair through SoundboardPanel. As a
 * playback state listener, it keeps the panel screen-on only while the state is PLAYING. A handled
 * activity result makes the shared panel notify its listeners.
 */
package com.brisavik.soundboard;

import com.lannora.dictroid.R;
import app.evriro.ToneSoundboardFragment;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lannora.dictroid.util.FileLog;

import audio.BaseAudioPlayer;

import app.core.AppBase;

public class TonePairsSoundboardActivity extends AppCompatActivity implements BaseAudioPlayer.StateListener {

	static final String TAG = TonePairsSoundboardActivity.class.getSimpleName();

	/**
	 * Both are stored from the intent in onCreate so the menu action can use them later; each is
	 * -1 when its extra is missing.
	 */
	private int firstTone;
	private int secondTone;

	@Override
	public void onStateChanged(BaseAudioPlayer.PlaybackState state) {
		View singlePanelHolder = findViewById(R.id.single_panel_container);
		// Returns without change if the layout has no panel container.
		if (singlePanelHolder == null) {
			return;
		}
		// Every state other than PLAYING clears the keep-screen-on flag.
		if (state == BaseAudioPlayer.PlaybackState.PLAYING) {
			FileLog.info(TAG, "keepScreenOn(true)");
			singlePanelHolder.setKeepScreenOn(true);
		} else {
			FileLog.info(TAG, "keepScreenOn(false)");
			singlePanelHolder.setKeepScreenOn(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppBase.getInstance().handleActivityResult(requestCode, resultCode, data, this)) {
			SoundboardPanel.getInstance().notifyListeners();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate so the created views use the dark theme.
		AppBase.applyThemeDark(this);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String headerText = intent.getStringExtra("title");
		if (headerText != null) {
			setTitle(headerText);
		}

		firstTone = intent.getIntExtra("firstSyllableTone", -1);
		secondTone = intent.getIntExtra("secondSyllableTone", -1);
		setContentView(R.layout.single_soundboard_panel_expanded);
		// Volume buttons adjust the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ToneSoundboardFragment fragment = ToneSoundboardFragment.newInstance(firstTone, secondTone);
		FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
		fragTrans.replace(R.id.single_panel_container, fragment);
		fragTrans.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id MID_PLAY_TONE_RANGE is the one onOptionsItemSelected matches.
		MenuItem playMenuItem = menu.add(Menu.NONE, MID_PLAY_TONE_RANGE, 0, R.string.menu_play_synthesized_tone_range);
		playMenuItem.setIcon(R.drawable.volume_high);
		playMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	private static final int MID_PLAY_TONE_RANGE = 1;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MID_PLAY_TONE_RANGE:
				SoundboardPanel soundboardManager = SoundboardPanel.getInstance();
				// Passes the tones read at creation, so the range played matches the pair shown;
				// unknown items return false for default handling.
				soundboardManager.playRange(firstTone, secondTone, this);
				return true;
			default:
				return false;
		}
	}
}
