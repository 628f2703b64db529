/*
 * Unit tests for STFParameter check its input/output flag, its setters and getters, and how getId
 * finds or creates a parameter row. The getId tests script the exact SQL text and canned results a
 * MockStatement should see, in order, then run getId and call verify() on the mock. Each of these
 * tests builds its own statement and a fake Laboratory over it, so no scripted state is shared
 * between tests.
 */
package icecube.daq.db.stftest.test;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.test.FakeUtil;
import icecube.daq.db.domprodtest.test.MockDOMProdTestDB;
import icecube.daq.db.domprodtest.test.MockStatement;
import icecube.daq.db.stftest.STFParameter;

import java.io.IOException;
import java.sql.SQLException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class STFParameterTest
    extends TestCase
{
    public STFParameterTest(String s)
    {
        super(s);
    }

    protected void setUp()
        throws DOMProdTestException, IOException
    {
        // The instance is not kept, so only the side effects of constructing the mock database
        // matter to the tests.
        new MockDOMProdTestDB();
    }

    /**
     * The constructor's boolean alone decides isOutput(): false gives an input parameter and true
     * gives an output one.
     */
    public void testConstructor()
        throws DOMProdTestException, IOException
    {
        STFParameter param = new STFParameter(false);
        assertFalse("Didn't initialize input parameter", param.isOutput());

        param = new STFParameter(true);
        assertTrue("Didn't initialize output parameter", param.isOutput());
    }

    public void testSet()
        throws DOMProdTestException, IOException
    {
        STFParameter param = new STFParameter(true);

        // Null is included on purpose, since the getters differ in how they report an unset value.
        final String[] val = new String[] {
            null, "a", "a really long string"
        };

        for (int i = 0; i < val.length; i++) {
            param.setName(val[i]);
            assertEquals("Name was not set", val[i], param.getName());

            param.setDescription(val[i]);
            // A null description reads back as an empty string, while name, default, minimum and
            // maximum read back as null.
            assertEquals("Description was not set",
                         val[i] == null ? "" : val[i], param.getDescription());

            param.setDefaultValue(val[i]);
            assertEquals("Default value was not set",
                         val[i], param.getDefaultValue());

            param.setMinValue(val[i]);
            assertEquals("Minimum value was not set",
                         val[i], param.getMinValue());

            param.setMaxValue(val[i]);
            assertEquals("Maximum value was not set",
                         val[i], param.getMaxValue());
        }

        final int typeVal = 1;
        param.setType(typeVal);
        assertEquals("Type was not set", typeVal, param.getType());
    }

    /**
     * getId must reject a parameter missing either its name or its type before it uses the
     * statement, so the mock is scripted with no queries at all.
     */
    public void testGetIdBad()
        throws DOMProdTestException, IOException, SQLException
    {
        MockStatement stmt = new MockStatement();
        Laboratory lab = FakeUtil.fakeLab(stmt);

        STFParameter param = new STFParameter(true);

        try {
            param.getId(stmt, lab);
            fail("Expected getId() to fail without param name being set");
        } catch (DOMProdTestException dpte) {
            // expect to see exception
        }

        final String paramName = "foo";
        param.setName(paramName);

        try {
            // The name is now set but the type is still unset, so the second call must fail for
            // the type alone.
            param.getId(stmt, lab);
            fail("Expected getId() to fail without param type being set");
        } catch (DOMProdTestException dpte) {
            // expect to see exception
        }

        try {
            // Close errors are ignored so that verify() still runs and reports on the scripted
            // calls.
            stmt.close();
        } catch (SQLException se) {
            // ignore errors on close
        }

        stmt.verify();
    }

    /**
     * When the lookup query finds a row, getId returns that row's ID and does not lock the table
     * or insert.
     */
    public void testGetIdSimple()
        throws DOMProdTestException, IOException, SQLException
    {
        MockStatement stmt = new MockStatement();
        Laboratory lab = FakeUtil.fakeLab(stmt);

        STFParameter param = new STFParameter(true);

        final String paramName = "foo";
        param.setName(paramName);

        final int paramType = 1;
        param.setType(paramType);

        // The query must match character for character. is_output=1 comes from the true passed to
        // the constructor, and the three unset values use "is null" rather than "=null".
        final String idQuery =
            "select stf_param_id from STFParameter where" +
            " name='" + paramName + "'" +
            " and stf_paramtype_id=" + paramType +
            " and is_output=1" +
            " and default_value is null" +
            " and min_value is null" +
            " and max_value is null";

        final int expectedId = 1;
        // The lookup returns one row holding 1, so getId is expected to return 1.
        stmt.addExpectedQuery(idQuery, "getId", new Object[] {
                new Integer(expectedId) });

        assertEquals("Expected to get ID", expectedId, param.getId(stmt, lab));

        try {
            stmt.close();
        } catch (SQLException se) {
            // ignore errors on close
        }

        stmt.verify();
    }

    /**
     * With no matching row, getId is expected to lock the table, find the largest ID in the lab's
     * range, insert a new row and unlock, in exactly that order.
     */
    public void testGetIdFirst()
        throws DOMProdTestException, IOException, SQLException
    {
        MockStatement stmt = new MockStatement();
        Laboratory lab = FakeUtil.fakeLab(stmt);

        STFParameter param = new STFParameter(true);

        final String paramName = "foo";
        param.setName(paramName);

        final int paramType = 1;
        param.setType(paramType);

        final String idQuery =
            "select stf_param_id from STFParameter where" +
            " name='" + paramName + "'" +
            " and stf_paramtype_id=" + paramType +
            " and is_output=1" +
            " and default_value is null" +
            " and min_value is null" +
            " and max_value is null";

        // A null result scripts an empty lookup, which starts the insert path.
        stmt.addExpectedQuery(idQuery, "getId", null);

        stmt.addExpectedUpdate("lock tables STFParameter write", 1);

        final String qStr1 = "select max(stf_param_id) from STFParameter" +
            " where stf_param_id>=" + lab.getMinimumId() +
            " and stf_param_id<=" + lab.getMaximumId();
        // A null maximum means the lab's range holds no IDs yet, so the new row must take
        // lab.getMinimumId().
        stmt.addExpectedQuery(qStr1, "MaxId", null);

        // The unset description is written as a bare null. The text has no space before "values"
        // because the expected string has to equal what getId builds.
        final String idUpdate = "insert into STFParameter(" +
            "stf_param_id,name,description,stf_paramtype_id," +
            "is_output,default_value,min_value,max_value)" +
            "values(" + lab.getMinimumId() +
            ",'" + paramName + "',null," + paramType +
            ",1" +
            ",null,null,null)";
        stmt.addExpectedUpdate(idUpdate, 1);

        // The unlock must come after the insert so the lock covers both the search for the maximum
        // and the insert.
        stmt.addExpectedUpdate("unlock tables", 1);

        assertEquals("Expected to get ID",
                     lab.getMinimumId(), param.getId(stmt, lab));

        try {
            stmt.close();
        } catch (SQLException se) {
            // ignore errors on close
        }

        stmt.verify();
    }

    /**
     * The ID here comes from the existing maximum rather than from the lab's minimum.
     */
    public void testGetIdComplex()
        throws DOMProdTestException, IOException, SQLException
    {
        // The scripted maximum is 16, so getId should hand out 16 + 1 = 17.
        final int expectedId = 17;

        MockStatement stmt = new MockStatement();
        Laboratory lab = FakeUtil.fakeLab(stmt);

        STFParameter param = new STFParameter(true);

        final String paramName = "foo";
        param.setName(paramName);

        final int paramType = 1;
        param.setType(paramType);

        final String idQuery = "select stf_param_id from STFParameter where" +
            " name='" + paramName + "'" +
            " and stf_paramtype_id=" + paramType +
            " and is_output=1" +
            " and default_value is null" +
            " and min_value is null" +
            " and max_value is null";

        stmt.addExpectedQuery(idQuery, "getId", null);

        stmt.addExpectedUpdate("lock tables STFParameter write", 1);

        final String qStr1 = "select max(stf_param_id) from STFParameter" +
            " where stf_param_id>=" + lab.getMinimumId() +
            " and stf_param_id<=" + lab.getMaximumId();
        // This single row is the value of max(stf_param_id) within the lab's ID range.
        Object[] qryObjs = new Object[] {
            new Integer(expectedId - 1)
        };
        stmt.addExpectedQuery(qStr1, "MaxId", qryObjs);

        // The insert must carry the derived ID 17. This checks that getId uses the maximum plus
        // one and not the lab's minimum.
        final String idUpdate = "insert into STFParameter(" +
            "stf_param_id,name,description,stf_paramtype_id," +
            "is_output,default_value,min_value,max_value)" +
            "values(" + expectedId +
            ",'" + paramName + "',null," + paramType +
            ",1" +
            ",null,null,null)";
        stmt.addExpectedUpdate(idUpdate, 1);

        stmt.addExpectedUpdate("unlock tables", 1);

        // The returned ID must equal the ID that was inserted, so callers get the row they just
        // created.
        assertEquals("Expected to get ID",
                     expectedId, param.getId(stmt, lab));

        try {
            stmt.close();
        } catch (SQLException se) {
            // ignore errors on close
        }

        stmt.verify();
    }

    /**
     * This method allows a test case to be run from the CLI.
     *
     * @param argv command-line arguments (unused)
     */
    public static final void main(String[] argv)
    {
        TestRunner.run(suite());
    }

    /**
     * The test case needs to provide a reference to itself in order to use
     * the test runner.
     *
     * @return a suite of tests to be run
     */
    public static Test suite()
    {
        return new TestSuite(STFParameterTest.class);
    }
}
