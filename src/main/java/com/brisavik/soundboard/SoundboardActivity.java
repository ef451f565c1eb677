/*
 * Hosts the soundboard as a ViewPager with one or two pages: syllables always, and tone pairs only
 * when the shared SoundboardPanel reports tone pairs. onCreate builds the pager only after
 * SoundboardPanel.getInstance() succeeds, and on failure shows a toast and closes. The selected
 * page index is saved under SavedState.TAB and restored on recreation. A back press first
 * collapses an expanded panel on the current page before leaving, and a handled activity result
 * makes the panel notify its listeners.
 */
package com.brisavik.soundboard;

import com.lannora.dictroid.R;
import app.analytics.AnalyticsFacade;
import app.core.AppBase;
import app.evriro.ToneSoundboardHostFragment;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.lannora.dictroid.ui.PagerSlidingTabStrip;
import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.FileLog;

/**
 * Activity for displaying a soundboard panel
 */
public class SoundboardActivity extends AppCompatActivity {
	private static final String TAG = SoundboardActivity.class.getSimpleName();
	private ViewPager tabPager;
	private SoundboardPagerAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the views created afterwards pick it up.
		AppBase.applyThemeDark(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soundboard_tab_view);

		// Volume buttons adjust the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		UiViewUtils.setActionBarElevation(getSupportActionBar());


		SoundboardPanel soundboardManager;
		try {
			// getInstance can throw IllegalStateException; the activity then logs, toasts and
			// finishes, returning before any view wiring, so pagerAdapter and tabPager stay null.
			soundboardManager = SoundboardPanel.getInstance();
		} catch (IllegalStateException e) {
			AnalyticsFacade.logLegacyException("soundboardManager", e);
			Toaster.showResToast(this, R.string.error_initializing_soundboard, 1);
			finish();
			return;
		}

		// Use the same adapter for the ViewPager, whether it has tabs or not
		pagerAdapter = new SoundboardPagerAdapter(getSupportFragmentManager(), soundboardManager.hasTonePairs(), this);
		tabPager = findViewById(R.id.tab_pager);
		tabPager.setAdapter(pagerAdapter);
		// Only on recreation is the index saved by onSaveInstanceState read back, defaulting to
		// page 0 if the key is absent.
		if (savedInstanceState != null) {
			int savedTab = savedInstanceState.getInt(SavedState.TAB, 0);
			FileLog.debug(TAG, "restoring saved state: " + savedTab);
			tabPager.setCurrentItem(savedTab);
		}

		PagerSlidingTabStrip tabStrip = findViewById(R.id.sliding_tabs);
		tabStrip.setViewPager(tabPager);

		// With a single page the strip would show one lone tab, so it is hidden while still bound
		// to the pager.
		if (pagerAdapter.getCount() < 2) {
			tabStrip.setVisibility(View.GONE);
		}

		UiViewUtils.setStandardElevation(tabStrip);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Listeners are notified only when AppBase reports that it handled the result; other
		// results are ignored.
		if (AppBase.getInstance().handleActivityResult(requestCode, resultCode, data, this)) {
			SoundboardPanel.getInstance().notifyListeners();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		ViewPager tabPager = findViewById(R.id.tab_pager);
		if (tabPager != null) {
			savedInstanceState.putInt(SavedState.TAB, tabPager.getCurrentItem());
		}
	}

	@Override
	public void onBackPressed() {
		ViewPager tabPager = findViewById(R.id.tab_pager);
		if (tabPager != null) {
			// On page 0, if the embedded soundboard placeholder revealed by SoundboardFragment is
			// shown, back hides it and consumes the press; page 1 does the same for the tone pairs
			// title view.
			if (tabPager.getCurrentItem() == 0) {
				View fragmentHost = findViewById(R.id.soundboard_placeholder);
				if (fragmentHost != null && fragmentHost.isShown()) {
					fragmentHost.setVisibility(View.GONE);
					return;
				}
			} else if (tabPager.getCurrentItem() == 1) {
				View tonePairsContainer = findViewById(R.id.tone_pairs_title);
				if (tonePairsContainer != null && tonePairsContainer.isShown()) {
					tonePairsContainer.setVisibility(View.GONE);
					return;
				}
			}
		}
		// if not handled, continue normally
		super.onBackPressed();
	}


	/**
	 * Serves at most two pages, positions 0 and 1; any other position makes both getPageTitle and
	 * getItem throw IllegalStateException. Each fragment is created on first request and reused
	 * afterwards.
	 */
	private static class SoundboardPagerAdapter extends FragmentPagerAdapter {
		private SoundboardFragment soundboardFragment = null;
		private ToneSoundboardHostFragment tonePairsFragment = null;
		private final Context context;
		private final boolean twoTabs;

		public SoundboardPagerAdapter(FragmentManager fm, boolean twoTabs, Context context) {
			super(fm);
			// Only the context returned by getApplicationContextSafe is kept, and it is used for
			// page titles.
			this.context = AppUtils.getApplicationContextSafe(context);
			this.twoTabs = twoTabs;
		}

		@Override
		public int getCount() {
			// twoTabs comes from hasTonePairs at construction and is fixed for the adapter's
			// lifetime.
			return twoTabs ? 2 : 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0: return context.getText(R.string.title_syllables);
				case 1: return context.getText(R.string.title_tone_pairs);
				default: throw new IllegalStateException("Unexpected index: " + position);
			}
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					if (soundboardFragment == null) soundboardFragment = new SoundboardFragment();
					return soundboardFragment;
				case 1:
					if (tonePairsFragment == null) tonePairsFragment = new ToneSoundboardHostFragment();
					return tonePairsFragment;
				default: throw new IllegalStateException("Unexpected index: " + position);
			}
		}
	}

	/**
	 * Holds the bundle key shared by onSaveInstanceState and onCreate.
	 */
	private static abstract class SavedState {
		static final String TAB = "tab";
	}
}
