/*
 * Runs the replicator end to end between a source and a target PostgreSQL database and checks how
 * particular kinds of change arrive. Each test creates its tables, publication and slot, and
 * starts a Run with a tailored configuration. It then writes to the source and polls the target
 * with await until the expected rows appear, reading slot status, counters, history and errors
 * through monitor commands. The cases cover key-changing updates and full replica identity,
 * batching, deferred commits, suppressed applying, name mapping and exclusions, a missing target
 * column, time zones and each type bind kind.
 */
package belnono;

import static belnono.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The branches that replication rests on, each through Main. */
class ReplicationBranchesTest {

    /**
     * Reads one named counter of slot 0 from the statistics JSON, such as completeCommitMsgCount.
     */
    private static int counter(Run run, String name) throws Exception {
        return run.slot(0).getAsJsonObject("counters").get(name).getAsInt();
    }

    @Test
    void keyUpdateFullReplicaIdentityAndTruncateOfBoth() throws Exception {
        table("b_key", "id int primary key, v text", "b_key");
        try (Connection src = src(); Connection tdb = tdb()) {
            // b_full has no primary key on either side, so the source table needs replica identity
            // full for its updates and deletes to carry whole old rows.
            for (Connection c : new Connection[] {src, tdb}) exec(c, "drop table if exists b_full", "create table b_full (id int, v text)");
            exec(src, "alter table b_full replica identity full", "alter publication b_key_pub add table b_full");
            try (Run run = new Run("b_key", config("b_key"))) {
                // The statements change a key from 1 to 10 and, on b_full, update a row whose v is
                // null, so that old row must be found by all of its columns, the null one
                // included.
                exec(src, "insert into b_key values (1, 'a')", "update b_key set id = 10 where id = 1",
                        "insert into b_full values (1, 'x'), (2, null)", "update b_full set v = 'y' where id = 1",
                        "update b_full set v = 'z' where id = 2", "delete from b_full where id = 1");
                await("key update", () -> rows(tdb, "select id || ':' || v from b_key").equals(List.of("10:a")));
                await("full identity", () -> rows(tdb, "select id || ':' || v from b_full").equals(List.of("2:z")));
                // A single truncate statement names both tables, so both are emptied by one
                // replicated truncate.
                exec(src, "truncate b_key, b_full");
                await("one truncate of both tables", () -> one(tdb, "select (select count(*) from b_key) + (select count(*) from b_full)").equals("0"));
                assertEquals("Active", run.slot(0).get("status").getAsString());
            }
        }
    }

    private static int largestBatch(String hist, String table) {
        Matcher m = Pattern.compile("I " + table + " \\[(\\d+)\\]").matcher(hist);
        int largest = 0;
        while (m.find()) largest = Math.max(largest, Integer.parseInt(m.group(1)));
        return largest;
    }

    @Test
    void batchesAndSingleMode() throws Exception {
        table("b_batch", "id int primary key", "b_batch");
        JsonObject cfg = config("b_batch");
        // A history of 60 entries is kept so the checks below can read back over these inserts.
        cfg.addProperty("msg_history_size", 60);
        try (Connection src = src(); Connection tdb = tdb(); Run run = new Run("b_batch", cfg)) {
            exec(src, "insert into b_batch select generate_series(1, 50)");
            await("batch", () -> one(tdb, "select count(*) from b_batch").equals("50"));
            assertTrue(largestBatch(run.cmd("slot_hist=0"), "public.b_batch") > 1, "rows of one statement run as a batch");
            assertEquals("OK", run.cmd("batch_mode=n"));
            exec(src, "insert into b_batch select generate_series(51, 55)");
            await("single", () -> one(tdb, "select count(*) from b_batch").equals("55"));
            String[] newest = run.cmd("slot_hist=0").split("\n");
            for (int i = 4; i < 9; i++) assertTrue(newest[i].endsWith("I public.b_batch"), newest[i]);
        }
    }

