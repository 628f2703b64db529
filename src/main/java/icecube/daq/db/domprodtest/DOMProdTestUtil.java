package icecube.daq.db.domprodtest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helper methods shared by the DOM production test classes.
 */
public abstract class DOMProdTestUtil
{
    /**
     * Quote a string for use in SQL.
     *
     * @param str string (may be <tt>null</tt>)
     *
     * @return quoted string, or the SQL word <tt>null</tt>
     */
    public static final String quoteString(String str)
    {
        if (str == null) {
            return "null";
        }

        StringBuffer buf = new StringBuffer("'");
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            if (ch == '\'') {
                buf.append(ch);
            }
            buf.append(ch);
        }
        buf.append('\'');

        return buf.toString();
    }

    /**
     * Run a query and return the first column of its first row.
     *
     * @param stmt SQL statement
     * @param query query
     *
     * @return ID, or -1 if there is no row
     *
     * @throws SQLException if there is a database problem
     */
    public static final int getId(Statement stmt, String query)
        throws SQLException
    {
        ResultSet rs = stmt.executeQuery(query);

        int id;
        try {
            id = (rs.next() ? rs.getInt(1) : -1);
        } finally {
            rs.close();
        }

        return id;
    }

    /**
     * Insert a row under the next free ID in [minId, maxId] of a locked
     * table.
     *
     * @param stmt SQL statement
     * @param table table name
     * @param idColumn ID column name
     * @param cols other column names
     * @param vals values of the other columns (String, Number, NowFunction
     *             or <tt>null</tt>)
     * @param minId lowest ID
     * @param maxId highest ID
     *
     * @return ID of the new row
     *
     * @throws DOMProdTestException if there is no free ID
     * @throws SQLException if there is a database problem
     */
    public static final int addId(Statement stmt, String table,
                                  String idColumn, String[] cols,
                                  Object[] vals, int minId, int maxId)
        throws DOMProdTestException, SQLException
    {
        stmt.executeUpdate("lock tables " + table + " write");
        try {
            final String qStr = "select max(" + idColumn + ") from " + table +
                " where " + idColumn + ">=" + minId + " and " + idColumn +
                "<=" + maxId;

            int id = minId;
            ResultSet rs = stmt.executeQuery(qStr);
            try {
                if (rs.next() && rs.getObject(1) != null) {
                    id = ((Number) rs.getObject(1)).intValue() + 1;
                }
            } finally {
                rs.close();
            }

            if (id > maxId) {
                throw new DOMProdTestException("No free " + idColumn +
                                               " left in " + table);
            }

            StringBuffer colBuf = new StringBuffer(idColumn);
            StringBuffer valBuf = new StringBuffer(Integer.toString(id));
            for (int i = 0; i < cols.length; i++) {
                colBuf.append(',').append(cols[i]);
                valBuf.append(',');
                if (vals[i] instanceof String) {
                    valBuf.append(quoteString((String) vals[i]));
                } else {
                    valBuf.append(vals[i]);
                }
            }

            final String iStr = "insert into " + table + "(" + colBuf +
                ")values(" + valBuf + ")";
            final int rows = stmt.executeUpdate(iStr);
            if (rows != 1) {
                throw new SQLException("Expected to insert 1 " + table +
                                       " row, not " + rows);
            }

            return id;
        } finally {
            stmt.executeUpdate("unlock tables");
        }
    }

    /**
     * Is this a DOM tag serial number, such as "XX401P0001"?
     *
     * @param serial serial number
     *
     * @return <tt>true</tt> if it is
     */
    public static final boolean isDOMSerial(String serial)
    {
        return serial != null && serial.matches("[A-Z]{2}[0-9]{3}[A-Z][0-9]{4}");
    }

    /**
     * Is this a main board hardware serial number (12 hex digits)?
     *
     * @param serial serial number
     *
     * @return <tt>true</tt> if it is
     */
    public static final boolean isMainBoardSerial(String serial)
    {
        return serial != null && serial.matches("[0-9a-fA-F]{12}");
    }
}
