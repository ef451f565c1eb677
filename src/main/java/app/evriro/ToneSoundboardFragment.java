/*
 * Tones come from the fragment arguments in onCreate, with -1 meaning unset, and updateTones can
 * replace them later. While either tone is negative no adapter is built. For each rule the
 * soundboard returns for the tone pair, the list shows an optional definition view followed by a
 * card, wrapped in a ListDataAdapter. The fragment listens to the soundboard between onCreateView
 * and onDestroyView, and refresh rebuilds the list from the stored tones.
 */
package app.evriro;

import app.phonetic.PhoneticType;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.lannora.dictroid.ui.ListDataAdapter;
import com.brisavik.soundboard.SoundboardPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.AppBase;
import app.core.Dictionary;

/**
 * Lists, for a pair of syllable tones, each tone sandhi rule's description
 * followed by a card of its playable entries.
 */

public class ToneSoundboardFragment extends ListFragment implements Refreshable {
    /**
     * -1 marks a tone as unset; createListAdapter and onCreateView check both values.
     */
    private int firstSyllableTone = -1, secondSyllableTone = -1;
    private Dictionary repository;
    private SoundboardPanel soundboard;

    /**
     * Undoes the addListener call made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        soundboard.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        soundboard.stopPlayback();
        super.onPause();
    }

    /**
     * Tones are stored only when the first one is positive. Otherwise onCreate falls back to -1 for
     * both. The second tone is not checked here.
     */
    public static ToneSoundboardFragment
    newInstance(int firstSyllableTone, int secondSyllableTone) {
        Dictionary dictionary = SoundboardPanel.getInstance().getDictionary();
        Bundle args = new Bundle();
        args.putString("lang", dictionary.getLanguage().getLowerName());
        if (firstSyllableTone > 0) {
            args.putInt("firstSyllableTone", firstSyllableTone);
            args.putInt("secondSyllableTone", secondSyllableTone);
        }
        ToneSoundboardFragment syllablePlayFragment = new ToneSoundboardFragment();
        syllablePlayFragment.setArguments(args);
        return syllablePlayFragment;
    }

    public void updateTones(int firstSyllableTone, int secondSyllableTone) {
        // Tones are stored before the view check, so a later onCreateView or refresh builds from them.
        this.firstSyllableTone = firstSyllableTone;
        this.secondSyllableTone = secondSyllableTone;
        // ListFragment.getListView needs the content view to exist, so this is meant to run only
        // after onCreateView.
        ListView lv = getListView();
        if (lv == null) {
            return;
        }
        setListAdapter(createListAdapter(LayoutInflater.from(getActivity()), lv));
    }

    /**
     * Returns null while either tone is negative, and passing null to setListAdapter empties the
     * list.
     */
    private ListAdapter createListAdapter(LayoutInflater lf, ListView listView) {
        if (firstSyllableTone < 0 || secondSyllableTone < 0) {
            return null;
        }
        Map<EvriRoRule, Map<String, Integer>> pinyinPlayEntries =
                soundboard.getRangeEntries(firstSyllableTone, secondSyllableTone);

        // The same maximum level is passed to every card.
        int maxWordSize = soundboard.getMaxLevel();
        List views = new ArrayList();
        PhoneticType fmt = repository.createLoader(AppBase.getInstance()).getPhoneticType();

        // Items follow the map's iteration order; each rule adds a definition view only when one
        // is returned, plus one card, so two rules, one lacking a definition, give three items.
        for (Map.Entry<EvriRoRule, Map<String, Integer>> rulePinyinSets :
                pinyinPlayEntries.entrySet()) {
            EvriRoRule rule = rulePinyinSets.getKey();
            TextView definitionView = soundboard.createDefinitionView(rule, fmt, listView, lf);
            if (definitionView != null) {
                views.add(definitionView);
            }
            Map<String, Integer> pinyinSets = rulePinyinSets.getValue();
            views.add(soundboard.createCard(pinyinSets, maxWordSize, fmt, listView, lf));
        }
        Context ctx = getActivity();
        return new ListDataAdapter(views, ctx);
    }

    @Override
    public void refresh() {
        // Reapplies the current tones, so like updateTones it needs the list view to exist.
        updateTones(firstSyllableTone, secondSyllableTone);
    }

    @Override
    public void onCreate(Bundle instanceState) {
        soundboard = SoundboardPanel.getInstance();
        repository = soundboard.getDictionary();
        super.onCreate(instanceState);
        Bundle args = getArguments();
        // Both default to -1 when newInstance skipped storing them, which happens when the first
        // tone is not positive.
        firstSyllableTone = args.getInt("firstSyllableTone", -1);
        secondSyllableTone = args.getInt("secondSyllableTone", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {
        // super builds ListFragment's standard view, which provides the android.R.id.list lookup
        // below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }
        //register for refresh callbacks
        soundboard.addListener(this);
        ListView tableView = (ListView) view.findViewById(android.R.id.list);
        SoundboardPanel.setListDivider(-1, tableView);
        // Unset tones leave the list without an adapter until updateTones supplies them.
        if (firstSyllableTone < 0 || secondSyllableTone < 0) {
            return view;
        }
        ListAdapter fmtAdapter = createListAdapter(inflater, tableView);
        setListAdapter(fmtAdapter);
        return view;
    }

}
