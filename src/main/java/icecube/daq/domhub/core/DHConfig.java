/*
 * Holds the DOM hub's process-wide settings in one lazily created singleton. Field initializers
 * set the defaults, and the constructor can then override some of them from a Java properties file
 * through its setters. Callers reach it through one of the two getInstance methods. Whichever runs
 * first decides whether a file is read, because later calls return the existing instance and
 * ignore their argument. It also starts the driver socket executable as a child process on first
 * request and caches that Process for later callers.
 */
package icecube.daq.domhub.core;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DHConfig
  {
    Log logger;
    /**
     * Shared singleton: both getInstance methods assign it under the class lock, and the
     * constructor refuses to run once it is set.
     */
    private static DHConfig ourInstance;
    private static final String versionString = "V02-01-09";
    // runcontrol rmi host
    private String rmiHost = "localhost";
    // Driver socket layer executable pathname
    private String driverSocketExe = "/usr/local/bin/domserv";
    /**
     * Stays null until getDriverSocketProcess starts the executable successfully.
     */
    private Process driverSocketProcess = null;
    // /proc/driver/... directory
    private String procdir = "/proc/driver/domhub";
    // /dev directory
    private String devdir = "/dev";
    private int maxCards = 8;
    private int maxChannelsPerCard = 4;
    private int maxDataMsgsInFlight = 3;
    private int maxMoniMsgsInFlight = 1;
    private int maxDOMsPerChannel = 2;
    /**
     * Computed once from the default of 2, giving 4 × 2 = 8; nothing here recomputes it, so it
     * does not follow later changes.
     */
    private int domsPerCard = 4 * maxDOMsPerChannel;
    /**
     * A literal, though with the defaults it equals maxCards times domsPerCard (8 × 8 = 64).
     */
    private int domsPerDomhub = 64;
    // max and default msg size
    private int maxCardMsgSize = 4096;
    // socket that starts servers (used in real mode only)
    private int startServerPort = 5000;
    // has this object been configured
    private boolean configured;

    // process and channel configuration parmaters
    private int revMB = 3;
    private int msgStatPeriod = 60;
    private int tcalibPeriod = 10;
    private int monitorPeriod = 10;
    private boolean useDOMReservation = false;

    // terminal server properties
    private String termServerProps = "termServer.properties";

    // domserv configurations
    private boolean useDomServ = false;
    private boolean logDriverIO = false;

    // operating mode
    private String mode = "real";

    /**
     * Builds through the public constructor, which also replaces rmiHost with the local canonical
     * host name.
     */
    public synchronized static DHConfig getInstance()
      {
        if (ourInstance == null)
          {
            ourInstance = new DHConfig();
          }
        return ourInstance;
      }

    /**
     * Only the first call builds the instance, so props is ignored if any earlier call created it;
     * a null props gives pure defaults with rmiHost left as localhost.
     */
    public synchronized static DHConfig getInstance(String props)
      {
        if (ourInstance == null)
          {
            ourInstance = new DHConfig(props);
          }
        return ourInstance;
      }

    /**
     * Throws IllegalStateException if the singleton already exists; otherwise only keys present in
     * the file override defaults, and the others keep their field values.
     */
    private DHConfig(String props)
      {
        if (ourInstance != null)
          {
            throw new IllegalStateException(
                    "An instance of DHConfig already" + "exists");
          }

        if (null != props)
          {
            Properties dhProps = new Properties();
            // A missing or unreadable file is reported on standard output, and the empty
            // Properties then leaves every default in place.
            try
              {
                FileInputStream in = new FileInputStream(props);
                dhProps.load(in);
                in.close();
              }
            catch (FileNotFoundException fnf)
              {
                System.out.println("The properties file " + props + "  was " +
                        "not found. " + "Using default " + "values.");
              }
            catch (IOException ioe)
              {
                System.out.println("Found the properties file but " +
                        "could not read it. Using default " + "values.");
              }
            // mode
            if (dhProps.containsKey("mode"))
              {
                setMode(dhProps.getProperty("mode"));
              }
            // driverSocketExe
            if (dhProps.containsKey("driverSocketExe"))
              {
                setDriverSocketExe(dhProps.getProperty("driverSocketExe"));
              }

            // rmiHost
            if (dhProps.containsKey("rmiHost"))
              {
                setRmiHost(dhProps.getProperty("rmiHost"));
              }

            // startServerPort
            if (dhProps.containsKey("startServerPort"))
              {
                // A non-numeric value makes new Integer throw NumberFormatException out of the
                // constructor, so no instance is created; the same holds for each numeric key
                // below.
                setStartServerPort(new Integer(dhProps.getProperty("startServerPort")));
              }

            // maxDataMsgsInFlight
            if (dhProps.containsKey("maxDataMsgsInFlight"))
              {
                setMaxDataMsgsInFlight(new Integer(
                        dhProps.getProperty("maxDataMsgsInFlight")));
              }

            // maxMoniMsgsInFlight
            if (dhProps.containsKey("maxMoniMsgsInFlight"))
              {
                setMaxMoniMsgsInFlight(new Integer(
                        dhProps.getProperty("maxMoniMsgsInFlight")));
              }

            // channel param: revMB
            if (dhProps.containsKey("revMB"))
              {
                setRevMB(new Integer(dhProps.getProperty("revMB")));
              }

            // channel param: msgStatPeriod
            if (dhProps.containsKey("msgStatPeriod"))
              {
                setMsgStatPeriod(new Integer(dhProps.getProperty("msgStatPeriod")));
              }

            // oms reporting: tcalibPeriod
            if (dhProps.containsKey("tcalibPeriod"))
              {
                setTcalibPeriod(new Integer(dhProps.getProperty("tcalibPeriod")));
              }

            // oms reporting: monitorPeriod
            if (dhProps.containsKey("monitorPeriod"))
              {
                setMonitorPeriod(new Integer(dhProps.getProperty("monitorPeriod")));
              }
            // oms reporting: useDOMReservation
            if (dhProps.containsKey("useDOMReservation") &&
                    dhProps.getProperty("useDOMReservation").equals("true"))
              {
                // Only the exact lowercase string true turns a flag on; any other value, including
                // TRUE, leaves its default false, and the same rule applies to the two flags
                // below.
                setUseDOMReservation(true);
              }
            // oms reporting: termServerProps
            if (dhProps.containsKey("termServerProps"))
              {
                setTermServerProps(dhProps.getProperty("termServerProps"));
              }

            // domserv: useDomServ
            if (dhProps.containsKey("useDomServ") &&
                    dhProps.getProperty("useDomServ").equals("true"))
              {
                setUseDomServ(true);
              }

            // domserv: logDriverIO
            if (dhProps.containsKey("logDriverIO") &&
                    dhProps.getProperty("logDriverIO").equals("true"))
              {
                setLogDriverIO(true);
              }
          }
      }

    /**
     * Runs the private constructor with no file, then resolves rmiHost; on UnknownHostException
     * the trace is printed and rmiHost stays localhost. Called directly once the singleton exists,
     * it throws IllegalStateException.
     */
    public DHConfig()
      {
        this(null);
        try
          {
            rmiHost = InetAddress.getLocalHost().getCanonicalHostName();
          }
        catch (UnknownHostException e)
          {
            e.printStackTrace();
          }

      }

    // Driver socket layer executable pathname
    public String getDriverSocketExe()
      {
        return driverSocketExe;
      }

    private void setDriverSocketExe(String path)
      {
        driverSocketExe = path;
      }

    public Process getDriverSocketProcess()
      {
        // The Process is started only on the first successful call; later calls return the same
        // Process.
        if (driverSocketProcess == null)
          {
            // With the default path this runs /usr/local/bin/domserv -dh.
            String cmd = driverSocketExe + " -dh";
            try
              {
                driverSocketProcess = Runtime.getRuntime().exec(cmd);
              }
            catch (IOException ex)
              {
                // On failure the field stays null, so this call returns null and the next call
                // tries to start the process again.
                getLogger().error("Problem starting driver socket layer using: " +
                        cmd + " " + ex);
                ex.printStackTrace();
              }
          }
        return driverSocketProcess;
      }

    public int getMaxDataMsgsInFlight()
      {
        return maxDataMsgsInFlight;
      }

    public int getMaxMoniMsgsInFlight()
      {
        return maxMoniMsgsInFlight;
      }

    private void setMaxDataMsgsInFlight(int maxMsgs)
      {
        maxDataMsgsInFlight = maxMsgs;
      }

    private void setMaxMoniMsgsInFlight(int maxMsgs)
      {
        maxMoniMsgsInFlight = maxMsgs;
      }

    public String getProcdir()
      {
        return procdir;
      }

    public String getDevdir()
      {
        return devdir;
      }

    public int getMaxCards()
      {
        return maxCards;
      }

    public int getMaxChannelsPerCard()
      {
        return maxChannelsPerCard;
      }

    public int getDomsPerCard()
      {
        return domsPerCard;
      }

    public int getDomsPerDomhub()
      {
        return domsPerDomhub;
      }

    public int getMaxCardMsgSize()
      {
        return maxCardMsgSize;
      }

    public int getStartServerPort()
      {
        return startServerPort;
      }

    private void setStartServerPort(int startServerPort)
      {
        this.startServerPort = startServerPort;
      }

    public String getMode()
      {
        return mode;
      }

    /**
     * Stores the value as given, with no check against known modes; the default is real.
     */
    private void setMode(String mode)
      {
        this.mode = mode;
      }

    public static String getVersionString()
      {
        return versionString;
      }


    public String getRmiHost()
      {
        return rmiHost;
      }

    /**
     * Public, so it can replace the host after construction, including the canonical name set by
     * the no-argument constructor.
     */
    public void setRmiHost(String host)
      {
        rmiHost = host;
      }

    public int getRevMB()
      {
        return revMB;
      }

    public void setRevMB(int revMB)
      {
        this.revMB = revMB;
      }

    public int getMsgStatPeriod()
      {
        return msgStatPeriod;
      }

    public void setMsgStatPeriod(int msgStatPeriod)
      {
        this.msgStatPeriod = msgStatPeriod;
      }

    public int getTcalibPeriod()
      {
        return tcalibPeriod;
      }

    public void setTcalibPeriod(int tcalibPeriod)
      {
        this.tcalibPeriod = tcalibPeriod;
      }

    public int getMonitorPeriod()
      {
        return monitorPeriod;
      }

    public void setMonitorPeriod(int monitorPeriod)
      {
        this.monitorPeriod = monitorPeriod;
      }

    public boolean isUseDOMReservation()
      {
        return useDOMReservation;
      }

    public void setUseDOMReservation(boolean useDOMReservation)
      {
        this.useDOMReservation = useDOMReservation;
      }

    public String getTermServerProps()
      {
        return termServerProps;
      }

    public void setTermServerProps(String termServerProps)
      {
        this.termServerProps = termServerProps;
      }

    private void setUseDomServ(boolean useDS)
      {
        useDomServ = useDS;
      }

    public boolean getUseDomServ()
      {
        return useDomServ;
      }

    private void setLogDriverIO(boolean logDev)
      {
        logDriverIO = logDev;
      }

    public boolean getLogDriverIO()
      {
        return logDriverIO;
      }

    /**
     * Returns the same constant as getVersionString.
     */
    public static String getVersionstring()
      {
        return versionString;
      }

    public int getMaxDOMsPerChannel()
      {
        return maxDOMsPerChannel;
      }

    public boolean isConfigured()
      {
        return configured;
      }

    public void setConfigured()
      {
        configured = true;
      }

    /**
     * The logger is created on first use.
     */
    private Log getLogger()
      {
        if (null == logger)
          {
            logger = LogFactory.getLog(DHConfig.class.getName());

          }
        return logger;
      }
  }
