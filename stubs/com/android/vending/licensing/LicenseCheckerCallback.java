package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's callback, which is not served here. Exactly one of these is
 * called for each license check.
 */
public interface LicenseCheckerCallback {

	/** The server says the app is licensed. */
	void allow();

	/** The server says the app is not licensed. */
	void dontAllow();

	/** No verdict could be had; the check may be tried again later. */
	void retry();

	/** The check could not be made because of how the app or device is set up. */
	void applicationError(ApplicationErrorCode errorCode);

	enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME,
		NON_MATCHING_UID,
		NOT_MARKET_MANAGED,
		CHECK_IN_PROGRESS,
		INVALID_PUBLIC_KEY,
		MISSING_PERMISSION
	}
}
