/*
 * Runs STFAppCommandLine against DOMStandIn threads on a terminal server at localhost. It checks
 * result counts for main-board and DOM runs, that nothing is stored when there are no DOMs or no
 * tests, that a run returns when a DOM never answers, and that STF.main prints usage for bad
 * arguments.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.stf.STF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import junit.framework.TestCase;

import standin.dom.DOMStandIn;

/**
 * STF from the command line on a terminal server's DOMs.
 */
public class STFAppCommandLineTest
    extends TestCase
{
    /**
     * A query prefix that needs only a Product column condition appended to count the results
     * stored against that kind of product.
     */
    private static final String RESULTS_OF =
        "select count(*) from STFResult r,Product p" +
        " where r.prod_id=p.prod_id and p.";

    public STFAppCommandLineTest(String name)
    {
        super(name);
    }

    public void testTerminalServer()
        throws Exception
    {
        DOMProdTestDB db = StandIns.createDatabase();
        String port = "" + StandIns.startDOMs(DOMStandIn.ICEBOOT);

        // Per the assertion below, 2 is the number of iterations and "2" is the number of ports
        // starting at port.
        new STFAppCommandLine(StandIns.TESTS, false, 2, -20.5f, "localhost",
                              port, "2").run();
        assertEquals("2 tests x 2 DOMs x 2 iterations on the main boards", 8,
                     StandIns.count(db, RESULTS_OF + "hardware_serial is not null"));
        // 8 results with six parameter rows each gives 48.
        assertEquals("Every input and output is stored", 8 * 6,
                     StandIns.count(db, "select count(*) from STFResultParameter"));

        // With the flag true, the same DOMs store against the products created with tag serials
        // TS401P0000 and TS401P0001.
        new STFAppCommandLine(StandIns.TESTS, true, 1, 25f, "localhost", port,
                              "2").run();
        assertEquals("DOM tests are stored against the DOMs", 4,
                     StandIns.count(db, RESULTS_OF + "tag_serial like 'TS%'"));
    }

    public void testNothingToTest()
        throws Exception
    {
        DOMProdTestDB db = StandIns.createDatabase();
        // Nothing listens on port 1, so there are no DOMs to test.
        new STFAppCommandLine(StandIns.TESTS, false, 1, 0f, "localhost", "1",
                              "1").run();
        // The src directory holds no tests, so the two running DOMs are not tested.
        new STFAppCommandLine(new File("src").getAbsolutePath(), false, 1, 0f,
                              "localhost",
                              "" + StandIns.startDOMs(DOMStandIn.ICEBOOT),
                              "2").run();
        assertEquals(0, StandIns.count(db, "select count(*) from STFResult"));
    }

    public void testSilentDOM()
        throws Exception
    {
        StandIns.createDatabase();
        // Port 0 lets the system pick a free port. The connection STF makes waits in the backlog
        // until it is accepted below.
        ServerSocket server = new ServerSocket(0);
        new STFAppCommandLine(StandIns.TESTS, false, 1, 0f, "localhost",
                              "" + server.getLocalPort(), "1").run();
        // Reaching this point shows that run() returned even though nothing ever answered on the
        // socket.
        Socket sock = server.accept();
        // A read that waits 3 s throws, which fails the test instead of blocking it.
        sock.setSoTimeout(3000);
        InputStream in = sock.getInputStream();
        while (in.read() >= 0) {
            // what STF sent before it gave up
        }
        sock.close();
        server.close();
    }

    public void testUsage()
    {
        // System.out is swapped to capture the usage text and restored in the finally block, even
        // if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            STF.main(new String[] { "a", "b", "c" });
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().startsWith("Usage:"));
    }
}
