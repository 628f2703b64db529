package icecube.daq.stf.stfapp;

/**
 * Receives what the STF testers produce.
 */
public interface STFDataListener
{
    /**
     * A test on a DOM has ended.
     *
     * @param DOMID     Mainboard id of the DOM
     * @param testName  Test name, as given by STFApp.getTests()
     * @param passed    Whether the test passed
     * @param data      Result xml, or the error that stopped the test
     */
    void dataReceived(String DOMID, String testName, boolean passed,
                      String data);

    /**
     * A DOM has run all of its tests and is free again.
     *
     * @param DOMID     Mainboard id of the DOM
     */
    void testerFinished(String DOMID);
}
