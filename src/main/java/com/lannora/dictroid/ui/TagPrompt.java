package com.lannora.dictroid.ui;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.TextHelper;

import app.tags.EntryTag;

/**
 * Dialogs that ask for a tag name. The name is trimmed, and a blank name is ignored.
 */
public abstract class TagPrompt {

    /**
     * Receives the name entered in a prompt.
     */
    public interface NameListener {
        void onName(String name);
    }

    /**
     * @return the tag's name followed by its item count, e.g. "HSK 1 (150)"
     */
    public static String buildTitle(EntryTag tag, int numItems) {
        return tag.getSortName() + " (" + numItems + ")";
    }

    public static void promptRename(String tagName, Context context, NameListener listener) {
        prompt(R.string.word_history_edit_tag_rename, tagName, context, listener, null);
    }

    public static void promptRenameGroup(String groupName, Context context, NameListener listener) {
        prompt(R.string.word_history_edit_tag_rename, groupName, context, listener, null);
    }

    /**
     * Only the part after the imported group's prefix is offered for editing.
     */
    public static void promptRenameImported(String name, Context context, NameListener listener) {
        prompt(R.string.word_history_edit_tag_rename, name, context, listener, null);
    }

    public static void promptDuplicate(String name, Context context, NameListener listener,
                                       Runnable onCancel) {
        prompt(R.string.word_history_edit_tag_duplicate, name, context, listener, onCancel);
    }

    /**
     * Asks for the name of a new tag.
     */
    public static void promptForTag(Context context, NameListener listener, Runnable onCancel) {
        prompt(R.string.choose_tag, null, context, listener, onCancel);
    }

    /**
     * onCancel, if given, runs when the dialog is cancelled or no name was entered.
     */
    private static void prompt(int titleResId, String initialName, Context context,
                               NameListener listener, Runnable onCancel) {
        final EditText nameText = new EditText(context);
        nameText.setSingleLine(true);
        if (initialName != null) {
            nameText.setText(initialName);
            nameText.setSelection(initialName.length());
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleResId);
        builder.setView(nameText);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            final String name = nameText.getText().toString().trim();
            if (!TextHelper.isBlank(name)) {
                listener.onName(name);
            } else if (onCancel != null) {
                onCancel.run();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (onCancel != null) {
                onCancel.run();
            }
        });
        builder.setOnCancelListener(dialog -> {
            if (onCancel != null) {
                onCancel.run();
            }
        });
        builder.show();
    }
}
