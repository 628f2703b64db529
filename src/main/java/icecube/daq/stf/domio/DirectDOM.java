package icecube.daq.stf.domio;

import icecube.daq.domhub.common.messaging.SerialCom;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Abstract implementation of point to point DOM I/F.
 *
 * Run states: 2 = iceboot, 3 = stf.
 */

public abstract class DirectDOM implements DOM
{

    protected Logger logger;
    protected String DOMID;
    protected byte reservation;
    protected byte runState;
    protected SerialCom serialCom;
    /**
     * True while this object holds the SerialCom itself. getSerialCom sets it false when a client
     * takes it, and returnSerialCom sets it back to true.
     */
    protected boolean serialLock;
    protected String serial;

    /**
     * Retrieves the DOMID.
     *
     * @return DOMID
     */
    public synchronized String getDOMID() {
        return DOMID;
    }


    /**
     * Sets the serial number.
     *
     * @param serial the serial number.
     */
    public synchronized  void setSerial(String serial) {
        this.serial = serial;
    }


        /**
     * Retrieves the serial number.
     *
     * @return retrieves the serial number.
     */
    public synchronized String getSerial() {
        return this.serial;
    }

    /**
     * Retrieves the reservation.
     *
     * @return DOM reservation (if known)
     */
    public synchronized byte getReservation() {
        return reservation;
    }


    /**
     * Sets the DOM reservation.
     *
     * @param reservation the reservation
     */
    public synchronized void setReservation(byte reservation) {
        this.reservation = reservation;
        logger.info(DOMID+" reservation successfully set to "+reservation);
    }


    /**
     * Retrieves the run state.
     *
     * @return DOM run state (if known)
     */
    public synchronized byte getRunState() {
        return runState;
    }


    /**
     * Changes the run state.
     *
     * @param state the new runstate
     */
    public synchronized void setRunState(byte state) throws IOException, DomIOException {

        // State changes talk over serialCom, so they are refused while a client holds it.
        if (!serialLock) {
            logger.error(DOMID+" does not have lock on its SerialCom...cannot change run state");
            throw new DomIOException(DOMID+" does not have lock on its SerialCom...cannot change run state");
        }
        // A request for the current state returns at once. From any state other than 2, a request
        // for a different state returns silently with no change.
        if (runState == state) {
            logger.info(DOMID+" run state successfully set to "+state);
            return;
        }
        // only a change out of iceboot is handled
        if ((runState != 2))
            return;
        else if (state != 3) {
            logger.error("Runstate "+state+" is not supported");
            throw new DomIOException("Runstate "+state+" is not supported");
        }

        logger.info("Changing run state for "+DOMID+" to "+state);

        // Sends the command, waits 100 ms and discards the echoed line. runState changes only
        // after the DOM itself reports the new state.
        serialCom.send("stf\r");
        try
            { Thread.sleep(100);}
        catch (InterruptedException e) {}
        serialCom.receive("\r\n");  // echo of STF command
        if (verifyRunState() != state) {
            logger.error(DOMID+" failed state change from " +
                runState + " to "+state);
            throw new DomIOException(DOMID+" failed state change from " +
                runState + " to "+state);
        }
        runState = state;
    }

    /**
     * Retrieves a reference to a class which conforms to the
     * SerialCom I/F allowing clients to communicate with DOM.
     * The DOM must be in the STF runstate.  Subsequent calls
     * to this method will fail until the returnSerialCom()
     * method is called.  Once returned, this method can once again
     * be called and a new SerialCom class retrieved.
     *
     * @return SerialCom	the new connection
     */

    public synchronized SerialCom getSerialCom() throws DomIOException {

        if (!serialLock) {
            logger.error("SerialCom for "+DOMID+" already provided");
            throw new DomIOException("SerialCom for "+DOMID+" already provided");
        }
        // grab lock
        serialLock = false;
        logger.info("SerialCom provided for "+DOMID);
        return serialCom;
    }

    /**
     * Terminates the connection and allows calls to getSerialCom()
     * to proceed normally. The class cannot use the SerialCom prior
     * to this call.
     *
     * @param sCom serialcom passed back
     */

    public synchronized void returnSerialCom(SerialCom sCom)
        throws IOException, DomIOException {

        // Only checks identity against the current field, then disconnects, clears it and releases
        // the lock. Subclasses must open a new connection after calling this.
        if (sCom != serialCom) {
            logger.error("Received SerialCom for DOM "+DOMID+" does not match");
            throw new DomIOException("Received SerialCom for DOM "+DOMID+" does not match");
        }

        try
            { sCom.disconnect(); }
        catch (IOException e) {
            // A failed disconnect is only logged; the lock is still released.
            logger.warn("Serial disconnect for DOM "+DOMID+" failed");
        }
        serialCom = null;
        serialLock = true;
    }

    /**
     * Determines the current run state of the DOM.
     */
    protected byte verifyRunState() throws IOException, DomIOException {
        logger.info("Sending "+DOMID+" crlf domid type type");
        // In iceboot the command is echoed and the DOMID printed; a reply starting "ERR" is taken
        // as STF state. If the first line holds no token, one more line is read.
        serialCom.send(" crlf domid type type\r");
        String rcvStr = null;
        try
            { rcvStr = new StringTokenizer (serialCom.receive("\r\n"),"\r\n >").nextToken(); }
        catch (NoSuchElementException e) {
            rcvStr = new StringTokenizer (serialCom.receive("\r\n"),"\r\n >").nextToken();
        }
        logger.info("Reply from "+DOMID+": "+rcvStr);
        if (rcvStr.startsWith("crlf")) {
            String id = serialCom.receive("\r\n");
            // Side effect: DOMID is overwritten with the ID the DOM reports.
            DOMID = new StringTokenizer(id,"\r\n").nextToken();
            logger.info("Found DOM in iceboot state with DOMID "+DOMID);
            serialCom.receive(">");
            return 2;
        }
        else if (rcvStr.startsWith("ERR")) {
            serialCom.receive("\r\n");
            logger.info("Found DOM in STF state");
            return 3;
        }
        else {
            logger.error("Unable to determine DOM run state");
            throw new DomIOException("Unable to determine DOM run state");
        }
    }


    /**
     * Destructor like method.  Unlike C++, java has no destructor so
     * this method provides similar access
     */
    protected void finalize() throws Throwable { 
        serialCom.disconnect();
    }

    /**
     * All disconnect failures, including a null serialCom, are ignored.
     */
    public void dispose() { 
        try
            { serialCom.disconnect(); }
        catch (Exception e) {
        }
    }



}
