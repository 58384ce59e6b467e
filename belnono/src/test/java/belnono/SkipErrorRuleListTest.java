/*
 * Unit-tests, without a running replicator, the rule list that decides which apply errors a slot
 * may skip. Rules are built from a letter string and a recorded error, and are matched against
 * table, operation, error code and LSN text. They are saved per slot under the directory set in
 * the shared unit configuration.
 */
package belnono;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.replication.LogSequenceNumber;

class SkipErrorRuleListTest {
    private static Path dir;

    /**
     * Sets the save directory once for all tests; list() then deletes the slot's .rules file, so
     * each test starts with an empty list.
     */
    @BeforeAll
    static void config() throws Exception {
        dir = Files.createDirectories(TestEnv.RUNS.resolve("rules-unit"));
        TestEnv.unitConfig("\"autoerror_rules\": true, \"autoerror_rules_save_dir\": \"" + dir + "\"");
    }

    /**
     * Creates an ErrorInfo reflectively through its constructor that takes an enclosing
     * SqlPerformer, passing null, then fills in the failed statement and error code. Going by the
     * matches below, sqlType 3 stands for INSERT and 4 for UPDATE, and lsn 16 prints as 0/10.
     */
    private static SqlPerformer.ErrorInfo error(String table, byte sqlType, String code, long lsn) throws Exception {
        SqlPerformer.ErrorInfo info = SqlPerformer.ErrorInfo.class.getDeclaredConstructor(SqlPerformer.class).newInstance((Object) null);
        info.errorSql = new QueuedOraSql(sqlType, table, null, "stmt", null, LogSequenceNumber.valueOf(lsn), null, 1, true);
        info.sqlErrCodeStr = code;
        return info;
    }

    private static SkipErrorRuleList list(String slot) throws Exception {
        Files.deleteIfExists(dir.resolve(slot + ".rules"));
        return new SkipErrorRuleList(slot);
    }

    @Test
    void lettersChooseTheFieldsThatMustMatch() throws Exception {
        SkipErrorRuleList rules = list("letters");
        assertTrue(rules.isEmpty());
        assertFalse(rules.match("s.t", "INSERT", "ORA-00001", "0/10"));

        // The letter T alone selects the table, so any operation, code and LSN on s.t match.
        rules.add("T", error("s.t", (byte) 3, "ORA-00001", 16));
        assertTrue(rules.match("s.t", "DELETE", "ORA-09999", "0/99"), "only the table is chosen");
        assertFalse(rules.match("s.other", "INSERT", "ORA-00001", "0/10"));

        rules.clear();
        // O, E and L select operation, error code and LSN but not the table; the LSN 16 prints as
        // 0/10, so 0/11 does not match.
        rules.add("OEL", error("s.t", (byte) 4, "ORA-00001", 16));
        assertTrue(rules.match("s.any", "UPDATE", "ORA-00001", "0/10"));
        assertFalse(rules.match("s.any", "INSERT", "ORA-00001", "0/10"), "operation differs");
        assertFalse(rules.match("s.any", "UPDATE", "ORA-00002", "0/10"), "error code differs");
        assertFalse(rules.match("s.any", "UPDATE", "ORA-00001", "0/11"), "LSN differs");

        rules.add("T", error("s.u", (byte) 5, "-", 1));
        assertTrue(rules.match("s.u", "COMMIT", "-", "0/1"), "any one rule may match");
        assertTrue(rules.printRules().contains("2. T table=s.u"));
    }

    @Test
    void refusedRuleStrings() throws Exception {
        SkipErrorRuleList rules = list("refused");
        // Each of these strings is refused: an empty one, one with an unknown X, a lower-case t,
        // and one with a space; each error message lists the allowed letters, including T (table).
        for (String bad : new String[] {"", "TX", "t", "T O"}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> rules.add(bad, error("s.t", (byte) 3, "-", 1)));
            assertTrue(e.getMessage().contains("T (table)"));
        }
        assertTrue(rules.isEmpty());
        assertTrue(rules.printRules().contains("no rules"));
    }

    @Test
    void rulesOutliveTheList() throws Exception {
        SkipErrorRuleList rules = list("kept");
        rules.add("TO", error("s.t", (byte) 3, "-", 1));
        // A fresh list for the same slot reads the saved file, so the rule added above still
        // matches.
        assertTrue(new SkipErrorRuleList("kept").match("s.t", "INSERT", "x", "y"));
        assertFalse(new SkipErrorRuleList("other").match("s.t", "INSERT", "x", "y"), "each slot has its own file");
        rules.clear();
        assertTrue(new SkipErrorRuleList("kept").isEmpty());
    }
}
