/*
 * Base for items that inflate a given layout resource.
 */
package app.menu;

import android.view.LayoutInflater;

public abstract class LayoutItem extends BaseItem {

    public LayoutItem(int layoutId, LayoutInflater inflater) {
        super(layoutId, inflater);
    }
}
