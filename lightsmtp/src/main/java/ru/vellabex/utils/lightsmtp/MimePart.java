/*
 * Base for all parts: keeps headers in insertion order, keyed without regard to case. Setting a
 * name that already exists replaces the old header in its original position. Provides shared
 * charset objects that subclasses use to test whether text fits ASCII or KOI8 and to encode it.
 * dispose drops the map, so a part must not be used afterwards.
 */
package ru.vellabex.utils.lightsmtp;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;

public abstract class MimePart implements iMimePart
{
	protected static final Charset stASCII = Charset.forName("US-ASCII");
	protected static final Charset stKOI8 = Charset.forName("KOI8");
	protected static final Charset stUTF8 = Charset.forName("UTF8");
	protected static final CharsetEncoder stASCIIEncoder = stASCII.newEncoder();
	protected static final CharsetEncoder stKOI8Encoder = stKOI8.newEncoder();
	protected static final CharsetEncoder stUTF8Encoder = stUTF8.newEncoder();

	protected static final byte stCRLF[] = {0x0D, 0x0A};

	// keys are lower-cased header names
	LinkedHashMap<String, MimeHeader> mHeaders = new LinkedHashMap<>();

	@Override
	public iMimePart setHeader(String pName, String pValue) throws MimeIncorrectData
	{
		if(pName == null) throw new MimeIncorrectData("Mime header name can't be null");
		if(pName.isEmpty()) throw new MimeIncorrectData("Mime header name can't be en empty string");

		// The stored header keeps the caller's spelling of the name for output; only the key is
		// lower-cased.
		mHeaders.put(pName.toLowerCase(), new MimeHeader(pName, pValue));

		return this;
	}

	@Override
	public iMimePart setHeader(MimeHeader pHeader) throws MimeIncorrectData
	{
		if(pHeader.getName() == null) throw new MimeIncorrectData("Mime header name can't be null");
		if(pHeader.getName().isEmpty()) throw new MimeIncorrectData("Mime header name can't be en empty string");

		mHeaders.put(pHeader.getName().toLowerCase(), pHeader);

		return this;
	}

	@Override
	public MimeHeader getHeader(String pName)
	{
		// Lookup ignores case, so CONTENT-TYPE finds a header that was set as Content-type.
		return mHeaders.get(pName.toLowerCase());
	}

	@Override
	public Collection<MimeHeader> getHeaders()
	{
		return mHeaders.values();
	}

	@Override
	public void dispose()
	{
		mHeaders.clear();
		mHeaders = null;
	}

	@Override
	public iMimePart removeHeader(String pName)
	{
		if(pName != null) mHeaders.remove(pName.toLowerCase());
		return this;
	}
}
