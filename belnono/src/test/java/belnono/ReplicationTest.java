/*
 * Checks a full replication round trip. Inserts, an update, a delete and a truncate on the source
 * must reach the target, and the LSN table must hold a position inside the WAL of the last
 * transaction. A second Run must then resume from there and apply only the row written while no
 * run was active.
 */
package belnono;

import static belnono.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReplicationTest {

    @Test
    void changesReachTargetAndNewStartResumes() throws Exception {
        table("r_main", "id int primary key, name varchar(50), amount numeric(10,2)", "r_main");
        JsonObject cfg = config("r_main");
        String selectAll = "select id || ':' || name || ':' || amount from r_main order by id";
        try (Connection src = src(); Connection tdb = tdb()) {
            String before, after;
            try (Run run = new Run("r_main", cfg)) {
                exec(src, "insert into r_main values (1, 'a', 1.10), (2, 'b', 2.20), (3, 'c', 3.30)",
                        "update r_main set name = 'bb' where id = 2", "delete from r_main where id = 3");
                await("insert, update, delete", () -> rows(tdb, selectAll).equals(List.of("1:a:1.10", "2:bb:2.20")));
                exec(src, "truncate r_main");
                await("truncate", () -> rows(tdb, selectAll).isEmpty());
                // before and after enclose the last insert in WAL as byte offsets from 0/0, so the
                // stored next_lsn can be compared to them as plain numbers.
                before = one(src, "select pg_current_wal_lsn() - '0/0'");
                exec(src, "insert into r_main values (4, 'd', 4.40)");
                after = one(src, "select pg_current_wal_lsn() - '0/0'");
                await("last insert", () -> rows(tdb, selectAll).equals(List.of("4:d:4.40")));
                assertEquals("Active", run.slot(0).get("status").getAsString());
            }
            // next_lsn must lie above before and at most at after; with before 1000 and after
            // 1200, any value from 1001 to 1200 passes.
            String lsnQuery = "select next_lsn > " + before + " and next_lsn <= " + after + " from lsn_r_main where slot_name = 'r_main'";
            assertEquals("t", one(tdb, lsnQuery), "the LSN row holds the end of the last transaction");

            exec(src, "insert into r_main values (5, 'e', 5.50)");
            try (Run run = new Run("r_main", cfg)) {
                await("row after the new start", () -> rows(tdb, selectAll).equals(List.of("4:d:4.40", "5:e:5.50")));
                // The counter starts from 0 in the new run, so exactly one commit, the one for row
                // 5, shows that earlier transactions were not read again.
                await("commit counted", () -> run.slot(0).getAsJsonObject("counters").get("completeCommitMsgCount").getAsInt() == 1);
                assertEquals("Active", run.slot(0).get("status").getAsString());
            }
        }
    }
}
