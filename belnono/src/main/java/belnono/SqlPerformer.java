/*
 * Replays a slot's queue of decoded change statements against a target database over JDBC, on its
 * own thread. The run loop takes items from the slot instance's queue and groups consecutive items
 * that share the same statement text into one prepared batch. It binds each value by its
 * configured type map and executes the statement; commit items write the slot's LSN row and commit
 * the connection. On a SQL failure it builds an ErrorInfo and may skip the item through the
 * PostgreSQL error log and skip rules; otherwise it puts the slot into the error state, where
 * doContinue or doRestart decide what happens next.
 */
package belnono;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;
import org.postgresql.replication.LogSequenceNumber;

public class SqlPerformer implements Runnable
{

    /**
     * Thrown by procBulk when every update count must be 1 and one is not. It carries the full
     * count array, so collectErrorInfo can blame the first bad item and forbid both continuing and
     * skip rules.
     */
    private class IncompleteBatchUpdateException extends BatchUpdateException
    {
        public IncompleteBatchUpdateException(String message, int[] updateCounts)
        {
            super(message, updateCounts);
        }
    }

    /**
     * Thrown by procSingle when the one-row check fails. The single count is stored in a
     * one-element array so that error handling can read it the same way as batch counts, and
     * collectErrorInfo gives it its own error code.
     */
    private class IncompleteUpdateSQLException extends SQLException
    {
        int[] updateCounts = new int[1];

        public IncompleteUpdateSQLException(int updateCount)
        {
            super("ERROR: updateCount = " + updateCount);
            this.updateCounts[0] = updateCount;
        }
    }

    /**
     * Snapshot of one failed execution, built by collectErrorInfo and kept in errorInfo while the
     * slot is in the error state. The skip path and doContinue read it to write the failure to the
     * error log and to drop the failed items.
     */
    public class ErrorInfo
    {
        Exception e;
        QueuedOraSql errorSql;
        /**
         * The batch that was running when the failure happened. It is the same list object that
         * run keeps in qList, so removing items from it changes what the next pass executes.
         */
        List<QueuedOraSql> errorList;
        /**
         * Per-item counts, as reported by the driver or by the count check; for a single statement
         * this is a one-element array.
         */
        int[] updateCounts;
        /**
         * Number of items in the failed batch; it stays 0 for a single statement, which is how the
         * error report tells the two cases apart.
         */
        int batchCount = 0;
        /**
         * Batch items whose count is not 1, tallied only when the batch requires exact counts.
         */
        int incompleteCount = 0;
        int sqlErrCode = 0;
        String sqlErrCodeStr;
        String sqlErrm;
        String javaErrm;
        String selectText;
        String insertText;
        String updateText;
        String genDmlErr;
        String pgErrorLogError;
        /**
         * Whether continuing past this failure may be offered. It is false when no error log
         * exists, or when a batch failed in a way that does not identify one skippable item.
         */
        boolean allowContinue = true;
        /**
         * Whether a skip rule may be applied; autoSkipCompletePartAndError gives up at once when
         * this is cleared.
         */
        boolean allowAddSkipRuleAllowed = true;
    }

    /**
     * Parses "D" values, which must be plain yyyy-MM-dd text.
     */
    private final DateTimeFormatter dateFormatter       = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Timestamp formatters are chosen by text length in doBindVariables, and the F number is the
     * count of fractional-second digits; for example, a 23-character text of the form yyyy-MM-dd
     * HH:mm:ss.SSS uses F3.
     */
    private final DateTimeFormatter timestampFormatter_F6 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
    private final DateTimeFormatter timestampFormatter_F5 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSS");
    private final DateTimeFormatter timestampFormatter_F4 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSS");
    private final DateTimeFormatter timestampFormatter_F3 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private final DateTimeFormatter timestampFormatter_F2 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SS");
    private final DateTimeFormatter timestampFormatter_F1 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
    private final DateTimeFormatter timestampFormatter_F0 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Variants with an x offset pattern for "TZ" values. Each is three characters longer than its
     * plain form, the size of an hour-only offset such as +03, so F0x takes 22 characters and F6x
     * takes 29.
     */
    private final DateTimeFormatter timestampFormatter_F6x = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSx");
    private final DateTimeFormatter timestampFormatter_F5x = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSx");
    private final DateTimeFormatter timestampFormatter_F4x = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSx");
    private final DateTimeFormatter timestampFormatter_F3x = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSx");
    private final DateTimeFormatter timestampFormatter_F2x = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSx");
    private final DateTimeFormatter timestampFormatter_F1x = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.Sx");
    private final DateTimeFormatter timestampFormatter_F0x = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssx");
    /**
     * Reads an offset written as hours, minutes and seconds separated by colons; it is used only
     * when the text matches the pattern checked in the "TZ" case.
     */
    private final DateTimeFormatter timestampFormatter_F0xxxxxx = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssxxxxx");

    /**
     * Total bytes of the large objects bound by the current statement or batch. It is reset before
     * binding and added to the slot counters only after a successful execute.
     */
    private long blobBytes;

    /**
     * Each current_ flag holds the setting already applied to the session, and each public do_
     * flag holds the requested one. checkNowait and oraTrace issue a statement only when the two
     * differ, then copy the request over.
     */
    private boolean current_write_nowait = false;
    public boolean do_write_nowait = false;
    private boolean current_ora_trace = false;
    public boolean do_ora_trace = false;

    private SlotInstance slotInstance = null;        // ref to Slot instance
    /**
     * Target connection with auto-commit off. Rows become durable only when procCommit commits,
     * and a rollback discards them.
     */
    private Connection oraConn;
    /**
     * Separate PostgreSQL connection, used only to open the large objects named by "L" bind
     * values.
     */
    private PGConnection pgLobConn = null;

    /**
     * Prepared once in run and reused for every commit, so the LSN row is written in the same
     * transaction as the data it follows.
     */
    private CallableStatement commitCs = null;
    /**
     * When set, collectBulkList also takes commits into a batch, and splitBulkList then executes
     * only the last of them.
     */
    private boolean deferredCommits = false;        // set for slots whose name ends with "_dc"
    public MsgHistory hist;

    /**
     * Stays null unless error logging is enabled in the config; while it is null, no failure can
     * be skipped or continued.
     */
    PgErrorLog pgErrorLog = null;
    public SkipErrorRuleList skipErrorRuleList = null;
    public ErrorInfo errorInfo = null;

    /**
     * When false, every item runs on its own even if bulk mode is on, and pending segments are
     * drained one item per pass.
     */
    public boolean batch_mode = true;
    /**
     * Set by doRestart. The run loop acts on it at the start of its next pass outside the error
     * state, dropping its pending item, batch and segments.
     */
    public boolean do_restart_slot = false;

    /**
     * Set to -1 at the start of each pass and to the current time in milliseconds just before each
     * execute; the debug logs derive execute times from it.
     */
    public long startRequestTime = -1;
    /**
     * Seconds between now and the commit time of the last committed transaction, as computed in
     * procCommit; it is volatile, so reads from other threads see the latest value.
     */
    public volatile long transactionTimeLag;

    /**
     * Seconds from 1970 to the PostgreSQL epoch, used to bring the current time onto the same
     * scale as the commit times.
     */
    private static final long PG_EPOCH_FROM_1970_SEC = PgDecoder.PG_EPOCH.getEpochSecond();
    public volatile LogSequenceNumber lastIdleReceivedLSN = LogSequenceNumber.valueOf(0L);

    // ================================================

