/*
 * Serialises MIME headers and body lines onto an OutputStream, ending each line with CRLF.
 * writeHeader writes the name, then each value through writeValue. writeValue writes pure ASCII as
 * folded plain text and anything else as base64 encoded-words in KOI8-R or UTF-8, through
 * writeEncodedValue, keeping lines near 76 bytes. writeBase64 breaks binary data into base64
 * lines, and writeln and writeThrough emit text or raw bytes. When a keep-alive holder is given,
 * every writeln and writeThrough call runs it first, so headers and base64 output trigger it once
 * per line.
 */
package ru.vellabex.utils.lightsmtp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

public class StreamMimeWriter implements iMimeWriter {

	/**
	 * Matches a whole value of the form name="text", where the quoted text is not empty.
	 */
	private static Pattern stCodeValue = Pattern.compile("^\\w+?=\".+\"$");
	private OutputStream mOut;
	private iKeepAliveHolder mKeepAlive = null;

	public StreamMimeWriter(OutputStream pOut) {
		this.mOut = pOut;
	}

	public StreamMimeWriter(OutputStream pOut, iKeepAliveHolder pKeepAlive) {
		this.mOut = pOut;
		this.mKeepAlive = pKeepAlive;
	}

	/**
	 * Writes pData as encoded-words made of pPrefix, base64 and pPostfix, with CRLF and a space
	 * between words. pMinus is the column already used, so it shortens only the first word, to no
	 * fewer than 12 base64 characters.
	 */
	private void writeEncodedValue(String pPrefix, String pPostfix, byte[] pData, int pMinus) throws IOException {
		boolean isUTF8 = pPrefix.startsWith("=?UTF-8?");
		int nextPartLen = 76 - pPrefix.length() - pPostfix.length();
		int partLen = Math.max(nextPartLen - pMinus, 12);
		int dataLen = pData.length;
		// Every 4 base64 characters carry 3 bytes. With the UTF-8 prefix and "?=", a line leaves
		// 64 characters, which is 48 bytes; with pMinus 20 the first word gets 44 characters,
		// which is 33 bytes.
		int pos = 0, partsz = Math.min(dataLen - pos, partLen / 4 * 3);
		byte[] part = new byte[partsz];
		byte[] bPrefix = pPrefix.getBytes(MimePart.stASCII);
		byte[] bPostfix = pPostfix.getBytes(MimePart.stASCII);
		boolean isFirst = true;
		while (pos < dataLen) {
			partsz = Math.min(dataLen - pos, partLen / 4 * 3);
			// a UTF-8 character is not split between two encoded-words
			while (isUTF8 && pos + partsz < dataLen && partsz > 1 && (pData[pos + partsz] & 0xC0) == 0x80) {
				partsz--;
			}
			// printBase64Binary encodes the whole array, so the buffer must match the chunk size
			// exactly.
			if (part.length != partsz) {
				part = new byte[partsz];
			}
			System.arraycopy(pData, pos, part, 0, partsz);
			if (!isFirst) {
				mOut.write(MimePart.stCRLF);
				mOut.write(' ');
			}
			mOut.write(bPrefix);
			mOut.write(DatatypeConverter.printBase64Binary(part).getBytes(MimePart.stASCII));
			mOut.write(bPostfix);
			pos += partsz;
			partLen = nextPartLen;
			isFirst = false;
		}
	}

