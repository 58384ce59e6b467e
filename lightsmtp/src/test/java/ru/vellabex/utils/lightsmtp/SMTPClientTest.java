package ru.vellabex.utils.lightsmtp;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The library against GreenMail: plain SMTP with AUTH LOGIN, and SMTP over SSL. */
class SMTPClientTest {
    private static final String HOST = "127.0.0.1";

    static {
        // GreenMail's SMTPS serves this key, and the JVM trusts it
        File store = new File("target/smtp-test.p12");
        // keytool refuses an alias that already exists, so a store left from an earlier run is
        // deleted first.
        store.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "smtp",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit1", "-keypass", "changeit1")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Static initialisers run in text order, so this block runs before the greenMail field is
        // set. That way GreenMail and the JVM's default SSL context both see these properties.
        System.setProperty("greenmail.tls.keystore.file", store.getAbsolutePath());
        System.setProperty("greenmail.tls.keystore.password", "changeit1");
        System.setProperty("greenmail.tls.key.password", "changeit1");
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit1");
    }

    /**
     * Dynamic ports avoid clashes between runs. The user logs in as "alert" with the password
     * "secret".
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup[] {ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.SMTPS.dynamicPort()})
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("alert@example.com", "alert", "secret"));

    private static MimeMessage message(String subject) throws Exception {
        MimeMessage msg = new MimeMessage();
        msg.setSender(new MimeAddress("alert@example.com", "Отдел репликации"));
        msg.addRecipient(new MimeAddress("ops@example.com", "Ops"));
        msg.addRecipient(MimeMessage.RecipientType.CC, new MimeAddress("dba@example.com"));
        msg.addRecipient(MimeMessage.RecipientType.BCC, new MimeAddress("audit@example.com"));
        msg.setHeader("Subject", subject);
        return msg;
    }

    @Test
    void buildsAndSendsAMimeMessage() throws Exception {
        List<String> trace = new ArrayList<>();
        Logger logger = Logger.getLogger("smtp-test");
        // Log lines are kept in trace instead of being printed. The prefixes "> " and "< " mark
        // sent and received lines.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                trace.add(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });

        MimeMessage msg = message("Report");
        String longLine = "x".repeat(100);
        byte[] data = {0, 1, 2, (byte) 0xff, 10, 13};
        MimeMultipart body = new MimeMultipart("multipart/mixed");
        body.add(new MimeTextBody().append("Plain text"));
        body.add(new MimeTextBody().append("Привет, мир"));
        body.add(new MimeTextBody().append("日本語 ✓"));
        body.add(new MimeTextBody().append(longLine));
        body.add(new MimeAttachment("application/octet-stream", "data.bin", data));
        msg.setBody(body);

        // The plain GreenMail port offers no STARTTLS, as refusals asserts, so with pTLSRequired
        // false this session stays unencrypted.
        try (SMTPClient smtp = SMTPClient.connectTLS(HOST, greenMail.getSmtp().getPort(), false,
                new SMTPLoggerTrace(logger, Level.INFO).setPrefixes("> ", "< "))) {
            assertTrue(smtp.login("alert", "secret"));
            smtp.sendMessage(msg);
        }

        // GreenMail stores one copy per recipient, BCC included, even though no Bcc header is
        // written.
        assertEquals(3, greenMail.getReceivedMessages().length, "To, CC and BCC each get the message");
        jakarta.mail.internet.MimeMessage got = greenMail.getReceivedMessages()[0];
        assertEquals("Report", got.getSubject());
        assertEquals("Отдел репликации", ((InternetAddress) got.getFrom()[0]).getPersonal());
        assertEquals("Ops <ops@example.com>", got.getHeader("To", ","));
        assertEquals("dba@example.com", got.getHeader("CC", ","));
        assertNull(got.getHeader("Bcc"));

        Multipart parts = (Multipart) got.getContent();
        assertEquals(5, parts.getCount());
        // Each row holds the text, the expected transfer encoding and a fragment of the content
        // type. Cyrillic fits KOI8-R, the Japanese text and the check mark need UTF-8, and the
        // 100-character line is expected as base64.
        String[][] texts = {{"Plain text", "7bit", "text/plain"}, {"Привет, мир", "8bit", "KOI8-R"}, {"日本語 ✓", "8bit", "UTF-8"},
                {longLine, "base64", "text/plain"}};
        for (int i = 0; i < texts.length; i++) {
            Part part = parts.getBodyPart(i);
            // trim drops the line ending the body carries.
            assertEquals(texts[i][0], ((String) part.getContent()).trim());
            assertEquals(texts[i][1], part.getHeader("Content-Transfer-Encoding")[0]);
            assertTrue(part.getContentType().contains(texts[i][2]), part.getContentType());
        }
        Part attachment = parts.getBodyPart(4);
        assertEquals("data.bin", attachment.getFileName());
        assertArrayEquals(data, attachment.getInputStream().readAllBytes());

        assertTrue(trace.stream().anyMatch(l -> l.startsWith("> EHLO ")), trace.toString());
        // The password line is traced only as "***".
        assertTrue(trace.contains("> AUTH LOGIN") && trace.contains("> ***"), trace.toString());
        assertFalse(trace.toString().contains("c2VjcmV0"), "the password is not traced");
    }

    @Test
    void headersReadBackAsWritten() throws Exception {
        // Long enough to be folded at spaces over several lines.
        String subject = "Weekly replication report for the slots of the instance INSTANCE1 on the host db-primary-01";
        // KOI8-R cannot encode the Japanese text, so this value takes the UTF-8 encoded-word path
        // and spans several encoded words.
        String utf8 = "Отчёт 日本語 ✓ and ascii words € between them, long enough for several encoded words";
        // A file name longer than 76 characters with no spaces in it.
        String file = "replication-report-of-the-instance-INSTANCE1-for-the-week-ending-on-the-sunday.txt";
        MimeMessage msg = message(subject);
        // The comma and the quotes must survive quoting, so that From still parses as a single
        // address.
        msg.setSender(new MimeAddress("alert@example.com", "Smith, John \"ops\""));
        msg.setHeader("X-Note", utf8);
        MimeMultipart body = new MimeMultipart("multipart/mixed");
        body.add(new MimeTextBody().append("see the file"));
        body.add(new MimeAttachment("text/plain", file, "rows: 42\n".getBytes(StandardCharsets.US_ASCII)));
        msg.setBody(body);
        try (SMTPClient smtp = SMTPClient.connect(HOST, greenMail.getSmtp().getPort())) {
            smtp.sendMessage(msg);
        }
        // Waits for the three copies, one each for To, CC and BCC.
        assertTrue(greenMail.waitForIncomingEmail(5000, 3));
        jakarta.mail.internet.MimeMessage got = greenMail.getReceivedMessages()[0];
        assertEquals(subject, got.getSubject());
        assertEquals(utf8, jakarta.mail.internet.MimeUtility.decodeText(jakarta.mail.internet.MimeUtility.unfold(got.getHeader("X-Note", null))));
        assertEquals(1, got.getFrom().length);
        assertEquals("Smith, John \"ops\"", ((InternetAddress) got.getFrom()[0]).getPersonal());
        assertEquals(file, ((Multipart) got.getContent()).getBodyPart(1).getFileName());
    }

    @Test
    void sendsOverSsl() throws Exception {
        MimeMessage msg = message("Over SSL");
        msg.setBody(new MimeTextBody().append("secure"));
        try (SMTPClient smtp = SMTPClient.connectSSL(HOST, greenMail.getSmtps().getPort())) {
            assertTrue(smtp.login("alert", "secret"));
            smtp.sendMessage(msg);
        }
        assertTrue(greenMail.waitForIncomingEmail(5000, 3));
        assertEquals("secure", GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).trim());
    }

    @Test
    void refusals() throws Exception {
        int port = greenMail.getSmtp().getPort();
        try (SMTPClient smtp = SMTPClient.connect(HOST, port)) {
            // A wrong password gives false rather than an exception.
            assertFalse(smtp.login("alert", "wrong"));
        }
        try (SMTPClient smtp = SMTPClient.connect(HOST, port)) {
            MimeMessage noSender = new MimeMessage();
            noSender.addRecipient(new MimeAddress("ops@example.com"));
            assertThrows(MimeIncorrectData.class, () -> smtp.sendMessage(noSender));
        }
        SMTPProtocolError tls = assertThrows(SMTPProtocolError.class, () -> SMTPClient.connectTLS(HOST, port, true));
        assertTrue(tls.getMessage().contains("does not support STARTTLS"), tls.getMessage());
        assertThrows(MimeIncorrectData.class, () -> new MimeAddress("not an address"));

        try (ServerSocket http = new ServerSocket(0)) {
            // A fake server that greets with an HTTP status line instead of 220.
            Thread server = new Thread(() -> {
                try (Socket s = http.accept(); OutputStream out = s.getOutputStream()) {
                    out.write("HTTP/1.1 400 Bad Request\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    // Reading one byte keeps the socket open until the client's QUIT arrives on
                    // close.
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            });
            server.start();
            SMTPProtocolError e = assertThrows(SMTPProtocolError.class, () -> SMTPClient.connect(HOST, http.getLocalPort()));
            assertTrue(e.getMessage().startsWith("Non-SMTP Server found"), e.getMessage());
            // The join is bounded, so a stuck server thread cannot hang the test.
            server.join(5000);
        }
    }
}
