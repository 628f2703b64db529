package icecube.daq.db.domprodtest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DOM Production Testing technician support
 *
 * @file Technician.java
 */
public class Technician {

    private int id = -1;
    private String name;
    private Laboratory lab;

    /**
     * Constructor for a technician whose name is the currently logged-in user
     */
    public Technician(Statement stmt, Laboratory lab)
        throws DOMProdTestException
    {
        // The name comes from the 'user.name' system property. Construction fails if it is unset.
        this(stmt, lab, getUserName());
    }

    /**
     * Constructor for a technician from a specific laboratory
     * @param lab laboratory where technician works
     * @param techName name of technician
     */
    public Technician(Statement stmt, Laboratory lab, String techName)
        throws DOMProdTestException
    {
        if (techName == null) {
            throw new DOMProdTestException("Technician cannot be set to" +
                                           " null string");
        }

        if (lab == null) {
            throw new DOMProdTestException("Laboratory cannot be null");
        }

        final String qStr = "select tech_id from Technician where name=" +
            DOMProdTestUtil.quoteString(techName) + " and lab_id=" +
            lab.getId();

        int tmpId;
        try {
            tmpId = DOMProdTestUtil.getId(stmt, qStr);
        } catch (SQLException se) {
            throw new DOMProdTestException(se);
        }

        // A -1 id means no technician has this name in this particular lab. The same name in
        // another lab does not match.
        if (tmpId == -1) {
            throw new DOMProdTestException("Unknown technician \"" +
                                           techName + "\"");
        }

        // Fields are set only after the lookup succeeds.
        this.id = tmpId;
        this.lab = lab;
        this.name = techName;
    }

    /**
     * Constructor for technician with a specific id
     * @param stmt default statement for database operations
     * @param techId technician id
     */
    public Technician(Statement stmt, int techId)
        throws DOMProdTestException
    {
        final String qStr = "select name,lab_id from Technician where tech_id=" +
            techId;

        int labId;
        ResultSet rs;
        try {
            rs = stmt.executeQuery(qStr);
        } catch (SQLException se) {
            throw new DOMProdTestException(se);
        }

        // The lookup error is held here, not thrown at once, so the result set above can still be
        // closed first.
        SQLException resultEx = null;
        try {
            if (!rs.next()) {
                throw new SQLException("Technician #" + techId + " not found");
            }

            id = techId;
            name = rs.getString(1);
            labId = rs.getInt(2);
        } catch (SQLException se) {
            // This assignment only satisfies definite assignment; labId is never used on this path
            // because resultEx forces the throw below.
            labId = -1;
            resultEx = se;
        }

        // The result set is closed on both the success and failure paths before any exception is
        // rethrown. A close failure is dropped so it cannot hide the lookup error.
        try {
            rs.close();
        } catch (SQLException se) {
            // ignore errors when closing result set
        }

        if (resultEx != null) {
            throw new DOMProdTestException(resultEx);
        }

        // This reuses the same statement, and JDBC allows one open result set per statement, so
        // this lookup must stay after rs is closed.
        lab = new Laboratory(stmt, labId);
    }

    /**
     * Create a "Technician" entry
     *
     * @throws DOMProdTestException if there is a botched request
     * @throws SQLException if there is a SQL problem
     */
    public static final int create(Statement stmt, Laboratory lab, String name)
        throws DOMProdTestException, SQLException
    {
        if (name == null) {
            throw new DOMProdTestException("Technician cannot be set to" +
                                           " null string");
        }

        if (lab == null) {
            throw new DOMProdTestException("Laboratory cannot be null");
        }

        String[] cols = new String[] { "name", "lab_id" };
        Object[] vals = new Object[] { name, new Integer(lab.getId()) };

        // The new tech_id is bounded by this lab's minimum and maximum ids.
        return DOMProdTestUtil.addId(stmt, "Technician", "tech_id", cols, vals,
                                     lab.getMinimumId(), lab.getMaximumId());
    }

    /**
     * Get technician's database id.
     * @return id
     */
    public int getId()
    {
        return id;
    }

    /**
     * Get technician's laboratory.
     * @return lab
     */
    public Laboratory getLab()
    {
        return lab;
    }

    /**
     * Get technician's name.
     * @return name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the current user's name from the system properties
     *
     * @throws DOMProdTestException if the name cannot be found
     *
     * @return current user name
     */
    public static final String getUserName()
        throws DOMProdTestException
    {
        String userName = System.getProperties().getProperty("user.name");
        if (userName == null) {
            throw new DOMProdTestException("'user.name' system property" +
                                           " not set");
        }

        return userName;
    }
}
