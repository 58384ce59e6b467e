/*
 * Keeps a text MIME body as a list of lines and writes it, headers first, through an iMimeWriter.
 * Lines arrive by append, println, appendAll, readStream or readFile, and each is checked against
 * the charset and the line rules of checkLineLength; append moves to stKOI8 or stUTF8 when the
 * current charset can't encode a line. setCharset and setMimeType rebuild the Content-type header,
 * and writeTo picks the transfer encoding from the charset and the sticky mNeedWrap flag.
 */
package ru.vellabex.utils.lightsmtp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedList;

public class MimeTextBody extends MimePart
{
	private Charset          mCharset   = stASCII;
	private CharsetEncoder   mEncoder   = stASCIIEncoder;
	private LinkedList<String>        mText      = new LinkedList<String>();
	private String           mMimeType  = "text/plain";
	/**
	 * Only checkLineLength sets it and only setCharset clears it, recomputing it for the new
	 * charset; true makes writeTo send base64.
	 */
	private boolean          mNeedWrap  = false;
	/**
	 * Text gathered by print; it joins mText only on println, so print alone never reaches the
	 * written body.
	 */
	private StringBuilder    mCurrentLine = null;

	/**
	 * Builds Content-type from the type plus a charset parameter for any charset not named
	 * US-ASCII, e.g. text/html with UTF-8 gets charset=UTF-8.
	 */
	private final void updateHeaders() throws MimeIncorrectData
	{
		MimeHeader aHdr = new MimeHeader("Content-type", mMimeType);
		if (!mCharset.name().contentEquals("US-ASCII"))
		{
			aHdr.add(String.format("charset=%s", mCharset.name()));
		}
		setHeader(aHdr);
	}

	public final MimeTextBody setMimeType(String pMimeType) throws MimeIncorrectData
	{
		if ((pMimeType == null) || pMimeType.isEmpty())
		{
			throw new MimeIncorrectData("Mime Type can not be null");
		}
		mMimeType = pMimeType;
		updateHeaders();
		return this;
	}
	
	/**
	 * Flags base64 when a line exceeds 76 bytes in the given charset, is a lone dot, which SMTP
	 * reads as the end of DATA, or starts with four dashes, as MIME boundary lines start with
	 * dashes. Bytes count, not characters: 40 Cyrillic letters are 80 bytes in UTF-8 and force
	 * base64, while 40 bytes in a single-byte charset do not.
	 */
	private void checkLineLength(String pLine, Charset pCharset)
	{
		if (! mNeedWrap)
		{
			if (pLine.getBytes(pCharset).length > 76)
			{
				mNeedWrap = true;
			}
			else
			{
				if (pLine.equalsIgnoreCase("."))
				{
					mNeedWrap = true;
				}
				else if (pLine.startsWith("----"))
				{
					mNeedWrap = true;
				}
			}
		}
	}

	public final MimeTextBody setCharset(Charset pCharset) throws MimeIncorrectData
	{
		CharsetEncoder aEncoder = pCharset.newEncoder();
		// Byte lengths differ per charset, so the flag is recomputed; the old value is restored if
		// a line can't be encoded, leaving the body unchanged.
		boolean oldNeedWrap = mNeedWrap;
		mNeedWrap = false;
		
		for (String aLine: mText)
		{
			if (!aEncoder.canEncode(aLine))
			{
				mNeedWrap = oldNeedWrap;
				throw new MimeIncorrectData("Current body could not be represented in charset " + pCharset.name());
			}
			if (! mNeedWrap)
			{
				checkLineLength(aLine, pCharset);
			}
		}
		mCharset = pCharset;
		mEncoder = aEncoder;
		updateHeaders();
		return this;
	}

	public final MimeTextBody setCharset(String pCharset) throws MimeIncorrectData
	{
		if ((pCharset == null) || pCharset.isEmpty())
		{
			throw new MimeIncorrectData("Charset could not be an empty");
		}
		try
		{
			// Bad and unknown names both throw IllegalArgumentException subclasses, reported here
			// as MimeIncorrectData.
			Charset aCharset = Charset.forName(pCharset);
			return setCharset(aCharset);
		}
		catch (IllegalArgumentException ex)
		{
			throw new MimeIncorrectData(String.format("Charset '%s' is not supported", pCharset));
		}
	}

	public MimeTextBody()
	{
		try
		{
			updateHeaders();
		}
		catch (MimeIncorrectData ignored)
		{

		}
	}

	public MimeTextBody(String pMimeType, String pCharset) throws MimeIncorrectData
	{
		setMimeType(pMimeType).setCharset(pCharset);
	}

	public MimeTextBody(String pMimeType, Charset pCharset) throws MimeIncorrectData
	{
		setMimeType(pMimeType).setCharset(pCharset);
	}

	/**
	 * Adds the file's lines after any existing text; setCharset fails first if that text doesn't
	 * fit pCharset.
	 */
	public final MimeTextBody readFile(File pFile, Charset pCharset) throws IOException, MimeIncorrectData
	{
		if (!pFile.exists())
		{
			throw new IOException("File not exists");
		}
		if (!pFile.isFile())
		{
			throw new IOException("File is not a plain file");
		}
		if (!pFile.canRead())
		{
			throw new IOException("File is not readable");
		}
		setCharset(pCharset);
		try
		{
			// an unknown type (null) is refused and the current one stays
			setMimeType(Files.probeContentType(Paths.get(pFile.getCanonicalPath())));
		}
		catch (Throwable ignore)
		{
		}
		// Lines skip append, so no charset switch happens; they were decoded with the charset the
		// body now uses.
		try(BufferedReader aIn = new BufferedReader(new InputStreamReader(new FileInputStream(pFile), pCharset)))
		{
			String aLine;
			while ((aLine = aIn.readLine()) != null)
			{
				if (! mNeedWrap)
				{
					checkLineLength(aLine, mCharset);
				}
				mText.add(aLine);
			}
		}
		return this;
	}

