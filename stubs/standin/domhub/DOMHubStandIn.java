/*
 * Stand-in for a DOMHub server (a server commanding DOR cards on another machine, which this
 * project does not hold): a plain stand-in, not that server. It exports the project's DOMHubCom
 * under an RMI name on this machine over DOM stand-ins (stubs/standin/dom) on consecutive TCP
 * ports, which it talks to with the project's SocketSerialCom.
 *
 * DOM i is on card 0, channel i/2, subchannel i%2. Powering the channels down only refuses
 * run-state changes and channels until they are powered up again; powering them up reboots
 * every DOM into iceboot and reads its main board ID. The status list keeps the last known
 * values. Run state 2 = iceboot, 3 = STF; the only channel type is 4, which names the DOM's own
 * port.
 */
package standin.domhub;

import icecube.daq.domhub.common.ChannelUnavailableException;
import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMSocketChannel;
import icecube.daq.domhub.common.DOMStatus;
import icecube.daq.domhub.common.DOMStatusList;
import icecube.daq.domhub.common.messaging.SocketSerialCom;

import java.io.IOException;
import java.net.URI;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;

/**
 * A DOMHub over DOM stand-ins.
 */
public class DOMHubStandIn
    implements DOMHubCom
{
    /** Keeps the hub of main() from being collected. */
    private static DOMHubStandIn running;

    private String host;
    private int basePort;
    private boolean powered;
    /** Main board ID of each DOM, null where none answered. */
    private String[] ids;
    private byte[] reservation;
    private byte[] runState;

    /**
     * Creates a hub over DOM stand-ins and powers its channels up.
     *
     * @param host host of the DOM stand-ins
     * @param basePort port of the first DOM
     * @param count number of DOMs
     */
    public DOMHubStandIn(String host, int basePort, int count)
    {
        this.host = host;
        this.basePort = basePort;
        ids = new String[count];
        reservation = new byte[count];
        runState = new byte[count];
        powerUpAllChannels();
    }

    /**
     * Binds the hub under an RMI name of the form //localhost[:port]/name, creating the
     * registry in this JVM if none runs on that port.
     *
     * @param rmiName RMI name
     */
    public void export(String rmiName)
        throws Exception
    {
        System.setProperty("java.rmi.server.hostname", "localhost");
        URI uri = new URI("rmi:" + rmiName);
        int port = uri.getPort() < 0 ? Registry.REGISTRY_PORT : uri.getPort();
        Registry registry;
        try
        {
            registry = LocateRegistry.createRegistry(port);
        }
        catch (RemoteException e)
        {
            registry = LocateRegistry.getRegistry("localhost", port);
        }
        registry.rebind(uri.getPath().substring(1),
                        UnicastRemoteObject.exportObject(this, 0));
    }

    /**
     * Power down every channel.
     */
    public synchronized void powerDownAllChannels()
    {
        powered = false;
        System.out.println("Channels powered down");
    }

    /**
     * Power up every channel: each DOM is rebooted into iceboot and its ID read.
     */
    public synchronized void powerUpAllChannels()
    {
        powered = true;
        for (int i = 0; i < ids.length; i++)
        {
            try
            {
                // "r" leaves configboot and REBOOT leaves STF; iceboot just echoes them
                ids[i] = ask(i, "r\rREBOOT\rdomid\r", true);
                runState[i] = 2;
                System.out.println("DOM " + ids[i] + " on port " + (basePort + i) +
                                   ": card 0 channel " + i / 2 + " subchannel " + i % 2);
            }
            catch (IOException e)
            {
                ids[i] = null;
                System.out.println("No DOM on port " + (basePort + i) + ": " + e);
            }
        }
    }

    /**
     * Get the status of every DOM.
     *
     * @return status list
     */
    public synchronized DOMStatusList getDOMStatusList()
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] != null)
            {
                list.add(new DOMStatus(ids[i], reservation[i], runState[i], 0, i / 2, i % 2));
            }
        }
        return new DOMStatusList(list);
    }

    /**
     * Set the reservation of a DOM.
     */
    public synchronized void reserveDOM(String DOMID, byte res)
        throws DHDriverException
    {
        int i = find(DOMID);
        if (i < 0)
        {
            throw new DHDriverException("No DOM " + DOMID);
        }
        reservation[i] = res;
        System.out.println("DOM " + DOMID + " reservation " + res);
    }

    /**
     * Change the run state of a DOM by talking to it on its port.
     */
    public synchronized void chgDOMRunState(String DOMID, byte res, byte state)
        throws DHDriverException
    {
        int i = find(DOMID);
        if (i < 0 || !powered || res != reservation[i] || state < 2 || state > 3)
        {
            throw new DHDriverException("Cannot set run state " + state + " of DOM " + DOMID);
        }
        try
        {
            // from either state, through iceboot; then iceboot echoes "domid" and STF refuses it
            String reply = ask(i, (state == 3 ? "REBOOT\rstf\r" : "REBOOT\r") + "domid\r", false);
            runState[i] = reply.indexOf("ERR") >= 0 ? (byte) 3 : (byte) 2;
        }
        catch (IOException e)
        {
            throw new DHDriverException("DOM " + DOMID + ": " + e);
        }
        System.out.println("DOM " + DOMID + " run state " + runState[i]);
    }

    /**
     * Open a channel to a DOM: its own port.
     */
    public synchronized DOMSocketChannel getServerChannel(String DOMID, byte res, byte type)
        throws ChannelUnavailableException
    {
        int i = find(DOMID);
        if (i < 0 || !powered || res != reservation[i] || type != 4)
        {
            throw new ChannelUnavailableException("No channel " + type + " to DOM " + DOMID);
        }
        return new DOMSocketChannel(host, basePort + i);
    }

    /**
     * Close a channel to a DOM; nothing is held open here.
     */
    public synchronized void closeServerChannel(String DOMID, byte res, byte type)
        throws ChannelUnavailableException
    {
        if (find(DOMID) < 0)
        {
            throw new ChannelUnavailableException("No DOM " + DOMID);
        }
    }

    /**
     * Sends text to DOM i and returns what it answers up to the echo of "domid", or the line
     * after that (the ID).
     */
    private String ask(int i, String text, boolean idLine)
        throws IOException
    {
        SocketSerialCom com = new SocketSerialCom(host, basePort + i);
        com.connect("domhub");
        try
        {
            com.send(text);
            String reply = com.receive("domid\r\n");
            return idLine ? com.receive("\r\n").trim() : reply;
        }
        finally
        {
            com.disconnect();
        }
    }

    /**
     * Returns the index of a DOM, or -1.
     */
    private int find(String DOMID)
    {
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] != null && ids[i].equals(DOMID))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs a hub until killed.
     *
     * @param args rmiName domHost domBasePort numDOMs
     */
    public static void main(String[] args)
        throws Exception
    {
        if (args.length != 4)
        {
            System.err.println("usage: java standin.domhub.DOMHubStandIn " +
                               "//localhost[:port]/name domHost domBasePort numDOMs");
            System.exit(1);
        }
        running = new DOMHubStandIn(args[1], Integer.parseInt(args[2]),
                                    Integer.parseInt(args[3]));
        running.export(args[0]);
        System.out.println("DOMHub " + args[0] + " ready");
    }
}
