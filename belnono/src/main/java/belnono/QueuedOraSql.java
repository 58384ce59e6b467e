package belnono;

import java.util.List;

import org.postgresql.replication.LogSequenceNumber;

/**
 * One statement queued for the target database by SqlBuilder and run by SqlPerformer.
 * sqlType: 1 commit, 2 truncate, 3 insert, 4 update, 5 delete.
 */
public class QueuedOraSql {
    /**
     * Index 0 is the fallback for an sqlType outside 1..5. The other positions must match the
     * sqlType codes.
     */
    private static final String[] OPERATIONS = {"?", "COMMIT", "TRUNCATE", "INSERT", "UPDATE", "DELETE"};

    byte sqlType;
    String tableName;
    PgDecoder.PgTable pgTable;
    String stmtStr;
    List<SqlBuilder.BindVariable> bindVariables;
    LogSequenceNumber lsn;
    /**
     * This is null for everything except a commit. For a commit it is the end of the transaction.
     */
    LogSequenceNumber nextStartLsn;
    /**
     * This is added to and removed from counters.sqlQueueBytes, so it must not change while the
     * statement is queued.
     */
    long size;
    boolean checkUpdtCount;
    long commitTime;

    public QueuedOraSql(byte sqlType, String tableName, PgDecoder.PgTable pgTable, String stmtStr,
            List<SqlBuilder.BindVariable> bindVariables, LogSequenceNumber lsn, LogSequenceNumber nextStartLsn,
            long size, boolean checkUpdtCount) {
        this.sqlType = sqlType;
        this.tableName = tableName;
        this.pgTable = pgTable;
        this.stmtStr = stmtStr;
        this.bindVariables = bindVariables;
        this.lsn = lsn;
        this.nextStartLsn = nextStartLsn;
        this.size = size;
        this.checkUpdtCount = checkUpdtCount;
    }

    // a commit: lsn of the commit record, nextStartLsn the end of the transaction
    public QueuedOraSql(byte sqlType, LogSequenceNumber lsn, LogSequenceNumber nextStartLsn, long size, long commitTime) {
        this.sqlType = sqlType;
        this.lsn = lsn;
        this.nextStartLsn = nextStartLsn;
        this.size = size;
        this.commitTime = commitTime;
    }

    // the operation's name, e.g. "INSERT"
    public String operationString() {
        return sqlType > 0 && sqlType < OPERATIONS.length ? OPERATIONS[sqlType] : OPERATIONS[0];
    }

    // the short form shown in the message history, e.g. "I"
    public String operation() {
        // For example "COMMIT" gives "C", and an unknown type gives "?".
        return operationString().substring(0, 1);
    }
}
