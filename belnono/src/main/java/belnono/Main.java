/*
 * Runs the main control loop of a utility that replicates PostgreSQL logical replication slots
 * into a target database reached through oraConn. main parses the -c option, loads Config, rotates
 * and redirects the log, and opens the target, Postgres and master Postgres connections. It then
 * fills shared static state in a fixed order: schema and table maps, type maps, partition maps,
 * the LSN bookkeeping table, the checked slot list, one SlotInstance per slot and their saved
 * techMode flags. After that it ticks about once a second until runningState turns false, sending
 * emit messages and sampling WAL, lag and memory figures into the statistics files. On exit it
 * waits for the console listener, the monitor, the alert manager and each slot's threads.
 */
package belnono;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.postgresql.replication.LogSequenceNumber;

public class Main {
    static final String prog_name = "Pg2SybaseSync";
    static final String progHeader =
            prog_name + " v 1.4.2 build 20250908 (C) 2024-2025 Acme Systems Inc. Postgres to Sybase replication utility.";

    private class PgSlotCreator extends Thread {
        private String slotName;

        public PgSlotCreator(String slotName) {
            this.slotName = slotName;
        }

        @Override
        public void run() {

        }
    }

    private class PgSlotCreatorPool extends Thread {
        List<PgSlotCreator> pgSlotCreatorList = new ArrayList<>();
        Connection pgConn;

        public PgSlotCreatorPool() throws SQLException {
            // Opens its own Postgres connection with the main connection's settings, so config
            // must already be loaded when this pool is built.
            this.pgConn = DriverManager.getConnection(config.pg_db_url, config.pg_username, config.pg_password);
            Utils.executeStatement(this.pgConn, "set application_name = 'BelnoNo create slot'");
        }

        @Override
        public void run() {

        }
    }

    /**
     * Fields
     */
    private static String configFile = "config.json";
    private static PrintStream logFile = null;
    private static Connection pgMasterConn;
    private static Connection pgConn;
    private static Connection oraConn;

    public static LocalDateTime startTime = LocalDateTime.now();

    /**
     * The loop in main reads this flag on every tick while stopProgram writes it from the
     * shutdown-hook thread; volatile makes that write visible so the loop ends.
     */
    public static volatile boolean runningState = true;
    public static boolean suspendIncoming = false;
    public static String monInfoJson ="";

    public static Config config = null;
    public static boolean forceEmitMessage = false;
    public static boolean forceSuspendMessage = false;
    public static AlertManager alertManager = null;

    /**
     * Keyed by pg_type oid; getPgTypes fills it with base and domain types and attaches the
     * typemap bound in the config.
     */
    public static Map<Integer, PgType> mapPgTypes = new HashMap<>();
    /**
     * Key is schema.table, value is pg_class.relreplident: 'f' for replica identity FULL, 'i' for
     * INDEX.
     */
    public static Map<String, String> mapTablesWithoutPk = new HashMap<>();
    /**
     * Partition name mapped to its parent table name; this map and tabAllTables are synchronized
     * wrappers, so each single put or get is thread-safe.
     */
    public static Map<String, String> tabPartitions = Collections.synchronizedMap(new HashMap<>());
    public static Map<String, String> tabAllTables = Collections.synchronizedMap(new HashMap<>());

    public static List<SlotInstance> slotInstanceList = new ArrayList<>();

    //Monitoring data
    public static String wals_size;
    public static String current_wal_lsn;
    public static String replay_lag_bytes;
    public static String replay_lag_time;

    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    /**
     * Cleared in main when config.tdb_max_batch_size is 0.
     */
    public static boolean bulk_mode = true;

    /**
     * Stays true through startup, so getPgTypes and getTabPartitions log their debug listings;
     * main copies config.debug_mode into it only after setup.
     */
    public static boolean debug_mode = true;
    /**
     * When true, main forces config debug output and synchronous logging, and checkSlots keeps at
     * most three slots.
     */
    public static boolean demo_mode = true;

    /**
     * Epoch seconds of the last statistics-file write; starting at 0 makes the first
     * genFoghlightFile call write right away.
     */
    static long lastGenFoghlightFile = 0;

    private static Runtime runtime = Runtime.getRuntime();
    public static long mem_max = runtime.maxMemory();
    public static long mem_total;
    public static long mem_free;
    public static long mem_used;
    /**
     * Refreshed each tick as mem_used / mem_max * 100 and reported by genFoghlightFile.
     */
    public static double mem_usage_percent = 0;


    public static Logger logger = new Logger();


