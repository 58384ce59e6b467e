/*
 * Runs one replication slot: reads its logical stream and puts each message with its LSN on
 * msgQueue. The PgDecoder thread turns those messages into statements on sqlQueue for the
 * SqlPerformer thread. The start point comes from next_lsn in the target's LSN table, and
 * lastCommitedLSN is reported to the server as flushed and applied on every pass. The three
 * threads share the queues, counters, slotState and errorMsg. Any failure sets Error, and reading
 * pauses until a continue or restart request succeeds.
 */
package belnono;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.postgresql.PGConnection;
import org.postgresql.PGProperty;
import org.postgresql.replication.LogSequenceNumber;
import org.postgresql.replication.PGReplicationStream;

/**
 * One configured slot: reads the slot's logical stream into msgQueue, which its PgDecoder turns
 * into statements on sqlQueue for its SqlPerformer. The three run on their own threads.
 */
public class SlotInstance extends Thread {
    /**
     * Prefix of the logical message after which this slot stops taking new messages.
     */
    private static final String SUSPEND_PREFIX = "Pg2OraSync_SuspendSlot";

    public Config.ConfigSlot configSlot;
    public Counters counters = new Counters();
    public volatile SlotState slotState = SlotState.Active;

    public BlockingQueue<QueuedMessage> msgQueue = new LinkedBlockingQueue<>();
    public BlockingQueue<QueuedOraSql> sqlQueue = new LinkedBlockingQueue<>();

    public PgDecoder pgDecoder;
    public SqlPerformer oraSqlPerformer;
    public Thread threadPgDecoder;
    public Thread threadOraSql;

    /**
     * Loaded from the LSN table at start. Each readStream pass reports it to the server, and a
     * reopened stream starts from it.
     */
    public volatile LogSequenceNumber lastCommitedLSN;
    public volatile long longLastReceivedLSN = 0;
    public volatile LogSequenceNumber lastIdleReceivedLSN = LogSequenceNumber.valueOf(0);
    public volatile long lastMsgTime = System.currentTimeMillis();

    /**
     * slotSuspendIncoming is recomputed each pass from the global suspend flag and
     * slotStopIncoming. slotStopIncoming is set when a suspend message is read.
     */
    public volatile boolean slotSuspendIncoming = false;
    public volatile boolean slotStopIncoming = false;
    public volatile boolean throttling = false;
    public volatile boolean techMode = false;

    /**
     * Collects each failure's message and stack trace; it is emptied only by a successful continue
     * or restart.
     */
    public StringBuilder errorMsg = new StringBuilder();
    public volatile boolean doContinueSlot = false;
    public volatile boolean doRestartSlot = false;

    private Connection replConn;
    private PGReplicationStream stream;
    private long lastStatusTime = 0;

    public SlotInstance(Config.ConfigSlot configSlot) throws SQLException {
        super("Slot " + configSlot.slot);
        this.configSlot = configSlot;
        // readNextLsn runs before any thread starts, so if it throws, none of this slot's three
        // threads is started.
        this.lastCommitedLSN = LogSequenceNumber.valueOf(readNextLsn());

        pgDecoder = new PgDecoder(this);
        oraSqlPerformer = new SqlPerformer(this);
        threadPgDecoder = new Thread(pgDecoder, "PgDecoder " + configSlot.slot);
        threadOraSql = new Thread(oraSqlPerformer, "SqlPerformer " + configSlot.slot);
        threadPgDecoder.start();
        threadOraSql.start();
        start();
    }

    // next_lsn of this slot in the LSN table; a slot with no row gets one
    private long readNextLsn() throws SQLException {
        try (Connection conn = DriverManager.getConnection(Main.config.tdb_db_url, Main.config.tdb_username, Main.config.tdb_password)) {
            conn.setAutoCommit(false);
            Utils.executeStatement(conn, "set clientname 'PG2SYBASE'");
            Utils.executeStatement(conn, "set clientapplname 'Slot/" + configSlot.slot + "'");
            try (PreparedStatement ps = conn.prepareStatement("select next_lsn from " + Main.config.tdb_lsn_table + " where slot_name = ?")) {
                ps.setString(1, configSlot.slot);
                try (ResultSet rs = ps.executeQuery()) {
                    // An existing row ends the lookup with its next_lsn; the read-only transaction
                    // is still committed before returning.
                    if (rs.next()) {
                        long nextLsn = rs.getLong(1);
                        conn.commit();
                        return nextLsn;
                    }
                }
            }
            // A slot's first run stores lsn and next_lsn as 0 and starts from 0, so readStream
            // reports no position until a real one is known.
            try (PreparedStatement ps = conn.prepareStatement("insert into " + Main.config.tdb_lsn_table + " (slot_name, lsn, next_lsn) values (?, 0, 0)")) {
                ps.setString(1, configSlot.slot);
                ps.executeUpdate();
            }
            conn.commit();
            return 0;
        }
    }

