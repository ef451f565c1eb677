/*
 * Tests the add-ons screen in two situations. After first-run install it reads the dictionary and
 * audio lists row by row as title, summary and visible button text, then follows a paid dictionary
 * through its details dialog to the upgrade dialog and checks the toast from a menu item. Without
 * first run it opens the screen as a stalled download would, with a download url and add-on uri as
 * extras, and checks that the dialog's positive button hands the url to another app through
 * ACTION_VIEW. The list, rows and click helpers are not private, so other tests in the package can
 * use them.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lannora.dictroid.framework.FirstRunForTests;

import app.mandarin.ZhDictProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The add-ons screen after first run: the installed dictionary and the paid ones of the pro
 * edition; a paid one cannot be bought here (billing answers unpaid) and leads to the upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOnsScreenTest {

    @Test
    public void listsDictionariesAndSendsPaidOnesToTheUpgrade() {
        final Context context = RuntimeEnvironment.getApplication();
        FirstRunForTests.install(context);
        final AddOnsActivity activity = Robolectric.buildActivity(AddOnsActivity.class,
                new Intent(context, AddOnsActivity.class)).setup().get();
        // Idling lets the fragments fill their lists before they are read.
        ShadowLooper.idleMainLooper();

        final ListView dictionaries = list(activity, PluginListFragment.class);
        // Each row reads as title|summary|button: the installed dictionary shows its version and
        // no button, while the paid ones show the Pro notice and a Learn more button.
        assertEquals("[CC-CEDICT|1.0-sample|, ABC Chinese-English|Available with the Pro edition|Learn more,"
                + " ABC English-Chinese|Available with the Pro edition|Learn more]", rows(dictionaries).toString());

        // The audio list uses the same row format, but its paid rows show no visible button.
        assertEquals("[Syllable audio|1.0-sample|, HSK 2-5 word audio|Available with the Pro edition|,"
                + " HSK 6 word audio|Available with the Pro edition|]",
                rows(list(activity, AddOnsListController.class)).toString());

        // Position 1 is the first paid dictionary.
        click(dictionaries, 1);
        final AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Purchase", details.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        final AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog must be showing, not the details dialog reused.
        assertTrue(upgrade != details && upgrade.isShowing());
        assertEquals("Buy Pro", upgrade.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // asking the store again for purchases: this edition has no billing
        shadowOf(activity).clickMenuItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("This edition cannot buy add-ons", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stuckDownloadIsHandedToAnotherApp() throws Exception {
        // as InstallService opens this screen when its download does not move
        final Context context = RuntimeEnvironment.getApplication();
        // The url goes in through the extras and must come back unchanged as the view intent's
        // data.
        final URL url = new URL("http://localhost/dpa_cmn_dict_cccedict_001_raw.zip");
        final AddOnsActivity activity = Robolectric.buildActivity(AddOnsActivity.class,
                new Intent(context, AddOnsActivity.class)
                        .putExtra("com.brisavik.intent.extra.DOWNLOAD_URL", url)
                        .putExtra("com.brisavik.intent.extra.PLUGIN_URI", ZhDictProvider.CEDICT.getPlugin().getUri()))
                .setup().get();

        // The screen shows this dialog during setup when the download extras are present.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Try other app", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        final Intent view = shadowOf(activity).getNextStartedActivity();
        // Action and data are joined into one string, so a mismatch in either shows up in a single
        // message.
        assertEquals(Intent.ACTION_VIEW + " " + url, view.getAction() + " " + view.getData());
    }

    /**
     * Returns the list of the first live fragment of the given class, and fails with an
     * AssertionError naming the class if none is live.
     */
    public static ListView list(AddOnsActivity activity, Class<? extends Fragment> type) {
        for (BaseListFragment fragment : activity.getLiveFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getListView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static List<String> rows(ListView list) {
        final ListAdapter adapter = list.getAdapter();
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each position is rendered fresh with no recycled view, so rows never share state.
            final View row = adapter.getView(i, null, list);
            rows.add(text(row, android.R.id.text1) + "|" + text(row, android.R.id.summary) + "|"
                    + text(row, android.R.id.button1));
        }
        return rows;
    }

    static void click(ListView list, int position) {
        // The main looper is idled after the click so that any dialog it opens is showing when the
        // caller looks for it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static String text(View row, int id) {
        final TextView view = row.findViewById(id);
        // Missing and hidden views both read as empty, so a hidden button and no button give the
        // same row string.
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText().toString();
    }
}
