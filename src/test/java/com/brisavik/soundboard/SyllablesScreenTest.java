/*
 * Checks that tapping a syllable on the soundboard, when the board has no embedded panel for it,
 * opens a separate syllables screen instead. The test builds the board, waits for the syllable
 * list to load, and removes the embedded "soundBoard" child fragment. It then clicks the "m-"
 * syllable and reads back the intent Robolectric recorded. Finally it builds the new screen from
 * that same intent and checks its title and its sound tags.
 */
package com.brisavik.soundboard;

import static com.brisavik.soundboard.SoundboardTest.withTag;
import static com.brisavik.soundboard.SoundboardTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lannora.dictroid.R;
import com.lannora.dictroid.ui.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A syllable of the soundboard opened on a screen of its own. */
@RunWith(RobolectricTestRunner.class)
public class SyllablesScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aSyllableOpensItsOwnScreenWhereTheBoardHasNoPanelForIt() {
        // The bundled add-ons are installed before the board is built, so the activity starts with
        // them in place.
        AppRun.installBundledAddOns();
        AppCompatActivity board = Robolectric.buildActivity(SoundboardActivity.class, new Intent(app, SoundboardActivity.class)).setup().get();
        View syllables = board.findViewById(R.id.syllables_fragment);
        // The syllable list fills in later, so the test polls for the "m-" view; clicking before
        // then would hit a null view.
        AppRun.waitFor(() -> withText(syllables, "m-") != null);
        // a board whose layout has no panel for the syllable (the panel the phone layout embeds is taken out)
        for (Fragment fragment : board.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SoundboardFragment) {
                FragmentManager children = fragment.getChildFragmentManager();
                // commitNow removes the panel at once, so the click below already sees a board
                // without it; a plain commit would only run later on the looper.
                children.beginTransaction().remove(children.findFragmentByTag("soundBoard")).commitNow();
            }
        }
        withText(syllables, "m-").performClick();

        // Robolectric only records started activities, so the screen is built here from the
        // recorded intent and receives its extras.
        Intent intent = shadowOf(board).getNextStartedActivity();
        assertEquals(SyllablesSoundboardActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SyllablesSoundboardActivity.class, intent).setup().get();
        // Tapping "m-" must give the title "m syllables".
        assertEquals("m syllables", screen.getTitle().toString());
        View panel = screen.findViewById(R.id.single_panel_container);
        // The panel loads asynchronously; once "ma1" is there, "ma2" is checked without waiting
        // again.
        AppRun.waitFor(() -> withTag(panel, "ma1") != null);
        assertNotNull(withTag(panel, "ma2"));
    }
}
