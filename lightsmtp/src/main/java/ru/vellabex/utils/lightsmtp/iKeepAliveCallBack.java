/*
 * Callback contract with a single method that may fail with IOException.
 */
package ru.vellabex.utils.lightsmtp;

import java.io.IOException;

public interface iKeepAliveCallBack {

	public void doCallBack() throws IOException;
}