    @Test
    void deferredCommitsBatchAcrossTransactions() throws Exception {
        // The slot is b_def_dc while the table is b_def; all writes happen before the run starts,
        // so the run reads every committed transaction at once.
        table("b_def", "id int primary key", "b_def_dc");
        JsonObject cfg = config("b_def_dc");
        cfg.addProperty("msg_history_size", 50);
        try (Connection src = src(); Connection tdb = tdb()) {
            // Twenty one-row insert transactions and then one delete of id 3 make 20 + 1 = 21
            // commits and leave 19 rows.
            for (int i = 1; i <= 20; i++) exec(src, "insert into b_def values (" + i + ")");
            exec(src, "delete from b_def where id = 3");
            try (Run run = new Run("b_def_dc", cfg)) {
                await("19 rows", () -> one(tdb, "select count(*) from b_def").equals("19"));
                await("21 commits", () -> counter(run, "completeCommitMsgCount") == 21);
                assertEquals("0", one(tdb, "select count(*) from b_def where id = 3"), "the delete runs as its own statement");
                assertTrue(largestBatch(run.cmd("slot_hist=0"), "public.b_def") > 1, "one batch holds rows of several transactions");
            }
        }
    }

    @Test
    void suppressPerformingAndCommits() throws Exception {
        table("b_sup", "id int primary key", "b_sup");
        JsonObject cfg = config("b_sup");
        // With performing suppressed, the DML is not applied but the commit still stores its LSN
        // in lsn_b_sup, so the table stays empty while next_lsn moves off 0.
        cfg.addProperty("tdb_suppress_performing", true);
        String lsn = "select next_lsn from lsn_b_sup";
        try (Connection src = src(); Connection tdb = tdb()) {
            try (Run run = new Run("b_sup", cfg)) {
                exec(src, "insert into b_sup values (1)");
                await("commit", () -> counter(run, "completeCommitMsgCount") == 1);
                await("LSN row", () -> !one(tdb, lsn).equals("0"));
            }
            assertEquals("0", one(tdb, "select count(*) from b_sup"), "DML suppressed");
            // Keeps the LSN stored by the first run for comparison after the second run.
            String stored = one(tdb, lsn);
            // Adding commit suppression means the second run still counts the commit but must
            // leave the stored LSN as it was.
            cfg.addProperty("tdb_suppress_commits", true);
            try (Run run = new Run("b_sup", cfg)) {
                exec(src, "insert into b_sup values (2)");
                // The counter starts again with the new run, so it is 1 for this single insert.
                await("commit counted", () -> counter(run, "completeCommitMsgCount") == 1);
            }
            assertEquals(stored, one(tdb, lsn), "commits suppressed");
            assertEquals("0", one(tdb, "select count(*) from b_sup"));
        }
    }

