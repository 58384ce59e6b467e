/*
 * Turns decoded PostgreSQL logical-replication changes into SQL text for a target database reached
 * over JDBC, and queues each statement with its bind values on the slot's sqlQueue instead of
 * running it. The isOraLob flags read by the update and delete builders are set only by
 * checkTableColumns. Each build method adds one QueuedOraSql with an operation code (1 commit, 2
 * truncate, 3 insert, 4 update, 5 delete) and the message LSN. It then adds the message size to
 * the slot's counters.
 */
package belnono;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.postgresql.replication.LogSequenceNumber;

import belnono.PgDecoder.PgColumn;
import belnono.PgDecoder.PgDataColumn;
import belnono.PgDecoder.PgTable;

public class SqlBuilder {
	
	// Column of the target table as reported by the JDBC metadata
	private class OraColumn {
		public String name;
		public String datatype;
		/**
		 * Set by checkTableColumns when the column is listed in the table's primary-key metadata.
		 */
		public boolean isKey;

		public OraColumn(String name, String datatype) {
			this.name = name;
			this.datatype = datatype;
			this.isKey = false;
		}
	}

	// Value bound to a "?" placeholder of a queued statement
	public class BindVariable {
		/**
		 * Position in pgTable.columns and in the decoded row, not the placeholder's position in
		 * the statement text.
		 */
		int pgTableColIndex;
		int pgTypeInt;
		String content;
		/**
		 * True for where-clause values of updates and deletes and for insert values of key
		 * columns; false for update set values.
		 */
		boolean isKey;

		public BindVariable(int pgTableColIndex, int pgTypeInt, String content, boolean isKey) {
			this.pgTableColIndex = pgTableColIndex;
			this.pgTypeInt = pgTypeInt;
			this.content = content;
			this.isKey = isKey;

		}
	}

	private SlotInstance slotInstance = null;
	private Map<Integer, PgDecoder.PgTable> mapOfTables = null;
	public Counters counters = null;

	// Target database
	private Connection oraConn;
	private DatabaseMetaData databaseMetaData;
	
	// Looks up enabled unique constraints of a table
	private static String FIND4UK_IN_ORA = "select 1 from sys.dba_constraints c\n" +
	"where c.CONSTRAINT_TYPE='U' and c.STATUS='ENABLED' and c.OWNER=?\n" +
	"and c.TABLE_NAME=?";
	
	/**
	 * Opens a dedicated JDBC connection from Main.config and tags the session with a client name
	 * and an application name that includes the slot name. If either set statement or the metadata
	 * fetch fails, the connection is closed before the exception is rethrown, so no open
	 * connection is left behind.
	 */
	public SqlBuilder(SlotInstance slotInstance, Map<Integer, PgDecoder.PgTable> mapOfTables)  throws SQLException {
		this.slotInstance = slotInstance;
		this.mapOfTables = mapOfTables;
		
		// Shares the slot's counters object, so sizes added here show up in the slot's totals.
		this.counters = slotInstance.counters;

		oraConn = DriverManager.getConnection(Main.config.tdb_db_url, Main.config.tdb_username, Main.config.tdb_password);
		try {
			Utils.executeStatement(oraConn, "set clientname 'PG2SYBASE'");
			Utils.executeStatement(oraConn, "set clientapplname 'Builder/"+ slotInstance.configSlot.slot +"'");
		
			databaseMetaData = oraConn.getMetaData();
		} catch (SQLException e) {
			oraConn.close();
			throw e;
		}
	}
	
	// Placeholder expression for a Postgres type: the mapped function if one is configured, otherwise s
	private String bindingVariable(int pgtype, String s) {
		PgType pt = Main.mapPgTypes.get(pgtype);
		// A configured func replaces the whole placeholder text, so it has to contain its own ?
		// for the bind value that is still added; an empty func counts as none.
		if (pt != null && pt.func != null && !pt.func.equals("")) {
			return pt.func;
		} else {
			return s;
		}
	}
	
