/*
 * Exercises ProductUtil's main board and DOM lookups and insertions against scripted SQL rather
 * than a live database. Each test runs MockRun.prepare, builds a MockRun and a ProductUtil on it,
 * then queues one MockStatement loaded, in order, with every query and update the method is
 * expected to issue and the rows each should return. setUp clears MockRun's shared statement
 * queues, and tearDown checks every statement that was handed out. The shared MB_QUERY and
 * DOM_QUERY strings let each test choose a found or not-found branch by supplying a result row or
 * null.
 */
package icecube.daq.db.stftest.test;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.Technician;
import icecube.daq.db.domprodtest.test.MockStatement;
import icecube.daq.db.stftest.ProductUtil;

import java.io.IOException;
import java.sql.SQLException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * ProductUtil tests
 *
 */
public class ProductUtilTest
    extends TestCase
{
    /**
     * The hardware serial is what every ProductUtil call receives; the two tag serials are what
     * the scripted lookups return.
     */
    private static final String MB_HARD_SERIAL = "123456654321";
    private static final String MB_TAG_SERIAL = "54321";
    private static final String DOM_TAG_SERIAL = "XX401P0001";

    /**
     * MB_PROD_ID links the main board row to the DOM assembly query; NEW_PROD_ID is both the DOM
     * found by that query and the id expected for new inserts.
     */
    private static final int MB_PROD_ID = 666;
    private static final int NEW_PROD_ID = 678;

    /**
     * Must match the SQL that ProductUtil builds character for character, including
     * MockRun.MAINBD_TYPE_ID 5 and the quoted hardware serial.
     */
    private static final String MB_QUERY =
        "select prod_id,tag_serial from Product where" +
        " prodtype_id=" + MockRun.MAINBD_TYPE_ID + " and" +
        " hardware_serial='" + MB_HARD_SERIAL + "'";
    /**
     * One row in column order prod_id, tag_serial, giving id 666 and tag 54321.
     */
    private static final Object[] MAINBD_RESULT =
        {new Integer(MB_PROD_ID), MB_TAG_SERIAL};
    /**
     * Finds the DOM through the assembly that contains main board 666, restricted to product type
     * MockRun.DOM_TYPE_ID 2.
     */
    private static final String DOM_QUERY =
        "select p.prod_id,p.tag_serial from " +
        "Assembly a,AssemblyProduct ap,Product p" +
        " where ap.prod_id=" + MB_PROD_ID +
        " and ap.assem_id=a.assem_id and p.prod_id=a.prod_id" +
        " and p.prodtype_id=" + MockRun.DOM_TYPE_ID;
    private static final Object[] DOM_RESULT =
        {new Integer(NEW_PROD_ID), DOM_TAG_SERIAL};

    /**
     * Create an instance of this test case.
     *
     * @param name test case name
     */
    public ProductUtilTest(String name)
    {
        super(name);
    }

    /**
     * Clears the static statement queues so statements left over from an earlier test cannot be
     * handed out here.
     */
    protected void setUp()
    {
        MockRun.initStatic();
    }

    /**
     * Set up a set of tests to run.
     *
     * @return test set
     */
    public static Test suite()
    {
        return new TestSuite(ProductUtilTest.class);
    }

    /**
     * Closes and verifies every statement handed out during the test, so the scripted expectations
     * are checked after each test method.
     */
    protected void tearDown()
    {
        MockRun.verifyStatic();
    }

    /**
     * Test verifyMainboardId() fail
     */
    public void testVerifyMBFalse()
        throws DOMProdTestException, IOException, SQLException
    {
        // Must come before new MockRun() so that the laboratory and technician lookups sit first
        // in the statement queue.
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        // Second statement in the queue, handed out after prepare's; it holds the expectations for
        // the method under test, in the order the queries will be made.
        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        // Queued ahead of the main board query to match the order in which the lookups are
        // expected.
        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        assertFalse("Didn't expect verifyMainboardId to succeed",
                    util.verifyMainboardId(MB_HARD_SERIAL));
    }

    /**
     * Test verifyMainboardId() success
     */
    public void testVerifyMBTrue()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        assertTrue("Didn't expect verifyMainboardId to fail",
                   util.verifyMainboardId(MB_HARD_SERIAL));
    }

    /**
     * Test verifyDOMId() - No mainboard
     */
    public void testVerifyDOMNoMB()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        assertFalse("Didn't expect verifyDOMId to succeed",
                    util.verifyDOMId(MB_HARD_SERIAL));
    }

    /**
     * Test verifyDOMId() - No DOM
     */
    public void testVerifyDOMNoDOM()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        // prepare to look up Assembly/AssemblyProduct info
        //
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", null);

        assertFalse("Didn't expect verifyDOMId to succeed",
                    util.verifyDOMId(MB_HARD_SERIAL));
    }

    /**
     * Test verifyDOMId() success
     */
    public void testVerifyDOMTrue()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        // prepare to look up Assembly/AssemblyProduct info
        //
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", DOM_RESULT);

        assertTrue("Didn't expect verifyDOMId to fail",
                   util.verifyDOMId(MB_HARD_SERIAL));
    }

    /**
     * Test getMainboardTagSerial() fail
     */
    public void testGetMBTagBad()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        // When no main board is found, the method is expected to return the hardware serial it was
        // given, 123456654321.
        assertEquals("Didn't expect getMainboardTagSerial to succeed",
                     MB_HARD_SERIAL,
                     util.getMainboardTagSerial(MB_HARD_SERIAL));
    }

    /**
     * Test getMainboardTagSerial()
     */
    public void testGetMBTagGood()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        // The expected tag comes from the second column of MAINBD_RESULT, 54321.
        assertEquals("Didn't expect getMainboardTagSerial to fail",
                     MB_TAG_SERIAL,
                     util.getMainboardTagSerial(MB_HARD_SERIAL));
    }

    /**
     * Test getDOMTagSerial() - No DOM
     */
    public void testGetDOMTagNoDOM()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        // prepare to look up Assembly/AssemblyProduct info
        //
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", null);

        // Both not-found paths (no DOM here, no main board in testGetDOMTagNoMB) expect the input
        // hardware serial back.
        assertEquals("Didn't expect getDOMTagSerial to succeed",
                     MB_HARD_SERIAL, util.getDOMTagSerial(MB_HARD_SERIAL));
    }

    /**
     * Test getDOMTagSerial() - No mainboard
     */
    public void testGetDOMTagNoMB()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        assertEquals("Didn't expect getDOMTagSerial to succeed",
                     MB_HARD_SERIAL, util.getDOMTagSerial(MB_HARD_SERIAL));
    }

    /**
     * Test getDOMTagSerial()
     */
    public void testGetDOMTagGood()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        // prepare to look up Assembly/AssemblyProduct info
        //
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", DOM_RESULT);

        // The expected tag is the second column of DOM_RESULT, XX401P0001.
        assertEquals("Didn't expect getDOMTagSerial to fail",
                     DOM_TAG_SERIAL, util.getDOMTagSerial(MB_HARD_SERIAL));
    }

    /**
     * Test addMainboard() - mainboard already exists
     */
    public void testAddMainbdExisting()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        // The main board already exists, so addMainboard must throw; only the lookup is queued,
        // with no lock or insert.
        try {
            util.addMainboard(MB_HARD_SERIAL, MB_TAG_SERIAL);
            fail("Expected existing mainboard to fail");
        } catch (DOMProdTestException dpte) {
            // The message is compared exactly, so any change to its wording in ProductUtil breaks
            // this test.
            final String errMsg = "Mainboard " + MB_HARD_SERIAL +
                " already exists in database";
            assertTrue("Unrecognized exception: " + dpte.getMessage(),
                       dpte.getMessage().equals(errMsg));
        }
    }

    /**
     * Test addMainboard()
     */
    public void testAddMainbdXXX()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // prepare to look up main board info, which doesn't yet exist
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        // look up max mainbd prod id
        //

        // lock Product table
        final String lockProdQuery = "lock tables Product write";
        // Insertion is scripted as lock, read the highest id in the lab's range, insert, unlock;
        // each update reports one affected row.
        stmt.addExpectedUpdate(lockProdQuery, 1);

        // query all mainBd Product entries
        final Laboratory lab = run.getLaboratory();
        final String maxProdIdQry =
            "select max(prod_id) from Product" +
            " where prod_id>=" + lab.getMinimumId() +
            " and prod_id<=" + lab.getMaximumId();
        // The scripted maximum is 677, so the new product is expected to get 677 + 1 = 678.
        final int maxProdId = NEW_PROD_ID - 1;
        stmt.addExpectedQuery(maxProdIdQry, "Max Prod ID Query",
                              new Object[] {new Integer(maxProdId)});

        // create new Product entry
        final String insertProd = "insert into Product" +
            "(prod_id,prodtype_id,lab_id,hardware_serial," +
            "tag_serial)values(" + NEW_PROD_ID + "," +
            MockRun.MAINBD_TYPE_ID + "," +
            MockRun.LAB_ID + "," +
            DOMProdTestUtil.quoteString(MB_HARD_SERIAL) + "," +
            DOMProdTestUtil.quoteString(MB_TAG_SERIAL) + ")";
        stmt.addExpectedUpdate(insertProd, 1);

        final String unlockProdQuery = "unlock tables";
        stmt.addExpectedUpdate(unlockProdQuery, 1);

        try {
            util.addMainboard(MB_HARD_SERIAL, MB_TAG_SERIAL);
        } catch (DOMProdTestException dpte) {
            final String errMsg = "Mainboard " + MB_HARD_SERIAL +
                " already exists in database";
            assertTrue("Unrecognized exception: " + dpte.getMessage(),
                       dpte.getMessage().equals(errMsg));
        }
    }

    /**
     * Test addDOM() - attempt to add without mainboard
     */
    public void testAddDOMNoMainBd()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        // With no main board row, addDOM must refuse; DOM_QUERY is not queued.
        try {
            util.addDOM(MB_HARD_SERIAL, DOM_TAG_SERIAL);
            fail("Shouldn't succeed if mainbd entry does not exist");
        } catch (DOMProdTestException dpte) {
            final String errMsg = "Couldn't find main board entry for" +
                " serial #" + MB_HARD_SERIAL;
            assertTrue("Unrecognized exception: " + dpte.getMessage(),
                       dpte.getMessage().equals(errMsg));
        }
    }

    /**
     * Test addDOM() - attempt to add when DOM exists
     */
    public void testAddDOMExisting()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        // look up DOM info
        //
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", DOM_RESULT);

        // The DOM query returns a row, so the DOM counts as a duplicate and the message names the
        // requested tag.
        try {
            util.addDOM(MB_HARD_SERIAL, DOM_TAG_SERIAL);
            fail("Shouldn't succeed if DOM already exists");
        } catch (DOMProdTestException dpte) {
            final String errMsg = "DOM " + DOM_TAG_SERIAL +
                " already exists in database";
            assertTrue("Unrecognized exception: " + dpte.getMessage(),
                       dpte.getMessage().equals(errMsg));
        }
    }

    /**
     * Test addDOM() - attempt to add with bad serial number
     */
    public void testAddDOMBadTag()
        throws DOMProdTestException, IOException, SQLException
    {
        // The main board exists and no DOM is found, so the expected error can only come from this
        // tag being rejected.
        final String domBadTag = "99999";

        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        // look up DOM info
        //
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", null);

        // No lock or insert is queued, so the rejection is expected before any write.
        try {
            util.addDOM(MB_HARD_SERIAL, domBadTag);
            fail("Shouldn't succeed if bad tag is specified");
        } catch (DOMProdTestException dpte) {
            final String errMsg =
                 "Bad DOM serial number " + domBadTag;
            assertTrue("Unrecognized exception: " + dpte.getMessage(),
                       dpte.getMessage().equals(errMsg));
        }
    }

    /**
     * Test addDOM() - attempt to add good DOM
     */
    public void testAddDOMSuccess()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // look up main board info
        //
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        // look up DOM info
        //
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", null);

        // look up max dom prod id
        //

        // lock Product table
        final String lockProdQuery = "lock tables Product write";
        // A new DOM takes two locked id allocations: first the Product row, then the Assembly row.
        stmt.addExpectedUpdate(lockProdQuery, 1);

        // query all DOM Product entries
        final Laboratory lab = run.getLaboratory();
        final String maxProdIdQry =
            "select max(prod_id) from Product" +
            " where prod_id>=" + lab.getMinimumId() +
            " and prod_id<=" + lab.getMaximumId();
        final int maxProdId = NEW_PROD_ID - 1;
        stmt.addExpectedQuery(maxProdIdQry, "Max Prod ID Query",
                              new Object[] {new Integer(maxProdId)});

        // create new Product entry
        final String insertProd = "insert into Product" +
            "(prod_id,prodtype_id,lab_id," +
            "tag_serial)values(" + NEW_PROD_ID + "," +
            MockRun.DOM_TYPE_ID + "," +
            MockRun.LAB_ID + "," +
            DOMProdTestUtil.quoteString(DOM_TAG_SERIAL) + ")";
        stmt.addExpectedUpdate(insertProd, 1);

        final String unlockProdQuery = "unlock tables";
        stmt.addExpectedUpdate(unlockProdQuery, 1);

        // look up max assembly id
        //

        // lock Assembly table
        final String lockAsmQuery = "lock tables Assembly write";
        stmt.addExpectedUpdate(lockAsmQuery, 1);

        // query all Assembly entries
        final String maxAsmIdQry =
            "select max(assem_id) from Assembly" +
            " where assem_id>=" + lab.getMinimumId() +
            " and assem_id<=" + lab.getMaximumId();
        // A scripted maximum of 653 means the new assembly is expected to get 653 + 1 = 654.
        final int newAsmId = 654;
        final int maxAsmId = newAsmId - 1;
        stmt.addExpectedQuery(maxAsmIdQry, "Max Asm ID Query",
                              new Object[] {new Integer(maxAsmId)});

        // create new Assembly entry
        final Technician tech = run.getTechnician();
        // The assembly ties new DOM product 678 to technician 7 from prepare, stamped with the
        // database's now().
        final String insertAsm = "insert into Assembly" +
            "(assem_id,prod_id,tech_id," +
            "datetime)values(" + newAsmId + "," +
            NEW_PROD_ID + "," +
            tech.getId() + "," +
            "now())";
        stmt.addExpectedUpdate(insertAsm, 1);

        final String unlockAsmQuery = "unlock tables";
        stmt.addExpectedUpdate(unlockAsmQuery, 1);

        // create new AssemblyProduct entry
        final String insertAP = "insert into AssemblyProduct" +
            "(assem_id,prod_id)values(" +
            newAsmId + "," + MB_PROD_ID + ")";
        // Issued after the Assembly unlock, with no lock of its own; it links assembly 654 to main
        // board 666.
        stmt.addExpectedUpdate(insertAP, 1);

        // Passes if no exception is thrown; tearDown then verifies the scripted sequence.
        util.addDOM(MB_HARD_SERIAL, DOM_TAG_SERIAL);
    }

    /**
     * Command-line test harness.
     *
     * @param args command-line arguments
     */
    public static final void main(String[] args)
    {
        TestRunner.run(suite());
    }
}
