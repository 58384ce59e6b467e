/*
 * Speaks SMTP over one socket: a connect factory opens plain TCP, TCP upgraded by STARTTLS, or TLS
 * from the start, requires a 220 greeting and sends EHLO, whose reply sets the STARTTLS and AUTH
 * flags. login then authenticates according to those flags, and sendMessage runs RSET, MAIL FROM,
 * RCPT TO and DATA, writing the message through a StreamMimeWriter. Every command and reply line
 * goes to the tracer, with credentials masked, and sendMessage calls runKeepAlive, which invokes
 * an optional callback at most once per timeout.
 */
package ru.vellabex.utils.lightsmtp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.DatatypeConverter;

public class SMTPClient implements Closeable, HandshakeCompletedListener, iKeepAliveHolder
{
	/**
	 * Never null: setTracer maps null to the no-op tracer.
	 */
	private SMTPTracer              mTracer    = SMTPTracerNull.getInstance();
	private Socket                  mSocket;
	private InputStream             mIn;
	private OutputStream            mOut;
	
	private boolean                 isSTARTTLS;
	private boolean                 isAuthPlain;
	private boolean                 isAuthLogin;
	/**
	 * Monitor that connectTLS waits on and handshakeCompleted notifies.
	 */
	private Object                  mTLSWaiter;
	
	private static final Object     stGlobalLock = new Object();
	
	/**
	 * Built once by makeTLSContext and shared by all STARTTLS connections.
	 */
	private static SSLContext       stTLSContext = null;
	
	/**
	 * Milliseconds; zero or less, or a null callback, turns keep-alive off.
	 */
	private int                     mKeepAliveTimeout = 0;
	private iKeepAliveCallBack      mKeepAlive = null;
	private long                    lastKeepAlive = 0;
	
	public static SMTPClient connect(String pHost, int pPort) throws IOException
	{
		return connect(pHost, pPort, null);
	}
	
	public static SMTPClient connect(String pHost, int pPort, SMTPTracer pTracer) throws IOException
	{
		SMTPClient aConn = new SMTPClient();
		aConn.setTracer(pTracer);
		
		aConn.mSocket = new Socket(pHost, pPort);
		// A read waiting over 15 seconds throws a timeout instead of blocking forever.
		aConn.mSocket.setSoTimeout(15000);
		aConn.mSocket.setTrafficClass(2); // IPTOS_LOWCOST
		
		aConn.mIn = aConn.mSocket.getInputStream();
		aConn.mOut = aConn.mSocket.getOutputStream();
		if (!aConn.read().matches("^220.*"))
		{
			aConn.close();
			throw new SMTPProtocolError(String.format("Non-SMTP Server found at %s:%d", pHost, pPort));
		}
		aConn.handShake();
		return aConn;
	}
	
	public void setKeepAlive(int p_Timeout, iKeepAliveCallBack p_CallBack)
	{
		mKeepAliveTimeout = p_Timeout;
		mKeepAlive = p_CallBack;
	}
	
	/**
	 * Fires when more than mKeepAliveTimeout ms passed since the last call: with 5000 and the last
	 * at T, a call at T+6000 fires and restarts the interval, one at T+3000 does nothing.
	 */
	@Override
	public void runKeepAlive() throws IOException
	{
		if ((mKeepAliveTimeout > 0) && (mKeepAlive != null))
		{
			long aNow = System.currentTimeMillis();
			if (aNow > (lastKeepAlive + mKeepAliveTimeout))
			{
				mKeepAlive.doCallBack();
				lastKeepAlive = System.currentTimeMillis();
			}
		}
	}
	
	private static void makeTLSContext() throws NoSuchAlgorithmException, KeyManagementException
	{
		if (stTLSContext != null)
		{
			return;
		}
		synchronized (stGlobalLock)
		{
			stTLSContext = SSLContext.getInstance("TLS");
			// default trust managers validate the server certificate chain
			stTLSContext.init(null, null, new SecureRandom());
		}
	}
	