    @Test
    void namesMappedExcludedAndPartitionsToRoot() throws Exception {
        try (Connection src = src(); Connection tdb = tdb()) {
            // Removes any b_names slot left over from an earlier run before the schema,
            // publication and slot are rebuilt.
            dropSlot(src, "b_names");
            // nm_src gets five published tables: t1 with an extra secret column, t2, t3, t4 with a
            // quoted mixed-case key "Id", and a range-partitioned p with partition p_1 for ids 0
            // to 99. A separate mapping table holds one row sending nm_src.t3 to nm_tgt.t3_mapped.
            exec(src, "drop schema if exists nm_src cascade", "create schema nm_src",
                    "create table nm_src.t1 (id int primary key, v text, secret text)",
                    "create table nm_src.t2 (id int primary key)", "create table nm_src.t3 (id int primary key)",
                    "create table nm_src.t4 (\"Id\" int primary key)",
                    "create table nm_src.p (id int primary key, v text) partition by range (id)",
                    "create table nm_src.p_1 partition of nm_src.p for values from (0) to (100)",
                    "drop table if exists public.nm_table_map",
                    "create table public.nm_table_map (schema text, oraschema text, name text, oraname text)",
                    "insert into public.nm_table_map values ('nm_src', 'nm_tgt', 't3', 't3_mapped')",
                    "drop publication if exists b_names_pub",
                    "create publication b_names_pub for table nm_src.t1, nm_src.t2, nm_src.t3, nm_src.t4, nm_src.p",
                    "select pg_create_logical_replication_slot('b_names', 'pgoutput')");
            // The target has t1 under a new name and without secret, t3 under its mapped name, p
            // as a plain table, t4 with a lower-case id, and no t2 at all.
            exec(tdb, "drop schema if exists nm_tgt cascade", "create schema nm_tgt",
                    "create table nm_tgt.t1_renamed (id int primary key, v text)",
                    "create table nm_tgt.t3_mapped (id int primary key)", "create table nm_tgt.p (id int primary key, v text)",
                    "create table nm_tgt.t4 (id int primary key)");
            JsonObject cfg = config("b_names");
            // schema_map sends nm_src to nm_tgt, and table_map then names tables under nm_tgt,
            // renaming t1 and mapping t2 to null, which the last assert shows excludes t2 rather
            // than stopping the slot.
            cfg.add("schema_map", JsonParser.parseString("[{\"schema\": \"nm_src\", \"to\": \"nm_tgt\"}]"));
            cfg.add("table_map", JsonParser.parseString("[{\"schema\": \"nm_tgt\", \"tables\": [{\"table\": \"t1\", \"to\": \"t1_renamed\"},"
                    + " {\"table\": \"t2\", \"to\": null}]}]"));
            // Leaving out the secret column lets t1 fit a target table that lacks it.
            cfg.add("exclude_columns", JsonParser.parseString("[\"secret\"]"));
            cfg.addProperty("pg_table_map", "public.nm_table_map");
            // With partition rows sent to the root, the insert that lands in p_1 arrives as a
            // change to p and is written to nm_tgt.p.
            cfg.addProperty("pg_tab_part_root", true);
            try (Run run = new Run("b_names", cfg)) {
                exec(src, "insert into nm_src.t1 values (1, 'a', 'hidden')", "insert into nm_src.t2 values (1)",
                        "insert into nm_src.t3 values (1)", "insert into nm_src.p values (5, 'five')", "insert into nm_src.t4 values (4)");
                // The partition row is awaited first; the t1 and t3 rows, inserted before it, are
                // then checked without waiting.
                await("partition row at its root", () -> rows(tdb, "select id || ':' || v from nm_tgt.p").equals(List.of("5:five")));
                assertEquals(List.of("1:a"), rows(tdb, "select id || ':' || v from nm_tgt.t1_renamed"));
                assertEquals(List.of("1"), rows(tdb, "select id::text from nm_tgt.t3_mapped"));
                await("row of the mixed-case key", () -> rows(tdb, "select id::text from nm_tgt.t4").equals(List.of("4")));
                assertEquals("Active", run.slot(0).get("status").getAsString(), "t2 is excluded, not missing");
            }
        }
    }

    @Test
    void sourceColumnMissingInTargetStopsTheSlot() throws Exception {
        // The source gains a column the target table lacks, so the first insert must put the slot
        // into Error with a message naming that column.
        table("b_extra", "id int primary key", "b_extra");
        try (Connection src = src()) {
            exec(src, "alter table b_extra add column extra text");
            try (Run run = new Run("b_extra", config("b_extra"))) {
                exec(src, "insert into b_extra values (1, 'x')");
                await("Error", () -> run.slot(0).get("status").getAsString().equals("Error"));
                assertTrue(run.cmd("slot_err=0").contains("not contain column 'extra'"));
            }
        }
    }

    @Test
    void timestampWithZoneKeepsItsInstant() throws Exception {
        table("b_tz", "id int primary key, c_tz timestamptz", "b_tz");
        try (Connection src = src(); Connection tdb = tdb();
             Run run = new Run("b_tz", config("b_tz"), "-Duser.timezone=Europe/Berlin")) {
            // 02:30 in Berlin twice on that day: first at +02, then at +01
            exec(src, "insert into b_tz values (1, '2024-10-27 00:30:00+00'), (2, '2024-10-27 01:30:00+00')");
            await("rows", () -> one(tdb, "select count(*) from b_tz").equals("2"));
            String epochs = "select string_agg(extract(epoch from c_tz)::bigint::text, ',' order by id) from b_tz";
            // Comparing epoch seconds checks the instant itself: the two source rows lie 3600
            // seconds apart and must still lie 3600 apart on the target, not collapse onto one
            // local wall time.
            assertEquals(one(src, epochs), one(tdb, epochs));
        }
    }

    /**
     * Appends a pg_types entry for a type name: its oid looked up in the source pg_type catalog,
     * the bind letter code, and an optional extra field such as map or func with its value.
     */
    private static void bind(JsonArray types, String name, String bind, String field, String value) throws Exception {
        JsonObject t = new JsonObject();
        try (Connection src = src()) {
            t.addProperty("oid", Integer.parseInt(one(src, "select oid from pg_type where typname = '" + name + "'")));
        }
        t.addProperty("name", name);
        t.addProperty("bind", bind);
        if (field != null) t.addProperty(field, value);
        types.add(t);
    }

