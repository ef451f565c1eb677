package com.android.vending.licensing;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for the licensing library's checker and the store's licensing server, which are not
 * served here. The stand-in server refuses every request, so a check always ends unlicensed (or
 * with an error when the checker has no public key). It holds no key and accepts none.
 */
public class LicenseChecker {

	private final Context context;
	private final Policy policy;
	private final String encodedPublicKey;

	public LicenseChecker(Context context, Policy policy, String keyName, String encodedPublicKey) {
		this.context = context;
		this.policy = policy;
		this.encodedPublicKey = encodedPublicKey;
	}

	/** Asks the server about this package and passes its answer to the policy and the callback. */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		if (TextUtils.isEmpty(encodedPublicKey)) {
			callback.applicationError(LicenseCheckerCallback.ApplicationErrorCode.INVALID_PUBLIC_KEY);
			return;
		}
		final int response = requestVerdict(context.getPackageName());
		policy.processServerResponse(response);
		if (response == Policy.LICENSED && policy.allowAccess(false)) {
			callback.allow();
		} else if (response == Policy.RETRY) {
			callback.retry();
		} else {
			callback.dontAllow();
		}
	}

	/** The stand-in server: every package is refused. */
	private int requestVerdict(String packageName) {
		return Policy.NOT_LICENSED;
	}
}
