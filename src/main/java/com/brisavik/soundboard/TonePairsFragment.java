/*
 * Builds the tone pairs page: a grid of first/second tone buttons, then, for every EvriRoRule
 * except DEFAULT, a definition view and a card of entries from the shared SoundboardPanel.
 * onCreate starts the panel's asynchronous initialization with this fragment as the callback.
 * Pages load in onCreateView when the panel is already initialized, or in onSuccess once it
 * finishes, and the loaded flag limits that to one load. Tone button clicks go to the parent
 * ToneSoundboardHostFragment, and playback stops on pause.
 */
package com.brisavik.soundboard;

import com.lannora.dictroid.R;
import app.phonetic.PhoneticType;

import app.evriro.Refreshable;
import app.evriro.EvriRoRule;
import app.evriro.ToneSoundboardHostFragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.lannora.dictroid.ui.CombinedListAdapter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.FileLog;

import java.util.Map;
import java.util.TreeMap;

import androidx.cardview.widget.CardView;

import app.core.AppBase;
import app.core.Dictionary;

public class TonePairsFragment extends ListFragment implements Refreshable, SoundboardPanel.InitCallback {

	private static final String TAG = TonePairsFragment.class.getSimpleName();

	private Dictionary settings;
	private SoundboardPanel soundboardManager;
	/**
	 * Set by the first loadPages call; refresh rebuilds without checking it.
	 */
	private boolean loaded = false;

	private CombinedListAdapter createPages(ListView listView, LayoutInflater inflater) {
		int maxTone = settings.getToneCount();
		// For CMN the grid has one fewer first-tone row than the tone count: a count of 5 gives 4
		// rows of 5 buttons labelled "1-1" through "4-5", while other languages get 5 rows.
		int maxFirstTone = settings.getLanguage() == Language.CMN ? maxTone - 1 : maxTone;
		PhoneticType phoneticType = settings.createLoader(getContext()).getPhoneticType();
		ViewGroup toneTable = createToneGrid(maxFirstTone, settings.getToneCount(), listView, inflater);
		CardView gridCard = SoundboardPanel.wrapInCard(toneTable, getActivity());
		CombinedListAdapter result = new CombinedListAdapter(getActivity());
		result.addView(gridCard);

		int maxLevel = soundboardManager.getMaxLevel();
		for (EvriRoRule rule : EvriRoRule.values()) {
			if (rule == EvriRoRule.DEFAULT) {
				continue;
			}
			result.addView(soundboardManager.createDefinitionView(rule, phoneticType, listView, inflater));
			Map<String, Integer> entries = soundboardManager.getEntries(rule);
			CardView card;
			if (rule == EvriRoRule.TWO_THIRD_TONES) {
				// Only the first three entries in the map's iteration order are kept, collected
				// into a TreeMap so they display sorted by key; a map of three or fewer is used
				// unchanged.
				if (entries.size() > 3) {
					Map<String, Integer> limitedEntries = new TreeMap<>();
					for (Map.Entry<String, Integer> entry: entries.entrySet()) {
						limitedEntries.put(entry.getKey(), entry.getValue());
						if (limitedEntries.size() >= 3) {
							break;
						}
					}
					entries = limitedEntries;
				}
				LinearLayout listHolder = new LinearLayout(getContext());
				listHolder.setOrientation(LinearLayout.VERTICAL);
				listHolder.addView(soundboardManager.createColumns(entries, maxLevel, phoneticType, listView, inflater));
				// The trailing ellipsis button carries tones 3 and 3, so a tap goes through the
				// same handler call as the 3-3 grid button.
				TextView moreButton = (TextView) inflater.inflate(R.layout.tone_pair_button, listHolder, false);
				// Inflating with listHolder as parent, without attaching, yields
				// LinearLayout.LayoutParams, which this cast and the centering rely on.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) moreButton.getLayoutParams();
				layoutParams.gravity = Gravity.CENTER;
				moreButton.setText("\u2026");
				moreButton.setGravity(Gravity.CENTER);
				moreButton.setTag(R.id.tag_first_tone, 3);
				moreButton.setTag(R.id.tag_second_tone, 3);
				moreButton.setOnClickListener(onToneClickListener);
				listHolder.addView(moreButton);
				card = SoundboardPanel.wrapInCard(listHolder, listView.getContext());
			} else {
				card = soundboardManager.createCard(entries, maxLevel, phoneticType, listView, inflater);
			}
			result.addView(card);
		}
		return result;
	}