    public SqlPerformer(SlotInstance slotInstance) throws SQLException
    {
        // Opens the target connection with auto-commit off, then tags the session with a client
        // name and an application name built from the slot name.
        this.slotInstance = slotInstance;
        oraConn = DriverManager.getConnection(Main.config.tdb_db_url, Main.config.tdb_username, Main.config.tdb_password);
        oraConn.setAutoCommit(false);
        Utils.executeStatement(oraConn, "set clientname 'PG2SYBASE'");
        Utils.executeStatement(oraConn, "set clientapplname 'Performer/" + slotInstance.configSlot.slot + "'");

        // The large object connection also runs with auto-commit off, because the PostgreSQL JDBC
        // large object API must be used inside a transaction.
        Connection pgLobConn0 = DriverManager.getConnection(Main.config.pg_db_url, Main.config.pg_username, Main.config.pg_password);
        Utils.executeStatement(pgLobConn0, "set application_name = 'Pg2OraSync LO (" + slotInstance.configSlot.slot + ")'");
        pgLobConn0.setAutoCommit(false);
        pgLobConn = (PGConnection)pgLobConn0;

        if(Main.config.pg_error_log_enable)
            pgErrorLog = new PgErrorLog(null, false);

        // The pattern matches any slot name that ends in "_dc", for example "orders_dc".
        if(slotInstance.configSlot.slot.matches("^.*_dc$"))
            deferredCommits = true;

        // Message history is kept only when the configured size is positive.
        if(Main.config.msg_history_size > 0)
            hist = new MsgHistory(Main.config.msg_history_size);

        // Skip rules are loaded per slot name and consulted by autoSkipCompletePartAndError.
        skipErrorRuleList = new SkipErrorRuleList(slotInstance.configSlot.slot);
    }

    // ================================================

    private String debugString(String s, int len)
    {
        // Formats a value for the debug logs as its length in parentheses followed by at most len
        // leading characters; for "abcdef" with len 3 the result is "(6) abc".
        if(s == null)
            return "NULL";

        return "(" + s.length() + ") " + s.substring(0, (s.length() > len ? len : s.length()));
    }

    // decodes a hex string, skipping its two-character prefix
    private byte[] hexStringToByteArray(String s)
    {
        // Two hex digits make one byte, read from offset 2 onward. For a six-character input
        // ending in "0aff", len is 4 and the result is the two bytes 0x0A and 0xFF.
        int len = s.length() - 2;
        byte[] data = new byte[len / 2];

        for(int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(s.charAt(i + 2), 16) << 4) + Character.digit(s.charAt(i + 1 + 2), 16));

