/*
 * Tests DOMProdTestUtil directly: SQL string quoting, the serial-number checks, and addId giving
 * up on a full ID range, with MockStatement scripting the SQL it issues.
 */
package icecube.daq.db.domprodtest.test;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;

import java.sql.SQLException;

import junit.framework.TestCase;

/**
 * DOMProdTestUtil rules that the scripted tests do not reach.
 */
public class DOMProdTestUtilTest
    extends TestCase
{
    public DOMProdTestUtilTest(String name)
    {
        super(name);
    }

    public void testQuoteString()
    {
        // The inner quote is doubled inside the added quotes, while null becomes the bare word
        // null with no quotes.
        assertEquals("'it''s'", DOMProdTestUtil.quoteString("it's"));
        assertEquals("null", DOMProdTestUtil.quoteString(null));
    }

    public void testSerials()
    {
        assertTrue(DOMProdTestUtil.isMainBoardSerial("0123456789AB"));
        assertFalse(DOMProdTestUtil.isMainBoardSerial("0123456789ag"));
        assertTrue(DOMProdTestUtil.isDOMSerial("XX401P0001"));
        // One digit shorter than the accepted DOM serial just above.
        assertFalse(DOMProdTestUtil.isDOMSerial("XX401P001"));
    }

    /**
     * The range is full, so nothing is inserted, and the table is still
     * unlocked.
     */
    public void testAddIdRangeFull()
        throws SQLException
    {
        MockStatement stmt = new MockStatement();
        stmt.addExpectedUpdate("lock tables Product write", 1);
        // The highest prod_id already in 10..20 is 20, the top of the range, so no id is left
        // free.
        stmt.addExpectedQuery("select max(prod_id) from Product" +
                              " where prod_id>=10 and prod_id<=20", "MaxId",
                              new Object[] { new Integer(20) });
        stmt.addExpectedUpdate("unlock tables", 1);

        try {
            DOMProdTestUtil.addId(stmt, "Product", "prod_id",
                                  new String[] { "tag_serial" },
                                  new Object[] { "x" }, 10, 20);
            fail("Expected a full ID range to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        // verify() needs the statement closed and every queued entry used, so it also proves the
        // unlock was issued after the failure.
        stmt.close();
        stmt.verify();
    }
}
