package com.lannora.dictroid.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A button that has an on and off mode and retains its state. Supports the android.R.attr.state_checked in XML
 */
public class ToggleImageButton extends ImageButton {
    /**
     * Merged into the drawable state while checked, so selectors can use state_checked.
     */
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

    public ToggleImageButton(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public ToggleImageButton(Context context) {
        this(context, null);
    }

    private boolean checked;

    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // first toggle button status (toggleImageButton) then call super
        // for normal implementation (e.g. callback onClick sent to listeners)
        toggle();
        // Toggling first means click listeners already see the new state.
        return super.performClick();
    }

    /**
     * @return the status of the button (ON=>true / OFF=>false)
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Change the status of the button
     * 
     * @param newStatus
     *            (ON=>true / OFF=>false)
     */
    public void setChecked(boolean newStatus) {
        // Refreshes only on a real change.
        if (checked != newStatus) {
            checked = newStatus;
            refreshDrawableState();// To refresh button status
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Add one more state to ImageButton state
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }
        return drawableState;
    }
}
