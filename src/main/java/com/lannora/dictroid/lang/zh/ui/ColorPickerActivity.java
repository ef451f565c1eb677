/*
 * Lets the user pick one color per tone, with one tab per tone and a single ColorPicker whose
 * changes go into the selected tone. onCreate builds the tabs from the dictionary's tone count and
 * wires the picker's two control bars and the buttons. It then loads the stored scheme as
 * originalColors and, through setColors, as a cloned currentColors that every edit changes. Done,
 * back and the unsaved-changes dialog compare the two schemes to decide whether to save through
 * ChinesePrefs and which result code to set. Picking a preset only replaces currentColors; nothing
 * is stored until the user saves.
 */
package com.lannora.dictroid.lang.zh.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lannora.dictroid.ui.ExtendedTabHost;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Toaster;
import com.lannora.lib.common.AppResources;

import java.util.ArrayList;
import java.util.List;

import app.core.ChinesePrefs;
import app.core.Dictionary;
import app.core.ToneColors;
import com.lannora.dictroid.util.BitmapFiles;

public class ColorPickerActivity extends AppCompatActivity {

    private static final String LOG_TAG = ColorPickerActivity.class
            .getSimpleName();

    private ColorPicker colorPicker;
    private ToneColors originalColors;
    private ToneColors currentColors;
    private ExtendedTabHost tabHost;
    private View pickerLayout;
    private ChinesePrefs colorStore;
    private Dictionary palette;
    /**
     * Entry i is the tab indicator for tone i + 1, so one-based tone numbers index this list after
     * subtracting one.
     */
    private final List<TextView> tabViews = new ArrayList<>();
    /**
     * One-based tone number of the selected tab, matching the tab tags "1", "2", and so on; it
     * starts on the first tone.
     */
    private int selectedIndex = 1;

    /**
     * The dialog is not cancelable, so once it is shown the user must choose either save or
     * discard to leave.
     */
    public static class UnsavedChangesDialog extends DialogFragment {

        private void onSaveConfirmed(DialogInterface dialog, int which) {
            ColorPickerActivity activity = (ColorPickerActivity) getActivity();
            activity.saveColors();
            activity.finish();
        }

        /**
         * Discarding leaves the stored scheme as it was and reports RESULT_CANCELED to the caller.
         */
        private void onDiscardConfirmed(DialogInterface dialog, int which) {
            ColorPickerActivity activity = (ColorPickerActivity) getActivity();
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setTitle(AppResources.StringRes.unsaved_changes_title);
            builder.setMessage(AppResources.StringRes.unsaved_changes_message);
            builder.setCancelable(false);
            builder.setPositiveButton(
                    AppResources.StringRes.save,
                    (dialog, which) -> onSaveConfirmed(dialog, which));
            builder.setNegativeButton(AppResources.StringRes.discard,
                    (dialog, which) -> onDiscardConfirmed(dialog, which));
            return builder.create();
        }
    }

    /**
     * Stores the whole edited scheme in one call. RESULT_FIRST_USER is the result both Done and
     * the unsaved-changes dialog use to tell the caller the stored colors changed.
     */
    private void saveColors() {
        // Save the colors
        colorStore.setColorScheme(currentColors);
        // Notify calling activities that the colors have been modified
        setResult(Activity.RESULT_FIRST_USER);
    }

    /**
     * Receives every color change from the picker. It writes the color into currentColors at the
     * selected tone and shows it as that tab's text color. An index outside 1..tabViews.size()
     * changes nothing; with four tabs, index 5 is skipped.
     */
    private void applyColorToSelectedTab(int color) {
        if ((selectedIndex < 1)
                || (selectedIndex > tabViews.size())) {
            return;
        }
        currentColors.setColor(selectedIndex, color);
        tabViews.get(selectedIndex - 1).setTextColor(color);
    }

    /**
     * Tab tags are the tone numbers as text, set in onCreate, so parsing the tag gives the
     * one-based tone. Tag "3" selects tone 3.
     */
    private void onTabChanged(String tabName) {
        int selected = Integer.parseInt(tabName);
        this.selectTab(selected);
    }

    /**
     * setColors clones originalColors, so edits made after a reset can't change the scheme that
     * Done and back compare against.
     */
    private void onResetClicked(View view) {
        setColors(originalColors);
    }

