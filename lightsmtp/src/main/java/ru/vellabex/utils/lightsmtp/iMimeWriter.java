/*
 * Output contract for MIME content: a header, base64 binary, a text line in the default or a given
 * charset, or raw bytes. Each method returns an iMimeWriter, and StreamMimeWriter returns itself,
 * so calls can be chained.
 */
package ru.vellabex.utils.lightsmtp;

import java.io.IOException;
import java.nio.charset.Charset;

public interface iMimeWriter {

	public iMimeWriter writeHeader(MimeHeader pHeader) throws SMTPIncorrectData, MimeIncorrectData, IOException;

	public iMimeWriter writeBase64(byte[] pData) throws SMTPIncorrectData, MimeIncorrectData, IOException;

	public iMimeWriter writeln(String pData) throws SMTPIncorrectData, MimeIncorrectData, IOException;

	public iMimeWriter writeln(String pData, Charset pCharset) throws SMTPIncorrectData, MimeIncorrectData, IOException;

	public iMimeWriter writeln(String pData, String pCharsetName) throws SMTPIncorrectData, MimeIncorrectData, IOException;

	public iMimeWriter writeThrough(byte[] pData) throws SMTPIncorrectData, MimeIncorrectData, IOException;
}
