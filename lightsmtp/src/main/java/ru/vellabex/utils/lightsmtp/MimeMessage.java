/*
 * Builds a top-level mail message. The sender, reply-to and three recipient lists are kept in
 * fields and become header lines only when written, while other headers live in the inherited map.
 * setHeader refuses the address header names, so those values must go through the fields. writeTo
 * emits From, Reply-To, To and CC, then the map headers, then hands over to the body. BCC
 * addresses are never written and are returned only by getAllRecipients.
 */
package ru.vellabex.utils.lightsmtp;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class MimeMessage extends MimePart
{
	/**
	 * Shared across instances, so each Message-Id in a run gets a distinct sequence number.
	 */
	private static AtomicLong stCounter = new AtomicLong();
	private static final Random stRandomizer = new Random(System.currentTimeMillis());
	private iMimePart mBody = null;
	private MimeAddress mFrom;
	private LinkedList<MimeAddress> mRcpt = new LinkedList<>();
	private LinkedList<MimeAddress> mCC = new LinkedList<>();
	private LinkedList<MimeAddress> mBCC = new LinkedList<>();
	private MimeAddress mReplyTo;

	public MimeMessage()
	{
		initMessage();
	}

	public MimeMessage setBody(iMimePart pBody)
	{
		mBody = pBody;

		return this;
	}

	private void initMessage()
	{
		synchronized(stRandomizer)
		{
			try
			{
				// For example, random 42, counter 7 and time t give <0042.7.t>, with t padded to
				// ten digits.
				setHeader("Message-Id", String.format("<%04d.%d.%010d>", stRandomizer.nextInt(9999), stCounter.getAndIncrement(), System.currentTimeMillis()));
			}
			catch(Throwable t){}
		}

		try
		{
			setHeader("User-Agent", "ForsLightMail/12.26.0.1");
		}
		catch(Throwable t){}

		try
		{
			setHeader("MIME-Version", "1.0");
		}
		catch(Throwable t){}
	}

	@Override
	public iMimePart setHeader(String pName, String pValue) throws MimeIncorrectData
	{
		// Names are compared ignoring case, so to or Reply-to are rejected too. These values must
		// be set through setSender, setReplyTo and addRecipient.
		if(pName.equalsIgnoreCase("TO")||
		   pName.equalsIgnoreCase("CC")||
		   pName.equalsIgnoreCase("BCC")||
		   pName.equalsIgnoreCase("FROM")||
		   pName.equalsIgnoreCase("REPLY-TO")) throw new MimeIncorrectData(String.format("'%s' header could not be added directly", pName));

		return super.setHeader(pName, pValue);
	}

	@Override
	public iMimePart setHeader(MimeHeader pHeader) throws MimeIncorrectData
	{
		if(pHeader.getName().equalsIgnoreCase("TO")||
		   pHeader.getName().equalsIgnoreCase("CC")||
		   pHeader.getName().equalsIgnoreCase("BCC")||
		   pHeader.getName().equalsIgnoreCase("FROM")||
		   pHeader.getName().equalsIgnoreCase("REPLY-TO")) throw new MimeIncorrectData(String.format("'%s' header could not be added directly", pHeader.getName()));

		return super.setHeader(pHeader);

	}

	@Override
	public Collection<MimeHeader> getHeaders()
	{
		// Builds a fresh list, so the From, Reply-To and To entries are never stored in the map.
		// CC is not included here.
		LinkedList<MimeHeader> headers = new LinkedList<>();

		headers.addAll(super.getHeaders());

		if(mFrom != null)
		{
			try
			{
				headers.add(new MimeHeader("From", mFrom.toString()));
			}
			catch(MimeIncorrectData e){}
		}

		if(mReplyTo != null)
		{
			try
			{
				headers.add(new MimeHeader("Reply-To", mReplyTo.toString()));
			}
			catch(MimeIncorrectData e){}
		}

		if(!mRcpt.isEmpty())
		{
			StringBuilder sb = new StringBuilder();

			boolean isFirst = true;

			for(MimeAddress adr:mRcpt)
			{
				if(isFirst)
				{
					isFirst = false;
				}
				else
				{
					sb.append(", ");
				}

				sb.append(adr.toString());
			}

			try
			{
				headers.add(new MimeHeader("To", sb.toString()));
			}
			catch(MimeIncorrectData e){}
		}

		return headers;
	}

	@Override
	public void writeTo(iMimeWriter pOut) throws IOException, MimeIncorrectData, SMTPIncorrectData
	{
		try
		{
			// Puts MIME-Version back if it was removed. An existing entry is simply replaced.
			setHeader("MIME-Version", "1.0");
		}
		catch(Throwable t){}

		if(mFrom == null) throw new MimeIncorrectData("Message with null sender");
		if(mRcpt.isEmpty())throw new MimeIncorrectData("Message with no recipients");

		pOut.writeln(String.format("From: %s", mFrom.toString()));

		if(mReplyTo != null) pOut.writeln(String.format("Reply-To: %s", mReplyTo.toString()));

		int cnt = mRcpt.size();
		int cur = 1;

		for(MimeAddress adr:mRcpt)
		{
			// Each address gets its own line, and continuation lines start with a space. For a, b,
			// c the lines are "To: a, ", " b, " and " c".
			pOut.writeln(String.format("%s%s%s", (cur==1)?"To: ":" ", adr.toString(), (cur==cnt)?"":", "));
			++cur;
		}

		cnt = mCC.size();
		cur = 1;

		for(MimeAddress adr:mCC)
		{
			pOut.writeln(String.format("%s%s%s", (cur==1)?"CC: ":" ", adr.toString(), (cur==cnt)?"":", "));
			++cur;
		}

		// Uses the parent's map rather than the overridden getHeaders, so From, Reply-To and To
		// are not written twice.
		for(MimeHeader hdr:super.getHeaders()) pOut.writeHeader(hdr);

		// The body writes its own headers, blank line and content after the message headers.
		mBody.writeTo(pOut);
	}

	@Override
	public void dispose()
	{
		if(mBody != null)
		{
			mBody.dispose();
			mBody = null;
		}

		mRcpt.clear();
		mRcpt = null;

		mCC = null;
		mBCC  = null;

		super.dispose();
	}

	public MimeMessage setSender(MimeAddress pSender)
	{
		mFrom = pSender;
		return this;
	}

	public MimeAddress getSender()
	{
		return mFrom;
	}

	public MimeMessage setReplyTo(MimeAddress pReplyTo)
	{
		mReplyTo = pReplyTo;
		return this;
	}

	public MimeAddress getReplyTo()
	{
		return mReplyTo;
	}

	public enum RecipientType {TO, CC, BCC}

	public MimeMessage addRecipient(MimeAddress pRcpt)
	{
		mRcpt.add(pRcpt);

		return this;
	}

	public MimeMessage addRecipient(RecipientType pType, MimeAddress pRcpt)
	{
		switch(pType)
		{
			case TO:
				mRcpt.add(pRcpt);
				break;

			case CC:
				mCC.add(pRcpt);
				break;

			case BCC:
				mBCC.add(pRcpt);
				break;
		}

		return this;
	}

	public Collection<MimeAddress> getRecipients()
	{
		return mRcpt;
	}

	public Collection<MimeAddress> getAllRecipients()
	{
		LinkedList<MimeAddress> result = new LinkedList<>();

		result.addAll(mRcpt);
		result.addAll(mCC);
		result.addAll(mBCC);

		return result;
	}

	public MimeMessage clearRecipients()
	{
		// Only the To list is reset; CC and BCC entries stay.
		mRcpt = new LinkedList<>();
		return this;
	}
}
