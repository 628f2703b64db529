package icecube.daq.db.domprodtest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Manage laboratory information in IceCube database.
 */
public class Laboratory
{
    private int id;
    private String name;
    private char abbreviation;
    /**
     * minId and maxId bound the component IDs reserved for this laboratory, both inclusive.
     */
    private int minId;
    private int maxId;

    /**
     * Create a Laboratory object from the current host name.
     *
     * @param stmt database statement
     *
     * @throws DOMProdTestException if there is a problem
     */
    public Laboratory(Statement stmt)
        throws DOMProdTestException
    {
        // The host name is tried first as a laboratory name, then as a machine name.
        this(stmt, getHostName());
    }

    /**
     * Create a Laboratory object for the specified name.
     *
     * @param stmt database statement
     * @param name laboratory name (or the host machine name)
     *
     * @throws DOMProdTestException if there is a problem
     */
    public Laboratory(Statement stmt, String name)
        throws DOMProdTestException
    {
        if (name == null) {
            throw new DOMProdTestException("Laboratory cannot be set to" +
                                           " null string");
        }

        // The machine lookup runs only if no laboratory has this name. loadByMachine throws when
        // no machine matches, so the exception below comes only from its final ID lookup returning
        // false.
        if (!loadByName(stmt, name) && !loadByMachine(stmt, name)) {
            throw new DOMProdTestException("Laboratory '" + name +
                                           "' not found");
        }
    }

    /**
     * Create a Laboratory object from the ID.
     *
     * @param stmt database statement
     * @param id laboratory ID
     *
     * @throws DOMProdTestException if there is a problem
     */
    public Laboratory(Statement stmt, int id)
        throws DOMProdTestException
    {
        if (!loadById(stmt, id)) {
            throw new DOMProdTestException("Laboratory #" + id +
                                           " not found");
        }
    }

    /**
     * Add a host machine to the LabMachine list.
     *
     * @param stmt database statement
     * @param labId ID for laboratory
     * @param name name of host machine
     *
     * @throws DOMProdTestException if the host machine could not
     *                              be added
     * @throws SQLException if there is a problem with the database
     */
    public static final void addMachine(Statement stmt, int labId, String name)
        throws DOMProdTestException, SQLException
    {
        // -1 is the unset ID marker.
        if (labId == -1) {
            throw new DOMProdTestException("Laboratory ID is not valid");
        }

        if (name == null) {
            throw new DOMProdTestException("Laboratory machine name" +
                                           " cannot be null");
        }

        final String iStr = "insert into LabMachine(lab_id,machine)values(" +
            labId + "," + DOMProdTestUtil.quoteString(name) + ")";

        int rows = stmt.executeUpdate(iStr);
        if (rows != 1) {
            throw new SQLException("Expected to insert 1 row, not " + rows);
        }
    }