        return data;
    }

    // ================================================

    private String getJavaErrm(Exception e)
    {
        // Builds the text used in error reports and alerts: the exception's toString, then one
        // line for each stack frame, ending with a newline.
        StringBuilder javaErrm = new StringBuilder(e.toString());
        StackTraceElement[] te = e.getStackTrace();
        javaErrm.append("\njava StackTrace:");
        for(int i = 0; i < te.length; i++)
            javaErrm.append("\n").append(te[i].toString());
        return javaErrm.append("\n").toString();
    }

    // ================================================

    private List<InputStream> doBindVariables(PreparedStatement stmt, List<SqlBuilder.BindVariable> bindVariables) throws SQLException, IOException, ParseException
    {
        // Returns the large object streams opened while binding, or null if none were opened. The
        // caller must keep them open until the statement executes and close them afterwards, as
        // the finally blocks of procBulk and procSingle do.
        List<InputStream> lobStreamList = null;

        // JDBC parameter positions are 1-based, so variable i binds to position i + 1; the list
        // order must match the placeholders in the statement text.
        for(int i = 0; i < bindVariables.size(); i++)
        {
            SqlBuilder.BindVariable v = bindVariables.get(i);
            // if content = null, bind it like VARCHAR
            if(v.content == null)
                stmt.setString(i + 1, null);
            else
            {
                // The type map code of the variable's PostgreSQL type selects the binding below. A
                // type without a code stops binding with a RuntimeException, which run reports as
                // a non-SQL error.
                PgType pgType = Main.mapPgTypes.get(v.pgTypeInt);
                String map_type = pgType.typemap;
                if(map_type == null)
                    throw new RuntimeException("bindContent: undefined action for pg type '" + v.pgTypeInt + "'.");
                
                // check content for valmap (if it not NULL)
                if(pgType.valmap != null)
                    v.content = pgType.valmap.get(v.content);
                    
                if(Main.debug_mode)
                    Logger.DEBUG("bind variable " + i + " pg_type = " + v.pgTypeInt + " map as " + map_type + "  content = " + debugString(v.content, 32));

                switch(map_type)
                {
                    case "S":
                        stmt.setString(i + 1, v.content);
                        break;
                    case "I1":
                        if(v.content == null)
                        {
                            stmt.setString(i + 1, null);
                        }
                        else
                        {
                            // "I1" through "I8" parse the text into a byte, short, int or long;
                            // text outside the range throws NumberFormatException and fails the
                            // statement.
                            stmt.setByte(i + 1, Byte.parseByte(v.content));
                        }
                        break;
                    case "I2":
                        if(v.content == null)
                        {
                            stmt.setString(i + 1, null);
                        }
                        else
                        {
                            stmt.setShort(i + 1, Short.parseShort(v.content));
                        }
                        break;
                    case "I4":
                        if(v.content == null)
                        {
                            stmt.setString(i + 1, null);
                        }
                        else
                        {
                            stmt.setInt(i + 1, Integer.parseInt(v.content));
                        }
                        break;
                    case "I8":
                        if(v.content == null)
                        {
                            stmt.setString(i + 1, null);
                        }
                        else
                        {
                            stmt.setLong(i + 1, Long.parseLong(v.content));
                        }
                        break;
                    case "NU":
                        if(v.content == null)
                        {
                            stmt.setString(i + 1, null);
                        }
                        else
                        {
                            // "NU" keeps the exact decimal value by parsing the text into a
                            // BigDecimal.
                            stmt.setBigDecimal(i + 1, new BigDecimal(v.content));
                        }
                        break;
                    case "M":
                        if(v.content == null)
                        {
                            stmt.setString(i + 1, null);
                        }
                        else
                        {
                            // "M" turns commas into dots and then keeps only the text before the
                            // first ordinary space, so "12,50 xyz" becomes "12.50".
                            String newVal = v.content.replace(",", ".").split("\\ ")[0];
                            newVal = newVal.replace('\u202f', ' '); // narrow no-break space
                            newVal = newVal.replaceAll("\\s", "");        // remove white space
                            // Strips any remaining horizontal whitespace at either end before
                            // BigDecimal parses the text.
                            newVal = newVal.replaceAll("(^\\h*)|(\\h*$)","");

                            Logger.DEBUG("newVal = " + newVal);
                            stmt.setBigDecimal(i + 1, new BigDecimal(newVal));
                        }
                        break;
                    case "N":
                        if(v.content == null)
                        {
                            stmt.setString(i + 1, null);
                        }
                        else
                        {
                            stmt.setString(i + 1, v.content);
                        }
                        break;
                    case "D":
                        if(v.content == null)
                        {
                            stmt.setDate(i + 1, null);
                        }
                        else
                        {
                            // The date is parsed with the ISO pattern and bound as a
                            // java.sql.Date; text in any other form throws DateTimeParseException.
                            stmt.setDate(i + 1, Date.valueOf(LocalDate.parse(v.content, dateFormatter)));
                        }
                        break;
                    case "T":
                        {
                            if(v.content == null)
                            {
                                stmt.setTimestamp(i + 1, null);
                            }
                            else
                            {
                                DateTimeFormatter formatter = null;
                                // The length gives the number of fractional digits. A 19-character
                                // text has none, and each digit adds one more character after the
                                // dot, so lengths 21 to 26 mean 1 to 6 digits; length 20, or any
                                // other length, throws.
                                switch(v.content.length())
                                {
                                    case 19:
                                        formatter = timestampFormatter_F0;
                                        break;
                                    case 21:
                                        formatter = timestampFormatter_F1;
                                        break;
                                    case 22:
                                        formatter = timestampFormatter_F2;
                                        break;
                                    case 23:
                                        formatter = timestampFormatter_F3;
                                        break;
                                    case 24:
                                        formatter = timestampFormatter_F4;
                                        break;
                                    case 25:
                                        formatter = timestampFormatter_F5;
                                        break;
                                    case 26:
                                        formatter = timestampFormatter_F6;
                                        break;
                                    default:
                                        throw new RuntimeException("bindContent: unknown timestamp format.");
                                }
                                stmt.setTimestamp(i + 1, Timestamp.valueOf(LocalDateTime.parse(v.content, formatter)));
                            }

                            break;
                        }
                    case "TZ":
                        {
                            if(v.content == null)
                            {
                                stmt.setTimestamp(i + 1, null);
                            }
                            else
                            {
                                OffsetDateTime o;
                                // This branch takes only whole-second text; a text with fractional
                                // seconds falls through to the length switch below.
                                if(v.content.matches("^\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d:\\d\\d$"))
                                {
                                    o = OffsetDateTime.parse(v.content, timestampFormatter_F0xxxxxx);
                                    // The text has an hh:mm:ss offset, which the fixed-length
                                    // formats below cannot read, so it is parsed as an
                                    // OffsetDateTime and bound as its instant.
                                    stmt.setTimestamp(i + 1, Timestamp.from(o.toInstant()));
                                }
                                else
                                {
                                    DateTimeFormatter formatter = null;
                                    // Each length is that of the plain form plus three for an
                                    // hour-only offset: 22 for no fraction, then 24 to 29 for 1 to
                                    // 6 fractional digits.
                                    switch(v.content.length())
                                    {
                                        case 22:
                                            formatter = timestampFormatter_F0x;
                                            break;
                                        case 24:
                                            formatter = timestampFormatter_F1x;
                                            break;
                                        case 25:
                                            formatter = timestampFormatter_F2x;
                                            break;
                                        case 26:
                                            formatter = timestampFormatter_F3x;
                                            break;
                                        case 27:
                                            formatter = timestampFormatter_F4x;
                                            break;
                                        case 28:
                                            formatter = timestampFormatter_F5x;
                                            break;
                                        case 29:
                                            formatter = timestampFormatter_F6x;
                                            break;
                                        default:
                                            throw new RuntimeException("bindContent: unknown timestamp format.");
                                    }
                                    // The parsed offset is applied when converting to an Instant,
                                    // so the bound timestamp marks the same moment whatever offset
                                    // the source used.
                                    stmt.setTimestamp(i + 1, Timestamp.from(OffsetDateTime.parse(v.content, formatter).toInstant()));
                                }
                            }

                            break;
                        }
                    case "TI":
                        {
                            // "TI" binds, as a string, the text that Utils.intervalParse returns
                            // for the interval content.
                            String s = Utils.intervalParse(v.content);

                            stmt.setString(i + 1, s);

                            break;
                        }
                    case "U":
                        {
                            if(v.content == null)
                            {
                                stmt.setString(i + 1, null);
                            }
                            else
                            {
                                // "U" drops the dashes and upper-cases the hex digits, so "ab-cd"
                                // is bound as "ABCD".
                                String s = v.content.replace("-", "").toUpperCase();

                                if(Main.debug_mode)
                                    Logger.DEBUG("HEX = " + s);

                                stmt.setString(i + 1, s);
                            }
                            break;
                        }
                    case "H":
                        if(v.content == null)
                        {
                            stmt.setString(i + 1, null);
                        }
                        else
                        {
                            // "H" binds the text without its first two characters as a string,
                            // while "B" decodes text of the same form into bytes.
                            stmt.setString(i + 1, v.content.substring(2));
                        }
                        break;
                    case "B":
                        if(v.content == null)
                        {
                            stmt.setBytes(i + 1, null);
                        }
                        else
                        {
                            stmt.setBytes(i + 1, hexStringToByteArray(v.content));
                        }
                        break;
                    case "L":
                        {
                            if(v.content == null)
                            {
                                stmt.setString(i + 1, null);
                            }
                            else
                            {
                                // "L" content is a large object OID. The object is opened
                                // read-only on the large object connection and streamed into the
                                // parameter.
                                int oid = Integer.parseInt(v.content);

                                LargeObjectManager lobj = pgLobConn.getLargeObjectAPI();
                                LargeObject lo = lobj.open(oid, LargeObjectManager.READ);

                                // The object's size is added as it is bound, but it reaches the
                                // counters only if execution succeeds.
                                blobBytes += lo.size64();
                                InputStream lois = lo.getInputStream();
                                stmt.setBlob(i + 1, lois);

                                // The list is created lazily, so a statement without large objects
                                // returns null.
                                if(lobStreamList == null)
                                    lobStreamList = new ArrayList<>();
                                lobStreamList.add(lois);
                            }

                            break;
                        }
                    default:
                        throw new RuntimeException("bindContent: unknown map type '" + map_type + "'.");
                }
            }
        }

        return lobStreamList;
    }

    // ================================================

    private QueuedOraSql getElement()
    {
        // Waits up to one second for an item. On timeout it returns null so run can do idle work;
        // an interrupt just starts another poll.
        QueuedOraSql qsql = null;
        while(true)
        {
            try
            {
                qsql = slotInstance.sqlQueue.poll(1L, TimeUnit.SECONDS);     // wait up to 1 second
            }
            catch(InterruptedException ignored)
            {
                continue;       // poll again after interruption
            }
            
            // The queue size counter drops by the item's size as soon as the item leaves the
            // queue.
            if(qsql != null)
                slotInstance.counters.sqlDec(qsql.size);
        
            return qsql;
        }
    }

    // ================================================

    private void procBulk(List<QueuedOraSql> qList) throws SQLException, IOException, Exception
    {
		// Runs every item as one JDBC batch of the first item's statement text. This works because
		// collectBulkList only groups items with identical text and splitBulkList takes the
		// commits out, so each item binds the same placeholders.
		if(Main.debug_mode)
			Logger.DEBUG("BULK operation on " + qList.size() + " items");

		List<InputStream> lobStreamList = null;
        blobBytes = 0;

        PreparedStatement cs = oraConn.prepareStatement(qList.get(0).stmtStr);
        try
        {
            for(int i = 0; i < qList.size(); i++)
            {
                QueuedOraSql qsql = qList.get(i);
                Logger.DEBUG("***** qsql.tableName = " + qsql.tableName);
                // Each row's large object streams are gathered so they stay open until
                // executeBatch and are all closed in the finally block.
                List<InputStream> rowStreams = doBindVariables(cs, qsql.bindVariables);
                if(rowStreams != null)
                {
                    if(lobStreamList == null)
                        lobStreamList = new ArrayList<>();
                    lobStreamList.addAll(rowStreams);
                }

		        cs.addBatch();
            }

            if(Main.debug_mode)
            {
                Logger.DEBUG("executeBatch() " + qList.size() + " items");
            }

            // The start time is taken after all rows are bound, so the logged execute time covers
            // only the round trip of the batch.
            startRequestTime = System.currentTimeMillis();
            int[] updateCounts = cs.executeBatch();

            if(Main.debug_mode)
            {
                Logger.DEBUG("execute time " + ((System.currentTimeMillis() - startRequestTime) / 1000.0));
                Logger.DEBUG("updateCounts.length = " + updateCounts.length);
            }
            
            // Only the first item's flag is checked, since all items share its statement. Each
            // count must be exactly 1, so a batch of 3 that returns [1, 0, 1] throws with the
            // counts attached, and collectErrorInfo blames item 1.
            if(qList.get(0).checkUpdtCount)
            {
                for(int i = 0; i < updateCounts.length; i++)
                {
                    if(updateCounts[i] != 1)
                        throw new IncompleteBatchUpdateException("ERROR: updateCounts[" + i + "] = " + updateCounts[i], updateCounts);
                }
            }

            // Large object bytes are counted only after both the batch and the count check have
            // passed.
            slotInstance.counters.incCompleteBlob(blobBytes);
        }
        finally
        {
            // Close streams from LOB, after an error too
            if(lobStreamList != null)
            {
                for(int i = 0; i < lobStreamList.size(); i++)
                    lobStreamList.get(i).close();
            }
            cs.close();
        }
    }

    // ================================================

    private void procSingle(QueuedOraSql qsql) throws SQLException, IOException, Exception
    {
		// Executes one non-commit item through a callable statement, binding its values when it
		// has any. For types 4 and 5 it enforces the one-row update count when the item asks for
		// it.
		if(Main.debug_mode)
			Logger.DEBUG("SINGLE operation");

		List<InputStream> lobStreamList = null;

		CallableStatement cs = oraConn.prepareCall(qsql.stmtStr);
        try
        {
            // Items without bind variables, such as truncates, execute their text as it is and
            // skip large object counting.
            if(qsql.bindVariables == null)
            {
                startRequestTime = System.currentTimeMillis();
                cs.execute();
                Logger.DEBUG("");
            }
            else
            {
                blobBytes = 0;
                Logger.DEBUG("***** qsql.tableName = " + qsql.tableName);
                lobStreamList = doBindVariables(cs, qsql.bindVariables);
                
                startRequestTime = System.currentTimeMillis();
                cs.execute();
                if(Main.debug_mode)
                    Logger.DEBUG("execute time " + ((System.currentTimeMillis() - startRequestTime) / 1000.0));

                slotInstance.counters.incCompleteBlob(blobBytes);
            }
    
            // For these types, a count other than 1 fails with IncompleteUpdateSQLException when
            // checkUpdtCount is set; for example, an update that touches no row raises "ERROR:
            // updateCount = 0".
            if(qsql.sqlType == 4 || qsql.sqlType == 5)
            {
                int updateCount = cs.getUpdateCount();
                if(updateCount != 1 && qsql.checkUpdtCount)
                    throw new IncompleteUpdateSQLException(updateCount);
            }
        }
        finally
        {
            // close LOB streams after execute(), or after its error
            if(lobStreamList != null)
            {
                for(int i = 0; i < lobStreamList.size(); i++)
                    lobStreamList.get(i).close();
            }
            cs.close();
        }
	}

    // ================================================

    private void procCommit(QueuedOraSql qsql) throws SQLException
    {
        // ----- commit record ------------------------------------
		if(Main.debug_mode)
			Logger.DEBUG("SqlPerformer: Commit");

        if(Main.debug_mode)
        	Logger.DEBUG("SqlPerformer: lsn " + qsql.lsn.asLong());

        // Writes the commit's LSN and the next start LSN into the slot's row of the LSN table,
        // then commits the connection. The row therefore moves together with every statement run
        // since the previous commit, and a rollback discards both.
        commitCs.setLong(1, qsql.lsn.asLong());
        commitCs.setLong(2, qsql.nextStartLsn.asLong());
        commitCs.setString(3, slotInstance.configSlot.slot);
        startRequestTime = System.currentTimeMillis();
        commitCs.execute();
        commitCs.getConnection().commit();
        if(Main.debug_mode)
            Logger.DEBUG("execute time " + ((System.currentTimeMillis() - startRequestTime) / 1000.0));

        // Set only after the commit has succeeded, so a failed commit leaves the recorded LSN
        // unchanged.
        slotInstance.lastCommitedLSN = qsql.nextStartLsn;
        slotInstance.counters.incSqlCommit();

		if(Main.debug_mode)
			Logger.DEBUG("-commit-");

        // lag in seconds between now and the transaction commit time
        long now_sec = Instant.now().getEpochSecond() - PG_EPOCH_FROM_1970_SEC;
        // commitTime is in microseconds since the PostgreSQL epoch, on the same scale as now_sec.
        // If now_sec is 700000010 and commitTime is 700000004000000, the lag is 6 seconds, with
        // integer division dropping any fraction.
        transactionTimeLag = now_sec - qsql.commitTime / 1_000_000L;
	}

    // ================================================

    private void checkNowait() throws SQLException
    {
        // The session statement is issued only when the requested setting differs from the applied
        // one; WAIT is used whenever no-wait is off.
        if(current_write_nowait != do_write_nowait)
        {
            String stmtStr = "ALTER SESSION SET COMMIT_WRITE=WAIT";  // default
            if(do_write_nowait)
                stmtStr = "ALTER SESSION SET COMMIT_WRITE=NOWAIT";
            System.out.println("SqlPerformer: " + stmtStr);
            CallableStatement cs = oraConn.prepareCall(stmtStr);
            cs.execute();
            cs.close();

            // Updated only after the statement succeeds. A failure leaves the applied flag
            // unchanged and reaches run's error handling, so a later pass tries again.
            current_write_nowait = do_write_nowait;
        }
    }

    // ================================================

    private void oraTrace() throws SQLException
    {
        if(current_ora_trace != do_ora_trace)
        {
            // Builds one anonymous block that finds this connection's own session rows by session
            // id and sets or clears the trace event on each. The trace file identifier that
            // carries the slot name is set only when tracing is turned on.
            StringBuilder s = new StringBuilder("begin");
            if(do_ora_trace)    // set tracefileidentifier only if turning tracing on
            {
                s.append(" execute immediate 'ALTER SESSION SET TRACEFILE_IDENTIFIER = Pg2OraSync_")
                        .append(slotInstance.configSlot.slot).append("';");
            }
            s.append(" for s in (select * from v$session where audsid = userenv('SESSIONID')) loop");
            if(do_ora_trace)    // turn event 10046 on
                s.append(" sys.dbms_system.set_ev(s.SID,s.SERIAL#,10046,12,'');");
            if(!do_ora_trace)   // turn event 10046 off
                s.append(" sys.dbms_system.set_ev(s.SID,s.SERIAL#,10046,0,'');");
            s.append(" end loop;");

            s.append(" end;");

            String stmt = s.toString();
            Logger.DEBUG("oraTrace: sql = " + stmt);
            CallableStatement cs = oraConn.prepareCall(stmt);
            cs.execute();
            cs.close();

            // Records the applied setting only after the block has executed without error.
            current_ora_trace = do_ora_trace;
        }
    }
    // ================================================

    private String valueAsString(int valIndex, QueuedOraSql qsql)
    {
        // Renders bind variable valIndex as literal text for the diagnostic SELECT, INSERT and
        // UPDATE. Null content becomes null, and map types without a case here, such as "M", "TZ"
        // or "L", render as UNSUPPORTED_TYPE.
        SqlBuilder.BindVariable bindVariable = qsql.bindVariables.get(valIndex);
        String map_type = Main.mapPgTypes.get(bindVariable.pgTypeInt).typemap;

        if(bindVariable.content == null)
            return "null";

        switch(map_type)
        {
            case "S":
                return "'" + bindVariable.content + "'";
            case "I1":
            case "I2":
            case "I4":
            case "I8":
                return bindVariable.content;
            case "N":
                return bindVariable.content;
            case "D":
                // Date and timestamp texts are wrapped in conversion calls with format masks, so
                // the generated statement carries each value as a converted literal.
                return "to_date('" + bindVariable.content + "', 'yyyy.mm.dd')";
            case "T":
                return "to_timestamp('" + bindVariable.content + "', 'yyyy.mm.dd hh24:mi:ss.ff')";
            case "B":
            case "H":
                // "B" and "H" both show the hex text without its first two characters.
                return "'" + bindVariable.content.substring(2) + "'";
            default:
                return "UNSUPPORTED_TYPE";
        }
    }

    /**
     * Builds a SELECT by the key columns for types 3, 4 and 5, for the error report. When the item
     * has no table it returns a note instead, and for other types it returns null.
     */
    private String buildSelect(QueuedOraSql qsql)
    {
        switch(qsql.sqlType)
        {
            case 3:
            case 4:
            case 5:
                PgDecoder.PgTable pgTable = qsql.pgTable;
                StringBuilder s = new StringBuilder();

                if(pgTable == null)
                {
                    s.append("no table " + qsql.tableName + " in mapOfTables");
                    return s.toString();
                }

                s.append("select * from ").append(qsql.tableName).append(" where ");
                boolean firstColumn = true;

                // calculate correct index for bindVariables
                int bindIndex = 0;
                // For an update (4), the keys are bound after all the SET columns, so the key
                // index starts after the non-excluded column count. For an insert (3), the bind
                // list is indexed by the position among the non-excluded columns.
                if(qsql.sqlType == 4)
                    for(PgDecoder.PgColumn pgColumn : pgTable.columns)
                    {
                        if(Main.config.excludeColumn.containsKey(pgColumn.name))
                            continue;
                        bindIndex++;
                    }
                if(qsql.sqlType == 3)    // direct index
                    bindIndex = 0;

                // Example: columns id (key), name, skipped and val, where skipped is excluded. For
                // an insert, id reads bind 0; for an update, the three non-excluded SET values
                // come first, so id reads bind 3.
                for(PgDecoder.PgColumn pgColumn: pgTable.columns)
                {
                    if(Main.config.excludeColumn.containsKey(pgColumn.name))
                        continue;
                    if(pgColumn.isKey)
                    {
                        if(firstColumn)
                            firstColumn = false;
                        else
                            s.append(" and ");
                        s.append(pgColumn.name).append(" = ");
                        s.append(valueAsString(bindIndex, qsql));

                        if(qsql.sqlType == 4)
                            bindIndex++;
                    }
                    if(qsql.sqlType == 3)
                        bindIndex++;
                }
                s.append(";");

                return s.append("\n").toString();
            default:
                return null;
        }
    }

    /**
     * Builds an UPDATE that sets every non-excluded column and filters by the key columns, for the
     * error report. For an update item the key values follow the SET values, where bindIndex
     * already points after the first loop; for an insert item they are read again from the start
     * of the same bind list.
     */
    private String buildUpdate(QueuedOraSql qsql)
    {
        switch(qsql.sqlType)
        {
            case 3:
            case 4:
                PgDecoder.PgTable pgTable = qsql.pgTable;
                StringBuilder s = new StringBuilder();

                if(pgTable == null)
                {
                    s.append("no table " + qsql.tableName + " in mapOfTables");
                    return s.toString();
                }

                s.append("update ").append(qsql.tableName).append(" set ");
                boolean firstColumn = true;

                // fill columns for SET
                int bindIndex = 0;
                for(PgDecoder.PgColumn pgColumn : pgTable.columns)
                {
                    if(Main.config.excludeColumn.containsKey(pgColumn.name))
                        continue;

                    if(firstColumn)
                        firstColumn = false;
                    else
                        s.append(", ");

                    s.append(pgColumn.name).append(" = ").append(valueAsString(bindIndex, qsql));

                    bindIndex++;
                }
                s.append(" where ");
                // fill columns for WHERE
                firstColumn = true;

                // calculate correct index for bindVariables
                if(qsql.sqlType == 3)    // direct index
                    bindIndex = 0;

                for(PgDecoder.PgColumn pgColumn: pgTable.columns)
                {
                    if(Main.config.excludeColumn.containsKey(pgColumn.name))
                        continue;
                    if(pgColumn.isKey)
                    {
                        if(firstColumn)
                            firstColumn = false;
                        else
                            s.append(" and ");

                        s.append(pgColumn.name).append(" = ").append(valueAsString(bindIndex, qsql));

                        if(qsql.sqlType == 4)
                            bindIndex++;
                    }
                    if(qsql.sqlType == 3)
                        bindIndex++;
                }
                s.append(";");

                return s.append("\n").toString();
            default:
                return null;
        }
    }

    /**
     * Builds an INSERT that lists every non-excluded column with the matching bind values in table
     * order. Both loops skip the same excluded names, so the column list and the values stay
     * aligned.
     */
    private String buildInsert(QueuedOraSql qsql)
    {
        switch(qsql.sqlType)
        {
            case 3:
            case 4:
                PgDecoder.PgTable pgTable = qsql.pgTable;
                StringBuilder s = new StringBuilder();

                if(pgTable == null)
                {
                    s.append("no table " + qsql.tableName + " in mapOfTables");
                    return s.toString();
                }

                s.append("insert into ").append(qsql.tableName).append(" ( ");

                boolean firstColumn = true;
                for(PgDecoder.PgColumn pgColumn : pgTable.columns)
                {
                    if(Main.config.excludeColumn.containsKey(pgColumn.name))
                        continue;
                    
                    if(firstColumn)
                        firstColumn = false;
                    else
                        s.append(", ");
                    s.append(pgColumn.name);
                }
                s.append(" ) values ( ");

                firstColumn = true;
                int bindIndex = 0;
                for(PgDecoder.PgColumn pgColumn : pgTable.columns)
                {
                    if(Main.config.excludeColumn.containsKey(pgColumn.name))
                        continue;

                    if(firstColumn)
                        firstColumn = false;
                    else
                        s.append(", ");

                    s.append(valueAsString(bindIndex, qsql));
                    bindIndex++;
                }
                s.append(" );");

                return s.append("\n").toString();
            default:
                return null;
        }
    }

    // ================================================
    // - skip statements after the demo mode limit
    // - with suppressed performing skip DML; commits are
    //   skipped (but counted) only if commits are suppressed too
    private boolean skipByAnyReason(QueuedOraSql qSql)
    {
        // skipping statements in demo mode
        if(Main.demo_mode)
        {
        	// In demo mode, every item is dropped once more than 1000 commit messages have been
        	// counted.
        	if(slotInstance.counters.commitMsgCount > 1000)
        	{
        		return true;
        	}
        }			

        if(Main.config.tdb_suppress_performing)
        {
            // Throughout this class, sqlType 1 marks a commit item.
            if(qSql.sqlType != 1)
            {
                if(Main.debug_mode)
                    Logger.DEBUG("Suppress performing DML in Oracle.");
                return true;
            }
            if(Main.config.tdb_suppress_commits)
            {
                if(Main.debug_mode)
                    Logger.DEBUG("Suppress performing commit in Oracle.");
                slotInstance.counters.incSqlCommit();
                return true;
            }
        }

        return false;
    }
    
    // ================================================
    private boolean collectBulkList(QueuedOraSql qSqlFirst, List<QueuedOraSql> qList)
    {
        // Fills qList with qSqlFirst and the items directly behind it in the queue that can share
        // its batch, and returns whether a batch was formed. With batching off, a non-positive
        // maximum batch size or no matching next item, qList stays empty and qSqlFirst runs alone.
        if(batch_mode && Main.bulk_mode)        // process bulk operations if supported
        {
            if(Main.config.tdb_max_batch_size > 0)    // otherwise - don't make a batch now
            {
                int commitCount = 0;

                // collect same statement for prepared bulk operation
                QueuedOraSql qSqlLastCommit = null;
                QueuedOraSql qSql = null;
                do
                {
                    // The item is only peeked at and removed once it is known to fit, so the first
                    // item that does not match stays queued for the next getElement.
                    qSql = slotInstance.sqlQueue.peek();
                    if(qSql == null)
                        break;

                    // collect the same statements, and with deferred commits the commits between them too
                    if((deferredCommits && qSql.sqlType == 1) || ((qSql.sqlType != 1) && (qSql.sqlType == qSqlFirst.sqlType) && qSql.stmtStr.equals(qSqlFirst.stmtStr)))
                    {
                        if(qList.isEmpty())
                        {
                            // The first item is added only once something joins, so an empty list
                            // still means that no batch was formed.
                            qList.add(qSqlFirst);
                        }

                        qList.add(qSql);
                        slotInstance.sqlQueue.remove();
                        slotInstance.counters.sqlDec(qSql.size);

                        if(qSql.sqlType == 1)
                            commitCount++;

                        // Commits do not count toward the size limit: with a maximum of 100 and 3
                        // commits taken, collection stops at 103 items, the first item included.
                        if(qList.size() < (Main.config.tdb_max_batch_size + commitCount))
                            continue;
                        else
                            break;
                    }
                    break;
                } while(true);
            }
        }

        if(qList.isEmpty())
        {
            return false;
        }
        return true;
    }

    // ================================================
    private List<QueuedOraSql> splitBulkList(List<QueuedOraSql> qList, List<List<QueuedOraSql>> qExtraSegments)
    {
        // Acts only with deferred commits and cuts the list at its last commit. Items before that
        // commit become the returned batch, and the commits among them are counted but never
        // executed. The last commit and the items after it are appended to qExtraSegments as two
        // segments for later passes; for example, [I, C, I, C, I] returns [I, I] and adds [C] and
        // [I].
        if(!deferredCommits)
            return qList;

        // check commit in the list 
        int splitIndex = -1;
        for(int i = qList.size() - 1; i >= 0; i--)
        {
            if(qList.get(i).sqlType == 1)
            {
                splitIndex = i;
                break;
            }
        }
        // Without any commit in the list, the whole list stays one batch.
        if(splitIndex == -1)
            return qList;
                
        QueuedOraSql qsqlCommit = qList.get(splitIndex);
            
        List<QueuedOraSql> qList1 = new ArrayList<>();
        for(int i = 0; i < splitIndex; i++)
        {
            QueuedOraSql qsql = qList.get(i);
            if(qsql.sqlType == 1)
                slotInstance.counters.incSqlCommit();
            else
                qList1.add(qsql);
        }

        List<QueuedOraSql> qList2 = new ArrayList<>();
        for(int i = splitIndex + 1; i < qList.size(); i++)
            qList2.add(qList.get(i));

        List<QueuedOraSql> qListCommit = new ArrayList<>();
        qListCommit.add(qsqlCommit);

        qExtraSegments.add(qListCommit);
        qExtraSegments.add(qList2);

        return qList1;
    }

    // ================================================

    private ErrorInfo collectErrorInfo(Exception e, QueuedOraSql qSql, List<QueuedOraSql> qList)
    {
        // Fills an ErrorInfo for a failure of either a single item (qSql set) or a batch (qSql
        // null, with qList as the batch). It settles the error code text, which item is blamed,
        // whether continuing and skip rules are allowed, and, when configured, the diagnostic DML.
        final ErrorInfo errorInfo = new ErrorInfo();

        errorInfo.e = e;

        errorInfo.javaErrm = getJavaErrm(e);
        errorInfo.sqlErrCodeStr = "-";
        if(e instanceof SQLException)
        {
            if(e instanceof IncompleteUpdateSQLException)
                errorInfo.sqlErrCode = 20999;        // pseudo-error code
            else
                errorInfo.sqlErrCode = ((SQLException)e).getErrorCode();

            // Zero-pads the code to five digits; for example, code 1 becomes "ORA-00001".
            errorInfo.sqlErrCodeStr = String.format("ORA-%05d", errorInfo.sqlErrCode);
            errorInfo.sqlErrm = e.getMessage();
        }

        // Continuing needs the error log, because doContinue writes the failure there.
        errorInfo.allowContinue = true;
        if(pgErrorLog == null)
            errorInfo.allowContinue = false;

        if(e instanceof IncompleteUpdateSQLException)
        {
            errorInfo.updateCounts = ((IncompleteUpdateSQLException)e).updateCounts;
        }

        if(qSql != null)
            errorInfo.errorSql = qSql;
        else
        {
            errorInfo.batchCount = qList.size();
            errorInfo.errorList = qList;
            if(e instanceof BatchUpdateException)
            {
                errorInfo.updateCounts = ((BatchUpdateException)e).getUpdateCounts();
                // Counts are tallied only when the batch requires exact counts; for example, [1,
                // 0, 1] gives an incompleteCount of 1, which forbids both continuing and skip
                // rules.
                if(qList.get(0).checkUpdtCount)
                {
                    for(int i = 0; i < errorInfo.updateCounts.length; i++)
                    {
                        if(errorInfo.updateCounts[i] != 1)
                            errorInfo.incompleteCount++;
                    }
                }
                if(errorInfo.incompleteCount > 0)
                {
                    errorInfo.allowContinue = false;
                    errorInfo.allowAddSkipRuleAllowed = false;
                }

                // Проверим - вдруг произошло IncompleteUpdate-Exception?
                if(e instanceof IncompleteBatchUpdateException)
                {
                    errorInfo.allowContinue = false;
                    errorInfo.allowAddSkipRuleAllowed = false;
                    // The first item whose count is not 1 is the one blamed in the report.
                    for(int i = 0; i < errorInfo.updateCounts.length; i++)
                    {
                        if(errorInfo.updateCounts[i] != 1)
                        {
                            // ищем первый некорректный
                            errorInfo.errorSql = qList.get(i);
                            break;
                        }
                    }
                }
                else if(e instanceof BatchUpdateException)
                    errorInfo.errorSql = qList.get(errorInfo.updateCounts.length);
            }
            else
            {
                // A batch that failed before it ran (prepare or binding): the failed item is not
                // known, so the first is shown, and neither continue nor a skip rule applies.
                errorInfo.errorSql = qList.get(0);
                errorInfo.allowContinue = false;
                errorInfo.allowAddSkipRuleAllowed = false;
            }
        }

        // The diagnostic DML is built only when configured. An error while building it is kept as
        // text in genDmlErr, so the original error is still reported.
        if(Main.config.tdb_on_error_gen_dml)
        {
            try
            {
                errorInfo.selectText = buildSelect(errorInfo.errorSql);
                errorInfo.insertText = buildInsert(errorInfo.errorSql);
                errorInfo.updateText = buildUpdate(errorInfo.errorSql);
            }
            catch(Exception ex)
            {
                errorInfo.genDmlErr = getJavaErrm(ex);
            }
        }

        return errorInfo;
    }

    // ================================================

    private boolean autoSkipCompletePartAndError(ErrorInfo errorInfo)
    {
        // error log is disabled
        if(pgErrorLog == null)
            return false;

        // Ошибка батча, updateCounts - что-то записалось, что-то нет.
        // пока такое не грохаем
        if(errorInfo.e instanceof IncompleteBatchUpdateException)
            return false;

        // A driver batch failure that also has wrong counts is never skipped automatically.
        if(errorInfo.e instanceof BatchUpdateException && errorInfo.incompleteCount > 0)
            return false;

        // a batch that failed before it ran allows no skip rule, so it is not skipped either
        if(!errorInfo.allowAddSkipRuleAllowed)
            return false;

        // The skip rules are matched against the blamed item's table, its operation, the error
        // code text and its LSN.
        final QueuedOraSql eSql = errorInfo.errorSql;
        if(!skipErrorRuleList.match(eSql.tableName, eSql.operationString(), errorInfo.sqlErrCodeStr, eSql.lsn.asString()))
            return false;

        try
        {
            // The failure is skipped only if it is also written to the error log. If that write
            // fails, the error is recorded for the report, and the slot falls into the error state
            // instead.
            pgErrorLog.log(slotInstance, errorInfo);
        }
        catch(Exception pe)
        {
            Logger.DEBUG("$ Save to PgErrorLog Error: " + pe.getMessage());
            if(pe instanceof SQLException)
            {
                Logger.DEBUG("$ ErrorCode = " + ((SQLException)pe).getErrorCode());
                Logger.DEBUG("$ SQLState = " + ((SQLException)pe).getSQLState());
            }
            errorInfo.pgErrorLogError = "ERROR save error log: " + pe.getLocalizedMessage();
            return false;
        }
        
        // тут - в случае ошибки на батче надо выкинуть все, что записалось 
        if(errorInfo.e instanceof BatchUpdateException)
        {
            // Removes the items the driver reported plus the failed one from the batch list shared
            // with run, so the next pass runs the rest; 2 counts in a batch of 5 remove 3 items
            // and leave 2.
            for(int i = 0; i <= errorInfo.updateCounts.length; i++)
                errorInfo.errorList.remove(0);
        }

        if(hist != null)
            hist.add(eSql, null, "skip");

        // Returning true makes run start its next pass without a rollback, so the transaction
        // keeps the work done before the skipped item.
        return true;
    }

    // ================================================

    public boolean doRestart()
    {
        // Rolls back the target connection, clears the history and the saved error, and flags run
        // to drop all pending work. If the rollback fails, it returns false and changes nothing
        // else.
        Logger.DEBUG1("SqlPerformer: doRestart()");

        try
        {
            Logger.DEBUG1("SqlPerformer: rollback...");
            oraConn.rollback();
        }
        catch(SQLException e)
        {
            Logger.DEBUG1("SqlPerformer: Rollback: " + e.getMessage());
            return false;
        }

        if(hist != null)
            hist.clear();

        errorInfo = null;
        do_restart_slot = true;
        return true;
    }

    // ================================================

    public boolean doContinue()
    {
        // Accepts the saved failure: it writes the failure to the error log, removes the failed
        // part of a batch, records a skip in the history and clears errorInfo. If the log write
        // throws SQLException, it returns false and keeps errorInfo. For a single item nothing is
        // removed, because run sets its current item to null on its next pass, so the failed
        // statement is not retried.
        Logger.DEBUG1("SqlPerformer: doContinue()");

        try
        {
            pgErrorLog.log(slotInstance, errorInfo);
        }
        catch(SQLException e)
        {
            Logger.DEBUG("$ ErrorCode = " + e.getErrorCode());
            Logger.DEBUG("$ SQLState = " + e.getSQLState());
            Logger.DEBUG("$ Message = " + e.getMessage());
            errorInfo.pgErrorLogError = "ERROR save error log: " + e.getLocalizedMessage();
            return false;
        }

        if(errorInfo.e instanceof BatchUpdateException)
        {
            for(int i = 0; i <= errorInfo.updateCounts.length; i++)
                errorInfo.errorList.remove(0);
        }

        if(hist != null)
            hist.add(errorInfo.errorSql, null, " (skip)");

        errorInfo = null;                        // return to processing normal way
        return true;
    }
    
    @Override
    public void run()
    {
        Logger.DEBUG("SqlPerformer: start / slot " + slotInstance.configSlot.slot);

		// The commit statement updates the slot's row in the LSN table; it is prepared once here
		// and reused by every procCommit.
		String commitStmtString = "update " + Main.config.tdb_lsn_table + " set lsn = ?, next_lsn = ? where slot_name = ?";
    	try
    	{
    		commitCs = oraConn.prepareCall(commitStmtString);
    	} 
    	catch(SQLException e)
    	{
            Logger.DEBUG(getJavaErrm(e));
    		Main.stopProgram();
    	}


        QueuedOraSql qSql = null;
        // qList and qExtraSegments persist across passes, so a batch left over after a skipped
        // failure, or the segments from splitBulkList, are worked off before any new item is
        // taken.
        List<QueuedOraSql> qList = new ArrayList<>();
        List<List<QueuedOraSql>> qExtraSegments = new ArrayList<>();
        
        while(Main.runningState)
        {
            startRequestTime = -1;
            
            // While the slot is in the error state, no item runs and errorInfo stays as it was
            // built, ready for doContinue or doRestart.
            if(slotInstance.slotState.equals(SlotState.Error))
            {
                Utils.sleepMillis(1000);
                continue;
            }

            if(do_restart_slot)
            {
                qSql = null;
                qList.clear();
                qExtraSegments.clear();
                do_restart_slot = false;
            }

            // Cleared only after the error-state check, so a saved failure survives until the slot
            // leaves that state.
            errorInfo = null;
            try
            {
                // apply trace and nowait settings if they were changed
                oraTrace();
                checkNowait();
                qSql = null;

                // move fragment to the list, if it's exists
                if(qList.isEmpty() && !qExtraSegments.isEmpty())
                {
                    qList = qExtraSegments.get(0);
                    qExtraSegments.remove(0);
                }
                // a one-element fragment is performed as a single statement
                if(qList.size() == 1)
                {
                    // A one-element segment or leftover runs through procSingle or procCommit
                    // instead of as a batch of one.
                    qSql = qList.get(0);
                    qList.remove(0);
                }

                // Don't use batch - use single statement
                if((!batch_mode || !Main.bulk_mode) && qList.size() > 1)
                {
                    // With batching off, a pending batch is drained one item per pass, starting
                    // from the front.
                    qSql = qList.get(0);
                    qList.remove(0);
                }


                // New items are taken from the queue only when nothing is pending.
                if(qSql == null && qList.isEmpty())
                {
                    qSql = getElement();
                    // With force_idle_flushing, an idle second moves lastCommitedLSN up to the
                    // decoder's last idle LSN when that LSN is further ahead.
                    if(qSql == null)
                    {
                        // if there force_idle_flushing setting
                        if(Main.config.force_idle_flushing && slotInstance.pgDecoder.lastIdleReceivedLSN.asLong() > slotInstance.lastCommitedLSN.asLong())
                            slotInstance.lastCommitedLSN = slotInstance.pgDecoder.lastIdleReceivedLSN;
                        continue;
                    }

                    // check rules to skip
                    if(skipByAnyReason(qSql))
                        continue;
                    
                    if(Main.debug_mode)
                        Logger.DEBUG("SqlPerformer: ~~~~~~ statement received: " + qSql.stmtStr);

                    // collect following same statements into one prepared batch
                    if(collectBulkList(qSql, qList))
                    {
                        // When a batch forms, the first item is already inside qList, so qSql is
                        // cleared to route this pass to procBulk.
                        qSql = null;
                        qList = splitBulkList(qList, qExtraSegments);
                    }
                }
                
                Logger.DEBUG("do Ora performing");
                // A single item runs as a commit or as a statement, and the history records it
                // only after it has succeeded.
                if(qSql != null)
                {
                    if(Main.debug_mode)
                        Logger.DEBUG("SqlPerformer: ~~~~~~ statement received: " + (qSql.sqlType == 1 ? "COMMIT" : qSql.stmtStr));
                    if(qSql.sqlType == 1)
                        procCommit(qSql);
                    else
                        procSingle(qSql);
                    if(hist != null)
                        hist.add(qSql, null, null);

                    qSql = null;
                }
                else if(!qList.isEmpty())        // batch, require execute
                {
                    if(Main.debug_mode)
                        Logger.DEBUG("SqlPerformer: ~~~~~~ batch received ( " + qList.size() + " items): " + qList.get(0).stmtStr);

                    procBulk(qList);
                    if(hist != null)
                        hist.add(null, qList, null);

                    // Cleared only after success; on failure qList keeps the batch for
                    // collectErrorInfo and the skip paths.
                    qList.clear();
                }
                        
                Logger.DEBUG("Ora performed");
            }
            catch(SQLException e)
            {
                Logger.DEBUG("Error Ora performing (SQLException)");
                if(e instanceof SQLException)
                    Logger.DEBUG("----> instanceof SQLException");
                if(e instanceof BatchUpdateException)
                    Logger.DEBUG("----> instanceof BatchUpdateException");
                if(e instanceof IncompleteBatchUpdateException)
                    Logger.DEBUG("----> instanceof IncompleteBatchUpdateException");


                // Заполним полную информацию об ошибке
                errorInfo = collectErrorInfo(e, qSql, qList);

                Logger.DEBUG1("~~~ SqlPerformer Error ~~~");
                Logger.DEBUG1(errorInfo.javaErrm);

                // если удалось записать в postgres.errorLog - то просто считаем что все ок.
                if(autoSkipCompletePartAndError(errorInfo))
                    continue;

                // otherwise the slot goes into the error state
                slotInstance.slotState = SlotState.Error;
                // The report names the operation kind by whether a single item was running, then
                // appends the stack trace.
                slotInstance.errorMsg.append("SqlPerformer (").append((qSql == null ? "Batch" : "Single")).append(" operation)\n");
                slotInstance.errorMsg.append("\n").append(errorInfo.javaErrm);

                // Для любых ошибок выполним Rollback Oracle соединения
                try
                {
                    Logger.DEBUG1("do rollback...");
                    slotInstance.errorMsg.append("\ndo Rollback\n");
                    // Any SQL failure that is not skipped rolls back the target connection,
                    // discarding everything done since the last procCommit.
                    oraConn.rollback();
                }
                catch(SQLException rex)
                {
                    Logger.DEBUG1("Rollback: " + rex.getMessage());
                    slotInstance.errorMsg.append("\nRollback error: ").append(rex.getMessage()).append("\n");
                }

                if(errorInfo.pgErrorLogError != null)
                     slotInstance.errorMsg.append("\n<div style=\"color: red; font-size:1em\">ATTENTION! ").append(errorInfo.pgErrorLogError).append("</div>");
                
                // Shows the index range of the batch; for example, 5 items appear as [0..4].
                if(errorInfo.batchCount > 0)
                    slotInstance.errorMsg.append("\n\nBatch operation with " + errorInfo.batchCount + " items [0.." + (errorInfo.batchCount - 1) + "].");
                                                                                                
                if(e instanceof BatchUpdateException)
                {
                    if(errorInfo.errorSql.checkUpdtCount)
                    {
                        for(int i = 0; i < errorInfo.updateCounts.length; i++)
                        {
                            if(errorInfo.updateCounts[i] != 1)
                            {
                                Logger.DEBUG1("ERROR: updateCounts[" + i + "] = " + errorInfo.updateCounts[i]);
                                slotInstance.errorMsg.append("\nERROR: updateCounts[" + i + "] = " + errorInfo.updateCounts[i]);
                            }
                        }
                    }
                    // Fewer counts than items means the driver stopped early, and the count itself
                    // is the index of the failed item.
                    if(errorInfo.updateCounts.length < errorInfo.batchCount)
                    {
                        Logger.DEBUG1("Error occured in " + errorInfo.updateCounts.length + " element of batch.");
                        slotInstance.errorMsg.append("\nError occured in " + errorInfo.updateCounts.length + " element of a batch.");
                    }

                    if(errorInfo.incompleteCount > 0)
                        slotInstance.errorMsg.append("\nItems with incorrect updateCounts: " + errorInfo.incompleteCount);

                    if(errorInfo.incompleteCount > 1)
                        slotInstance.errorMsg.append("\n\n<div style=\"color: red; font-size:1em\">ATTENTION! Several errors occurred while processing the batch!</div>");
                }

                slotInstance.errorMsg.append("\n\n").append(errorInfo.errorSql.stmtStr).append("\n");
                // commits and truncates have no table and no bind variables
                List<PgDecoder.PgColumn> columns = errorInfo.errorSql.pgTable == null ? null : errorInfo.errorSql.pgTable.columns;
                // Each bind variable is listed with its map type and the name of its source
                // column, which is found through pgTableColIndex.
                for(int i = 0; errorInfo.errorSql.bindVariables != null && i < errorInfo.errorSql.bindVariables.size(); i++)
                {
                    SqlBuilder.BindVariable bindVariable = errorInfo.errorSql.bindVariables.get(i);
                    String map_type = Main.mapPgTypes.get(bindVariable.pgTypeInt).typemap;

                    slotInstance.errorMsg.append("\n").append("[").append(i).append("] ").
                            append(map_type).
                            append(" ").append(columns.get(bindVariable.pgTableColIndex).name).
                            append(" = ").append(bindVariable.content);
                }
                
                slotInstance.errorMsg.append("\n\nLSN = " + errorInfo.errorSql.lsn.asString() + " (" + errorInfo.errorSql.lsn.asLong() + ")");
                slotInstance.errorMsg.append("\nsqlErrCode = ").append(errorInfo.sqlErrCodeStr);
                // The alert carries the report up to the error code. The table names and
                // diagnostic DML appended after the divider go only to errorMsg and the log.
                Main.alertManager.add(slotInstance.errorMsg.toString());
                slotInstance.errorMsg.append("\n\n------------------------------\n\n");
                
                PgDecoder.PgTable pgTable = errorInfo.errorSql.pgTable;
                if(pgTable != null)
                {
                    slotInstance.errorMsg.append("PG table = ").append(pgTable.namespace).append(".").append(pgTable.name).append("\n");
                    slotInstance.errorMsg.append("base table = ").append(pgTable.baseSchemaName).append(".").append(pgTable.baseTableName).append("\n");

                    slotInstance.errorMsg.append("final table name = ").append(pgTable.finalTableName).append("\n\n");
                }
                if(errorInfo.genDmlErr != null)
                    slotInstance.errorMsg.append(errorInfo.genDmlErr).append("\n");
                slotInstance.errorMsg.append(errorInfo.selectText).append("\n");
                if(errorInfo.insertText != null)
                    slotInstance.errorMsg.append(errorInfo.insertText).append("\n");
                if(errorInfo.updateText != null)
                    slotInstance.errorMsg.append(errorInfo.updateText).append("\n");

                Logger.DEBUG1(slotInstance.errorMsg.toString());
            }
            catch(Exception e)
            {
                Logger.DEBUG("Error Ora performing (Exception)");
                if(e instanceof SQLException)
                    Logger.DEBUG("----> instanceof SQLException");
                if(e instanceof BatchUpdateException)
                    Logger.DEBUG("----> instanceof BatchUpdateException");
                if(e instanceof IncompleteBatchUpdateException)
                    Logger.DEBUG("----> instanceof IncompleteBatchUpdateException");
                    
                // Non-SQL failures, such as a RuntimeException from binding or an IOException from
                // closing large object streams, put the slot into the error state with only the
                // stack trace. No ErrorInfo is built, so errorInfo stays null.
                slotInstance.slotState = SlotState.Error;
                String javaErrm = getJavaErrm(e);
                
                Logger.DEBUG1("~~~ SqlPerformer Error ~~~");
                Logger.DEBUG1(javaErrm);

                slotInstance.errorMsg.append("SqlPerformer:\n\n").append(javaErrm);
                Main.alertManager.add(slotInstance.errorMsg.toString());

                Logger.DEBUG1(slotInstance.errorMsg.toString());

            }
        }
        // Reached once Main.runningState turns false between passes.
        Logger.DEBUG("SqlPerformer: stop");
    }
}
