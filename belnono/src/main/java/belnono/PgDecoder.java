/*
 * Decodes PostgreSQL pgoutput logical replication messages on a thread of its own and turns them
 * into calls on a SqlBuilder. run polls QueuedMessage objects from the slot instance's queue and
 * passes each to decodeMessage, which dispatches on the first byte. Relation ('R') messages
 * register a PgTable under its relation id in mapOfTables, and that map instance is shared with
 * the SqlBuilder. Insert, update, delete and truncate messages look their tables up there, so the
 * relation message for an id must be decoded before any row message that uses it. Any exception
 * puts the slot into the Error state, and the loop then idles until that state changes.
 */
package belnono;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.postgresql.core.Oid;
import org.postgresql.replication.LogSequenceNumber;

public class PgDecoder implements Runnable {
	
	/**
	 * Supplies the message queue, counters, slot state, idle LSN and error text that run and
	 * decodeMessage use.
	 */
	private SlotInstance slotInstance;

	/**
	 * One column value from a tuple. size is the byte length for text, 0 for a null or any other
	 * kind, and TOASTED for an unchanged toasted value; content is set only for text.
	 */
	public class PgDataColumn {
		public static final int TOASTED = -1;
		int size;
		String content;
		public PgDataColumn(int size, String content) {
			this.size = size;
			this.content = content;
		}

	};

	/**
	 * Built from a relation message. id is the column's position in that message, which is also
	 * its position in every tuple read for the table.
	 */
	public class PgColumn {
		public int id;
		public boolean isKey; // part of replica identity
		public boolean isOraLob;
		public String name;
		public int type;
		public String getName() { return name; }
		public String toString() {
			return "[Name: " + name + ", Key: " + isKey + ", Type: " + type + " (" + Oid.toString(type) + ")]";
		}
	};

	/**
	 * namespace and name are kept as received; getSchema and getTable prefer the base names, so
	 * that rows of a partition are sent under the name of its root table.
	 */
	public class PgTable {
		String namespace;
		String name;
		String baseSchemaName; // only for a partitioned table
		String baseTableName; // only for a partitioned table
		String finalTableName;

		
		byte replicaIdentity; // 'd'efault (primary key, if any), 'n'othing, 'f'ull, 'i'ndex
		List<PgColumn> columns;
		boolean oraHasPk = true;
		
		public List<PgColumn> getColumns() {
			return this.columns;
		}
		
		public PgTable(String namespace, String name, byte replicaIdentity) {
			this.namespace = namespace;
			this.name = name;
			this.replicaIdentity = replicaIdentity;
		}
		
		public String getSchema() {
			return (this.baseSchemaName!=null) ? this.baseSchemaName : this.namespace;
		}
		
		public String getTable() {
			return (this.baseTableName!=null) ? this.baseTableName : this.name;
		}
	};
	
	private Counters counters = null;
   
	/**
	 * pgoutput timestamps count microseconds from this instant, so the code multiplies them by
	 * 1000 before adding them as nanoseconds; for example, ts 1000000 gives 2000-01-01T00:00:01Z.
	 */
	public static final Instant PG_EPOCH = Instant.parse("2000-01-01T00:00:00.00Z");

	// All Pg tables are stored in mapOfTables
	public Map<Integer, PgTable> mapOfTables = new HashMap<Integer, PgTable>();

	private final SqlBuilder oraSqlBuilder; /* Builds the SQL based on messages received */
	
	/**
	 * Starts at LSN 0 and is advanced by run only while the queue is idle, and only past
	 * lastCommitReceivedLSN.
	 */
	public volatile LogSequenceNumber lastIdleReceivedLSN = LogSequenceNumber.valueOf(0); 
	public LogSequenceNumber lastCommitReceivedLSN = LogSequenceNumber.valueOf(0);
	
	public PgDecoder(SlotInstance slotInstance) throws SQLException {
		this.slotInstance = slotInstance;
		this.counters = slotInstance.counters;
		// The builder receives this same map instance, so tables registered by later relation
		// messages are visible to it without any copying.
		this.oraSqlBuilder = new SqlBuilder(slotInstance, this.mapOfTables);
	}

