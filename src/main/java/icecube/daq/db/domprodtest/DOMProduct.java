/*
 * Looks up or creates a DOM record in the Product table and ties it to its main board through an
 * Assembly row and an AssemblyProduct row. A lookup starts from a main board hardware serial,
 * resolves the board through MainBoardProduct, then follows AssemblyProduct to the Assembly whose
 * product has the DOM type. Creation writes the Product, Assembly and AssemblyProduct rows in that
 * order, because each later row needs the id returned by the insert before it. Type ids come from
 * ProductType, which caches them after the first query.
 */
package icecube.daq.db.domprodtest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Manage DOM information in IceCube database.
 */
public class DOMProduct
    extends Product
{
    /**
     * One shared instance is passed to every create call as the Assembly datetime value, in place
     * of a literal timestamp.
     */
    private static final NowFunction nowFunction = new NowFunction();

    /**
     * Tag serial as read from the database or as validated in create; after a lookup it can be
     * null if the tag_serial column is null.
     */
    private String tagSerial;

    public DOMProduct(Statement stmt, String mainBdHardSerial)
        throws DOMProdTestException, SQLException
    {
        // Runs two lookups: first the main board by hardware serial, which throws if no main board
        // row has that serial, then the DOM assembled from that board.
        this(stmt, new MainBoardProduct(stmt, mainBdHardSerial));
    }

    public DOMProduct(Statement stmt, MainBoardProduct mbProd)
        throws DOMProdTestException, SQLException
    {
        int id = -1;
        String tmpTag = null;

        // Joins from the main board's AssemblyProduct row to its Assembly, then keeps only the
        // assembled product whose type is DOM; both ids are spliced into the SQL as plain numbers.
        String qStr =
            "select p.prod_id,p.tag_serial" +
            " from Assembly a,AssemblyProduct ap,Product p" +
            " where ap.prod_id=" + mbProd.getId() +
            " and ap.assem_id=a.assem_id" +
            " and p.prod_id=a.prod_id" +
            " and p.prodtype_id=" + ProductType.getDOMType(stmt);

        // Holds the first failure so the result set can still be closed before the exception is
        // rethrown.
        SQLException resultEx = null;

        ResultSet rs;
        try {
            rs = stmt.executeQuery(qStr);
        } catch (SQLException se) {
            resultEx = se;
            rs = null;
        }

        if (rs != null) {
            try {
                if (rs.next()) {
                    id = rs.getInt(1);
                    tmpTag = rs.getString(2);

                    // More than one DOM built on the same main board is treated as an error rather
                    // than picking one of them.
                    if (rs.next()) {
                        throw new SQLException("Found multiple matches for '" +
                                               qStr + "'");
                    }
                }
            } catch (SQLException se) {
                resultEx = se;
                // Reset so values from a partly read row are never used after a failure.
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

        // If no row matched, id is still the -1 it started with, which is reported as a missing
        // DOM.
        if (id == -1) {
            throw new DOMProdTestException("Couldn't find DOM entry for" +
                                           " serial #" +
                                           mbProd.getHardwareSerial());
        }

        super.setId(id);
        tagSerial = tmpTag;
    }

    /**
     * Called only by create, so the id and serial it checks come from the row that was just
     * inserted.
     */
    private DOMProduct(int id, String tagSerial)
        throws DOMProdTestException
    {
        if (id == -1) {
            throw new DOMProdTestException("Illegal DOM ID");
        }

        if (tagSerial == null) {
            throw new DOMProdTestException("DOM cannot have null serial number");
        }

        if (!DOMProdTestUtil.isDOMSerial(tagSerial)) {
            throw new DOMProdTestException("Bad DOM serial number '" +
                                           tagSerial + "'");
        }

        super.setId(id);
        this.tagSerial = tagSerial;
    }

    public static final DOMProduct create(Statement stmt, Laboratory lab,
                                          Technician tech, int mainBdId,
                                          String tagSerial)
        throws DOMProdTestException, SQLException
    {
        if (lab == null) {
            throw new DOMProdTestException("Laboratory cannot be null");
        }

        if (tech == null) {
            throw new DOMProdTestException("Technician cannot be null");
        }

        if (mainBdId == -1) {
            throw new DOMProdTestException("Unknown main board ID");
        }

        if (tagSerial == null) {
            throw new DOMProdTestException("DOM tag serial number" +
                                           " cannot be null");
        }

        if (!DOMProdTestUtil.isDOMSerial(tagSerial)) {
            throw new DOMProdTestException("Bad DOM serial number " +
                                           tagSerial);
        }

        final int prodTypeId = ProductType.getDOMType(stmt);

        String[] prodCols = new String[] { "prodtype_id", "lab_id",
                                           "tag_serial" };
        Object[] prodVals = new Object[] { new Integer(prodTypeId),
                                           new Integer(lab.getId()),
                                           tagSerial };
        // The Product row goes in first, and its new prod_id is bounded by the lab's range: a lab
        // with offset 1000 and range 500 gives a minimum of 1000 and a maximum of 1499.
        final int domId = DOMProdTestUtil.addId(stmt, "Product", "prod_id",
                                               prodCols, prodVals,
                                               lab.getMinimumId(),
                                               lab.getMaximumId());

        String[] asmCols = new String[] { "prod_id", "tech_id", "datetime" };
        Object[] asmVals = new Object[] { new Integer(domId),
                                          new Integer(tech.getId()),
                                          nowFunction };
        // The Assembly row records which technician assembled the DOM, and it needs domId from the
        // previous insert.
        final int assemId = DOMProdTestUtil.addId(stmt, "Assembly", "assem_id",
                                                 asmCols, asmVals,
                                                 lab.getMinimumId(),
                                                 lab.getMaximumId());

        // Links the new assembly to the existing main board; the lookup constructor follows this
        // row back from a main board to its DOM.
        final String iAPUpd =
            "insert into AssemblyProduct(assem_id,prod_id)values(" + assemId +
            "," + mainBdId + ")";

        int rows;
        try {
            rows = stmt.executeUpdate(iAPUpd);
        } catch (SQLException se) {
            // Rethrown with the SQL text included, so the failing statement shows in the message.
            throw new SQLException("Insert '" + iAPUpd + "' failed: " +
                                   se.getMessage());
        }

        if (rows != 1) {
            throw new SQLException("Expected to insert 1 Assembly row, not " +
                                   rows);
        }

        return new DOMProduct(domId, tagSerial);
    }

    public int getAssemblyId(Statement stmt)
        throws SQLException
    {
        // Goes from this DOM to its Assembly row by prod_id.
        String qStr = "select assem_id from Assembly where prod_id=" + getId();
        return DOMProdTestUtil.getId(stmt, qStr);
    }

    public static final int getId(Statement stmt, String mainBdHardSerial)
        throws DOMProdTestException, SQLException
    {
        return new DOMProduct(stmt, mainBdHardSerial).getId();
    }

    public String getMainBoardHardwareSerial(Statement stmt)
        throws DOMProdTestException, SQLException
    {
        // Runs the lookup constructor's join in reverse: from this DOM's Assembly, through
        // AssemblyProduct, to the product of main board type.
        String qStr =
            "select p.hardware_serial" +
            " from Assembly a,AssemblyProduct ap,Product p" +
            " where a.prod_id=" + getId() +
            " and a.assem_id=ap.assem_id" +
            " and p.prod_id=ap.prod_id" +
            " and p.prodtype_id=" + ProductType.getMainBoardType(stmt);

        stmt.execute(qStr);

        ResultSet rs = stmt.getResultSet();
        try {
            // Only the first row is read, and no row gives null rather than an exception; finally
            // closes the result set on both paths.
            return (rs.next() ? rs.getString(1) : null);
        } finally {
            rs.close();
        }
    }

    public String getTagSerial()
    {
        return tagSerial;
    }

    public static final String getTagSerial(Statement stmt, String mainBdHardSerial)
        throws DOMProdTestException, SQLException
    {
        // Each call repeats both database lookups, since nothing is cached between calls.
        return new DOMProduct(stmt, mainBdHardSerial).getTagSerial();
    }

    public String toString()
    {
        return "DOM#" + getId() + " tagSerial " + tagSerial;
    }
}
