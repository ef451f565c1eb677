/*
 * Opens a dialog with a simple-mode tag picker when the tag preference is clicked, then applies
 * the picked tag to the owning configuration fragment. User tags and core entries both end in
 * applyTag. That method builds a search Tag, stores its URI under the widget's id, refreshes the
 * preference summary and closes the dialog.
 */
package com.lannora.dictroid.lang.zh.widget;

import search.Tag;

import app.core.AppBase;
import app.tags.EntryItem;
import app.tags.EntryTag;
import app.tags.TagManager;
import app.tags.WordTag;

import android.net.Uri;
import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.ui.TagManagerView;
import com.lannora.dictroid.util.AppLog;

import java.util.concurrent.atomic.AtomicReference;

class TagClickListener
                implements
                Preference.OnPreferenceClickListener {
    final StackWidgetPreferenceActivity.WidgetConfigFragment fragment;
    final AtomicReference<TagManagerView> pickerRef;

    TagClickListener(StackWidgetPreferenceActivity.WidgetConfigFragment fragment, AtomicReference<TagManagerView> pickerRef) {
        this.fragment = fragment;
        this.pickerRef = pickerRef;
    }

    private void onUserTagPicked(AlertDialog dialog, WordTag tag) {
        applyTag(tag, dialog);
    }

    private void onCoreTagPicked(AlertDialog dialog, EntryItem tag) {
        applyTag(tag, dialog);
    }

    private void applyTag(EntryTag tag, AlertDialog dialog) {
        AppLog.debug(StackWidgetPreferenceActivity.getLogTag(), "clicked tag: " + tag);

        // Writes the fragment's fields directly; the tag is built from the fragment's Language
        // data store plus the picked tag's source and code.
        fragment.selectedTag = Tag.create(fragment.dataStore, tag.getSource(), tag.getCode());
        fragment.selectedTagName = tag.getSortName();

        Uri tagUri = fragment.selectedTag.toUri();
        // Saved at once, so the fragment's next onPause refreshes the widget with this tag.
        WidgetConfig.putTagQueryUri(tagUri, fragment.widgetId, fragment.widgetSettings);

        fragment.updateTagSummary();

        dialog.dismiss();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        TagManager tagManager = TagManager.getInstance(
                AppBase.getInstance().getCoreVocab(), fragment.context);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                fragment.getActivity());
        builder.setCancelable(true);
        TagManagerView tagView = new TagManagerView(
                fragment.getActivity());
        tagView.setSimpleMode(true);
        // Each click builds a new picker view and replaces the previous one in the shared
        // reference.
        pickerRef.set(tagView);
        tagView.setTagManager(tagManager);
        tagView.refresh();
        builder.setView(tagView);

        final AlertDialog dialog = builder.show();

        // Listeners are attached after show() because they need the dialog instance to dismiss it.
        // The casts assume the view hands user tags and core tags to the matching listener.
        tagView.setOnUserTagClickListener(tag -> onUserTagPicked(dialog, (WordTag) tag));
        tagView.setOnCoreTagClickListener(tag -> onCoreTagPicked(dialog, (EntryItem) tag));

        // Returning true marks the click as handled.
        return true;
    }
}