	/**
	 * Reads an Int16 column count, then one kind byte per column: 't' is followed by an Int32
	 * length and that many bytes, 'u' has no data, and other kinds add a null value of size 0.
	 * Example: 00 02 'n' 't' 00 00 00 02 '4' '2' yields a null column and then "42" with size 2.
	 * The buffer must be positioned at the column count, and reading moves it past the tuple.
	 */
	public List<PgDataColumn> readTupleData(ByteBuffer msg) {
		List<PgDataColumn> pgDataColumns = new ArrayList<PgDataColumn>();
		
		short nColumn = msg.getShort();

		for (int n = 0; n < nColumn; n++) {
			String tupleContentType = new String(new byte[] {msg.get()}, 0, 1);
			String showContent = "NULL";
			String content = null;
			int size = 0;
			if (tupleContentType.equals("t")) {
				size = msg.getInt();
				byte[] text = new byte[size];
				for (int z = 0; z < size; z++)
					text[z] = msg.get();
				// The bytes are decoded with the platform default charset.
				content = new String(text, 0, size);
				// The logged preview is capped at 64 bytes, so large values stay short in debug
				// output.
				showContent = new String(text, 0, size > 64 ? 64 : size);
			}

			if (tupleContentType.equals("b")) {
				size = msg.getInt();
				byte[] text = new byte[size];
				showContent = "<BINARY DATA>";
				throw new RuntimeException("BINARY DATA not implemented!!");
			}

			if (tupleContentType.equals("u")) {
				showContent = "TOASTED";
				size = PgDataColumn.TOASTED;
			}
			if (Main.debug_mode) Logger.DEBUG("Column %s, type %s, size %d, content %s", n, tupleContentType, size, showContent);

			PgDataColumn dataCol = new PgDataColumn(size, content);

			pgDataColumns.add(dataCol);
		}
		return pgDataColumns;
	}

	/**
	 * Returns the configured target schema, or the name unchanged when it has no mapping.
	 */
	private String doMapSchema(String schema) {
		String s = Main.config.schemaMap.get(schema);
		if (s!=null) return s;
		return schema;
	}
	
	/**
	 * The lookup key is the schema as passed in, which callers have already mapped. A table key
	 * present with a null value marks the table as excluded and returns null; a missing key
	 * returns the name unchanged.
	 */
	private String doMapTable(String schema, String table) {
		HashMap<String, String> tmap = Main.config.tableMap.get(schema);

		if (tmap!=null && tmap.containsKey(table)) {
			String newTable = tmap.get(table); 
			if (newTable == null && Main.debug_mode)
				Logger.DEBUG("Table " + schema + "." + table + " excluded from replication.");
			
			return newTable;
		}
		return table;
	}
	
	/**
	 * A null table means the table is excluded. The message size is still added through
	 * sqlDecTotal so that the decoded totals cover skipped messages too.
	 */
	private boolean tabExcluded(String schema, String table, long msgSize) {
		if (table==null) {
			this.counters.sqlDecTotal(msgSize);
			return true;
		}
		return false;
	}
	
