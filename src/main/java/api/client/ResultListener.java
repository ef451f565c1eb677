package api.client;

import common.ListItem;

public interface ResultListener {
   /**
    * Called once per delivered outcome, which arrives as a ListItem.
    */
   void onResult(ListItem result);
}