	// Compares the Postgres table definition with the target table and marks key LOB columns
	public void checkTableColumns(String schema, String table, PgDecoder.PgTable pgTable) throws SQLException {
		List<PgColumn> pgTableColumns = pgTable.columns;
		
		if (Main.debug_mode) {
			Logger.DEBUG("checkOraTable: " + schema + "." + table);
		}
		
		// First pass: every source column must have a non-empty typemap, or the check fails before
		// the target is queried at all.
		for (int i = 0; i < pgTableColumns.size(); i++) {
			PgDecoder.PgColumn pgColumn = pgTableColumns.get(i);
			PgType pt = Main.mapPgTypes.get(pgColumn.type);
			if (pt == null || pt.typemap == null || pt.typemap.equals("")) {
				throw new RuntimeException("Table " + schema + "." + table + ": column '" + pgColumn.name + "' not defined type map for oid " + pgColumn.type);
			}

			Logger.DEBUG("*** *********************************");
			Logger.DEBUG("*** pgColumn.name  = " + pgColumn.name);
			Logger.DEBUG("*** pgColumn.type  = " + pgColumn.type);
			Logger.DEBUG("*** pgColumn.isKey = " + pgColumn.isKey);
		}

		Map<String, String> oraLobColumns = new HashMap<>();
		
		Map<String, OraColumn> oraTabColumns = new HashMap<>();

		String lcSchemaName = schema.toLowerCase();
		String lcTableName = table.toLowerCase();
		// Names are lower-cased, and returned rows are filtered again by exact name because
		// getColumns treats its arguments as patterns in which _ and % are wildcards.
		try (ResultSet columns = databaseMetaData.getColumns(null, lcSchemaName, lcTableName, null))
		{
			while (columns.next()) {
				if (!columns.getString("TABLE_NAME").equals(lcTableName) 
				 || !columns.getString("TABLE_SCHEM").equals(lcSchemaName)) {
					continue;
				}
				String columnName = columns.getString("COLUMN_NAME");
				String datatype = columns.getString("DATA_TYPE");
				if (Main.debug_mode) {
					Logger.DEBUG("oraColumn: " + columnName + " [" + datatype + "]");
				}
				// DATA_TYPE holds a java.sql.Types code and is compared as text, e.g. Types.CLOB
				// (2005) is matched as "2005".
				if (datatype.equals(Types.BLOB + "") || datatype.equals(Types.CLOB + "")) {
					oraLobColumns.put(columnName.toLowerCase(), datatype);
				}
				
				oraTabColumns.put(columnName.toLowerCase(), new OraColumn(columnName.toLowerCase(), datatype.toLowerCase()));
			}
		}
		
		// No matching rows under the lower-cased schema and table name is treated as a missing
		// target table.
		if (oraTabColumns.size() == 0) {
			throw new RuntimeException("Not exists Oracle table " + schema + "." + table);
		}

		// Counted so the key comparison below is applied only when the target table has a primary
		// key.
		int oraKeyColumnsCount = 0;
		try (
			ResultSet primaryKeys = databaseMetaData.getPrimaryKeys(null, schema.toLowerCase(), table.toLowerCase()))
		{
			while(primaryKeys.next()) {
				String primaryKeyColumnName = primaryKeys.getString("COLUMN_NAME");
				if (Main.debug_mode) {
					Logger.DEBUG("oraKeyColumn: " + primaryKeyColumnName);
				}

				oraTabColumns.get(primaryKeyColumnName.toLowerCase()).isKey = true;
				oraKeyColumnsCount++;
			}
		}
				
		// Second pass: each non-excluded source column is matched against the target and then
		// removed from oraTabColumns, so afterwards the map holds only target columns the source
		// lacks.
		for (int i = 0; i < pgTableColumns.size(); i++) {
			PgColumn pgColumn = pgTableColumns.get(i);
			if (Main.config.excludeColumn.containsKey(pgColumn.name)) {
				continue;
			}
			if (!(oraTabColumns.containsKey(pgColumn.name) || oraTabColumns.containsKey(pgColumn.name.toLowerCase()))) {
				// When tdb_extra_columns_ignore is set, a source column absent from the target is
				// skipped; otherwise it stops the check.
				if (Main.config.tdb_extra_columns_ignore) {
					continue;
				} else {
					throw new RuntimeException("Oracle table " + schema + "." + table + " not contain column '" + pgColumn.name + "'.");
				}
			}

			// LOB key columns are left out of where clauses
			if (pgColumn.isKey && oraLobColumns.containsKey(pgColumn.name.toLowerCase())) {
				pgColumn.isOraLob = true;
			}
			
			OraColumn oraColumn = oraTabColumns.get(pgColumn.name.toLowerCase());
			// Fails only when the target has a primary key and this column belongs to it while the
			// source does not mark it as key; a source key column that is not a target key passes.
			if (oraKeyColumnsCount > 0 && oraColumn.isKey && !pgColumn.isKey) {
				throw new RuntimeException("Table " + schema + "." + table + ": column '" + pgColumn.name + "' is" + (pgColumn.isKey ? " " : " not ") + "key in Postgres but it is" + (oraColumn.isKey ? " " : " not ") + "key in Oracle.");
			} 

			oraTabColumns.remove(pgColumn.name.toLowerCase());
		}

		// Any key column still left was never matched by a source column, so the check fails.
		for (OraColumn v : oraTabColumns.values()) {
			if (v.isKey) {
				throw new RuntimeException("Table " + schema + "." + table + ": column '" + v.name + "' is key in Oracle but not exists in Postgres");
			}
		}		
	}
	
