/*
 * Extends a UserWordStore's in-process change notification, so each change also notifies the
 * content resolver for that store's content URI.
 */
package app.tags;

import com.lannora.dictroid.util.DataSetNotifier;
import com.lannora.dictroid.util.FileLog;

class ChangeNotifier extends DataSetNotifier {
  final UserWordStore store;

  ChangeNotifier(UserWordStore store) {
    this.store = store;
  }

  @Override
  public void notifyChanged() {
    super.notifyChanged();
    FileLog.info(UserWordStore.logTag, "notifying change: " + store.contentUri);
    store.context.getContentResolver().notifyChange(store.contentUri, null);
  }
}
