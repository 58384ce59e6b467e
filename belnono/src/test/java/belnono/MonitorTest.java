/*
 * Exercises the monitor of a running replicator: its HTML page and stylesheet, the /cmd command
 * endpoint, JSON statistics and host access control. The first test toggles debug and tech modes
 * and suspends and resumes incoming changes while watching the target table. It then starts a
 * second run that gets the tech-mode flag back from the flags file, and ends that run with a stop
 * command. The second test limits hosts through user and admin lists and checks the console port
 * and a path-traversal request. The third test serves the monitor over HTTPS from a freshly
 * generated keystore.
 */
package belnono;

import static belnono.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class MonitorTest {

    /**
     * Fetches the running configuration as JSON through the config command; calls that build a
     * starting configuration must therefore be written as TestEnv.config.
     */
    private static JsonObject config(Run run) throws Exception {
        return JsonParser.parseString(run.cmd("config=y")).getAsJsonObject();
    }

    @Test
    void pageStatAndCommands() throws Exception {
        table("m_main", "id int primary key, v text", "m_main");
        JsonObject cfg = TestEnv.config("m_main");
        // The flags file lets slot modes survive a restart; deleting it first keeps state from an
        // earlier test run out of this one.
        cfg.addProperty("flags_file", RUNS.resolve("m_main.flags").toString());
        Files.deleteIfExists(RUNS.resolve("m_main.flags"));
        try (Connection src = src(); Connection tdb = tdb()) {
            try (Run run = new Run("m_main", cfg)) {
                // Responses from get are compared by their leading status code, as with 200 here
                // and 403 further down.
                assertTrue(get(run.monitor + "/").startsWith("200 <!DOCTYPE html>"));
                assertTrue(get(run.monitor + "/").contains("/cmd?config"));
                assertTrue(get(run.monitor + "/monitor.css").contains("table.slots"));
                assertEquals("m_main", run.slot(0).get("slotName").getAsString());
                // The current WAL LSN must appear in PostgreSQL's form of two upper-case hex parts
                // joined by a slash, such as 0/16B3748.
                assertTrue(run.stat().get("current_wal_lsn").getAsString().matches("[0-9A-F]+/[0-9A-F]+"));
                assertEquals(1, config(run).get("demo").getAsInt());

                assertTrue(config(run).get("cur_debug_mode").getAsBoolean());
                assertEquals("OK", run.cmd("debug_mode=n"));
                assertFalse(config(run).get("cur_debug_mode").getAsBoolean());

                // Tech mode shows up as a trailing '*' in the slot's flags string, which the await
                // polls for.
                assertEquals("OK", run.cmd("slot_tech_mode=y&slot=0"));
                await("tech mode flag", () -> run.slot(0).get("flags").getAsString().endsWith("*"));

                assertEquals("OK", run.cmd("stop_incoming=y"));
                await("Suspend", () -> run.slot(0).get("status").getAsString().equals("Suspend"));
                exec(src, "insert into m_main values (1, 'a')");
                // A fixed three-second wait gives a row that slipped past the suspension time to
                // appear.
                Thread.sleep(3000);
                assertEquals("0", one(tdb, "select count(*) from m_main"), "nothing arrives while suspended");
                assertEquals("OK", run.cmd("resume_incoming=y"));
                await("row after resume", () -> one(tdb, "select count(*) from m_main").equals("1"));
                await("Active after resume", () -> run.slot(0).get("status").getAsString().equals("Active"));
            }
            // This run sits outside try-with-resources because the stop_programm command below is
            // what ends its process; waitFor checks that the process exits within 30 seconds.
            Run run = new Run("m_main", cfg);
            assertTrue(run.slot(0).get("flags").getAsString().endsWith("*"), "tech mode kept through flags_file");
            assertEquals("OK", run.cmd("stop_programm=y"));
            assertTrue(run.process.waitFor(30, TimeUnit.SECONDS), "stop_programm ends the program");
        }
    }

    @Test
    void hostListsAndPaths() throws Exception {
        table("m_hosts", "id int primary key", "m_hosts");
        JsonObject cfg = TestEnv.config("m_hosts");
        cfg.addProperty("host_list_enable", true);
        JsonArray users = new JsonArray();
        users.add("127.0.0.1");
        cfg.add("user_host_list", users);
        // The console gets its own free port; a non-admin host must receive the line Access
        // Forbidden there.
        int console = freePort();
        cfg.addProperty("console_host", "127.0.0.1");
        cfg.addProperty("console_port", console);
        try (Run run = new Run("m_hosts", cfg)) {
            assertFalse(config(run).get("admin_mode").getAsBoolean(), "a user-list host is no admin");
            assertTrue(run.cmd("slot_err=0").contains("m_hosts"), "a user-list host may look");
            assertTrue(get(run.monitor + "/cmd?stop_programm=y").startsWith("403 "), "but not command");
            try (Socket s = new Socket("127.0.0.1", console)) {
                assertEquals("Access Forbidden", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine(),
                        "the console is for admin hosts");
            }
            // After the console refuses the connection, the process must still be alive, so a
            // refusal does not stop the program.
            Thread.sleep(1000);
            assertTrue(run.process.isAlive());
            try (Socket s = new Socket("127.0.0.1", cfg.get("monitor_port").getAsInt())) {
                OutputStream out = s.getOutputStream();
                // A raw request is written to the socket so the ../ segments reach the server
                // unchanged; a 404 status shows that nothing outside the monitor's files is
                // served.
                out.write("GET /../../etc/passwd HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String status = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                assertTrue(status.contains(" 404"), status);
            }
        }

        JsonArray admins = new JsonArray();
        admins.add("some-other-host");
        cfg.add("admin_host_list", admins);
        cfg.remove("user_host_list");
        // Each run gets its own monitor port.
        cfg.addProperty("monitor_port", freePort());
        try (Run run = new Run("m_hosts", cfg)) {
            assertTrue(get(run.monitor + "/stat").startsWith("403 "), "an unlisted host is refused");
        }
    }

    @Test
    void httpsWithKeystore() throws Exception {
        table("m_https", "id int primary key", "m_https");
        String jks = RUNS.resolve("m_https.jks").toString();
        Files.createDirectories(RUNS);
        Files.deleteIfExists(RUNS.resolve("m_https.jks"));
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "monitor",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "JKS", "-keystore", jks, "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The same keystore serves as the test client's trust store, so the self-signed
        // certificate is accepted.
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks)) {
            ks.load(in, "secret1".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        // The shared ssl context in TestEnv is used by the test client; the finally block resets
        // it to null so later tests do not inherit it.
        ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);

        JsonObject cfg = TestEnv.config("m_https");
        cfg.addProperty("monitor_https_enable", true);
        cfg.addProperty("monitor_jks_file", jks);
        cfg.addProperty("monitor_jks_passwd", "secret1");
        cfg.addProperty("monitor_cert_passwd", "secret1");
        try (Run run = new Run("m_https", cfg)) {
            assertTrue(run.monitor.startsWith("https:"));
            assertEquals("Active", run.slot(0).get("status").getAsString());
        } finally {
            ssl = null;
        }
    }
}