	// makes the TLS handshake verify that the server certificate matches the host name
	private static void enableHostnameCheck(SSLSocket pSocket)
	{
		SSLParameters aParams = pSocket.getSSLParameters();
		aParams.setEndpointIdentificationAlgorithm("HTTPS");
		pSocket.setSSLParameters(aParams);
	}
	
	public static SMTPClient connectTLS(String pHost, int pPort, boolean pTLSRequired)
			throws IOException, NoSuchAlgorithmException, KeyManagementException
	{
		return connectTLS(pHost, pPort, pTLSRequired, null);
	}
	
	public static SMTPClient connectTLS(String pHost, int pPort, boolean pTLSRequired, SMTPTracer pTracer)
			throws IOException, NoSuchAlgorithmException, KeyManagementException
	{
		SMTPClient aConn = connect(pHost, pPort, pTracer);
		// No STARTTLS in the EHLO reply: pTLSRequired decides between failing and keeping the
		// plain connection.
		if (!aConn.isSTARTTLS)
		{
			if (pTLSRequired)
			{
				aConn.close();
				throw new SMTPProtocolError(String.format("SMTP Server at %s:%d does not support STARTTLS command", pHost, pPort));
			}
			return aConn;
		}
		aConn.say("STARTTLS");
		String aAnswer = aConn.read();
		if (!aAnswer.matches("^220.*"))
		{
			if (pTLSRequired)
			{
				aConn.close();
				throw new SMTPProtocolError(String.format("SMTP Server at %s:%d reports error on STARTTLS command: %s", pHost, pPort, aAnswer));
			}
			return aConn;
		}
		
		SSLSocket aSSL = null;
		makeTLSContext();
		
		synchronized (stTLSContext)
		{
			// Wraps the open TCP socket; pHost feeds the hostname check, and autoClose true makes
			// closing the TLS socket close the TCP one too.
			aSSL = (SSLSocket) stTLSContext.getSocketFactory().createSocket(
					aConn.mSocket,
					pHost,
					aConn.mSocket.getPort(), true);
		}
		if (aSSL == null)
		{
			aConn.close();
			throw new SMTPProtocolError("Could not open SSL(TLS) socket over TCP Socket");
		}
		
		enableHostnameCheck(aSSL);
		aSSL.addHandshakeCompletedListener(aConn);
		aSSL.startHandshake();
		
		// Waits up to 10 seconds for handshakeCompleted before swapping streams.
		synchronized (aConn.mTLSWaiter)
		{
			try
			{
				aConn.mTLSWaiter.wait(10000); // Дадим на хандшейк 10 секунд
			}
			catch (InterruptedException ex)
			{
				aConn.close();
				throw new SMTPProtocolError("TLS Handshake not completed is 10 seconds");
			}
		}
		// All later traffic uses the TLS streams, and EHLO is sent again since capabilities must
		// be re-read over TLS.
		aConn.mSocket = aSSL;
		aConn.mIn = aSSL.getInputStream();
		aConn.mOut = aSSL.getOutputStream();
		aConn.handShake();
		return aConn;
	}
	
	public static SMTPClient connectSSL(String pHost, int pPort) throws IOException
	{
		return connectSSL(pHost, pPort, null);
	}
	
	public static SMTPClient connectSSL(String pHost, int pPort, SMTPTracer pTracer) throws IOException
	{
		SMTPClient aConn = new SMTPClient();
		aConn.setTracer(pTracer);
		SSLSocketFactory aFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		SSLSocket aSSLSocket = (SSLSocket) aFactory.createSocket(pHost, pPort);
		// Set before any I/O, since the handshake starts on the first read.
		enableHostnameCheck(aSSLSocket);
		aConn.mSocket = aSSLSocket;
		aConn.mSocket.setSoTimeout(15000);
		aConn.mSocket.setTrafficClass(2); // IPTOS_LOWCOST
		
		aConn.mIn = aConn.mSocket.getInputStream();
		aConn.mOut = aConn.mSocket.getOutputStream();
		if (! aConn.read().matches("^220.*"))
		{
			aConn.close();
			throw new SMTPProtocolError(String.format("Non-SMTP Server found at %s:%d", pHost, pPort));
		}
		aConn.handShake();
		return aConn;
	}
	
