package app.licensing;

public interface LicenseStatusSource {
    /**
     * In the shown implementations the result is posted to a handler, never delivered
     * synchronously.
     */
    public void checkLicense(Callback callback);

    /**
     * Whether the app is already known to be unlicensed.
     */
    public boolean isUnlicensed();

    /**
     * licenseStatus may be null when no verdict was reached.
     */
    public static interface Callback {
        /**
         *
         * @param licenseStatus true if paid copy, false if unlicensed copy
         */
        public void onResult(Boolean licenseStatus);
    }
}
