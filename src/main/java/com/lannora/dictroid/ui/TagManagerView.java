/*
 * Shows a tag screen with three parts: a row of learned, unused and imported tag buttons, a
 * flow-laid-out list of user tags and groups, and a flow-laid-out list of core vocabulary tags,
 * plus an overflow menu for export, import and sample tags. All data comes from the TagManager
 * given to setTagManager, which registers a DataSetObserver, and refresh() rebuilds the buttons,
 * both adapters and the menu from the manager's current state. Taps go to the user or core
 * OnTagClickListener, while long presses open AlertDialog menus whose rows are TagMenuAction
 * values mapped to rename, duplicate, delete or an exporter. Code that changes tags either
 * refreshes directly, notifies the user adapter, or calls requestRefresh so the next observer
 * callback rebuilds the lists. Simple mode hides the overflow menu and turns long presses off.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import anki.hanping.AnkiIntegration;
import app.export.InkstoneExporter;
import app.export.SkritterExporter;
import app.export.VocabExportDialog;
import app.export.VocabSheetExporter;
import com.brisavik.common.ui.simpleflowlayoutmanager.Alignment;
import com.lannora.dictroid.util.BitmapFiles;
import search.TagUtils;
import app.tags.BaseTag;
import app.tags.CoreVocab;
import app.tags.EntryItem;
import app.tags.EntryTag;
import app.tags.GroupTag;
import app.tags.TagManager;
import app.tags.UserGroupTag;
import app.tags.WordTag;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.lang.zh.R;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UserPreferences;
import com.brisavik.common.ui.simpleflowlayoutmanager.FlowLayoutManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Displays the user's tags and the core vocabulary tags. */
public class TagManagerView extends LinearLayout {

    /**
     * Receives the tag behind a tap; the view holds one instance for user tags and a separate one
     * for core tags.
     */
    public interface OnTagClickListener {

        /** Called when a tag is clicked/selected. */
        void onTagClick(BaseTag tag);

    }

    public interface OnRequestContentUriListener {

        /** Called when the import item of the overflow menu is selected. */
        void onRequestContentUri();
    }
    

    /** Called for a tag picked from a group chooser. */
    public static interface TagFilter {

        boolean test(BaseTag tag);
    }

    /**
     * Tag passed to every FileLog call in this class.
     */
    private static final String LOG_TAG = "m3";

    /** May be null until {@link #setTagManager(TagManager)} is called. */
    private TagManager tagManager;

    /** Maximum width of a user tag label, derived from the display size. */
    private final int maxTagWidth;

    /**
     * Kept for dialogs, string lookups, preferences and finding the hosting Activity.
     */
    private final Context context;

    /**
     * Created once in the constructor and reused by both adapters when they inflate rows.
     */
    private final LayoutInflater inflater;

    /**
     * @see #setOnUserTagClickListener(OnTagClickListener)
     */
    private OnTagClickListener userTagClickListener;

    /**
     * @see #setOnCoreTagClickListener(OnTagClickListener)
     */
    private OnTagClickListener coreTagClickListener;

    /**
     * @see #setOnRequestContentUriListener(OnRequestContentUriListener) 
     */
    private OnRequestContentUriListener requestContentUriListener;
    
    /** Handles the items of the overflow menu. */
    private final ActionMenuView.OnMenuItemClickListener menuItemClickListener =
            item -> {
                // The ids 1 to 4 match the items added in updateActionMenu: share all tags,
                // import, download sample tags and check sample tags. With no manager set, no item
                // is handled and false is returned.
                if (tagManager == null) return false;
                switch (item.getItemId()) {
                    case 1:
                        Activity activity = AppUtils.requireActivity(TagManagerView.this.context);
                        // Exports starting from the manager's first "other" tag, with the same
                        // shareable flag the vocab exports use for non-word tags, across every
                        // language the manager reports.
                        new VocabExportDialog(tagManager.getFirstOtherTag(), true,
                                activity).export(tagManager.getAllLangs());
                        return true;
                    case 2:
                        if (requestContentUriListener != null) {
                            requestContentUriListener.onRequestContentUri();
                        }
                        return true;
                    case 3:
                        // requestRefresh sets the flag so the observer's callback after the async
                        // import rebuilds the lists, even though the view is shown and would
                        // otherwise ignore the change.
                        tagManager.importSampleTagsAsync();
                        requestRefresh();
                        return true;
                    case 4:
                        tagManager.deleteSampleTagsAsync();
                        requestRefresh();
                        return true;
                    default:
                        return false;
                }
            };

    /**
     * Checked when a TagViewHolder is built, to decide whether to attach a long-click listener,
     * and again in each long-click handler, so switching it also stops long presses on rows
     * already on screen.
     */
    private boolean simpleMode = false;

    public TagManagerView(Context context) {
        // Delegates to the two-argument constructor with no attributes, so both paths inflate the
        // same layout.
        this(context, null);
    }

    public TagManagerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the tag_manager layout's views become children of this
        // LinearLayout; every later findViewById depends on this.
        inflater.inflate(R.layout.tag_manager, this, true);

        TextView customTagMessageView = findViewById(R.id.user_tag_header);
        customTagMessageView.setText(R.string.tag_manager_first_label);

        // A tap on the user header forwards the first recent tag to the user listener, and a long
        // press opens the export menu for that tag.
        customTagMessageView.setOnClickListener(this::onFirstItemClick);
        customTagMessageView.setOnLongClickListener(this::onFirstItemLongClick);

        Point result = new Point();

        BitmapFiles.getDisplaySize(context, result);
        // Uses the shorter side so the limit is the same in both orientations; for a 1080 by 2340
        // display, 1080 / 2.5 = 432.0, cast to 432 pixels, which caps each user tag label's width.
        maxTagWidth = (int) (Math.min(result.x, result.y) / 2.5);

