/*
 * Holds one mail address with an optional display name, checking the address against a simple
 * pattern, and renders it as header text. toString picks a plain, quoted or base64 encoded-word
 * form for the name, depending on which charset can hold it.
 */
package ru.vellabex.utils.lightsmtp;

import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

public class MimeAddress
{
	private String mName;
	private String mAddress;
	private static final Pattern stEmailCheck = Pattern.compile("^\\S+@([-a-z0-9])+(\\.[-a-z0-9]+)+$", Pattern.CASE_INSENSITIVE);

	public boolean checkAddress(String pAddress)
	{
		return stEmailCheck.matcher(pAddress).matches();
	}

	public String getName()
	{
		return mName;
	}

	public String getAddress()
	{
		return mAddress;
	}

	public final MimeAddress setAddress(String pAddress) throws MimeIncorrectData
	{
		if(!checkAddress(pAddress)) throw new MimeIncorrectData("Address [" + pAddress + "] not looks like internet email address");

		mAddress = pAddress;
		return this;
	}

	public final MimeAddress setName(String pName)
	{
		mName = pName;
		return this;
	}

	/**
	 * Copies both fields without checking the address again.
	 */
	public MimeAddress(MimeAddress pAddress)
	{
		mName = pAddress.getName();
		mAddress = pAddress.getAddress();
	}

	public MimeAddress(String pAddress) throws MimeIncorrectData
	{
		setAddress(pAddress);
		mName = null;
	}

	public MimeAddress(String pAddress, String pName) throws MimeIncorrectData
	{
		if(!checkAddress(pAddress)) throw new MimeIncorrectData("Address [" + pAddress + "] not looks like internet email address");
		mName = pName;
		mAddress = pAddress;
	}

	@Override
	public String toString()
	{
		if(mName == null) return mAddress;

		StringBuilder sb = new StringBuilder();

		if(MimePart.stASCIIEncoder.canEncode(mName))
		{
			// a name with specials such as a comma or a quote goes out as a quoted string
			sb.append(mName.matches(".*[()<>\\[\\]:;@\\\\,.\"].*")
					? "\"" + mName.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
					: mName);
		}
		else
		if(MimePart.stKOI8Encoder.canEncode(mName))
		{
			// Names that KOI8 can hold but ASCII cannot, such as Cyrillic, are labelled KOI8-R.
			// Any other name falls back to UTF-8.
			sb.append(String.format("=?KOI8-R?B?%s?=", DatatypeConverter.printBase64Binary(mName.getBytes(MimePart.stKOI8))));
		}
		else
		{
			sb.append(String.format("=?UTF-8?B?%s?=", DatatypeConverter.printBase64Binary(mName.getBytes(MimePart.stUTF8))));
		}

		sb.append(String.format(" <%s>", mAddress));

		return sb.toString();
	}
}
