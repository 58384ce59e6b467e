/*
 * Groups child parts under a Content-type header that carries a boundary parameter. It writes each
 * child after a boundary line and ends with the boundary followed by a trailing --.
 */
package ru.vellabex.utils.lightsmtp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MimeMultipart extends MimePart
{
	private static Long stBoundarySeed = 0L;
	private static Random stRandom = new Random(System.currentTimeMillis());

	private ArrayList<iMimePart> mParts;
	/**
	 * Assigned before the constructor body runs, so the Content-type header can embed it.
	 */
	private String mBoundary = makeBoundary();

	public static String makeBoundary()
	{
		synchronized(MimeMultipart.class)
		{
			// The class lock guards the counter. For example, random 42, seed 7 and time t give
			// ----=B_0042.0000000007.t, with t padded to ten digits.
			return String.format("----=B_%04d.%010d.%010d", stRandom.nextInt(9999), stBoundarySeed++, System.currentTimeMillis());
		}
	}

	public MimeMultipart(String pMimeType) throws MimeIncorrectData
	{
		setHeader(new MimeHeader("Content-type", pMimeType).add(String.format("boundary=\"%s\"", mBoundary)));

		mParts = new ArrayList<>();
	}

	@Override
	public void writeTo(iMimeWriter pOut) throws IOException, MimeIncorrectData, SMTPIncorrectData
	{
		for(MimeHeader hdr:getHeaders()) pOut.writeHeader(hdr);
		pOut.writeln(null);

		pOut.writeln("This is a multi-part message in MIME format.");

		for(iMimePart part:mParts)
		{
			pOut.writeln("--" + mBoundary);
			part.writeTo(pOut);
		}

		pOut.writeln("--" + mBoundary + "--");
	}

	public MimeMultipart add(iMimePart mPart)
	{
		mParts.add(mPart);
		return this;
	}

	public int getSize()
	{
		return mParts.size();
	}

	@Override
	public void dispose()
	{
		super.dispose();

		for(iMimePart sub:mParts) sub.dispose();

		mParts.clear();
		mParts = null;
	}
}
