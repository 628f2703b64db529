/*
 * Unit tests for MainBoardProduct that script the expected SQL on a MockStatement. The tests cover
 * lookup by hardware serial number and create(), which allocates a new prod_id inside a lab's id
 * range. The product type IDs for DOM and Main Board come from ProductType, which is only queried
 * while it is not yet initialized. For that reason the tests add those queries through a helper
 * rather than always scripting them.
 */
package icecube.daq.db.domprodtest.test;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.MainBoardProduct;
import icecube.daq.db.domprodtest.ProductType;

import java.sql.SQLException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * General MainBoardProduct test.
 */
public class MainBoardProductTest
    extends TestCase
{
    /** Product type ID for DOMs. */
    private static final int DOM_TYPE_ID = 1;

    /** Product type ID for MainBoards. */
    private static final int MAINBD_TYPE_ID = 2;

    /** Good MainBoard ID. */
    private static final int MAINBD_ID = 432;

    /** DOM ID which owns this MainBoard. */
    private static final int DOM_ID = 444;

    /** Assembly ID of this MainBoard. */
    private static final int ASSEM_ID = 7;

    /** Tag of this MainBoard. */
    private static final String MAINBD_TAG = "V01 23";

    public MainBoardProductTest(String name)
    {
        super(name);
    }

    /**
     * ProductType keeps its loaded IDs after the first load, so the two type lookups are only
     * expected while it is uninitialized. This keeps the script matching what runs whether or not
     * an earlier test already loaded them.
     */
    private void addProductTypeQueries(MockStatement stmt)
    {
        if (!ProductType.isInitialized()) {
            String domQuery =
                "select prodtype_id from ProductType" +
                " where name='DOM' or keyname='DOM'";
            stmt.addExpectedQuery(domQuery, "DOM prodType",
                                  new Object[] {
                                      new Integer(DOM_TYPE_ID),
                                  });

            String mbQuery = "select prodtype_id from ProductType" +
                " where name='Main Board' or keyname='Main Board'";
            Object[] mbRS = {
                new Integer(MAINBD_TYPE_ID),
            };
            stmt.addExpectedQuery(mbQuery, "MainBd prodType", mbRS);
        }
    }

    public static Test suite()
    {
        return new TestSuite(MainBoardProductTest.class);
    }

    public void testConstructorNull()
        throws DOMProdTestException, SQLException
    {
        try {
            // No statement is needed here, because a null serial number is expected to be rejected
            // first.
            new MainBoardProduct(null, null);
            fail("Shouldn't succeed with null serial number");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }
    }

    public void testConstructorBad()
        throws DOMProdTestException, SQLException
    {
        MockStatement stmt = new MockStatement();

        addProductTypeQueries(stmt);

        String serNum = "12345";
        // A main board is looked up by its serial, restricted to the Main Board product type ID; a
        // null row means no such board, which the constructor must report as DOMProdTestException.
        String mbQry =
            "select prod_id,tag_serial from Product" +
            " where prodtype_id=" + MAINBD_TYPE_ID +
            " and hardware_serial='" + serNum + "'";
        stmt.addExpectedQuery(mbQry, "MainBd", null);

        try {
            new MainBoardProduct(stmt, serNum);
            fail("Expected unknown serial number to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testConstructorGood()
        throws DOMProdTestException, SQLException
    {
        MockStatement stmt = new MockStatement();

        addProductTypeQueries(stmt);

        String serNum = "12345";
        String mbQry =
            "select prod_id,tag_serial from Product" +
            " where prodtype_id=" + MAINBD_TYPE_ID +
            " and hardware_serial='" + serNum + "'";
        // The row holds prod_id and tag_serial in that order, and getId() must return the prod_id,
        // 432.
        stmt.addExpectedQuery(mbQry, "MainBd",
                              new Object[] {
                                  new Integer(MAINBD_ID),
                                  MAINBD_TAG,
                              });

        assertEquals("Bad MainBoard ID",
                     MAINBD_ID,
                     new MainBoardProduct(stmt, serNum).getId());

        stmt.close();
        stmt.verify();
    }

    public void testBadCreate()
        throws DOMProdTestException, SQLException
    {
        // The serials are 3, 8 and 13 characters long, while the accepted serial in testCreate has
        // 12 characters.
        String[] badSer = {
            "123",
            "abcdefgh",
            "0123456789abc",
        };

        MockStatement stmt = new MockStatement();

        try {
            MainBoardProduct.create(stmt, null, null);
            fail("Expected null lab to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        // The lab comes from the fake helper, so the checks below test only the serial number
        // argument.
        Laboratory lab = FakeUtil.fakeLab(stmt);

        try {
            MainBoardProduct.create(stmt, lab, null);
            fail("Expected null serial number to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        for (int i = 0; i < badSer.length; i++) {
            try {
                MainBoardProduct.create(stmt, lab, badSer[i]);
                fail("Expected bad serial number " + badSer[i] + " to fail");
            } catch (DOMProdTestException dpte) {
                // expect failure
            }
        }

        stmt.close();
        stmt.verify();
    }

    public void testCreate()
        throws DOMProdTestException, SQLException
    {
        String serNum = "1234567890ab";

        MockStatement stmt = new MockStatement();

        Laboratory lab = FakeUtil.fakeLab(stmt);
        addProductTypeQueries(stmt);

        // create() is expected to lock Product and take the highest prod_id inside the lab's id
        // range. Here that value is 431, so the insert uses 431 + 1 = 432.
        stmt.addExpectedUpdate("lock tables Product write", 1);

        String qStr1 = "select max(prod_id) from Product where " +
            "prod_id>=" + lab.getMinimumId() +
            " and prod_id<=" + lab.getMaximumId();
        Object[] qryObjs = {
            new Integer(MAINBD_ID - 1),
        };
        stmt.addExpectedQuery(qStr1, "MaxId", qryObjs);

        String uStr = "insert into Product(" +
            "prod_id,prodtype_id,lab_id,hardware_serial)" +
            "values(" + MAINBD_ID + "," + MAINBD_TYPE_ID +
            "," + lab.getId() + "," + "'" + serNum + "')";
        // The first insert reports 0 rows, so create() must throw SQLException.
        stmt.addExpectedUpdate(uStr, 0);

        // Unlocking is still expected after the failed insert, so create() must release the table
        // lock on the error path too.
        stmt.addExpectedUpdate("unlock tables", 1);

        try {
            MainBoardProduct.create(stmt, lab, serNum);
            fail("Expected bad update to fail");
        } catch (SQLException se) {
            // expect failure
        }

        // The whole lock, read, insert and unlock sequence is scripted again for a second attempt,
        // which succeeds because the insert now reports one row.
        stmt.addExpectedUpdate("lock tables Product write", 1);
        stmt.addExpectedQuery(qStr1, "MaxId", qryObjs);
        stmt.addExpectedUpdate(uStr, 1);
        stmt.addExpectedUpdate("unlock tables", 1);

        MainBoardProduct.create(stmt, lab, serNum);

        stmt.close();
        stmt.verify();
    }

    public static final void main(String[] args)
    {
        TestRunner.run(suite());
    }
}
