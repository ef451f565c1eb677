/*
 * An item that exposes an untyped list of contained items.
 */
package app.dict.entry;

import java.util.List;

public interface EntryList extends Item {
    List getItems();
}