	public final MimeTextBody readFile(File pFile, String pCharset) throws IOException, MimeIncorrectData
	{
		if ((pCharset == null) || pCharset.isEmpty())
		{
			throw new MimeIncorrectData("Charset could not be an empty");
		}
		try
		{
			Charset aCharset = Charset.forName(pCharset);
			return readFile(pFile, aCharset);
		}
		catch (IllegalArgumentException ex)
		{
			throw new MimeIncorrectData(String.format("Charset '%s' is not supported", pCharset));
		}
	}

	/**
	 * pCharset only decodes the stream, which stays open; append may still change the body
	 * charset, e.g. non-ASCII UTF-8 input into an stASCII body moves it to stKOI8 or stUTF8.
	 */
	public final MimeTextBody readStream(InputStream pStream, Charset pCharset)
		throws MimeIncorrectData, IOException
	{
		BufferedReader aReader = new BufferedReader(new InputStreamReader(pStream, pCharset));
		String aLine;
		while ((aLine = aReader.readLine()) != null)
		{
			append(aLine);
		}
		return this;
	}

	public final MimeTextBody readStream(InputStream pStream, String pCharset)
		throws MimeIncorrectData, IOException
	{
		if ((pCharset == null) || pCharset.isEmpty())
		{
			throw new MimeIncorrectData("Charset for importing text stream must not be empty");
		}
		try
		{
			Charset aCharset = Charset.forName(pCharset);
			return readStream(pStream, aCharset);
		}
		catch (IllegalArgumentException ex)
		{
			throw new MimeIncorrectData(String.format("Charset '%s' is not supported", pCharset));
		}
	}

	public MimeTextBody(File pFile, Charset pCharset) throws IOException, MimeIncorrectData
	{
		setCharset(pCharset);
		readFile(pFile, pCharset);
	}

	public MimeTextBody(File pFile, String pCharset) throws IOException, MimeIncorrectData
	{
		setCharset(pCharset);
		readFile(pFile, pCharset);
	}

	public MimeTextBody(InputStream pStream, String pMimeType, Charset pCharset) throws MimeIncorrectData, IOException
	{
		setMimeType(pMimeType);
		setCharset(pCharset);
		readStream(pStream, mCharset);
	}

	public MimeTextBody(InputStream pStream, String pMimeType, String pCharset) throws MimeIncorrectData, IOException
	{
		setMimeType(pMimeType);
		setCharset(pCharset);
		readStream(pStream, mCharset);
	}

	/**
	 * A line the encoder rejects moves the body to stKOI8 if stKOI8Encoder accepts it, else
	 * stUTF8; setCharset rechecks earlier lines, and if they don't fit stKOI8, stUTF8 is tried. A
	 * failure there propagates and the line isn't stored.
	 */
	public MimeTextBody append(String pString) throws MimeIncorrectData
	{
		if (!mEncoder.canEncode(pString))
		{
			try
			{
				setCharset(stKOI8Encoder.canEncode(pString) ? stKOI8 : stUTF8);
			}
			catch (MimeIncorrectData mid)
			{
				setCharset(stUTF8);
			}
		}
		checkLineLength(pString, mCharset);
		mText.add(pString);
		return this;
	}

	public MimeTextBody print(String pString)
	{
		if (mCurrentLine == null)
		{
			mCurrentLine = new StringBuilder();
		}
		mCurrentLine.append(pString);
		return this;
	}

	/**
	 * Finishes any print text with pString and stores it as one line: print("a") then println("b")
	 * stores ab.
	 */
	public MimeTextBody println(String pString) throws MimeIncorrectData
	{
		if (mCurrentLine == null)
		{
			append(pString);
		}
		else
		{
			mCurrentLine.append(pString);
			append(mCurrentLine.toString());
			mCurrentLine = null;
		}
		return this;
	}

	public MimeTextBody appendAll(Collection<String> pStrings) throws MimeIncorrectData
	{
		for (String x: pStrings)
		{
			 append(x);
		}
		return this;
	}

	@Override
	public void writeTo(iMimeWriter pOut) throws IOException, MimeIncorrectData, SMTPIncorrectData
	{
		// Any flagged line means base64; otherwise 7bit only for stASCII and 8bit for every other
		// charset.
		setHeader("Content-Transfer-Encoding", mNeedWrap ? "base64" : (mCharset.equals(stASCII) ? "7bit" : "8bit"));
		for (MimeHeader hdr: getHeaders())
		{
			pOut.writeHeader(hdr);
		}
		pOut.writeln(null);
		if (mNeedWrap)
		{
			// Lines are joined, each followed by stCRLF, encoded in the body charset and handed to
			// writeBase64 as one array.
			ByteArrayOutputStream aBin = new ByteArrayOutputStream();
			for (String x: mText)
			{
				aBin.write(x.getBytes(mCharset));
				aBin.write(stCRLF);
			}
			pOut.writeBase64(aBin.toByteArray());
		}
		else
		{
			for (String x: mText)
			{
				pOut.writeln(x, mCharset);
			}
		}
	}

	@Override
	public void dispose()
	{
		// Afterwards the text, charset and encoder are null, so append, setCharset or writeTo
		// would throw NullPointerException.
		super.dispose();
		mText.clear();
		mText = null;
		mCharset = null;
		mEncoder = null;
	}

}
