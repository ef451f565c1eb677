/*
 * Abstract y_2 task that adds two queries against an n_2 client: whether the task is supported
 * there, and an array of Feature values for it.
 */
package api.client;

import com.google.android.gms.common.api.internal.n_2;

import common.Feature;

public abstract class FeatureCheckingTask extends com.google.android.gms.common.api.internal.y_2 {
   public FeatureCheckingTask(int code) {
      super(code);
   }

   public abstract boolean isSupported(n_2 client);

   public abstract Feature[] getFeatures(n_2 client);
}
