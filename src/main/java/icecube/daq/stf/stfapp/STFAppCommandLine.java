package icecube.daq.stf.stfapp;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Command line front end: loads the tests, connects to the DOMs, runs
 * every test on every DOM for the given number of iterations, prints each
 * result as it comes and releases the DOMs.
 */
public class STFAppCommandLine implements STFDataListener
{
    private Logger logger;
    private String inDir;
    private boolean domTest;
    private int iterations;
    private float temperature;
    /** DOMHub RMI name, or null */
    private String dhAddr;
    /** Terminal server address, or null */
    private String tsAddr;
    private int basePort;
    private int numPorts;

    private int iteration;
    private int finished;

    /**
     * Tests the DOMs on this machine's DOR cards.
     *
     * @param inDir         Test directory
     * @param domTest       Whether results belong to the DOMs
     * @param iterations    Number of iterations
     * @param temperature   Temperature of the test
     */
    public STFAppCommandLine(String inDir, boolean domTest, int iterations,
                             float temperature)
    {
        logger = Logger.getLogger("icecube.daq.stf.stfapp");
        this.inDir = inDir;
        this.domTest = domTest;
        this.iterations = iterations;
        this.temperature = temperature;
    }

    /**
     * Tests the DOMs of a DOMHub.
     *
     * @param inDir         Test directory
     * @param domTest       Whether results belong to the DOMs
     * @param iterations    Number of iterations
     * @param temperature   Temperature of the test
     * @param dhAddr        RMI name of the DOMHub
     */
    public STFAppCommandLine(String inDir, boolean domTest, int iterations,
                             float temperature, String dhAddr)
    {
        this(inDir, domTest, iterations, temperature);
        this.dhAddr = dhAddr;
    }

    /**
     * Tests the DOMs on the ports of a terminal server.
     *
     * @param inDir         Test directory
     * @param domTest       Whether results belong to the DOMs
     * @param iterations    Number of iterations
     * @param temperature   Temperature of the test
     * @param tsAddr        Terminal server address
     * @param bport         First port
     * @param numPorts      Number of ports
     */
    public STFAppCommandLine(String inDir, boolean domTest, int iterations,
                             float temperature, String tsAddr, String bport,
                             String numPorts)
    {
        this(inDir, domTest, iterations, temperature);
        this.tsAddr = tsAddr;
        this.basePort = Integer.parseInt(bport);
        this.numPorts = Integer.parseInt(numPorts);
    }

    public void run()
    {
        STFApp app = new STFApp();
        try
        {
            LinkedList tests = new LinkedList();
            app.loadTestFiles(inDir);
            for (Iterator it = app.getTests(); it.hasNext(); )
                tests.add(it.next());
            if (tests.size() == 0)
            {
                System.out.println("No tests found in " + inDir);
                return;
            }

            if (dhAddr != null)
                app.connect(dhAddr);
            else if (tsAddr != null)
                app.connect(tsAddr, basePort, numPorts);
            else
                app.connect();

            LinkedList doms = new LinkedList();
            for (Iterator it = app.getDOMIDs(); it.hasNext(); )
                doms.add(it.next());
            if (doms.size() == 0)
            {
                System.out.println("No DOMs found");
                return;
            }

            for (Iterator it = doms.iterator(); it.hasNext(); )
                app.reserve((String)it.next());

            app.addResultListener(this);
            for (iteration = 1; iteration <= iterations; iteration++)
            {
                synchronized (this)
                {
                    finished = 0;
                }
                app.initializeTest();
                for (Iterator it = doms.iterator(); it.hasNext(); )
                    app.test((String)it.next(), tests.iterator(), domTest,
                             temperature);
                synchronized (this)
                {
                    while (finished < doms.size())
                        wait();
                }
            }

            for (Iterator it = doms.iterator(); it.hasNext(); )
                app.release((String)it.next());
        }
        catch (Exception ex)
        {
            logger.error(ex);
            System.out.println("STF stopped: " + ex);
        }
        finally
        {
            try
            {
                app.close();
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }
    }

    public synchronized void dataReceived(String DOMID, String testName,
                                          boolean passed, String data)
    {
        System.out.println("Iteration " + iteration + " DOM " + DOMID +
                           " test " + testName + ": " +
                           (passed ? "PASSED" : "FAILED"));
        System.out.println(data);
    }

    public synchronized void testerFinished(String DOMID)
    {
        finished++;
        notifyAll();
    }
}
