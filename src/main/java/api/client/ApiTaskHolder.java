/*
 * Holds a y_2 task, an integer code and a b_2 client together in public final fields that only the
 * constructor sets.
 */
package api.client;

public final class ApiTaskHolder {
   public final com.google.android.gms.common.api.internal.y_2 baseTask;
   public final int code;
   public final com.google.android.gms.common.api.b_2 apiClient;

   public ApiTaskHolder(com.google.android.gms.common.api.internal.y_2 baseTask, int code, com.google.android.gms.common.api.b_2 apiClient) {
      this.baseTask = baseTask;
      this.code = code;
      this.apiClient = apiClient;
   }


}
