/*
 * Unit tests for Laboratory that script the exact SQL each call should issue on a MockStatement,
 * then run the Laboratory constructors, addMachine() or create() against it. Each test calls
 * close() and verify() on the mock when it is done. The constructor tests trace how a lab is
 * resolved. A name is first looked up in the Laboratory table. If that fails, it is looked up in
 * LabMachine, first as the full host name and then with one leading domain part removed at a time.
 * A matched lab_id is then read back from Laboratory. The create() tests cover argument checks,
 * overlap checks against existing labs and the locked insert sequence.
 */
package icecube.daq.db.domprodtest.test;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;

import java.sql.SQLException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * General laboratory test.
 */
public class LaboratoryTest
    extends TestCase
{
    public LaboratoryTest(String name)
    {
        super(name);
    }

    public static Test suite()
    {
        return new TestSuite(LaboratoryTest.class);
    }

    public void testBaseConstructorNull()
        throws SQLException
    {
        MockStatement stmt = new MockStatement();

        // No queries are scripted here, so a null host is expected to be refused with
        // DOMProdTestException rather than reaching the database.
        try {
            new Laboratory(stmt, null);
            fail("Didn't expect missing host to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testBaseConstructorNotFound()
        throws SQLException
    {
        final String bogusHost = "bogus.name.bad";

        MockStatement stmt = new MockStatement();

        // The first lookup treats the argument as a lab name in the Laboratory table; a null row
        // stands for a query that finds nothing, so resolution falls through to the machine table.
        String qry0 =
            "select lab_id,abbreviation,offset,range from Laboratory" +
            " where name='" + bogusHost + "'";
        stmt.addExpectedQuery(qry0, "Bad lab name", null);

        String qry1 =
            "select lab_id from LabMachine where machine='" + bogusHost + "'";
        stmt.addExpectedQuery(qry1, "Bad full name", null);

        // The host is shortened one leading label at a time: "bogus.name.bad" becomes "name.bad"
        // and then "bad". When even the top-level part misses, there is nothing left to try and
        // the constructor must throw.
        String qry2 =
            "select lab_id from LabMachine where machine='name.bad'";
        stmt.addExpectedQuery(qry2, "Bad domain name", null);

        String qry3 =
            "select lab_id from LabMachine where machine='bad'";
        stmt.addExpectedQuery(qry3, "Bad top domain name", null);

        try {
            new Laboratory(stmt, bogusHost);
            fail("Didn't expect missing host to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testBaseConstructorLastFound()
        throws DOMProdTestException, SQLException
    {
        final String goodHost = "good.name.com";
        final int expectedId = 123;
        final String realName = "GOOD";

        MockStatement stmt = new MockStatement();

        String qry0 =
            "select lab_id,abbreviation,offset,range from Laboratory" +
            " where name='" + goodHost + "'";
        stmt.addExpectedQuery(qry0, "Not using lab name", null);

        String qry1 =
            "select lab_id from LabMachine where machine='" + goodHost + "'";
        stmt.addExpectedQuery(qry1, "Full name", null);

        String qry2 =
            "select lab_id from LabMachine where machine='name.com'";
        stmt.addExpectedQuery(qry2, "Domain name", null);

        String qry3 =
            "select lab_id from LabMachine where machine='com'";
        // Only the last, top-level candidate "com" matches, so all three earlier misses must be
        // scripted before it, and the lookup has to keep going after each miss.
        stmt.addExpectedQuery(qry3, "Top domain name",
                              new Object[] {
                                  new Integer(expectedId),
                              });

        // Once LabMachine yields a lab_id, the lab's name, abbreviation, offset and range are
        // loaded by that id; the returned row is in that column order.
        String qry4 =
            "select name,abbreviation,offset,range from Laboratory" +
            " where lab_id=" + expectedId;
        stmt.addExpectedQuery(qry4, "Last results",
                              new Object[] {
                                  realName,
                                  "X",
                                  new Integer(1),
                                  new Integer(10),
                              });

        Laboratory lab = new Laboratory(stmt, goodHost);

        assertEquals("Bad lab ID", expectedId, lab.getId());

        stmt.close();
        stmt.verify();
    }

    public void testBaseConstructorFirstFound()
        throws DOMProdTestException, SQLException
    {
        final String goodHost = "good.name.com";
        final int expectedId = 123;
        final String realName = "GOOD";

        MockStatement stmt = new MockStatement();

        String qry0 =
            "select lab_id,abbreviation,offset,range from Laboratory" +
            " where name='" + goodHost + "'";
        stmt.addExpectedQuery(qry0, "Unused lab name", null);

        String qry1 =
            "select lab_id from LabMachine where machine='" + goodHost + "'";
        // Here the full host name matches at once, so no shortened names are queried and the next
        // expected query is the lookup by lab_id.
        stmt.addExpectedQuery(qry1, "Good name",
                              new Object[] {
                                  new Integer(expectedId),
                              });

        String qry2 =
            "select name,abbreviation,offset,range from Laboratory" +
            " where lab_id=" + expectedId;
        stmt.addExpectedQuery(qry2, "First results",
                              new Object[] {
                                  realName,
                                  "X",
                                  new Integer(1),
                                  new Integer(10),
                              });

        Laboratory lab = new Laboratory(stmt, goodHost);

        assertEquals("Bad lab ID", expectedId, lab.getId());

        stmt.close();
        stmt.verify();
    }

    public void testBaseConstructorLabName()
        throws DOMProdTestException, SQLException
    {
        final String labName = "PSL";
        final int expectedId = 123;

        MockStatement stmt = new MockStatement();

        String qry0 =
            "select lab_id,abbreviation,offset,range from Laboratory" +
            " where name='" + labName + "'";
        // When the name matches a Laboratory row directly, that single row already carries lab_id,
        // abbreviation, offset and range, so no LabMachine or follow-up queries are scripted.
        stmt.addExpectedQuery(qry0, "Base results",
                              new Object[] {
                                  new Integer(expectedId),
                                  "X",
                                  new Integer(1),
                                  new Integer(10),
                              });

        Laboratory lab = new Laboratory(stmt, labName);

        assertEquals("Bad lab ID", expectedId, lab.getId());

        stmt.close();
        stmt.verify();
    }

    public void testEasyConstructor()
        throws DOMProdTestException, SQLException
    {
        // The no-host constructor is expected to use Laboratory.getHostName(), so the scripted
        // queries are built from that same value to match whatever machine runs the test.
        final String goodHost = Laboratory.getHostName();
        final int expectedId = 123;
        final String realName = "TST";

        MockStatement stmt = new MockStatement();

        String qry0 = "select lab_id,abbreviation,offset,range from" +
            " Laboratory where name='" + goodHost + "'";
        stmt.addExpectedQuery(qry0, "Uneasy lab name", null);

        String qry1 =
            "select lab_id from LabMachine where machine='" + goodHost + "'";
        stmt.addExpectedQuery(qry1, "Default name",
                              new Object[] {
                                  new Integer(expectedId),
                              });

        String qry2 =
            "select name,abbreviation,offset,range from Laboratory" +
            " where lab_id=" + expectedId;
        stmt.addExpectedQuery(qry2, "Easy results",
                              new Object[] {
                                  realName,
                                  "X",
                                  new Integer(1),
                                  new Integer(10),
                              });

        Laboratory lab = new Laboratory(stmt);

        assertEquals("Bad lab ID", expectedId, lab.getId());

        stmt.close();
        stmt.verify();
    }

    public void testAddMachineBadID()
        throws DOMProdTestException, SQLException
    {
        MockStatement stmt = new MockStatement();

        // A negative lab ID is expected to be refused before any insert is attempted, since no
        // update is scripted.
        try {
            Laboratory.addMachine(stmt, -1, "foo");
            fail("Didn't expect addMachine() to succeed with bad lab ID");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testAddMachineBadName()
        throws DOMProdTestException, SQLException
    {
        MockStatement stmt = new MockStatement();

        try {
            Laboratory.addMachine(stmt, 1, null);
            fail("Didn't expect addMachine() to succeed with bad name");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testAddMachineFail()
        throws DOMProdTestException, SQLException
    {
        final int labId = 123;
        final String name = "dummy";

        MockStatement stmt = new MockStatement();

        // The statement text is written exactly as addMachine is expected to build it, including
        // the missing space before "values".
        String upd = "insert into LabMachine(lab_id,machine)" +
            "values(" + labId + ",'" + name + "')";
        // An insert reported as changing 0 rows is expected to surface as an SQLException, not a
        // DOMProdTestException.
        stmt.addExpectedUpdate(upd, 0);

        try {
            Laboratory.addMachine(stmt, labId, name);
            fail("Didn't expect addMachine() to succeed");
        } catch (SQLException se) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testAddMachineGood()
        throws DOMProdTestException, SQLException
    {
        final int labId = 123;
        final String name = "dummy";

        MockStatement stmt = new MockStatement();

        String upd = "insert into LabMachine(lab_id,machine)" +
            "values(" + labId + ",'" + name + "')";
        // One affected row is the success case, so addMachine must return normally.
        stmt.addExpectedUpdate(upd, 1);

        Laboratory.addMachine(stmt, labId, name);

        stmt.close();
        stmt.verify();
    }

    public void testCreateNullName()
        throws DOMProdTestException, SQLException
    {
        final char abbreviation = 'd';
        final int offset = 900;
        final int range = 999;

        MockStatement stmt = new MockStatement();

        try {
            Laboratory.create(stmt, null, abbreviation, offset, range);
            fail("Expected null name to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testCreateBadAbbreviation()
        throws DOMProdTestException, SQLException
    {
        final String name = "dummy";
        final int offset = 900;
        final int range = 999;

        MockStatement stmt = new MockStatement();

        try {
            // The abbreviation '?' is expected to be rejected as invalid, while letters such as
            // 'd' are accepted in the other tests.
            Laboratory.create(stmt, name, '?', offset, range);
            fail("Expected bad abbreviation to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testCreateBadOffset()
        throws DOMProdTestException, SQLException
    {
        final String name = "dummy";
        final char abbreviation = 'd';
        final int range = 999;

        MockStatement stmt = new MockStatement();

        try {
            Laboratory.create(stmt, name, abbreviation, -1, range);
            fail("Expected bad offset to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testCreateBadRange()
        throws DOMProdTestException, SQLException
    {
        final String name = "dummy";
        final char abbreviation = 'd';
        final int offset = 900;

        MockStatement stmt = new MockStatement();

        try {
            Laboratory.create(stmt, name, abbreviation, offset, -1);
            fail("Expected bad range to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testCreateBadSpan()
        throws DOMProdTestException, SQLException
    {
        final String name = "dummy";
        final char abbreviation = 'd';

        MockStatement stmt = new MockStatement();

        try {
            // Integer.MAX_VALUE + Integer.MAX_VALUE overflows int, so create() must reject the
            // pair, since their sum cannot describe a valid span.
            Laboratory.create(stmt, name, abbreviation, Integer.MAX_VALUE,
                              Integer.MAX_VALUE);
            fail("Expected bad offset+range to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testCreateNameOverlap()
        throws DOMProdTestException, SQLException
    {
        final String name = "dummy";
        final char abbreviation = 'd';
        final int offset = 900;
        final int range = 999;

        MockStatement stmt = new MockStatement();

        String sel = "select name,abbreviation,offset,range from Laboratory" +
            " order by offset";
        // create() first reads every existing lab ordered by offset. This row reuses the name
        // "dummy" with a range far from 900, so only the duplicate name can cause the failure.
        stmt.addExpectedQuery(sel, "NameOverlap",
                              new Object[] {
                                  "dummy",
                                  "x",
                                  new Integer(1),
                                  new Integer(100),
                              });

        try {
            Laboratory.create(stmt, name, abbreviation, offset, range);
            fail("Expected duplicate name to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testCreateAbbreviationOverlap()
        throws DOMProdTestException, SQLException
    {
        final String name = "dummy";
        final char abbreviation = 'd';
        final int offset = 900;
        final int range = 999;

        MockStatement stmt = new MockStatement();

        String sel = "select name,abbreviation,offset,range from Laboratory" +
            " order by offset";
        // The existing lab "xxx" has a different name and a distant range but the same
        // abbreviation "d" as the new lab, so only the abbreviation clash can cause the failure.
        stmt.addExpectedQuery(sel, "AbbrOverlap",
                              new Object[] {
                                  "xxx",
                                  "d",
                                  new Integer(1),
                                  new Integer(100),
                              });

        try {
            Laboratory.create(stmt, name, abbreviation, offset, range);
            fail("Expected duplicate name to fail");
        } catch (DOMProdTestException dpte) {
            // expect failure
        }

        stmt.close();
        stmt.verify();
    }

    public void testCreateRangeOverlap()
        throws DOMProdTestException, SQLException
    {
        final String name = "dummy";
        final char abbreviation = 'd';
        final int offset = 900;
        final int range = 999;

        // Each case places an existing lab whose ids start at xOffset, taking xRange as a count.
        // For example, case 0 covers 899 and 900, and case 3 covers 998 and 999. The cases
        // straddle the new lab's starting offset 900, fall inside its block and sit at 999, so
        // each must be seen as an overlap.
        for (int i = 0; i < 5; i++) {
            int xOffset, xRange;

            switch (i) {
            case 0:
                xOffset = 899;
                xRange = 2;
                break;
            case 1:
                xOffset = 900;
                xRange = 1;
                break;
            case 2:
                xOffset = 901;
                xRange = 1;
                break;
            case 3:
                xOffset = 998;
                xRange = 2;
                break;
            default:
                xOffset = 999;
                xRange = 1;
                break;
            }

            // A fresh mock is made on each pass, so the expectations and verification of one case
            // do not leak into the next.
            MockStatement stmt = new MockStatement();

            String sel =
                "select name,abbreviation,offset,range" +
                " from Laboratory" +
                " order by offset";
            stmt.addExpectedQuery(sel, "RangeOverlap",
                                  new Object[] {
                                      "xxx",
                                      "x",
                                      new Integer(xOffset),
                                      new Integer(xRange),
                                  });

            try {
                Laboratory.create(stmt, name, abbreviation, offset, range);
                fail("Expected overlapping range to fail");
            } catch (DOMProdTestException dpte) {
                // expect failure
            }

            stmt.close();
            stmt.verify();
        }
    }

    public void testCreateGood()
        throws DOMProdTestException, SQLException
    {
        final int labId = 123;
        final String name = "dummy";
        final char abbreviation = 'd';
        final int offset = 900;
        final int range = 999;

        MockStatement stmt = new MockStatement();

        String sel =
            "select name,abbreviation,offset,range" +
            " from Laboratory" +
            " order by offset";
        // No existing labs means none of the name, abbreviation or range checks can fail, so
        // create() moves on to allocating an id.
        stmt.addExpectedQuery(sel, "EmptyLabQry", null);

        // The table is locked for writing before the max id is read, so no other writer can take
        // the same id between the read and the insert.
        String lck = "lock tables Laboratory write";
        stmt.addExpectedUpdate(lck, 1);

        String sel2 =
            "select max(lab_id)" +
            " from Laboratory" +
            " where lab_id>=1 and lab_id<=" + Integer.MAX_VALUE;
        // The highest existing lab_id is returned as 122, so the new lab is expected to get 122 +
        // 1 = 123, which is the labId used in the insert below.
        stmt.addExpectedQuery(sel2, "MaxId",
                              new Object[] {
                                  new Integer(labId - 1),
                              });

        // The char abbreviation is written as the one-character string "d" and quoted with the
        // same DOMProdTestUtil.quoteString() that create() is expected to use.
        String ins =
            "insert into Laboratory(" +
            "lab_id,name,abbreviation,offset,range)values(" +
            labId + "," +
            DOMProdTestUtil.quoteString(name) + "," +
            DOMProdTestUtil.quoteString("d") + "," +
            offset + "," +
            range + ")";
        stmt.addExpectedUpdate(ins, 1);

        // The unlock must follow the insert to release the write lock taken above.
        String unlck = "unlock tables";
        stmt.addExpectedUpdate(unlck, 1);

        Laboratory.create(stmt, name, abbreviation, offset, range);

        stmt.close();
        stmt.verify();
    }

    public static final void main(String[] args)
    {
        TestRunner.run(suite());
    }
}
