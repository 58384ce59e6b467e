/*
 * Represents one header as a name and an ordered list of value words, such as a content type
 * followed by parameters like name="x". Only the name is checked, and it must be ASCII. The words
 * are stored as given.
 */
package ru.vellabex.utils.lightsmtp;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

public class MimeHeader
{
	private String mName;
	private LinkedList<String> mWords = new LinkedList<>();

	public static boolean isAscii(String pData)
	{
		return MimePart.stASCIIEncoder.canEncode(pData);
	}

	private static void checkName(String pName) throws MimeIncorrectData
	{
		if(!isAscii(pName)) throw new MimeIncorrectData("Mime header name must be in ASCII character set");
	}

	/**
	 * Leaves the name null, so setName must run before the header is stored on a part, which
	 * rejects a null name.
	 */
	public MimeHeader(){}

	public MimeHeader(String pName) throws MimeIncorrectData
	{
		checkName(pName);
		mName = pName;
	}

	public MimeHeader(String pName, String pValue) throws MimeIncorrectData
	{
		checkName(pName);
		mName = pName;
		mWords.add(pValue);
	}

	public MimeHeader(String pName, Collection<String> pValues) throws MimeIncorrectData
	{
		checkName(pName);
		mName = pName;
		mWords.addAll(pValues);
	}

	public MimeHeader(String pName, String pValues[]) throws MimeIncorrectData
	{
		checkName(pName);
		mName = pName;
		mWords.addAll(Arrays.asList(pValues));
	}

	public MimeHeader add(String pWord)
	{
		mWords.add(pWord);
		return this;
	}

	public MimeHeader setName(String pName) throws MimeIncorrectData
	{
		checkName(pName);
		mName = pName;
		return this;
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * Returns the live list, so changes made through it alter this header.
	 */
	public Collection<String> getValue()
	{
		return mWords;
	}

	public MimeHeader clear()
	{
		mWords.clear();
		return this;
	}

	public MimeHeader setValue(String pValue)
	{
		mWords.clear();
		mWords.add(pValue);

		return this;
	}

	public MimeHeader setValue(Collection<String> pValues)
	{
		mWords.clear();
		mWords.addAll(pValues);

		return this;
	}
}
