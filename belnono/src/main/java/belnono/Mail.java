/*
 * sends plain-text email over SMTP with settings from Main.config, and as a thread mails each text
 * taken from msgQueue to the configured sender, recipients and subject. send builds a
 * multipart/mixed message with one text/plain part, connects by SSL or TLS, logs in, sends and
 * then closes the connection whether or not sending worked. run polls the queue each second so it
 * stops soon after Main.runningState turns false.
 */
package belnono;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.vellabex.utils.lightsmtp.MimeAddress;
import ru.vellabex.utils.lightsmtp.MimeMessage;
import ru.vellabex.utils.lightsmtp.MimeMultipart;
import ru.vellabex.utils.lightsmtp.MimeTextBody;
import ru.vellabex.utils.lightsmtp.SMTPClient;

public class Mail extends Thread {

    public class MailMessage {

        String from;
        String to;
        String subject;
        String text;
    };

    public BlockingQueue<String> msgQueue = new LinkedBlockingQueue<String>();

    public void send(MailMessage mm) throws Exception {
        send(mm.from, mm.to, null, null, mm.subject, mm.text);
    }

    /**
     * sender and recipients are required and an empty or null value throws; recipient, copy and
     * blind copy lists are comma-separated, so a two-item list adds two addresses, while the empty
     * copy lists that run passes add none.
     */
    public void send(String pSender, String pRecipients, String pCopyTo, String pBlindCopyTo, String pSubject,
            String pContent) throws Exception {
        String aTmp;
        MimeMessage aMessage = new MimeMessage();
        aTmp = pSender;
        if ((aTmp != null) && (!aTmp.isEmpty())) {
            aMessage.setSender(new MimeAddress(aTmp));
        } else {
            throw new RuntimeException("Sender address required");
        }
        aTmp = pRecipients;
        if ((aTmp != null) && (!aTmp.isEmpty())) {
            for (String aRcpt : aTmp.split(",")) {
                aMessage.addRecipient(new MimeAddress(aRcpt));
            }
        } else {
            throw new RuntimeException("Recipient address required");
        }
        aTmp = pCopyTo;
        if ((aTmp != null) && (!aTmp.isEmpty())) {
            for (String aRcpt : aTmp.split(",")) {
                aMessage.addRecipient(MimeMessage.RecipientType.CC, new MimeAddress(aRcpt));
            }
        }
        aTmp = pBlindCopyTo;
        if ((aTmp != null) && (!aTmp.isEmpty())) {
            for (String aRcpt : aTmp.split(",")) {
                aMessage.addRecipient(MimeMessage.RecipientType.BCC, new MimeAddress(aRcpt));
            }
        }
        aTmp = pSubject;
        if ((aTmp != null) && (!aTmp.isEmpty())) {
            aMessage.setHeader("Subject", aTmp);
        }
        MimeMultipart aContent = new MimeMultipart("multipart/mixed");
        MimeTextBody aMessageText = new MimeTextBody();
        aMessageText.setMimeType("text/plain");
        aMessageText.append(pContent);
        aContent.add(aMessageText);
        aMessage.setBody(aContent);
        SMTPClient aSMTP = null;
        // mail_ssl takes precedence; otherwise connectTLS is used with mail_tls as its flag.
        if (Main.config.mail_ssl) {
            aSMTP = SMTPClient.connectSSL(Main.config.mail_host, Main.config.mail_port);
        } else {
            if (Main.config.mail_tls) {
                aSMTP = SMTPClient.connectTLS(Main.config.mail_host, Main.config.mail_port, true);
            } else {
                aSMTP = SMTPClient.connectTLS(Main.config.mail_host, Main.config.mail_port, false);
            }
        }
        try {
            // a failed login throws before sending, and finally closes the connection in either
            // case.
            if (!aSMTP.login(Main.config.mail_username, Main.config.mail_password)) {
                throw new RuntimeException("SMTP Auth failed");
            }
            aSMTP.sendMessage(aMessage);
        } finally {
            aSMTP.close();
        }
    }

    @Override
    public void run() {
        Logger.DEBUG("Mail: start");
        while (Main.runningState) {
            try {
                String msg = null;
                try {
                    // an interrupt only leaves msg null, and the loop checks runningState again.
                    msg = msgQueue.poll(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                if (msg != null) {
                    send(Main.config.mail_sender, Main.config.mail_recipients, "", "", Main.config.mail_subject, msg);
                }
            } catch (Exception e1) {
                System.out.println(e1.getMessage());
                System.out.println(e1.getStackTrace());
                e1.printStackTrace(System.out);
            }
        }
        Logger.DEBUG("Mail: stop");
    }
}
