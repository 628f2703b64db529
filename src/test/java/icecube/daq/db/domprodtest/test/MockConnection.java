/*
 * A scripted JDBC Connection for tests: a test queues MockStatement objects and SQLExceptions in
 * order, and each no-argument createStatement() call hands out or throws the next queued entry.
 * Calls to close() are counted, and verify() checks afterwards that the queue was used up and that
 * the close count matches the expected value. Auto-commit, read-only and warnings are plain
 * fields. Most other Connection methods throw Error("Unimplemented"), so any call the test did not
 * plan for fails loudly.
 */
package icecube.daq.db.domprodtest.test;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class MockConnection implements Connection
{
    /**
     * Mixed FIFO queue of MockStatement and SQLException entries; the raw ArrayList lets both
     * kinds share one ordered list.
     */
    private ArrayList stmtList;

    /**
     * Defaults to 0, so a test that closes the connection without calling setExpectedClose fails
     * in verify().
     */
    private int expectedClose = 0;
    private int actualClose = 0;

    private boolean autoCommit = false;
    private boolean readOnly = false;
    private SQLWarning warnings = null;

    public MockConnection()
    {
        stmtList = new ArrayList();
    }

    /**
     * Entries are taken from the front, so add them in the order the code under test will call
     * createStatement().
     */
    public void addStatement(MockStatement stmt)
    {
        stmtList.add(stmt);
    }

    /**
     * The exception takes one queue slot; when createStatement() reaches it, a new SQLException
     * with the same message is thrown. For example, with the queue [stmtA, se, stmtB], the first
     * call returns stmtA, the second throws, and the third returns stmtB.
     */
    public void addException(SQLException se)
    {
        stmtList.add(se);
    }

    public void setExpectedClose(int num)
    {
        expectedClose = num;
    }

    /**
     * Call this after the code under test has finished; it throws Error rather than returning a
     * flag, so a mismatch fails the test directly.
     */
    public void verify()
    {
        int num = stmtList.size();
        if (num != 0) {
            // Builds a grammatical count: 1 leftover gives "1 statement was not used", and 3 give
            // "3 statements were not used".
            throw new Error(num + " statement" +
                            (num == 1 ? " was" : "s were") + " not used");
        }

        if (expectedClose != actualClose) {
            throw new Error("Expected " + expectedClose + " close(), got " +
                            actualClose);
        }
    }

    public Statement createStatement()
        throws SQLException
    {
        // An extra, unplanned call reaches the code under test as an ordinary SQLException rather
        // than an Error, so its error-handling path runs.
        if (stmtList.size() == 0) {
            throw new SQLException("No statements remaining");
        }

        // Removing from index 0 keeps the queue first-in, first-out.
        Object obj = stmtList.remove(0);
        if (obj instanceof SQLException) {
            // Only the message is copied; the queued exception's SQLState, vendor code and cause
            // are not carried into the thrown one.
            throw new SQLException(((SQLException) obj).getMessage());
        }
        // Every entry that is not an SQLException was queued through addStatement.
        return (Statement) obj;
    }

    public PreparedStatement prepareStatement(String sql)
	throws SQLException
    {
	// Error is unchecked and is not an SQLException, so it passes through catch (SQLException)
	// blocks in the code under test and fails the test.
	throw new Error("Unimplemented");
    }

    public CallableStatement prepareCall(String sql)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public String nativeSQL(String sql)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setAutoCommit(boolean autoCommit)
	throws SQLException
    {
        // The value is only stored and read back; it has no effect on the queued statements.
        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit()
	throws SQLException
    {
        return autoCommit;
    }

    public void commit()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void rollback()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void close()
	throws SQLException
    {
        // Each call counts, so closing twice gives 2, and verify() then passes only after
        // setExpectedClose(2).
        actualClose++;
    }

    public boolean isClosed()
	throws SQLException
    {
	// Becomes true after the first close() and stays true, because nothing lowers the count.
	return (actualClose > 0);
    }

    public DatabaseMetaData getMetaData()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setReadOnly(boolean readOnly)
	throws SQLException
    {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly()
	throws SQLException
    {
        return readOnly;
    }

    public void setCatalog(String catStr)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public String getCatalog()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setTransactionIsolation(int level)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getTransactionIsolation()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public SQLWarning getWarnings()
	throws SQLException
    {
        // The field starts null and only clearWarnings() assigns it, again to null, so this always
        // returns null.
        return warnings;
    }

    public void clearWarnings()
	throws SQLException
    {
        warnings = null;
    }

    public Statement createStatement(int resultSetType,
				     int resultSetConcurrency)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public PreparedStatement prepareStatement(String sql,
					      int resultSetType,
					      int resultSetConcurrency)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public CallableStatement prepareCall(String sql,
					 int resultSetType,
					 int resultSetConcurrency)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Map getTypeMap()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setTypeMap(Map map)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setHoldability(int holdability)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getHoldability()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Savepoint setSavepoint()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Savepoint setSavepoint(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void rollback(Savepoint savepoint)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void releaseSavepoint(Savepoint savepoint)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Statement createStatement(int resultSetType,
				     int resultSetConcurrency,
				     int resultSetHoldability)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public PreparedStatement prepareStatement(String sql,
					      int resultSetType,
					      int resultSetConcurrency,
					      int resultSetHoldability)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public CallableStatement prepareCall(String sql,
					 int resultSetType,
					 int resultSetConcurrency,
					 int resultSetHoldability)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public PreparedStatement prepareStatement(String sql,
					      int autoGeneratedKeys)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public PreparedStatement prepareStatement(String sql,
					      int[] columnIndexes)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public PreparedStatement prepareStatement(String sql,
					      String[] columnNames)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean isValid(int timeout)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void abort(Executor executor)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Clob createClob()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Blob createBlob()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public NClob createNClob()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public SQLXML createSQLXML()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * There is no throws clause here, but the Error is unchecked, so it still propagates.
     */
    public void setClientInfo(Properties props)
    {
	throw new Error("Unimplemented");
    }

    public void setClientInfo(String name, String value)
    {
	throw new Error("Unimplemented");
    }

    public Properties getClientInfo()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public String getClientInfo(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Array createArrayOf(String typeName, Object[] attributes)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Struct createStruct(String typeName, Object[] attributes)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setSchema(String schema)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public String getSchema()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setNetworkTimeout(Executor executor, int millis)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getNetworkTimeout()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Wrapper lookups are not supported either, so code that unwraps to a driver-specific type
     * cannot be exercised with this mock.
     */
    public Object unwrap(Class iface)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean isWrapperFor(Class iface)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }
}