    /**
     * Accepts only "-c <path>": "-c conf/a.json" sets configFile, while a bare "-c" or any other
     * token throws IllegalArgumentException before the config is read.
     */
    private static void parseParameters(String[] args) throws Exception {

        int i;
        for (i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-c":
                    // Advances past the flag so the next token is taken as the path and is not
                    // parsed again as an option.
                    i++;
                    if (i >= args.length)
                        throw new IllegalArgumentException("Path to config expected after '-c' command line parameter");
                    configFile = args[i];
                    break;

                default:
                    throw new IllegalArgumentException("Unexpected command line parameter '" + args[i] + "'");
            }
        }
    }

    /**
     * Called from the shutdown hook: incoming work is suspended and debug output enabled before
     * runningState is cleared, and the loop in main stops at its next check.
     */
    public static void stopProgram() {
        suspendIncoming = true;
        debug_mode = true;
        runningState = false;
    }

    /**
     * Builds three offset strings and compares them as plain text: the JVM offset from
     * ZoneOffset.toString, the oraConn session zone, and the Postgres offset built as "+hh24:mi"
     * for positive offsets or to_char's own sign otherwise; e.g. all three must read "+03:00".
     */
    private static void checkTimeZones() throws SQLException {
        String oraTzOffset;
        String pgTzOffset;
        Logger.DEBUG("Ora Db Time Zone      = " + dbGetOneValue(oraConn, "SELECT DBTIMEZONE FROM DUAL"));
        oraTzOffset = dbGetOneValue(oraConn, "SELECT SESSIONTIMEZONE FROM DUAL");
        Logger.DEBUG("Ora Session Time Zone = " + oraTzOffset);
        pgTzOffset = dbGetOneValue(pgConn,
                "select case when utc_offset > '0 second'::interval then '+' else '' end || to_char(utc_offset, 'hh24:mi') from pg_timezone_names where name = current_setting('TIMEZONE')");
        Logger.DEBUG("Pg  Current Time Zone = " + pgTzOffset);
        TimeZone tz = TimeZone.getDefault();
        ZoneId zoneId = ZoneId.of(tz.getID());
        ZoneOffset zo = zoneId.getRules().getOffset(LocalDateTime.now());
        String jvmTzOffset = zo.toString();
        Logger.DEBUG("JVM Default Time Zone = " + jvmTzOffset + " (" + zoneId.toString() + ")");

        // The debug lines above are always written; the mismatch only throws when
        // config.check_time_zones is set.
        if (config.check_time_zones)
            if (!jvmTzOffset.equals(oraTzOffset) || !jvmTzOffset.equals(pgTzOffset))
                throw new RuntimeException("Time Zones not identical...");
    }

    private static void getPgTypes() throws SQLException, IOException {
        // Read types of PG
        Statement st = pgConn.createStatement();
        // Reads base ('b') and domain ('d') types; the escaped '\_%' pattern skips names that
        // start with an underscore, which Postgres uses for array types.
        ResultSet rs = st.executeQuery("select oid, typbasetype, typname from pg_type where typtype in ('b','d') and typname not like '\\_%' order by oid");
        while (rs.next()) {
            PgType pgtype = new PgType(rs.getInt(1), rs.getInt(2), rs.getString(3));
            mapPgTypes.put(pgtype.oid, pgtype);
        }
        rs.close();
        st.close();

        // bind Pg types to typemaps from config
        for (int i = 0; i < config.pgTypeMap.size(); i++) {
            // Config entries that are null or have an empty bind are skipped; for the rest, the
            // Postgres type name must match the configured name or startup aborts.
            Config.ConfigPgTypeMap m = config.pgTypeMap.get(i);
            if (m == null || m.bind.equals("")) continue;
            PgType type = mapPgTypes.get(m.oid);
            if (!m.name.equals(type.name))
                throw new RuntimeException("Type names do not match in Postgres and config: " + type.name + " / " + m.name);
            type.typemap = m.bind;
            type.func = m.func;
            type.setValmap(m.valmap);
        }

        for (Map.Entry<Integer, PgType> entry : mapPgTypes.entrySet()) {
            int oid = entry.getKey();
            PgType pgtype = entry.getValue();
            // A type with no typemap of its own takes the one of its base type, so a domain over
            // oid 1043 gets whatever 1043 was bound to.
            if (pgtype.typemap == null)
                if (pgtype.baseTypeOid != 0) {
                    PgType basePgtype = mapPgTypes.get(pgtype.baseTypeOid);
                    if (basePgtype != null) pgtype.typemap = basePgtype.typemap;
                }

            if (pgtype.typemap != null) {
                Logger.DEBUG("TYPEMAP: " + pgtype.name + "(" + oid + ") -> " + pgtype.typemap);
            }
        }

        // tables with replica identity FULL or INDEX (no PK)
        String s = "select ns.nspname||'.'||c.relname, c.relreplident" +
                " from pg_class c join pg_namespace ns on c.relnamespace = ns.oid" +
                " where c.relreplident in ('f', 'i')";
        // Lists tables whose replica identity is FULL or INDEX; other tables are not recorded
        // here.
        st = pgConn.createStatement();
        rs = st.executeQuery(s);
        while (rs.next())
            mapTablesWithoutPk.put(rs.getString(1), rs.getString(2));
        rs.close();
        st.close();

        if (debug_mode)
            for (String key : mapTablesWithoutPk.keySet())
                Logger.DEBUG("Table without PK: " + key + " / " + mapTablesWithoutPk.get(key));

    }

    /**
     * With tabName null, coalesce(?, col) compares each column to itself, so all rows match; with
     * a name, only that partition or table is read. Results are added to tabPartitions and
     * tabAllTables without clearing them first.
     */
    public static void getTabPartitions(String tabName) throws SQLException {

        Statement st = pgConn.createStatement();
        PreparedStatement ps;
        ResultSet rs;

        // partitions
        ps = pgConn.prepareStatement(" select * from (" +
                " select pn.nspname || '.' || pc.relname partname, mn.nspname || '.' || mc.relname tabname" +
                " from pg_class mc, pg_namespace mn, pg_class pc, pg_namespace pn, pg_inherits inh" +
                " where mc.relnamespace = mn.oid" +
                " and mc.relispartition = false" +
                " and pc.relnamespace = pn.oid" +
                " and pc.relispartition = true" +
                " and pc.relkind = 'r'" +
                " and inh.inhparent = mc.oid" +
                " and inh.inhrelid = pc.oid" +
                " ) a" +
                " where partname = coalesce(?, partname)");
        // The first query pairs each plain-table partition (relkind 'r', relispartition true) with
        // its parent via pg_inherits.
        ps.setString(1, tabName);
        rs = ps.executeQuery();
        while (rs.next()) {
            tabPartitions.put(rs.getString(1), rs.getString(2));
        }
        rs.close();
        ps.close();
        st.close();

        if (Main.debug_mode) {
            for(String part : tabPartitions.keySet()) {
                Logger.DEBUG("PART: " + part + " --> " + tabPartitions.get(part));
            }
        }

        //all tables
        ps = pgConn.prepareStatement(" select * from ( " +
                " select mn.nspname||'.'||mc.relname tabname, mc.relkind " +
                " from pg_class mc, pg_namespace mn " +
                " where mc.relnamespace = mn.oid " +
                " and mc.relkind in ( 'r', 'p' )" +
                " ) a" +
                " where tabname = coalesce(?, tabname)");
        // The second query records every ordinary ('r') or partitioned ('p') table with its
        // relkind.
        ps.setString(1, tabName);
        rs = ps.executeQuery();
        while (rs.next()) {
            tabAllTables.put(rs.getString(1), rs.getString(2));
            if(tabName != null) Logger.DEBUG("ALL_TAB: add " + rs.getString(1));
        }
        Logger.DEBUG("tabAllTables.size() = " + tabAllTables.size());
        rs.close();
        ps.close();
        st.close();

    }

    private static void getPgTableMap() throws SQLException {

        // An empty pg_table_map name turns off table mapping; otherwise the value is used as the
        // name of a Postgres table holding schema, oraschema, name and oraname columns.
        if (config.pg_table_map.equals("")) return;

        Statement st;
        PreparedStatement ps;
        ResultSet rs;

        // schemaMap
        st = pgConn.createStatement();
        // schemaMap only holds Postgres schemas whose lower-cased target schema name differs.
        rs = st.executeQuery("select distinct lower(schema) schema, lower(oraschema) oraschema from " + config.pg_table_map + " where lower(schema) != lower(oraschema)");
        while (rs.next()) {
            config.schemaMap.put(rs.getString(1), rs.getString(2));
        }
        rs.close();
        st.close();

        // tableMap
        // getOraSchemas
        st = pgConn.createStatement();
        // One inner map is created per target schema that has at least one table needing a
        // different name or a null target name.
        rs = st.executeQuery("select distinct lower(oraschema) oraschema from " + config.pg_table_map + " where lower(name) != lower(oraname) or oraname is null");
        while (rs.next()) {
            config.tableMap.put(rs.getString(1), new HashMap<>());
        }
        rs.close();
        st.close();

        for (String schema : config.tableMap.keySet()) {

            HashMap<String, String> tmap = config.tableMap.get(schema);

            // getTables
            ps = pgConn.prepareStatement("select lower(name) name, lower(oraname) oraname from " + config.pg_table_map + " where lower(oraschema) = ? and (lower(name) != lower(oraname) or oraname is null)");
            // Fills each inner map with lower-cased Postgres table name to target name; rows with
            // null oraname are kept and give a null value.
            ps.setString(1, schema);
            rs = ps.executeQuery();
            while (rs.next()) {
                tmap.put(rs.getString(1), rs.getString(2));
            }
            rs.close();
            ps.close();
        }
    }

    private static void checkSlots() throws SQLException {
        Map<String, Boolean> slots = new HashMap<>();
        Map<String, Boolean> pubs = new HashMap<>();

        if( !config.pg_slots_template.equals("") ) {
            config.pgSlotsList.clear();
            Statement st = pgConn.createStatement();
            // With a template set, the configured list is replaced by every pgoutput logical slot
            // whose name matches the LIKE pattern, in name order, and the slot name is passed for
            // both arguments of addConfigSlot.
            ResultSet rs = st.executeQuery("select slot_name from pg_replication_slots" +
                " where slot_name like '" + config.pg_slots_template + "'" +
                " and plugin = 'pgoutput'" +
                " and slot_type = 'logical'" +
                " order by slot_name");

            while( rs.next() )
                config.addConfigSlot(rs.getString(1), rs.getString(1));

            rs.close();
            st.close();
        }

        // Each slot must be listed once and exist as a logical pgoutput slot; any failure throws
        // and stops startup.
        for (int i = 0; i < config.pgSlotsList.size(); i++) {
            Config.ConfigSlot slot =  config.pgSlotsList.get(i);
            Logger.DEBUG("slot: " + slot.slot);

            if( slots.containsKey(slot.slot) )
                throw new RuntimeException("Duplicate using slot '" + slot.slot + "'.");

            if( !dbGetOneValue(pgConn, "select count(*) from pg_replication_slots" +
                    " where slot_name = '" + slot.slot + "'" +
                    " and plugin = 'pgoutput'" +
                    " and slot_type = 'logical'").equals("1") )
                throw new RuntimeException("Not exists slot '" + slot.slot + "' in PG database.");

            slots.put(slot.slot, true);

            // The publications string is split on commas and trimmed, so "pub_a, pub_b" gives
            // "pub_a" and "pub_b"; a publication may be used by one slot only and must exist in
            // pg_publication.
            for (String pub : slot.publications.split(",")) {
                pub = pub.trim();
                Logger.DEBUG("  pub: " + pub);

                if( pubs.containsKey(pub) )
                    throw new RuntimeException("Duplicate using publication '" + pub + "'.");

                if( !dbGetOneValue(pgConn, "select count(*) from pg_publication where pubname = '" + pub + "'").equals("1") )
                    throw new RuntimeException("Not exists publication '" + pub + "' in PG database.");

                pubs.put(pub, true);
            }
        }

        // demo mode keeps only the first three slots
        if(demo_mode){
            // Removes from the end back to index 3, so a list of five slots keeps indices 0 to 2.
            for (int i = config.pgSlotsList.size() - 1; i >= 3; i--) {
                config.pgSlotsList.remove(i);
            }
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the query gives no rows;
     * for count(*) the caller compares the text, e.g. "1".
     */
    public static String dbGetOneValue(Connection conn, String stmtStr) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(stmtStr);
        ResultSet rs = ps.executeQuery();
        String res = null;
        if (rs.next()) res = rs.getString(1);
        rs.close();
        ps.close();
        return res;
    }

    private static void createLastCommitedLsnTable() throws SQLException {
        Logger.DEBUG("###### Main.createLastCommitedLsnTable()");
        try {
            Logger.DEBUG("check access LastCommitedLsnTable: " + config.tdb_lsn_table);
            // Probes the table with a count; error code 208 is taken as a missing table, and any
            // other SQL error propagates.
            Utils.executeStatement(oraConn, "select count(*) from " + config.tdb_lsn_table);
        } catch (SQLException e) {
            Logger.DEBUG("ErrorCode = " + e.getErrorCode());
            // 208: object not found
            if (e.getErrorCode() != 208) throw e;
            Logger.DEBUG("create table " + config.tdb_lsn_table);
            // The constraint name comes from the last dotted part, so "db.dbo.lsn_tab" gives
            // "lsn_tab_pk"; the primary key allows one row per slot_name.
            String[] tn = config.tdb_lsn_table.split("\\.");
            Utils.executeStatement(oraConn, "create table " + config.tdb_lsn_table + " (slot_name varchar(100), lsn numeric(20,0), next_lsn numeric(20,0), constraint " + tn[tn.length - 1] + "_pk primary key (slot_name))");
            // oraConn has autocommit turned off in main, so the DDL is committed explicitly.
            oraConn.commit();
        }
    }

    private static void compareSchemas(Connection pgConn, Connection oraConn, String schemaName)
            throws SQLException
    {
        Statement st = pgConn.createStatement();
        // Lists upper-cased non-partition tables of the 'fwork' schema and counts rows on both
        // connections with the same table name.
        ResultSet rs = st.executeQuery( " select upper(mc.relname) from pg_class mc, pg_namespace mn" +
                " where mc.relnamespace = mn.oid" +
                " and mc.relkind in ( 'r', 'p' )" +
                " and mc.relispartition = false" +
                " and mn.nspname = 'fwork'" +
                " order by mc.relname" );

        while( rs.next() ) {
            String tabName = rs.getString(1);

            String pgRowsStr = "-";
            String oraRowsStr = "-";

            // A failed count on either side leaves "-", so a table missing on one side shows as a
            // mismatch rather than aborting the scan.
            try{
                pgRowsStr = dbGetOneValue(pgConn, "select count(*) from " + tabName);
            }catch (SQLException e){
            }
            try{
                oraRowsStr = dbGetOneValue(oraConn, "select count(*) from " + tabName);
            }catch (SQLException e){
            }

            if( !pgRowsStr.equals(oraRowsStr) ) Logger.DEBUG(">> " + tabName + "   " + pgRowsStr + " / " + oraRowsStr );
        }
        rs.close();
        st.close();
    }

    private static void test1(){
        int k = 0;
        String s = "kkkkkkkkkkkk";

        Map<String, Boolean> excludeColumn = new HashMap<>();
        excludeColumn.put(   "rowid"     ,            true );
        excludeColumn.put(   "zdt_rowid"   ,          true );
        excludeColumn.put(   "ROWID"     ,            true );
        excludeColumn.put(   "ZDT_ROWID"   ,          true );

        // Looks up the same key one billion times; s is not among the four keys, so k stays 0 and
        // 0 is printed.
        for(int i = 0; i < 1000000000; i++) {
            if( excludeColumn.containsKey(s) ) k++;
        }

        System.out.println(k);
    }

    public static void writeFlagsToFile() {
        if(config.flags_file == null) return;
        List<Boolean> flagsList = new ArrayList<>();
        // Flags are stored by position in slotInstanceList order, which readFlagsFromFile relies
        // on to restore them.
        for(int i=0; i<slotInstanceList.size(); i++) flagsList.add(slotInstanceList.get(i).techMode);
        try {
            FileOutputStream   fos = new FileOutputStream(config.flags_file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(flagsList);
            oos.close();
        } catch (Exception e) {
            Logger.DEBUG("ERROR WRITE ERROR FLAGS TO FILE: " + e.getMessage());
        }
    }

    private static void readFlagsFromFile() {
        if(config.flags_file == null) return;
        List<Boolean> flagsList = new ArrayList<>();
        try {
            FileInputStream   fis = new FileInputStream(config.flags_file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            flagsList = (List<Boolean>) ois.readObject();
            ois.close();
            // Flags are restored only when the saved list has exactly one entry per slot instance;
            // any failure, such as no file yet, leaves the current techMode values.
            if(flagsList.size() == slotInstanceList.size()) {
                for(int i=0; i<slotInstanceList.size(); i++) {
                    slotInstanceList.get(i).techMode = flagsList.get(i);
                }
            }
        } catch (Exception e) {
        }
    }


    private static void genFoghlightFile() throws FileNotFoundException, UnsupportedEncodingException, IOException {
        // Writing is off when no file is set or the period is 0; otherwise at most one write
        // happens per foghlight_period seconds, using whole epoch seconds.
        if(config.foghlight_file == null || config.foghlight_period == 0) return;
        long sec = System.currentTimeMillis() / 1000;
        if (sec - lastGenFoghlightFile < config.foghlight_period) return;
        lastGenFoghlightFile = sec;

        // Status scale: 1 normal, 2 when any slot has suspended incoming data, 3 when any slot is
        // in SlotState.Error.
        int max_status = 1;
        long max_lsn_lag = 0;
        long max_ora_time = 0;
        long max_tr_lag = 0;

        long ora_time;
        long curTimeMillis = System.currentTimeMillis();
        long[] lsn = new long[slotInstanceList.size()];
        long max_lsn = 0;

        for(int i = 0; i < slotInstanceList.size(); i++) {
            SlotInstance slotInstance = slotInstanceList.get(i);
            // The max_status < 3 check keeps an error seen on an earlier slot from being lowered
            // to 2.
            if(slotInstance.slotSuspendIncoming) {
                if(max_status < 3) max_status = 2;
            }
            if( slotInstance.slotState == SlotState.Error) max_status = 3;

            LogSequenceNumber lastCommitedLSN = slotInstanceList.get(i).lastCommitedLSN;
            // A slot with no committed LSN counts as 0, so its lag becomes the full highest LSN.
            long last_commited_lsn = lastCommitedLSN == null ? 0 : lastCommitedLSN.asLong();
            lsn[i] = last_commited_lsn;
            if(last_commited_lsn > max_lsn) max_lsn = last_commited_lsn;

            // A startRequestTime of -1 means no request is running and is left as -1; otherwise it
            // becomes elapsed seconds, e.g. a request started 150 s ago is reported as 2.50
            // minutes.
            ora_time = slotInstance.oraSqlPerformer.startRequestTime;
            if(ora_time != -1) ora_time = (curTimeMillis - ora_time) / 1000;
            if(max_ora_time < ora_time) max_ora_time = ora_time;
        }
        for(int i = 0; i < lsn.length; i++) {
            // Lag is measured against the slot furthest ahead: committed LSNs 100 MB and 98 MB
            // give 2.00 megabytes.
            long lsn_lag = max_lsn - lsn[i];
            if(lsn_lag > max_lsn_lag) max_lsn_lag = lsn_lag;
        }

        // Each number is formatted with two decimals, and any comma is replaced with a dot so that
        // locales with a decimal comma still write a dot; tr_lag_minutes is always 0 here.
        StringBuilder s = new StringBuilder("TABLE RKOF_PG2ORA_REPLICATION\n")
                .append("START_SAMPLE_PERIOD\n")
                .append("RowId.String.id=LAG\n")
                .append(String.format("slot_status:count=%.2f\n", max_status * 1.0).replace(',', '.'))
                .append(String.format("lsn_lag_size:megabyte=%.2f\n", max_lsn_lag / (1024.0*1024.0) /*MB*/).replace(',', '.'))
                .append(String.format("ora_time_minutes:count=%.2f\n", max_ora_time / 60.0 /*minutes*/).replace(',', '.'))
                .append(String.format("tr_lag_minutes:count=%.2f\n", max_tr_lag / 60.0 /*minutes*/).replace(',', '.'))
                .append(String.format("jvm_mem_used:megabyte=%.2f\n", mem_used / (1024.0*1024.0) /*MB*/).replace(',', '.'))
                .append(String.format("jvm_mem_used_percent:count=%.2f\n", mem_usage_percent).replace(',', '.'))
                .append("END_SAMPLE_PERIOD\n")
                .append("END_TABLE\n");
        // The file is overwritten on each write, holding only the latest sample.
        FileOutputStream       fos = new FileOutputStream(config.foghlight_file);
        OutputStreamWriter     osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
        PrintWriter            p   = new PrintWriter(osw);
        p.print(s.toString());
        p.close();
        osw.close();
        fos.close();
    }

    public static void main(String[] args)
            throws Exception {


        Logger.DEBUG1(progHeader);

        parseParameters(args);

        Thread mainThread = Thread.currentThread();
        String currentPath = Paths.get("").toAbsolutePath().toString();

        config = new Config(configFile);

        // Log rotation only happens when log_file is set; until then output goes to the original
        // console streams.
        if (!config.log_file.equals("")) {
            if (config.log_file_mode >= 2) {
                new File(config.log_file).renameTo(new File(config.log_file + ".0"));
                // Shifts old logs from the top down: with mode 3, the log becomes .0, then .2→.3,
                // .1→.2 and .0→.1, deleting each target first so renameTo can succeed.
                for (int i = config.log_file_mode - 1; i >= 0; i--) {
                    File f1 = new File(config.log_file + "." + i);
                    File f2 = new File(config.log_file + "." + (i + 1));
                    f2.delete();
                    f1.renameTo(f2);
                }
            }
            // Mode 1 appends to a single file; any other mode starts the log empty.
            FileOutputStream f = new FileOutputStream(config.log_file, config.log_file_mode == 1);
            PrintStream logFile = new PrintStream(f);
            // Both stdout and stderr go to the log file, and the header is printed again because
            // the first copy went to the console.
            System.setOut(logFile);
            System.setErr(logFile);
            Logger.DEBUG1(progHeader);
        }

        Logger.DEBUG1("Main start");
        Logger.DEBUG1("OS " + System.getProperty("os.name") + ", Java version " + System.getProperty("java.version"));
        Logger.DEBUG1("Current path: %s", currentPath);

        // Demo overrides are applied before the async logger is started, so demo runs always log
        // synchronously.
        if (demo_mode) {
            config.debug_mode = true;
            config.log_async = false;
            Logger.DEBUG1("DDD ****************");
        }

        if (config.log_async) logger.startAsync();

        if(config.tdb_suppress_performing)
            Logger.DEBUG("Enabled suppress performing in target DB");

        // create full monitor header
        config.monitor_header = config.monitor_header.replace("%i", config.instance_code);
        // Expands the placeholders in the monitor title: %i instance code, %h local host name, %j
        // Java version, %s OS name.
        config.monitor_header = config.monitor_header.replace("%h", InetAddress.getLocalHost().getHostName());
        config.monitor_header = config.monitor_header.replace("%j", System.getProperty("java.version"));
        config.monitor_header = config.monitor_header.replace("%s", System.getProperty("os.name"));

        config.mon_config.addProperty("mon_title", config.monitor_header);
        if (demo_mode) config.mon_config.addProperty("demo", 1);

        // A tdb_max_batch_size of 0 turns bulk mode off.
        if(config.tdb_max_batch_size == 0) bulk_mode = false;

        alertManager = new AlertManager();

        ConsoleListener consoleListener = null;
        // The console listener only runs when a positive port is configured; main joins it on
        // shutdown.
        if(config.console_port > 0) {
            consoleListener = new ConsoleListener();
            consoleListener.start();
        }

        // connect to target DB
        oraConn =  DriverManager.getConnection(config.tdb_db_url, config.tdb_username, config.tdb_password);
        // Autocommit is off on this connection, so createLastCommitedLsnTable commits its CREATE
        // TABLE itself.
        oraConn.setAutoCommit(false);
        Utils.executeStatement(oraConn, "set clientname 'PG2SYBASE'");
        Utils.executeStatement(oraConn, "set clientapplname 'Main'");

        //Connection object for Postgres database
        pgConn = DriverManager.getConnection(config.pg_db_url, config.pg_username, config.pg_password);
        // pgConn serves catalog reads and the WAL directory size query.
        Utils.executeStatement(pgConn, "set application_name = 'Pg2OraSync main'");
        //Connection object for master Postgres database, used to send logical emit messages
        pgMasterConn = DriverManager.getConnection(config.pg_master_db_url, config.pg_master_username, config.pg_master_password);
        // pgMasterConn is used for emit messages, the current WAL LSN and the replay-lag query.
        Utils.executeStatement(pgMasterConn, "set application_name = 'Pg2OraSync main (master)'");

        if(config.pg_error_log_enable) {
            // Constructs a PgErrorLog and closes its connection right away when error logging is
            // enabled.
            PgErrorLog pgErrorLog = new PgErrorLog(null, true);
            pgErrorLog.close_conn();
        }


        //Get information about schemas and tables (oraSchema,oraTable)
        getPgTableMap();
        // getPgTableMap must have filled config.schemaMap and config.tableMap before this call.
        config.readSchemaMap();

        if(config.check_type_map) {
            Logger.DEBUG1("check type map:");
            new CheckTypeMap(pgConn, oraConn);
        }

        // get PG types (from PG and config)
        getPgTypes();

        // get PG tables with partitions
        if(config.pg_tab_part_root) {
            // Called with null to load every partition and table at startup.
            getTabPartitions(null);
        }

        // check that LSN table exists, create if not
        createLastCommitedLsnTable();


        // check slots
        checkSlots();   // checks plugin name and publications

        // create slot instances
        for (int i = 0; i<config.pgSlotsList.size(); i++) {
            // Instances are created in pgSlotsList order, which is the order the flags file uses.
            slotInstanceList.add(new SlotInstance(config.pgSlotsList.get(i)));
        }
        // Needs slotInstanceList filled first, or the size check rejects the saved flags.
        readFlagsFromFile();

        MonInfo monInfo = new MonInfo();
        Utils.sleepMillis(1000);

        Monitor monitor = null;
        if(config.monitor_port > 0 ) monitor = new Monitor();

        // From here on debug output follows the config, ending the forced startup debug output.
        debug_mode = config.debug_mode;

        // The target connection is only needed for setup and is closed before the loop.
        oraConn.close();

        // On a JVM exit signal the hook calls stopProgram and then joins the main thread, so
        // shutdown waits until main has left its loop and joined all slot threads.
        Runtime.getRuntime().addShutdownHook(new Thread( () -> {
                        Logger.DEBUG("ShutdownHook: Trapped exit signal...");
                        synchronized (mainThread) {
                            try {
                                stopProgram();
                                // waiting
                                mainThread.join();
                                Logger.DEBUG("ShutdownHook: stop");
                            }
                            catch(InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }
                    }
                ));

        FileWriter fileWriter = null;
        // The statistics file is truncated at start; each tick appends one JSON line.
        if( !config.stat_file.equals("") ) fileWriter = new FileWriter(config.stat_file);

        // Tick counter for the catching-up check, and the replay-lag query prepared once and
        // reused.
        int    catching_up_lsn_lag_t = 0;
        PreparedStatement ps_replay_lag = null;

        while (runningState) {

            // catching up
            if( config.catching_up_lsn_lag > 0 ) {
                // Runs the check every 61st tick, about once a minute, comparing the lowest and
                // highest last received LSN across slots.
                if (++catching_up_lsn_lag_t > 60) {
                    catching_up_lsn_lag_t = 0;
                    long minLsn = Long.MAX_VALUE;
                    long maxLsn = 0;
                    for (int i = 0; i < slotInstanceList.size(); i++) {
                        SlotInstance slotInstance = slotInstanceList.get(i);
                        long lastReceivedLSN = slotInstance.longLastReceivedLSN;
                        if (lastReceivedLSN < minLsn) minLsn = lastReceivedLSN;
                        if (lastReceivedLSN > maxLsn) maxLsn = lastReceivedLSN;
                    }
                    // E.g. with a threshold of 100 MB and slots at 500 MB and 350 MB, the 150 MB
                    // spread requests an emit message.
                    if ( (maxLsn - minLsn) > config.catching_up_lsn_lag ) forceEmitMessage = true;
                }
            }

            // send asinchronous command for PG
            if (forceEmitMessage) {
                // The flag is cleared before sending, so a failed send is logged and not retried
                // until something sets it again.
                forceEmitMessage = false;
                Logger.DEBUG1("do send logical emit message");
                try {
                    // Writes a transactional logical message to the master's WAL so that it
                    // reaches every slot's stream.
                    Utils.executeStatement(pgMasterConn, "select pg_logical_emit_message(true, 'pg2orasync', 'do flush lsn')");
                } catch (Exception e) {
                    Logger.DEBUG1("send logical emit message error: " + e.toString());
                }
            }

            if( forceSuspendMessage ) {
                forceSuspendMessage = false;
                Logger.DEBUG1("do send logical emit message for slot suspend");
                try {
                    // Same as above with a different prefix, used to ask slots to suspend.
                    Utils.executeStatement(pgMasterConn, "select pg_logical_emit_message(true, 'Pg2OraSync_SuspendSlot', '')");
                } catch (Exception e) {
                    Logger.DEBUG1("send logical emit message error: " + e.toString());
                }
            }


            try{
                // Each monitoring query catches its own errors, so one failure leaves the earlier
                // value and does not stop the loop.
                wals_size =  dbGetOneValue(pgConn, "select sum(size) from pg_ls_waldir()");
            }catch (Exception e){
                Logger.DEBUG1("get WALs size: " + e.toString());
            }

            try{
                current_wal_lsn = dbGetOneValue(pgMasterConn, "select pg_current_wal_lsn()");
            }catch (Exception e){
                Logger.DEBUG1("get current WAL LSN: " + e.toString());
            }

            try{
                // The statement is built once from pg_master_slot_name and reused on later ticks.
                if(ps_replay_lag == null) {
                    String stmtStr = "select /*" + "pg_size_pretty" + "*/(write_lsn - replay_lsn) replay_lag_bytes, to_char(replay_lag, 'hh24:mi:ss') replay_lag_time " +
                        " from pg_stat_replication t, pg_replication_slots s" +
                        " where s.slot_name = '" + config.pg_master_slot_name + "'" +
                        " and s.active_pid = t.pid";
                    ps_replay_lag = pgMasterConn.prepareStatement(stmtStr);
                }
                // Only the first row is read; when no row comes back, the earlier lag values
                // remain.
                ResultSet rs = ps_replay_lag.executeQuery();
                    while (rs.next()) {
                        replay_lag_bytes = rs.getString(1);
                        replay_lag_time = rs.getString(2);
                        break;
                    }
                rs.close();
            }catch (Exception e){
                Logger.DEBUG1("get replay lag: " + e.toString());
            }

            // calc memory usage
            mem_total = runtime.totalMemory();
            mem_free  = runtime.freeMemory();
            mem_used  = mem_total-mem_free;
            // Percent of the JVM maximum heap: 512 MB used of 2048 MB gives 25.0.
            mem_usage_percent = 100.0*mem_used / mem_max;

            // The JSON is kept in monInfoJson and written to the statistics file below.
            monInfoJson = monInfo.calcInfo();

            // One JSON line per tick is appended to the statistics file; a failed write is logged and
            // the loop goes on.
            try{
                if(fileWriter != null) fileWriter.append(monInfoJson).append('\n');

                genFoghlightFile();
            }catch (IOException e){
                Logger.DEBUG1("write stat files: " + e.toString());
            }

            // take a rest
            long restMillis = 1000 - (System.currentTimeMillis() % 1000);
            // Sleeps to the next whole second: at a clock reading ending in 234 ms it sleeps 766
            // ms, keeping ticks aligned to second boundaries.
            Utils.sleepMillis(restMillis);
        }

        // Shutdown order: close the statistics file, wait for the console listener, then shut down
        // the monitor and the alert manager.
        if(fileWriter != null) fileWriter.close();
        if(consoleListener != null) consoleListener.join();
        if(monitor != null) monitor.shutdown();

        alertManager.shutdown();

        // waiting
        for(int i = 0; i < config.pgSlotsList.size(); i++) {
            // Indexes match because exactly one SlotInstance was created per entry of pgSlotsList;
            // each slot's decoder thread, SQL thread and the instance itself are joined.
            SlotInstance slotInstance = slotInstanceList.get(i);
            slotInstance.threadPgDecoder.join();
            slotInstance.threadOraSql.join();
            slotInstance.join();
        }

        // The async logger is stopped only after every thread has been joined.
        if (config.log_async) logger.stopAsync();
        Logger.DEBUG("Main stop");
    }
}
