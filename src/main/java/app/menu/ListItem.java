/*
 * Defines the contract a menu list uses to inflate each row and pass clicks, including whether its
 * taps count.
 */
package app.menu;

import android.view.View;
import android.view.ViewGroup;

public interface ListItem {
    public boolean isClickable();
    public View inflate(View convertView, ViewGroup parent);
    public void onClick(View v);

    /**
     * Called when the item is long-clicked.
     */
    public void onLongClick(View v);
}
