/*
 * Builds the syllable picker as a list of two titled card grids, one from PinyinFormatterSet and
 * one from ZhuyinFormatterSet, each formatted for the effective phonetic type. All buttons in a
 * grid share a column width derived from the all-syllables label and the available width. Clicks
 * are passed to the parent fragment as OnSyllableSelectedListener. The fragment registers with
 * SoundboardPanel in onCreateView and unregisters in onDestroyView, and both refresh and width
 * changes rebuild the whole adapter.
 */
package com.brisavik.soundboard;

import com.lannora.dictroid.R;
import app.phonetic.PhoneticType;

import app.evriro.PinyinFormatterSet;
import app.evriro.Refreshable;
import app.evriro.RomanizationFormatter;
import app.evriro.ZhuyinFormatterSet;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.lannora.dictroid.ui.ListDataAdapter;
import com.lannora.dictroid.ui.FlowLayout;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import androidx.cardview.widget.CardView;

import app.core.Dictionary;
import app.core.ChinesePrefs;

import com.lannora.dictroid.util.BitmapFiles;

public class SyllablesFragment extends ListFragment implements Refreshable {

	private static final String TAG = SyllablesFragment.class.getSimpleName();
	private String allLabel;
	private Dictionary settings;
	/**
	 * Width used for the latest build; it is -1 until createPages runs, and refresh reuses it.
	 */
	private int lastWidth = -1;

	public interface OnSyllableSelectedListener {
		void onSyllableSelected(RomanizationFormatter source);
	}

	/**
	 * The all-syllables label, padded by 20%, is taken as the cell width. Example: a 100px label
	 * gives baseWidth 120, so totalWidth 1000 fits floor(8.33) = 8 columns of 125px; with
	 * totalWidth 2000 the count is capped at 8, giving 250px columns.
	 */
	private int computeColumnWidth(TextPaint paint, int totalWidth) {
		int baseWidth = (int) (paint.measureText(allLabel) * 1.2f);
		int numColumns = (int) Math.floor(totalWidth / (float)baseWidth);
		// make it a multiple of actual width
		// limit to 8 columns max - should look nice without getting crazy
		numColumns = Math.min(numColumns, 8);
		return (int) Math.floor(totalWidth / (float) numColumns);
	}

	private ListDataAdapter createPages(ListView listView, LayoutInflater inflater, int totalWidth) {
		// Recorded first so that refresh rebuilds with this same width.
		this.lastWidth = totalWidth;
		List<View> items = new ArrayList<>();
		TextView title = (TextView) inflater.inflate(R.layout.soundboard_section_title, listView, false);
		title.setText(R.string.title_toneless_syllables);
		items.add(title);
		List<RomanizationFormatter> particles = new PinyinFormatterSet(settings).formatAll();
		items.add(createGrid(particles, listView, inflater, totalWidth));
		TextView zhuyinTitle = (TextView) inflater.inflate(R.layout.soundboard_section_title, listView, false);
		zhuyinTitle.setText(R.string.title_phonetic_particle_translations_zhuyin);
		items.add(zhuyinTitle);
		List<RomanizationFormatter> zhuyin = new ZhuyinFormatterSet(settings).formatAll();
		items.add(createGrid(zhuyin, listView, inflater, totalWidth));
		return new ListDataAdapter(items, getActivity());
	}

