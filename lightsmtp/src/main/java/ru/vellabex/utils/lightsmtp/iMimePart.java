/*
 * Contract for a MIME part whose headers are set, removed and looked up by name or as MimeHeader
 * objects. writeTo serialises the part through an iMimeWriter, and dispose is declared for
 * releasing it.
 */
package ru.vellabex.utils.lightsmtp;

import java.io.IOException;
import java.util.Collection;

public interface iMimePart {

	public iMimePart setHeader(String pName, String pValue) throws MimeIncorrectData;

	public iMimePart setHeader(MimeHeader pHeader) throws MimeIncorrectData;

	public iMimePart removeHeader(String pName);

	public MimeHeader getHeader(String pName);

	public Collection<MimeHeader> getHeaders();

	public void writeTo(iMimeWriter pOut) throws IOException, MimeIncorrectData, SMTPIncorrectData;

	public void dispose();
}
