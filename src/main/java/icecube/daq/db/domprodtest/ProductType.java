/*
 * Looks up the ProductType ids for DOM and main board products, matching each by name or keyname,
 * and caches them in static fields. The first call to either getter loads both ids together, and a
 * value of -1 means not loaded yet.
 */
package icecube.daq.db.domprodtest;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Manage component type information in IceCube database.
 */
public abstract class ProductType
{
    private static int domType = -1;
    private static int mainBdType = -1;

    public static final int getDOMType(Statement stmt)
        throws DOMProdTestException, SQLException
    {
        // Any field still at -1 triggers a reload of both types, so a load that failed earlier is
        // retried.
        if (domType == -1) {
            getProductTypes(stmt);
        }

        return domType;
    }

    public static final int getMainBoardType(Statement stmt)
        throws DOMProdTestException, SQLException
    {
        if (mainBdType == -1) {
            getProductTypes(stmt);
        }

        return mainBdType;
    }

    private static final int getProductTypeId(Statement stmt, String name)
        throws SQLException
    {
        final String quotedName = DOMProdTestUtil.quoteString(name);
        // Matching on name or keyname means the label can be found in either column.
        final String qStr =
            "select prodtype_id from ProductType" +
            " where name=" + quotedName + " or keyname=" + quotedName;

        return DOMProdTestUtil.getId(stmt, qStr);
    }

    private static final void getProductTypes(Statement stmt)
        throws DOMProdTestException, SQLException
    {
        // domType is stored before the main board check, so a failure there leaves the DOM id
        // cached while mainBdType stays -1.
        domType = getProductTypeId(stmt, "DOM");
        if (domType == -1) {
            throw new DOMProdTestException("Couldn't find DOM product type ID");
        }

        mainBdType = getProductTypeId(stmt, "Main Board");
        if (mainBdType == -1) {
            throw new DOMProdTestException("Couldn't find MainBoard product" +
                                           " type ID");
        }
    }

    /**
     * Returns true only once both ids have been loaded.
     */
    public static final boolean isInitialized()
    {
        return (domType != -1 && mainBdType != -1);
    }
}
