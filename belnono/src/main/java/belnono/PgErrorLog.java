/*
 * Writes records of failed SQL statements into three tables in a PostgreSQL database: one parent
 * row per error, one child row per bind variable, and one row each for the insert and update
 * texts. The constructor swaps the configured table names into each SQL template, opens its own
 * connection when none is given, creates the tables on request and prepares three insert
 * statements that every call to log reuses. log inserts the parent row with RETURNING id, uses
 * that id as error_log_id in the child rows, commits once when autocommit is off, and rolls back
 * on failure.
 */
package belnono;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

public class PgErrorLog {

				
	private String SQL_CREATE_PG2ORA_SYNC_LOG = 
  		    "create table if not exists pg2ora_sync_error_log("
 		  + "  id serial,"
 		  + " instance text,"
 		  + " slot_name text,"
 		  + " dt timestamp(6),"
 		  + " status text," 
 		  + " lsn text,"
 		  + " lsn_long int8,"
 		  + " table_name text," 
 		  + " op_code text," 
 		  + " sql_code text," 
 		  + " sql_errm text,"
 		  + " java_errm text,"
 		  + " sql_text text,"
 		  + " select_text text,"
 		  + " insert_text text,"
 		  + " update_text text,"
 		  + " notes text,"
 		  + " primary key (id)"
 		  + ");"; 		
	

	private String SQL_CREATE_PG2ORA_SYNC_LOG_COLUMN = 
  		    "create table if not exists pg2ora_sync_error_log_column ("
 		  + "  id serial,"
 		  + " error_log_id int,"
 		  + " type_map text,"
 		  + " col_num int," 
 		  + " col_name text," 
 		  + " col_value text," 
 		  + " primary key (id)"
 		  + ")" ; 		

	
	private String SQL_CREATE_PG2ORA_SYNC_LOG_DML = 
  		    "create table if not exists pg2ora_sync_error_log_dml ("
 		  + "  id serial,"
 		  + " error_log_id int,"
 		  + " dml_type text," 
 		  + " dml text,"
 		  + " primary key (id)"
 		  + ")"; 		


	private String SQL_INSERT_PG2ORA_SYNC_LOG = 
  		    "insert into pg2ora_sync_error_log ("
 		  + "instance,"
 		  + " slot_name,"
 		  + " dt,"
 		  + " status,"
 		  + " lsn,"
 		  + " lsn_long,"
 		  + " table_name,"
 		  + " op_code,"
 		  + " sql_code," 
 		  + " sql_errm,"
 		  + " java_errm,"
 		  + " sql_text,"
 		  + " select_text,"
 		  + " insert_text,"
 		  + " update_text,"
 		  + " notes"
 		  + ")"
 		  + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
 		  + " returning id;"; 		

	private String SQL_INSERT_PG2ORA_SYNC_LOG_COLUMN = 
  		    "insert into pg2ora_sync_error_log_column ("
 		  + "error_log_id,"
 		  + " type_map,"
 		  + " col_num," 
 		  + " col_name," 
 		  + " col_value" 
 		  + ")"
 		  + " values (?,?,?,?,?);"; 		

	private String SQL_INSERT_PG2ORA_SYNC_LOG_DML = 
  		    "insert into pg2ora_sync_error_log_dml ("
 		  + "error_log_id,"
 		  + " dml_type," 
 		  + " dml"
 		  + ")"
 		  + " values (?,?,?);"; 		

 	private Connection  pgConn;
	private PreparedStatement ps_log;
	private PreparedStatement ps_col;
	private PreparedStatement ps_dml;

	
	public PgErrorLog(Connection conn, boolean createTables) throws SQLException {

		// Each template is a separate string, so replacing the shorter parent name here does not
		// touch the column or dml templates, which get their own full names below.
		SQL_CREATE_PG2ORA_SYNC_LOG = SQL_CREATE_PG2ORA_SYNC_LOG.replace("pg2ora_sync_error_log", Main.config.pg_error_log_table);
		SQL_INSERT_PG2ORA_SYNC_LOG = SQL_INSERT_PG2ORA_SYNC_LOG.replace("pg2ora_sync_error_log", Main.config.pg_error_log_table);

		SQL_CREATE_PG2ORA_SYNC_LOG_COLUMN = SQL_CREATE_PG2ORA_SYNC_LOG_COLUMN.replace("pg2ora_sync_error_log_column", Main.config.pg_error_log_column_table);
		SQL_INSERT_PG2ORA_SYNC_LOG_COLUMN = SQL_INSERT_PG2ORA_SYNC_LOG_COLUMN.replace("pg2ora_sync_error_log_column", Main.config.pg_error_log_column_table);

		
		SQL_CREATE_PG2ORA_SYNC_LOG_DML = SQL_CREATE_PG2ORA_SYNC_LOG_DML.replace("pg2ora_sync_error_log_dml", Main.config.pg_error_log_dml_table);
		SQL_INSERT_PG2ORA_SYNC_LOG_DML = SQL_INSERT_PG2ORA_SYNC_LOG_DML.replace("pg2ora_sync_error_log_dml", Main.config.pg_error_log_dml_table);

		this.pgConn = conn;
		try {
			// Only a connection opened here gets autocommit turned off; a connection passed in is
			// used with its own autocommit setting.
			if (conn==null) {
				this.pgConn = DriverManager.getConnection(Main.config.pg_error_log_db_url, 
														  Main.config.pg_error_log_username,
														  Main.config.pg_error_log_password);

				Utils.executeStatement(this.pgConn, "set application_name = 'Pg2OraSync PgErrorLog'");
			
				this.pgConn.setAutoCommit(false);
			}
		
			if (createTables) {
				Utils.executeStatement(this.pgConn, SQL_CREATE_PG2ORA_SYNC_LOG);
				Utils.executeStatement(this.pgConn, SQL_CREATE_PG2ORA_SYNC_LOG_COLUMN);
				Utils.executeStatement(this.pgConn, SQL_CREATE_PG2ORA_SYNC_LOG_DML);
				// The DDL is committed only when autocommit is off, because commit is not used
				// under autocommit.
				if (!this.pgConn.getAutoCommit()) this.pgConn.commit();
			}
	
			// The statements are prepared once and reused by every log call on this connection.
			ps_log = this.pgConn.prepareStatement(SQL_INSERT_PG2ORA_SYNC_LOG);
			ps_col = this.pgConn.prepareStatement(SQL_INSERT_PG2ORA_SYNC_LOG_COLUMN);
			ps_dml = this.pgConn.prepareStatement(SQL_INSERT_PG2ORA_SYNC_LOG_DML);
		} catch (SQLException e) {
			// the dedicated connection is not left open when the log can't be set up
			if (conn==null && this.pgConn != null) close_conn();
			throw e;
		}

	}
	
