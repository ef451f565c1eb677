/*
 * Shows a list of phonetic patterns where each row has a label cell followed by one numbered cell
 * per tone, each bound to the shared soundboard for playback. onCreate takes the soundboard and
 * its dictionary from the application and reads the fragment arguments. It then picks a formatter
 * from one of two formatter sets and passes it to setSource. setSource fills a TreeMap, ordered by
 * the phonetic type's comparator, with pattern-to-source entries and hands it to buildAdapter,
 * whose getView builds or reuses rows. refresh reruns setSource with the stored formatter, the
 * fragment is a soundboard listener from onCreate to onDestroy, and playback stops on pause.
 */
package app.evriro;

import app.phonetic.PhoneticType;

import com.lannora.dictroid.R;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.lannora.dictroid.ui.ContextBaseAdapter;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.FileLog;
import com.brisavik.soundboard.SoundboardPanel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.core.AppBase;
import app.core.Dictionary;
import com.lannora.dictroid.util.BitmapFiles;

public class PhoneticSoundboardFragment extends ListFragment implements Refreshable {

    static final String TAG = "m";
    /**
     * Formatter last passed to setSource and reused by refresh; null means the list has no
     * adapter.
     */
    private RomanizationFormatter source = null;
    private SoundboardPanel soundboard;
    private Dictionary repository;