	/* 
	 * Decodes one pgoutput logical replication message
	 */
	public void decodeMessage(ByteBuffer msg, LogSequenceNumber msgLsn, long msgSize) throws SQLException, IOException {

		/* R - tabella */
		/* I - insert */
		/* D - delete */
		/* U - update */
		/* B - begin */
		/* C - commit */
		/* T - truncate */
		/* M - message */

		byte msgType = msg.get();

		switch (msgType) {
		case 'I':
			/*
			 * Insert Message
			 */
			{

				// The id must have been registered earlier by an 'R' message for this slot.
				int relationId = msg.getInt();
				PgTable pgTable;
				String schema,table;
				pgTable = this.mapOfTables.get(relationId);
				Logger.DEBUG("relationId = " + relationId + " --> " + pgTable.namespace + "." + pgTable.name);
				schema = pgTable.getSchema();
				table = pgTable.getTable();
				
				if (Main.debug_mode) 
					Logger.DEBUG("Insert into %s.%s (%s) ", 
								 schema, table,
								 this.mapOfTables.get(relationId).getColumns().stream().map(PgColumn::getName).collect(Collectors.joining(", ")));

				
				// The schema is mapped before the table because doMapTable looks up its table map
				// by the mapped schema name.
				schema = this.doMapSchema(schema);
				table = this.doMapTable(schema, table);
				
				if (tabExcluded(schema, table, msgSize)) break;

				byte tupleType = msg.get();
				// 'N' is the new-tuple marker. The check only runs when assertions are enabled.
				assert (tupleType == 'N');

				// After the 'N' marker the buffer sits at the tuple's column count, which is what
				// readTupleData expects.
				oraSqlBuilder.buildInsert(schema, table, readTupleData(msg), pgTable, msgLsn, msgSize);
			}
			break;
		case 'U':
			/*
			 * Update message
			 */
			{
				byte tupleType;
				List<PgDataColumn> keyTuple = null;

				int relationId = msg.getInt();
				PgTable pgTable;
				String schema,table;
				pgTable = this.mapOfTables.get(relationId);
				schema = pgTable.getSchema();
				table = pgTable.getTable();

				if (Main.debug_mode) Logger.DEBUG("Update table %s.%s",schema,table);

				schema = this.doMapSchema(schema);
				table = this.doMapTable(schema, table);
				
				if (tabExcluded(schema, table, msgSize)) break;
				
				// The first marker after the relation id can be 'K' (old key columns) or 'O' (the
				// whole old row), followed by 'N'; it can also be 'N' straight away.
				tupleType = msg.get();

				if (tupleType != 'N') {

					switch (tupleType) {
					case 'K':
						if (Main.debug_mode) Logger.DEBUG("Key update");
						if (Main.debug_mode) Logger.DEBUG("Old Key");
						keyTuple = this.readTupleData(msg);
						break;
					case 'O':
						if (Main.debug_mode) Logger.DEBUG("Value update");
						if (Main.debug_mode) Logger.DEBUG("Old Value");
						keyTuple = this.readTupleData(msg);
						break;
					default:
						if (Main.debug_mode) Logger.DEBUG("K or O Byte1 not set, got instead %c", tupleType);
					}

					// Having consumed the old tuple, the next byte is the marker of the new tuple.
					tupleType = msg.get();

				}
				assert (tupleType == 'N');
				
				if (Main.debug_mode) Logger.DEBUG("New value");
				
				// keyTuple is null when no old tuple was sent. In that case the builder gets only
				// the new values.
				oraSqlBuilder.buildUpdate(schema, table, readTupleData(msg), keyTuple, pgTable, msgLsn, msgSize);
				
			}
			break;
		case 'D':
			/*
			 * Delete message
			 */
		{
			int relationId = msg.getInt();
			PgTable pgTable;
			String schema,table;
			pgTable = this.mapOfTables.get(relationId);
			schema = pgTable.getSchema();
			table = pgTable.getTable();
			
			if (Main.debug_mode) 
				Logger.DEBUG("Delete from %s.%s",schema,table);

			schema = this.doMapSchema(schema);
			table = this.doMapTable(schema, table);
			
			if (tabExcluded(schema, table, msgSize)) break;

			// A delete carries only the old tuple, either key columns ('K') or the full row ('O').
			byte tupleType = msg.get();
			assert (tupleType == 'K' || tupleType == 'O');

			oraSqlBuilder.buildDelete(schema, table, readTupleData(msg), pgTable, msgLsn, msgSize);

		}
		break;
		case 'T':
			/*
			 * Truncate Message
			 */
		{
			// Layout: Int32 relation count, one option-flags byte, then one Int32 relation id per
			// table.
			int relationCount = msg.getInt();
			if (Main.debug_mode) Logger.DEBUG("truncate count = " + relationCount);
			// The flags byte is passed through unchanged to buildTruncate.
			byte flags = msg.get();
			List<String> tables = new ArrayList<String>();

			for (int i = 0; i < relationCount; i++) {

				int relationId = msg.getInt();
				if (Main.debug_mode) 
					Logger.DEBUG("Truncate table %s.%s flags=%d",
								  this.mapOfTables.get(relationId).namespace,
								  this.mapOfTables.get(relationId).name,
								  flags);

				PgTable pgTable;
				String schema,table;
				pgTable = this.mapOfTables.get(relationId);
				schema = pgTable.getSchema();
				table = pgTable.getTable();
				
	
				schema = this.doMapSchema(schema);
				table = this.doMapTable(schema, table);
				
				// An excluded table (mapped to null) is left out; the message is counted once below.
				if (table != null) {
					tables.add(schema+"."+table);
				}
			}
			// When every listed table is excluded, the size is counted here and no SQL is built.
			if (tables.size()==0) {
				this.counters.sqlDecTotal(msgSize);
				break;
			}
			
			oraSqlBuilder.buildTruncate(tables, flags, msgLsn, msgSize);

		}
		break;
		case 'B':
			/*
			 * Begin message
			 */
		{
			// The fields are read in order (final LSN, commit timestamp, xid) and used only for
			// logging; this branch makes no counter call.
			long lsn = msg.getLong();
			long ts = msg.getLong();
			int xid = msg.getInt();
			if (Main.debug_mode) 
				Logger.DEBUG("Begin LSN %s, timestamp %s, xid %s - %s",
						     lsn, PG_EPOCH.plusNanos(ts * 1000), xid, ts);

		}
		break;
		case 'C':
			/*
			 * Commit message
			 */
		{

			// Layout: flags byte, commit LSN, end LSN, then the commit timestamp in microseconds
			// since PG_EPOCH.
			byte flags = msg.get();
			long commitLsn = msg.getLong();
			long endLsn = msg.getLong();
			long commitTime = msg.getLong();
			
			if (Main.debug_mode) 
				Logger.DEBUG("Commit: commitLsn %s, endLSN %s, ts %s",
							  commitLsn, endLsn,
							  PG_EPOCH.plusNanos(commitTime * 1000));

			oraSqlBuilder.buildCommit(commitLsn, endLsn, msgSize, commitTime);
		}
		break;

		case 'M':
			/*
			 * Logical decoding message
			 */
		{
			// Layout: transactional flag, LSN, NUL-terminated prefix, Int32 length, then the
			// content. The message is only logged and counted.
			byte trx = msg.get();
			long lsn = msg.getLong();
			String prefix = Utils.byteBufferGetString(msg);
			int size = msg.getInt();
			String message = Utils.byteBufferGetString(msg, size);

			if (Main.debug_mode) 
				Logger.DEBUG("Message [LSN: %s] [Trx: %s] Prefix: %s, Content (size: %s): %s",
							  lsn, trx, prefix, size, message);
			this.counters.sqlDecTotal(msgSize);
		}
			break;

		case 'Y':
			/*
			 * New type definition
			 */
		{
			// A type message is only logged and counted; it registers nothing.
			int id = msg.getInt();
			String namespace = Utils.byteBufferGetString(msg);
			String type = Utils.byteBufferGetString(msg);

			if (Main.debug_mode) 
				Logger.DEBUG("Type %s.%s with oid %d", namespace, type, id);
			this.counters.sqlDecTotal(msgSize);
		}
			break;

		case 'R':
			/*
			 * Relation message: table definition with its columns
			 */
		{
			// Layout: relation id, namespace, name, replica identity byte and Int16 column count,
			// then per column a flags byte, name, type oid and type modifier.
			int id = msg.getInt();
			String schema = Utils.byteBufferGetString(msg);
			String table = Utils.byteBufferGetString(msg);
			byte replicaIdentity = msg.get(); // 'd'efault (primary key, if any), 'n'othing, 'f'ull, 'i'ndex
			short nColumns = msg.getShort();
			
			PgTable pgTable = new PgTable(schema, table, replicaIdentity);

			List<PgColumn> columnNames = new ArrayList<PgColumn>();

			for (int i = 0; i < nColumns; i++) {

				PgColumn col = new PgColumn();
				col.id = i;
				// A flags value of exactly 1 marks the column as part of the replica identity key.
				col.isKey = msg.get() == 1;
				col.isOraLob = false;
				col.name = Utils.byteBufferGetString(msg);
				col.type = msg.getInt();
				// The type modifier is read only to move the buffer on to the next column.
				msg.getInt(); // attypmod
				columnNames.add(col);
			}
			pgTable.columns = columnNames;
			/*
			 * Map the received table message to the table elements
			 */
			this.mapOfTables.put(id, pgTable);

			if (Main.debug_mode) 
				Logger.DEBUG("Table definition: %s.%s with %s columns: %s",
						schema, table, nColumns, columnNames);

			String tabPartition = schema + "." + table;
			
			if (!Main.tabAllTables.containsKey(tabPartition))
				Main.getTabPartitions(tabPartition);
			
			// With pg_tab_part_root on, tabPartitions maps a partition's "schema.table" to its
			// root's "schema.table", which is split at the dot; for example "s.sales_p1" mapped to
			// "s.sales" gives base schema "s" and base table "sales".
			if (Main.config.pg_tab_part_root && Main.tabPartitions.containsKey(tabPartition)) {
				// only for partitioned and enabled 
				String baseTable = Main.tabPartitions.get(tabPartition);
				Logger.DEBUG("baseTable = " + baseTable);
				String[] s1 = baseTable.split("\\.");
				Logger.DEBUG("s.length = " + s1.length);

				pgTable.baseSchemaName = s1[0];
				pgTable.baseTableName = s1[1];
				
				if (Main.debug_mode) 
					Logger.DEBUG("Replace partition " + tabPartition + " to basetable " + baseTable);
			}
			
			// Mapping is applied to the root names when they are set, so the final name follows
			// the root table.
			schema = this.doMapSchema(pgTable.getSchema());
			table = this.doMapTable(schema, pgTable.getTable());
			
			pgTable.finalTableName = schema + "." + table;
			
			if (tabExcluded(schema, table, msgSize)) break;		
			
			// An included relation message is counted here before the builder checks the table's
			// columns.
			this.counters.sqlDecTotal(msgSize);
			
			oraSqlBuilder.checkTableColumns(schema, table, pgTable);
			
		}
			break;

		default:

			/*
			 * Not implemented message!
			 */
			if (Main.debug_mode) Logger.DEBUG("Message type %s not implemented\n", msgType);
			if (Main.debug_mode) Logger.DEBUG("Message: %s\n", new String(msg.array()));

		}
	}