	// Queues an insert of the non-null, non-excluded columns
	public void buildInsert(String schema, String table, List<PgDataColumn> pgDataColumns, PgTable pgTable, LogSequenceNumber msgLsn, long msgSize) throws SQLException, IOException { 
		List<BindVariable> bindVariables = new ArrayList<>();
		List<PgColumn> pgColumns = pgTable.columns;
		
        StringBuilder s = new StringBuilder("insert into ");
        StringBuilder v = new StringBuilder(" ) values ( ");
        s.append(schema).append(".").append(table).append(" ( ");
    	int cnt = 0;

	  	// Index i addresses both pgDataColumns and pgTable.columns, so the decoded row must line
	  	// up with the table definition column for column.
	  	for (int i = 0; i < pgDataColumns.size(); i++) {
	  		PgDataColumn pgDataColumn = pgDataColumns.get(i);
	  		
	  		// TOASTED columns are left out of both the column list and the values list, keeping
	  		// names and placeholders paired.
	  		if (pgDataColumn.size == PgDataColumn.TOASTED) {
	  			continue;
	  		}
	  		
			PgColumn pgColumn = pgColumns.get(i);
			if (Main.config.excludeColumn.containsKey(pgColumn.name)) {
				continue;
			}
			
   	  	// cnt counts emitted columns, not row positions: with a excluded and b, c present the text
   	  	// becomes "( b, c ) values ( ?, ? )".
   	  	cnt++;
	  		
	    	if (cnt > 1) {
        	s.append(", ");
        	v.append(", ");
	    	}
      	s.append(pgColumn.name);
      	v.append(bindingVariable(pgColumn.type, "?"));
  			
  			// Binds are added in the same order as their placeholders appear in the text.
  			bindVariables.add(new BindVariable(i, pgColumn.type, pgDataColumn.content, pgColumn.isKey));
	  	}
      v.append(" )");
      
      String stmtString = s.toString() + v.toString();
      
      if (Main.debug_mode) {
          Logger.DEBUG(stmtString);
      }

      // Insert entries always pass true as the last flag, while update and delete pass
      // pgTable.oraHasPk.
      slotInstance.sqlQueue.add(new QueuedOraSql((byte) 3, schema + "." + table, pgTable, stmtString, bindVariables, msgLsn, null, msgSize, true));
      counters.sqlInc(msgSize);
	}

	// Queues an update; the where clause uses the old key values when they are given
	public void buildUpdate(String schema, String table, List<PgDataColumn> pgNDataColumns, List<PgDataColumn> pgKeyDataColumns, PgTable pgTable, LogSequenceNumber msgLsn, long msgSize) throws SQLException, IOException { 
		List<BindVariable> bindVariables = new ArrayList<>();
		List<PgColumn> pgColumns = pgTable.columns;
		
		// Points at the new values for the set clause and is switched to the old key values, when
		// given, for the where clause.
		List<PgDataColumn> pgDataColumns = pgNDataColumns;
		
		
        StringBuilder s = new StringBuilder("update ");
        s.append(schema).append(".").append(table).append(" set ");
        
        boolean flag = true;
		for (int i = 0; i < pgDataColumns.size(); i++) {
			PgDataColumn pgDataColumn = pgDataColumns.get(i);

			if (pgDataColumn.size == PgDataColumn.TOASTED) {
		  			continue;
		  		}

			PgColumn pgColumn = pgColumns.get(i);
			if (Main.config.excludeColumn.containsKey(pgColumn.name)) {
				continue;
			}
			
			if (flag) {
				flag = false;
			} else {
				s.append(", ");
			}
        s.append(pgColumn.name).append(" = ").append(bindingVariable(pgColumn.type, "?"));
			
			// Set values are bound with isKey false, even for key columns.
			bindVariables.add(new BindVariable(i, pgColumn.type, pgDataColumn.content, false));   
		}

		// Without old key data, the where clause is built from the new row's key values.
		if (pgKeyDataColumns != null) {
			 pgDataColumns = pgKeyDataColumns;
		}
		
		flag = true;

		
        String tabName = schema + "." + table;  
        
		// Unlike the set loop, this loop does not skip TOASTED columns.
		for (int i = 0; i < pgDataColumns.size(); i++) {
			
			PgDataColumn pgDataColumn = pgDataColumns.get(i);
			PgColumn pgColumn = pgColumns.get(i);
			
			if (Main.config.excludeColumn.containsKey(pgColumn.name)) {
			   continue; 
			}
			
		    // Key columns flagged isOraLob by checkTableColumns are never compared in the where
		    // clause.
		    if (pgColumn.isOraLob) {
		    	  continue;
		    }
			  			
			// replica identity full
			if (pgColumn.isKey || ((pgKeyDataColumns != null) && (pgTable.replicaIdentity == 'f'))) {
				if (flag) {
					flag = false;
					s.append(" where ");
				} else {
					s.append(" and ");
				}
				
				// Null or empty content gives "col is null" with no bind, because "= null" never
				// matches in SQL; key id=5 and empty code yield "where id = ? and code is null"
				// with one bind.
				if (pgDataColumn.content == null || pgDataColumn.content.equals("")) {
			        s.append(pgColumn.name).append(" is null");
				} else {
				    s.append(pgColumn.name).append(" = ").append(bindingVariable(pgColumn.type, "?"));
				    bindVariables.add(new BindVariable(i, pgColumn.type, pgDataColumn.content, true));
				}
			}
		}

      String stmtString = s.toString();

      if (Main.debug_mode) {
    	  Logger.DEBUG("stmtString = " + stmtString);
      }
      
      slotInstance.sqlQueue.add(new QueuedOraSql((byte) 4, schema + "." + table, pgTable, stmtString, bindVariables, msgLsn, null, msgSize, pgTable.oraHasPk));
      counters.sqlInc(msgSize);
	}

