/*
 * Adds a checked flag to ImageButtonWithAlphaDisabling. Each click flips the flag before the
 * normal click handling, and the flag is merged into the drawable state as state_checked so
 * state-list drawables can show it. setChecked refreshes the drawable state only when the value
 * actually changes.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Image button with a checked state that toggles on click.
 */
public class ToggleImageButton extends ImageButtonWithAlphaDisabling {

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean checked;

    public ToggleImageButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.isChecked()) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means click listeners already see the new isChecked
        // value.
        this.toggle();
        return super.performClick();
    }

    public void setChecked(final boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    public void toggle() {
        this.setChecked(!this.checked);
    }

}
