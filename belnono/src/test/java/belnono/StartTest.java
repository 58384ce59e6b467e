/*
 * Starts the replicator as a child JVM with varied configurations and checks its start-up
 * refusals, slot lookup by template, output files and the trial limit. Refused starts go through
 * failedStart, which writes the configuration to a file and runs Main on the test class path. It
 * returns the combined output after asserting a non-zero exit. The other tests use Run and read
 * their results from the target database, the statistics JSON and files in the runs directory.
 */
package belnono;

import static belnono.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Start-up checks, the slot template, log and statistics files, and the trial limit. */
class StartTest {

    /** Output of a Main that must stop at start-up. */
    private static String failedStart(JsonObject cfg, String... args) throws Exception {
        Path dir = Files.createDirectories(RUNS.resolve("start"));
        Path cfgFile = dir.resolve("config.json");
        // A null configuration is written as an empty JSON object, so the file always exists, even
        // when the arguments never point at it.
        Files.writeString(cfgFile, cfg == null ? "{}" : cfg.toString());
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "belnono.Main"));
        // When the caller passes -c, its arguments are used as given; otherwise -c and the written
        // file are added, so failedStart(cfg) runs Main -c with start/config.json.
        cmd.addAll(Arrays.asList(args).contains("-c") ? Arrays.asList(args) : List.of("-c", cfgFile.toString()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to end of stream before waitFor, so the child cannot block on a full
        // pipe; redirectErrorStream merges stderr into the same text.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // A zero exit fails the test and shows the output as the message.
        assertNotEquals(0, p.exitValue(), out);
        return out;
    }

    @Test
    void wrongConfigOrArgumentsStopTheStart() throws Exception {
        // A lone -c has no path after it; in the next call -c x.json is complete, so -v is the
        // parameter reported as unexpected.
        assertTrue(failedStart(null, "-c").contains("Path to config expected after '-c' command line parameter"));
        assertTrue(failedStart(null, "-c", "x.json", "-v").contains("Unexpected command line parameter '-v'"));

        table("s_main", "id int primary key", "s_main");
        JsonObject cfg = config("s_main");
        cfg.remove("tdb_db_url");
        assertTrue(failedStart(cfg).contains("Parameter 'tdb_db_url' must be defined in your config file"));

        cfg = config("s_main");
        cfg.getAsJsonArray("slots").get(0).getAsJsonObject().addProperty("slot", "s_missing");
        assertTrue(failedStart(cfg).contains("Not exists slot 's_missing' in PG database."));

        cfg = config("s_main");
        cfg.getAsJsonArray("slots").get(0).getAsJsonObject().addProperty("publications", "s_nopub");
        assertTrue(failedStart(cfg).contains("Not exists publication 's_nopub' in PG database."));

        cfg = config("s_main");
        for (JsonElement t : cfg.getAsJsonArray("pg_types")) {
            // Renames the entry for oid 23 to int8, while the database names that oid int4, so the
            // start must refuse with both names in the message.
            if (t.getAsJsonObject().get("oid").getAsInt() == 23) t.getAsJsonObject().addProperty("name", "int8");
        }
        assertTrue(failedStart(cfg).contains("Type names do not match in Postgres and config: int4 / int8"));
    }

    @Test
    void slotsFoundByTemplate() throws Exception {
        table("s_tmpl_a", "id int primary key", "s_tmpl_a");
        try (Connection src = src(); Connection tdb = tdb()) {
            exec(src, "drop publication if exists s_tmpl_a", "create publication s_tmpl_a for table s_tmpl_a");
            JsonObject cfg = config("s_tmpl_a");
            cfg.remove("slots");
            // A LIKE pattern with escaped underscores, so each _ matches only itself and names
            // beginning with s_tmpl_ are found, here s_tmpl_a.
            cfg.addProperty("pg_slots_template", "s\\_tmpl\\_%");
            try (Run run = new Run("s_tmpl", cfg)) {
                assertEquals(1, run.stat().getAsJsonArray("slots").size());
                assertEquals("s_tmpl_a", run.slot(0).get("slotName").getAsString());
                exec(src, "insert into s_tmpl_a values (1)");
                await("row", () -> one(tdb, "select count(*) from s_tmpl_a").equals("1"));
            }
        }
    }

    @Test
    void logRotationStatisticsAndFoghlightFiles() throws Exception {
        table("s_files", "id int primary key", "s_files");
        Path dir = Files.createDirectories(RUNS.resolve("s_files"));
        // Deletes files from earlier runs so the rotation and existence checks start from nothing.
        for (String f : new String[] {"belnono.log", "belnono.log.0", "belnono.log.1", "belnono.log.2", "stat.json", "fogh.txt"}) {
            Files.deleteIfExists(dir.resolve(f));
        }
        JsonObject cfg = config("s_files");
        cfg.addProperty("log_file", dir.resolve("belnono.log").toString());
        // With log_file_mode 2, after two runs belnono.log holds the second run, belnono.log.1
        // holds the first, and no belnono.log.2 exists.
        cfg.addProperty("log_file_mode", 2);
        cfg.addProperty("stat_file", dir.resolve("stat.json").toString());
        cfg.addProperty("foghlight_file", dir.resolve("fogh.txt").toString());
        cfg.addProperty("foghlight_period", 1);
        try (Run run = new Run("s_files", cfg)) {
            // The second line of stat.json is expected to carry the slot statistics with the
            // slotName.
            await("statistics lines", () -> Files.readAllLines(dir.resolve("stat.json")).size() >= 2);
            assertTrue(Files.readAllLines(dir.resolve("stat.json")).get(1).contains("\"slotName\":\"s_files\""));
            await("foghlight file", () -> Files.exists(dir.resolve("fogh.txt")));
            assertTrue(Files.readString(dir.resolve("fogh.txt")).startsWith("TABLE RKOF_PG2ORA_REPLICATION\n"));
        }
        try (Run run = new Run("s_files", cfg)) {
            assertTrue(Files.readString(dir.resolve("belnono.log")).contains("Main start"));
        }
        assertTrue(Files.readString(dir.resolve("belnono.log.1")).contains("Main stop"), "the first run's log is kept");
        assertFalse(Files.exists(dir.resolve("belnono.log.2")));
    }

    @Test
    void trialKeepsThreeSlotsAndStopsApplyingAfter1000Commits() throws Exception {
        JsonArray slots = new JsonArray();
        // Builds four slots and publications, s_trial1 to s_trial4, of which the trial keeps only
        // three in the statistics.
        for (int i = 1; i <= 4; i++) {
            table("s_trial" + i, "id int primary key", "s_trial" + i);
            JsonObject s = new JsonObject();
            s.addProperty("slot", "s_trial" + i);
            s.addProperty("publications", "s_trial" + i + "_pub");
            slots.add(s);
        }
        JsonObject cfg = config("s_trial1");
        cfg.add("slots", slots);
        try (Connection src = src(); Connection tdb = tdb(); Run run = new Run("s_trial", cfg)) {
            assertEquals(3, run.stat().getAsJsonArray("slots").size());
            // A DO block that commits inside the loop makes 1005 separate transactions of one row
            // each.
            exec(src, "do $$ begin for i in 1..1005 loop insert into s_trial1 values (i); commit; end loop; end $$");
            await("1005 commits received", () -> run.slot(0).getAsJsonObject("counters").get("commitMsgCount").getAsInt() == 1005);
            // Waiting until both queues are empty ensures every received commit has been handled
            // before the rows are counted.
            await("queues empty", () -> run.slot(0).getAsJsonObject("counters").get("sqlQueueCount").getAsInt() == 0
                    && run.slot(0).getAsJsonObject("counters").get("msgQueueCount").getAsInt() == 0);
            int applied = Integer.parseInt(one(tdb, "select count(*) from s_trial1"));
            // At most 1000 rows may be applied; with one row per transaction, that is one row per
            // commit up to the limit.
            assertTrue(applied <= 1000, applied + " rows applied");
            exec(src, "insert into s_trial1 values (2000)");
            await("commit 1006 received", () -> run.slot(0).getAsJsonObject("counters").get("commitMsgCount").getAsInt() == 1006);
            // A fixed two-second wait would give row 2000 time to arrive if it were applied.
            Thread.sleep(2000);
            assertEquals("0", one(tdb, "select count(*) from s_trial1 where id = 2000"), "nothing applied after 1000 commits");
        }
    }
}