    @Test
    void everyBindKind() throws Exception {
        // A column template with seven %s slots is filled once with source types and once with
        // target types, so both tables share column names and positions while those seven types
        // differ.
        String columns = "id int primary key, c_text text, c_tiny %s, c_i2 int2, c_i8 int8, c_nu numeric(12,3), c_m %s,"
                + " c_n float8, c_d date, c_t timestamp, c_tz %s, c_ti interval, c_u uuid, c_h %s, c_b bytea, c_l oid,"
                + " c_bool %s, c_up %s, c_pos %s";
        try (Connection src = src(); Connection tdb = tdb()) {
            dropSlot(src, "b_types");
            // Domains over base types give these source columns their own type oids, so each can
            // get its own bind entry below.
            exec(src, "drop table if exists b_types", "drop domain if exists b_tiny, b_money, b_hex, b_up, b_pos",
                    "create domain b_tiny as int2", "create domain b_money as varchar(30)", "create domain b_hex as bytea",
                    "create domain b_up as text", "create domain b_pos as int4",
                    "create table b_types (" + String.format(columns, "b_tiny", "b_money", "timestamptz", "b_hex", "bool", "b_up", "b_pos") + ")",
                    "drop publication if exists b_types_pub", "create publication b_types_pub for table b_types",
                    "select pg_create_logical_replication_slot('b_types', 'pgoutput')");
            // On the target the money domain becomes numeric(10,2), timestamptz becomes timestamp
            // without zone, bool becomes int2, and the other domains become plain types.
            exec(tdb, "drop table if exists b_types",
                    "create table b_types (" + String.format(columns, "int2", "numeric(10,2)", "timestamp", "text", "int2", "text", "int") + ")");
            JsonObject cfg = config("b_types");
            JsonArray types = new JsonArray();
            // Copies the configured pg_types list without bool, which is added again below with an
            // I2 bind and a t:1;f:0 map so that true lands as 1 in the int2 column.
            for (JsonElement e : cfg.getAsJsonArray("pg_types")) {
                if (!e.getAsJsonObject().get("name").getAsString().equals("bool")) types.add(e);
            }
            bind(types, "bool", "I2", "map", "t:1;f:0");
            bind(types, "b_tiny", "I1", null, null);
            // The M bind must turn the text '12,50 RUB' into 12.50 in the numeric target column,
            // as the expected list shows.
            bind(types, "b_money", "M", null, null);
            bind(types, "b_hex", "H", null, null);
            // The S bind with func upper(?) wraps the value in that call, so 'shout' arrives as
            // SHOUT.
            bind(types, "b_up", "S", "func", "upper(?)");
            cfg.add("pg_types", types);
            try (Run run = new Run("b_types", cfg)) {
                exec(src, "insert into b_types values (1, 'héllo', 7, -300, 9000000000, 12345.678, '12,50 RUB', 2.5, '2024-05-06',"
                        + " '2024-05-06 07:08:09.123', '2024-05-06 07:08:09+00', '2 days 04:00:00', 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11',"
                        + " '\\x0aff', '\\x0aff', lo_from_bytea(0, 'hello'), true, 'shout', 42)");
                await("row", () -> one(tdb, "select count(*) from b_types").equals("1"));
                assertEquals("Active", run.slot(0).get("status").getAsString());
            }
            // The expected c_tz text is read back from the source, formatted by that session,
            // rather than written out as a literal.
            String tz = one(src, "select to_char(c_tz, 'YYYY-MM-DD HH24:MI:SS') from b_types");
            // concat_ws joins the 18 target values with | and the split turns them back into a
            // list compared position by position. The bytea column shows in escaped hex as \x0aff
            // while the hex domain lands as text 0aff, and the large object's contents are read
            // back through lo_get.
            assertEquals(List.of("héllo", "7", "-300", "9000000000", "12345.678", "12.50", "2.5", "2024-05-06", "2024-05-06 07:08:09.123",
                    tz, "2 days 04:00:00", "a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11", "0aff", "\\x0aff", "hello", "1", "SHOUT", "42"),
                    List.of(one(tdb, "select concat_ws('|', c_text, c_tiny, c_i2, c_i8, c_nu, c_m, c_n, c_d, c_t, c_tz, c_ti, c_u, c_h, c_b,"
                            + " convert_from(lo_get(c_l), 'UTF8'), c_bool, c_up, c_pos) from b_types").split("\\|")));
        }
    }
}
