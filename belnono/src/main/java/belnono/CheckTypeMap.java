/*
 * Builds a report of how source column types line up with target column types. The constructor
 * reads every column of the base tables in the configured check_type_schemas from the source
 * information_schema, maps the schema name through Main.config.schemaMap and looks up the same
 * column's data_type in the target all_tab_columns. It then counts each distinct source/target
 * type pair and logs the pairs sorted by source type, then target type. All work happens in the
 * constructor; the object only keeps the collected list and map.
 */
package belnono;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Приложение проверяет по meta-данным PG и Oracle структуру маппинга типов.
 * В конец лога выводит список соответствий типов PG и Oracle и количество колонок, которые отображаются при синхронизации
 *
 */
public class CheckTypeMap {
    
    private class TabColumn {
        String schema;
        String table;
        String column;
        String pgType;
        String oraType;
    }
    
    private class TypeMap {
        String pgType;
        String oraType;
        int count;
        
        /**
         * Orders by source type, then target type; the class does not implement Comparable, so
         * only the sort comparator at the end of the constructor calls this.
         */
        public int compareTo(TypeMap tm) {
            int c = pgType.compareTo(tm.pgType);
            return (c == 0) ? oraType.compareTo(tm.oraType) : c; 
        }
    }
    
    
    private List<TabColumn> tabColumns = new ArrayList<TabColumn>();
    private Map<String, TypeMap> typeMap = new HashMap<String, TypeMap>();

    
    CheckTypeMap(Connection pgConn, Connection oraConn) throws SQLException {
        TabColumn tc;
        TypeMap tm;
        
        String selectOraTab = "select data_type from all_tab_columns where owner = :owner and table_name = :table_name and column_name = :column_name";
        // Prepared once and reused for every source column; the three named markers are bound by
        // position 1 to 3 in the loop below.
        PreparedStatement ps2 = oraConn.prepareStatement(selectOraTab);
        
        String schema_list = null;
        String[] schemas = Main.config.check_type_schemas.split(",");
        for (int i = 0; i < schemas.length; i++) {
            // кавычки внутри имени экранируются удвоением
            String schema = "'" + schemas[i].trim().toLowerCase().replace("'", "''") + "'";
            if (schema_list == null)
                schema_list = schema;
            else
                schema_list = schema_list + ", " + schema;
        }
        
        String selectPgTab =  "select col.table_schema, col.table_name, col.column_name, col.data_type from information_schema.columns col, information_schema.tables tab " +
                "where tab.table_schema in (" + schema_list + ") and tab.table_type = 'BASE TABLE' " +
                "and col.table_schema = tab.table_schema and col.table_name = tab.table_name";
        PreparedStatement ps = pgConn.prepareStatement(selectPgTab);
        ResultSet rs = ps.executeQuery();
        
        while (rs.next()) {
            tc = new TabColumn();
            // Names are uppercased before the target lookup, so only target entries stored in
            // uppercase match.
            tc.schema = rs.getString(1).toUpperCase();
            tc.table = rs.getString(2).toUpperCase();
            tc.column = rs.getString(3).toUpperCase();
            tc.pgType = rs.getString(4);
            // The mapping is looked up by the lowercased schema name, so only lowercase schema_map
            // keys apply, and only after Config.readSchemaMap has filled schemaMap.
            String s = Main.config.schemaMap.get(tc.schema.toLowerCase());
            if (s != null) tc.schema = s.toUpperCase();
            
            ps2.setString(1, tc.schema);
            ps2.setString(2, tc.table);
            ps2.setString(3, tc.column);
            ResultSet rs2 = ps2.executeQuery();
            // A column with no target row is never added, so the counts cover only columns found
            // on both sides.
            while (rs2.next()) {
                tc.oraType = rs2.getString(1);
                tabColumns.add(tc);
            }
            rs2.close();
        }
        rs.close();
        ps.close();
        ps2.close();
        
        for (int i = 0; i < tabColumns.size(); i++) {
            tc = tabColumns.get(i);
            // Pairs are keyed as "pgType ~ oraType": three integer columns that map to NUMBER give
            // one entry with count 3.
            String key = tc.pgType + " ~ " + tc.oraType;
            tm = typeMap.get(key);
            if (tm == null) {
                tm = new TypeMap();
                tm.pgType = tc.pgType;
                tm.oraType = tc.oraType;
                tm.count = 1;
                typeMap.put(key, tm);
            }
            else {
                tm.count++;
            }
        }
                
        // Each pair is logged at DEBUG1 as two right-aligned 40-character columns followed by its
        // count.
        typeMap.entrySet().stream()
        .sorted((first, second) -> first.getValue().compareTo(second.getValue()))
        .forEach((entry) -> Logger.DEBUG1("%40s %40s %d", entry.getValue().pgType, entry.getValue().oraType, entry.getValue().count));
    }
    
}
