/*
 * Runs STF through a DOMHubStandIn exported under an RMI name. The DOMs start in STF, as if left
 * there by an earlier run. A run against an unbound name stores nothing, and a run against the hub
 * stores results, releases each DOM and leaves it in iceboot. A second test makes every server
 * channel point at a closed port and checks that DOMHubDOM gives each channel back and throws a
 * plain IOException.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.domhub.common.DOMSocketChannel;
import icecube.daq.domhub.common.DOMStatus;
import icecube.daq.domhub.common.DOMStatusList;
import icecube.daq.domhub.common.messaging.SocketSerialCom;
import icecube.daq.stf.domio.DOMHubDOM;
import icecube.daq.stf.domio.DomIOException;

import java.io.IOException;
import java.net.ServerSocket;

import junit.framework.TestCase;

import standin.dom.DOMStandIn;
import standin.domhub.DOMHubStandIn;

/**
 * STF from the command line on the DOMs of a DOMHub.
 */
public class STFAppDOMHubTest
    extends TestCase
{
    public STFAppDOMHubTest(String name)
    {
        super(name);
    }

    public void testDOMHub()
        throws Exception
    {
        DOMProdTestDB db = StandIns.createDatabase();
        // the DOMs are still in STF from an earlier run
        int port = StandIns.startDOMs(DOMStandIn.STF);
        DOMHubStandIn hub = new DOMHubStandIn("localhost", port, 2);
        // The RMI port is taken from the clock and lies within 1000 of 32000, so repeated runs are
        // less likely to clash.
        String rmi = "//localhost:" + (32000 + (int) (System.nanoTime() % 1000)) + "/";
        hub.export(rmi + "hub");

        new STFAppCommandLine(StandIns.TESTS, false, 1, 10f, rmi + "nohub").run();
        assertEquals("Nothing is tested on a name not bound", 0,
                     StandIns.count(db, "select count(*) from STFResult"));

        new STFAppCommandLine(StandIns.TESTS, false, 1, 10f, rmi + "hub").run();
        assertEquals("2 tests x 2 DOMs", 4,
                     StandIns.count(db, "select count(*) from STFResult"));

        DOMStatusList list = hub.getDOMStatusList();
        assertEquals(2, list.getDOMCount());
        for (int i = 0; i < 2; i++) {
            DOMStatus status = list.getDOMStatus(i);
            assertEquals(StandIns.MAINBOARDS[i], status.getDOMID());
            // A reservation of 0 means the run released the DOM.
            assertEquals("Released", 0, status.getReservation());
            assertEquals("Back in iceboot", 2, status.getDOMRunState());

            // the DOM itself answers its ID, as in iceboot
            SocketSerialCom com = new SocketSerialCom("localhost", port + i);
            com.connect("test");
            com.send("domid\r");
            // In iceboot the DOM first echoes the command, so the echo is read up to its CRLF
            // before the ID line.
            com.receive("domid\r\n");
            assertEquals(StandIns.MAINBOARDS[i] + "\r\n", com.receive("\r\n"));
            com.disconnect();
        }
        // DOMHubDOM gets the second main board's wire pair from the hub.
        assertEquals("c0w0d1",
                     new DOMHubDOM(StandIns.MAINBOARDS[1], hub).getWirePair());
    }

    public void testChannelNotConnected()
        throws Exception
    {
        // The port is bound and then closed so that a connection to it is most likely refused.
        ServerSocket gone = new ServerSocket(0);
        final int refused = gone.getLocalPort();
        gone.close();
        // An array lets the anonymous subclass count the calls to closeServerChannel.
        final int[] closed = new int[1];
        DOMHubStandIn hub = new DOMHubStandIn("localhost",
            StandIns.startDOMs(DOMStandIn.ICEBOOT), 2)
        {
            public DOMSocketChannel getServerChannel(String id, byte r, byte t)
            {
                return new DOMSocketChannel("localhost", refused);
            }

            public void closeServerChannel(String id, byte r, byte t)
            {
                closed[0]++;
            }
        };
        DOMHubDOM dom = new DOMHubDOM(StandIns.MAINBOARDS[0], hub);
        // The second try shows that a failed attempt can be repeated, and the count rises from 1
        // to 2 because each failure hands back its channel.
        for (int i = 1; i <= 2; i++) {
            try {
                dom.getSerialCom();
                fail("Nothing listens on the channel");
            } catch (IOException e) {
                // The failure must come out as a plain IOException, not wrapped in a
                // DomIOException.
                assertFalse("Not handed out: " + e, e instanceof DomIOException);
                assertEquals("Channel given back", i, closed[0]);
            }
        }
    }
}
