package belnono;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.TelegramStandIn;

/** AlertManager in this JVM, as Main creates it, against GreenMail and the Telegram stand-in. */
class AlertsTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("alert@example.com", "alert", "secret"));

    private TelegramStandIn telegram;
    private AlertManager alerts;

    private void start(String extra) throws Exception {
        telegram = new TelegramStandIn(0, "1001", "1002");
        // extra is appended after the last key, so a repeated key overrides the earlier value; the
        // second test relies on this to make the SMTP login fail.
        TestEnv.unitConfig("\"alerts_enable\": true,"
                + " \"mail_host\": \"127.0.0.1\", \"mail_port\": " + greenMail.getSmtp().getPort() + ", \"mail_tls\": false,"
                + " \"mail_ssl\": false, \"mail_username\": \"alert\", \"mail_password\": \"secret\","
                + " \"mail_sender\": \"alert@example.com\", \"mail_subject\": \"Slot error\","
                + " \"mail_recipients\": \"ops@example.com,dba@example.com\", \"tlg_bot_token\": \"123:abc\","
                + " \"tlg_api_url\": \"http://127.0.0.1:" + telegram.getPort() + "\", \"tlg_recipients\": \"1001, 1002\"" + extra);
        alerts = new AlertManager();
    }

    @AfterEach
    void stop() throws Exception {
        // shutdown runs with the global runningState false, and the flag is set back because later
        // tests read the same static field.
        Main.runningState = false;
        alerts.shutdown();
        Main.runningState = true;
        telegram.stop();
    }

    @Test
    void alertReachesMailAndEachChat() throws Exception {
        start("");
        alerts.add("slot s1: duplicate key\nat LSN 0/16");
        // Delivery happens asynchronously, so the test polls until two messages, one per
        // recipient, have arrived.
        TestEnv.await("mail to both recipients", () -> greenMail.getReceivedMessages().length == 2);
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("Slot error", mail.getSubject());
        assertEquals("alert@example.com", mail.getFrom()[0].toString());
        StringBuilder to = new StringBuilder();
        for (Address a : mail.getAllRecipients()) to.append(a).append(' ');
        assertEquals("ops@example.com dba@example.com ", to.toString());
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body.contains("slot s1: duplicate key") && body.contains("at LSN 0/16"), body);

        TestEnv.await("both chats", () -> telegram.received.size() == 2);
        assertEquals("1001: slot s1: duplicate key\nat LSN 0/16", telegram.received.get(0));
        assertEquals("1002: slot s1: duplicate key\nat LSN 0/16", telegram.received.get(1));
    }

    @Test
    void refusedDeliveriesReportTheirReason() throws Exception {
        start(", \"mail_password\": \"wrong\"");
        Exception mail = assertThrows(RuntimeException.class,
                () -> alerts.mail.send("alert@example.com", "ops@example.com", null, null, "s", "text"));
        assertEquals("SMTP Auth failed", mail.getMessage());

        Exception tlg = assertThrows(Exception.class, () -> alerts.tlg.send(999, "text"));
        assertTrue(tlg.getMessage().startsWith("Telegram: error: "), tlg.getMessage());
        assertTrue(tlg.getMessage().contains("chat not found"), tlg.getMessage());
    }
}
