package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's policy, which is not served here: it keeps the server's
 * answers and decides from them whether access is allowed.
 */
public interface Policy {

	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;

	/** Keeps the server's answer to the latest check. */
	void processServerResponse(int response);

	/** Whether access is allowed by the answers kept so far, or whenUnknown without one. */
	boolean allowAccess(boolean whenUnknown);

	/** Whether a kept answer says that the app is not licensed. */
	boolean isKnownUnlicensed();
}