        TextView coreTagMessageView = findViewById(R.id.core_tag_header);
        coreTagMessageView.setText(R.string.tag_manager_core_message);
    }

    private void onFirstItemClick(View view) {
        if (tagManager == null) return;
        // Forwards the manager's first recent tag; the user listener is used here without a null
        // check, so it must be set before the header can be tapped.
        userTagClickListener.onTagClick(tagManager.getFirstRecentTag());
    }

    private boolean onFirstItemLongClick(View view) {
        // Returns true even without a manager, so the long press is always consumed.
        if (tagManager == null) return true;
        showTagMenu(tagManager.getFirstRecentTag());
        return true;
    }

    /**
     * Builds the share/export menu for a word tag or a core entry item and shows it as a list
     * dialog. A word tag with no tagged items gets no actions, which ends in a toast instead of a
     * dialog.
     */
    private void showTagMenu(EntryTag tag) {
        /** The actions that will be available for the tag. */
        List<TagMenuAction> actions = new ArrayList<>();
        int numItems;
        if (tag instanceof WordTag) {
            // The count is also the number shown in the dialog title built by
            // TagPrompt.buildTitle.
            numItems = tagManager.countTaggedItems(null, tag.getCode());
            if (numItems > 0) {
                addMenuActions(actions);
            }
        } else {
            numItems = ((EntryItem) tag).getItemType();
            addMenuActions(actions);
        }
        if (actions.isEmpty()) {
            Toaster.showResToast(context, R.string.tag_menu_no_actions);
            return;
        }
        // Labels are resolved in the same order as the action array, so the "which" index given to
        // the click callback maps straight back to the chosen TagMenuAction.
        TagMenuAction[] availableActions = actions.toArray(new TagMenuAction[0]);
        String[] menuItems = new String[availableActions.length];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = context.getString(availableActions[i].labelResId);
        }
        AlertDialog.Builder menuBuilder = new AlertDialog.Builder(context);
        menuBuilder.setCancelable(true);
        String title = TagPrompt.buildTitle(tag, numItems);
        menuBuilder.setTitle(title);
        // The array and tag are captured by the lambda, so the selection is handled by
        // onTagMenuItemSelected with the exact list shown.
        menuBuilder.setItems(menuItems, (di, which) -> onTagMenuItemSelected(availableActions, tag, di, which));
        menuBuilder.show();
    }

    /**
     * Adds cards for the tag only when an Anki integration exists and reports READY; in every
     * other case the introduction prompt is shown instead.
     */
    private static void exportToAnki(EntryTag tag, AnkiIntegration supportedInstance,
                                     Context context) {
        Activity activity = AppUtils.getActivity(context);
        if (supportedInstance != null && supportedInstance.getStatus() == AnkiIntegration.Status.READY) {
            supportedInstance.addCardsFromLangContexts(tag, null, activity);
        } else {
            AnkiIntegration.showIntroPrompt(activity, true);
        }
    }

    /** Shows menu for when the other tag widgets are pressed. */
    private void showUserTagMenu(final WordTag tag) {

        /** The actions that will be available for the tag. */
        List<TagMenuAction> actions = new ArrayList<>();
        // The group part is compared after appending "::", so a code whose group part is
        // "_imported" gets DUPLICATE and any other code, including one with no group, gets RENAME.
        Pair<String, String> pair = TagUtils.splitGroupName(tag.getCode());
        if (pair != null && "_imported::".equals(pair.first + "::")) {
            // imported tags are duplicated instead of renamed
            actions.add(TagMenuAction.DUPLICATE);
        } else {
            actions.add(TagMenuAction.RENAME);
        }
        // DELETE is added in every case, so this menu never ends up empty.
        actions.add(TagMenuAction.DELETE);
        // Export and share actions appear only while the manager still holds a tag with this code.
        if (tagManager.hasTag(tag.getCode())) {
            addMenuActions(actions);
        }
        if (actions.isEmpty()) {
            Toaster.showResToast(context, R.string.tag_menu_no_actions);
            return;
        }
        TagMenuAction[] availableActions = actions.toArray(new TagMenuAction[0]);
        String[] menuItems = new String[availableActions.length];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = context.getString(availableActions[i].labelResId);
        }
        AlertDialog.Builder menuBuilder = new AlertDialog.Builder(context);
        menuBuilder.setCancelable(true);
        // The title uses the sort name rather than the display name.
        menuBuilder.setTitle(context.getString(com.lannora.dictroid.lang.zh.R.string.word_history_edit_tag_menu_title, tag.getSortName()));
        menuBuilder.setItems(menuItems, (dialog, which) -> handleTagMenuAction(availableActions, tag, dialog, which));
        menuBuilder.show();
    }

    /** Shows menu when user long presses on tag. */
    private void showUserTagContextMenu(final WordTag tag, UserTagAdapter adapter) {

        /** The actions that will be available for the tag. */
        List<TagMenuAction> actions = new ArrayList<>();
        // Only user tags can be renamed or deleted from this menu; other word tags can only be
        // shared.
        if (tag.isUserTag()) {
            actions.add(TagMenuAction.RENAME);
            actions.add(TagMenuAction.DELETE);
        }
        // With a count of zero or less, no share actions are added; for a non-user tag that leaves
        // the list empty and a toast is shown.
        int numItems = tagManager.countTaggedItems(null, tag.getCode());
        if (numItems > 0) {
            addMenuActions(actions);
        }
        if (actions.isEmpty()) {
            Toaster.showResToast(context, R.string.tag_menu_no_actions);
            return;
        }
        TagMenuAction[] availableActions = actions.toArray(new TagMenuAction[0]);
        String[] menuItems = new String[availableActions.length];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = context.getString(availableActions[i].labelResId);
        }
        AlertDialog.Builder menuBuilder = new AlertDialog.Builder(context);
        menuBuilder.setCancelable(true);
        // The row position is captured now and passed to the action handler, so the adapter can
        // notify that exact row after a rename or delete; if the tag is no longer in the adapter's
        // list, nothing is shown.
        int index = adapter.tags.indexOf(tag);
        if (index < 0) {
            FileLog.debug(LOG_TAG, "Could not find tag in list: " + tag);
            return;
        }
        String title;
        // A negative count falls back to the generic title with the sort name; zero or more uses
        // TagPrompt.buildTitle with that count.
        if (numItems < 0) {
            title = context.getString(com.lannora.dictroid.lang.zh.R.string.word_history_edit_tag_menu_title, tag.getSortName());
        } else {
            title = TagPrompt.buildTitle(tag, numItems);
        }
        menuBuilder.setTitle(title);
        menuBuilder.setItems(menuItems, (dialog, which) -> handleUserTagAction(availableActions, tag, adapter, index, dialog, which));
        menuBuilder.show();
    }

    /**
     * Adds the export and share actions available for a tag.
     *
     * @see #performTagAction(EntryTag, TagMenuAction)
     */
    private void addMenuActions(List<TagMenuAction> actions) {
        // Order of actions: Anki export only when a supported Anki instance exists, then the vocab
        // sheet and the app's own file, which are always added, then Skritter and Inkstone only
        // when their packages are present.
        if (AnkiIntegration.getSupportedInstance(context) != null) {
            actions.add(TagMenuAction.EXPORT_ANKI);
        }
        actions.add(TagMenuAction.SHARE_VOCAB_SHEET);
        actions.add(TagMenuAction.SHARE_HANPING_FILE);
        if (isSharePackageInstalled(R.string.skritter_package_name)) {
            actions.add(TagMenuAction.SHARE_SKRITTER_FILE);
        }
        if (isSharePackageInstalled(R.string.inkstone_package_name)) {
            actions.add(TagMenuAction.SHARE_INKSTONE_FILE);
        }
    }

    private boolean isSharePackageInstalled(int packageNameResId) {
        // With debug settings enabled the package check is skipped and the share option always
        // appears.
        boolean forceShow =
                UserPreferences.getInstance(context).isDebugSettingsEnabled();
        return forceShow || AppUtils.isPackageInstalled(context.getString(packageNameResId),
                context.getPackageManager());
    }

    /**
     * Returns true for tags other than word tags, and for the tagged and starred-tagged word tags.
     */
    private static boolean isTagShareable(EntryTag entryTag) {
        String tagCode = entryTag.getCode();
        // Feeds the second argument of the vocab sheet and file exporters. For example, a core
        // entry item or the "_tagged" word tag gives true, while a user word tag such as "HSK"
        // gives false.
        return !(entryTag instanceof WordTag) || "_starred_tagged".equals(tagCode) || "_tagged".equals(tagCode);
    }


    /** Called when an action is selected for a specific tag. */
    private boolean performTagAction(EntryTag entryTag, TagMenuAction action) {

        // Anki export is handled before the Activity is looked up, because exportToAnki finds its
        // own Activity and checks readiness itself.
        if (action == TagMenuAction.EXPORT_ANKI) {
            exportToAnki(entryTag, AnkiIntegration.getSupportedInstance(context), context);
            return true;
        }

        final Activity activity = AppUtils.requireActivity(context);
        final Collection langContexts;
        // Word tags export against every language the manager holds; entry items export only
        // against the core vocabulary returned for a null language, and without one the action
        // does nothing and returns false.
        if (entryTag instanceof WordTag) {
            langContexts = tagManager.getAllLangs();
        } else if (entryTag instanceof EntryItem) {
            CoreVocab coreVocab = tagManager.getCoreVocabForLang(null);
            if (coreVocab == null) return false;
            langContexts = Collections.singleton(coreVocab);
        } else {
            // Any other EntryTag subtype is rejected, so new tag types must be added here before
            // they can be shared.
            throw new IllegalArgumentException("unexpected tag type: " + entryTag);
        }
        switch (action) {
            case SHARE_VOCAB_SHEET:
                new VocabSheetExporter(entryTag, isTagShareable(entryTag), activity).export(langContexts);
                return true;

            case SHARE_HANPING_FILE:
                new VocabExportDialog(entryTag, isTagShareable(entryTag), activity).export(langContexts);
                return true;
            case SHARE_SKRITTER_FILE:
                new SkritterExporter(entryTag, activity).export(langContexts);
                return true;
            case SHARE_INKSTONE_FILE:
                new InkstoneExporter(entryTag, activity).export(langContexts);
                return true;

            // RENAME, DUPLICATE, DELETE and IMPORT_VOCAB_FILE reach this branch and do nothing;
            // they are handled by the callers' own switches.
            default:
                return false;
        }
    }

    private void onTagMenuItemSelected(TagMenuAction[] availableActions, EntryTag entryTag, DialogInterface d, int index) {
        // The index is the dialog's "which", valid because the labels were built from this same
        // array.
        TagMenuAction action = availableActions[index];
        performTagAction(entryTag, action);
    }

    private static void runOnConfirm(Runnable callback, DialogInterface dialog, int which) {
        // Ignores the dialog and button arguments and just runs the callback, letting a Runnable
        // act as a button listener.
        callback.run();
    }

    public void confirmDelete(@NonNull WordTag tag, Runnable callback) {
        Activity activity = AppUtils.getActivity(context);
        // Without a hosting Activity no dialog is shown, so the callback never runs.
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String sortName = tag.getSortName();
        String title = context.getString(com.lannora.dictroid.lang.zh.R.string.word_history_edit_tag_menu_title, sortName);
        builder.setTitle(title);
        builder.setTitle(R.string.word_history_delete_tag);
        builder.setMessage(R.string.clear_history_prompt);
        builder.setCancelable(true);
        // The callback runs only on OK; Cancel, back and tapping outside all dismiss without
        // deleting.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> runOnConfirm(callback, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Row for a group in the user list: a tap opens a chooser of the group's tags, and a long
     * press renames the group.
     */
    private class UserGroupTagViewHolder extends TagViewHolder {
        private final UserTagAdapter adapter;

        UserGroupTagViewHolder(View itemView, TextView tagLabel, UserTagAdapter adapter) {
            super(itemView, tagLabel);
            this.adapter = adapter;
        }

        private void renameUserTagFromGroup(String code, String newName) {
            if (tagManager != null) {
                tagManager.renameGroupTag(code, newName);
            }
            // The position is looked up from the holder's tag after the rename, and onTagRenamed
            // reloads the list and moves the row if the new name sorts elsewhere.
            int pos = adapter.tags.indexOf(tag);
            adapter.onTagRenamed(pos, newName);
        }

        @Override
        public void onClick(View view) {
            if (tag == null) return;
            openSubTags((UserGroupTag) tag);
        }

        @Override
        public boolean onLongClick(View v) {
            if (tag == null || simpleMode) {
                return false;
            }
            // Strips one trailing "::" from the group code, so "Work::" is offered for rename as
            // "Work".
            String code = ((UserGroupTag) tag).getCode().replaceAll("::$", "");
            TagPrompt.promptRenameGroup(code, context, (name) -> renameUserTagFromGroup(code, name));
            return true;
        }
    }

    /**
     * Row for a single word tag in the user list: a tap forwards the tag to the user listener, and
     * a long press opens the rename/delete/share context menu.
     */
    private class UserTagViewHolder extends TagViewHolder {
        private final UserTagAdapter adapter;

        UserTagViewHolder(View v, TextView tagLabel, UserTagAdapter adapter) {
            super(v, tagLabel);
            this.adapter = adapter;
        }

        @Override
        protected void bind(BaseTag tag) {
            bindUserTag((WordTag) tag);
        }

        protected void bindUserTag(WordTag tag) {
            super.bind(tag);
            // bind first sets the display name; non-user tags then overwrite it with their sort
            // name.
            if (!tag.isUserTag()) {
                label.setText(tag.getSortName());
            }
        }

        @Override
        public void onClick(View view) {
            // With no user listener set, taps are ignored.
            if (userTagClickListener == null) return;
            if (tag != null) {
                userTagClickListener.onTagClick((WordTag) tag);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (tag == null || simpleMode) {
                return false;
            }
            showUserTagContextMenu((WordTag) tag, adapter);
            return true;
        }
    }

    /**
     * Row for a core vocabulary group: a tap opens a chooser whose picked items go to the core
     * listener, and a long press on a chooser item shows that item's description dialog.
     */
    private class CoreTagGroupViewHolder extends TagViewHolder {

        CoreTagGroupViewHolder(View itemView, TextView tagLabel) {
            super(itemView, tagLabel);
        }

        private boolean showCoreTagMenu(EntryItem tag) {
            return showTagDialog(tag);
        }

        @Override
        public void onClick(View view) {
            if (coreTagClickListener == null) return;
            GroupTag group = (GroupTag) tag;
            // Assumes every tag bound to this holder is a GroupTag, which CoreTagAdapter ensures
            // by giving GroupTags view type 1.
            group.showChooser(coreTagClickListener, (t) -> showCoreTagMenu((EntryItem) t), context);
        }

        @Override
        public boolean onLongClick(View v) {
            if (tag == null || simpleMode) {
                return false;
            }
            // Shows the group's own description dialog, or a toast when it has none.
            return showTagDialog(tag);
        }
    }

    /**
     * Row for a single core vocabulary item; taps go to the core listener and long presses show
     * its description dialog.
     */
    private class CoreTagViewHolder extends TagViewHolder {

        CoreTagViewHolder(View itemView, TextView tagLabel) {
            super(itemView, tagLabel);
        }

        @Override
        public void onClick(View view) {
            if (coreTagClickListener == null) return;
            if (tag != null) {
                coreTagClickListener.onTagClick((EntryItem) tag);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (tag == null || simpleMode) {
                return false;
            }
            return showTagDialog(tag);
        }
    }

    /**
     * Base row that registers itself as the row's click listener, and as its long-click listener
     * only when simple mode is off at creation time.
     */
    private abstract class TagViewHolder extends TagItemViewHolder implements View.OnClickListener, View.OnLongClickListener {
        protected final TextView label;
        protected BaseTag tag;

        protected TagViewHolder(View v, TextView tagLabel) {
            super(v);
            label = tagLabel;
            v.setOnClickListener(this);
            if (!simpleMode) {
                v.setOnLongClickListener(this);
            }
        }

        protected void bind(BaseTag tag) {
            // The tag is stored so the click handlers know which tag the recycled row currently
            // shows; it stays null until the first bind.
            this.tag = tag;
            label.setText(tag.getDisplayName());
        }
    }

    /**
     * Plain holder shared by every row type, including the add-tag row, which needs no binding.
     */
    private class TagItemViewHolder extends RecyclerView.ViewHolder {
        TagItemViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Adapter over a copy of the manager's core vocabulary tags made at construction, so it needs
     * a non-null manager and does not see later changes until refresh builds a new adapter.
     */
    private class CoreTagAdapter extends RecyclerView.Adapter {
        private List<BaseTag> tags;

        private CoreTagAdapter() {
            // Offensive-word blocking from the user's preferences is applied when the list is
            // fetched, not when rows are bound.
            boolean blockOffensive = UserPreferences.getInstance(context)
                    .isBlockOffensiveWordsEnabled();
            tags = new ArrayList<>(tagManager.getCoreVocabTags(blockOffensive));
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        @Override
        public int getItemViewType(int position) {
            BaseTag tag = tags.get(position);
            // GroupTags use view type 1 and get a group holder; every other tag uses type 0.
            if (tag instanceof GroupTag) {
                return 1;
            }
            return 0;
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.tag, parent, false);
            TextView tagLabel = v.findViewById(android.R.id.text1);
            // Core rows get the red background, which sets them apart from the blue user tag rows.
            tagLabel.setBackground(TagUtils.getRedIcon(getContext()));
            switch (viewType) {
                case 0:
                    return new CoreTagViewHolder(v, tagLabel);
                default:
                    return new CoreTagGroupViewHolder(v, tagLabel);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            bindTag((TagViewHolder) viewHolder, position);
        }

        public void bindTag(TagViewHolder tagViewHolder, int position) {
            tagViewHolder.bind(tags.get(position));
        }
    }

    private class UnusedTagsViewHolder extends TagItemViewHolder {
        private final TextView label;

        UnusedTagsViewHolder(TextView v) {
            super(v);
            label = v;
        }

        /**
         * Builds one comma-separated line in the set's iteration order; for example {"a", "b"}
         * gives "Unused tags: a, b", and an empty set clears the text.
         */
        void bindUnusedTags(Set<String> unusedTags) {
            if (unusedTags.isEmpty()) {
                label.setText((CharSequence) null);
                return;
            }

            StringBuilder unused = new StringBuilder();
            Iterator<String> it = unusedTags.iterator();
            while (it.hasNext()) {
                String unusedTag = it.next();
                if (unused.length() == 0) {
                    unused.append("Unused tags: ");
                } else {
                    unused.append(", ");
                }
                unused.append(unusedTag);
            }
            label.setText(unused);
        }
    }

    /**
     * Adapter over the user's top-level tags and groups, followed by at most one extra row that is
     * either the unused-tags summary or the add-tag button.
     */
    private class UserTagAdapter extends RecyclerView.Adapter {
        private List<BaseTag> tags;
        private Set<String> unusedTags;

        private UserTagAdapter() {
            reloadTags();
        }

        void reloadTags() {
            // buildGroups returns a map of top-level tags and groups and a set of unused tag
            // codes; the row order follows the map's value order.
            Pair<Map<String, BaseTag>, Set<String>> groupInfo = tagManager.buildGroups();
            tags = new ArrayList<>(groupInfo.first.values());
            unusedTags = groupInfo.second;
            // That entry is removed from the unused set, so it is never listed in the summary row
            // or sent to deleteTagsAsync.
            unusedTags.remove("\u2605");
        }

        @Override
        public int getItemCount() {
            int count = tags.size();
            // && binds tighter than ||, so the extra row is added when unused tags exist, or when
            // there are no tags and the device is not ChromeOS. Example: 5 tags with 2 unused
            // gives 6 rows; no tags and nothing unused on ChromeOS gives 0, and updateTagLists
            // then hides the list.
            if (unusedTags != null && !unusedTags.isEmpty() || tags.isEmpty() && !AppUtils.isChromeOs()) {
                // add additional row to show unused tags (if unused tags exist)
                // or if no other tags, for adding ones
                count++;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // View types: 0 for a word tag, 1 for a group, 2 for the unused-tags summary, 3 for
            // the add-tag button.
            if (position < tags.size()) {
                BaseTag tag = tags.get(position);
                if (tag instanceof GroupTag) {
                    return 1;
                } else {
                    return 0;
                }
            }
            // The extra row is the summary when unused tags exist; otherwise it is the add-tag
            // button.
            if (unusedTags != null && !unusedTags.isEmpty()) {
                return 2;
            } else {
                return 3;
            }
        }

        @Override
        public TagItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                case 1:
                    View v = inflater.inflate(R.layout.tag, parent, false);
                    TextView tagLabel = v.findViewById(android.R.id.text1);
                    // A missing label is only logged; the holder is still built with a null label.
                    if (tagLabel == null) {
                        FileLog.warning(LOG_TAG, "could not find textview!");
                    } else {
                        tagLabel.setMaxWidth(maxTagWidth);
                        tagLabel.setBackground(TagUtils.getBlueIcon(getContext()));
                    }
                    if (viewType == 1) {
                        return new UserGroupTagViewHolder(v, tagLabel, this);
                    }
                    return new UserTagViewHolder(v, tagLabel, this);
                case 2:
                    TextView tagInfo = (TextView) inflater.inflate(R.layout.tag_info, parent, false);
                    // Tapping the summary row offers to delete every unused tag at once.
                    tagInfo.setOnClickListener(view -> showUnusedTagsDialog(parent, view));
                    return new UnusedTagsViewHolder(tagInfo);
                case 3:
                    View addTagView = inflater.inflate(R.layout.tag_manager_add_tag, parent, false);
                    // The add button triggers the sample tag import.
                    addTagView.findViewById(R.id.add_tag_btn).setOnClickListener(this::onAddTagClick);
                    return new TagItemViewHolder(addTagView);
                default:
                    return null;
            }
        }

        /**
         * Compares the row count before and after reloading: a different count means the rename
         * merged tags and the whole list is redrawn. Otherwise the renamed tag is found by name;
         * for a row at position 2 that now sorts to 0, row 2 is marked changed and then moved to
         * 0.
         */
        void onTagRenamed(int position, String newTagName) {
            // The overflow menu is rebuilt first, since export's enabled state and the sample
            // items depend on the manager's tags.
            updateActionMenu();
            int count = tags.size();
            reloadTags();
            if (count != tags.size()) {
                FileLog.info(LOG_TAG, "looks like tags were merged, so notifying data set changed");
                super.notifyDataSetChanged();
            } else {
                int newPosition = indexOfTag(newTagName);
                // If no row matches the new name, a full redraw is used instead of targeted
                // notifications.
                if (newPosition < 0) {
                    // cannot find tag -- do general refresh
                    super.notifyDataSetChanged();
                    return;
                }
                notifyItemChanged(position);
                if (position != newPosition)
                    notifyItemMoved(position, newPosition);
            }
        }

        void onTagDeleted(int position) {
            // Data is reloaded before the removal is reported, so the adapter's count already
            // matches what RecyclerView expects after the row is gone.
            reloadTags();
            super.notifyItemRemoved(position);
        }

        /**
         * Returns the first row whose display name matches ignoring case, or -1 when nothing
         * matches or the name is null.
         */
        int indexOfTag(String tagName) {
            if (tagName == null) return -1;
            for (int i = 0; i < tags.size(); i++) {
                if (tagName.equalsIgnoreCase(tags.get(i).getDisplayName())) {
                    return i;
                }
            }
            // could not find tag
            return -1;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            bindViewHolder((TagItemViewHolder) viewHolder, position);
        }

        public void bindViewHolder(TagItemViewHolder viewHolder, int position) {
            // The add-tag row has only a TagItemViewHolder and falls through both checks, so it is
            // left unbound.
            if (viewHolder instanceof TagViewHolder) {
                TagViewHolder tagViewHolder = (TagViewHolder) viewHolder;
                tagViewHolder.bind(tags.get(position));
            } else if (viewHolder instanceof UnusedTagsViewHolder) {
                UnusedTagsViewHolder unusedTagsViewHolder = (UnusedTagsViewHolder) viewHolder;
                unusedTagsViewHolder.bindUnusedTags(unusedTags);
            }
        }

        private void onAddTagClick(View view) {
            // requestRefresh comes before the async import so the observer rebuilds the lists when
            // the import reports its change.
            requestRefresh();
            tagManager.importSampleTagsAsync();
        }

        private void showUnusedTagsDialog(ViewGroup parent, View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
            builder.setIcon(AppEdition.getIconRes(parent.getContext()));
            builder.setTitle("Unused tags");
            builder.setMessage("Delete unused tags?");
            builder.setPositiveButton(R.string.word_history_delete_tag, (dialog, which) -> deleteUnusedTags(dialog, which));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }

        private void deleteUnusedTags(DialogInterface dialogInterface, int i) {
            requestRefresh();
            // Deletes the set the adapter holds now, which no longer contains the entry removed in
            // reloadTags.
            tagManager.deleteTagsAsync(unusedTags);
        }
    }

    /**
     * Builds fresh adapters on every call and hides a header and its list together when that
     * adapter has no rows; the user list is skipped when its view is null.
     */
    private void updateTagLists(RecyclerView userRecyclerView, RecyclerView coreVocabTagList) {
        TextView userTagHeader;
        if (userRecyclerView != null) {
            userTagHeader = findViewById(R.id.user_tag_header);
            UserTagAdapter userTagAdapter = new UserTagAdapter();
            if (userTagAdapter.getItemCount() == 0) {
                userTagHeader.setVisibility(View.GONE);
                userRecyclerView.setVisibility(View.GONE);
            } else {
                userTagHeader.setVisibility(View.VISIBLE);
                userRecyclerView.setVisibility(View.VISIBLE);
                userRecyclerView.setAdapter(userTagAdapter);
                // Auto-measure is turned on so the RecyclerView can size itself to its rows, and
                // the center alignment centers each line of flowing tags.
                FlowLayoutManager flowLayoutManager = new FlowLayoutManager() {
                    @Override
                    public boolean isAutoMeasureEnabled() {
                        return true;
                    }
                };
                flowLayoutManager.setAlignment(Alignment.CENTER);
                userRecyclerView.setLayoutManager(flowLayoutManager);
            }
        }
        CoreTagAdapter coreTagAdapter = new CoreTagAdapter();
        // The header variable is reused for the core vocabulary header.
        userTagHeader = findViewById(R.id.core_tag_header);
        if (coreTagAdapter.getItemCount() == 0) {
            userTagHeader.setVisibility(View.GONE);
            coreVocabTagList.setVisibility(View.GONE);
            // An empty core list sets refreshNeeded, so the next manager notification rebuilds the
            // lists even while the view is shown.
            requestRefresh();
        } else {
            userTagHeader.setVisibility(View.VISIBLE);
            coreVocabTagList.setVisibility(View.VISIBLE);
            coreVocabTagList.setAdapter(coreTagAdapter);
            FlowLayoutManager flowLayoutManager = new FlowLayoutManager() {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            };
            flowLayoutManager.setAlignment(Alignment.CENTER);
            coreVocabTagList.setLayoutManager(flowLayoutManager);
        }
    }

    /**
     * Set by requestRefresh and cleared by the observer just before it calls refresh, so one
     * request causes one forced rebuild.
     */
    private boolean refreshNeeded = false;

    public void requestRefresh() {
        refreshNeeded = true;
    }

    /**
     * Returns false and shows nothing when no user listener is set; otherwise taps in the group's
     * chooser go to the listener and long presses open showUserTagMenu for the picked tag.
     */
    public boolean openSubTags(UserGroupTag tag) {
        if (userTagClickListener == null) return false;
        tag.showChooser(userTagClickListener, t -> showUserTagMenuForItem((WordTag) t), context);
        return true;
    }

    /**
     * Rebuilds everything from the manager in order: the learned, unused and imported buttons,
     * then both lists, then the overflow menu. Without a manager it only logs a warning.
     */
    public void refresh() {
        if (tagManager == null) {
            FileLog.warning(LOG_TAG, "globalTagManager null (so not refreshing)");
            return;
        }

        final WordTag learnedTag = tagManager.getFirstLearnedTag();
        View learnedTagGroup = findViewById(R.id.learned_tag_group);
        TextView learnedTagGroupLabel = learnedTagGroup.findViewById(android.R.id.text1);
        // Every action button gets the same blue background, lowercase label and 16dp icon; the
        // learned icon gets no vertical offset.
        styleActionButton(R.drawable.learned_tag, 0, learnedTagGroupLabel);
        learnedTagGroupLabel.setContentDescription(getContext().getString(R.string.tag_learned_name));
        // Listeners are attached only when the tag exists; if it is null, listeners from an
        // earlier refresh stay on the button.
        if (learnedTag != null) {
            learnedTagGroup.setOnClickListener(v -> onUserTagClick(learnedTag, v));

            if (!simpleMode) {
                learnedTagGroup.setOnLongClickListener(v -> onUserTagLongClick(learnedTag, v));
            }
        }

        View unusedTagGroup = findViewById(R.id.unused_tag_group);
        TextView unusedTagGroupLabel = unusedTagGroup.findViewById(android.R.id.text1);
        int iconPadding =
                BitmapFiles.dpToPx(1, getContext());
        styleActionButton(R.drawable.unused_tag, iconPadding, unusedTagGroupLabel);
        unusedTagGroupLabel.setContentDescription(getContext().getString(R.string.tag_unused_name));

        final WordTag unusedTag = tagManager.getFirstOwnTag();
        if (unusedTag != null) {
            unusedTagGroup.setOnClickListener(v -> onUnusedTagClick(unusedTag, v));

            if (!simpleMode) {
                unusedTagGroup.setOnLongClickListener(v -> onUnusedTagLongClick(unusedTag, v));
            }
        }

        View importedTagGroup = findViewById(R.id.imported_tag_group);
        TextView importedTagGroupLabel = importedTagGroup.findViewById(android.R.id.text1);
        GroupTag importedTag = tagManager.getImportedGroup();

        // With no imported group the button is hidden, and the rest of its setup is skipped.
        if (importedTag == null) {
            importedTagGroup.setVisibility(View.GONE);
        } else {
            importedTagGroup.setVisibility(View.VISIBLE);
            styleActionButton(R.drawable.imported_tag, iconPadding, importedTagGroupLabel);
            importedTagGroupLabel.setContentDescription(getContext().getString(R.string.tag_imported_name));
            importedTagGroup.setOnClickListener(v -> onTagGroupClick(importedTag, v));
        }

        RecyclerView userTagsView = findViewById(R.id.tag_list);
        // Nested scrolling is turned off on both lists so they scroll with the enclosing container
        // rather than on their own.
        userTagsView.setNestedScrollingEnabled(false);

        RecyclerView coreVocabTagList = findViewById(R.id.core_tag_list);
        coreVocabTagList.setNestedScrollingEnabled(false);

        // Runs after the buttons so an empty core list can set refreshNeeded during this pass.
        updateTagLists(userTagsView, coreVocabTagList);
        userTagsView.setOnFocusChangeListener((view, hasFocus) -> onFocusChanged(view, hasFocus));
        updateActionMenu();
    }

    /** This method used for debugging e.g. to see when view gains focus. */
    private static void onFocusChanged(View v, boolean hasFocus) {
        FileLog.debug(LOG_TAG, "onFocusChange: " + hasFocus);
    }

    private void onTagGroupClick(GroupTag group, View v) {
        // Taps on chooser items go straight to the user listener; long presses open the rename or
        // duplicate, delete and share menu.
        group.showChooser(userTagClickListener, (tag) -> showUserTagMenuForLongPress((WordTag) tag), context);
    }

    private boolean showUserTagMenuForLongPress(WordTag tag) {
        showUserTagMenu(tag);
        return true;
    }

    private void onUnusedTagClick(WordTag unusedTag, View v) {
        // Forwards without checking for a listener, so the user listener must be set before
        // refresh attaches this handler.
        userTagClickListener.onTagClick(unusedTag);
    }

    private boolean onUnusedTagLongClick(WordTag unusedTag, View v) {
        // Always returns true, so the long press is consumed even in simple mode, where no menu is
        // shown.
        if (!simpleMode) {
            showTagMenu(unusedTag);
        }
        return true;
    }

    private boolean showUserTagMenuForItem(WordTag tag) {
        showUserTagMenu(tag);
        return true;
    }

    private void onUserTagClick(WordTag tag, View v) {
        // Forwards the learned tag to the user listener.
        userTagClickListener.onTagClick(tag);
    }

    private boolean onUserTagLongClick(WordTag tag, View v) {
        if (!simpleMode) {
            showTagMenu(tag);
        }
        return true;
    }

    /**
     * Shows a toast with the sort name when the description is blank; otherwise shows a dialog
     * with the description and a button in the negative slot. Always returns true, so long presses
     * that reach it are consumed.
     */
    private boolean showTagDialog(BaseTag tag) {
        final String tagTitle = tag.getSortName();
        String tagDesc = tag.getDescription();
        if (TextHelper.isBlank(tagDesc)) {
            Toaster.showToast(context, tagTitle);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setTitle(tagTitle);
            builder.setMessage(tagDesc);
            final Uri uri = tag.getUri();
            if (uri == null) {
                // Without a URI the button is a plain OK that dismisses; with one it opens the
                // link.
                builder.setNegativeButton(android.R.string.ok, null);
            } else {
                builder.setNegativeButton(R.string.context_menu_visit_link,
                        (dialog, which) -> openUri(uri, dialog, which)
                );
            }
            // Setting the negative button again replaces the earlier one, so entry items show the
            // options button, which opens showTagMenu, in that slot.
            if (tag instanceof EntryItem) {
                builder.setNegativeButton(R.string.character_breakdown_options_title,
                        (dialog, which) -> showTagMenuDialog(tag, dialog, which)
                );
            }
            builder.show();
        }
        return true;
    }

    private void openUri(Uri uri, DialogInterface dialog, int which) {
        // The dialog and button arguments are ignored; only the URI is used.
        AppUtils.openUri(uri, context);
    }

    private void showTagMenuDialog(BaseTag tag, DialogInterface dialog, int which) {
        showTagMenu((EntryItem) tag);
    }

    /**
     * Returns false when there is no current AppContext or the hosting Activity is not a
     * SearchActivity; otherwise passes the URI to its vocab import and returns true.
     */
    public boolean openSearchForUri(Uri contentUri) {
        FileLog.debug(LOG_TAG, String.valueOf(contentUri));
        if (AppContext.getCurrent() == null) {
            return false;
        }
        Activity activity = AppUtils.requireActivity(context);
        if (activity instanceof SearchActivity) {
            ((SearchActivity) activity).showVocabImport(contentUri, null);
        } else {
            FileLog.warning(LOG_TAG, "activity is not a SearchActivity");
            return false;
        }
        return true;
    }

    /**
     * In simple mode the overflow menu is hidden and tags do not respond to long clicks.
     */
    public void setSimpleMode(boolean simpleMode) {
        // The flag is stored before the menu is touched, because updateActionMenu returns early in
        // simple mode.
        this.simpleMode = simpleMode;
        if (simpleMode) {
            getActionMenuView().setVisibility(View.GONE);
        } else {
            getActionMenuView().setVisibility(View.VISIBLE);
            // Leaving simple mode rebuilds the menu, since it may have been skipped while the flag
            // was on.
            updateActionMenu();
        }
    }

    private ActionMenuView getActionMenuView() {
        return findViewById(R.id.action_menu_view);
    }

    /** Rebuilds the overflow menu. */
    private void updateActionMenu() {
        // Does nothing without a manager or in simple mode, so it is called again from
        // setTagManager, setSimpleMode and the listener setter.
        if (tagManager == null) return;
        if (simpleMode) return;
        getActionMenuView().setOnMenuItemClickListener(menuItemClickListener);
        Menu menu = getActionMenuView().getMenu();
        // The menu is cleared so repeated calls replace the items instead of adding them again.
        menu.clear();
        MenuItem exportItem = menu.add(Menu.NONE, 1, Menu.NONE, context.getString(R.string.menu_tag_share));
                exportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                // Export is disabled while the manager reports no tags.
                exportItem.setEnabled(tagManager.getCount() > 0);
        // The import item exists only while an import listener is set, which is why
        // setOnRequestContentUriListener rebuilds the menu.
        if (requestContentUriListener != null) {
            MenuItem importItem = menu.add(Menu.NONE, 2, Menu.NONE, context.getString(R.string.menu_tag_import))
                    ;
            importItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // Exactly one of the two sample items appears: download (id 3) when no sample tags exist,
        // check (id 4) once they do.
        if (!tagManager.hasSampleTags()) {
            menu.add(Menu.NONE, 3, Menu.NONE, context.getString(R.string.menu_tag_download))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.add(Menu.NONE, 4, Menu.NONE, context.getString(R.string.menu_tag_check))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * @param onRequestContentUriListener -- called when the import menu item is selected
     */
    public void setOnRequestContentUriListener(OnRequestContentUriListener onRequestContentUriListener) {
        // The menu is rebuilt so the import item appears or disappears to match the new listener.
        this.requestContentUriListener = onRequestContentUriListener;
        updateActionMenu();
    }

    /**
     * @param onUserTagClickListener -- receives clicks on user tags
     * @see #setOnCoreTagClickListener(OnTagClickListener) 
     */
    public void setOnUserTagClickListener(OnTagClickListener onUserTagClickListener) {
        // Also used by the header, the learned and unused buttons and the group choosers, several
        // of which call it without a null check.
        this.userTagClickListener = onUserTagClickListener;
    }

    /**
     * @param onCoreTagClickListener -- receives clicks on core tags
     * @see #setOnUserTagClickListener(OnTagClickListener) 
     */
    public void setOnCoreTagClickListener(OnTagClickListener onCoreTagClickListener) {
        // Core rows ignore taps while this is null.
        this.coreTagClickListener = onCoreTagClickListener;
    }

    /**
     * Passing the same manager does nothing, so the observer is never registered twice. The old
     * manager's observer is removed first; a null manager is allowed. The lists are not rebuilt
     * here, so refresh must be called afterwards.
     */
    public void setTagManager(TagManager tagManager) {
        if (this.tagManager == tagManager)
            return;
        if (this.tagManager != null) {
            this.tagManager.unregisterObserver(tagObserver);
        }
        this.tagManager = tagManager;
        if (this.tagManager != null) {
            this.tagManager.registerObserver(tagObserver);
            updateActionMenu();
        }
    }

    /**
     * Each action carries the string resource used as its label in the tag menus.
     */
    private enum TagMenuAction {
        RENAME(R.string.word_history_edit_tag_rename),
        DUPLICATE(R.string.word_history_edit_tag_duplicate),
        DELETE(R.string.word_history_delete_tag),
        EXPORT_ANKI(R.string.word_history_export_tag_anki),
        SHARE_VOCAB_SHEET(R.string.word_history_share_tag_sheet),
        SHARE_HANPING_FILE(R.string.word_history_share_hanping),
        SHARE_SKRITTER_FILE(R.string.word_history_share_skritter),
        SHARE_INKSTONE_FILE(R.string.word_history_share_inkstone),
        IMPORT_VOCAB_FILE(R.string.menu_tag_import),
        ;

        /**
         * Read when the menus build their item labels.
         */
        int labelResId;

        TagMenuAction(int labelResId) {
            this.labelResId = labelResId;
        }
    }

    /**
     * Rename and delete are handled here so the user list can be updated through its adapter at
     * the saved position; every other action goes to performTagAction.
     */
    private void handleUserTagAction(TagMenuAction[] availableActions, WordTag tag, UserTagAdapter userTagAdapter, int position, DialogInterface dialog, int which) {
        TagMenuAction action = availableActions[which];
        switch (action) {
            case RENAME:
                String tagName = tag.getDisplayName();
                // The old display name is captured before the prompt, because the rename runs
                // later in the prompt's callback.
                TagPrompt.promptRename(tagName, context, (name) -> {
                    renameUserTag(tagName, userTagAdapter, position, name);
                });
                return;

            case DELETE:
                confirmDelete(tag, () -> {
                    deleteUserTag(tag, userTagAdapter, position);
                });
                return;

            default:
                performTagAction(tag, action);
        }
    }

    /**
     * Handles the menu opened from group choosers; unlike the user list menu, it refreshes the
     * whole view after changes.
     */
    private void handleTagMenuAction(TagMenuAction[] availableActions, final WordTag tag, DialogInterface dialog, int which) {
        TagMenuAction action = availableActions[which];
        switch (action) {
            case RENAME:
                final String code = tag.getCode();
                // Hidden codes containing "::" are renamed through the imported prompt, which
                // edits only the part after the group, so the group prefix is kept.
                if (TagUtils.isHidden(code) && code.contains("::")) {
                    // special handling for imported tag (don't want to allow to change _imported:: prefix)
                    Pair<String, String> groupPair = TagUtils.splitGroupName(code);
                    if (groupPair != null) {
                        TagPrompt.promptRenameImported(groupPair.second, context, (name) -> {
                            renameImportedTag(groupPair, code, name);
                        });
                        return;
                    }
                }
                final String tagName = tag.getDisplayName();
                TagPrompt.promptRename(tagName, context, (name) -> {
                    renameTag(tagName, name);
                });
                return;

            case DUPLICATE:
                // The existing code and the name entered are passed to mergeTags, then the view is
                // refreshed.
                TagPrompt.promptDuplicate(null, context, (name) -> duplicateTag(tag, name), null);
                return;

            case DELETE:
                // Deletion runs only after the OK button of the confirmation dialog.
                confirmDelete(tag, () -> deleteTag(tag));
                return;

            default:
                performTagAction(tag, action);
        }
    }

    /**
     * Rebuilds the full code from the kept group part; for example the pair ("_imported", "HSK")
     * and the new name "Mine" give "_imported::Mine".
     */
    private void renameImportedTag(Pair<String, String> groupPair, String oldName, String name) {
        String imported = groupPair.first;
        String newTagName = imported + "::" + name;
        // The old full code is passed as the name to replace.
        tagManager.renameTagAll(oldName, newTagName);
        refresh();
    }

    /**
     * Renames by display name across all languages, then rebuilds the whole view.
     */
    private void renameTag(String tagName, String name) {
        tagManager.renameTagAll(tagName, name);
        refresh();
    }

    private void duplicateTag(WordTag tag, String name) {
        tagManager.mergeTags(tag.getCode(), name);
        refresh();
    }

    /**
     * Deletes by code rather than display name, then rebuilds the whole view.
     */
    private void deleteTag(WordTag tag) {
        String code = tag.getCode();
        tagManager.deleteTagAll(code);
        refresh();
    }

    /**
     * Unlike renameTag, only the user list adapter is notified, so the row can be moved instead of
     * rebuilding every list.
     */
    private void renameUserTag(String tagName, UserTagAdapter userTagAdapter, int position, String name) {
        tagManager.renameTagAll(tagName, name);
        userTagAdapter.onTagRenamed(position, name);
    }

    private void deleteUserTag(WordTag tag, UserTagAdapter userTagAdapter, int position) {
        String code = tag.getCode();
        tagManager.deleteTagAll(code);
        // The position captured when the menu opened is the row reported as removed.
        userTagAdapter.onTagDeleted(position);
    }

    /**
     * Decides how to react to any change in the manager's data.
     */
    private final DataSetObserver tagObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // A pending request always rebuilds the lists and clears the flag first, so one
            // request triggers one refresh.
            if (refreshNeeded) {
                FileLog.debug(LOG_TAG, "userTagsObserver: onChanged() forcing refresh");
                refreshNeeded = false;
                refresh();
            } else if (isShown()) {
                FileLog.debug(LOG_TAG, "userTagsObserver: onChanged() (ignored because view shown and so change already handled)");
            } else {
                // A change that arrives while the view is not shown rebuilds the lists at once, so
                // they are current when it becomes visible.
                FileLog.debug(LOG_TAG, "userTagsObserver: onChanged() (but view not visible, so refreshing)");
                refresh();
            }
        }
    };

    private void styleActionButton(@DrawableRes int drawableId, int iconPadding, TextView labelView) {
        labelView.setBackground(TagUtils.getBlueIcon(labelView.getContext()));
        // The label text comes from the add_button string lowercased in the US locale, so the case
        // change does not depend on the device locale.
        labelView.setText(getContext().getString(R.string.add_button).toLowerCase(Locale.US));

        Drawable drawable = ContextCompat.getDrawable(getContext(), drawableId);
        // Without a drawable the button keeps its background and text but gets no icon.
        if (drawable == null) return;
        int iconDimen =
                BitmapFiles.dpToPx(16, getContext());
        // The icon is a square of 16dp shifted down by the padding; for example, if 16dp converts
        // to 32 pixels and the padding to 2, the bounds are (0, 2, 32, 34).
        drawable.setBounds(0, iconPadding, iconDimen, iconDimen + iconPadding);
        labelView.setCompoundDrawables(drawable, null, null, null);
        int iconDrawablePadding = BitmapFiles.dpToPx(6, getContext());
        labelView.setCompoundDrawablePadding(iconDrawablePadding);
    }

}
