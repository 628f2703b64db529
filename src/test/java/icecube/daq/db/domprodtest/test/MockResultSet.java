/*
 * Plays back prepared rows to code that expects a JDBC ResultSet. Rows enter through
 * addActualRow(), which copies each array onto the tail of a list. next() moves the head of that
 * list into the current row, and every typed getter reads that row through getObject(int), which
 * checks the closed flag, the active row and the 1-based column index before handing back the
 * cell. The typed getters only cast: each accepts one cell class (String, Boolean, Integer,
 * Double, java.sql.Date or Timestamp) and never converts between them. A test queues rows, may
 * call setColumnNames() to pin the row width, passes the set to the code under test, and calls
 * verify() once that code has closed it. Apart from these methods and getName(), every ResultSet
 * method throws Error.
 */
package icecube.daq.db.domprodtest.test;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Scripted ResultSet. Rows are queued with addActualRow() and read forward once through next() and
 * getters indexed by column number. verify() then checks that every row was read and that the set
 * was closed. Misuse raises Error rather than SQLException, so the code under test's SQLException
 * handling does not hide it.
 */
public class MockResultSet
    implements ResultSet
{
    /**
     * Label placed in every Error and NullPointerException message raised here. Only the
     * constructor assigns it.
     */
    private String name;
    /**
     * Set by close() and never reset, so once closed the set stays closed. From then on, next()
     * and getObject() throw Error.
     */
    private boolean closed = false;

    /**
     * Queue of row copies with the oldest at index 0. addActualRow() appends at the end and next()
     * removes from the front, so verify() sees it empty only after next() has taken every row.
     */
    private ArrayList results = new ArrayList();
    /**
     * While this is null, a new row only has to match the width of the oldest queued row.
     */
    private String[] colName = null;

    /**
     * The row that next() last took off the queue, and the only data getObject() reads. It is null
     * before the first next() and again after next() finds the queue empty.
     */
    private Object[] thisRow = null;

    /**
     * The name is the fully qualified class name, so a message reads
     * "icecube.daq.db.domprodtest.test.MockResultSet was not closed".
     */
    public MockResultSet()
    {
	// default name is this class's name
	this(MockResultSet.class.getName());
    }

    /**
     * The name is used only in error messages. A null name prints as "null".
     */
    public MockResultSet(String name)
    {
	this.name = name;
    }

    /**
     * The checks run in order: null array, width against the column names, width against the
     * oldest queued row. A row that fails any check is not queued. For example, with two column
     * names and a two-element row already queued, a three-element row fails at the column-name
     * check, and the message cites the names rather than the earlier row.
     */
    public void addActualRow(Object[] row)
    {
	// A null array is rejected before its length is read. Null cells inside a non-null array are
	// accepted and later come back from getObject() as null.
	if (row == null) {
	    throw new Error("Row array cannot be null");
	}

	// Once column names are set, they fix the width of each row: three names reject a two-element
	// row. Rows queued before setColumnNames() are not rechecked.
	if (colName != null && colName.length != row.length) {
	    throw new Error("Row has " + row.length + " columns," +
			    " but there are " + colName.length +
			    " column names");
	}

	// The width is compared with the oldest row still queued. After next() has consumed
	// everything, any width is accepted again unless column names are set.
	if (results.size() > 0) {
	    Object[] prevRow = (Object[]) results.get(0);
	    if (prevRow.length != row.length) {
		throw new Error("Row has " + row.length +
				" columns, but previous row(s) had " +
				prevRow.length + " columns");
	    }
	}

	// Copying the array means later changes to the caller's array do not alter the queued row. The
	// cell objects themselves are shared.
	Object[] copy = new Object[row.length];
	// A zero-length array passes the checks when no names are set and nothing is queued. It
	// becomes a row in which every column index is out of range.
	for (int i = 0; i < copy.length; i++) {
	    copy[i] = row[i];
	}

	// Appending at the end keeps rows in the order they were added, which is the order next()
	// returns them.
	results.add(copy);
    }

    public String getName()
    {
	return name;
    }

    public void setColumnNames(String[] names)
    {
	// Keeps the caller's array as given. Only its length is ever used, for the width check in
	// addActualRow().
	colName = names;
    }

    /**
     * Consumption is measured by next() alone. A row that next() moved into thisRow counts as used
     * even if no getter ever read it.
     */
    public void verify()
    {
	// Unread rows are reported before a missing close(). A set that never received rows passes
	// only if it was closed.
	if (results.size() > 0) {
	    throw new Error("Not all " + name + " rows were used");
	}
	if (!closed) {
	    throw new Error(name + " was not closed");
	}
    }

    /**
     * Each true result moves exactly one queued row into thisRow. With two rows queued, successive
     * calls return true, true, false, false, and so on.
     */
    public boolean next()
	throws SQLException
    {
	// Reading after close() is an Error, not a false result.
	if (closed) {
	    throw new Error(name + " has been closed");
	}

	// Once the queue is empty, the current row is cleared. Every further next() returns false, and
	// any getter then fails with "has no active row".
	if (results.size() == 0) {
	    thisRow = null;
	} else {
	    thisRow = (Object[]) results.remove(0);
	}

	// addActualRow() never queues a null array, so a true result always means a row is active for
	// the getters.
	return (thisRow != null);
    }

    public void close()
	throws SQLException
    {
	// A second close() is an Error, so the code under test must close each set exactly once.
	// verify() also demands at least one close.
	if (closed) {
	    throw new Error(name + " is already closed");
	}

	// Nothing else is released. Queued rows and thisRow are left as they are, so verify() can
	// still report unread rows after close().
	closed = true;
    }

    public boolean wasNull()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * The closed, active-row and range checks all happen inside getObject(), so those failures
     * surface here with getObject()'s messages.
     */
    public String getString(int col)
	throws SQLException
    {
        Object obj = getObject(col);
        // A null cell passes through as null. Any other non-String cell, such as an Integer, is an
        // Error rather than being converted with toString().
        if (obj == null || obj instanceof String) {
            return (String) obj;
        }

        // Example: with the name "rs" and Integer 5 in column 2, getString(2) throws "rs column 2
        // is a java.lang.Integer, not a String".
        throw new Error(name + " column " + col + " is a " +
                        obj.getClass().getName() + ", not a String");
    }

    /**
     * Only a Boolean cell yields a value. A String such as "true", or a number such as 1, is an
     * Error rather than being parsed or mapped.
     */
    public boolean getBoolean(int col)
	throws SQLException
    {
        Object obj = getObject(col);
        // A null cell throws NullPointerException instead of yielding false. Because wasNull() is
        // unimplemented, nullable columns must be read with getObject().
        if (obj == null) {
            throw new NullPointerException(name + " column " + col + " is" +
                                           " null");
        }

        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        }

        throw new Error(name + " column " + col + " is a " +
                        obj.getClass().getName() + ", not a Boolean");
    }

    /**
     * Byte, short, long and float reads throw Error, so numeric test data has to be queued as
     * Integer or Double and read with getInt() or getDouble().
     */
    public byte getByte(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public short getShort(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Example: for the row {"a", Integer.valueOf(7)}, getInt(2) returns 7, and getInt(1) throws
     * Error naming java.lang.String.
     */
    public int getInt(int col)
	throws SQLException
    {
        Object obj = getObject(col);
        // A null cell throws NullPointerException instead of yielding 0.
        if (obj == null) {
            throw new NullPointerException(name + " column " + col + " is" +
                                           " null");
        }

        // Only an Integer cell is accepted. A Long or Short cell is an Error even when its value
        // fits in an int.
        if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        }

        throw new Error(name + " column " + col + " is a " +
                        obj.getClass().getName() + ", not an Integer");
    }

    public long getLong(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public float getFloat(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Example: a Double 1.5 cell returns 1.5, while an Integer 3 cell throws Error even though its
     * value is exact as a double.
     */
    public double getDouble(int col)
	throws SQLException
    {
        Object obj = getObject(col);
        // A null cell throws NullPointerException instead of yielding 0.0.
        if (obj == null) {
            throw new NullPointerException(name + " column " + col + " is" +
                                           " null");
        }

        // Only a Double cell is accepted. Float and Integer cells are an Error and are not
        // widened.
        if (obj instanceof Double) {
            return ((Double) obj).doubleValue();
        }

        throw new Error(name + " column " + col + " is a " +
                        obj.getClass().getName() + ", not a Double");
    }

    /**
     * BigDecimal, byte-array, Time and stream reads throw Error. Only the cell types handled by
     * the getters above can be read out of a row.
     */
    public BigDecimal getBigDecimal(int col, int scale)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public byte[] getBytes(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Date getDate(int col)
	throws SQLException
    {
        Object obj = getObject(col);
        // Unlike the primitive getters, a null cell is returned as null.
        if (obj == null) {
            return null;
        }

        // Only java.sql.Date is accepted. A Timestamp cell is an Error here, because Timestamp
        // extends java.util.Date, not java.sql.Date.
        if (obj instanceof Date) {
            // A subclass of java.sql.Date also passes this check and is returned as it is.
            return (Date) obj;
        }

        throw new Error(name + " column " + col + " is a " +
                        obj.getClass().getName() + ", not a Date");
    }

    public Time getTime(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Timestamp getTimestamp(int col)
	throws SQLException
    {
        Object obj = getObject(col);
        // A null cell is returned as null.
        if (obj == null) {
            return null;
        }

        // The cell must be a Timestamp. A java.sql.Date cell is an Error.
        if (obj instanceof Timestamp) {
            // Timestamp and java.sql.Date both extend java.util.Date, and neither extends the
            // other. Any given cell therefore satisfies at most one of getDate() and
            // getTimestamp().
            return (Timestamp) obj;
        }

        throw new Error(name + " column " + col + " is a " +
                        obj.getClass().getName() + ", not a Timestamp");
    }

    public InputStream getAsciiStream(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public InputStream getUnicodeStream(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public InputStream getBinaryStream(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Every read by column label throws Error, so the code under test has to read by 1-based
     * index. In these methods the parameter hides the name field, so it is not the set's label.
     */
    public String getString(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean getBoolean(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public byte getByte(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public short getShort(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getInt(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public long getLong(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public float getFloat(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public double getDouble(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public BigDecimal getBigDecimal(String name, int scale)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public byte[] getBytes(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Date getDate(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Time getTime(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Timestamp getTimestamp(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public InputStream getAsciiStream(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public InputStream getUnicodeStream(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public InputStream getBinaryStream(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Warnings, cursor name and metadata are not supported. Each call fails with Error rather than
     * returning null or an empty value.
     */
    public SQLWarning getWarnings()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void clearWarnings()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public String getCursorName()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public ResultSetMetaData getMetaData()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * All typed getters go through this method, so its three checks apply to every read of a cell.
     */
    public Object getObject(int col)
	throws SQLException
    {
        // The checks run in order: closed, then no active row, then column range. The message
        // therefore names the first problem found.
        if (closed) {
            throw new Error(name + " is already closed");
        }

        if (thisRow == null) {
            throw new Error(name + " has no active row");
        }

        // Columns are 1-based. In a three-column row, col 1 to 3 read elements 0 to 2, and col 0
        // or 4 is an Error.
        if (col < 1 || col > thisRow.length) {
            // Example: with the name "rs", getObject(0) throws "Cannot get rs column 0".
            throw new Error("Cannot get " + name + " column " + col);
        }

        // The cell returned is the object the test passed to addActualRow(), not a copy. Changing
        // a mutable cell such as a Timestamp changes what a later read of the same row returns.
        return thisRow[col - 1];
    }

    /**
     * findColumn() also throws Error, so labels cannot be mapped to indexes at all. colName is
     * never consulted for a lookup.
     */
    public Object getObject(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int findColumn(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Reader getCharacterStream(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Reader getCharacterStream(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public BigDecimal getBigDecimal(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public BigDecimal getBigDecimal(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Movement is forward only, through next(). Position queries and every absolute, relative or
     * backward move throw Error.
     */
    public boolean isBeforeFirst()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean isAfterLast()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean isFirst()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean isLast()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void beforeFirst()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void afterLast()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean first()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean last()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getRow()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean absolute(int row)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean relative(int rows)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean previous()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Fetch direction and size, result set type and concurrency can be neither set nor read. Code
     * under test that tunes the result set fails here.
     */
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

    public int getType()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getConcurrency()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * The row-change queries throw Error, like every update method below, so callers can only
     * read.
     */
    public boolean rowUpdated()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean rowInserted()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public boolean rowDeleted()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Updates fail whether the column is given by index or by label. Queued rows never change
     * after addActualRow() except through the shared cell objects.
     */
    public void updateNull(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBoolean(int col, boolean value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateByte(int col, byte value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateShort(int col, short value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateInt(int col, int value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateLong(int col, long value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateFloat(int col, float value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateDouble(int col, double value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBigDecimal(int col, BigDecimal value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateString(int col, String value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBytes(int col, byte[] value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateDate(int col, Date value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateTime(int col, Time value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateTimestamp(int col, Timestamp value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateAsciiStream(int col, InputStream value, int length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBinaryStream(int col, InputStream value, int length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateCharacterStream(int col, Reader value, int length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateObject(int col, Object value, int scale)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateObject(int col, Object value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNull(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBoolean(String name, boolean value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateByte(String name, byte value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateShort(String name, short value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateInt(String name, int value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateLong(String name, long value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateFloat(String name, float value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateDouble(String name, double value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBigDecimal(String name, BigDecimal value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateString(String name, String value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBytes(String name, byte[] value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateDate(String name, Date value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateTime(String name, Time value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateTimestamp(String name, Timestamp value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateAsciiStream(String name, InputStream value, int length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBinaryStream(String name, InputStream value, int length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateCharacterStream(String name, Reader value, int length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateObject(String name, Object value, int scale)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateObject(String name, Object value)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Row inserts, updates, deletes, refreshes and insert-row navigation are not supported.
     */
    public void insertRow()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateRow()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void deleteRow()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void refreshRow()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void cancelRowUpdates()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void moveToInsertRow()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void moveToCurrentRow()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * No Statement is recorded, so getStatement() fails instead of returning null or an owner.
     */
    public Statement getStatement()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Type-mapped reads throw Error. Only the plain getObject(int) returns a cell.
     */
    public Object getObject(int col, Map map)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Ref getRef(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Blob getBlob(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Clob getClob(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Array getArray(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Object getObject(String name, Map map)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Ref getRef(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Blob getBlob(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Clob getClob(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Array getArray(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Calendar-adjusted date and time reads throw Error, even though getDate(int) and
     * getTimestamp(int) work.
     */
    public Date getDate(int col, Calendar cal)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Date getDate(String name, Calendar cal)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Time getTime(int col, Calendar cal)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Time getTime(String name, Calendar cal)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Timestamp getTimestamp(int col, Calendar cal)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Timestamp getTimestamp(String name, Calendar cal)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * This method declares no SQLException. Error is unchecked, so it can still be thrown here.
     */
    public URL getURL(int col)
    {
	throw new Error("Unimplemented");
    }

    public URL getURL(String name)
    {
	throw new Error("Unimplemented");
    }

    public void updateRef(int col, Ref ref)
    {
	throw new Error("Unimplemented");
    }

    public void updateRef(String name, Ref ref)
    {
	throw new Error("Unimplemented");
    }

    public void updateBlob(int col, Blob blob)
    {
	throw new Error("Unimplemented");
    }

    public void updateBlob(String name, Blob blob)
    {
	throw new Error("Unimplemented");
    }

    public void updateClob(int col, Clob clob)
    {
	throw new Error("Unimplemented");
    }

    public void updateClob(String name, Clob clob)
    {
	throw new Error("Unimplemented");
    }

    public void updateArray(int col, Array array)
    {
	throw new Error("Unimplemented");
    }

    public void updateArray(String name, Array array)
    {
	throw new Error("Unimplemented");
    }

    /**
     * Reads that ask for a target class throw Error. A caller must take the cell from
     * getObject(int) and cast it.
     */
    public Object getObject(String name, Class type)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Object getObject(int col, Class type)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Stream and reader updates fail for every combination of label, index and length.
     */
    public void updateAsciiStream(String name, InputStream stream, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateAsciiStream(int col, InputStream stream, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateAsciiStream(int col, InputStream stream)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateAsciiStream(String name, InputStream stream)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBinaryStream(int col, InputStream stream, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBinaryStream(String name, InputStream stream)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBinaryStream(String name, InputStream stream, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBinaryStream(int col, InputStream stream)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateCharacterStream(int col, Reader reader, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateCharacterStream(String name, Reader reader, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateCharacterStream(String name, Reader reader)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateCharacterStream(int col, Reader reader)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBlob(String name, InputStream stream, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBlob(String name, InputStream stream)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBlob(int col, InputStream stream)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateBlob(int col, InputStream stream, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateClob(int col, Reader reader, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateClob(int col, Reader reader)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateClob(String name, Reader reader)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateClob(String name, Reader reader, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * RowId reads and updates are not supported.
     */
    public RowId getRowId(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public RowId getRowId(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateRowId(int col, RowId rowId)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateRowId(String name, RowId rowId)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public int getHoldability()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * The closed flag is never exposed here. Closing is observable only through verify() and
     * through the Errors that next(), getObject() and a second close() raise.
     */
    public boolean isClosed()
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNString(String name, String str)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNString(int col, String str)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNClob(String name, Reader reader)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNClob(int col, Reader reader)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNClob(int col, NClob nClob)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNClob(String name, Reader reader, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNClob(String name, NClob nClob)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNClob(int col, Reader reader, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * National-character, NClob and SQLXML reads throw Error. Text columns must be read with
     * getString(int).
     */
    public NClob getNClob(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public NClob getNClob(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public SQLXML getSQLXML(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public SQLXML getSQLXML(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateSQLXML(String name, SQLXML xml)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateSQLXML(int col, SQLXML xml)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public String getNString(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public String getNString(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Reader getNCharacterStream(int col)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public Reader getNCharacterStream(String name)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNCharacterStream(int col, Reader reader)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNCharacterStream(String name, Reader reader)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNCharacterStream(String name, Reader reader, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    public void updateNCharacterStream(int col, Reader reader, long length)
	throws SQLException
    {
	throw new Error("Unimplemented");
    }

    /**
     * Unwrapping throws Error, so code that unwraps to a driver-specific class cannot run against
     * this set.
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
