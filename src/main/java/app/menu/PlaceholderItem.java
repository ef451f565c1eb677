package app.menu;

/**
 * An item without a layout or inflater of its own.
 */
public abstract class PlaceholderItem extends LayoutItem {

    protected PlaceholderItem() {
        // With no inflater, inflate() works only when given an existing convertView.
        super(0, null);
    }
}
