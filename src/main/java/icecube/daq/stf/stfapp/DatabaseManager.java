package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestException;

/**
 * Where an STFTester stores its results.
 */
public interface DatabaseManager
{
    /**
     * Stores a result.
     *
     * @param xml               Result data
     * @param integratedDom     Whether the DOM is integrated
     * @param temperature       Temperature of the test
     * @throws DOMProdTestException     Database error
     */
    void addResultToDatabase(String xml, boolean integratedDom,
                             float temperature)
        throws DOMProdTestException;
}