    private void openStream() throws SQLException {
        Logger.DEBUG1("SlotInstance: open stream of slot " + configSlot.slot + " from " + lastCommitedLSN.asString());
        Properties props = new Properties();
        PGProperty.USER.set(props, Main.config.pg_username);
        PGProperty.PASSWORD.set(props, Main.config.pg_password);
        PGProperty.ASSUME_MIN_SERVER_VERSION.set(props, "9.4");
        PGProperty.REPLICATION.set(props, "database");
        PGProperty.PREFER_QUERY_MODE.set(props, "simple");
        PGProperty.APPLICATION_NAME.set(props, "Pg2OraSync slot (" + configSlot.slot + ")");
        replConn = DriverManager.getConnection(Main.config.pg_db_url, props);
        // proto_version and publication_names are the pgoutput plugin's options. messages true
        // also delivers logical messages, which the suspend check depends on.
        stream = replConn.unwrap(PGConnection.class).getReplicationAPI()
                .replicationStream()
                .logical()
                .withSlotName(configSlot.slot)
                .withSlotOption("proto_version", 1)
                .withSlotOption("publication_names", configSlot.publications)
                .withSlotOption("messages", true)
                .withStatusInterval(Main.config.pg_status_interval, TimeUnit.SECONDS)
                .withStartPosition(lastCommitedLSN)
                .start();
    }

    private void closeStream() {
        try {
            if (stream != null) stream.close();
        } catch (SQLException e) {
            Logger.DEBUG1("SlotInstance: close stream: " + e.getMessage());
        }
        try {
            if (replConn != null) replConn.close();
        } catch (SQLException e) {
            Logger.DEBUG1("SlotInstance: close connection: " + e.getMessage());
        }
        // Both fields are nulled even when a close fails; a null stream tells run to open a new
        // one on its next pass.
        stream = null;
        replConn = null;
    }

    private boolean overLimit(long value, long limit) {
        // A limit of 0 or less turns the check off; with a limit of 100, a value of 100 passes and
        // 101 is over.
        return limit > 0 && value > limit;
    }

    // a logical message with the suspend prefix: 'M', flags, lsn, prefix\0, ...
    private static boolean isSuspendMessage(ByteBuffer msg) {
        // A pgoutput logical message is the byte 'M', one flag byte, an 8-byte LSN, then the
        // prefix and a zero byte. The prefix therefore starts at offset 10, and the 22-character
        // prefix needs at least 33 bytes.
        if (msg.remaining() < 11 + SUSPEND_PREFIX.length() || msg.get(msg.position()) != 'M') return false;
        byte[] prefix = new byte[SUSPEND_PREFIX.length() + 1];
        // Absolute reads and a duplicate leave msg's position unchanged, because the same buffer
        // is queued afterwards.
        msg.duplicate().position(msg.position() + 10).get(prefix);
        // Requiring the zero byte stops a longer prefix that only begins with SUSPEND_PREFIX from
        // matching.
        return prefix[prefix.length - 1] == 0
                && new String(prefix, 0, prefix.length - 1, StandardCharsets.US_ASCII).equals(SUSPEND_PREFIX);
    }