	private void writeValue(String pValue, int pMinus) throws IOException {
		String[] aPair;
		Matcher aMatcher = stCodeValue.matcher(pValue);
		if (aMatcher.matches()
				&& (aPair = pValue.split("=", 2)).length == 2
				&& MimePart.stASCIIEncoder.canEncode(aPair[0])
				&& !MimePart.stASCIIEncoder.canEncode(aPair[1])) {
			mOut.write(aPair[0].getBytes(MimePart.stASCII));
			mOut.write('=');
			mOut.write('"');
			// The cap keeps at least 13 base64 characters, or 9 bytes, for the first word with
			// either prefix.
			pMinus += 2 + aPair[0].length();
			if (pMinus > 50) {
				pMinus = 50;
			}
			// Strips the quotes; the closing one is written after the encoded words.
			aPair[1] = aPair[1].substring(1, aPair[1].length() - 1);
			// KOI8-R is chosen when it can represent every character; otherwise UTF-8 is used.
			if (MimePart.stKOI8Encoder.canEncode(aPair[1])) {
				writeEncodedValue("=?KOI8-R?B?", "?=", aPair[1].getBytes(MimePart.stKOI8), pMinus);
			} else {
				writeEncodedValue("=?UTF-8?B?", "?=", aPair[1].getBytes(MimePart.stUTF8), pMinus);
			}
			mOut.write('"');
		} else {
			// Pure ASCII is written as-is, folded before a space once a line passes 76 bytes, so
			// that unfolding gives the value back; a value with no space stays on one line. An
			// empty value writes nothing.
			if (MimePart.stASCIIEncoder.canEncode(pValue)) {
				boolean isFirst = true;
				int nextPartLen = 76;
				int partLen = Math.max(nextPartLen - pMinus, 12);
				int pos = 0;
				byte[] bValue = pValue.getBytes(MimePart.stASCII);
				int dataLen = bValue.length;
				while (pos < dataLen) {
					int partsz = Math.min(dataLen - pos, partLen);
					if (pos + partsz < dataLen) {
						// With pMinus 10 the first part may take 66 bytes. If the last space at or
						// before index 66 is at 60, bytes 0 to 59 are written and the next line
						// starts with that space.
						int aSpace = pValue.lastIndexOf(' ', pos + partsz);
						if (aSpace <= pos) {
							aSpace = pValue.indexOf(' ', pos + partsz);
						}
						partsz = (aSpace <= pos ? dataLen : aSpace) - pos;
					}
					if (!isFirst) {
						mOut.write(MimePart.stCRLF);
					}
					mOut.write(bValue, pos, partsz);
					pos += partsz;
					partLen = nextPartLen;
					isFirst = false;
				}
			} else if (MimePart.stKOI8Encoder.canEncode(pValue)) {
				writeEncodedValue("=?KOI8-R?B?", "?=", pValue.getBytes(MimePart.stKOI8), pMinus);
			} else {
				writeEncodedValue("=?UTF-8?B?", "?=", pValue.getBytes(MimePart.stUTF8), pMinus);
			}
		}
	}

	/**
	 * Values after the first are joined by ";", CRLF and a tab, and that tab is counted as 8
	 * columns. The first value starts after the name and ": ".
	 */
	@Override
	public iMimeWriter writeHeader(MimeHeader pHeader) throws IOException, SMTPIncorrectData {
		boolean isFirst = true;
		mOut.write(pHeader.getName().getBytes(MimePart.stASCII));
		mOut.write(": ".getBytes(MimePart.stASCII));
		for (String aValue : pHeader.getValue()) {
			if (!isFirst) {
				this.writeln(";");
				mOut.write('\t');
			}
			writeValue(aValue, isFirst ? pHeader.getName().length() + 2 : 8);
			isFirst = false;
		}
		this.writeln(null);
		return this;
	}

	/**
	 * Each line carries 54 bytes, which encode to exactly 72 base64 characters; the last line
	 * holds the remainder. Null or empty data writes nothing.
	 */
	@Override
	public iMimeWriter writeBase64(byte[] pData) throws SMTPIncorrectData, IOException {
		byte[] part = new byte[54];
		if (pData != null) {
			for (int pos = 0, len = pData.length; pos < len; pos += 54) {
				if (pos > len - 54) {
					part = new byte[len - pos];
					System.arraycopy(pData, pos, part, 0, len - pos);
				} else {
					System.arraycopy(pData, pos, part, 0, 54);
				}
				mOut.write(DatatypeConverter.printBase64Binary(part).getBytes(MimePart.stASCII));
				this.writeln(null);
			}
		}
		return this;
	}

	/**
	 * A null pData writes only CRLF.
	 */
	@Override
	public iMimeWriter writeln(String pData) throws SMTPIncorrectData, IOException {
		if (mKeepAlive != null) {
			mKeepAlive.runKeepAlive();
		}
		if (pData != null) {
			mOut.write(pData.getBytes(MimePart.stASCII));
		}
		mOut.write(MimePart.stCRLF);
		return this;
	}

	@Override
	public iMimeWriter writeln(String pData, Charset pCharset) throws SMTPIncorrectData, IOException {
		if (mKeepAlive != null) {
			mKeepAlive.runKeepAlive();
		}
		if (pData != null) {
			mOut.write(pData.getBytes(pCharset));
		}
		mOut.write(MimePart.stCRLF);
		return this;
	}

	/**
	 * An unknown charset name makes getBytes throw UnsupportedEncodingException, which is an
	 * IOException.
	 */
	@Override
	public iMimeWriter writeln(String pData, String pCharsetName) throws SMTPIncorrectData, IOException {
		if (mKeepAlive != null) {
			mKeepAlive.runKeepAlive();
		}
		if (pData != null) {
			mOut.write(pData.getBytes(pCharsetName));
		}
		mOut.write(MimePart.stCRLF);
		return this;
	}

	/**
	 * No line ending is added.
	 */
	@Override
	public iMimeWriter writeThrough(byte[] pData) throws SMTPIncorrectData, IOException {
		if (mKeepAlive != null) {
			mKeepAlive.runKeepAlive();
		}
		mOut.write(pData);
		return this;
	}

}
