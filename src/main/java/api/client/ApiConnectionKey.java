/*
 * Identifies an API connection by the combination of an Api, its options and an instance id.
 * equals compares those three fields with null-tolerant equality, and hashCode returns a hash
 * built from the same three, so keys built from equal parts match as map keys.
 */
package api.client;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class ApiConnectionKey {
   private final int hash;
   private final Api api;
   private final Api.ApiOptions apiOptions;

   private final String instanceId;


   private ApiConnectionKey(Api api, Api.ApiOptions apiOptions, String instanceId) {
      this.api = api;
      this.apiOptions = apiOptions;
      this.instanceId = instanceId;
      // Computed once from exactly the fields equals compares, so the hash stays fixed and agrees
      // with equals for the key's lifetime.
      this.hash = Objects.hashCode(new Object[]{this.api, this.apiOptions, this.instanceId});
   }

   public static ApiConnectionKey create(Api api, Api.ApiOptions apiOptions, String instanceId) {
      return new ApiConnectionKey(api, apiOptions, instanceId);
   }

   public final String getApiName() {
      return this.api.zad();
   }

   public final boolean equals(Object other) {
      if (other == null) {
         return false; 
      }
      if (other == this) {
         return true;
      }

            if (!(other instanceof ApiConnectionKey)) {
         return false; 
      }
      ApiConnectionKey key = (ApiConnectionKey)other;
      return Objects.equal(this.api, key.api) && Objects.equal(this.apiOptions, key.apiOptions) && Objects.equal(this.instanceId, key.instanceId);
   
   }

   public final int hashCode() {
      return this.hash;
   }
}
