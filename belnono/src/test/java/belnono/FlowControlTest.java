/*
 * Drives a running replicator through its flow-control states and checks each state against the
 * target database and the slot's JSON status. One test lets the slot go Idle and emits a message
 * that moves the stored LSN and counts one commit. It then suspends at a message, so a source
 * insert stays off the target until incoming mode is switched back. A second test caps the message
 * queue to force Throttled, and a third checks that idle flushing lets the source slot confirm WAL
 * past changes no publication carries.
 */
package belnono;

import static belnono.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class FlowControlTest {

    /**
     * Reads the status string of slot 0 from the monitor statistics; the tests here read only that
     * slot.
     */
    private static String status(Run run) throws Exception {
        return run.slot(0).get("status").getAsString();
    }

    @Test
    void suspendMessageEmitMessageAndIdle() throws Exception {
        table("f_main", "id int primary key", "f_main");
        JsonObject cfg = config("f_main");
        // The Idle await below depends on this idle timeout, so it is kept short.
        cfg.addProperty("pg_slots_idle_timeout", 2);
        try (Connection src = src(); Connection tdb = tdb(); Run run = new Run("f_main", cfg)) {
            await("Idle", () -> status(run).equals("Idle"));

            // Captures the stored LSN before the emit, so the await below can require a strictly
            // larger value.
            long lsn = Long.parseLong(one(tdb, "select next_lsn from lsn_f_main"));
            assertEquals("OK", run.cmd("emit_message=y"));
            await("emitted message moves the LSN row", () -> Long.parseLong(one(tdb, "select next_lsn from lsn_f_main")) > lsn);
            await("its commit counted", () -> run.slot(0).getAsJsonObject("counters").get("completeCommitMsgCount").getAsInt() == 1);

            assertEquals("OK", run.cmd("suspend_message=y"));
            await("slot stops at the suspend message", () -> status(run).equals("Suspend") && run.slot(0).get("flags").getAsString().contains("i"));
            exec(src, "insert into f_main values (1)");
            // A fixed three-second wait gives the row time to arrive, so a count of 0 afterwards
            // shows the suspension holds it back.
            Thread.sleep(3000);
            assertEquals("0", one(tdb, "select count(*) from f_main"));
            // Switching incoming mode for slot 0 ends the suspension, and the row held back must
            // then be applied.
            assertEquals("OK", run.cmd("slot_incoming_mode=n&slot=0"));
            await("row after slot_incoming_mode=n", () -> one(tdb, "select count(*) from f_main").equals("1"));
        }
    }

    @Test
    void throttledByQueueSize() throws Exception {
        table("f_throttle", "id int primary key", "f_throttle");
        JsonObject cfg = config("f_throttle");
        // With the queue capped at 20 messages, a 2000-row insert fills it quickly; the check
        // below allows 21, one over the cap.
        cfg.addProperty("max_queue_size_msg", 20);
        try (Connection src = src(); Connection tdb = tdb(); Run run = new Run("f_throttle", cfg)) {
            exec(src, "insert into f_throttle select generate_series(1, 2000)");
            await("Throttled", () -> status(run).equals("Throttled"));
            assertTrue(run.slot(0).getAsJsonObject("counters").get("msgQueueCount").getAsInt() <= 21);
            await("all rows", () -> one(tdb, "select count(*) from f_throttle").equals("2000"));
            await("Active", () -> status(run).equals("Active"));
        }
    }

    @Test
    void idleFlushingReleasesWal() throws Exception {
        table("f_idle", "id int primary key", "f_idle");
        JsonObject cfg = config("f_idle");
        // Idle flushing with a status interval of 1 lets the confirmed flush position advance even
        // when later changes produce no applied rows.
        cfg.addProperty("force_idle_flushing", true);
        cfg.addProperty("pg_status_interval", 1);
        try (Connection src = src(); Connection tdb = tdb(); Run run = new Run("f_idle", cfg)) {
            exec(src, "insert into f_idle values (1)");
            await("row", () -> one(tdb, "select count(*) from f_idle").equals("1"));
            // f_unpublished belongs to no publication, so its changes move the WAL but give the
            // replicator nothing to apply.
            exec(src, "drop table if exists f_unpublished", "create table f_unpublished (id int)", "insert into f_unpublished values (1)");
            // This is the WAL position after those changes; a confirmed_flush_lsn at or past it
            // shows the slot has released that WAL.
            String lsn = one(src, "select pg_current_wal_lsn()");
            await("confirmed flush past unpublished changes", () -> one(src, "select confirmed_flush_lsn >= '" + lsn
                    + "' from pg_replication_slots where slot_name = 'f_idle'").equals("t"));
        }
    }
}