	private CardView createGrid(List<RomanizationFormatter> formatters, ViewGroup listView, LayoutInflater inflater, int totalWidth) {
		Context context = listView.getContext();
		PhoneticType phoneticType = ChinesePrefs.getInstance(getContext()).getEffectivePhoneticType();
		Comparator<String> preferredComparator = phoneticType.getDefaultComparator();
		Map<String, RomanizationFormatter> sortedFormatters;
		// Without a preferred comparator the buttons keep the order formatAll returned; otherwise
		// they are sorted with the all-syllables label first. In both maps a repeated formatted
		// string keeps only the last formatter.
		if (preferredComparator == null) {
			sortedFormatters = new LinkedHashMap<>();
		} else {
			sortedFormatters = new TreeMap<>((s1, s2) -> compareSyllables(preferredComparator, s1, s2));
		}
		for (RomanizationFormatter phoneticParticle: formatters) {
			sortedFormatters.put(phoneticParticle.format(phoneticType), phoneticParticle);
		}

		FlowLayout flowLayout = new FlowLayout(context, null, 0, 0) {
			private void reload(int w) {
				reloadPages(w);
			}

			/**
			 * Called from layout when the size of this view has changed. If you override this method you must call superclass implementation.
			 */
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				// An oldw of 0 means the first layout, which createPages already sized for, so
				// only later real width changes trigger a rebuild.
				if (oldw != 0 && w != oldw) {
					// defer the reload instead of doing it during layout
					AppUtils.getMainHandler().post(() -> reload(w));
				}
			}
		};
		int columnWidth = -1;
		for (Map.Entry<String, RomanizationFormatter> entry: sortedFormatters.entrySet()) {
			TextView textView = (TextView) inflater.inflate(R.layout.syllable_button, listView, false);
			// The width is computed once, from the first button's paint, and applied to every
			// button; an empty list adds no buttons and yields an empty card.
			if (columnWidth < 0) {
				// initialize
				columnWidth = computeColumnWidth(textView.getPaint(), totalWidth);
			}
			textView.setMinWidth(columnWidth);
			// Example: a 125px column gives buttons at least 41px tall.
			textView.setMinHeight(columnWidth / 3);
			textView.setText(entry.getKey());
			textView.setOnClickListener(view -> onEntryClicked(entry, view));
			flowLayout.addView(textView);
		}
		return SoundboardPanel.wrapInCard(flowLayout, context);
	}

	/**
	 * Equal strings return 0 before the label checks. The label sorts ahead of every other key,
	 * and all other keys follow the supplied comparator.
	 */
	private int compareSyllables(Comparator<String> comparator, String s1, String s2) {
		if (s1.equals(s2)) {
			return 0;
		} else if (allLabel.equals(s1)) {
			return -1;
		} else if (allLabel.equals(s2)) {
			return 1;
		} else {
			return comparator.compare(s1, s2);
		}
	}


	private void onEntryClicked(Map.Entry<String, RomanizationFormatter> entry, View view) {
		// The result of getParentFragment() must implement OnSyllableSelectedListener. Null is logged and ignored;
		// any other type throws ClassCastException.
		OnSyllableSelectedListener listener = (OnSyllableSelectedListener) getParentFragment();
		if (listener == null) {
			FileLog.warning(TAG, "Could not get parent fragment as listener");
			return;
		}
		listener.onSyllableSelected(entry.getValue());
	}

	/**
	 * Does nothing when no list view is available; otherwise replaces the adapter with freshly
	 * built pages.
	 */
	private void reloadPages(int totalWidth) {
		ListView listView = getListView();
		if (listView == null) {
			return;
		}
		setListAdapter(createPages(listView, LayoutInflater.from(getActivity()), totalWidth));
	}

	@Override
	public void onDestroyView() {
		// Removes the listener added in onCreateView, so the panel stops holding this fragment
		// once its view is gone.
		SoundboardPanel.getInstance().removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void refresh() {
		reloadPages(lastWidth);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both must be set before onCreateView, since createPages and compareSyllables read them.
		settings = SoundboardPanel.getInstance().getDictionary();
		allLabel = getString(R.string.label_all_syllables);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		if (result == null) {
			FileLog.debug(TAG, "result null");
			return null;
		}
		SoundboardPanel.getInstance().addListener(this);
		ListView listView = result.findViewById(android.R.id.list);
		SoundboardPanel.setListDivider(0, listView);
		Display display = BitmapFiles.getDisplay(getContext());
		Point size = new Point();
		display.getSize(size);
		// The initial width is the display width minus padding on both sides; for example, 1080px
		// with 16px padding gives 1048px.
		ListDataAdapter data = createPages(listView, inflater, size.x - 2 * SoundboardPanel.getPaddingPx(getContext()));
		setListAdapter(data);
		return result;
	}
}
