package api.client;

import com.google.android.gms.common.api.a_2;

import internal.ObjectUtils;

public final class ApiConnectionKey {
   private final int hash;
   private final a_2 api;
   private final a_2.d_2 apiOptions;

   private final String instanceId;


   private ApiConnectionKey(a_2 api, a_2.d_2 apiOptions, String instanceId) {
      this.api = api;
      this.apiOptions = apiOptions;
      this.instanceId = instanceId;
      // The hash is computed once from the same three fields equals compares, so equal keys share
      // a hash code. All three fields are final.
      this.hash = ObjectUtils.hashOf(new Object[]{this.api, this.apiOptions, this.instanceId});
   }

   public static ApiConnectionKey create(a_2 api, a_2.d_2 apiOptions, String instanceId) {
      return new ApiConnectionKey(api, apiOptions, instanceId);
   }

   public final String getApiName() {
      return this.api.c();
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
      // Two keys are equal only when api, options and instanceId all match.
      ApiConnectionKey key = (ApiConnectionKey)other;
      return ObjectUtils.equal(this.api, key.api) && ObjectUtils.equal(this.apiOptions, key.apiOptions) && ObjectUtils.equal(this.instanceId, key.instanceId);
   
   }

   public final int hashCode() {
      return this.hash;
   }
}