    /**
     * Add a laboratory to the Laboratory table.
     *
     * @param stmt database statement
     * @param name textual laboratory description
     * @param abbreviation abbreviation of laboratory name
     * @param offset first available ID for laboratory
     * @param range number of IDs reserved for laboratory
     *
     * @return laboratory ID
     *
     * @throws DOMProdTestException if all parameters are not properly set
     * @throws SQLException if there is a problem with the database
     */
    public static final int create(Statement stmt, String name,
                                   char abbreviation, int offset, int range)
        throws DOMProdTestException, SQLException
    {
        if (name == null) {
            throw new DOMProdTestException("Laboratory name cannot be null");
        }

        if (!Character.isLetter(abbreviation)) {
            throw new DOMProdTestException("Laboratory abbreviation must be" +
                                           " a letter");
        }

        // The sum test catches int overflow. For example, offset Integer.MAX_VALUE with range 1
        // wraps to a negative value.
        if (offset < 0 || range <= 0 || offset + range < 0) {
            throw new DOMProdTestException("Bad offset(" + offset +
                                           ") or range (" + range + ") value");
        }

        // make sure the new laboratory doesn't conflict with existing ones
        //
        String qStr =
            "select name,abbreviation,offset,range from Laboratory" +
            " order by offset";

        final int nameIndex = 1;
        final int abbrIndex = 2;
        final int offsetIndex = 3;
        final int rangeIndex = 4;

        ResultSet rs;
        // A conflict or read error is kept here until the result set is closed, then rethrown
        // wrapped.
        SQLException resultEx;
        try {
            rs = stmt.executeQuery(qStr);
            resultEx = null;
        } catch (SQLException se) {
            throw new DOMProdTestException(se);
        }

        try {
            while (rs.next()) {
                String xName = rs.getString(nameIndex);
                // The abbreviation is stored as a string, and only its first character is
                // compared.
                final char xAbbr = rs.getString(abbrIndex).charAt(0);
                final int xOffset = rs.getInt(offsetIndex);
                final int xRange = rs.getInt(rangeIndex);

                // Names are compared ignoring case, but abbreviations are compared exactly.
                if (name.equalsIgnoreCase(xName)) {
                    throw new SQLException("A laboratory named \"" + xName +
                                           "\" already exists");
                }

                if (xAbbr == abbreviation) {
                    throw new SQLException("The abbreviation '" +
                                           abbreviation + "' is already" +
                                           " being used by laboratory \"" +
                                           xName + "\"");
                }

                // The first clause covers existing ranges that start at or before the new offset.
                // The second covers existing ranges that start inside the new range.
                if ((xOffset <= offset && xOffset + xRange > offset) ||
                    (xOffset > offset && xOffset < offset + range))
                {
                    throw new SQLException("Offset " + offset +
                                           " and range " + range +
                                           " overlap with those of" +
                                           " laboratory \"" + xName + "\""); }
            }
        } catch (SQLException se) {
            resultEx = se;
        }

        try {
            rs.close();
        } catch (SQLException se2) {
            // don't care
        }

        if (resultEx != null) {
          throw new DOMProdTestException(resultEx);
        }

        String[] cols = new String[] { "name", "abbreviation", "offset",
                                       "range" };
        // The char is turned into a one-character string for the column value.
        Object[] vals = new Object[] { name, abbreviation + "",
                                       new Integer(offset),
                                       new Integer(range) };

        // Laboratory IDs come from 1 through Integer.MAX_VALUE, unlike component IDs, which come
        // from each laboratory's own range.
        return DOMProdTestUtil.addId(stmt, "Laboratory", "lab_id", cols, vals,
                                     1, Integer.MAX_VALUE);
    }

    /**
     * Get the name of the host machine.
     *
     * @return host name
     *
     * @throws DOMProdTestException if the host name cannot be determined
     */
    public static final String getHostName()
        throws DOMProdTestException
    {
        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException uhe) {
            throw new DOMProdTestException(uhe);
        }

        if (hostName == null) {
            throw new DOMProdTestException("Couldn't get host name");
        }

