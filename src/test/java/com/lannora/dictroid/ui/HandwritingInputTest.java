/*
 * Drives the search screen's handwriting pad by dispatching synthetic touch strokes onto its ink
 * view and checking what ends up in the search box, the candidate row and the main flipper. Each
 * test starts from a pad opened by installAndOpenPad, draws one or two nearly horizontal strokes
 * with stroke, and checks the query through AppRun.waitFor rather than right after the stroke. The
 * controller and activity fields are shared state that openPad replaces, so after a test reopens
 * the pad every helper reads the new screen.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lannora.dictroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The handwriting pad of the search screen, with the recognizer's native library (the stand-in
 * built from stubs/, which reads strokes that run left to right as 一, 二, 三).
 */
@RunWith(RobolectricTestRunner.class)
public class HandwritingInputTest {
    /**
     * Kept so a test can take the activity through pause, stop and destroy before opening a fresh
     * pad.
     */
    private ActivityController<SearchActivity> controller;
    private SearchActivity activity;

    @Before
    public void installAndOpenPad() {
        // Done before openPad so the search screen starts with the bundled add-ons already in
        // place.
        AppRun.installBundledAddOns();
        openPad();
    }

    private void openPad() {
        controller = AppRun.startSearchScreen();
        activity = controller.get();
        activity.findViewById(R.id.handwritingButton).performClick();
        // getDisplayedChildId gives the view id, not an index, so setup fails early unless the pad
        // is the child now shown.
        assertEquals(R.id.handwritingInputView, mainChild());
    }

    @Test
    public void aStrokeIsRecognizedIntoTheQueryAndClosingThePadSearchesForIt() {
        // A stroke at height 40 is the one the pad reads as 一.
        stroke(40);
        AppRun.waitFor(() -> "一".equals(query()));
        assertEquals("一", cell(0).getText().toString());
        // No toast should have appeared while the stroke was recognized.
        assertNull(ShadowToast.getLatestToast());

        // Closing the pad flips main_flipper back to the results list.
        activity.findViewById(R.id.handwriting_input_close_button).performClick();
        assertEquals(R.id.resultsListFlipper, mainChild());
    }

    @Test
    public void undoDropsTheLastStrokeAndRecognizesTheRestAgain() {
        stroke(40);
        AppRun.waitFor(() -> "一".equals(query()));
        // A second stroke, lower at height 120; with the first one the two read as 二.
        stroke(120);
        AppRun.waitFor(() -> "二".equals(query()));

        // Undo removes only the stroke at 120, leaving the single stroke that reads as 一.
        activity.findViewById(R.id.handwriting_input_undo_button).performClick();
        AppRun.waitFor(() -> "一".equals(query()));
    }

    @Test
    public void aChosenCharacterIsInTheHistoryOfTheNextPad() {
        stroke(40);
        AppRun.waitFor(() -> "一".equals(query()));
        // Tapping the first candidate chooses it, which is what should put it into the pad's
        // history.
        cell(0).performClick();
        activity.findViewById(R.id.handwriting_input_close_button).performClick();
        // Full teardown, so openPad builds a new SearchActivity and the history has to outlive the
        // old instance.
        controller.pause().stop().destroy();

        openPad();
        // the history row is filled from its last cell, next to the ink
        ViewGroup row = activity.findViewById(R.id.handwriting_input_char_row);
        assertEquals("一", ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString());
    }

    private int mainChild() {
        return ((ExtendedViewAnimator) activity.findViewById(R.id.main_flipper)).getDisplayedChildId();
    }

    private String query() {
        return ((EditText) activity.findViewById(R.id.searchQuery)).getText().toString();
    }

    private TextView cell(int i) {
        // Cell 0 is the first child of the char row, i.e. the leftmost candidate.
        return (TextView) ((ViewGroup) activity.findViewById(R.id.handwriting_input_char_row)).getChildAt(i);
    }

    /** A stroke from left to right at the given height, on the ink (the first view of the pad). */
    private void stroke(int y) {
        View ink = ((ViewGroup) activity.findViewById(R.id.handwriting_input_view_layout)).getChildAt(0);
        // One down time t is shared by every event of the stroke; event times step by 20 ms, so
        // four points give t, t+20, t+40, t+60.
        long t = SystemClock.uptimeMillis();
        // x runs from 40 to 260 while y drifts by at most 4 px; stroke(40) gives (40,40),
        // (120,42), (200,43), (260,44).
        int[][] points = {{40, y}, {120, y + 2}, {200, y + 3}, {260, y + 4}};
        for (int i = 0; i < points.length; i++) {
            // For four points this yields DOWN, MOVE, MOVE, UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events go straight to the ink view with meta state 0.
            ink.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, points[i][0], points[i][1], 0));
        }
    }
}