    /**
     * Saving happens only when the edited scheme differs from the one loaded at start; otherwise
     * the caller gets RESULT_OK.
     */
    private void onDoneClicked(View view) {
        if (!currentColors.equals(originalColors)) {
            // Only save if there were actually modifications
            saveColors();
        } else {
            // Nothing was modified
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * These DialogFragments are the android.app kind, so they are shown through getFragmentManager
     * rather than the support manager.
     */
    private void onPresetsClicked(View view) {
        DialogFragment presetsDialog = new PresetPickerDialog();
        presetsDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Shares the current, possibly unsaved, scheme as plain text built from its hex string. The
     * activity is started through AppUtils.startActivitySafely.
     */
    private void onShareClicked(View view) {
        Context context = view.getContext();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppEdition.getTitle(context)
                + " "
                + context.getString(AppResources.StringRes.share_colors_subject));
        shareIntent.setType("text/plain");
        shareIntent
                .putExtra(Intent.EXTRA_TEXT,
                        context.getString(
                                AppResources.StringRes.share_colors_text,

                                currentColors.toHexString())
                );
        AppUtils.startActivitySafely(shareIntent, this);
    }

    private void setColors(ToneColors colors) {
        // Cloning keeps currentColors apart from the scheme passed in, so later edits never change
        // originalColors or a preset object.
        currentColors = colors.clone();
        for (int i = 0; i < tabViews.size(); i++) {
            TextView tab = tabViews.get(i);
            // Tones are numbered from one
            int toneIndex = i + 1;
            // Update tab colors to match palette
            int color = currentColors.getColor(toneIndex);
            tab.setTextColor(color);
            // SRC_ATOP keeps the background drawable's shape and alpha but paints it in the tone
            // color.
            tab.getBackground().setColorFilter(color,
                    PorterDuff.Mode.SRC_ATOP);
        }
        // selectTab(1) is called directly, so the picker shows tone 1 whether or not moving to tab
        // 0 fires the tab change listener.
        tabHost.setCurrentTab(0);
        this.selectTab(1);
    }

    public void selectTab(int selected) {
        this.selectedIndex = selected;
        // The picker's setColor passes this same int to its listener, so applyColorToSelectedTab
        // writes an unchanged value back into the selected tone.
        colorPicker.setColor(currentColors.getColor(selected));
        colorPicker.setCenterText(String.valueOf(selectedIndex));
    }

    @SuppressWarnings("WeakerAccess")
    public static class PresetPickerDialog extends DialogFragment {

        /**
         * The index lines up with presets because onCreateDialog appends each color list and its
         * title together, in the same order.
         */
        private void onPresetSelected(List<ToneColors> presets,
                                      DialogInterface dialog, int selectedIndex) {
            ToneColors selected = presets.get(selectedIndex);
            ((ColorPickerActivity) getActivity()).setColors(selected);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ColorPickerActivity activity = (ColorPickerActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(Toaster.getAppIcon(activity));
            builder.setTitle(AppResources.StringRes.presets_title);
            List<ToneColors> presetColors = new ArrayList<>();
            List<CharSequence> presetTitles = new ArrayList<>();
            // Add the user's current color scheme
            ToneColors currentColors = activity.colorStore.getColorScheme();
            CharSequence currentValueTitle = ToneColors.formatWithTones(
                    "<" + activity.getString(AppResources.StringRes.current_colors)
                            + ">",
                    currentColors.getColors()
            );
            presetColors.add(currentColors);
            presetTitles.add(currentValueTitle);
            // Add in a scheme from the settings, if there is one
            ToneColors systemColors = ToneColors.fromSettings(activity.palette.getToneCount(),
                    activity);
            // The settings scheme is optional; when it is missing, the palette entries start one
            // position earlier, and both lists stay parallel.
            if (systemColors != null) {
                presetColors.add(systemColors);
                presetTitles.add(ToneColors.formatWithTones(
                        "<" + activity.getString(AppResources.StringRes.settings_colors)
                                + ">",
                        systemColors.getColors()
                ));
            }
            // Add in the palette
            for (ToneColors.ColorScheme colors : activity.palette.getEntries()) {
                presetColors.add(new ToneColors(colors.getColors()));
                presetTitles.add(ToneColors.formatWithTones(
                        colors.name(),
                        colors.getColors()
                ));
            }
            // The clicked position is passed on as the index into presetColors.
            builder.setItems(presetTitles.toArray(new CharSequence[0]),
                    (dialog, selectedIndex) -> onPresetSelected(presetColors, dialog, selectedIndex));
            builder.setNeutralButton(android.R.string.cancel,
                    null);
            return builder.create();
        }
    }

    @Override
    public void onBackPressed() {
        // A null originalColors means onCreate never finished loading a scheme. In that case, or
        // when nothing changed, the activity leaves at once with RESULT_OK.
        if ((originalColors == null)
                || originalColors.equals(currentColors)) {
            setResult(RESULT_OK);
            super.onBackPressed();
            return;
        }
        // Otherwise the user must choose in UnsavedChangesDialog whether to save or discard before
        // the activity finishes.
        DialogFragment unsavedChangesDialog = new UnsavedChangesDialog();
        unsavedChangesDialog.show(getFragmentManager(), "dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window feature is requested before super.onCreate and setContentView, since window
        // features can't be added once content is set.
        supportRequestWindowFeature(1);

        super.onCreate(savedInstanceState);

        colorStore = ChinesePrefs.getInstance(getApplicationContext());
        palette = colorStore.getDictionary();

        setContentView(AppResources.Layout.color_picker_activity);

        pickerLayout = findViewById(AppResources.IdRes.color_picker_layout);
        colorPicker = pickerLayout
                .findViewById(AppResources.IdRes.color_picker);

        Display display = getSystemService(WindowManager.class)
                .getDefaultDisplay();
        int displayHeight = BitmapFiles.getDisplaySize(display).y;

        // On a display 320 pixels high or less, the padding and the top spacer are removed to make
        // room for the picker. The spacer may be missing from the layout, hence its null check.
        if (displayHeight <= 320) {
            FileLog.debug(LOG_TAG, "Removing padding view to make more space");
            View paddingView = findViewById(AppResources.IdRes.padding_container);
            paddingView.setPadding(0, 0, 0, 0);
            View topSpaceView = findViewById(AppResources.IdRes.top_space);
            if (topSpaceView != null) {
                topSpaceView.setVisibility(View.GONE);
            }
        }

        // The view with the saturation_bar id is passed to setHueBar, because the picker uses its
        // hue bar to set saturation.
        ColorPickerControlBar hueBar = pickerLayout
                .findViewById(AppResources.IdRes.saturation_bar);
        ColorPickerControlBar valueBar = pickerLayout
                .findViewById(AppResources.IdRes.value_bar);
        colorPicker.setHueBar(hueBar);
        colorPicker.setValueBar(valueBar);

        colorPicker.setOnColorChangedListener(
                color -> applyColorToSelectedTab(color)
        );

        // Setup the tabs
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();

        final ColorPickerActivity activity = this;

        tabViews.clear();
        // Builds one tab per tone, tagged with the tone number as text, so onTabChanged can parse
        // the tag back into a tone.
        for (int i = 0; i < palette.getToneCount(); i++) {
            final int toneIndex = i + 1;
            TextView indicator = new TextView(this);
            indicator.setGravity(Gravity.CENTER);
            indicator.setText(String.valueOf(toneIndex));
            indicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            indicator.setBackgroundResource(
                    AppResources.Drawable.tab_background);
            tabViews.add(indicator);
            tabHost.addTab(tabHost.newTabSpec(String.valueOf(toneIndex))
                    .setIndicator(indicator)
                    .setContent(android.R.id.tabcontent));
        }
        tabHost.setOnTabChangedListener(
                activity::onTabChanged
        );

        pickerLayout
                .findViewById(AppResources.IdRes.reset_button)
                .setOnClickListener(
                        activity::onResetClicked
                );
        pickerLayout
                .findViewById(AppResources.IdRes.done_button)
                .setOnClickListener(
                        activity::onDoneClicked
                );
        pickerLayout
                .findViewById(AppResources.IdRes.presets_button)
                .setOnClickListener(
                        activity::onPresetsClicked
                );
        pickerLayout
                .findViewById(AppResources.IdRes.share_button)
                .setOnClickListener(
                        activity::onShareClicked
                );

        // The stored scheme becomes the baseline; setColors works on a clone of it, so the
        // baseline stays as it was loaded.
        originalColors = colorStore.getColorScheme();
        setColors(originalColors);
    }

}
