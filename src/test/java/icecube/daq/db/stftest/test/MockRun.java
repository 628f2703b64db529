/*
 * Stands in for an STFRun in tests by handing out pre-scripted MockStatement objects instead of
 * real database statements. Statements queued with addActualStatement are handed out first-in,
 * first-out by both getStatement overloads and then moved to a used list. verifyStatic closes and
 * verifies each used statement and reports any that were never handed out. The lists are static,
 * so initStatic must clear them before each test, and prepare must queue the laboratory and
 * technician lookups before the run is constructed.
 */
package icecube.daq.db.stftest.test;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.ProductType;
import icecube.daq.db.domprodtest.Technician;
import icecube.daq.db.domprodtest.test.MockConnection;
import icecube.daq.db.domprodtest.test.MockDOMProdTestDB;
import icecube.daq.db.domprodtest.test.MockStatement;
import icecube.daq.db.stftest.STFRun;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

class MockRun
    extends STFRun
{
    /**
     * Fixed ids returned by the scripted lookups; tests build their expected SQL from these same
     * constants so the strings match exactly.
     */
    public static final int LAB_ID = 3;
    public static final int TECH_ID = 7;
    public static final int DOM_TYPE_ID = 2;
    public static final int MAINBD_TYPE_ID = 5;

    /**
     * Statements waiting to be handed out, in the order they were added; static so that prepare,
     * the tests and verifyStatic share them across instances.
     */
    private static ArrayList stmtList = new ArrayList();
    private static ArrayList usedStmt = new ArrayList();

    MockRun()
         throws DOMProdTestException, IOException, SQLException
    {
        super(MockDOMProdTestDB.fakeProperties());
    }

    public static void addActualStatement(MockStatement stmt)
    {
        stmtList.add(stmt);
    }

    static void addProductTypeQueries(MockStatement stmt)
    {
        // Product type ids are queued only while ProductType reports itself uninitialized; once it
        // is initialized these expectations are left out.
        if (!ProductType.isInitialized()) {
            final String domQuery =
                "select prodtype_id from ProductType where name='DOM'" +
                " or keyname='DOM'";
            stmt.addExpectedQuery(domQuery, "DOM prodType",
                                  new Object[] {new Integer(DOM_TYPE_ID)});

            final String mbQuery =
                "select prodtype_id from ProductType where name='Main Board'" +
                " or keyname='Main Board'";
            stmt.addExpectedQuery(mbQuery, "MainBd prodType",
                                  new Object[] {new Integer(MAINBD_TYPE_ID)});
        }
    }

    public Connection getConnection()
    {
        return new MockConnection();
    }

    public Statement getStatement(Connection conn)
        throws SQLException
    {
        // An empty queue means the test scripted fewer statements than were asked for, which
        // surfaces as an SQLException.
        if (stmtList.size() == 0) {
            throw new SQLException("No available SQL statement");
        }

        // Removing index 0 keeps first-in, first-out order, and usedStmt remembers the statement
        // so verifyStatic can check it later.
        MockStatement stmt = (MockStatement) stmtList.remove(0);
        usedStmt.add(stmt);
        return stmt;
    }

    public Statement getStatement()
        throws SQLException
    {
        if (stmtList.size() == 0) {
            throw new SQLException("No available SQL statement");
        }

        MockStatement stmt = (MockStatement) stmtList.remove(0);
        usedStmt.add(stmt);
        return stmt;
    }

    static void initStatic()
    {
        stmtList.clear();
        usedStmt.clear();
    }

    static final void prepare()
        throws DOMProdTestException, IOException, SQLException
    {
        // catch-all statement for expected SQL queries/updates
        //
        MockStatement stmt = new MockStatement();
        // Queued before any statement a test adds, so it is the first one getStatement hands out.
        addActualStatement(stmt);

        // expected queries and results.  The order is critical.
        //

        // look up Laboratory
        //
        final String labQuery =
            "select lab_id,abbreviation,offset,range from Laboratory" +
            " where name=" + DOMProdTestUtil.quoteString(Laboratory.getHostName());
        // Result row in column order lab_id, abbreviation, offset, range; LAB_ID 3 is also
        // embedded in the technician query below.
        stmt.addExpectedQuery(labQuery, "Lab ID",
                              new Object[] {new Integer(LAB_ID), "X",
                                            new Integer(1), new Integer(1000)});

        // look up Technician
        //
        final String techQuery =
            "select tech_id from Technician where name='" +
            Technician.getUserName() + "' and lab_id=" +
            LAB_ID;
        stmt.addExpectedQuery(techQuery, "Tech ID",
                              new Object[] {new Integer(TECH_ID)});
    }

    static void verifyStatic()
    {
        // Leftover statements are only reported on stderr; they do not fail the test.
        if (stmtList.size() != 0) {
            System.err.println(stmtList.size() + " statements were not used");
        }

        Iterator iter = usedStmt.iterator();
        while (iter.hasNext()) {
            MockStatement stmt = (MockStatement) iter.next();

            if (!stmt.isClosed()) {
                try {
                    stmt.close();
                } catch (SQLException se) {
                    // if close() throws an exception we'll already have
                    //  reported it
                }
            }
            stmt.verify();
        }
    }
}
