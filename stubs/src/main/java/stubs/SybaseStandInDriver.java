// STAND-IN: not a Sybase driver. The Sybase server and its JDBC driver can't be had here, so this
// small JDBC driver takes their place for runs and tests and hands every statement on to a
// PostgreSQL database through pgjdbc. It is not part of the product's jar.
package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL: jdbc:sybase-standin://host:port/database, the PostgreSQL database that stores the target.
 * What it does as Sybase does: "set clientname 'X'" and "set clientapplname 'X'" set the session's
 * application_name; a missing table is reported with vendor code 208; a failed statement leaves the
 * transaction usable (autosave=always); strings convert to the column's type
 * (stringtype=unspecified); a prepared batch runs row by row, so the rows before a failing one stay
 * applied and BatchUpdateException holds the counts of the rows done.
 */
public class SybaseStandInDriver implements Driver {
    public static final String PREFIX = "jdbc:sybase-standin:";
    private static final Pattern SET_CLIENT = Pattern.compile("(?is)\\s*set\\s+client(?:appl)?name\\s+('.*')\\s*");

    static {
        try {
            DriverManager.registerDriver(new SybaseStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Properties props = new Properties();
        if (info != null) props.putAll(info);
        props.setProperty("autosave", "always");
        props.setProperty("stringtype", "unspecified");
        Connection pg = new org.postgresql.Driver().connect("jdbc:postgresql:" + url.substring(PREFIX.length()), props);
        if (pg == null) throw new SQLException("Bad URL: " + url);
        return wrap(Connection.class, pg, new ConnectionHandler(pg));
    }

    static String translate(String sql) {
        Matcher m = SET_CLIENT.matcher(sql);
        return m.matches() ? "set application_name = " + m.group(1) : sql;
    }

    // a missing table is Sybase's error 208
    static SQLException translate(SQLException e) {
        // Only a missing table gets a Sybase code here. Every other error keeps PostgreSQL's
        // SQLState and vendor code, whereas a Sybase driver reports Sybase error numbers.
        if (!"42P01".equals(e.getSQLState())) return e;
        SQLException t = new SQLException(e.getMessage(), e.getSQLState(), 208, e);
        t.setNextException(e.getNextException());
        return t;
    }

    @SuppressWarnings("unchecked")
    private static <T> T wrap(Class<T> type, Object target, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(SybaseStandInDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof SQLException ? translate((SQLException) cause) : cause;
        }
    }

    private static class ConnectionHandler implements InvocationHandler {
        private final Connection pg;

        ConnectionHandler(Connection pg) {
            this.pg = pg;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.equals("prepareStatement") || name.equals("prepareCall") || name.equals("nativeSQL"))) {
                args[0] = translate((String) args[0]);
            }
            Object result = call(pg, method, args);
            if (result instanceof CallableStatement) return wrap(CallableStatement.class, result, new StatementHandler((Statement) result));
            if (result instanceof PreparedStatement) return wrap(PreparedStatement.class, result, new StatementHandler((Statement) result));
            if (result instanceof Statement) return wrap(Statement.class, result, new StatementHandler((Statement) result));
            return result;
        }
    }

    /**
     * Parameters of a prepared statement are recorded and set on the real statement when it runs,
     * so that a batch can run its rows one at a time.
     */
    private static class StatementHandler implements InvocationHandler {
        private final Statement st;
        private List<Object[]> row = new ArrayList<>();
        private final List<List<Object[]>> batch = new ArrayList<>();

        StatementHandler(Statement st) {
            this.st = st;
        }

        private static boolean isParameterSetter(Method method) {
            Class<?>[] types = method.getParameterTypes();
            return method.getName().startsWith("set") && types.length >= 2 && types[0] == int.class;
        }

        private void apply(List<Object[]> params) throws Throwable {
            ((PreparedStatement) st).clearParameters();
            for (Object[] p : params) call(st, (Method) p[0], (Object[]) p[1]);
        }

        private int[] executeBatch() throws Throwable {
            int[] counts = new int[batch.size()];
            try {
                for (int i = 0; i < batch.size(); i++) {
                    apply(batch.get(i));
                    try {
                        counts[i] = ((PreparedStatement) st).executeUpdate();
                    } catch (SQLException e) {
                        SQLException t = translate(e);
                        int[] done = new int[i];
                        System.arraycopy(counts, 0, done, 0, i);
                        throw new BatchUpdateException(t.getMessage(), t.getSQLState(), t.getErrorCode(), done, t);
                    }
                }
            } finally {
                batch.clear();
            }
            return counts;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            boolean prepared = st instanceof PreparedStatement;
            if (prepared && isParameterSetter(method)) {
                row.add(new Object[] {method, args});
                return null;
            }
            if (prepared && name.equals("clearParameters")) {
                row = new ArrayList<>();
            } else if (prepared && name.equals("addBatch") && args == null) {
                batch.add(row);
                row = new ArrayList<>();
                return null;
            } else if (prepared && name.equals("clearBatch")) {
                batch.clear();
                return null;
            } else if (prepared && name.equals("executeBatch")) {
                return executeBatch();
            } else if (prepared && name.startsWith("execute") && args == null) {
                apply(row);
            } else if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("execute") || name.equals("addBatch"))) {
                args[0] = translate((String) args[0]);
            }
            return call(st, method, args);
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
