/*
 * StreamMimeWriter runs this before each line or raw write; runKeepAlive may throw IOException.
 */
package ru.vellabex.utils.lightsmtp;

import java.io.IOException;

public interface iKeepAliveHolder {

	public void runKeepAlive() throws IOException;
}