	/**
	 * Adds CRLF, encodes with MimePart.stASCII and flushes so the server gets the command at once.
	 */
	public final void say(String pCmd) throws IOException
	{
		mOut.write( (pCmd + "\r\n").getBytes(MimePart.stASCII));
		mOut.flush();
		mTracer.traceSend(pCmd);
	}
	
	// sends a command carrying credentials, tracing only a masked form
	private void saySecret(String pCmd, String pTraceText) throws IOException
	{
		mOut.write( (pCmd + "\r\n").getBytes(MimePart.stASCII));
		mOut.flush();
		mTracer.traceSend(pTraceText);
	}
	
	/**
	 * Returns one reply line: CR is dropped and LF ends it, so 250 OK plus CR LF gives 250 OK. At
	 * end of stream it returns what it has, possibly empty, untraced; each byte becomes one char.
	 */
	public final String read() throws IOException
	{
		int c;
		StringBuilder sb = new StringBuilder();
		while (!false)
		{
			c = mIn.read();
			if (c < 0)
			{
				break;
			}
			else if (c == '\r')
			{
				continue;
			}
			else if (c == '\n')
			{
				String aLine = sb.toString();
				mTracer.traceReceive(aLine);
				return aLine;
			}
			sb.append((char) c);
		}
		return sb.toString();
	}
	
	/**
	 * Reads EHLO reply lines until a 250 followed by a space or nothing, the last line of a
	 * multi-line reply; 250- lines continue it. Capabilities match by substring, so 250-AUTH LOGIN
	 * PLAIN sets both auth flags.
	 */
	private void handShake() throws SMTPProtocolError, IOException
	{
		// Cleared first so a repeat after STARTTLS keeps only what the server offers over TLS.
		isSTARTTLS = false;
		isAuthPlain = false;
		isAuthLogin = false;
		
		say(String.format("EHLO %s", InetAddress.getLocalHost().getHostName()));
		do
		{
			String aAnswer = read();
			if (!aAnswer.matches("^2\\d\\d([ -].*)?$"))
			{
				throw new SMTPProtocolError("Unexpected answer from server");
			}
			if (!aAnswer.startsWith("2"))
			{
				throw new SMTPProtocolError("Hasndshake failed: " + aAnswer);
			}
			if (aAnswer.contains("AUTH") && aAnswer.contains("LOGIN"))
			{
				isAuthLogin = true;
			}
			if (aAnswer.contains("AUTH") && aAnswer.contains("PLAIN"))
			{
				isAuthPlain = true;
			}
			if (aAnswer.contains("STARTTLS"))
			{
				isSTARTTLS = true;
			}
			if (aAnswer.matches("^250( .*)?$"))
			{
				break;
			}
		}
		while (!false);
	}
	
	/**
	 * Private: instances come only from the factories, which fill in socket and streams.
	 */
	private SMTPClient()
	{
		mSocket = null;
		mIn     = null;
		mOut    = null;
		mTLSWaiter = new Object();
	}
	
	@Override
	public void close() throws IOException
	{
		// Only a connected socket is closed; mSocket becomes null, so a second close does nothing.
		if ((mSocket != null) && mSocket.isConnected())
		{
			// QUIT failures are ignored so the streams and socket still close.
			try
			{
				say("QUIT");
				read();
			}
			catch (IOException ignored)
			{
			}
			mOut.close();
			mIn.close();
			mSocket.close();
			mSocket = null;
		}
	}
	
	/**
	 * RSET clears any transaction left on the server, so sendMessage starts each message clean.
	 */
	public void reset() throws IOException
	{
		say("RSET");
		String aAnswer = read();
		if (!aAnswer.matches("^250.*"))
		{
			throw new SMTPProtocolError("SMTP RSET failed with message: " + aAnswer);
		}
	}
	
