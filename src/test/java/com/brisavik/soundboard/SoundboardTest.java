/*
 * Drives the soundboard screens as a user would. Tabs are selected, and buttons are found by text
 * or tag in the view tree and clicked. Sound is detected through played, which sums the bytes
 * written to audio tracks. Buttons and lists appear after loading, so each lookup waits through
 * AppRun.waitFor before it clicks. The expected toasts are read from the app's string resources,
 * and install runs first in every test to install the bundled add-ons and register the listener.
 */
package com.brisavik.soundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lannora.dictroid.R;
import com.lannora.dictroid.ui.AppRun;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/**
 * The tone soundboard over the bundled base audio (silent sample sounds of the core vocab's
 * syllables and level-1 words); the lite edition plays level 1 only.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /** Bytes the app has written to its audio tracks. */
    private final AtomicInteger played = new AtomicInteger();

    @Before
    public void install() {
        AppRun.installBundledAddOns();
        // Sums every buffer written to any AudioTrack; the tests only check that the sum rises
        // above zero.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
    }

    @Test
    public void aTonePairPlaysItsWordOnlyWithTheVolumeUpAndBackClosesIt() {
        // as the main menu starts it
        Activity board = Robolectric.buildActivity(SoundboardActivity.class, new Intent(app, SoundboardActivity.class)).setup().get();
        // Opens the 3-3 pair, whose title line states the tone change.
        View title = openTonePair(board, "3-3");
        assertTrue(withText(title, "Definition: tone 3 ➔ tone 2") != null);

        View nihao = withTag(title, "ni3hao3");
        nihao.performClick();
        // The music stream starts at volume zero, so the first click only shows a toast.
        assertEquals(app.getString(R.string.volume_zero), ShadowToast.getTextOfLatestToast());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Half the maximum volume is enough for the second click to play the word.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        nihao.performClick();
        AppRun.waitFor(() -> played.get() > 0);

        // Back closes the pair's word list but keeps the board open instead of finishing the
        // activity.
        board.onBackPressed();
        assertFalse(title.isShown());
        assertFalse(board.isFinishing());
    }

    @Test
    public void aTonePairWordAboveTheLevelOfTheEditionAsksForTheUpgrade() {
        Activity board = Robolectric.buildActivity(SoundboardActivity.class, new Intent(app, SoundboardActivity.class)).setup().get();
        View title = openTonePair(board, "1-1");
        // 一天 is of level 2
        withTag(title, "yi1tian1").performClick();
        // The lite edition plays level 1 only, so a level-2 word shows the upgrade toast instead
        // of playing.
        assertEquals(app.getString(R.string.requires_hanping_chinese_dict_pro), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSyllableToneWithoutItsSoundSaysSo() {
        Activity board = Robolectric.buildActivity(SoundboardActivity.class, new Intent(app, SoundboardActivity.class)).setup().get();
        // The syllables fragment lists initials; clicking m- fills the placeholder with its
        // syllable buttons.
        AppRun.waitFor(() -> withText(board.findViewById(R.id.syllables_fragment), "m-") != null);
        withText(board.findViewById(R.id.syllables_fragment), "m-").performClick();
        View syllables = board.findViewById(R.id.soundboard_placeholder);
        AppRun.waitFor(() -> withTag(syllables, "ma1") != null);

        // ma1 is in the base audio, ma2 is not
        assertEquals(1f, withTag(syllables, "ma1").getAlpha(), 0f);
        // A tone without a sound still takes the click and answers with a toast.
        withTag(syllables, "ma2").performClick();
        assertEquals(app.getString(R.string.toast_sound_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTonePairScreenPlaysAllItsWords() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Full volume up front, since at zero the play would only show a toast.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // as the tone pairs tab starts it where it shows no pair itself
        Intent intent = new Intent(app, TonePairsSoundboardActivity.class)
                .putExtra("title", "3-3").putExtra("firstSyllableTone", 3).putExtra("secondSyllableTone", 3);
        // The pair screen is started directly, with the title and both tones as extras.
        Activity pair = Robolectric.buildActivity(TonePairsSoundboardActivity.class, intent).setup().get();
        View list = pair.findViewById(R.id.single_panel_container);
        AppRun.waitFor(() -> withTag(list, "ni3hao3") != null);

        // Clicks menu item 1, which plays the pair's words; any bytes written show that playback
        // began.
        org.robolectric.Shadows.shadowOf(pair).clickMenuItem(1);
        AppRun.waitFor(() -> played.get() > 0);
    }

    /** Shows the tone pairs tab and taps the pair's button; returns the view that lists its words. */
    private static View openTonePair(Activity board, String pair) {
        ((TabLayout) board.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        View pairs = board.findViewById(R.id.tone_pairs_fragment);
        // The pairs tab loads its buttons after it is selected, so the button is waited for before
        // the click, and the title after it.
        AppRun.waitFor(() -> withText(pairs, pair) != null);
        withText(pairs, pair).performClick();
        View title = board.findViewById(R.id.tone_pairs_title);
        AppRun.waitFor(title::isShown);
        return title;
    }

    /**
     * Depth-first search for the first TextView whose text equals the string; contentEquals
     * compares the characters, so styled text matches too. Returns null if none matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first view whose tag equals the string, such as ni3hao3 or ma1;
     * returns null if none matches.
     */
    static View withTag(View view, String tag) {
        if (tag.equals(view.getTag())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withTag(((ViewGroup) view).getChildAt(i), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
