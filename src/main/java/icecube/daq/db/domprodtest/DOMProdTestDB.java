package icecube.daq.db.domprodtest;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Connection to the DOM production test database.
 *
 * The settings are <tt>db.driver</tt> (JDBC driver class), <tt>db.url</tt>,
 * <tt>db.user</tt> and <tt>db.password</tt>, read from the properties file
 * named by the <tt>domprodtest.properties</tt> system property
 * (default <tt>domprodtest.properties</tt> in the current directory).
 */
public class DOMProdTestDB
{
    /** System property naming the settings file. */
    public static final String PROPERTIES_FILE = "domprodtest.properties";

    private String driver;
    private String url;
    private String user;
    private String password;
    private Connection conn;

    /**
     * Connect with the settings from the properties file.
     *
     * @throws DOMProdTestException if a setting is missing
     * @throws IOException if the file cannot be read
     */
    public DOMProdTestDB()
        throws DOMProdTestException, IOException
    {
        this(loadProperties());
    }

    /**
     * Connect with the given settings.
     *
     * @param props database settings
     *
     * @throws DOMProdTestException if a setting is missing
     * @throws IOException never here; subclasses may read more settings
     */
    public DOMProdTestDB(Properties props)
        throws DOMProdTestException, IOException
    {
        driver = getSetting(props, "db.driver");
        url = getSetting(props, "db.url");
        user = getSetting(props, "db.user");
        password = props.getProperty("db.password", "");
    }

    /**
     * Get the database connection, opening it if needed.
     *
     * @return connection
     *
     * @throws SQLException if the database cannot be reached
     */
    public Connection getConnection()
        throws SQLException
    {
        if (conn == null || conn.isClosed()) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException cnfe) {
                throw new SQLException("Cannot load JDBC driver " + driver);
            }

            conn = DriverManager.getConnection(url, user, password);
        }

        return conn;
    }

    /**
     * Get a new statement on the database connection.
     *
     * @return statement
     *
     * @throws SQLException if the database cannot be reached
     */
    public Statement getStatement()
        throws SQLException
    {
        return getStatement(getConnection());
    }

    /**
     * Get a new statement on a connection.
     *
     * @param conn connection
     *
     * @return statement
     *
     * @throws SQLException if the statement cannot be made
     */
    public Statement getStatement(Connection conn)
        throws SQLException
    {
        return conn.createStatement();
    }

    private static String getSetting(Properties props, String name)
        throws DOMProdTestException
    {
        final String val = props.getProperty(name);
        if (val == null) {
            throw new DOMProdTestException("Database setting '" + name +
                                           "' is missing");
        }

        return val;
    }

    private static Properties loadProperties()
        throws IOException
    {
        Properties props = new Properties();
        FileInputStream in =
            new FileInputStream(System.getProperty(PROPERTIES_FILE,
                                                   PROPERTIES_FILE));
        try {
            props.load(in);
        } finally {
            in.close();
        }

        return props;
    }
}
