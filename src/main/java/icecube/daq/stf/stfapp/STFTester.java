package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.domhub.common.messaging.SerialCom;
import icecube.daq.stf.domio.DOM;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Runs a list of tests on one DOM in its own thread.  Each test file is
 * sent on one line to the DOM in the STF run state, which answers with
 * one line of result xml and <code>OK</code>, or a line starting with
 * <code>ERR</code>.  Every test ends in one result, handed to the
 * database and then to the listeners.
 */
public class STFTester implements Runnable
{
    private Logger logger;
    private DOM dom;
    private DatabaseManager dbManager;
    private Iterator tests;
    private float temperature;
    private boolean isDomTest;
    private LinkedList dataListeners;
    private LinkedList resultListeners;
    private boolean stopped;

    /**
     * Constructor
     *
     * @param dom           DOM to test
     * @param dbManager     Where results are stored
     * @param tests         <code>STFTest</code> objects to run, in order
     * @param temperature   Temperature of the test
     * @param isDomTest     Whether results belong to the DOM rather than
     *                      its mainboard
     */
    public STFTester(DOM dom, DatabaseManager dbManager, Iterator tests,
                     float temperature, boolean isDomTest)
    {
        logger = Logger.getLogger("icecube.daq.stf.stfapp");
        this.dom = dom;
        this.dbManager = dbManager;
        this.tests = tests;
        this.temperature = temperature;
        this.isDomTest = isDomTest;
        this.dataListeners = new LinkedList();
        this.resultListeners = new LinkedList();
    }

    public void addDataListener(STFDataListener listener)
    {
        dataListeners.add(listener);
    }

    public void addResultListener(STFDataListener listener)
    {
        resultListeners.add(listener);
    }

    /**
     * Stops after the test now running.
     */
    public void stop()
    {
        stopped = true;
    }

    public void run()
    {
        String error = null;
        SerialCom serialCom = null;
        try
        {
            serialCom = dom.getSerialCom();
        }
        catch (IOException ex)
        {
            logger.error(ex);
            error = "No connection to DOM: " + ex.getMessage();
        }

        while (!stopped && tests.hasNext())
        {
            STFTest test = (STFTest)tests.next();
            if (error == null)
            {
                try
                {
                    runTest(serialCom, test);
                    continue;
                }
                catch (IOException ex)
                {
                    logger.error(ex);
                    error = "Test failed: " + ex.getMessage();
                }
            }
            report(test.getModifiedName(), false, error);
        }

        if (serialCom != null)
        {
            try
            {
                dom.returnSerialCom(serialCom);
            }
            catch (IOException ex)
            {
                logger.error(ex);
            }
        }

        Iterator it = allListeners().iterator();
        while (it.hasNext())
            ((STFDataListener)it.next()).testerFinished(dom.getDOMID());
    }

    /**
     * Sends one test to the DOM and hands on its result.
     */
    private void runTest(SerialCom serialCom, STFTest test)
        throws IOException
    {
        StringBuffer xml = new StringBuffer();
        BufferedReader in = new BufferedReader(new FileReader(test.getPath()));
        for (String line = in.readLine(); line != null; line = in.readLine())
            xml.append(line).append(' ');
        in.close();

        logger.info("Running " + test.getModifiedName() + " on " +
                    dom.getDOMID());
        serialCom.send(xml.toString() + "\r");
        String reply = serialCom.receive("\r\n").trim();
        serialCom.receive("OK\r\n");

        if (reply.startsWith("ERR"))
        {
            report(test.getModifiedName(), false, reply);
            return;
        }

        boolean passed;
        try
        {
            Element result = DocumentBuilderFactory.newInstance().
                newDocumentBuilder().parse(new InputSource(
                    new StringReader(reply))).getDocumentElement();
            passed = "true".equals(result.getAttribute("passed"));
        }
        catch (Exception ex)
        {
            report(test.getModifiedName(), false, "Bad result: " + reply);
            return;
        }

        try
        {
            dbManager.addResultToDatabase(reply, isDomTest, temperature);
        }
        catch (DOMProdTestException ex)
        {
            logger.error("Result of " + test.getModifiedName() + " on " +
                         dom.getDOMID() + " not stored: " + ex.getMessage());
        }
        report(test.getModifiedName(), passed, reply);
    }

    /**
     * Hands a result to the data and result listeners.
     */
    private void report(String testName, boolean passed, String data)
    {
        Iterator it = allListeners().iterator();
        while (it.hasNext())
            ((STFDataListener)it.next()).dataReceived(dom.getDOMID(),
                                                      testName, passed, data);
    }

    private LinkedList allListeners()
    {
        LinkedList all = new LinkedList(dataListeners);
        all.addAll(resultListeners);
        return all;
    }
}
