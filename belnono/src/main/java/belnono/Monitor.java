/*
 * Runs an embedded HTTP or HTTPS monitoring server with three contexts: "/" serves static files
 * from the classpath resources folder, "/stat" returns the JSON string held in Main.monInfoJson,
 * and "/cmd" parses a query string to read or change global flags on Main and per-slot state in
 * Main.slotInstanceList. Every handler first calls accessAccept. When host lists are enabled,
 * accessAccept resolves the client to an "ip/host" key and caches that client's admin flag in
 * accessMode. CmdHandler later reads the cached flag, so accessAccept must run first in each
 * request. The constructor builds, registers and starts the server on a 15-thread pool, and
 * shutdown stops both.
 */
package belnono;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class Monitor  {
    // the commands that only show something, open to the hosts of user_host_list too
    private static final Set<String> VIEW_COMMANDS = Set.of("config", "slot_err", "slot_hist", "gen_update",
            "show_err_rules", "check_allow_add_err_rule");
    public Map<String, Boolean> accessMode;
    HttpServer server = null;
    ExecutorService executor = null;

    /**
     * Reads until read returns -1 and collects everything in memory, 16 KB per read. The caller
     * closes the stream.
     */
    private byte[] InputStreamToByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[16384];

        while ((nRead = input.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        return buffer.toByteArray();
    }

    /**
     * Returns true when the request may proceed. On false it has already sent a 403 and closed the
     * body, so callers must return at once without writing anything. Once a client's "ip/host" key
     * is cached, later requests skip the config lookup.
     */
    private boolean accessAccept(HttpExchange exchange) throws IOException {
        if (!Main.config.host_list_enable) {
            return true;
        }

        InetSocketAddress remoteAddr = exchange.getRemoteAddress();
        // getHostName may trigger a reverse DNS lookup. The name is lowercased before matching, so
        // only lowercase hostname keys in accessList can ever match.
        String client_host = remoteAddr.getHostName().toLowerCase();
        String client_ip = remoteAddr.getAddress().toString().split("/")[1];
        if (this.accessMode.containsKey(client_ip + "/" + client_host)) {
            return true;
        }
        //-- Ищем hostname или ip  в списке control_host_list. Затем включаем ip/host  в список accessMode из того,
        //-- что было найдено в control_host_list
        String host = null;
        // The hostname is tried before the IP, so when a client is listed under both, the hostname
        // entry's mode is the one cached.
        if (Main.config.accessList.containsKey(client_host)) {
            host = client_host;
        } else if (Main.config.accessList.containsKey(client_ip)) {
            host = client_ip;
        }

        if (host != null) {
            this.accessMode.put(client_ip + "/" + client_host, Main.config.accessList.get(host));
            Logger.DEBUG1("Access Accept: ip = " + client_ip + ", host = " + client_host);
            return true;
        } else {
            Logger.DEBUG1("Access Forbidden: ip = " + client_ip + ", host = " + client_host);
            String response = "Access Forbidden";
            // The length passed is a char count, which equals the byte count here because the text
            // is plain ASCII.
            exchange.sendResponseHeaders(403, response.length());
            OutputStream os = exchange.getResponseBody();
            os.write(response.getBytes());
            os.close();
            return false;
        }
    }

    /**
     * Maps "/" to /monitor.html and everything else to its own path, then loads that file from
     * /resources on the classpath. It replies 404 when the file is absent or when the path
     * contains a ".." segment.
     */
    private class RootHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!accessAccept(exchange)) return;
            String fName = "/monitor.html";
            if (!exchange.getRequestURI().getPath().equals("/")) {
                fName = exchange.getRequestURI().getPath();
            }
            // The page's stylesheet is looked up indirectly: with monitor_css_file = dark.css, a
            // request for /monitor.css loads /resources/dark.css.
            if (fName.equals("/monitor.css")) {
                fName = "/" + Main.config.monitor_css_file;
            }

            // The ".." check runs before any lookup, and a null stream covers both a refused path
            // and a missing resource, so both cases end in the same 404.
            InputStream in = staysInResources(fName) ? this.getClass().getResourceAsStream("/resources" + fName) : null;
            if (in == null) {
                String response = "Not Found";
                exchange.sendResponseHeaders(404, response.length());
                OutputStream os = exchange.getResponseBody();
                os.write(response.getBytes());
                os.close();
                return;
            }

            byte[] body = InputStreamToByteArray(in);
            in.close();

            // The whole file is read into memory first so that its exact length can be sent in the
            // headers.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.flush();
            os.close();
        }

        /**
         * Splits on both "/" and "\", so "a/../b" and "..\\x" are both refused. A segment is
         * rejected only when it is exactly "..". Empty segments, such as the one before a leading
         * slash, pass.
         */
        private boolean staysInResources(String name) {
            for (String segment : name.split("[/\\\\]")) {
                if (segment.equals("..")) {
                    return false;
                }
            }
            return true;
        }
    }

    private class StatHandler implements HttpHandler {
        private final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
        private MonInfo monInfo;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!accessAccept(exchange)) return;

            // Sends whatever string Main.monInfoJson holds at the moment of the request.
            String json = Main.monInfoJson;
            // Uses the platform default charset. The header is given the byte length rather than
            // the char count, so non-ASCII content is still framed correctly.
            byte[] body = json.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.flush();
            os.close();
        }
    }

    /**
     * The query has the form "cmd=value", optionally followed by "&slot=N". The first pair picks
     * the command and its argument; the second pair's value is a zero-based index into
     * Main.slotInstanceList. For example, "?restart_slot=y&slot=2" acts on the third slot. Every
     * path replies 200 with a text body except the 403 refusals.
     */
    private class CmdHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!accessAccept(exchange)) return;
            String response = "";
            // The raw query is not URL-decoded here; only add_err_rule decodes its value.
            String query = exchange.getRequestURI().getRawQuery();

            if (query != null) {
                // Only the first two parameters are read, and kvSlot stays null unless there are
                // exactly two. Commands that use a slot therefore need the slot pair to come
                // second.
                String params[] = query.split("&");
                String kv[] = params[0].split("=");
                String kvSlot[] = null;
                SlotInstance slot;
                int slotNumber;

                if (params.length == 2) kvSlot = params[1].split("=");

                // With host lists disabled, every client gets full rights.
                boolean admin_mode = true;
                if (Main.config.host_list_enable) {
                    InetSocketAddress a = exchange.getRemoteAddress();
                    String client_ip = a.getAddress().toString().split("/")[1];
                    String client_host = a.getHostName().toLowerCase();
                    // Reads the mode that accessAccept cached earlier in this same request.
                    admin_mode = accessMode.get(client_ip + "/" + client_host);
                }
                // a host of user_host_list may only look: commands that change anything are refused
                if (!admin_mode && !VIEW_COMMANDS.contains(kv[0])) {
                    String forbidden = "Access Forbidden";
                    exchange.sendResponseHeaders(403, forbidden.length());
                    OutputStream os = exchange.getResponseBody();
                    os.write(forbidden.getBytes());
                    os.close();
                    return;
                }

                // An unknown command matches no case and gets an empty 200 body, as does a request
                // with no query at all.
                switch (kv[0]) {
                    case "config":
                        // Writes live values into the shared mon_config JSON object before
                        // serialising it, so each "config" call overwrites these four properties
                        // with current values.
                        Main.config.mon_config.addProperty("admin_mode", admin_mode);
                        Main.config.mon_config.addProperty("cur_debug_mode", Main.debug_mode);
                        Main.config.mon_config.addProperty("cur_batch_mode", Main.bulk_mode);
                        Main.config.mon_config.addProperty("tr_lag_warning_time", Main.config.tr_lag_warning_time);
                        response = Main.config.mon_config.toString();
                        break;
                    case "debug_mode":
                        // Values other than "y" or "n" leave the flag unchanged, but the reply is
                        // still "OK".
                        switch (kv[1]) {
                            case "y":
                                Main.debug_mode = true;
                                break;
                            case "n":
                                Main.debug_mode = false;
                                break;
                        }
                        response = "OK";
                        break;
                    case "batch_mode":
                        switch (kv[1]) {
                            case "y":
                                Main.bulk_mode = true;
                                break;
                            case "n":
                                Main.bulk_mode = false;
                                break;
                        }
                        response = "OK";
                        break;
                    case "stop_incoming":
                        // Only "y" acts. Any other value leaves the response empty.
                        if (kv[1].equals("y")) {
                            Logger.DEBUG("Stop Incoming");
                            Main.suspendIncoming = true;
                            response = "OK";
                        }
                        break;
                    case "resume_incoming":
                        if (kv[1].equals("y")) {
                            Logger.DEBUG("Resume Incoming");
                            Main.suspendIncoming = false;
                            response = "OK";
                        }
                        break;
                    case "stop_programm":
                        // Unlike stop_incoming, this replies "OK" even when the value is not "y".
                        if (kv[1].equals("y")) Main.stopProgram();
                        response = "OK";
                        break;
                    case "emit_message":
                        // These commands only raise a request flag on Main; nothing in this
                        // handler lowers them again.
                        if (kv[1].equals("y")) Main.forceEmitMessage = true;
                        response = "OK";
                        break;
                    case "suspend_message":
                        if (kv[1].equals("y")) Main.forceSuspendMessage = true;
                        response = "OK";
                        break;
                    case "slot_err":
                        slotNumber = Integer.parseInt(kv[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        // The printed slot number is one-based, so index 0 is shown as "[1]".
                        response = "[" + (slotNumber + 1) + "] slot " + slot.configSlot.slot + "\n"
                                + slot.errorMsg.toString();
                        break;
                    case "slot_hist":
                        slotNumber = Integer.parseInt(kv[1]);
                        MsgHistory hist = Main.slotInstanceList.get(slotNumber).oraSqlPerformer.hist;
                        // A null history object means history is turned off for this slot.
                        if (hist == null) {
                            response = "History disabled.\n";
                        } else {
                            response = hist.printHist();
                        }
                        break;
                    case "gen_update":
                        slotNumber = Integer.parseInt(kv[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        // The update text belongs to the slot's current error, so it is only
                        // served while the slot is in the Error state.
                        if (slot.slotState != SlotState.Error) {
                            response = "Slot not in error state.";
                            break;
                        }
                        response = slot.oraSqlPerformer.errorInfo.updateText;
                        break;
                    case "clear_counters":
                        if (kv[1].equals("y")) {
                            // Clears the counters of every slot, not only one.
                            for (int k = 0; k < Main.slotInstanceList.size(); k++) {
                                SlotInstance s = Main.slotInstanceList.get(k);
                                s.counters.clear();
                            }
                        }
                        response = "OK";
                        break;
                    case "gc":
                        System.gc();
                        response = "OK";
                        break;
                    case "write_nowait":
                        slotNumber = Integer.parseInt(kvSlot[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        Logger.DEBUG("write_nowait: " + kv[1] + " slot " + slotNumber + " - " + slot.configSlot.slot);
                        // Any value other than "y" turns the flag off, so "n" and a mistyped value
                        // both disable it.
                        slot.oraSqlPerformer.do_write_nowait = kv[1].equals("y");
                        Logger.DEBUG("write_nowait: " + (slot.oraSqlPerformer.do_write_nowait ? "true" : "false"));
                        response = "OK";
                        break;
                    case "ora_trace":
                        slotNumber = Integer.parseInt(kvSlot[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        Logger.DEBUG("ora_trace: " + kv[1] + " slot " + slotNumber + " - " + slot.configSlot.slot);
                        slot.oraSqlPerformer.do_ora_trace = kv[1].equals("y");
                        Logger.DEBUG("ora_trace: " + (slot.oraSqlPerformer.do_ora_trace ? "true" : "false"));
                        response = "OK";
                        break;
                    case "continue_slot":
                        // In demo mode, slot control is refused with "ERR" before the slot
                        // parameter is even parsed.
                        if (Main.demo_mode) {
                            response = "ERR";
                            break;
                        }

                        slotNumber = Integer.parseInt(kvSlot[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        Logger.DEBUG("continue slot " + slotNumber + " - " + slot.configSlot.slot);
                        // Only raises a request flag, and only when the slot is in Error and no
                        // continue is already pending. The reply is "OK" in every case.
                        if (slot.slotState == SlotState.Error && !slot.doContinueSlot) {
                            slot.doContinueSlot = true;
                        }
                        response = "OK";
                        break;
                    case "restart_slot":
                        if (Main.demo_mode) {
                            response = "ERR";
                            break;
                        }

                        slotNumber = Integer.parseInt(kvSlot[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        Logger.DEBUG("restart slot " + slotNumber + " - " + slot.configSlot.slot);
                        response = "OK";
                        // Unlike continue_slot, this replies with an error when the slot is not in
                        // Error or a restart is already pending.
                        if (slot.slotState == SlotState.Error && !slot.doRestartSlot) {
                            slot.doRestartSlot = true;
                            break;
                        }
                        response = "ERR:Restart not allowed.";
                        break;
                    case "add_err_rule":
                        // This is the only value that gets URL-decoded, so the rule text may carry
                        // encoded "&", "=" or spaces; for example, "a%3Db" becomes "a=b".
                        String errRuleString = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);

                        slotNumber = Integer.parseInt(kvSlot[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        Logger.DEBUG("view_err_rules: " + kv[1] + " slot " + slotNumber + " - " + slot.configSlot.slot);
                        Logger.DEBUG("add_err_rule: errRuleString = " + errRuleString);

                        // A rule is added only when the slot is in Error and has error info. If
                        // the rule list rejects the text, the reply is "ERR:" plus the exception
                        // message.
                        if (slot.slotState != SlotState.Error) {
                            response = "ERR:Slot not in error state.";
                        } else if (slot.oraSqlPerformer.errorInfo == null) {
                            response = "ERR:errorInfo not defined.";
                        } else {
                            try {
                                slot.oraSqlPerformer.skipErrorRuleList.add(errRuleString, slot.oraSqlPerformer.errorInfo);
                                response = "OK";
                            } catch (IllegalArgumentException e) {
                                response = "ERR:" + e.getMessage();
                            }
                        }
                        Logger.DEBUG("add_err_rule: " + response);
                        break;
                    case "check_allow_add_err_rule":
                        slotNumber = Integer.parseInt(kvSlot[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        Logger.DEBUG("check_allow_add_err_rule: " + kv[1] + " slot " + slotNumber + " - " + slot.configSlot.slot);

                        response = "OK";
                        // The checks run in order: state, error info present, then the
                        // allowAddSkipRuleAllowed flag. The first failing check gives its
                        // NOT_ALLOWED reason; if all pass, the reply stays "OK".
                        if (slot.slotState != SlotState.Error) {
                            response = "NOT_ALLOWED:Slot not in error state.";
                            break;
                        }
                        if (slot.oraSqlPerformer.errorInfo == null) {
                            response = "NOT_ALLOWED:errorInfo not defined.";
                            break;
                        }
                        if (!slot.oraSqlPerformer.errorInfo.allowAddSkipRuleAllowed) {
                            response = "NOT_ALLOWED:Add Error Skip Rule not allowed.";
                            break;
                        }
                        break;
                    case "show_err_rules":
                        slotNumber = Integer.parseInt(kvSlot[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        Logger.DEBUG("show_err_rules: " + kv[1] + " slot " + slotNumber + " - " + slot.configSlot.slot);

                        response = slot.oraSqlPerformer.skipErrorRuleList.printRules();
                        break;
                    case "clear_err_rules":
                        slotNumber = Integer.parseInt(kvSlot[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        Logger.DEBUG("clear_err_rules: " + kv[1] + " slot " + slotNumber + " - " + slot.configSlot.slot);
                        // Drops every skip rule of this one slot.
                        slot.oraSqlPerformer.skipErrorRuleList.clear();
                        response = "OK";
                        break;
                    case "slot_batch_mode":
                        slotNumber = Integer.parseInt(kvSlot[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        Logger.DEBUG("view_err_rules: " + kv[1] + " slot " + slotNumber + " - " + slot.configSlot.slot);
                        switch (kv[1]) {
                            case "y":
                                slot.oraSqlPerformer.batch_mode = true;
                                break;
                            case "n":
                                slot.oraSqlPerformer.batch_mode = false;
                                break;
                        }
                        response = "OK";
                        break;
                    case "slot_incoming_mode":
                        slotNumber = Integer.parseInt(kvSlot[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        switch (kv[1]) {
                            case "y":
                                // "y" stops incoming data for this slot only, whereas
                                // Main.suspendIncoming is the switch for all slots.
                                slot.slotStopIncoming = true;
                                break;
                            case "n":
                                slot.slotStopIncoming = false;
                                break;
                        }
                        response = "OK";
                        break;
                    case "slot_tech_mode":
                        slotNumber = Integer.parseInt(kvSlot[1]);
                        slot = Main.slotInstanceList.get(slotNumber);
                        switch (kv[1]) {
                            case "y":
                                slot.techMode = true;
                                break;
                            case "n":
                                slot.techMode = false;
                                break;
                        }
                        // Persists the flags after each tech-mode change. The other flags in this
                        // handler are changed only in memory by the code here.
                        Main.writeFlagsToFile();
                        response = "OK";
                        break;
                }
            }
            // Uses the platform default charset, and the header gets the byte count.
            byte[] body = response.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.flush();
            os.close();
        }
    }

    /**
     * Binds to every interface when monitor_host is empty, otherwise to the named host, with a
     * backlog of 15. For HTTPS, the JKS file opened with monitor_jks_passwd supplies the server
     * key (unlocked with monitor_cert_passwd) and also the trust material.
     */
    private HttpServer createHttpServer() throws Exception {
        InetSocketAddress inetSocketAddress = Main.config.monitor_host.equals("")
                ? new InetSocketAddress(Main.config.monitor_port)
                : new InetSocketAddress(Main.config.monitor_host, Main.config.monitor_port);
        if (!Main.config.monitor_https_enable)
            return HttpServer.create(inetSocketAddress, 15);
        else {
            HttpsServer httpsServer = HttpsServer.create(inetSocketAddress, 15);
            SSLContext sslContext = SSLContext.getInstance("TLS");

            char[] password = Main.config.monitor_jks_passwd.toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            FileInputStream fis = new FileInputStream(Main.config.monitor_jks_file);
            ks.load(fis, password);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, Main.config.monitor_cert_passwd.toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(ks);

            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // configure runs for each new connection. It offers the context's enabled cipher
            // suites and protocols and does not ask clients for a certificate.
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
                @Override
                public void configure(HttpsParameters params) {
                    try {
                        SSLContext context = getSSLContext();
                        SSLEngine engine = context.createSSLEngine();
                        params.setNeedClientAuth(false);
                        params.setCipherSuites(engine.getEnabledCipherSuites());
                        params.setProtocols(engine.getEnabledProtocols());
                        SSLParameters sslParameters = context.getSupportedSSLParameters();
                        params.setSSLParameters(sslParameters);
                    } catch (Exception ex) {
                        Logger.DEBUG1("Failed to create HTTPS port");
                        throw(ex);
                    }
                }
            });
            return httpsServer;
        }
    }

    /**
     * accessMode is created before the server starts, so the first request already finds it. The
     * server sends each request to the context with the longest matching path prefix: "/stat" and
     * "/cmd" reach their own handlers, and every other path goes to RootHandler.
     */
    public Monitor() throws IOException, InterruptedException, Exception {

        if (Main.config.host_list_enable) {
            accessMode = new HashMap<String, Boolean>();

        }

        server = this.createHttpServer();

        server.createContext("/", new RootHandler());
        server.createContext("/stat", new StatHandler());
        server.createContext("/cmd", new CmdHandler());
        // Up to 15 requests run at the same time on this pool, all sharing accessMode and the
        // state on Main.
        executor = Executors.newFixedThreadPool(15);
        server.setExecutor(executor);
        server.start();
        Logger.DEBUG("Monitor started at port " + Main.config.monitor_port);
    }

    /**
     * stop(1) waits at most one second for open exchanges to finish, then the pool threads are
     * interrupted. It relies on the fields set by the constructor.
     */
    public void shutdown() throws InterruptedException {
        server.stop(1);
        executor.shutdownNow();
        Logger.DEBUG("Monitor stopped");
    }
}
