package app.results;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.stream.EntryStream;
import com.lannora.dictroid.ui.ContextBaseAdapter;
import search.BaseQuery;

public abstract class CursorBaseAdapter extends ContextBaseAdapter implements ResultListAdapter {

    private static final String TAG = ResultListAdapter.class.getSimpleName();

    protected boolean valid;
    protected EntryStream dataList;
    protected BaseQuery source;

    public CursorBaseAdapter(BaseQuery source, EntryStream dataList, int flags,
                             Context context) {
        super(context);
        setList(dataList, flags);
        this.source = source;
    }

    @Override
    public int getCount() {
        if (valid && dataList != null) {
            return dataList.size();
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        if (valid && dataList != null) {
            if (position >= dataList.size()) return null;
            return dataList.getEntry(position);
        } else {
            return null;
        }
    }

    public long getItemId(int position) {
        if (valid && dataList != null) {
            long id = dataList.getItemId(position);
            // Negative stream ids are reported as 0, the same value returned while there is no
            // stream.
            return id < 0 ? 0 : id;
        } else {
            return 0;
        }
    }

    /**
     * convertView is reused as is and always rebound, so bindView must set every field that
     * differs per row. Throws until a non-null stream has been set.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!valid) {
            throw new IllegalStateException(
                    "this should only be called when the cursor is valid");
        }
        View v;
        if (convertView == null) {
            v = newView(position, context, dataList, parent);
        } else {
            v = convertView;
        }
        bindView(v, context, position);
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public EntryStream getStream() {
        return dataList;
    }

    /**
     * <p>
     * Returns a new list item view to display an item in list. You don't need
     * to bind the data in this sample in the returned view. The
     * {@link #bindView(View, Context, int)} method will be invoked later.
     * </p>
     */
    public abstract View newView(int position, Context context,
                                  EntryStream dataList, ViewGroup parent);

    /**
     * <p>
     * Binds an existing list view to display an item.
     * </p>
     *
     * @param view          Existing view, returned earlier by
     *                      newView(int, Context, EntryStream, ViewGroup).
     * @param context       Interface to application's global
     *                      information.
     * @param position      The index of the item in the list.
     */
    public abstract void bindView(View view, Context context, int position);

    /**
     * valid simply mirrors whether dataList is non-null. Passing null makes the adapter report no
     * rows and makes getView throw.
     */
    void setList(EntryStream dataList, int flags) {
        final boolean usable = dataList != null;
        this.dataList = dataList;
        this.valid = usable;
    }

    /**
     * Holds a row's text and icon views, both fixed at construction.
     */
    protected static class ViewHolder {
        final TextView text;
        final ImageView icon;

        public ViewHolder(TextView text, ImageView icon) {
            super();
            this.text = text;
            this.icon = icon;
        }

    }
}