    /**
     * Copies the map's keys into a list in the map's iteration order, so row positions follow the
     * comparator order, and reads values as String sources; it sets the adapter on the list itself
     * as well as returning it.
     */
    private BaseAdapter buildAdapter(Map entries, final PhoneticType styleFmt) {
        final List<String> patterns = new ArrayList<>();
        patterns.addAll(entries.keySet());

        ContextBaseAdapter adapter = new ContextBaseAdapter(getActivity()) {
            @Override
            public int getCount() {
                return patterns.size();
            }

            @Override
            public long getItemId(int position) {
                // Ids are just positions, so they carry no meaning across data changes.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // one tone column fewer for CMN
                final int numTones = repository.getToneCount()
                        - (repository.getLanguage() == Language.CMN ? 1 : 0);
                LinearLayout rowView;
                // A reused LinearLayout is taken as is, so its children must be the label plus the
                // tone cells built below, because binding reads them by child index.
                if (convertView instanceof LinearLayout) {
                    rowView = ((LinearLayout) convertView);
                } else {
                    // Context fallback order is the hosting activity, then the recycled view's or
                    // parent's context, then the application instance, with a warning logged only
                    // in the last case.
                    Context context = getActivity();
                    if (context == null) {
                        context = convertView != null ?
                                convertView.getContext() : parent.getContext();
                        if (context == null) {
                            FileLog.warning(TAG, "Unable to get activity context");
                            context = AppBase.getInstance();
                        }
                    }
                    LayoutInflater inflater = LayoutInflater.from(context);
                    rowView = ((LinearLayout) inflater.inflate(
                            2131558591, parent, false));

                    TextView patternEntry = (TextView) inflater.inflate(
                            2131558561, parent, false);

                    // 16dp converted to pixels, applied as left padding only.
                    int entryPadding = BitmapFiles.dpToPx(16, context);
                    patternEntry.setPadding(entryPadding, 0, 0, 0);
                    // Measured pixel width of the suffix text plus the padding, enlarged by 10%
                    // and truncated; e.g. a 40px suffix with 48px padding gives (40 + 48) * 1.1 =
                    // 96.8, so 96.
                    int entryMinWidth = (int) (((int) patternEntry.getPaint().measureText(styleFmt.getSuffix()) + entryPadding) * 1.1f);
                    patternEntry.setMinWidth(entryMinWidth);
                    patternEntry.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    rowView.addView(patternEntry, new
                            LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));

                    // Tone cells get width 0 and weight 1 so they share the remaining row width
                    // equally, and each starts out showing its tone number.
                    for (int toneNum = 1; toneNum <= numTones; toneNum++) {
                        TextView entry = (TextView) inflater.inflate(
                                2131558561, parent, false);
                        entry.setGravity(Gravity.CENTER);
                        entry.setText(String.valueOf(toneNum));
                        rowView.addView(entry,
                                new LinearLayout.LayoutParams(
                                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    }
                }
                // Child 0 is always the pattern label cell.
                int pos = 0;
                String pattern = patterns.get(position);
                // The map is raw, so the value is cast; a non-String value would throw
                // ClassCastException here.
                String hwPhoneticSrc = (String) entries.get(pattern);

                int i = 0;
                TextView pinyin = (TextView) rowView.getChildAt(pos);
                //bind the sound entry to the view
                soundboard.bindText(hwPhoneticSrc, pinyin);
                //then show the pattern itself as the label
                pinyin.setText(pattern);

                // Cell i is bound to the source with the digit appended, e.g. source "ma" and i =
                // 3 gives "ma3"; cells the soundboard cannot play are dimmed to 30% alpha, get the
                // toast click listener and lose any long-click listener.
                for (i = 1; i <= numTones; i++) {
                    TextView descrip = (TextView) rowView.getChildAt(i);
                    String indexedPinyin = hwPhoneticSrc + i;
                    soundboard.bindText(indexedPinyin, descrip);
                    if (soundboard.canPlay(hwPhoneticSrc + i)) {
                        descrip.setAlpha(1.0f);
                    } else {
                        descrip.setAlpha(0.3f);
                        descrip.setOnClickListener(onToneClickListener);
                        descrip.setOnLongClickListener(null);
                    }
                }
                return rowView;
            }

            @Override
            public Object getItem(int position) {
                return patterns.get(position);
            }
        };
        setListAdapter(adapter);
        return adapter;
    }

    /**
     * One instance shared by every unplayable tone cell in all rows.
     */
    private final View.OnClickListener onToneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onToneClick(view);
        }
    };

    private void onToneClick(View v) {
        // Shows a toast from a string resource id using the fragment's context.
        Toaster.showResToast(getContext(), 2131952417);
    }


    /**
     * Stores the dictionary's lower-case language name, the phonetic part and the initial flag as
     * arguments; onCreate reads back only the last two.
     */
    public static PhoneticSoundboardFragment newInstance(
            String phoneticPart, boolean isInitialPart) {
        Dictionary dictionary = AppBase.getInstance().getSoundboard().getDictionary();
        Bundle args = new Bundle();
        args.putString("lang", dictionary.getLanguage().getLowerName());
        args.putString("phoneticPart", phoneticPart);
        args.putBoolean("isInitial", isInitialPart);
        PhoneticSoundboardFragment phoneticSoundboardFragment =
                new PhoneticSoundboardFragment();
        phoneticSoundboardFragment.setArguments(args);
        return phoneticSoundboardFragment;

    }

    @Override
    public void onPause() {
        // Stops any soundboard playback when the fragment leaves the foreground.
        soundboard.stopPlayback();
        super.onPause();
    }

    @Override
    public void refresh() {
        // Rebuilds the whole list from the stored formatter, or just clears the adapter when it is
        // null.
        setSource(source);
    }

    public void setSource(RomanizationFormatter source) {
        this.source = source;
        if (source == null) {
            setListAdapter(null);
        } else {
            // repository is set in onCreate, so a non-null source needs onCreate to have run; the
            // phonetic type comes from a loader created on each call, and addEntries fills the map
            // with pattern keys and the source strings that getView reads.
            PhoneticType styleFmt = repository.createLoader(getContext()).getPhoneticType();
            Comparator<String> patternComparator = styleFmt.getComparator();
            Map entries = new TreeMap<>(patternComparator);
            source.addEntries(styleFmt, entries);

            // buildAdapter already installs the adapter, so this sets the same one again.
            BaseAdapter adapter = buildAdapter(entries, styleFmt);
            setListAdapter(adapter);
        }
    }

    /**
     * The soundboard and repository are assigned before the superclass call and listener
     * registration, because refresh and adapter building use them. The listener added here is
     * removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle instanceState) {
        soundboard = AppBase.getInstance().getSoundboard();
        repository = soundboard.getDictionary();
        super.onCreate(instanceState);
        soundboard.addListener(this);
        // Relies on the arguments set by newInstance; without them getArguments returns null and
        // the next line throws.
        Bundle args = getArguments();
        String phoneticPart = args.getString("phoneticPart");
        boolean isInitialPart = args.getBoolean("isInitial");
        // isInitial chooses PinyinFormatterSet or ZhuyinFormatterSet to look up the formatter for
        // phoneticPart, and a null lookup result leaves the list empty through setSource.
        setSource(isInitialPart ? new PinyinFormatterSet(repository)
                .findFormatter(phoneticPart)
                : new ZhuyinFormatterSet(repository).findFormatter(phoneticPart));

    }

    @Override
    public void onDestroy() {
        // Matches the addListener call in onCreate.
        soundboard.removeListener(this);
        super.onDestroy();
    }
}
