/*
 * Runs STF from the command line against DOR cards provided by stubs/dor-driver.sh, which connects
 * to DOMStandIn threads started in configboot. The driver prints a line of -D settings, and these
 * become system properties before STFAppCommandLine runs. The test then checks the stored results,
 * that every DOM returned to iceboot, and that DorDOM reports a failed run-state change when its
 * DORPair throws on every call.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.stf.domio.DomIOException;
import icecube.daq.stf.domio.DorDOM;
import icecube.daq.stf.dorutil.DOR;
import icecube.daq.stf.dorutil.DORPair;
import icecube.daq.stf.dorutil.DORSerialCom;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;

import junit.framework.TestCase;

import standin.dom.DOMStandIn;

/**
 * STF from the command line on this machine's DOR cards: the DOR driver
 * stand-in (stubs/dor-driver.sh, which needs socat) joined to DOM stand-ins
 * started in configboot.
 */
public class DORCommandLineTest
    extends TestCase
{
    /**
     * A third main board that is not in MAINBOARDS, so it has no row in the database. It runs on
     * port + 2, next to the two DOMs from startDOMs.
     */
    private static final String THIRD = "00aa11bb22cc";

    public DORCommandLineTest(String name)
    {
        super(name);
    }

    public void testDorCards()
        throws Exception
    {
        DOMProdTestDB db = StandIns.createDatabase();
        int port = StandIns.startDOMs(DOMStandIn.CONFIGBOOT);
        Thread third = new Thread(new DOMStandIn(THIRD, port + 2,
                                                 DOMStandIn.CONFIGBOOT));
        third.setDaemon(true);
        third.start();

        // The temp file is deleted so that only its unused path is passed to the driver as a
        // directory.
        File dir = File.createTempFile("stfdor", "");
        dir.delete();
        Process driver = new ProcessBuilder("stubs/dor-driver.sh",
                                            dir.getPath(), "" + port).
            redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // The driver's first line of output holds all the settings, and a null line means the
            // script ended without printing any.
            String settings = new BufferedReader(new InputStreamReader(
                driver.getInputStream())).readLine();
            assertNotNull("stubs/dor-driver.sh failed (socat installed?)",
                          settings);
            String[] defines = settings.split(" ");
            for (int i = 0; i < defines.length; i++) {
                int eq = defines[i].indexOf('=');
                // Each word drops its first two characters and splits at the first '='. For
                // example, -Dstf.dor.driver=/tmp/d sets stf.dor.driver to /tmp/d.
                System.setProperty(defines[i].substring(2, eq), defines[i].substring(eq + 1));
            }
            // Checks that DOR uses the driver path that was just set as a property.
            assertEquals(System.getProperty("stf.dor.driver"), DOR.DRIVER_PATH);

            new STFAppCommandLine(StandIns.TESTS, true, 1, 25f).run();
            assertEquals("2 tests x 2 DOMs stored against the DOMs", 4,
                         StandIns.count(db, "select count(*) from STFResult r," +
                                        "Product p where r.prod_id=p.prod_id" +
                                        " and p.tag_serial like 'TS%'"));
            // The total is also 4, so the third DOM, which has no database entry, stored nothing.
            assertEquals("The third main board is not in the database", 4,
                         StandIns.count(db, "select count(*) from STFResult"));
            for (int i = 0; i < 3; i++) {
                // All three DOMs, including the third, must answer a CR with the six characters ">
                // \r\n> ".
                assertEquals("DOM " + i + " back in iceboot", "> \r\n> ",
                             reply(port + i, 6));
            }

            // the DOM takes the change to STF, but its device stays busy
            DORPair busy = (DORPair) Proxy.newProxyInstance(
                DORPair.class.getClassLoader(), new Class[] { DORPair.class },
                (p, m, a) -> { throw new FileNotFoundException("busy"); });
            String dev = DOR.DEVICE_PREFIX + "0w0dA";
            // Every call on the DORPair proxy throws FileNotFoundException, so the device can
            // never be reached through it.
            DorDOM dom = new DorDOM(dev, new DORSerialCom(dev, 4096), busy, 0);
            try {
                dom.setRunState((byte) 3);
                fail("The change is not confirmed");
            } catch (DomIOException e) {
                // The run state stays 2, the value STFAppDOMHubTest checks as iceboot, because the
                // change to 3 was never confirmed.
                assertEquals(2, dom.getRunState());
            }
        } finally {
            // The driver process is stopped and waited for even when an assertion fails, so it
            // does not outlive the test.
            driver.destroy();
            driver.waitFor();
        }
    }

    /**
     * Sends a bare CR to a DOM stand-in and reads its reply.
     */
    private static String reply(int port, int length)
        throws Exception
    {
        Socket sock = new Socket("127.0.0.1", port);
        // The 2 s timeout stops a DOM that sends fewer than length characters from hanging the
        // test.
        sock.setSoTimeout(2000);
        sock.getOutputStream().write('\r');
        InputStream in = sock.getInputStream();
        StringBuffer out = new StringBuffer();
        try {
            // Reading stops at length characters, at end of stream, or at the timeout. With length
            // 6, "> \r\n> " is read in full.
            while (out.length() < length) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                out.append((char) b);
            }
        } catch (SocketTimeoutException timeout) {
            // what came so far is the reply
        } finally {
            sock.close();
        }
        return out.toString();
    }
}
