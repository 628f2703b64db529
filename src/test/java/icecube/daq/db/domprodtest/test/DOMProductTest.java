/*
 * Exercises DOMProduct's lookup constructor, its create factory and getAssemblyId against a
 * MockStatement that is preloaded with each SQL string DOMProduct is expected to run and the row
 * or update count to hand back. Each test builds the exact query text from the constants below,
 * queues it in the order the code should issue it, calls DOMProduct, then closes and verifies the
 * statement. Failures are provoked by a null result row or an update count of 0, and each must
 * surface as DOMProdTestException or SQLException. Laboratory and Technician objects come from
 * FakeUtil, which queues their own lookups on the same statement.
 */
package icecube.daq.db.domprodtest.test;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProduct;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.ProductType;
import icecube.daq.db.domprodtest.Technician;

import java.sql.SQLException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class DOMProductTest
    extends TestCase
{
    /**
     * Type IDs handed back by the queued ProductType lookups; they reappear inside the generated
     * Product and Assembly SQL, so the two must agree or the query text will not match.
     */
    private static final int            DOM_TYPE_ID = 1;
    private static final int            MAINBD_TYPE_ID = 2;
    private static final int            MAINBD_ID = 432;
    private static final int            DOM_ID = 444;
    /**
     * Assembly ID that create is expected to allocate; the mock reports ASSEM_ID - 1 as the
     * current maximum, so the next ID is 7.
     */
    private static final int            ASSEM_ID = 7;

    private static final String         MAINBD_TAG = "V01 23";
    private static final String         DOM_TAG = "XX401P0001";

    public DOMProductTest(String name)
    {
        super(name);
    }

    private void addProductTypeQueries(MockStatement stmt)
    {
        // The two type-ID lookups are queued only while ProductType reports it is not yet
        // initialized; once it is, no such queries are expected from DOMProduct.
        if (!ProductType.isInitialized()) {
            String domQuery = "select prodtype_id from ProductType" +
                " where name='DOM' or keyname='DOM'";
            stmt.addExpectedQuery(domQuery,
                                  "DOM prodType",
                                  new Object[] { new Integer(DOM_TYPE_ID) });
            String mbQuery = "select prodtype_id from ProductType" +
                " where name='Main Board' or keyname='Main Board'";
            Object[] mbRS = { new Integer(MAINBD_TYPE_ID) };
            stmt.addExpectedQuery(mbQuery, "MainBd prodType", mbRS);
        }
    }

    public static Test suite()
    {
        return new TestSuite(DOMProductTest.class);
    }

    public void testConstructorNull()
        throws DOMProdTestException, SQLException
    {
        try {
            // The String cast selects the serial-number constructor overload; with a null
            // statement and serial it must fail with DOMProdTestException.
            new DOMProduct(null, (String) null);
            fail("Shouldn't succeed with null serial number");
        } catch (DOMProdTestException dpte) {
            // expect this
        }
    }

    public void testConstructorBadMB()
        throws DOMProdTestException, SQLException
    {
        MockStatement stmt = new MockStatement();
        addProductTypeQueries(stmt);

        String mbHardSerial = "12345";
        String mbQry = "select prod_id,tag_serial from Product" +
            " where prodtype_id=" + MAINBD_TYPE_ID +
            " and hardware_serial='" + mbHardSerial +
            "'";
        // A null row stands for no Product matching type 2 and serial '12345', so the constructor
        // must reject the unknown main board.
        stmt.addExpectedQuery(mbQry, "MainBd", null);

        try {
            new DOMProduct(stmt, mbHardSerial);
            fail("Expected unknown serial number to fail");
        } catch (DOMProdTestException dpte) {
            // expect this
        }

        stmt.close();
        stmt.verify();
    }

    public void testConstructorBadDOM()
        throws DOMProdTestException, SQLException
    {
        MockStatement stmt = new MockStatement();
        addProductTypeQueries(stmt);

        String mbHardSerial = "12345";
        String mbQry = "select prod_id,tag_serial from Product" +
            " where prodtype_id=" + MAINBD_TYPE_ID +
            " and hardware_serial='" + mbHardSerial +
            "'";
        stmt.addExpectedQuery(mbQry, "MainBd",
                              new Object[] { new Integer(MAINBD_ID),
                                             MAINBD_TAG });

        // The DOM is found by joining through the assembly that holds the main board:
        // AssemblyProduct links board 432 to an assembly, whose own prod_id must be a DOM (type
        // 1). The trailing empty string adds nothing to the text.
        String dQry = "select p.prod_id,p.tag_serial from Assembly a" +
            ",AssemblyProduct ap,Product p" +
            " where ap.prod_id=" + MAINBD_ID +
            " and ap.assem_id=a.assem_id and p.prod_id=a.prod_id" +
            " and p.prodtype_id=" + DOM_TYPE_ID +
            "";
        // The main board is found, but a null row here means no DOM contains it, which must also
        // raise DOMProdTestException.
        stmt.addExpectedQuery(dQry, "DOM", null);

        try {
            new DOMProduct(stmt, mbHardSerial);
            fail("Expected unknown DOM to fail");
        } catch (DOMProdTestException dpte) {
            // expect this
        }

        stmt.close();
        stmt.verify();
    }

    public void testConstructorGood()
        throws DOMProdTestException, SQLException
    {
        MockStatement stmt = new MockStatement();
        addProductTypeQueries(stmt);

        String mbHardSerial = "12345";
        String mbQry = "select prod_id,tag_serial from Product" +
            " where prodtype_id=" + MAINBD_TYPE_ID +
            " and hardware_serial='" + mbHardSerial +
            "'";
        stmt.addExpectedQuery(mbQry, "MainBd",
                              new Object[] { new Integer(MAINBD_ID),
                                             MAINBD_TAG });

        String dQry = "select p.prod_id,p.tag_serial from Assembly a" +
            ",AssemblyProduct ap,Product p" +
            " where ap.prod_id=" + MAINBD_ID +
            " and ap.assem_id=a.assem_id and p.prod_id=a.prod_id" +
            " and p.prodtype_id=" + DOM_TYPE_ID +
            "";
        stmt.addExpectedQuery(dQry,
                              "DOM",
                              new Object[] { new Integer(DOM_ID),
                                             DOM_TAG });

        // getId must return 444, the first column of the row queued for the DOM query.
        assertEquals("Bad DOM ID", DOM_ID,
                     (new DOMProduct(stmt, mbHardSerial)).getId());

        stmt.close();
        stmt.verify();
    }

    public void testCreate()
        throws DOMProdTestException, SQLException
    {
        MockStatement stmt = new MockStatement();

        // The four argument checks below run with no create SQL queued, so each bad lab, tech,
        // main board ID or tag must be rejected as DOMProdTestException before create issues any
        // statement.
        try {
            DOMProduct.create(stmt, null, null, MAINBD_ID, DOM_TAG);
            fail("Expected null lab to fail");
        } catch (DOMProdTestException dpte) {
            // expect this
        }

        // fakeLab queues and consumes a Laboratory lookup giving ID 100 and an ID window of 210 to
        // 1234 (offset 210, range 1025).
        Laboratory lab = FakeUtil.fakeLab(stmt);

        try {
            DOMProduct.create(stmt, lab, null, MAINBD_ID, DOM_TAG);
            fail("Expected null tech to fail");
        } catch (DOMProdTestException dpte) {
            // expect this
        }

        Technician tech = FakeUtil.fakeTech(stmt, lab);

        try {
            DOMProduct.create(stmt, lab, tech, -1, DOM_TAG);
            fail("Expected illegal main board ID to fail");
        } catch (DOMProdTestException dpte) {
            // expect this
        }

        try {
            DOMProduct.create(stmt, lab, tech, MAINBD_ID, null);
            fail("Expected null serial number to fail");
        } catch (DOMProdTestException dpte) {
            // expect this
        }

        // Product ID allocation runs under a table write lock: the query becomes "select
        // max(prod_id) from Product where prod_id>=210 and prod_id<=1234".
        stmt.addExpectedUpdate("lock tables Product write", 1);

        String qStr1 = "select max(prod_id) from Product" +
            " where prod_id>=" + lab.getMinimumId() +
            " and prod_id<=" + lab.getMaximumId() +
            "";

        // Reporting 443 as the current maximum makes create choose 444, the DOM_ID used in the
        // insert text below.
        Object[] qryObjs = { new Integer(DOM_ID - 1) };

        stmt.addExpectedQuery(qStr1, "MaxId", qryObjs);

        String uStr1 = "insert into Product" +
            "(prod_id,prodtype_id,lab_id,tag_serial)values(" +
            DOM_ID + "," + DOM_TYPE_ID +
            "," + lab.getId() + ",'" + DOM_TAG + "')";

        // An update count of 0 for the Product insert must make create throw SQLException.
        stmt.addExpectedUpdate(uStr1, 0);
        // The unlock is still expected after the failed insert, so create must release the table
        // lock even when the insert fails.
        stmt.addExpectedUpdate("unlock tables", 1);

        try {
            DOMProduct.create(stmt, lab, tech, MAINBD_ID, DOM_TAG);
            fail("Expected bad Product update to fail");
        } catch (SQLException se) {
            // expect this
        }

        // Assembly IDs are allocated the same way within the lab window; a maximum of 6 yields
        // ASSEM_ID 7.
        String asmQry = "select max(assem_id) from Assembly" +
            " where assem_id>=" + lab.getMinimumId() +
            " and assem_id<=" + lab.getMaximumId() +
            "";

        Object[] asmObjs = { new Integer(ASSEM_ID - 1) };

        // The assembly row records DOM 444, technician 103 and the server-side now() time.
        String uStr2 = "insert into Assembly" +
            "(assem_id,prod_id,tech_id,datetime)values(" +
            ASSEM_ID + "," + DOM_ID + "," + tech.getId() + "," +
            "now()" +
            ")";

        // Each later attempt queues its full statement sequence again; here the Product steps
        // succeed and the Assembly insert returns 0, which must throw SQLException after the
        // Assembly unlock.
        stmt.addExpectedUpdate("lock tables Product write", 1);
        stmt.addExpectedQuery(qStr1, "MaxId", qryObjs);
        stmt.addExpectedUpdate(uStr1, 1);
        stmt.addExpectedUpdate("unlock tables", 1);
        stmt.addExpectedUpdate("lock tables Assembly write", 1);
        stmt.addExpectedQuery(asmQry, "AsmId", asmObjs);
        stmt.addExpectedUpdate(uStr2, 0);
        stmt.addExpectedUpdate("unlock tables", 1);

        try {
            DOMProduct.create(stmt, lab, tech, MAINBD_ID, DOM_TAG);
            fail("Expected bad Assembly update to fail");
        } catch (SQLException se) {
            // expect this
        }

        // Links assembly 7 to main board 432, tying the new DOM to its board.
        String uStr3 = "insert into AssemblyProduct" +
            "(assem_id,prod_id)values(" + ASSEM_ID +
            "," + MAINBD_ID + ")";

        stmt.addExpectedUpdate("lock tables Product write", 1);
        stmt.addExpectedQuery(qStr1, "MaxId", qryObjs);
        stmt.addExpectedUpdate(uStr1, 1);
        stmt.addExpectedUpdate("unlock tables", 1);
        stmt.addExpectedUpdate("lock tables Assembly write", 1);
        stmt.addExpectedQuery(asmQry, "AsmId", asmObjs);
        stmt.addExpectedUpdate(uStr2, 1);
        stmt.addExpectedUpdate("unlock tables", 1);
        // Unlike the other two inserts, the AssemblyProduct insert is queued without lock or
        // unlock statements; its 0 count must throw SQLException.
        stmt.addExpectedUpdate(uStr3, 0);

        try {
            DOMProduct.create(stmt, lab, tech, MAINBD_ID, DOM_TAG);
            fail("Expected bad AssemblyProduct update to fail");
        } catch (SQLException se) {
            // expect this
        }

        // Full successful sequence: both inserts and the link each report one row, so create
        // returns without throwing.
        stmt.addExpectedUpdate("lock tables Product write", 1);
        stmt.addExpectedQuery(qStr1, "MaxId", qryObjs);
        stmt.addExpectedUpdate(uStr1, 1);
        stmt.addExpectedUpdate("unlock tables", 1);

        stmt.addExpectedUpdate("lock tables Assembly write", 1);
        stmt.addExpectedQuery(asmQry, "AsmId", asmObjs);
        stmt.addExpectedUpdate(uStr2, 1);
        stmt.addExpectedUpdate("unlock tables", 1);

        stmt.addExpectedUpdate(uStr3, 1);

        DOMProduct.create(stmt, lab, tech, MAINBD_ID, DOM_TAG);

        // verify runs only after close, once every queued statement should have been issued.
        stmt.close();
        stmt.verify();
    }

    public void testGetAssemblyId()
        throws DOMProdTestException, SQLException
    {
        // Builds a DOM through the same successful create sequence as testCreate, then checks the
        // assembly lookup against it.
        MockStatement stmt = new MockStatement();

        Laboratory lab = FakeUtil.fakeLab(stmt);
        Technician tech = FakeUtil.fakeTech(stmt, lab);

        String qStr1 = "select max(prod_id) from Product" +
            " where prod_id>=" + lab.getMinimumId() +
            " and prod_id<=" + lab.getMaximumId() +
            "";

        Object[] qryObjs = { new Integer(DOM_ID - 1) };

        String uStr1 = "insert into Product" +
            "(prod_id,prodtype_id,lab_id,tag_serial)values(" +
            DOM_ID + "," + DOM_TYPE_ID +
            "," + lab.getId() + ",'" + DOM_TAG + "')";

        String asmQry = "select max(assem_id) from Assembly" +
            " where assem_id>=" + lab.getMinimumId() +
            " and assem_id<=" + lab.getMaximumId() +
            "";

        Object[] asmObjs = { new Integer(ASSEM_ID - 1) };

        String uStr2 = "insert into Assembly" +
            "(assem_id,prod_id,tech_id,datetime)values(" +
            ASSEM_ID + "," + DOM_ID + "," + tech.getId() + "," +
            "now()" +
            ")";

        String uStr3 = "insert into AssemblyProduct" +
            "(assem_id,prod_id)values(" + ASSEM_ID +
            "," + MAINBD_ID + ")";

        stmt.addExpectedUpdate("lock tables Product write", 1);
        stmt.addExpectedQuery(qStr1, "MaxId", qryObjs);
        stmt.addExpectedUpdate(uStr1, 1);
        stmt.addExpectedUpdate("unlock tables", 1);
        stmt.addExpectedUpdate("lock tables Assembly write", 1);
        stmt.addExpectedQuery(asmQry, "AsmId", asmObjs);
        stmt.addExpectedUpdate(uStr2, 1);
        stmt.addExpectedUpdate("unlock tables", 1);
        stmt.addExpectedUpdate(uStr3, 1);

        DOMProduct dom =
            DOMProduct.create(stmt, lab, tech, MAINBD_ID, DOM_TAG);

        // The assembly is looked up by the DOM's product ID 444, and the queued row returns 7.
        String xStr = "select assem_id from Assembly" +
            " where prod_id=" + DOM_ID +
            "";

        Object[] xObjs = { new Integer(ASSEM_ID) };
        stmt.addExpectedQuery(xStr, "GetAssem", xObjs);

        int id = dom.getAssemblyId(stmt);
        assertEquals("Bad assembly ID", ASSEM_ID, id);

        stmt.close();
        stmt.verify();
    }

    /**
     * Runs the whole suite with JUnit's text runner when started from the command line.
     */
    public static final void main(String[] args)
    {
        TestRunner.run(suite());
    }
}
