package com.lannora.dictroid.ui;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.R;

import app.core.AppBase;
import app.lookup.LookupItem;
import app.tags.BaseTag;
import app.tags.TagManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The dialog in which the user picks the tags of a word. Every own tag is listed with a check box,
 * checked when the word has it, and the checked set is saved on OK. When the host allows editing,
 * a new tag can be added, and a long press on a tag offers to rename or delete it. Tags are named
 * by their codes.
 */
public abstract class TagDialogHelper {

    public interface Cancellable {
        void cancel();
    }

    public interface TagDialogHost {
        boolean canEdit();

        /**
         * @return the code of the added tag, or null if it could not be added
         */
        String addTag(String fullName);

        void deleteTag(String uniqueName);

        void setSelectedTags(Set<String> selectedUniqueNames);

        /**
         * @return the word's tags by code
         */
        Map<String, BaseTag> getCustomTagMap();

        void renameTag(String fromUniqueName, String toUniqueName);

        void onDismiss();
    }

    /**
     * @return the tags of the word by code; empty when the word's language has no tag store
     */
    public static Map<String, BaseTag> getTagStates(LookupItem word, TagManager manager) {
        final Map<String, BaseTag> states = new LinkedHashMap<>();
        final Set<String> codes = manager.getTagsFor(word);
        if (codes != null) {
            for (String code : codes) {
                states.put(code, manager.getTagForLang(code, word.getLanguage()));
            }
        }
        return states;
    }

    public static Cancellable showTagManager(final TagDialogHost host, final Activity activity) {
        final Map<String, BaseTag> checkedTags = host.getCustomTagMap();
        final List<String> names = new ArrayList<>(
                AppBase.getInstance().getVocabLoader().getAllTagNames(true));
        for (String name : checkedTags.keySet()) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        final boolean[] checked = new boolean[names.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = checkedTags.containsKey(names.get(i));
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.tags);
        builder.setMultiChoiceItems(names.toArray(new String[0]), checked,
                (dialog, which, isChecked) -> checked[which] = isChecked);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> host.setSelectedTags(collectChecked(names, checked, null)));
        if (host.canEdit()) {
            // The new tag is saved together with the tags checked so far.
            builder.setNeutralButton(R.string.choose_tag, (dialog, which) ->
                    TagPrompt.promptForTag(activity, name -> {
                        final String code = host.addTag(name);
                        if (code != null) {
                            host.setSelectedTags(collectChecked(names, checked, code));
                        }
                    }, null));
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setOnDismissListener(dialog -> host.onDismiss());
        final AlertDialog dialog = builder.show();
        if (host.canEdit()) {
            final ListView listView = dialog.getListView();
            listView.setOnItemLongClickListener((parent, view, position, id) -> {
                showTagActions(host, names.get(position), dialog, activity);
                return true;
            });
        }
        return dialog::cancel;
    }

    private static Set<String> collectChecked(List<String> names, boolean[] checked, String extra) {
        final Set<String> selected = new LinkedHashSet<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                selected.add(names.get(i));
            }
        }
        if (extra != null) {
            selected.add(extra);
        }
        return selected;
    }

    /**
     * Renaming or deleting closes the tag dialog, whose list no longer matches the tags.
     */
    private static void showTagActions(final TagDialogHost host, final String name,
                                       final AlertDialog tagDialog, final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(name);
        builder.setItems(new CharSequence[]{
                activity.getString(R.string.word_history_edit_tag_rename),
                activity.getString(R.string.word_history_delete_tag)}, (dialog, which) -> {
            if (which == 0) {
                TagPrompt.promptRename(name, activity, newName -> {
                    host.renameTag(name, newName);
                    tagDialog.cancel();
                });
            } else {
                host.deleteTag(name);
                tagDialog.cancel();
            }
        });
        builder.show();
    }
}
