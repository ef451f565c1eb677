package com.android.vending.licensing;

import android.os.IInterface;

/**
 * Stand-in for the store's licensing service interface, which is not served here. Its class name is
 * the action under which the service is looked up; no such service is installed, and the checker
 * below never binds to one.
 */
public interface ILicensingService extends IInterface {
}
