/*
 * Carries a binary attachment whose bytes sit in an in-memory buffer and are written
 * base64-encoded after the part's headers. The MIME type and file name feed the Content-type,
 * Content-Transfer-Encoding and Content-Disposition headers. updateHeaders rebuilds these whenever
 * either setter runs, so they follow the latest values. Data comes from a stream, array or file at
 * construction, or is added later through append or the returned output stream.
 */
package ru.vellabex.utils.lightsmtp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MimeAttachment extends MimePart
{
	private String mFileName = "attachment.dat";
	private String mMimeType = "application/octet-stream";
	private ByteArrayOutputStream mData = new ByteArrayOutputStream();

	/**
	 * Putting the same names again replaces the earlier entries in place, because the part keys
	 * headers by lower-cased name.
	 */
	private void updateHeaders() throws MimeIncorrectData
	{
		setHeader(new MimeHeader("Content-type", mMimeType).add(String.format("name=\"%s\"",mFileName)));
		setHeader("Content-Transfer-Encoding", "base64");
		setHeader(new MimeHeader("Content-Disposition", "attachment").add(String.format("filename=\"%s\"",mFileName)));
	}

	public final MimeAttachment setMimeType(String pMimeType) throws MimeIncorrectData
	{
		if((pMimeType==null)||(pMimeType.isEmpty())) throw new MimeIncorrectData("MimeType can not be empty");
		if(!stASCIIEncoder.canEncode(pMimeType)) throw new MimeIncorrectData("MimeType must be as ASCII string");
		mMimeType = pMimeType;

		updateHeaders();
		return this;
	}

	public final MimeAttachment setFileName(String pFileName) throws MimeIncorrectData
	{
		if((pFileName==null)||(pFileName.isEmpty())) throw new MimeIncorrectData("File Name can not be empty");
		mFileName = pFileName;

		updateHeaders();
		return this;
	}

	public MimeAttachment()
	{
		try
		{
			// The defaults are ASCII and non-empty, so the exception cannot arise here.
			updateHeaders();
		}
		catch(MimeIncorrectData e){}
	}

	public MimeAttachment(String pMimeType) throws MimeIncorrectData
	{
		setMimeType(pMimeType);
	}

	public MimeAttachment(String pMimeType, String pFileName, InputStream pDataStream) throws MimeIncorrectData, IOException
	{
		setMimeType(pMimeType);
		setFileName(pFileName);

		byte buf[] = new byte[4096];
		int r;

		while((r = pDataStream.read(buf)) > 0) mData.write(buf, 0, r);
	}

	public MimeAttachment(String pMimeType, String pFileName, byte pData[]) throws MimeIncorrectData, IOException
	{
		setMimeType(pMimeType);
		setFileName(pFileName);
		mData.write(pData);
	}

	public MimeAttachment(File pFile) throws IOException, MimeIncorrectData
	{
		if(!pFile.exists()) throw new IOException("File not exists");
		if(!pFile.isFile()) throw new IOException("File is not a plain file");
		if(!pFile.canRead()) throw new IOException("File is not readable");

		try
		{
			// Guesses the type from the canonical path. Any failure, or a null or empty answer,
			// falls back to application/octet-stream.
			mMimeType = Files.probeContentType(Paths.get(pFile.getCanonicalPath()));
		}
		catch(Throwable t){}

		if((mMimeType == null)||(mMimeType.isEmpty())) mMimeType = "application/octet-stream";

		// setFileName also rebuilds the headers, so they pick up the type chosen above.
		setFileName(pFile.getName());

		try(FileInputStream fileStream = new FileInputStream(pFile))
		{
			byte buf[] = new byte[4096 * 4];
			int r;

			while((r = fileStream.read(buf)) > 0) mData.write(buf, 0, r);
		}
	}

	/**
	 * Bytes written to the returned stream land directly in the attachment data.
	 */
	public OutputStream getOutputStream()
	{
		return mData;
	}

	public MimeAttachment append(byte[] b)
	{
		mData.write(b, 0, b.length);
		return this;
	}

	public MimeAttachment append(byte[] b, int off, int len)
	{
		mData.write(b, off, len);
		return this;
	}

	public MimeAttachment clear()
	{
		mData.reset();
		return this;
	}

	@Override
	public void writeTo(iMimeWriter pOut) throws IOException, SMTPIncorrectData, MimeIncorrectData
	{
		for(MimeHeader hdr:getHeaders()) pOut.writeHeader(hdr);
		pOut.writeln(null);

		pOut.writeBase64(mData.toByteArray());
	}

	@Override
	public void dispose()
	{
		super.dispose();
		mData.reset();
		mData = null;
	}

	public String getName()
	{
		return mFileName;
	}

	public String getMime()
	{
		return mMimeType;
	}
}
