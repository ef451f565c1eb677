/*
 * Declares a generic host that shows messages, handles typed objects with an error Callback, and
 * resets.
 */
package com.lannora.dictroid.framework;

public interface InstallHost<T> {

	public void showMessage(CharSequence titleMsg);

	public boolean tryHandle(T object, Callback errorCallback);

	public void reset();

}
