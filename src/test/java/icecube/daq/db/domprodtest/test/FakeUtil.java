package icecube.daq.db.domprodtest.test;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.Technician;

/**
 * Utility class to fake various DOMProdTest classes for testing.
 *
 * @see icecube.daq.db.domprodtest.DOMProduct
 */
public abstract class FakeUtil
{
    public static final int LAB_ID  = 100;
    public static final int MAINBD_TYPE_ID = 101;
    public static final int DOM_TYPE_ID = 102;
    public static final int TECH_ID = 103;

    /**
     * Fake a Laboratory.
     *
     * @param stmt mock database statement
     *
     * @return fake laboratory
     *
     * @throws DOMProdTestException if there is a problem
     */
    public static final Laboratory fakeLab(MockStatement stmt)
        throws DOMProdTestException
    {
        // The default lab owns IDs 210 through 1234 inclusive.
        return fakeLab(stmt, LAB_ID, 210, 1234);
    }

    /**
     * Fake a Laboratory.
     *
     * @param stmt mock database statement
     * @param id laboratory ID
     * @param idMin minimum ID value
     * @param idMax maximum ID value
     *
     * @return fake laboratory
     *
     * @throws DOMProdTestException if there is a problem
     */
    public static final Laboratory fakeLab(MockStatement stmt, int id,
                                           int idMin, int idMax)
        throws DOMProdTestException
    {
        // The ID window must start above zero and span at least two values. Callers get
        // DOMProdTestException before any query is registered.
        if (idMin <= 0) {
            throw new DOMProdTestException("Bad minimum ID " + idMin);
        }

        if (idMax <= idMin) {
            throw new DOMProdTestException("Bad maximum ID " + idMax);
        }

        String goodHost = Laboratory.getHostName();
        // The Laboratory constructor finds its row by the local host name, so the expected query
        // is built from the same Laboratory.getHostName() value.
        String qry = "select lab_id,abbreviation,offset,range from Laboratory" +
            " where name='" + goodHost + "'";
        stmt.addExpectedQuery(qry, "FakeLab", new Object[] {
            new Integer(id), "X", new Integer(idMin), new Integer(idMax - idMin + 1)});

        return new Laboratory(stmt);
    }

    /**
     * Fake a technician.
     *
     * @param stmt mock database statement
     * @param lab laboratory
     *
     * @return fake technician
     *
     * @throws DOMProdTestException if there is a problem
     */
    public static final Technician fakeTech(MockStatement stmt,
                                            Laboratory lab)
        throws DOMProdTestException
    {
        return fakeTech(stmt, lab, TECH_ID, "foo");
    }

    /**
     * Fake a technician.
     *
     * @param stmt mock database statement
     * @param lab laboratory
     * @param id technician ID
     * @param userName technician user name
     *
     * @return fake technician
     *
     * @throws DOMProdTestException if there is a problem
     */
    public static final Technician fakeTech(MockStatement stmt,
                                            Laboratory lab, int id,
                                            String userName)
        throws DOMProdTestException
    {
        // The expectation must be registered before the Technician is constructed. It uses the
        // lab's own ID, so the lab passed in must be the one this row belongs to.
        String qry = "select tech_id from Technician" +
            " where name='" + userName + "' and lab_id=" + lab.getId();
        stmt.addExpectedQuery(qry, "FakeTech", new Object[] {
            new Integer(id) });

        return new Technician(stmt, lab, userName);
    }
}
