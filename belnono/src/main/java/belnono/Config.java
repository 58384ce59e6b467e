/*
 * Loads the JSON settings file into public fields that the rest of the program reads through
 * Main.config. The constructor parses the file into j, then reads each setting through a getParam
 * helper: one-argument forms make the key mandatory, two-argument forms fall back to a default
 * when the key is absent. Some groups are read only when a switch such as alerts_enable,
 * pg_error_log_enable, autoerror_rules or host_list_enable is on. The schema, table and
 * excluded-column maps are not filled by the constructor; readSchemaMap must be called afterwards
 * on the same object, since it reads the kept j.
 */
package belnono;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Config {
  
  
  /**
   * One pg_types entry: the type oid and name, the bind value, and the optional map and func
   * values, which stay null when the entry omits them.
   */
  public class ConfigPgTypeMap {
    int oid;
    String name;
    String bind;
    String func;
    String valmap;
    
    public ConfigPgTypeMap(int oid, String name, String bind, String valmap, String func) {
      this.oid = oid;
      this.name = name;
      this.bind = bind;
      this.func = func;
      this.valmap = valmap;
    }
  }
  
  public class ConfigOraColType {
    String colName;
    String bind;
    String valmap;
    String func;
  
    public ConfigOraColType(String colName, String bind, String valmap, String func) {
      this.colName = colName;
      this.bind = bind;
      this.valmap = valmap;
      this.func = func;
    }
  }
  
  /**
   * One replication slot name with its publications string, as given in the slots array or passed
   * to addConfigSlot.
   */
  public class ConfigSlot {
    String slot;
    String publications;
    
    public ConfigSlot(String slot, String pubs) {
      this.slot = slot;
      this.publications = pubs;
    }
  }
  
  public class TableMap {
    String toTable;
    boolean exclude;
  }
  
  public class SchemaMap {
    String toSchema;
    Map<String, TableMap> tables;
  }
  
  
  /**
   * Source schema name to target schema name, filled by readSchemaMap; keys are stored as written
   * in the config, while CheckTypeMap looks them up in lowercase.
   */
  public Map<String, String> schemaMap = new HashMap<>();
  /**
   * Schema name to a map of table name to target table name; a null target value records a table
   * whose "to" was JSON null.
   */
  public HashMap<String, HashMap<String, String>> tableMap = new HashMap<>();
  /**
   * Holds each excluded column name twice, all-lowercase and all-uppercase, so a lookup matches
   * only with one of those two spellings.
   */
  public Map<String, Boolean> excludeColumn = new HashMap<>();
  public Map<String, ConfigOraColType> oraColTypeMap;
  public List<ConfigPgTypeMap> pgTypeMap = new ArrayList<>();
  public List<ConfigSlot> pgSlotsList = new ArrayList<>(); 
  /**
   * Null unless host_list_enable is set; keys are lowercased host names, and FALSE marks a host
   * from the user list.
   */
  public Map<String, Boolean> accessList;        // Boolean.TRUE задает право на ввод команд администратора
  
  
  /**
   * Parsed root object of the config file, kept after construction so readSchemaMap can read its
   * map sections later.
   */
  JsonObject j;
  

  public String instance_code;
  public boolean debug_mode;
  public boolean host_list_enable;
  public String console_host;
  public int console_port;
  public String monitor_host;
  public int monitor_port;
  public JsonObject mon_config;
  public String monitor_header;
  public boolean check_time_zones;
  public int msg_history_size;
  public boolean msg_history_full_stmt;
  public boolean check_type_map;
  public String check_type_schemas;
  public String msg_file_dir;
  public String stat_file;
  public String log_file;
  public int log_file_mode;
  public boolean log_async;
  public int tr_lag_warning_time;
  public String foghlight_file;
  public int foghlight_period;
  public String flags_file;

  public String monitor_css_file;

  public boolean monitor_https_enable;
  public String monitor_jks_file;
  public String monitor_jks_passwd;
  public String monitor_cert_passwd;
  
  public boolean alerts_enable;
  public String mail_host;
  public int mail_port;
  public boolean mail_tls;
  public boolean mail_ssl;
  public String mail_username;
  public String mail_password;
  public String mail_sender;
  public String mail_subject;
  public String mail_recipients;
  public String tlg_bot_token;
  public String tlg_recipients;
  public String tlg_api_url;
  
  public String pg_db_url;
  public String pg_username;
  public String pg_password;
  public String pg_master_db_url;
  public String pg_master_username;
  public String pg_master_password;
  public String pg_master_slot_name;
  public int pg_status_interval;
  public boolean pg_tab_part_root;
  public String pg_table_map;
  public String pg_slots_template;
  public int pg_slots_idle_timeout;
  public boolean pg_error_log_enable;
  public String pg_error_log_table;
  public String pg_error_log_column_table;
  public String pg_error_log_dml_table;
  public String pg_error_log_db_url;
  public String pg_error_log_username;
  public String pg_error_log_password;
  
  public String tdb_db_url;
  public String tdb_username;
  public String tdb_password;
  public String tdb_lsn_table;
  public int tdb_max_batch_size;
  public boolean tdb_suppress_performing;
  public boolean tdb_suppress_commits;
  
  public long max_jvm_mem_usage;
  public long max_queue_size;
  public long max_queue_size_msg;
  public long catching_up_lsn_lag;
  public boolean force_idle_flushing;

  public boolean autoerror_rules;
  public String autoerror_rules_save_dir;

  public boolean tdb_extra_columns_ignore;
  public boolean tdb_on_error_gen_dml;
  
  
  /**
   * A missing key raises an Exception naming the parameter; a number or boolean value comes back
   * as its text.
   */
  private String getParamString(String paramName) throws Exception {
    if (!j.has(paramName)) throw new Exception("Parameter '" + paramName + "' must be defined in your config file");
    return j.getAsJsonPrimitive(paramName).getAsString();
  }
  
  /**
   * The default applies only when the key is absent; a key present with an object, array or null
   * value is not replaced by the default and makes getAsJsonPrimitive fail.
   */
  private String getParamString(String paramName, String defVal) throws Exception {
    if (!j.has(paramName)) return defVal;
    return j.getAsJsonPrimitive(paramName).getAsString();
  }
  
  private boolean getParamBoolean(String paramName) throws Exception {
    if (!j.has(paramName)) throw new Exception("Parameter '" + paramName + "' must be defined in your config file");
    return j.getAsJsonPrimitive(paramName).getAsBoolean();
  }
  
  private boolean getParamBoolean(String paramName, boolean defVal) throws Exception {
    if (!j.has(paramName)) return defVal;
    return j.getAsJsonPrimitive(paramName).getAsBoolean();
  }
  
  /**
   * The value must fit an int, which also bounds the settings stored in long fields, such as
   * max_jvm_mem_usage.
   */
  private int getParamInt(String paramName) throws Exception {
    if (!j.has(paramName)) throw new Exception("Parameter '" + paramName + "' must be defined in your config file");
    return j.getAsJsonPrimitive(paramName).getAsInt();
  }
  
  private int getParamInt(String paramName, int defVal) throws Exception {
    if (!j.has(paramName)) return defVal;
    return j.getAsJsonPrimitive(paramName).getAsInt();
  }
  
  
  /**
   * Appends a slot after construction, alongside the entries read from the slots array.
   */
  public void addConfigSlot(String slot, String pubs) {
    pgSlotsList.add(new Config.ConfigSlot(slot, pubs));
  }

  
  /**
   * Reads exclude_columns, schema_map and table_map from j; the constructor parses j but does not
   * call this, so the three maps stay empty until a caller runs it.
   */
  public void readSchemaMap() {
    JsonArray array;
    
    if (j.has("exclude_columns")) {
      array = j.getAsJsonArray("exclude_columns");
      for (int i = 0; i < array.size(); i++) {
        String column_name = array.get(i).getAsString();
        excludeColumn.put(column_name.toLowerCase(), Boolean.TRUE);
        excludeColumn.put(column_name.toUpperCase(), Boolean.TRUE);
      }
    }
      
    if (j.has("schema_map")) {
      array = j.getAsJsonArray("schema_map");
      // A repeated schema keeps the last "to" value, because put replaces the earlier one.
      for (int i = 0; i < array.size(); i++) {
        JsonObject o = array.get(i).getAsJsonObject();
        String schema = o.getAsJsonPrimitive("schema").getAsString();
        String toSchema = o.getAsJsonPrimitive("to").getAsString();
        schemaMap.put(schema, toSchema);
      }
    }
    for (String s: schemaMap.keySet())
      Logger.DEBUG("schemaMap: " + s + " --> " + schemaMap.get(s));

    if (j.has("table_map")) {
      array = j.getAsJsonArray("table_map");
      for (int i = 0; i < array.size(); i++) {
        JsonObject o = array.get(i).getAsJsonObject();
        String schema = o.getAsJsonPrimitive("schema").getAsString();
        HashMap<String, String> tmap = tableMap.get(schema);
        // Repeated schema entries in table_map merge into one inner map, and a table repeated
        // within it keeps the last target.
        if (tmap == null)
          tmap = new HashMap<>();
        tableMap.put(schema, tmap);
        if (o.has("tables")) {
          JsonArray tables = o.getAsJsonArray("tables");
          for (int idx = 0; idx < tables.size(); idx++) {
            JsonObject tableObj = tables.get(idx).getAsJsonObject();
            String table = tableObj.getAsJsonPrimitive("table").getAsString();
            String toTable = null;
            JsonElement toElement = tableObj.get("to");
            // A missing "to" key is an error, but "to": null is accepted and stored as a null
            // target value.
            if (toElement == null) throw new IllegalArgumentException("Parameter 'to' of table_map table '" + table + "' must be defined in your config file");
            if (!(toElement instanceof JsonNull)) {
              toTable = toElement.getAsString();
            }
            tmap.put(table, toTable);
          }
        }
      }
    }
    
    for (String s: tableMap.keySet()) {
      HashMap<String, String> tmap = tableMap.get(s);
      for (String t: tmap.keySet()) 
        Logger.DEBUG("tableMap: " + s + "." + t + " --> " + tmap.get(t));
    }
  }
  
  
  public Config(String configFile) throws Exception {
    JsonArray array;
    
    
    // try-with-resources closes the reader even if parsing fails; the cast requires the file's top
    // level to be a JSON object.
    try (FileReader reader = new FileReader(configFile)) {
      j = (JsonObject)new JsonParser().parse(reader);
    }
    
    // main params
    instance_code = getParamString("instance_code", "INSTANCE1");
    debug_mode = getParamBoolean("debug_mode", false);
    host_list_enable = getParamBoolean("host_list_enable", false);
    console_host = getParamString("console_host", "");
    console_port = getParamInt("console_port", 0);
    // monitor_host has no default, so the file must define it, while monitor_port defaults to 0.
    monitor_host = getParamString("monitor_host");
    monitor_port = getParamInt("monitor_port", 0);
    // Gson returns null when monitor_params is absent, so mon_config may be null.
    mon_config = j.getAsJsonObject("monitor_params");
    monitor_header = getParamString("monitor_header", "BelnoNo");
    check_time_zones = getParamBoolean("check_time_zones", true);
    msg_history_size = getParamInt("msg_history_size", 0);
    msg_history_full_stmt = getParamBoolean("msg_history_full_stmt", false);
    check_type_map = getParamBoolean("check_type_map", false);
    check_type_schemas = getParamString("check_type_schemas", "");
    alerts_enable = getParamBoolean("alerts_enable", false);
    log_file_mode = getParamInt("log_file_mode", 0);
    log_file = getParamString("log_file", "");
    log_async = getParamBoolean("log_async", false);
    stat_file = getParamString("stat_file", "");
    msg_file_dir = getParamString("msg_file_dir", "");
    tr_lag_warning_time = getParamInt("tr_lag_warning_time", 0);
    foghlight_file = getParamString("foghlight_file", "");
    foghlight_period = getParamInt("foghlight_period", 0);
    flags_file = getParamString("flags_file", "");
    
    monitor_css_file = getParamString("monitor_css_file", "monitor_light.css");
    
    monitor_https_enable = getParamBoolean("monitor_https_enable", false);
    monitor_jks_file = getParamString("monitor_jks_file", "");
    monitor_jks_passwd = getParamString("monitor_jks_passwd", "");
    monitor_cert_passwd = getParamString("monitor_cert_passwd", "");

    
    // Оповещения
    if (alerts_enable) {
      // Mail fields are read only under alerts_enable, and once mail_host is non-empty every mail
      // setting becomes mandatory; AlertManager repeats the same two checks before starting its
      // Mail thread, so it never reads these fields while they are null.
      mail_host = getParamString("mail_host", "");
      if (!mail_host.equals("")) {
        mail_port = getParamInt("mail_port");
        mail_tls = getParamBoolean("mail_tls");
        mail_ssl = getParamBoolean("mail_ssl");
        mail_username = getParamString("mail_username");
        mail_password = getParamString("mail_password");
        mail_sender = getParamString("mail_sender");
        mail_subject = getParamString("mail_subject");
        mail_recipients = getParamString("mail_recipients");
      }
      // The Telegram settings follow the same pattern: tlg_recipients is required only for a
      // non-empty token, and the API URL falls back to a built-in default.
      tlg_bot_token = getParamString("tlg_bot_token", "");
      tlg_api_url = getParamString("tlg_api_url", "https://api.telegram.org");
      if (!tlg_bot_token.equals("")) {
        tlg_recipients = getParamString("tlg_recipients");
      }
    }

    
    // подключение к таргет БД - TDB
    tdb_db_url = getParamString("tdb_db_url");
    // URL, user, password and the LSN table of the target are mandatory; the batch size and the
    // two suppress switches have defaults.
    tdb_username = getParamString("tdb_username");
    tdb_password = getParamString("tdb_password");
    tdb_lsn_table = getParamString("tdb_lsn_table");
    tdb_max_batch_size = getParamInt("tdb_max_batch_size", 0);
    tdb_suppress_performing = getParamBoolean("tdb_suppress_performing", false);
    tdb_suppress_commits = getParamBoolean("tdb_suppress_commits", false);
    
    // подключение к источнику - PG
    pg_db_url = getParamString("pg_db_url");
    pg_username = getParamString("pg_username");
    pg_password = getParamString("pg_password");
    // The master connection settings, including the slot name, are mandatory just like the source
    // ones; pg_status_interval defaults to 60.
    pg_master_db_url = getParamString("pg_master_db_url");
    pg_master_username = getParamString("pg_master_username");
    pg_master_password = getParamString("pg_master_password");
    pg_master_slot_name = getParamString("pg_master_slot_name");
    pg_status_interval = getParamInt("pg_status_interval", 60);
    pg_tab_part_root = getParamBoolean("pg_tab_part_root", false);
    pg_table_map = getParamString("pg_table_map", "");
    
    pg_slots_template = getParamString("pg_slots_template", "");
    pg_slots_idle_timeout = getParamInt("pg_slots_idle_timeout", 0);
    
    // error log table
    pg_error_log_enable = getParamBoolean("pg_error_log_enable", false);
    
    if (pg_error_log_enable) {
      // With the error log enabled, the three table names fall back to built-in defaults, but the
      // error-log connection URL, user and password must be given.
      pg_error_log_table = getParamString("pg_error_log_table", "pg2db.pg2ora_sync_error_log");
      pg_error_log_column_table = getParamString("pg_error_log_column_table", "pg2db.pg2tdb_sync_error_log_column");
      pg_error_log_dml_table = getParamString("pg_error_log_dml_table", "pg2tdb.pg2tdb_sync_error_log_dml");
      pg_error_log_db_url = getParamString("pg_error_log_db_url");
      pg_error_log_username = getParamString("pg_error_log_username");
      pg_error_log_password = getParamString("pg_error_log_password");
    }
    
    // max JVM memory usage
    max_jvm_mem_usage = getParamInt("max_jvm_mem_usage", 0);
    
    max_queue_size_msg = getParamInt("max_queue_size_msg", 0);
    // Megabytes to bytes; 1024L makes the multiplication long, so 4096 MB gives 4294967296 bytes
    // instead of overflowing int.
    max_queue_size = getParamInt("max_queue_size_mb", 0) * 1024L * 1024;
    
    catching_up_lsn_lag = getParamInt("catching_up_lsn_lag", 0);
    
    force_idle_flushing = getParamBoolean("force_idle_flushing", false);
    
    autoerror_rules = getParamBoolean("autoerror_rules", false);
    // The save directory is mandatory only when autoerror_rules is true; otherwise it stays null.
    if (autoerror_rules)
      autoerror_rules_save_dir = getParamString("autoerror_rules_save_dir");
    
    tdb_extra_columns_ignore = getParamBoolean("tdb_extra_columns_ignore", false);
    tdb_on_error_gen_dml = getParamBoolean("tdb_on_error_gen_dml", false);
    
    // считываем массив pgtypes
    if (!j.has("pg_types"))
      throw new Exception("Config not contain pgtypes parameter");
    
    // Each pg_types entry needs oid, name and bind, while map and func are optional; entries keep
    // file order in pgTypeMap.
    array = j.getAsJsonArray("pg_types");
    for (int i = 0; i < array.size(); i++) {
      JsonObject o = array.get(i).getAsJsonObject();
      int oid = o.getAsJsonPrimitive("oid").getAsInt();
      String name = o.getAsJsonPrimitive("name").getAsString();
      String bind = o.getAsJsonPrimitive("bind").getAsString();
      String valmap = null;
      String func = null;
     
      if (o.has("map"))
        valmap = o.getAsJsonPrimitive("map").getAsString();
      
      if (o.has("func"))
        func = o.getAsJsonPrimitive("func").getAsString();
       
      pgTypeMap.add(new Config.ConfigPgTypeMap(oid, name, bind, valmap, func));
    }
    
    // считываем массив slots
    if (j.has("slots")) {
      // The slots array is optional; without it pgSlotsList holds only what addConfigSlot adds
      // later.
      array = j.getAsJsonArray("slots");
      for (int i = 0; i < array.size(); i++) {
        JsonObject o = array.get(i).getAsJsonObject();
        String slot = o.getAsJsonPrimitive("slot").getAsString();
        String publication = o.getAsJsonPrimitive("publications").getAsString();
        pgSlotsList.add(new Config.ConfigSlot(slot, publication));
      }
    }

    // составляем список разрешенных хостов
    if (host_list_enable) {
      // Admin hosts are stored first and user hosts second, so a host named in both lists ends up
      // FALSE; names are lowercased, and with host_list_enable off accessList stays null.
      accessList = new HashMap<>();
      if (j.has("admin_host_list")) {
        array = j.getAsJsonArray("admin_host_list");
        for (int i = 0; i < array.size(); i++)
          accessList.put(array.get(i).getAsString().toLowerCase(), Boolean.TRUE);
      }
      if (j.has("user_host_list")) {
        array = j.getAsJsonArray("user_host_list");
        for (int i = 0; i < array.size(); i++)
          accessList.put(array.get(i).getAsString().toLowerCase(), Boolean.FALSE);
      }
    }
  }
  
}