	// Queues a delete keyed by the key columns
	public void buildDelete(String schema, String table, List<PgDataColumn> pgDataColumns, PgTable pgTable, LogSequenceNumber msgLsn, long msgSize) throws SQLException, IOException { 
		List<BindVariable> bindVariables = new ArrayList<>();
		List<PgColumn> pgColumns = pgTable.columns;
		
        StringBuilder s = new StringBuilder("delete from ");
        s.append(schema).append(".").append(table);
		
	 	boolean where_flag = false;
		// Only key columns build the where clause; if none qualify, the text is just "delete from
		// schema.table".
		for (int i = 0; i < pgDataColumns.size(); i++) {
			PgDataColumn pgDataColumn = pgDataColumns.get(i);
			PgColumn pgColumn = pgColumns.get(i);

			if (Main.config.excludeColumn.containsKey(pgColumn.name)) {
			   continue; 
			}

		    if (pgColumn.isOraLob) {
		    	  continue;
		    }		
		    
			if (pgColumn.isKey) {
				if (!where_flag) {
					where_flag = true;
					s.append(" where ");
				} else {
					s.append(" and ");
				}
				
				// Empty content is treated like null and produces "is null" without a bind.
				if (pgDataColumn.content == null || pgDataColumn.content.equals("")) {
		            s.append(pgColumn.name).append(" is null");
				} else {
		        s.append(pgColumn.name).append(" = ").append(bindingVariable(pgColumn.type, "?"));
  				
		        bindVariables.add(new BindVariable(i, pgColumn.type, pgDataColumn.content, true));
				}
			}
		}

      String stmtString = s.toString();

      if (Main.debug_mode) {
    	  Logger.DEBUG(stmtString);
      }
      
      slotInstance.sqlQueue.add(new QueuedOraSql((byte) 5, schema + "." + table, pgTable, stmtString, bindVariables, msgLsn, null, msgSize, pgTable.oraHasPk));
      counters.sqlInc(msgSize);
	}
	
	// Queues truncate statements for the given tables
	public void buildTruncate(List<String> tables, byte flags, LogSequenceNumber msgLsn, long msgSize) throws SQLException { 
		StringBuilder stmtStr = new StringBuilder();
		
		// Bit 0 of flags adds " cascade" to every table; tables a.t1 and a.t2 with flags 1 give
		// "truncate table a.t1 cascade; truncate table a.t2 cascade".
		for (int i = 0; i < tables.size(); i++) {
	      // One statement a table, separated by "; ", so that one execute empties every listed table.
	      stmtStr.append(i > 0 ? "; " : "").append("truncate table ").append(tables.get(i)).
	      append((flags & 1) == 1 ? " cascade" : ""); /* try_cascade */
		}
		
		if (Main.debug_mode) {
	      Logger.DEBUG(stmtStr.toString());
		}
	      
    // Queued with no table name, table definition or binds, since the statement text names the
    // tables itself.
    slotInstance.sqlQueue.add(new QueuedOraSql((byte) 2, null, null, stmtStr.toString(), null, msgLsn, null, msgSize, false));
    counters.sqlInc(msgSize);
	}
	
	// Queues a commit marker
	public void buildCommit(long commitLsn, long endLsn, long msgSize, long commitTime) throws SQLException { 
    // Carries commit and end LSN plus commit time instead of SQL text, using the shorter
    // QueuedOraSql constructor.
    slotInstance.sqlQueue.add(new QueuedOraSql((byte) 1, LogSequenceNumber.valueOf(commitLsn), LogSequenceNumber.valueOf(endLsn), msgSize, commitTime));
    counters.sqlInc(msgSize);
	}

}
