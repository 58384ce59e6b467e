/*
 * Keeps the skip rules of one slot and tells whether a failed statement matches any of them. Each
 * rule stores the table, operation, error code and LSN of one failed statement. Its letters pick
 * which of those fields must be equal for a later match. Every change rewrites the whole list as
 * JSON to the slot's rules file, and the constructor reads that file back, so rules outlive a
 * restart only when autoerror_rules is on. All public methods except the constructor are
 * synchronized.
 */
package belnono;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Rules by which SqlPerformer skips a failed statement into the error log. A rule is taken from a
 * failed statement; its letters choose the fields that must match: T table, O operation, E error
 * code, L LSN. With autoerror_rules the rules of a slot are kept in a file named after the slot.
 */
public class SkipErrorRuleList {

    private static class Rule {
        String letters;
        String table;
        String operation;
        String errCode;
        String lsn;

        /**
         * A missing letter makes its test pass, so a rule with letters TO matches any error code
         * and LSN. Objects.equals lets a null field match only a null value.
         */
        boolean match(String tableName, String operationString, String sqlErrCodeStr, String lsnString) {
            return (letters.indexOf('T') < 0 || Objects.equals(table, tableName))
                    && (letters.indexOf('O') < 0 || Objects.equals(operation, operationString))
                    && (letters.indexOf('E') < 0 || Objects.equals(errCode, sqlErrCodeStr))
                    && (letters.indexOf('L') < 0 || Objects.equals(lsn, lsnString));
        }

        @Override
        public String toString() {
            // Shows only the chosen fields, e.g. letters TOE give "TOE table=public.e_main
            // operation=INSERT error=" followed by the code.
            return letters
                    + (letters.indexOf('T') < 0 ? "" : " table=" + table)
                    + (letters.indexOf('O') < 0 ? "" : " operation=" + operation)
                    + (letters.indexOf('E') < 0 ? "" : " error=" + errCode)
                    + (letters.indexOf('L') < 0 ? "" : " lsn=" + lsn);
        }
    }

    private final String slotName;
    private final File file;
    private List<Rule> rules = new ArrayList<>();

    public SkipErrorRuleList(String slotName) {
        this.slotName = slotName;
        // Without autoerror_rules the file is null, so nothing is read, save writes nothing and
        // the rules live only in memory.
        this.file = Main.config.autoerror_rules ? new File(Main.config.autoerror_rules_save_dir, slotName + ".rules") : null;
        if (file != null && file.exists()) {
            try {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                List<Rule> saved = new Gson().fromJson(json, new TypeToken<List<Rule>>() {}.getType());
                // Gson yields null for an empty file, which keeps the empty list. A read or parse
                // failure is only logged, and the slot starts with no rules.
                if (saved != null) rules = saved;
                Logger.DEBUG1("SkipErrorRuleList: " + rules.size() + " rule(s) read from " + file);
            } catch (Exception e) {
                Logger.DEBUG1("SkipErrorRuleList: read " + file + ": " + e.getMessage());
            }
        }
    }

    private void save() {
        if (file == null) return;
        try {
            // The whole list replaces the file's content each time. A failed write is only logged,
            // and the in-memory rules stay in force.
            Files.write(file.toPath(), new Gson().toJson(rules).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.DEBUG1("SkipErrorRuleList: write " + file + ": " + e.getMessage());
        }
    }

    public synchronized void add(String ruleString, SqlPerformer.ErrorInfo errorInfo) {
        // Repeated letters such as TTO pass. Any other character, as in TX, and a null or empty
        // string are refused before anything is stored.
        if (ruleString == null || !ruleString.matches("[TOEL]+"))
            throw new IllegalArgumentException("Rule must be made of the letters T (table), O (operation), E (error code), L (LSN): '" + ruleString + "'");
        Rule rule = new Rule();
        rule.letters = ruleString;
        // All four fields are copied whatever the letters are; only the letters decide which of
        // them match compares.
        rule.table = errorInfo.errorSql.tableName;
        rule.operation = errorInfo.errorSql.operationString();
        rule.errCode = errorInfo.sqlErrCodeStr;
        rule.lsn = errorInfo.errorSql.lsn.asString();
        rules.add(rule);
        save();
    }

    /**
     * Returns true at the first matching rule; an empty list never matches.
     */
    public synchronized boolean match(String tableName, String operationString, String sqlErrCodeStr, String lsnString) {
        for (Rule rule : rules) {
            if (rule.match(tableName, operationString, sqlErrCodeStr, lsnString)) return true;
        }
        return false;
    }

    public synchronized String printRules() {
        StringBuilder sb = new StringBuilder("Skip error rules of slot " + slotName + ":\n");
        if (rules.isEmpty()) sb.append("no rules\n");
        for (int i = 0; i < rules.size(); i++) {
            sb.append(i + 1).append(". ").append(rules.get(i)).append("\n");
        }
        return sb.toString();
    }

    public synchronized void clear() {
        rules.clear();
        // Saving right after the clear leaves an empty JSON array in the file, so a restart also
        // begins with no rules.
        save();
    }

    public synchronized boolean isEmpty() {
        return rules.isEmpty();
    }
}
