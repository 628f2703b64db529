/*
 * Stand-in for the MySQL server of the DOM production database (a server
 * that cannot be had here): a JDBC driver for URLs "jdbc:standin:REST" that
 * hands every statement on to HSQLDB ("jdbc:hsqldb:REST", whose MySQL
 * syntax mode takes the columns named offset and range) and carries out
 * MySQL's "lock tables T write" and "unlock tables", which HSQLDB does not
 * know, as a HSQLDB transaction holding "LOCK TABLE T WRITE".
 */
package standin.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JDBC driver handing statements on to HSQLDB and doing MySQL's table
 * locks itself.
 */
public class LockingDriver
    implements Driver
{
    private static final String PREFIX = "jdbc:standin:";
    private static final Pattern LOCK =
        Pattern.compile("\\s*lock\\s+tables?\\s+(\\w+)\\s+write\\s*",
                        Pattern.CASE_INSENSITIVE);
    private static final Pattern UNLOCK =
        Pattern.compile("\\s*unlock\\s+tables\\s*", Pattern.CASE_INSENSITIVE);

    static
    {
        try {
            DriverManager.registerDriver(new LockingDriver());
        } catch (SQLException se) {
            throw new ExceptionInInitializerError(se);
        }
    }

    /**
     * Connect to the HSQLDB database named by the rest of the URL.
     */
    public Connection connect(String url, Properties info)
        throws SQLException
    {
        if (!acceptsURL(url)) {
            return null;
        }

        final Connection conn = DriverManager.getConnection(
            "jdbc:hsqldb:" + url.substring(PREFIX.length()), info);
        return (Connection) wrap(conn, Connection.class, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable
                {
                    Object obj = call(conn, method, args);
                    if (obj instanceof Statement &&
                        method.getName().equals("createStatement"))
                    {
                        return wrapStatement(conn, (Statement) obj);
                    }
                    return obj;
                }
            });
    }

    /**
     * A statement whose execute and executeUpdate carry out table locks.
     */
    private static Statement wrapStatement(final Connection conn,
                                           final Statement stmt)
    {
        return (Statement) wrap(stmt, Statement.class, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable
                {
                    String name = method.getName();
                    if ((name.equals("execute") ||
                         name.equals("executeUpdate")) && args.length == 1)
                    {
                        String sql = (String) args[0];
                        Matcher m = LOCK.matcher(sql);
                        if (m.matches()) {
                            conn.setAutoCommit(false);
                            stmt.execute("LOCK TABLE " + m.group(1) + " WRITE");
                            return result(name);
                        }
                        if (UNLOCK.matcher(sql).matches()) {
                            if (!conn.getAutoCommit()) {
                                conn.commit();
                                conn.setAutoCommit(true);
                            }
                            return result(name);
                        }
                    }
                    return call(stmt, method, args);
                }
            });
    }

    /**
     * What MySQL gives for a lock statement.
     */
    private static Object result(String name)
    {
        if (name.equals("execute")) {
            return Boolean.FALSE;
        }
        return new Integer(0);
    }

    private static Object wrap(Object obj, Class iface, InvocationHandler hand)
    {
        return Proxy.newProxyInstance(LockingDriver.class.getClassLoader(),
                                      new Class[] { iface }, hand);
    }

    private static Object call(Object obj, Method method, Object[] args)
        throws Throwable
    {
        try {
            return method.invoke(obj, args);
        } catch (InvocationTargetException ite) {
            throw ite.getCause();
        }
    }

    /**
     * Does the URL start with <tt>jdbc:standin:</tt>?
     */
    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    /**
     * No properties are asked for.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    /**
     * Major version.
     */
    public int getMajorVersion()
    {
        return 1;
    }

    /**
     * Minor version.
     */
    public int getMinorVersion()
    {
        return 0;
    }

    /**
     * Not a compliant driver.
     */
    public boolean jdbcCompliant()
    {
        return false;
    }

    /**
     * Not supported.
     */
    public Logger getParentLogger()
        throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