	public void sendMessage(MimeMessage pMsg) throws IOException, SMTPIncorrectData, MimeIncorrectData, InterruptedException
	{
		reset();
		if (pMsg.getSender() == null)
		{
			throw new MimeIncorrectData("Could not send a message without specified sender address");
		}
		if (pMsg.getRecipients().isEmpty())
		{
			throw new MimeIncorrectData("Could not send a message without recipients");
		}
		
		// Restarts the keep-alive interval, so the recipient loop's first runKeepAlive fires only
		// after a full timeout.
		lastKeepAlive = System.currentTimeMillis();
		say(String.format("MAIL FROM: <%s>", pMsg.getSender().getAddress()));
		String aAnswer = read();
		if (!aAnswer.startsWith("2"))
		{
			throw new SMTPIncorrectData(String.format("Sender address <%s> rejected by SMTP Server", pMsg.getSender().getAddress()));
		}
		for (MimeAddress rcpt: pMsg.getAllRecipients())
		{
			runKeepAlive();
			say(String.format("RCPT TO: <%s>", rcpt.getAddress()));
			aAnswer = read();
			if (!aAnswer.startsWith("2"))
			{
				throw new SMTPIncorrectData(String.format("Recipient address <%s> rejected by SMTP Server with reason: %s",
						rcpt.getAddress(),
						aAnswer));
			}
		}
		Thread.sleep(500);

		say("DATA");
		aAnswer = read();
		// Any 3xx reply, 354 in SMTP, permits the body.
		if (!aAnswer.startsWith("3"))
		{
			throw new SMTPProtocolError("SMTP Server does not accept message body with reason: " + aAnswer);
		}
		runKeepAlive();
		pMsg.writeTo(new StreamMimeWriter(mOut, this));
		// A lone dot line ends DATA; MimeTextBody sends bodies with such lines in base64 so they
		// can't end it early.
		say(".");
		runKeepAlive();
		aAnswer = read();
		if (!aAnswer.matches("^250.*"))
		{
			throw new SMTPProtocolError("SMTP Server rejects message body with reason: " + aAnswer);
		}
	}
	
	/**
	 * Prefers AUTH LOGIN when both are advertised. Returns true only on a 235 reply and false on
	 * other final replies; it throws when an earlier step gets an unexpected reply.
	 */
	public boolean login(String pLogin, String pPassword) throws SMTPProtocolError, IOException
	{
		if (!isAuthPlain && !isAuthLogin)
		{
			throw new SMTPProtocolError("No supported login method found");
		}
		if (isAuthLogin)
		{
			say("AUTH LOGIN");
			String aAnswer = read();
			if (!aAnswer.matches("^334.*"))
			{
				throw new SMTPProtocolError("Unexpected answer on AUTH LOGIN: " + aAnswer);
			}
			say(DatatypeConverter.printBase64Binary(pLogin.getBytes(MimePart.stASCII)));
			aAnswer = read();
			if (!aAnswer.matches("^334.*"))
			{
				throw new SMTPProtocolError("Login rejected on AUTH LOGIN");
			}
			saySecret(DatatypeConverter.printBase64Binary(pPassword.getBytes(MimePart.stASCII)), "***");
			aAnswer = read();
			return aAnswer.matches("^235.*");
		}
		else if (isAuthPlain)
		{
			// PLAIN sends NUL, login, NUL, password in base64: login u with password p is bytes 00
			// 75 00 70, encoded AHUAcA==.
			String aCmd = String.format("AUTH PLAIN %s", DatatypeConverter.printBase64Binary(
					String.format("\0%s\0%s", pLogin, pPassword).getBytes(MimePart.stASCII)));
			saySecret(aCmd, "AUTH PLAIN ***");
			String aAnswer = read();
			return aAnswer.matches("^235.*");
		}
		return false;
	}
	
	@Override
	public void handshakeCompleted(HandshakeCompletedEvent hce)
	{
		synchronized (mTLSWaiter)
		{
			mTLSWaiter.notifyAll();
		}
	}
	
	public SMTPClient setTracer(SMTPTracer pTracer)
	{
		if (pTracer == null)
		{
			mTracer = SMTPTracerNull.getInstance();
		}
		else
		{
			mTracer = pTracer;
		}
		return this;
	}
}