    private void handleRequests() {
        if (doContinueSlot) {
            // The performer decides whether continuing is possible. When it refuses, the slot
            // stays in Error, but the request is still dropped.
            if (oraSqlPerformer.doContinue()) {
                errorMsg.setLength(0);
                slotState = SlotState.Active;
            }
            doContinueSlot = false;
        }
        if (doRestartSlot) {
            if (oraSqlPerformer.doRestart()) {
                // Closing the stream and draining both queues, with their counters, discards
                // everything read past the restart point. run then reopens from lastCommitedLSN.
                closeStream();
                QueuedMessage m;
                while ((m = msgQueue.poll()) != null) counters.msgDec(m.size);
                QueuedOraSql q;
                while ((q = sqlQueue.poll()) != null) {
                    synchronized (counters) {
                        counters.sqlQueueCount--;
                        counters.sqlQueueBytes -= q.size;
                    }
                }
                errorMsg.setLength(0);
                slotState = SlotState.Active;
            }
            doRestartSlot = false;
        }
    }

    private void readStream() throws SQLException {
        slotSuspendIncoming = Main.suspendIncoming || slotStopIncoming;
        // Bytes and counts of both queues are summed, and JVM memory is compared in percent; any
        // one limit being over is enough to throttle.
        throttling = overLimit(counters.msgQueueBytes + counters.sqlQueueBytes, Main.config.max_queue_size)
                || overLimit(counters.msgQueueCount + counters.sqlQueueCount, Main.config.max_queue_size_msg)
                || overLimit((long) Main.mem_usage_percent, Main.config.max_jvm_mem_usage);

        // An LSN of 0 means no position is known yet, so none is reported.
        if (lastCommitedLSN.asLong() > 0) {
            stream.setFlushedLSN(lastCommitedLSN);
            stream.setAppliedLSN(lastCommitedLSN);
        }

        if (slotSuspendIncoming || throttling || slotState == SlotState.Error) {
            // nothing is read, but the status keeps the connection alive
            if (System.currentTimeMillis() - lastStatusTime >= 1000) {
                // While nothing is read, the status goes out at most once per second, though the
                // loop wakes every 100 ms.
                stream.forceUpdateStatus();
                lastStatusTime = System.currentTimeMillis();
            }
            Utils.sleepMillis(100);
            return;
        }

        ByteBuffer msg = stream.readPending();
        if (msg == null) {
            lastIdleReceivedLSN = stream.getLastReceiveLSN();
            Utils.sleepMillis(10);
            return;
        }

        LogSequenceNumber lsn = stream.getLastReceiveLSN();
        // In pgoutput, commit messages start with the byte 'C'.
        boolean itIsCommit = msg.get(msg.position()) == 'C';
        boolean suspend = isSuspendMessage(msg);
        QueuedMessage qmsg = new QueuedMessage(msg, lsn, itIsCommit);
        // The message is counted before it is added to msgQueue, so the counters already include
        // it when the decoder can take it.
        counters.msgInc(qmsg.size);
        if (itIsCommit) counters.incMsgCommit();
        lastMsgTime = System.currentTimeMillis();
        longLastReceivedLSN = lsn.asLong();
        msgQueue.add(qmsg);

        // The suspend message itself is still queued; only later messages wait, from the next pass
        // on.
        if (suspend) {
            Logger.DEBUG1("SlotInstance: suspend message received, slot " + configSlot.slot + " stops incoming at " + lsn.asString());
            slotStopIncoming = true;
        }
    }

    @Override
    public void run() {
        Logger.DEBUG("SlotInstance: start / slot " + configSlot.slot);
        while (Main.runningState) {
            try {
                handleRequests();
                if (stream == null) {
                    // In Error with no stream, the loop checks once a second until handleRequests
                    // clears the state.
                    if (slotState == SlotState.Error) {
                        Utils.sleepMillis(1000);
                        continue;
                    }
                    openStream();
                }
                readStream();
            } catch (Exception e) {
                // Exceptions from requests, opening or reading all land here. The error text
                // grows, goes out as an alert, and the stream is closed so a recovered slot
                // reconnects.
                slotState = SlotState.Error;
                Logger.DEBUG1("~~~ SlotInstance Error ~~~");
                Logger.DEBUG1(e.toString());
                errorMsg.append("SlotInstance: ").append("\n").append(e.getMessage());
                for (StackTraceElement te : e.getStackTrace()) {
                    errorMsg.append("\n").append(te.toString());
                }
                Main.alertManager.add(errorMsg.toString());
                closeStream();
            }
        }
        closeStream();
        Logger.DEBUG("SlotInstance: stop");
    }
}