	private ViewGroup createToneGrid(int firstToneCount, int secondToneCount, ViewGroup listView, LayoutInflater inflater) {
		GridLayout layout = new GridLayout(getContext());
		layout.setColumnCount(secondToneCount);
		for (int i = 1; i <= firstToneCount; i++) {
			for (int j = 1; j <= secondToneCount; j++) {
				TextView textView = (TextView) inflater.inflate(R.layout.tone_pair_button, listView, false);
				textView.setSingleLine(true);
				textView.setPadding(0, 0, 0, 0);
				textView.setGravity(Gravity.CENTER);
				textView.setTag(R.id.tag_first_tone, i);
				textView.setTag(R.id.tag_second_tone, j);
				textView.setText(String.valueOf(i) + "-" + String.valueOf(j));
				textView.setTag(j);
				textView.setOnClickListener(onToneClickListener);
				// A weight of 1 on both the row and column specs makes every cell stretch to an
				// equal share of the grid.
				GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
					GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f),
					GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
				layout.addView(textView, lp);
			}
		}
		return layout;
	}

	private void loadPages(View mainView, LayoutInflater inflater) {
		// Prevents a second load when both onCreateView and onSuccess find the panel ready.
		if (loaded) {
			return;
		}
		loaded = true;
		ListView listView = mainView.findViewById(android.R.id.list);
		SoundboardPanel.setListDivider(0, listView);
		CombinedListAdapter pages = createPages(listView, inflater);
		setListAdapter(pages);
	}

	@Override
	public void onDestroyView() {
		soundboardManager.removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		soundboardManager.stopPlayback();
		super.onPause();
	}

	@Override
	public void refresh() {
		// Without a list view nothing is rebuilt; otherwise the pages are recreated from the
		// panel.
		ListView view = getListView();
		if (view == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		CombinedListAdapter pages = createPages(view, inflater);
		setListAdapter(pages);
	}

	@Override
	public void onError(Throwable t) {
		Toaster.showResToast(getContext(), R.string.toast_load_dictionary, t.getMessage());
	}

	@Override
	public void onSuccess() {
		// The callback can arrive after the view is destroyed, and loading is then skipped.
		View mainView = getView();
		if (mainView == null) {
			FileLog.debug(TAG, "mainView null");
			return;
		}
		loadPages(mainView, getLayoutInflater());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		soundboardManager = AppBase.getInstance().getSoundboard();
		soundboardManager.initAsync(this);
		settings = soundboardManager.getDictionary();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		if (result == null) {
			FileLog.debug(TAG, "result null");
			return null;
		}
		soundboardManager.addListener(this);

		// While initialization is still running, loading waits for onSuccess.
		if (soundboardManager.isInitialized()) {
			// already initialized, so load now
			loadPages(result, inflater);
		}
		return result;
	}

	/**
	 * Reads the tone pair from the view tags set when the buttons were built; a click is dropped
	 * with a warning unless the parent is a ToneSoundboardHostFragment.
	 */
	private View.OnClickListener onToneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			int firstTone = (int) view.getTag(R.id.tag_first_tone);
			int secondTone = (int) view.getTag(R.id.tag_second_tone);
			Fragment parentFragment = getParentFragment();
			if (!(parentFragment instanceof ToneSoundboardHostFragment)) {
				FileLog.warning(TAG, "Unexpected parentFragment: " + parentFragment);
				return;
			}

			// A toast notes the limited level, but the tone pairs are still shown.
			if (soundboardManager.getMaxLevel() == 1) {
				Toaster.showToast(view.getContext(), "Only HSK 1 sounds available");
			}
			((ToneSoundboardHostFragment)parentFragment).showTonePairs(firstTone, secondTone);
		}
	};
}
