/*
 * Drives a DOM over a serial link taken from a DORPair, on top of the base class's single-borrower
 * lock. The constructor connects, probes the state and asks for run state 2, so each new instance
 * starts in iceboot. A state change sends a command, drops the link, then takes fresh links from
 * the pair and probes until the DOM reports the wanted state. returnSerialCom likewise reopens a
 * link after the base class releases the old one. verifyRunState tells the states apart by the
 * prompt left after three carriage returns.
 */
package icecube.daq.stf.domio;

import icecube.daq.domhub.common.messaging.SerialCom;
import icecube.daq.stf.dorutil.DORPair;
import icecube.daq.stf.dorutil.DORSerialCom;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/*
 * Run states: 1 = configboot, 2 = iceboot, 3 = stf.
 */

public class DorDOM extends DirectDOM
{
    /**
     * Milliseconds slept before each reconnect attempt in setRunState; RETRIES bounds the attempts
     * there and in returnSerialCom.
     */
    public static final int TIMEOUT = 500; // 500 msec
    public static final int RETRIES = 10;
    private DORPair pair;
    /**
     * Which DOM of the pair this is; 0 is shown as A and any other value as B.
     */
    private int dom;

    public DorDOM(String DOMID, DORSerialCom serialCom,DORPair pair,int dom)
         throws IOException
    {

        this.DOMID = DOMID;
        this.pair = pair;
        this.dom = dom;
        serial = null;
        logger = Logger.getLogger ("icecube.daq.stf.domio");
        reservation = 0;
        this.serialCom = serialCom;
        serialCom.connect("stf");
        // The lock must be free before setRunState, which throws otherwise, and runState must be
        // probed first so setRunState picks the right command; a DOM found already in iceboot
        // returns at once.
        serialLock = true;
        runState = verifyRunState();
        setRunState((byte) 2);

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
        // After the base class drops the connection, a new one is taken from the pair.
        // IOExceptions are retried with no pause, after closing the failed link; DomIOException
        // aborts at once. If all attempts fail, DomIOException is thrown.
        for (int i=0;i<RETRIES;i++) {
            // Each attempt takes a new link from the pair instead of reusing the one that failed.
            serialCom = pair.getSerialCom(dom);
            try {
                serialCom.connect("stf");
                runState = verifyRunState();
                return;
            }
            catch (DomIOException e) { throw e; }
            catch (IOException e) { try { serialCom.disconnect(); } catch (Exception f) {}
                logger.info("Failed to reestablish connection");
            }
        }
        throw new DomIOException(DOMID+" failed to reestablish connection");
    }


    /**
     * Unlike the base class, this can move to iceboot or stf from any probed state, because each
     * change ends with a fresh link and a new probe.
     */
    public synchronized void setRunState(byte state)
        throws DomIOException, IOException
    {
        if (!serialLock) {
            logger.error(DOMID+" does not have lock on its SerialCom...cannot change run state");
            throw new DomIOException(DOMID+" does not have lock on its SerialCom...cannot change run state");
        }
        // A request equal to the current state succeeds without touching the link, so asking a
        // configboot DOM for state 1 also returns here.
        if (runState == state) {
            logger.info(DOMID+" run state successfully set to "+state);
            return;
        }

        else if (state != 3 && state != 2) {
            logger.error("Runstate "+state+" is not supported");
            throw new DomIOException("Runstate "+state+" is not supported");
        }
        
        logger.info("Changing run state for "+DOMID+" to "+state);

        if (state == 3) {
            serialCom.send("stf\r");
            serialCom.disconnect();
        }
        else if (state == 2) {
            // From stf the DOM is rebooted; from any other state, such as configboot, a single "r"
            // is sent. Example: runState 1 and state 2 sends "r".
            if (runState == 3) serialCom.send("REBOOT\r");
            else serialCom.send("r");  // sent from config boot
            serialCom.disconnect();
        }

        // Each attempt first waits TIMEOUT; 10 × 500 ms gives at least 5 s in all. A
        // FileNotFoundException retries without disconnecting, and a wrong state aborts. If every
        // attempt fails, DomIOException is thrown and runState is unchanged.
        for (int i=0;i<RETRIES;i++) {
            try { Thread.sleep(TIMEOUT); } catch (InterruptedException f) {}
            try {
                serialCom = pair.getSerialCom(dom);
                serialCom.connect("stf");
                if (verifyRunState() != state) {
                    logger.error(DOMID+" failed state change from " + runState + " to "+state);
                    // runState still holds the old state here, so the message names the state
                    // being left; the DomIOException handler below closes the link before
                    // rethrowing.
                    throw new DomIOException(DOMID+" failed state change from " + runState + " to "+state);
                }
                runState = state;
                return;
            }
            catch (FileNotFoundException e) { logger.info(DOMID+" on reconnect received -EBUSY....retrying"); }
            catch (DomIOException e) { try { serialCom.disconnect(); } catch (Exception f) {} throw e;}
            catch (IOException e) { try { serialCom.disconnect(); } catch (Exception f) {}
                logger.info(e+"Failed to reestablish connection");
            }
        }
        throw new DomIOException(DOMID+" failed state change from " + runState + " to "+state);
        
        
        
 
    }

