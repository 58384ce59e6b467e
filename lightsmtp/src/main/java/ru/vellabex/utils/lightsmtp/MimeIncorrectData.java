/*
 * Checked exception thrown when address, header or message data fails validation.
 */
package ru.vellabex.utils.lightsmtp;

public class MimeIncorrectData extends Exception
{
	public MimeIncorrectData()
	{
		super();
	}

	public MimeIncorrectData(String pMsg)
	{
		super(pMsg);
	}
}
