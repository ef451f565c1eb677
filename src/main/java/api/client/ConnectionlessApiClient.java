package api.client;

public abstract class ConnectionlessApiClient extends com.google.android.gms.common.api.GoogleApiClient {
   /**
    * This is the same fixed text that subclasses pass to the constructor.
    */
   private final String unsupportedMessage = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";

   // The argument is ignored; the message above is always used.
   public ConnectionlessApiClient(String code) {

   }
}
