/*
 * Holds one int resource id, set once in a static initializer.
 */
package res;

public abstract class ResourceIds {
   public static final int LABEL_RES_ID;

   static {
      LABEL_RES_ID = 2132018307;
   }
}
