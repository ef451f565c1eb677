/*
 * Embeds a ToneSoundboardFragment as a child tagged "soundBoard" when the inflated layout has the
 * target container. showTonePairs updates that child in place and makes its container visible.
 * When there is no child, it instead starts TonePairsSoundboardActivity with the language, a title
 * built from the pair, and both tones as extras.
 */
package app.evriro;

import com.lannora.dictroid.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.brisavik.soundboard.TonePairsSoundboardActivity;

import app.core.AppBase;
import app.core.Dictionary;

public class ToneSoundboardHostFragment extends Fragment {

    private static final String TAG = "o";

    /**
     * Read from the application's settings store at construction and used only for the language
     * name.
     */
    private final Dictionary session;

    public ToneSoundboardHostFragment() {
        session = AppBase.getInstance().getSettingsStore();
    }

    /**
     * The pair is joined with a dash for the title, e.g. tones 2 and 3 give "2-3" formatted into a
     * string resource.
     */
    public void showTonePairs(int firstTone, int secondTone) {
        Bundle args = new Bundle();
        args.putString("lang", session.getLanguage().getLowerName());
        ToneSoundboardFragment fragment = (ToneSoundboardFragment)
                getChildFragmentManager().findFragmentByTag("soundBoard");
        if (fragment == null) {
            Intent intent = new Intent(AppBase.getInstance(), TonePairsSoundboardActivity.class);
            args.putString("title", getString(2131952490, firstTone + "-" + secondTone));
            args.putInt("firstSyllableTone", firstTone);
            args.putInt("secondSyllableTone", secondTone);
            intent.putExtras(args);
            AppUtils.startActivityFromFragment(intent, this);
            return;
        }
        fragment.updateTones(firstTone, secondTone);
        View fragmentView = getView();
        if (fragmentView != null) {
            fragmentView.findViewById(2131362350).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // With no container, no view is created and nothing is added.
        if (container == null) {
            FileLog.warning(TAG, "container null");
            return null;
        }
        View view = inflater.inflate(2131558590, container, false);
        // A layout without the container view gets no child, so showTonePairs falls back to
        // starting the activity.
        if (view.findViewById(2131362350) == null) {
            return view;
        }
        // After recreation the child fragment manager restores the earlier child, so adding
        // another here would duplicate it.
        if (savedInstanceState != null) {
            return view;
        }

        // Passing -1 makes newInstance skip the tones, so the child starts empty until updateTones
        // is called.
        ToneSoundboardFragment toneSoundboardFragment =
                ToneSoundboardFragment.newInstance(-1, -1);
        getChildFragmentManager().beginTransaction()
                .add(2131362350,
                toneSoundboardFragment, "soundBoard").commit();
        return view;
    }
}