    /**
     * Determines the current run state of the DOM.
     */
    protected byte verifyRunState() throws IOException, DomIOException {
        // Requires serialCom to be a DORSerialCom; any other link fails with ClassCastException.
        DORSerialCom dorSerialCom = (DORSerialCom)serialCom;
        // flush the serial port
        dorSerialCom.receive();
        serialCom.send("\r");
        try
            { Thread.sleep(100);}
        catch (InterruptedException e){}
        // Replies to three carriage returns, each given 100 ms, are joined into one string whose
        // last token is the most recent prompt.
        String rcvStr = dorSerialCom.receive();
        serialCom.send("\r");
        try
            { Thread.sleep(100);}
        catch (InterruptedException e){}
        rcvStr = rcvStr + dorSerialCom.receive();
        serialCom.send("\r");
        try
            { Thread.sleep(100);}
        catch (InterruptedException e){}
        rcvStr = rcvStr + dorSerialCom.receive();
        
        
        StringTokenizer st = new StringTokenizer(rcvStr,"\r\n ");
        String tok = null;
        while (st.hasMoreTokens()) tok = st.nextToken();

        // Null means that nothing, or only carriage returns, line feeds and spaces, came back.
        if (tok == null) {
            logger.error("Unable to determine DOM run state");
            throw new DomIOException("Unable to determine DOM run state");
        }
        
        if (tok.equals(">")) {
            serialCom.send(" crlf domid type type\r");
            dorSerialCom.receive(">",1000);
            dorSerialCom.receive("crlf domid type type\r\n",1000);
            String id = dorSerialCom.receive("\r\n",1000);
            // DOMID is replaced by the id the DOM reports, read with a 1000 ms limit after the
            // echo.
            DOMID = new StringTokenizer(id,"\r\n").nextToken();
            logger.info("Found DOM in iceboot state with DOMID "+DOMID);
            // Consuming the trailing prompt leaves the link at a point where the next command can
            // start.
            dorSerialCom.receive("> ");
            return 2;
        }
        else if (tok.equals("#")) {
            logger.info("Found DOM in configboot state");
            try {
            Thread.sleep(200);
            }
            catch (Exception e) { }
            return 1;
        }
        else {
            // With neither prompt, the first token of the whole reply is checked, and a reply
            // starting with ERR marks stf.
            tok = new StringTokenizer (rcvStr).nextToken();
            if (tok.startsWith("ERR")) {
                logger.info("Found DOM in stf state");
                // Sends a further command and reads its echo and the OK line, so nothing is left
                // unread for the next user of the link.
                serialCom.send ("QWERTY\r");
                dorSerialCom.receive("QWERTY");
                dorSerialCom.receive("OK\r\n");
                return 3;
            }
            else {
                logger.error("Unable to determine DOM run state");
                throw new DomIOException("Unable to determine DOM run state");
            }
        }
        
    }

    /**
     * Retrieves the Card/Pair/DOM wire pair for the DOM.
     *
     * @return the wire pair
     */
    public String getWirePair() {
        // Example: card 2, pair number 3 and dom 0 give "c2w3dA".
        return  "c"+pair.getCardNumber()+
        "w"+pair.getNumber()+
        "d"+(dom==0?"A":"B");

    }

}