	/**
	 * Closes the connection whether it was opened here or passed in; a failure is only logged.
	 */
	public void close_conn() {
		try {
			this.pgConn.close();
		} catch (SQLException e) {
			Logger.DEBUG("ERROR close connection"+e.toString());
			}
	}
		
	/**
	 * Writes the parent row and then its child rows in a single transaction when autocommit is
	 * off.
	 */
	public void log(SlotInstance slotInstance, SqlPerformer.ErrorInfo errorInfo) throws SQLException {
		
		LocalDateTime curTime = LocalDateTime.now();
		// Uses the JVM's local time, with no time zone stored.
		Timestamp tmstmp = Timestamp.valueOf(curTime);
		int error_log_id = 0;
		
		QueuedOraSql qsql = errorInfo.errorSql;
		
		this.ps_log.setString(1, Main.config.instance_code);
		this.ps_log.setString(2, slotInstance.configSlot.slot);
		this.ps_log.setTimestamp(3, tmstmp);
		this.ps_log.setString(4, "error");
		// The LSN is stored both as text and as its long value.
		this.ps_log.setString(5, qsql.lsn.asString());
		this.ps_log.setLong(6, qsql.lsn.asLong());
		// a truncate or a commit has no table name
		this.ps_log.setString(7, qsql.tableName == null ? null : qsql.tableName.toUpperCase());
		this.ps_log.setString(8, qsql.operationString());
		this.ps_log.setString(9, errorInfo.sqlErrCodeStr);
		this.ps_log.setString(10, errorInfo.sqlErrm);
		this.ps_log.setString(11, errorInfo.javaErrm);
		this.ps_log.setString(12, qsql.stmtStr);
		this.ps_log.setString(13, errorInfo.selectText);
		this.ps_log.setString(14, errorInfo.insertText);
		this.ps_log.setString(15, errorInfo.updateText);
		this.ps_log.setString(16, null);
		
		try {
			ResultSet rs = this.ps_log.executeQuery();
			// error_log_id stays 0 if no id is returned, and then no child rows are written.
			if (rs.next())  error_log_id = rs.getInt(1);
			rs.close();
		
			if (error_log_id > 0) {
				List<PgDecoder.PgColumn> columns = qsql.pgTable == null ? null : qsql.pgTable.columns;
				for (int i = 0; qsql.bindVariables != null && i<qsql.bindVariables.size(); i++) {
					SqlBuilder.BindVariable bindVariable = qsql.bindVariables.get(i); 
					// The bind variable's type oid selects the PgType whose typemap goes into
					// type_map.
					PgType pgType = Main.mapPgTypes.get(bindVariable.pgTypeInt);
					String map_type = pgType.typemap;
					this.ps_col.setInt(1, error_log_id);
					this.ps_col.setString(2, map_type);
					// col_num is the 1-based bind position; for example, the third bind variable
					// is stored as 3.
					this.ps_col.setInt(3, i+1);
					this.ps_col.setString(4, columns.get(bindVariable.pgTableColIndex).name);
					this.ps_col.setString(5, bindVariable.content);
					this.ps_col.addBatch();
				}
				// The column batch is executed even when it is empty.
				this.ps_col.executeBatch();
			
				if (errorInfo.insertText!=null) {
					this.ps_dml.setInt(1, error_log_id);
					this.ps_dml.setString(2, "insert");
					this.ps_dml.setString(3, errorInfo.insertText);
					this.ps_dml.addBatch();
				}
				if (errorInfo.updateText!=null) {
					this.ps_dml.setInt(1, error_log_id);
					this.ps_dml.setString(2, "update");
					this.ps_dml.setString(3, errorInfo.updateText);
					this.ps_dml.addBatch();
				}
				// Commits once for the parent row and all child rows together, where autocommit is off.
				this.ps_dml.executeBatch();
				if (!this.pgConn.getAutoCommit()) this.pgConn.commit();
			}
		} catch (SQLException e) {
			// a failed insert must not leave the transaction aborted for the next log()
			if (!this.pgConn.getAutoCommit()) this.pgConn.rollback();
			throw e;
		}
		 
	}
	
}