        return hostName;
    }

    /**
     * Get the laboratory ID.
     *
     * @return laboratory ID
     */
    public int getId()
    {
        return id;
    }

    /**
     * Get the maximum component ID.
     *
     * @return maximum ID
     */
    public int getMaximumId()
    {
        return maxId;
    }

    /**
     * Get the minimum component ID.
     *
     * @return minimum ID
     */
    public int getMinimumId()
    {
        return minId;
    }

    /**
     * Get the laboratory name.
     *
     * @return laboratory name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Find and load the specified laboratory.
     *
     * @param stmt database statement
     *
     * @return <tt>true</tt> if the laboratory is found
     *
     * @throws DOMProdTestException if there is a problem
     */
    private boolean loadById(Statement stmt, int labId)
        throws DOMProdTestException
    {
        // Returns false and leaves the fields untouched when no row matches. More than one match
        // is an error.
        String qStr =
            "select name,abbreviation,offset,range from Laboratory" +
            " where lab_id=" + labId;

        final int nameIndex = 1;
        final int abbrIndex = 2;
        final int offsetIndex = 3;
        final int rangeIndex = 4;

        ResultSet rs;
        SQLException resultEx;
        boolean rtnVal;
        try {
            rs = stmt.executeQuery(qStr);
            resultEx = null;
            rtnVal = false;
        } catch (SQLException se) {
            throw new DOMProdTestException(se);
        }

        try {
            if (rs.next()) {
                id = labId;
                name = rs.getString(nameIndex);
                abbreviation = rs.getString(abbrIndex).charAt(0);
                minId = rs.getInt(offsetIndex);
                // The range end is inclusive. For example, offset 1000 with range 500 gives IDs
                // 1000 through 1499.
                maxId = minId + rs.getInt(rangeIndex) - 1;

                if (rs.next()) {
                    resultEx = new SQLException("Found multiple matches" +
                                                " for '" + qStr + "'");
                } else {
                    rtnVal = true;
                }
            }
        } catch (SQLException se) {
            resultEx = se;
        }

        try {
            rs.close();
        } catch (SQLException se2) {
            // don't care if close failed
        }

        if (resultEx != null) {
            throw new DOMProdTestException(resultEx);
        }

        return rtnVal;
    }

    /**
     * Find and load the laboratory for the specified host machine.
     *
     * @param stmt database statement
     * @param hostName host name
     *
     * @return <tt>true</tt> if the laboratory is found
     *
     * @throws DOMProdTestException if there is a problem
     */
    private boolean loadByMachine(Statement stmt, String hostName)
        throws DOMProdTestException
    {
        // Drops leading host name labels until one matches a LabMachine entry. For example,
        // "a.b.c" tries "a.b.c", then "b.c", then "c".
        String tmpHost = hostName;
        int tmpId = -1;
        while (true) {
            final String qStr2 = "select lab_id from LabMachine" +
                " where machine=" + DOMProdTestUtil.quoteString(tmpHost);

            try {
                tmpId = DOMProdTestUtil.getId(stmt, qStr2);
            } catch (SQLException se) {
                throw new DOMProdTestException(se);
            }

            if (tmpId != -1) {
                break;
            }

            int dot = tmpHost.indexOf(".");
            if (dot < 0) {
                break;
            } else {
                tmpHost = tmpHost.substring(dot + 1);
            }
        }

        // Unlike the other loaders, this throws instead of returning false when nothing matches.
        if (tmpId == -1) {
            throw new DOMProdTestException("Unknown laboratory name \"" +
                                           hostName + "\"");
        }

        return loadById(stmt, tmpId);
    }

    /**
     * Find and load the specified laboratory.
     *
     * @param stmt database statement
     *
     * @return <tt>true</tt> if the laboratory is found
     *
     * @throws DOMProdTestException if there is a problem
     */
    private boolean loadByName(Statement stmt, String labName)
        throws DOMProdTestException
    {
        // Same loading and multiple-match rules as loadById, but keyed on the exact name.
        String qStr =
            "select lab_id,abbreviation,offset,range from Laboratory" +
            " where name=" + DOMProdTestUtil.quoteString(labName);

        final int labIdIndex = 1;
        final int abbrIndex = 2;
        final int offsetIndex = 3;
        final int rangeIndex = 4;

        ResultSet rs;
        SQLException resultEx;
        boolean rtnVal;
        try {
            rs = stmt.executeQuery(qStr);
            resultEx = null;
            rtnVal = false;
        } catch (SQLException se) {
            throw new DOMProdTestException(se);
        }

        try {
            if (rs.next()) {
                id = rs.getInt(labIdIndex);
                name = labName;
                abbreviation = rs.getString(abbrIndex).charAt(0);
                minId = rs.getInt(offsetIndex);
                // Inclusive upper bound, offset + range - 1.
                maxId = minId + rs.getInt(rangeIndex) - 1;

                if (rs.next()) {
                    resultEx = new SQLException("Found multiple matches" +
                                                " for '" + qStr + "'");
                } else {
                    rtnVal = true;
                }
            }
        } catch (SQLException se) {
            resultEx = se;
        }

        try {
            rs.close();
        } catch (SQLException se2) {
            // don't care if close failed
        }

        if (resultEx != null) {
            throw new DOMProdTestException(resultEx);
        }

        return rtnVal;
    }
}
