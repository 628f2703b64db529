/*
 * Finds or inserts a main board row in the Product table, keyed by its hardware serial and by the
 * main board product type id from ProductType. The lookup constructor reads the prod_id and the
 * optional tag serial for one hardware serial, and DOMProduct uses the resulting object to find
 * the DOM built on that board. The create methods validate the serial, insert through
 * DOMProdTestUtil.addId within the laboratory's id range, and wrap the new id without reading the
 * row back.
 */
package icecube.daq.db.domprodtest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Manage main board information in IceCube database.
 */
public class MainBoardProduct
    extends Product
{
    /**
     * Hardware serial used as the lookup key; it is non-null once construction succeeds.
     */
    private String hardSerial;
    /**
     * Optional tag serial; it is null when the row has none or when create was given none.
     */
    private String tagSerial;

    public MainBoardProduct(Statement stmt, String mainBdHardSerial)
        throws DOMProdTestException, SQLException
    {
        if (mainBdHardSerial == null) {
            throw new DOMProdTestException("Main board cannot be determined" +
                                           " from null hardware serial number");
        }

        // The serial is quoted through DOMProdTestUtil.quoteString before it goes into the SQL,
        // and the type filter restricts matches to products of the main board type.
        String qStr =
            "select prod_id,tag_serial from Product" +
            " where prodtype_id=" + ProductType.getMainBoardType(stmt) +
            " and hardware_serial=" + DOMProdTestUtil.quoteString(
                mainBdHardSerial);

        // Holds the first failure so the result set is closed before the exception is rethrown.
        SQLException resultEx = null;

        ResultSet rs;
        try {
            rs = stmt.executeQuery(qStr);
        } catch (SQLException se) {
            resultEx = se;
            rs = null;
        }

        int id = -1;
        String tmpTag = null;

        if (rs != null) {
            try {
                if (rs.next()) {
                    id = rs.getInt(1);
                    tmpTag = rs.getString(2);

                    // A second row for the same serial is an error, not a choice between rows.
                    if (rs.next()) {
                        throw new SQLException("Found multiple matches for '" +
                                               qStr + "'");
                    }
                }
            } catch (SQLException se) {
                resultEx = se;
                id = -1;
                tmpTag = null;
            }

            try {
                rs.close();
            } catch (SQLException se) {
                // don't bother reporting close failure
            }
        }

        if (resultEx != null) {
            throw resultEx;
        }

        // An id still at its initial -1 means no row matched the serial.
        if (id == -1) {
            throw new DOMProdTestException("Couldn't find main board entry for" +
                                           " serial #" + mainBdHardSerial);
        }

        super.setId(id);
        hardSerial = mainBdHardSerial;
        tagSerial = tmpTag;
    }

    /**
     * Called only by create; it checks the id and that the hardware serial is non-null, but it
     * accepts a null tag serial.
     */
    private MainBoardProduct(int id, String hardSerial, String tagSerial)
        throws DOMProdTestException
    {
        if (id == -1) {
            throw new DOMProdTestException("Illegal main board ID");
        }

        if (hardSerial == null) {
            throw new DOMProdTestException("Product cannot have null serial number");
        }

        super.setId(id);

        this.hardSerial = hardSerial;
        this.tagSerial = tagSerial;
    }

    public static final MainBoardProduct create(Statement stmt, Laboratory lab,
                                                String hardSerial)
        throws DOMProdTestException, SQLException
    {
        // Creates the board without a tag serial.
        return create(stmt, lab, hardSerial, null);
    }

    public static final MainBoardProduct create(Statement stmt, Laboratory lab,
                                                String hardSerial,
                                                String tagSerial)
        throws DOMProdTestException, SQLException
    {
        if (lab == null) {
            throw new DOMProdTestException("Laboratory cannot be null");
        }

        if (hardSerial == null) {
            throw new DOMProdTestException("Main board hardware serial number" +
                                           " cannot be null");
        }

        if (!DOMProdTestUtil.isMainBoardSerial(hardSerial)) {
            throw new DOMProdTestException("Bad main board hardware serial number " +
                                           hardSerial);
        }

        final int prodTypeId = ProductType.getMainBoardType(stmt);

        String[] cols;
        Object[] vals;

        // When no tag serial is given, the column is left out of the insert entirely rather than
        // written with an explicit value.
        if (tagSerial == null) {
            cols = new String[] { "prodtype_id", "lab_id", "hardware_serial" };
            vals = new Object[] { new Integer(prodTypeId),
                                  new Integer(lab.getId()),
                                  hardSerial };
        } else {
            cols = new String[] { "prodtype_id", "lab_id", "hardware_serial",
                                  "tag_serial" };
            vals = new Object[] { new Integer(prodTypeId),
                                  new Integer(lab.getId()),
                                  hardSerial,
                                  tagSerial };
        }

        // The new prod_id is bounded by the lab's minimum and maximum ids, so each lab draws its
        // ids from its own block.
        final int id = DOMProdTestUtil.addId(stmt, "Product", "prod_id",
                                             cols, vals,
                                             lab.getMinimumId(),
                                             lab.getMaximumId());

        return new MainBoardProduct(id, hardSerial, tagSerial);
    }

    public String getHardwareSerial()
    {
        return hardSerial;
    }

    public static final int getId(Statement stmt, String hardSerial)
        throws DOMProdTestException, SQLException
    {
        return new MainBoardProduct(stmt, hardSerial).getId();
    }

    public String getTagSerial()
    {
        return tagSerial;
    }

    /**
     * The statement is not used; this returns the value loaded at construction.
     */
    public String getTagSerial(Statement stmt)
        throws DOMProdTestException, SQLException
    {
        return tagSerial;
    }

    public static final String getTagSerial(Statement stmt, String hardSerial)
        throws DOMProdTestException, SQLException
    {
        // Each call performs a fresh database lookup by hardware serial.
        return new MainBoardProduct(stmt, hardSerial).getTagSerial();
    }

    public String toString()
    {
        return "MainBoard#" + getId() + " hardSerial " + hardSerial;
    }
}
