/*
 * Provides a scripted java.sql.Statement for unit tests. Tests queue each query or update with
 * addExpectedQuery or addExpectedUpdate, then hand the statement to the code under test.
 * executeQuery and executeUpdate pass through next(), which pops the head of the queue and throws
 * Error unless the SQL text and kind match exactly. Each query yields a MockResultSet holding at
 * most one row, kept for the final check. The test must then call close() and verify(), which
 * fails on leftover entries, an open statement or a failing result set.
 */
package icecube.daq.db.domprodtest.test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Scripted Statement for tests. Queries and updates are queued up front with the rows and counts
 * they return, must be issued in that order, and verify() checks that all of them were used, that
 * every result set was closed and that the statement was closed.
 */
public class MockStatement implements Statement
{
    /**
     * Holds Expected entries in the order the code under test must issue them.
     */
    private ArrayList expected;
    /**
     * Result sets handed out, checked by verify().
     */
    private ArrayList results;

    /**
     * Set by close() and never reset; once true, every later executeQuery or executeUpdate throws
     * Error.
     */
    private boolean closed = false;

    public MockStatement()
    {
        expected = new ArrayList();
        results = new ArrayList();
    }

    /**
     * Queue a query. A null row gives an empty result set.
     */
    public void addExpectedQuery(String sql, String name, Object[] row)
    {
        // The count of -1 is what marks this entry as a query; the name goes to the MockResultSet
        // built for it.
        expected.add(new Expected(sql, name, row, -1));
    }

    /**
     * Queue an update returning the given count.
     */
    public void addExpectedUpdate(String sql, int count)
    {
        // Updates carry no name or row; executeUpdate returns their count unchanged.
        expected.add(new Expected(sql, null, null, count));
    }

    public void verify()
    {
        // Checks run in this order, so a leftover entry is reported even if the statement was also
        // left open. With two entries left the message reads "2 expected SQL statements were not
        // used" and quotes the first one.
        int num = expected.size();
        if (num != 0) {
            throw new Error(num + " expected SQL statement" +
                            (num == 1 ? " was" : "s were") + " not used," +
                            " first is \"" + ((Expected) expected.get(0)).sql +
                            "\"");
        }

        if (!closed) {
            throw new Error("Statement was not closed");
        }

        // Each MockResultSet handed out by executeQuery is checked last, whether or not its query
        // had a row.
        for (Iterator it = results.iterator(); it.hasNext(); ) {
            ((MockResultSet) it.next()).verify();
        }
    }

    /**
     * Takes the next queued entry, which must be for this SQL. A mismatch is an Error, so code
     * that catches SQLException cannot hide it.
     */
    private Expected next(String sql, boolean isQuery)
    {
        // Checking closed first means SQL sent after close() is reported as such, not as an
        // unexpected or mismatched statement.
        if (closed) {
            throw new Error("Statement is closed");
        }

        if (expected.size() == 0) {
            throw new Error("Unexpected SQL \"" + sql + "\"");
        }

        // Removing the head consumes the entry, so each queued statement matches one call only and
        // the same SQL issued twice needs two entries.
        Expected exp = (Expected) expected.remove(0);
        // The kind must match too: if "unlock tables" is queued as an update but passed to
        // executeQuery, count 1 is not negative while isQuery is true, so this throws "Expected
        // update ...".
        if (!exp.sql.equals(sql) || (exp.count < 0) != isQuery) {
            throw new Error("Expected " + (exp.count < 0 ? "query" : "update") +
                            " \"" + exp.sql + "\", not \"" + sql + "\"");
        }

        return exp;
    }

    public ResultSet executeQuery(String sql)
	throws SQLException
    {
        Expected exp = next(sql, true);

        // The result set takes the column name given when the query was queued; a null row leaves
        // it with no rows.
        MockResultSet rs = new MockResultSet(exp.name);
        if (exp.row != null) {
            rs.addActualRow(exp.row);
        }
        // Kept so verify() can check every result set handed out.
        results.add(rs);
        return rs;
    }

    public int executeUpdate(String sql)
	throws SQLException
    {
        // No SQL runs; the count queued with addExpectedUpdate is returned as is.
        return next(sql, false).count;
    }

    public void close()
	throws SQLException
    {
        // Closing leaves the queue untouched, so entries still pending are reported by verify(),
        // not here.
        closed = true;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public SQLWarning getWarnings()
	throws SQLException
    {
        // Always null, and clearWarnings below does nothing, since this mock keeps no warnings.
        return null;
    }

    public void clearWarnings()
	throws SQLException
    {
    }

    /**
     * Every Statement method from here on throws Error rather than SQLException, so code under
     * test that calls one fails the test instead of handling the exception.
     */
    public int getMaxFieldSize()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setMaxFieldSize(int max)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getMaxRows()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setMaxRows(int max)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setEscapeProcessing(boolean enable)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getQueryTimeout()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setQueryTimeout(int seconds)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void cancel()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setCursorName(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean execute(String sql)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public ResultSet getResultSet()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getUpdateCount()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean getMoreResults()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setFetchDirection(int direction)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getFetchDirection()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setFetchSize(int rows)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getFetchSize()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getResultSetConcurrency()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getResultSetType()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void addBatch(String sql)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void clearBatch()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int[] executeBatch()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Connection getConnection()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean getMoreResults(int current)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public ResultSet getGeneratedKeys()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int executeUpdate(String sql, int autoGeneratedKeys)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int executeUpdate(String sql, int[] columnIndexes)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int executeUpdate(String sql, String[] columnNames)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean execute(String sql, int autoGeneratedKeys)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean execute(String sql, int[] columnIndexes)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean execute(String sql, String[] columnNames)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getResultSetHoldability()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void setPoolable(boolean poolable)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean isPoolable()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void closeOnCompletion()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean isCloseOnCompletion()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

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

    /**
     * One queued query (count -1) or update.
     */
    private static class Expected
    {
        String sql;
        String name;
        Object[] row;
        /**
         * -1 for a query, otherwise the count executeUpdate returns; next() uses the sign to tell
         * the two kinds apart.
         */
        int count;

        Expected(String sql, String name, Object[] row, int count)
        {
            this.sql = sql;
            this.name = name;
            this.row = row;
            this.count = count;
        }
    }
}
