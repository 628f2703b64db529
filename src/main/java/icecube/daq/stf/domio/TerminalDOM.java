/*
 * Drives a DOM through a TCP socket to a host and port. The constructor connects, confirms within
 * a second that the DOM answers, frees the lock and probes the run state without changing it.
 * After the base class disconnects a returned link, returnSerialCom waits a second, opens a new
 * socket to the same address and probes again.
 */
package icecube.daq.stf.domio;

import icecube.daq.domhub.common.messaging.SerialCom;
import icecube.daq.domhub.common.messaging.SocketSerialCom;

import java.io.IOException;

import org.apache.log4j.Logger;

public class TerminalDOM extends DirectDOM
{

    private String host;
    private int port;


    public TerminalDOM(String DOMID, String host, int port)
         throws IOException, DomIOException
    {
        this.DOMID = DOMID;
        this.host = host;
        this.port = port;
        logger = Logger.getLogger ("icecube.daq.stf.domio");
        reservation = 0;
        serialCom = new SocketSerialCom(host, port);
        serialCom.connect("stf");
        // On failure checkConnect closes the socket and throws, so the constructor fails before
        // the lock is freed.
        checkConnect();

        serialLock = true;
        serial = null;

        runState = verifyRunState();
    }


    /**
     * Terminates the connection and allows calls to getSerialCom()
     * to proceed normally. The class cannot use the SerialCom prior
     * to this call.
     *
     * @param sCom serialcom passed back
     */

    public synchronized void returnSerialCom(SerialCom sCom)
        throws IOException, DomIOException 
    {
        super.returnSerialCom(sCom);
        try
            { Thread.sleep(1000);}
        catch (InterruptedException e) {}
        // re open connection
        serialCom = new SocketSerialCom(host, port);
        serialCom.connect("stf");
        runState = verifyRunState();
    }



    /**
     * Checks that the DOM answers within one second, otherwise fails.
     */
    private void checkConnect() throws IOException {
        serialCom.send("crlf domid type type\r");
        // Reading runs in its own thread because receive can block; the caller only waits a fixed
        // second and then checks the flag.
        class ConnectChecker implements Runnable {
            private volatile boolean communicating = false;

            public void run() {
                try {
                    String s = serialCom.receive("\r\n");
                    serialCom.receive("\r\n");
                    // If the first line is the echo, the reply line follows and the prompt is read
                    // too.
                    if (s.equals("crlf domid type type\r\n"))
                        serialCom.receive(">");
                    communicating = true;
                }
                catch (IOException e) {}
            }
            public boolean isCommunicating() { return communicating; }
        }
        ConnectChecker cc = new ConnectChecker();
        (new Thread(cc)).start();
        try
            {Thread.sleep(1000);}
        catch (InterruptedException e){}
        // A reader still blocked after a second leaves the flag false; the socket is closed and an
        // IOException with no message is thrown.
        if (!cc.isCommunicating())
        {
            serialCom.disconnect();
            throw new IOException();
        }
        logger.info("Established communication to "+host+":"+port);
    }

    /**
     * Retrieves the Card/Pair/DOM wire pair for the DOM.
     *
     * @return the wire pair
     */
    public String getWirePair() {
        // Example: port 4001 gives "4001".
        return  ""+port;
    }



    public void dispose() { 
        try
            { serialCom.disconnect(); }
        catch (Exception e) {
        }
    }


}
