/*
 * Builds a menu item that opens an ACTION_VIEW intent whose data is the URI parsed from a string
 * resource. The same resource is passed up as the summary, so the URI text is also shown under the
 * title.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Menu item that has {@link Uri#parse(String) parsed} its detail text into the data
 * field of an {@link Intent}.
 */
public class DataIntentItem extends ActivityItem {

    private final Activity context;
    int dataResId;

    public DataIntentItem(int titleResId, int dataResId, Activity context) {
        super(titleResId, dataResId, context);
        this.context = context;
        this.dataResId = dataResId;
    }

    @Override
    public void bindView(View root) {
        super.bindView(root);
        TextView dataView = (TextView) root.findViewById(android.R.id.summary);
        if (dataView != null) {
            dataView.setSingleLine(true);
            dataView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }
    }

    @Override
    protected Intent createIntent() {
        Intent result = new Intent(Intent.ACTION_VIEW);
        result.setData(Uri.parse(context.getString(dataResId)));
        return result;
    }
}
