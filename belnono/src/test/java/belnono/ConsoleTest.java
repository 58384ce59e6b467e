/*
 * Drives the text console of a program started by Run over a TCP socket. It covers slot selection
 * and its errors, the monitor after two replicated inserts, and debug switching confirmed through
 * the command interface. It also covers three ways a session ends: exit, a reset connection and
 * stop.
 */
package belnono;

import static belnono.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ConsoleTest {

    /**
     * Returns the first line containing the text and fails with everything read if the server
     * closes first. The 20-second socket timeout bounds the wait in the first session.
     */
    private static String readUntil(BufferedReader in, String text) throws Exception {
        StringBuilder seen = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            seen.append(line).append('\n');
            if (line.contains(text)) return line;
        }
        throw new AssertionError("no '" + text + "' in: " + seen);
    }

    @Test
    void consoleSession() throws Exception {
        table("c_main", "id int primary key", "c_main");
        JsonObject cfg = TestEnv.config("c_main");
        int port = freePort();
        cfg.addProperty("console_host", "127.0.0.1");
        cfg.addProperty("console_port", port);
        try (Connection src = src(); Run run = new Run("c_main", cfg)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                readUntil(in, "console");
                out.println("trace on");
                readUntil(in, "error: slot not selected");
                out.println("mon");
                readUntil(in, "error: slot not selected");
                // A missing, a non-numeric and an out-of-range slot number all give the same
                // error.
                for (String wrong : new String[] {"slot", "slot x", "slot 9"}) {
                    out.println(wrong);
                    readUntil(in, "error: no slot");
                }
                out.println("slots");
                readUntil(in, "1 c_main");
                // Extra spaces between the command and the number are accepted.
                out.println("slot   1");
                readUntil(in, "current slot c_main");
                out.println("trace");
                readUntil(in, "error command");

                // Two separate inserts make two source transactions, so the monitor shows two
                // commits.
                exec(src, "insert into c_main values (1)", "insert into c_main values (2)");
                out.println("mon");
                readUntil(in, "Commit Count       2");

                out.println("debugoff");
                // The switch is confirmed through cur_debug_mode from run.cmd rather than through
                // the console's own reply.
                await("debug off", () -> !JsonParser.parseString(run.cmd("config=y")).getAsJsonObject().get("cur_debug_mode").getAsBoolean());
                out.println("debugon");
                await("debug on", () -> JsonParser.parseString(run.cmd("config=y")).getAsJsonObject().get("cur_debug_mode").getAsBoolean());
                out.println("exit");
                readUntil(in, "do exiting...");
                assertNull(in.readLine(), "exit closes the session");
            }
            // a client whose connection is reset ends its own session, not the program
            try (Socket s = new Socket("127.0.0.1", port)) {
                readUntil(new BufferedReader(new InputStreamReader(s.getInputStream())), "console");
                // Linger 0 makes close send a reset instead of a normal end, right after the
                // banner.
                s.setSoLinger(true, 0);
            }
            // The pause gives the console time to see the reset before the process is checked.
            Thread.sleep(2000);
            assertTrue(run.process.isAlive(), "the program goes on");
            try (Socket s = new Socket("127.0.0.1", port)) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                readUntil(in, "console");
                out.println("slot 1");
                out.println("trace on");
                readUntil(in, "trace enabled");
                out.println("trace off");
                readUntil(in, "trace disabled");
                // Unlike exit, stop ends the whole program, which must be gone within 30 seconds.
                out.println("stop");
                readUntil(in, "do exiting...");
            }
            assertTrue(run.process.waitFor(30, TimeUnit.SECONDS), "stop ends the program");
        }
    }
}
