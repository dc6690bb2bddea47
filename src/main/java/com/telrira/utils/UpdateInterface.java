/*
 * Callback set through which an update check reports how it ended.
 */
package com.telrira.utils;

public interface UpdateInterface {
	public void onSuccess();

	public void onFail();

	public void onCancel();
	
	public void onContinue();
}
