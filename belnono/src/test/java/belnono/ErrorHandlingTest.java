/*
 * End-to-end checks of what happens when the target rejects replicated statements. The first test
 * makes an insert fail on a key already present in the target. It then inspects the error text,
 * the generated SQL, the history, the alerts and a saved skip rule. A second program run uses that
 * rule to skip the statement into error log tables in the source database. The second test runs
 * two slots, one failing in a batch bind and one in a truncate, and checks that each error text
 * names its cause.
 */
package belnono;

import static belnono.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.TelegramStandIn;

class ErrorHandlingTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("alert@example.com", "alert", "secret"));

    @Test
    void errorRuleAndNewStartSkipIntoErrorLog() throws Exception {
        table("e_main", "id int primary key, v varchar(20)", "e_main");
        Path rules = Files.createDirectories(RUNS.resolve("e_rules"));
        // The rules file is removed first, so a rule left by an earlier run cannot skip the insert
        // before the error is seen.
        Files.deleteIfExists(rules.resolve("e_main.rules"));
        JsonObject cfg = TestEnv.config("e_main");
        cfg.addProperty("tdb_max_batch_size", 0);
        cfg.addProperty("msg_history_size", 10);
        // Turns on the generated DML and the error log, whose three tables in schema e_log of the
        // source database are checked after the skip.
        cfg.addProperty("tdb_on_error_gen_dml", true);
        cfg.addProperty("pg_error_log_enable", true);
        cfg.addProperty("pg_error_log_db_url", "jdbc:postgresql://" + HOST + "/belnono_src");
        cfg.addProperty("pg_error_log_username", "belnono");
        cfg.addProperty("pg_error_log_password", "belnono");
        cfg.addProperty("pg_error_log_table", "e_log.error_log");
        cfg.addProperty("pg_error_log_column_table", "e_log.error_log_column");
        cfg.addProperty("pg_error_log_dml_table", "e_log.error_log_dml");
        cfg.addProperty("autoerror_rules", true);
        cfg.addProperty("autoerror_rules_save_dir", rules.toString());
        TelegramStandIn telegram = new TelegramStandIn(0, "1001", "1002");
        cfg.addProperty("alerts_enable", true);
        cfg.addProperty("mail_host", "127.0.0.1");
        cfg.addProperty("mail_port", greenMail.getSmtp().getPort());
        cfg.addProperty("mail_tls", false);
        cfg.addProperty("mail_ssl", false);
        cfg.addProperty("mail_username", "alert");
        cfg.addProperty("mail_password", "secret");
        cfg.addProperty("mail_sender", "alert@example.com");
        cfg.addProperty("mail_subject", "BelnoNo alert");
        cfg.addProperty("mail_recipients", "ops@example.com");
        cfg.addProperty("tlg_api_url", "http://127.0.0.1:" + telegram.getPort());
        cfg.addProperty("tlg_bot_token", "123:abc");
        cfg.addProperty("tlg_recipients", "1001,1002");

        String selectAll = "select id || ':' || v from e_main order by id";
        try (Connection src = src(); Connection tdb = tdb()) {
            // The schema is recreated empty, so the tables counted right after start can only have
            // been created by the program.
            exec(src, "drop schema if exists e_log cascade", "create schema e_log");
            // Row 2 already in the target makes the replicated insert of 2 fail on its key, after
            // row 1 is applied and before row 3.
            exec(tdb, "insert into e_main values (2, 'target')");
            try (Run run = new Run("e_main", cfg)) {
                assertEquals("3", one(src, "select count(*) from pg_tables where schemaname = 'e_log'"), "error log tables created at start");
                exec(src, "insert into e_main values (1, 'a')", "insert into e_main values (2, 'b')", "insert into e_main values (3, 'c')");
                await("Error", () -> run.slot(0).get("status").getAsString().equals("Error"));
                // Row 3 is missing because the slot stops at the failing statement.
                assertEquals(List.of("1:a", "2:target"), rows(tdb, selectAll));

                String err = run.cmd("slot_err=0");
                assertTrue(err.contains("duplicate key"), err);
                assertTrue(err.contains("insert into public.e_main ( id, v ) values ( ?, ? )"), err);
                assertTrue(err.contains("select * from public.e_main where id = 2;"), err);
                // gen_update turns the rejected insert into an update of the existing row, found
                // by its key.
                assertEquals("update public.e_main set id = 2, v = 'b' where id = 2;\n", run.cmd("gen_update=0"));
                assertTrue(run.cmd("slot_hist=0").contains("I public.e_main"));

                // Both requests answer ERR here, so the slot stays in Error for the rest of this
                // run.
                assertEquals("ERR", run.cmd("continue_slot=y&slot=0"), "continue is refused in demo mode");
                assertEquals("ERR", run.cmd("restart_slot=y&slot=0"), "restart is refused in demo mode");
                assertEquals("OK", run.cmd("check_allow_add_err_rule=y&slot=0"));
                // X is not one of T, O, E or L, so the rule is refused.
                assertTrue(run.cmd("add_err_rule=TX&slot=0").startsWith("ERR:"));
                // TOE matches on table, operation and error code, so the same insert matches again
                // whatever its LSN.
                assertEquals("OK", run.cmd("add_err_rule=TOE&slot=0"));
                assertTrue(run.cmd("show_err_rules=y&slot=0").contains("1. TOE table=public.e_main operation=INSERT"));
                await("E flag", () -> run.slot(0).get("flags").getAsString().contains("E"));

                await("mail alert", () -> greenMail.getReceivedMessages().length > 0
                        && GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).length() > 0);
                await("telegram alerts", () -> telegram.received.size() >= 2);
                assertTrue(telegram.received.get(0).startsWith("1001: ") && telegram.received.get(0).contains("duplicate key"));
                assertTrue(telegram.received.get(1).startsWith("1002: "));
                assertEquals("BelnoNo alert", greenMail.getReceivedMessages()[0].getSubject());
            } finally {
                telegram.stop();
            }
            // Nothing is logged yet, because the rule was added only after the slot was already in
            // Error.
            assertEquals("0", one(src, "select count(*) from e_log.error_log"));
            // The second run reads the rules file at start. The insert of row 2 comes again, now
            // matches the rule and is skipped, and row 3 follows.
            try (Run run = new Run("e_main", cfg)) {
                await("row after the skipped one", () -> rows(tdb, selectAll).equals(List.of("1:a", "2:target", "3:c")));
                assertEquals("Active", run.slot(0).get("status").getAsString());
                assertTrue(run.cmd("slot_hist=0").contains("(skip)"));
            }
            // The log row holds the table name in upper case and the operation. The column rows
            // hold each column's number, type map, name and value, and the DML rows hold one
            // insert and one update.
            assertEquals("PUBLIC.E_MAIN INSERT", one(src, "select table_name || ' ' || op_code from e_log.error_log order by id desc limit 1"));
            assertEquals(List.of("1 I4 id 2", "2 S v b"), rows(src, "select col_num || ' ' || type_map || ' ' || col_name || ' ' || col_value"
                    + " from e_log.error_log_column where error_log_id = (select max(id) from e_log.error_log) order by col_num"));
            assertEquals(List.of("insert", "update"), rows(src, "select dml_type from e_log.error_log_dml"
                    + " where error_log_id = (select max(id) from e_log.error_log) order by id"));
        }
    }

    @Test
    void batchFailingBeforeItRunsAndFailedTruncateReachTheErrorText() throws Exception {
        table("e_lob", "id int primary key, c_l oid", "e_lob");
        table("e_trunc", "id int primary key", "e_trunc");
        try (Connection src = src(); Connection tdb = tdb()) {
            // The child table exists only in the target, so its foreign key makes the truncate
            // fail there while the source truncate succeeds.
            exec(tdb, "drop table if exists e_trunc_child", "create table e_trunc_child (id int references e_trunc (id))");
            JsonObject cfg = TestEnv.config("e_lob");
            JsonObject second = new JsonObject();
            second.addProperty("slot", "e_trunc");
            second.addProperty("publications", "e_trunc_pub");
            // A second slot is added to the same config, so one program runs both failure cases at
            // once.
            cfg.getAsJsonArray("slots").add(second);
            try (Run run = new Run("e_lob", cfg)) {
                // while the first rows are written, the later ones queue up and run as a batch, whose
                // binding fails: no such large objects
                exec(src, "insert into e_lob select g, null from generate_series(1, 2000) g",
                        "insert into e_lob select g, 999990000 + g from generate_series(2001, 2050) g");
                // the target refuses to truncate a table that a foreign key references
                exec(src, "truncate e_trunc");
                for (int i = 0; i < 2; i++) {
                    // A new variable per round gives the lambda the effectively final value it
                    // needs.
                    int slot = i;
                    await("Error of slot " + i, () -> run.slot(slot).get("status").getAsString().equals("Error"));
                    // Error status alone is not enough; the test also waits until the error text
                    // carries the SQL error code.
                    await("error text of slot " + i, () -> run.cmd("slot_err=" + slot).contains("sqlErrCode = "));
                }
                assertTrue(run.cmd("slot_err=0").contains("Batch operation"), run.cmd("slot_err=0"));
                assertTrue(run.cmd("slot_err=0").contains("large object"));
                assertTrue(run.cmd("slot_err=1").contains("truncate table public.e_trunc"), run.cmd("slot_err=1"));
            }
        }
    }
}
