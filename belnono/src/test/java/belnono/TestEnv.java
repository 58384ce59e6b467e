package belnono;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/** The local PostgreSQL of scripts/pg-setup.sh, the shipped config.json, and Main in its own JVM. */
final class TestEnv {
    /**
     * The port can be overridden with -Dbelnono.pgport, and both databases live on this one
     * server.
     */
    static final String HOST = "127.0.0.1:" + System.getProperty("belnono.pgport", "55432");
    static final Path RUNS = Paths.get("target", "test-runs");

    private TestEnv() {
    }

    /**
     * Each call opens a new connection, which the caller must close.
     */
    static Connection src() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + HOST + "/belnono_src", "belnono", "belnono");
    }

    /** The PostgreSQL database behind the Sybase stand-in. */
    static Connection tdb() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + HOST + "/belnono_tdb", "belnono", "belnono");
    }

    /**
     * Statements run in the given order. A failure stops the rest, and under JDBC's default
     * autocommit the earlier ones stay applied.
     */
    static void exec(Connection c, String... sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String s : sql) st.execute(s);
        }
    }

    /**
     * Only the first column of each row is kept, as text. An SQL NULL becomes a null element.
     */
    static List<String> rows(Connection c, String sql) throws SQLException {
        List<String> res = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) res.add(rs.getString(1));
        }
        return res;
    }

    static String one(Connection c, String sql) throws SQLException {
        List<String> r = rows(c, sql);
        // Null means either no rows or a NULL first value; callers cannot tell the two apart.
        return r.isEmpty() ? null : r.get(0);
    }

    /** Creates the table in source and target, and a publication of it with its own slot. */
    static void table(String name, String columns, String slot) throws SQLException {
        try (Connection s = src(); Connection t = tdb()) {
            // The slot is dropped first and recreated last, so it only decodes changes made after
            // the new table and publication exist.
            dropSlot(s, slot);
            exec(s, "drop table if exists " + name + " cascade", "create table " + name + " (" + columns + ")");
            exec(t, "drop table if exists " + name + " cascade", "create table " + name + " (" + columns + ")");
            // The publication is created before the slot, so it is visible to the slot's decoding
            // snapshot.
            exec(s, "drop publication if exists " + slot + "_pub", "create publication " + slot + "_pub for table " + name,
                    "select pg_create_logical_replication_slot('" + slot + "', 'pgoutput')");
        }
    }

    static void dropSlot(Connection s, String slot) throws SQLException {
        // Selecting from pg_replication_slots makes this a no-op when the slot is absent. Calling
        // the drop function directly would fail instead.
        exec(s, "select pg_drop_replication_slot(slot_name) from pg_replication_slots where slot_name = '" + slot + "'");
    }

    /** The shipped config with this slot, its own LSN table, and a monitor on a free port. */
    static JsonObject config(String slot) throws Exception {
        // The path is relative to the working directory, so tests must run from the module
        // directory.
        JsonObject cfg = JsonParser.parseString(Files.readString(Paths.get("..", "config.json"))).getAsJsonObject();
        JsonArray slots = new JsonArray();
        JsonObject s = new JsonObject();
        s.addProperty("slot", slot);
        s.addProperty("publications", slot + "_pub");
        slots.add(s);
        // Any slots in the shipped config are replaced by this single one.
        cfg.add("slots", slots);
        cfg.addProperty("pg_master_slot_name", slot);
        cfg.addProperty("tdb_lsn_table", "public.lsn_" + slot);
        cfg.addProperty("monitor_port", freePort());
        cfg.remove("console_port");
        try (Connection t = tdb()) {
            // The LSN table is dropped so the run starts without a position stored by an earlier
            // run.
            exec(t, "drop table if exists public.lsn_" + slot);
        }
        return cfg;
    }

    /** Main.config for tests in this JVM: the required keys with dummy values, and these. */
    static void unitConfig(String keys) throws Exception {
        // keys must be one or more "name": value pairs joined by commas, because they follow a
        // trailing comma. For example, "\"monitor_port\": 1".
        Path cfg = Files.createDirectories(RUNS).resolve("unit-config.json");
        Files.writeString(cfg, "{\"monitor_host\": \"\", \"tdb_db_url\": \"u\", \"tdb_username\": \"u\", \"tdb_password\": \"p\","
                + " \"tdb_lsn_table\": \"t\", \"pg_db_url\": \"u\", \"pg_username\": \"u\", \"pg_password\": \"p\","
                + " \"pg_master_db_url\": \"u\", \"pg_master_username\": \"u\", \"pg_master_password\": \"p\","
                + " \"pg_master_slot_name\": \"s\", \"pg_types\": [], " + keys + "}");
        // This replaces the static config shared by every test in this JVM.
        Main.config = new Config(cfg.toString());
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a port. The socket is closed before returning, so the port is
        // only likely to still be free.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void await(String what, Callable<Boolean> cond) throws Exception {
        // Polls every 200 ms for up to 30 seconds. An exception thrown by cond ends the wait at
        // once.
        long end = System.currentTimeMillis() + 30_000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(200);
        }
    }

    /** Trust for the monitor's HTTPS, where a test serves it. */
    static SSLContext ssl;

    static String get(String url) throws Exception {
        HttpClient client = ssl == null ? HttpClient.newHttpClient() : HttpClient.newBuilder().sslContext(ssl).build();
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
        // The result looks like "200 {...}". Callers drop the first four characters, which assumes
        // a three-digit status.
        return r.statusCode() + " " + r.body();
    }

    /** belnono.Main started as a user starts it, in its own JVM; close() sends it SIGTERM. */
    static final class Run implements AutoCloseable {
        final JsonObject cfg;
        final Process process;
        final File log;
        final String monitor;

        /** jvmOptions go before the class name, e.g. -Duser.timezone=... */
        Run(String name, JsonObject cfg, String... jvmOptions) throws Exception {
            this.cfg = cfg;
            Path dir = Files.createDirectories(RUNS.resolve(name));
            Path cfgFile = dir.resolve("config.json");
            Files.writeString(cfgFile, cfg.toString());
            log = dir.resolve("stdout.log").toFile();
            // The scheme depends on whether monitor_https_enable is present, whatever its value.
            monitor = (cfg.has("monitor_https_enable") ? "https" : "http") + "://127.0.0.1:" + cfg.get("monitor_port").getAsInt();
            // The child uses the same java binary and classpath as the test JVM.
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
            command.addAll(List.of(jvmOptions));
            command.addAll(List.of("belnono.Main", "-c", cfgFile.toString()));
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
            await("monitor of " + name, () -> {
                if (!process.isAlive()) throw new AssertionError("Main ended: " + log());
                try {
                    String r = get(monitor + "/stat");
                    // A 403 also counts as started, because the monitor is answering. An
                    // IOException means it is not listening yet.
                    return r.startsWith("403") || r.contains("\"slots\"");
                } catch (IOException e) {
                    return false;
                }
            });
        }

        JsonObject stat() throws Exception {
            String s = get(monitor + "/stat").substring(4);
            return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
        }

        JsonObject slot(int i) throws Exception {
            return stat().getAsJsonArray("slots").get(i).getAsJsonObject();
        }

        String cmd(String query) throws Exception {
            return get(monitor + "/cmd?" + query).substring(4);
        }

        String log() throws IOException {
            return Files.readString(log.toPath(), StandardCharsets.UTF_8);
        }

        @Override
        public void close() throws Exception {
            // If the process is still alive after 30 seconds, it is killed and the test fails.
            process.destroy();
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("Main did not end on SIGTERM");
            }
        }
    }
}
