package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.stftest.ProductUtil;
import icecube.daq.db.stftest.STFRun;
import icecube.daq.domhub.common.ChannelUnavailableException;
import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMStatusList;
import icecube.daq.stf.domio.DOM;
import icecube.daq.stf.domio.DOMHubDOM;
import icecube.daq.stf.domio.DorDOM;
import icecube.daq.stf.domio.TerminalDOM;
import icecube.daq.stf.dorutil.DOR;
import icecube.daq.stf.dorutil.DORCard;
import icecube.daq.stf.dorutil.DORPair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class STFApp implements DatabaseManager
{
    private Logger logger;
    /**
     * Holds DOM objects in connection order, unique by DOMID.
     */
    private LinkedList doms;
    private LinkedList tests;
    private LinkedList resultListeners;
    private LinkedList dataListeners;
    private LinkedList domHubNames;
    private LinkedList testers;
    private boolean isDorEnabled;
    private ProductUtil prodUtil;
    private STFRun stfRun = null;

    /**
     * Constructor
     */
    public STFApp()
    {
        logger = Logger.getLogger("icecube.daq.stf.stfapp");

        this.doms = new LinkedList();
        this.tests = new LinkedList();
        this.resultListeners = new LinkedList();
        this.dataListeners = new LinkedList();
        this.domHubNames = new LinkedList();
        this.testers = new LinkedList();
        this.isDorEnabled = false;

        try
        {
            this.stfRun = new STFRun();
        }
        catch(Exception ex)
        {
            // Without a run the application cannot store results, so the whole JVM exits with
            // status -1.
            logger.fatal(ex);
            System.exit(-1);
        }
        this.prodUtil = new ProductUtil(stfRun);

    }

    //*****************************************************************
    // STF API METHODS
    //*****************************************************************
    public void connect(String dhServerName)
        throws RemoteException, NotBoundException, MalformedURLException,
        IOException, DHDriverException,
        ChannelUnavailableException
    {
        logger.info("Connecting to DOMHub " + dhServerName);
        // The hub is power-cycled: all channels down, a one-second pause, then all up. An
        // interrupted sleep just shortens the pause.
        DOMHubCom hubCom = (DOMHubCom)Naming.lookup(dhServerName);
        hubCom.powerDownAllChannels();
        try
        {
            Thread.sleep(1000);
        }
        catch(InterruptedException ex) { }
        try
        {
            hubCom.powerUpAllChannels();
        }
        catch(DHDriverException dhdx)
        {
            logger.error(dhdx);
            // If power-up fails, the hub is not recorded, so close() will not power it down. The
            // caller sees a normal return.
            return;
        }

        // Only the server name is stored; close() looks the hub up again by this name.
        domHubNames.add(dhServerName);

        DOMStatusList dsl = hubCom.getDOMStatusList();
        logger.info("Found " + dsl.getDOMCount() + " DOMs on " +
        dhServerName);

        for (int i = 0; i < dsl.getDOMCount(); i++)
        {
            logger.info("Found DOM with DOMID " + dsl.getDOMStatus(i).
            getDOMID());
            this.addDOM(new DOMHubDOM(dsl.getDOMStatus(i).getDOMID(), hubCom
            ));
        }

        // The count covers DOMs from all connections so far, so the warning means none at all.
        if(doms.size() == 0) logger.warn("No DOMs available");

    }

    public void connect(String IP, int basePort, int numberOfPorts)
    {
        logger.info("Connecting to Terminal Server at " + IP);

        // Ports basePort to basePort+numberOfPorts-1 are tried, e.g. 5001 and 8 give 5001 to 5008.
        // A count of zero or less tries none, and a failing port is logged and skipped.
        for (int i = basePort; i < numberOfPorts + basePort; i++)
        {
            try
            {
                TerminalDOM dom = new TerminalDOM (IP + ":" + i, IP, i);
                addDOM(dom);
            }
            catch (IOException ex)
            {
                logger.warn("No DOM found at " + IP + ":" + i);
            }

        }

        if(doms.size() == 0) logger.warn("No DOMs available");
    }

    /**
     * Connects to and powers up the DOR pairs on the local machine and
     * adds the DOMs found on them.
     *
     * @throws IOException  Dom Hub Driver not detected.  Quitting.\n
     *                      Dom Hub Driver is detected, but obsolete and
     *                      unsupported
     */
    public void connect()
        throws DHDriverException, IOException
    {
        logger.info("Connecting directly to local DOR interfaces");

        if(!DOR.isDriverAvailable())
        {
            logger.warn("Dom Hub Driver not detected.  Quitting.");
            throw new IOException("Dom Hub Driver not detected.  Quitting.");
        }

        if(!DOR.isBufsizSupported())
        {
            logger.warn("Dom Hub Driver is detected, but obsolete and "+
                         "unsupported");
            throw new IOException("Dom Hub Driver is detected, but obsolete "+
                                  "and unsupported");
        }

        // Without cabled pairs the method returns before powering the DOR cards, and isDorEnabled
        // stays false.
        if(!DOR.hasCabledPairs())
        {
            logger.warn("No pairs detected.  Quitting.");
            return;
        }

        DOR.power(true);
        isDorEnabled = true;

        Iterator cardIt = DOR.getCards().iterator();
        while(cardIt.hasNext())
        {
            DORCard card = (DORCard)cardIt.next();
            Iterator pairIt = card.getPairs().iterator();
            while(pairIt.hasNext())
            {
                DORPair pair = (DORPair)pairIt.next();
                if(pair.hasDom0())
                {
                    logger.info("Adding domA on card " + pair.getCardNumber() +
                                " pair " + pair.getNumber());
                        try
                        {
                            this.addDOM(new DorDOM(pair.getDevFile(0),
                                                 pair.getSerialCom(0),
                                                 pair, 0));
                        }

                        catch (IOException ex)
                        {
                            logger.error("Failure adding DOM at " +
                                         pair.getDevFile(0));

                        }
                }

                if(pair.hasDom1())
                {
                    logger.info("Adding domB on card " + pair.getCardNumber() +
                                " pair " + pair.getNumber());
                      try
                        {
                            this.addDOM(new DorDOM(pair.getDevFile(1),
                                                 pair.getSerialCom(1),
                                                 pair, 1));
                        }

                        catch (IOException ex)
                        {
                            logger.error("Failure adding DOM at " +
                                         pair.getDevFile(1));

                        }
                }
            }
        }
        if(doms.size() == 0) logger.warn("No DOMs available");

    }

    /**
     *
     * Is the driver currently available.
     *
     * @return  True if the driver is available
     */
    public boolean isDriverAvailable()
    {
        return DOR.isDriverAvailable();
    }

    /**
     *
     * Are there any paired DOR-card connections.
     *
     * @return  True if there are any paired DORs
     * @throws DHDriverException Error querying the DOR cards
     */
    public boolean arePairsAvailable()
        throws DHDriverException
    {
        return DOR.hasCabledPairs();
    }


    public Iterator getDOMIDs()
    {
        LinkedList out = new LinkedList();

        Iterator it = doms.listIterator();
        while(it.hasNext())
        {
            String DOMID = ((DOM)it.next()).getDOMID();
            out.add(DOMID);
        }

        return out.listIterator();
    }

    public Iterator getTests()
    {
        LinkedList out = new LinkedList();

        Iterator it = tests.listIterator();
        while(it.hasNext())
        {
            // These are the unique modified names, which are the keys getSTFTestByName matches on.
            String name = ((STFTest)it.next()).getModifiedName();
            out.add(name);
        }

        return out.listIterator();
    }

    public HashMap getParameters(String stfTest)
        throws ParserConfigurationException, SAXException, IOException
    {
        // stfTest must be a modified name as returned by getTests(). An unknown name gives null
        // and the parse below throws NullPointerException.
        STFTest test = getSTFTestByName(stfTest);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = dbf.newDocumentBuilder();

        Document doc = db.parse(test.getPath());

        Element parameters =
            (Element)(doc.getElementsByTagName("parameters").item(0));
        // "*" matches every descendant element in document order, so nested elements are returned
        // as parameters too. Only the first "parameters" element in the file is read.
        NodeList paramList = parameters.getElementsByTagName("*");
        // LinkedHashMap keeps document order. A repeated tag name overwrites the earlier value but
        // keeps its first position.
        HashMap out = new LinkedHashMap();

        for(int i = 0; i < paramList.getLength(); i++)
        {
            Element currentElement = (Element)paramList.item(i);
            // Each parameter element must have a child node; an empty element gives a null item
            // and throws here.
            String value = currentElement.getChildNodes().item(0).
                getNodeValue();
            out.put(currentElement.getTagName(), value);
        }

        return out;
    }

    public void setParameters(String stfTest, HashMap parameters)
        throws ParserConfigurationException, TransformerException,
        TransformerConfigurationException, SAXException, IOException
    {

        STFTest test = getSTFTestByName(stfTest);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = dbf.newDocumentBuilder();

        Document doc = db.parse(test.getPath());

        Iterator it = parameters.keySet().iterator();
        while(it.hasNext())
        {
            String elementId = (String)it.next();
            String value = (String)parameters.get(elementId);

                // This writes into the first element with that tag anywhere in the document, not
                // only inside "parameters". The element must exist and already have a child node.
                doc.getElementsByTagName(elementId).item(0).
                 getChildNodes().
                 item(0).setNodeValue(value);
        }

        Source xml = new DOMSource(doc);
        Result file = new StreamResult(new File(test.getPath()));

        Transformer transformer = TransformerFactory.newInstance().
            newTransformer();
        // The test file is rewritten in place with a default Transformer, so the whole document is
        // reserialized.
        transformer.transform(xml, file);

    }

    public void loadTestFiles(String testDir)
        throws ParserConfigurationException, FileNotFoundException
    {
        // An empty directory name is rejected before the separator would turn it into the
        // file-system root.
        if(testDir.length() == 0)
            throw new FileNotFoundException();
        String separator = System.getProperty("file.separator");
        if(!testDir.endsWith(separator)) testDir = testDir + separator;
        // The test list is replaced, so earlier tests are dropped and duplicate numbering starts
        // again.
        tests = new LinkedList();
        loadTests(testDir);
    }

    public void reserve(String DOMID)
        throws IOException
    {
        logger.info("Reserving " + DOMID + " for STF");
        DOM dom = getDOMByDOMID(DOMID);

        // Each value is written only when it differs, so an already reserved DOM gets no device
        // write. DOMID must name a connected DOM or this throws NullPointerException.
        if(dom.getReservation() != 2)
        {
            dom.setReservation((byte)2);
        }

        if(dom.getRunState() != 3)
        {
            dom.setRunState((byte)3);
        }
    }

    public void release(String DOMID)
        throws IOException
    {
        logger.info("Releasing " + DOMID + " reservation for STF");
        DOM dom = getDOMByDOMID(DOMID);

        // Only the exact values set by reserve() are reverted. A DOM in any other state is left
        // alone.
        if(dom.getReservation() == 2)
            dom.setReservation((byte)0);

        if(dom.getRunState() == 3)
            dom.setRunState((byte)2);
    }

    public String getRealName(String testName)
    {
        STFTest currentTest = getSTFTestByName(testName);
        return currentTest.getName();
    }

    public void initializeTest()
    {
        testers = new LinkedList();
    }

    public void test(String DOMID, Iterator testNames, boolean isDomTest,
                     float temperature)
        throws IOException, DOMProdTestException, SQLException
    {
        // close() nulls the run, so a test after close() starts a new one.
        if (stfRun == null)
            stfRun = new STFRun();

        DOM dom = getDOMByDOMID(DOMID);
        if (dom == null)
            throw new NullPointerException(DOMID);

        LinkedList testList = new LinkedList();
        // Every name is resolved before a thread starts, so one unknown test name aborts the whole
        // request with nothing run.
        while(testNames.hasNext())
        {
            STFTest test = getSTFTestByName((String)testNames.next());
            if (test==null)
                throw new NullPointerException();
            testList.add(test);
        }

        STFTester tester = new STFTester(dom, this, testList.iterator(),
                                         temperature, isDomTest);
        // Testers are kept until initializeTest() so that stopTest() can reach every running one.
        testers.add(tester);
        // Listeners are copied in now. Listeners added later do not reach a tester that is already
        // running.
        Iterator it = dataListeners.iterator();

        while(it.hasNext())
            tester.addDataListener((STFDataListener)it.next());

        Iterator resultIt = resultListeners.iterator();
        while(resultIt.hasNext())
            tester.addResultListener((STFDataListener)resultIt.next());

        logger.info("Starting test thread for " + DOMID);
        new Thread(tester, DOMID + " Test Execution").start();
    }

    public void addDataListener(STFDataListener listener)
    {
        dataListeners.add(listener);
    }

    public void addResultListener(STFDataListener listener)
    {
        resultListeners.add(listener);
    }

    public void removeAll()
    {
        // Lists are replaced, not cleared, so running testers keep the listeners they were given.
        this.dataListeners = new LinkedList();
        this.resultListeners = new LinkedList();
    }

    public void clear()
    {
        try
        {
            this.close();
        }
        catch (DHDriverException e)
        {
            logger.error("Caught DHDriverException " + e.getMessage());
        }
        // Testers and listeners survive clear(); only DOMs, tests and hub names are dropped.
        doms = new LinkedList();
        tests = new LinkedList();
        domHubNames = new LinkedList();
    }

    /**
     * Disconnects all connections to any DOM-devices.
     *
     * @throws DHDriverException Unable to reset the DOR-card
     */
    public void close()
        throws DHDriverException
    {
        // Dropping the run here makes the next test(), or a result saved meanwhile, build a new
        // STFRun.
        stfRun = null;

        Iterator it = doms.iterator();
        while(it.hasNext())
        {
            DOM dom = (DOM)it.next();
            try
            {
                if(dom.getReservation() == 2)
                        dom.setReservation((byte)0);
                if(dom.getRunState() == 3)
                        dom.setRunState((byte)2);

                // dispose() is called whether or not the state reset succeeded. One failing DOM
                // does not stop the others.
                dom.dispose();
            }
            catch(IOException ex)
            {
                logger.error("STFApp shutdown error: " + ex);
                dom.dispose();
            }
        }

        Iterator hubIt = domHubNames.iterator();
        while(hubIt.hasNext())
        {
            try
            {
                DOMHubCom hubCom = (DOMHubCom)Naming.lookup((String)hubIt.
                    next());
                hubCom.powerDownAllChannels();
            }
            catch (Exception ex)
            {
                logger.error("STFApp shutdown unsuccessful " + ex);
            }
        }

    }

    public void stopTest()
    {
        Iterator it = testers.iterator();
        while(it.hasNext())
        {
            ((STFTester)it.next()).stop();
        }
    }

    public String getWirePair(String DOMID)
    {
        DOM currentDOM = getDOMByDOMID(DOMID);
        return currentDOM.getWirePair();
    }

    //*****************************************************************
    // USER INTERFACE DATABASE API METHODS
    //*****************************************************************

    /**
     *  Reads the preferences from the .STFPreferences file in the user's
     *  home directory.
     *
     * @return  Hashmap containing all preferences
     */
    public HashMap getPreferences()
    {
        String home = System.getProperty("user.home");
        String separator = System.getProperty("file.separator");
        if (!home.endsWith(separator))
            home = home + separator;

        // The file sits directly in the home directory, e.g. "/home/user" gives
        // "/home/user/.STFPreferences".
        return STFPreferences.getPreferences(home + ".STFPreferences");
    }

    /**
     *  Writes the preferences to the .STFPreferences file in the user's
     *  home directory.
     *
     * @param preferences   Value map of preferences
     * @throws IOException  Unable to write the preferences file
     */
    public void writePreferences(HashMap preferences)
        throws IOException
    {
        String home = System.getProperty("user.home");
        String separator = System.getProperty("file.separator");
        if (!home.endsWith(separator))
            home = home + separator;

        STFPreferences.writePreferences(preferences,
                                        home + ".STFPreferences");
    }


    /**
     * Checks whether the mainboard id is in the database.
     * @param domid Mainboard id
     * @return True if the mainboard id is in the database
     * @throws DOMProdTestException   No database access
     * @throws SQLException           Database call refused
     * @throws IOException            Comm error with database
     */
    public boolean isMainboardDatabased(String domid)
        throws SQLException, DOMProdTestException, IOException
    {
        if(prodUtil != null)
        {
            return prodUtil.verifyMainboardId(domid);
        }
        else
            throw new DOMProdTestException("Cannot access database");
    }

    /**
     * Enters the mapping between mainboard id and tag serial number
     * into the pdaq db.
     *
     * @param domid             Mainboard id
     * @param tagSerial         Tag serial number
     * @throws DOMProdTestException     No current database connection
     * @throws SQLException             Database call refused
     */
    public void databaseMainboard(String domid, String tagSerial)
        throws DOMProdTestException, SQLException
    {
        if(prodUtil != null)
        {
            // The database entry is written before the DOM is looked up, so an unknown domid still
            // reaches the database and then throws.
            this.prodUtil.addMainboard(domid, tagSerial);
            this.getDOMByDOMID(domid).setSerial(tagSerial);
        }
        else
            throw new DOMProdTestException("Cannot access database");
    }

    /**
     * Gets the tag serial for the mainboard id.
     *
     * @param DOMID             Mainboard id
     * @return                  Tag serial number, or the mainboard id if
     *                          there is none
     */
    private String getTagSerial(String DOMID)
    {

        if(prodUtil != null)
        {
            String serial = this.prodUtil.getMainboardTagSerial(DOMID);
            // A null or empty serial both fall back to the mainboard id.
            if(serial == null)
                return DOMID;
            else if(serial.equals(""))
                return DOMID;
            else
                return serial;
        }
        else
            return DOMID;
    }

    /**
     * Returns the serial number of the DOM with the given mainboard id.
     *
     * @param domId     Mainboard id
     * @return          Tag serial number
     */
    public String getSerial(String domId)
    {
        return this.getDOMByDOMID(domId).getSerial();
    }

    //*****************************************************************
    // DOM PRODUCTION DATABASE API METHODS
    //*****************************************************************

    /**
     *  Checks whether the DOM id is in the database and has a tag serial
     *  number.  Any database error gives false; without a database
     *  connection the result is true.
     *
     * @param DOMID Mainboard id
     * @return      True if a tag serial number exists - false otherwise
     */
    public boolean hasDOMTagSerial(String DOMID)
    {
        if(prodUtil != null)
        {
            try
            {
                if(!prodUtil.verifyDOMId(DOMID))
                   return false;
            }
            catch (Exception ex)
            {
                return false;
            }

            String serial = this.prodUtil.getDOMTagSerial(DOMID);
            return !(serial == null) && !(serial.equals(""));
        }
        else
        {
            return true;
        }
    }

    /**
     * Checks whether the DOM id is in the database.
     *
     * @param domid Mainboard id
     * @return      True if a corresponding DOM id exists
     * @throws DOMProdTestException     No DB connection
     * @throws IOException              Comm error with DB
     * @throws SQLException             DB call refused
     */
    public boolean isDOMDatabased(String domid)
        throws SQLException, DOMProdTestException, IOException
    {
        if(prodUtil != null)
        {
            return prodUtil.verifyDOMId(domid);
        }
        else
            throw new DOMProdTestException("Cannot access database");
    }

    /**
     * Enters the mapping between DOM id and tag serial number
     * into the pdaq db.
     *
     * @param domid             DOM id
     * @param tagSerial         Tag serial number
     * @throws DOMProdTestException     No associated DB
     *
     * @throws SQLException             Call refused by DB
     */
    public void databaseDOM(String domid, String tagSerial)
        throws DOMProdTestException, SQLException
    {
        if(prodUtil != null)
        {
            this.prodUtil.addDOM(domid, tagSerial);
            this.getDOMByDOMID(domid).setSerial(tagSerial);
        }
        else
            throw new DOMProdTestException("Cannot access database");
    }

    /**
     * Finds the DOM id of the DOM with the given serial number.
     *
     * @param serial            Serial number
     * @return                  DOM id, or the serial if no DOM matches
     */
    public String getDOMID(String serial)
    {
        Iterator it = doms.iterator();
        while(it.hasNext())
                {
            DOM currentDOM = (DOM)it.next();
            // The first DOM whose serial matches wins. An unmatched serial is returned unchanged,
            // so the caller cannot tell a miss from a DOMID. serial must not be null.
            if(serial.equals(currentDOM.getSerial()))
                return currentDOM.getDOMID();
        }
        return serial;
    }

    /**
     *  Uploads the results.
     *
     * @param xml               Result data
     * @param integratedDom     Whether the DOM is integrated
     * @param temperature       Temperature of the test
     * @throws DOMProdTestException     Database error
     *
     */
    public void addResultToDatabase(String xml, boolean integratedDom,
                                    float temperature)
        throws DOMProdTestException
    {
        // Calls can come from several tester threads, one per DOM, so saves are serialized on the
        // application. A tester still running after close() dropped the run starts a new one, as
        // test() does.
        synchronized(this)
        {
            STFRun run = stfRun;
            try
            {
                if (run == null)
                    stfRun = run = new STFRun();
            }
            catch (Exception ex)
            {
                throw new DOMProdTestException(ex);
            }
            run.save(xml, integratedDom, temperature);
        }
    }

    /**
     *  Gets the tag serial for the DOM id.
     *
     * @param DOMID     DOM id
     * @return          DOM tag serial number, or the DOM id if there is none
     */
    private String getDOMTagSerial(String DOMID)
    {

        if(prodUtil != null)
        {
            String serial = this.prodUtil.getDOMTagSerial(DOMID);
            if(serial == null)
                return DOMID;
            else if(serial.equals(""))
                return DOMID;
            else
                return serial;
        }
        else
            return DOMID;
    }

    /**
     *  Adds a DOM to the list of known DOMs unless one with the same id is
     *  already there.  Its serial is set to the DOM tag serial number if one
     *  exists, otherwise to the mainboard tag serial number.
     *
     * @param dom       <code>DOM</code> object
     */
    private void addDOM(DOM dom)
    {
               /*
                * Is DOM already added
                */
       boolean found = false;
       Iterator it = doms.iterator();
       while(it.hasNext() && !found)
       {
        // DOMs are unique by DOMID. The first one added is kept and a later duplicate is dropped
        // without any update.
        if((dom.getDOMID()).equals(((DOM)it.next()).getDOMID()))
                {
            found = true;
        }
       }

        if(!found)
        {
            doms.add(dom);
            // The serial prefers the DOM tag serial, then the mainboard tag serial, then the DOMID
            // itself. Without a database, hasDOMTagSerial is true and the serial becomes the
            // DOMID.
            if(this.hasDOMTagSerial(dom.getDOMID()))
                dom.setSerial(getDOMTagSerial(dom.getDOMID()));
            else
                dom.setSerial(this.getTagSerial(dom.getDOMID()));
        }

    }

    /**
     * Obtains a <code>DOM</code> object from the list of known DOMs
     * given the mainboard id it is associated with.
     *
     * @param DOMID     Mainboard id
     * @return          <code>DOM</code> object, or null if none matches
     */
    private DOM getDOMByDOMID(String DOMID)
    {
        Iterator it = doms.iterator();
        while(it.hasNext())
        {
            DOM currentDOM = (DOM)it.next();
            if(currentDOM.getDOMID().equals(DOMID))
                return currentDOM;
        }

        return null;
    }

    /**
     * Obtains the test object with the specified name
     *
     * @param test  Test name
     * @return      <code>STFTest</code> object, or null if none matches
     */
    private STFTest getSTFTestByName(String test)
    {
        Iterator it = tests.iterator();
        while(it.hasNext())
        {
            STFTest currentTest = (STFTest)it.next();
            // The match is on the modified name, not the real test name.
            if(currentTest.getModifiedName().equals(test))
                return currentTest;
        }

        return null;
    }

    /**
     * Loads all the xml test files found under the test directory
     *
     * @param testDir           Test directory
     * @throws ParserConfigurationException     Cannot properly create an
     *                                          XML parser
     */
    private void loadTests(String testDir)
        throws ParserConfigurationException
    {
        HashSet xmlFiles = findXMLFiles(testDir, "");
        Iterator it = xmlFiles.iterator();

        while(it.hasNext())
        {
            verifyTest((File)it.next());
        }
    }

    /**
     *  Adds the test described by an xml file if it has an stf:setup element.
     *
     * @param inFile            Xml test file
     * @throws ParserConfigurationException     Cannot properly create an
     *                                          XML parser
     */
    private void verifyTest (File inFile)
        throws ParserConfigurationException
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware (true);
        DocumentBuilder db = dbf.newDocumentBuilder();

        try
        {
            Document doc = db.parse (inFile);
            // The lookup uses the qualified tag name, so the setup element must be written with
            // the literal prefix "stf". Any parse failure, missing setup element or setup without
            // a child element is swallowed and the file is skipped.
            Element test = (Element)(doc.getElementsByTagName("stf:setup").
                                    item(0));

            if(test != null)
            {
                Element testType = (Element)(test.getElementsByTagName("*").
                                             item(0));
                // The test name is the tag of the first element inside stf:setup, prefix included.
                // The candidate unique name is that tag plus "_" plus the file name, e.g. "foo" in
                // a.xml gives "foo_a.xml".
                String testName = testType.getTagName();

                tests.add(new STFTest(testName, uniqueName(testName + "_" +
                    inFile.getName()), inFile.getAbsolutePath()));
                logger.info("Added test " + testName);
            }
        }
        catch(Exception ex) {}

    }

    /**
     *  Generates unique name from the common name of the test.
     *
     * @param testName          Tag name of the xml test file
     * @return                  New name of the test not already in use
     */
    private String uniqueName(String testName)
    {
        /*
         * Is not repeated in the list of names
         */
        boolean found = false;
        Iterator it = tests.iterator();
        // Both this first pass and the suffix loop below compare against modified names.
        while(!found && it.hasNext())
            if(testName.equals(((STFTest)it.next()).getModifiedName()))
                found = true;
        if(!found) return testName;

        String newName;
        int count = 2;
        // Suffixes start at 2 and grow until no loaded test has that modified name, e.g. "x", then
        // "x(2)", then "x(3)".
        while(true)
        {
            newName = testName + "(" + count + ")";

            found = false;
            it = tests.iterator();
            while(!found && it.hasNext())
            {
                if(newName.equals(((STFTest)it.next()).getModifiedName()))
                    found = true;
            }
            if(!found)
                return newName;
            count++;
        }
    }

    /**
     *  Traverses a filepath and accumulates all sub-xml files.
     *
     * @param dirLocation       Top-level filepath
     * @param subdir            The relative sub-directory path
     * @return                  Set containing all of the xml <code>File</code>
     *                          objects
     */
    private HashSet findXMLFiles(String dirLocation, String subdir)
    {
        HashSet xmlFiles = new HashSet();
        File[] files;
        File dir = new File (dirLocation);
        if (dir.isDirectory())
            files = dir.listFiles();
        else
        {
            files = new File[1];
            files[0] = dir;
        }
        for (int i = 0; i < files.length; i++)
            if (files[i].isDirectory())
            {
                HashSet recursSet =
                    findXMLFiles(files[i].getAbsolutePath(),
                                 subdir + files[i].getName() + "/");
                Iterator it = recursSet.iterator();
                while (it.hasNext())
                    xmlFiles.add(it.next());
            }
            else
                if (files[i].getName().endsWith(".xml"))
                    xmlFiles.add(files[i]);
        return xmlFiles;
    }
}
