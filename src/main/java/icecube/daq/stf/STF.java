/*
 * Starts either the GUI or a command-line test run, chosen only by the argument count. No
 * arguments opens the GUI. Four, five or seven arguments build an STFAppCommandLine from the input
 * directory, the DOM-test flag, the iteration count and the temperature, plus either one address
 * or an address, base port and port count. Any other count prints usage. Console logging is set up
 * first.
 */
package icecube.daq.stf;

import icecube.daq.stf.stfapp.STFAppCommandLine;
import icecube.daq.stf.stfapp.STFAppGUI;

import org.apache.log4j.BasicConfigurator;

public class STF
{
    public static void main(String[] args)

    {

        // Gives log4j a console appender on the root logger before any application code logs.
        BasicConfigurator.configure();

        // Any exception, including a bad number or one thrown from run(), is printed in one line
        // before the usage text, rather than as a stack trace.
        try {
            if (args.length == 5) {
                // With five arguments the fifth is the DOM Hub address; any second argument other
                // than "true", in any case, gives false.
                new STFAppCommandLine(args[0],new Boolean(args[1]).booleanValue(),
                                      Integer.parseInt(args[2]),Float.parseFloat(args[3]),args[4]).run();
            }
            else if (args.length == 4) {
                new STFAppCommandLine(args[0],
                                      new Boolean(args[1]).booleanValue(),
                                      Integer.parseInt(args[2]),
                                      Float.parseFloat(args[3])).run();
            }
            else if (args.length == 7) {
                // With seven arguments the last three are passed on as strings, so no port number
                // is parsed here.
                new STFAppCommandLine(args[0],new Boolean(args[1]).booleanValue(),
                                      Integer.parseInt(args[2]),
                                      Float.parseFloat(args[3]),args[4],args[5],
                                      args[6]).run();
            }
            else if (args.length == 0) {
               new STFAppGUI().run();
            }
            else {
                usage();
            }
        }
        catch (Exception e) { System.out.println(e); usage(); }

    }

    public static void usage()
    {
        System.out.println("Usage:");
        System.out.println("No args: starts GUI");
        System.out.println("java STF inDir , domtest{true/false} , #iterations , temperature , dhAddr: Loads tests at inDir,  Connects to DOM Hub at dhAddr, runs #iterations , temp = temperature");
        System.out.println("java STF inDir , domtest{true/false} , #iterations , temperature, Loads tests at inDir, runs #iterations , temp = temperature");
        System.out.println("java STF inDir , domtest{true/false , #iterations, temperature,  TSAddr , bport , numPorts: Loads tests at inDir, connects to Terminal Server at TSAddr, with base port bport and numPorts number of Ports, runs #iterations , temp = temperature");
    }
    
}
