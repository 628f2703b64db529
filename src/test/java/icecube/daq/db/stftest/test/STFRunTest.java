/*
 * Checks that STFRun.save refuses results it cannot store and stores a valid one. Three bad inputs
 * must each throw DOMProdTestException and leave STFResult empty: a result for a main board that
 * createDatabase never created, a cut-off tag, and a wrong root element. A result for a known main
 * board is then saved, and the test checks where it was stored and the parameter rows it produced.
 */
package icecube.daq.db.stftest.test;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.stftest.STFRun;
import icecube.daq.stf.stfapp.StandIns;

import junit.framework.TestCase;

/**
 * STFRun.save against the database stand-in.
 */
public class STFRunTest
    extends TestCase
{
    private static final String RESULT =
        "<stf:result xmlns:stf=\"urn:stf\" mainboardId=\"%s\" passed=\"true\">" +
        "<t><parameters><a>-1</a><b output=\"true\">1.5</b><c>x y</c>" +
        "<d output=\"true\">1 2 3</d></parameters></t></stf:result>";

    public STFRunTest(String name)
    {
        super(name);
    }

    public void testSave()
        throws Exception
    {
        DOMProdTestDB db = StandIns.createDatabase();
        STFRun run = new STFRun();

        String[] bad = {
            String.format(RESULT, "ffffffffffff"), "<stf:result", "<x/>",
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                run.save(bad[i], false, 1f);
                fail("Expected " + bad[i] + " to be refused");
            } catch (DOMProdTestException dpte) {
                // expect failure
            }
        }
        // No refused input may leave a partly written row behind.
        assertEquals(0, StandIns.count(db, "select count(*) from STFResult"));

        // With the flag set to true, the result is stored against a product with a tag serial,
        // which is the DOM that createDatabase made for this main board.
        run.save(String.format(RESULT, StandIns.MAINBOARDS[0]), true, 1f);
        assertEquals(1, StandIns.count(db, "select count(*) from STFResult" +
                                       " r,Product p where r.prod_id=" +
                                       "p.prod_id and p.tag_serial is not null"));
        // The query joins name, type id and output flag into one string. For example, 'b21' is
        // parameter b of type 2 that carries output="true", and 'a10' is a of type 1 with no
        // output flag.
        assertEquals("Types integer, real, text, data set; outputs b and d", 4,
                     StandIns.count(db, "select count(*) from STFParameter" +
                                    " where name||stf_paramtype_id||is_output" +
                                    " in ('a10','b21','c30','d41')"));
    }
}