	@Override
	public void run() {
		Logger.DEBUG("PgDecoder: start / slot " + this.slotInstance.configSlot.slot);
		// After each message, or a poll timeout of at most one second, the loop checks
		// Main.runningState again.
		while (Main.runningState) {
			// In the Error state nothing is taken from the queue until something else changes
			// slotState.
			if (this.slotInstance.slotState.equals(SlotState.Error)) { // after an error, decoding waits
				Utils.sleepMillis(1000);
				continue;
			}

			try {
				QueuedMessage qmsg = null;
				try {
					qmsg = this.slotInstance.msgQueue.poll(1, TimeUnit.SECONDS);
				} catch (InterruptedException ex) {
					continue;
				}

				if (qmsg==null) {
					// On an idle timeout, the slot's idle LSN is adopted only if it is past the
					// last commit; for example, idle 0/200 against commit 0/150 is adopted, while
					// idle 0/100 is not.
					if (Main.config.force_idle_flushing) {
						// if there is a new LSN that is greater than the last one where we had a COMMIT we save it
						// this LSN doesn't interfere with others because we are in idle
						if (this.slotInstance.lastIdleReceivedLSN.asLong() > this.lastCommitReceivedLSN.asLong()) {
							this.lastIdleReceivedLSN = this.slotInstance.lastIdleReceivedLSN;
						}
					}
					continue;
				}
				
				if (Main.debug_mode) Logger.DEBUG("PgDecoder: message received");

				// The message is counted before decoding, so failed messages are counted as well.
				this.counters.msgDec(qmsg.size);

				this.decodeMessage(qmsg.msg, qmsg.lsn, qmsg.size);

				if (Main.config.force_idle_flushing) {
					// The commit LSN is recorded only after decodeMessage returns without an
					// exception.
					if (qmsg.itIsCommit) {
						// if it is a commit we stored it to use in case of force idle flushing
						this.lastCommitReceivedLSN = qmsg.lsn;
					}
				}				

			} catch (Exception e) {
				// The state change makes the loop pause at the Error check, and the message and
				// stack trace are appended to the slot's errorMsg for reporting.
				this.slotInstance.slotState = SlotState.Error;

				Logger.DEBUG1("~~~ PgDecoder Error ~~~");
				Logger.DEBUG1(e.getMessage());
				Logger.DEBUG1(Arrays.toString(e.getStackTrace()));
				
				e.printStackTrace(System.out);
				Main.alertManager.add(e.toString() + "\n" + Arrays.toString(e.getStackTrace()));

				this.slotInstance.errorMsg.append("PgDecoder: ").append("\n").append(e.getMessage());
				for (StackTraceElement te : e.getStackTrace()) {
					this.slotInstance.errorMsg.append("\n").append(te.toString());
				}
				continue;
			}

		}
		Logger.DEBUG("PgDecoder: stop");
	}

}
