package icecube.daq.stf.domio;

import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMSocketChannel;
import icecube.daq.domhub.common.DOMStatus;
import icecube.daq.domhub.common.DOMStatusList;
import icecube.daq.domhub.common.messaging.SerialCom;
import icecube.daq.domhub.common.messaging.SocketSerialCom;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

/**
 * Implementation of DOM I/F for DOMHubs.
 *
 */

public class DOMHubDOM implements DOM
{

    private String DOMID;
    private DOMHubCom domHubCom;
    private Logger logger;
    /**
     * Non-null exactly while a SerialCom is handed out; getSerialCom and returnSerialCom use it as
     * the lock.
     */
    private SerialCom serialCom;
    private String serial;

    /**
     * DOM constructor.
     *
     * @param DOMID DOMID of the DOM described by this class.
     * @param domHubCom used to communicate with DOM hub
     */
    public DOMHubDOM(String DOMID, DOMHubCom domHubCom)
    {
        this.DOMID = DOMID;
        this.domHubCom = domHubCom;
        serialCom = null;
        serial = null;
        logger = Logger.getLogger("icecube.daq.stf.domio");
    }


    /**
     * Retrieves the DOMID.
     *
     * @return DOMID
     */
    public String getDOMID() {
        return DOMID;
    }


    /**
     * Sets the serial number.
     *
     * @param serial the serial number.
     */
    public void setSerial(String serial) {
        this.serial = serial;
    }


    /**
     * Retrieves the serial number.
     *
     * @return serial the serial number.
     */
    public String getSerial() {
        return this.serial;
    }

    /**
     * Sets the DOM reservation.
     *
     * @param reservation the reservation
     */
    public void setReservation(byte reservation) throws IOException, DomIOException {

        // Any failure from the hub call is logged and rethrown as IOException, so the original
        // exception type is lost.
        try
            { domHubCom.reserveDOM(DOMID,reservation);}
        catch (Exception e) {
            logger.error(e);
            throw new IOException("IO Failure setting DOM Reservation");
        }
        // The reservation is read back from the hub to confirm it. A DOM missing from the status
        // list reads -1, so that case also raises DomIOException.
        if (reservation != getReservation()) {
            logger.error("Failure setting DOM Reservation -- reservations do not match");
            throw new DomIOException("Failure setting DOM Reservation -- reservations do not match");
        }
        logger.info(DOMID+" reservation successfully set to "+reservation);
    }


    /**
     * Changes the run state.
     *
     * @param runstate the new runstate
     */
    public void setRunState(byte runstate) 
        throws IOException, DomIOException {

        // The reservation currently reported by the hub is sent with the request; a failure
        // reading it also becomes an IOException here.
        try
            { domHubCom.chgDOMRunState(DOMID,getReservation(),runstate);}
        catch (Exception e) {
            logger.error(e);
            throw new IOException("IO Failure setting DOM Run State");
        }
        // Same read-back check as for the reservation; -1 for an unlisted DOM counts as a
        // mismatch.
        if (runstate != getRunState()) {
            logger.error("Failure setting DOM Run State -- run states do not match");
            throw new DomIOException("Failure setting DOM Run State -- run states do not match");
        }
        logger.info(DOMID+" runstate successfully set to "+runstate);
    }


    /**
     * Returns the reservation of the DOM.
     *
     * @return reservation
     */
    public byte getReservation() throws IOException {

        // Fetches the whole status list on every call and returns the first entry with this DOMID.
        // Only RemoteException is mapped to IOException.
        try {
            DOMStatusList domStatusList = domHubCom.getDOMStatusList();
            for (int i=0;i<domStatusList.getDOMCount();i++)
                if (domStatusList.getDOMStatus(i).getDOMID().equals(DOMID))
                    return domStatusList.getDOMStatus(i).getReservation();
            return -1;
        }

        catch (RemoteException e) {
            logger.error(e);
            throw new IOException("IO Failure retrieving DOM Reservation");
        }
    }

    /**
     * Returns the run state of the DOM.
     *
     * @return run state
     */
    public byte getRunState() throws IOException {

        try {
            DOMStatusList domStatusList = domHubCom.getDOMStatusList();
            for (int i=0;i<domStatusList.getDOMCount();i++)
                if (domStatusList.getDOMStatus(i).getDOMID().equals(DOMID))
                    return domStatusList.getDOMStatus(i).getDOMRunState();
            return -1;
        }

        catch (RemoteException e) {
            logger.error(e);
            throw new IOException("IO Failure retrieving DOM Run State");
        }
    }
    /**
     * Retrieves a reference to a class which conforms to the
     * SerialCom I/F allowing clients to communicate with DOM.
     * The DOM must be in the STF runstate.  Subsequent calls
     * to this method will fail until the returnSerialCom()
     * method is called.  Once returned, this method can once again
     * be called and a new SerialCom class retrieved.
     *
     * @return SerialCom    the new connection
     */

    public SerialCom getSerialCom() throws IOException, DomIOException {
        if (serialCom != null) {
            logger.error("SerialCom already provided for DOM "+DOMID);
            throw new DomIOException("SerialCom already provided for DOM "+DOMID);
        }
        // Channel type 4 must stay the same as the type closed in returnSerialCom and dispose.
        DOMSocketChannel dsc = getServerChannel((byte) 4);
        serialCom = new SocketSerialCom (dsc.getHost(),dsc.getPort());
        try {
            // Fixed 500 ms wait between obtaining the channel and connecting; an interrupt only
            // cuts it short.
            Thread.sleep(500);
        }
        catch (InterruptedException e) {}
        try
            { serialCom.connect("stf"); }
        catch (IOException e) {
            // Nothing is handed out and the channel is given back, so a later request can try
            // again; a failure closing it is ignored, as in returnSerialCom.
            serialCom = null;
            try
                { this.closeServerChannel((byte) 4); }
            catch (IOException f) {}
            throw e;
        }
        logger.info("SerialCom provided for "+DOMID+" "+dsc.getHost()+ ":"+dsc.getPort());
        return serialCom;
    }
    
    /**
     * Retrieves the Card/Pair/DOM wire pair for the DOM.
     *
     * @return the wire pair
     */
    public String getWirePair() {
        // Never throws. A DOM not in the list, or a remote failure, gives "Unknown". Card 1,
        // channel 2, subchannel 0 gives "c1w2d0".
        try {
            DOMStatusList domStatusList = domHubCom.getDOMStatusList();
            for (int i=0;i<domStatusList.getDOMCount();i++)
                if (domStatusList.getDOMStatus(i).getDOMID().equals(DOMID)) {
                    DOMStatus s = domStatusList.getDOMStatus(i);
                    return "c"+s.getCard()+"w"+s.getChannel()+"d"+s.getSubchannel();
                }
            return "Unknown";
        }
        catch (RemoteException e) {
            logger.error(e);
            return "Unknown";
        }
    }

    /**
     * Gets a communication socket to the DOM.
     *
     * @param channelType channel type to request
     * @return DOMSocketChannel describes TCP/IP channel
     * @throws IOException on failure
     */
    private DOMSocketChannel getServerChannel(byte channelType) throws IOException {
        try
            {return domHubCom.getServerChannel(DOMID,getReservation(),channelType);}
        catch (Exception e) {
            logger.error(e);
            throw new IOException("ServerChannel request failed"); }

    }




    /**
     * Terminates the connection and allows calls to getSerialCom()
     * to proceed normally. The class cannot use the SerialCom prior
     * to this call.
     *
     * @param sCom serialcom passed back
     */

    public void returnSerialCom(SerialCom sCom)
        throws DomIOException {
        if (serialCom == null) {
            logger.error("SerialCom not provided for DOM "+DOMID);
            throw new DomIOException("SerialCom not provided for DOM "+DOMID);
        }
        // Identity comparison: only the exact instance handed out is accepted.
        if (sCom != serialCom) {
            logger.error("Received SerialCom for DOM "+DOMID+" does not match");
            throw new DomIOException("Received SerialCom for DOM "+DOMID+" does not match");
        }
        // The field is cleared before disconnecting and closing the channel, so the DOM can hand
        // out a new SerialCom even if either of those fails; their IOExceptions are ignored.
        serialCom = null;
        try
            {sCom.disconnect();}
        catch (IOException e) {}
        try
            { this.closeServerChannel((byte) 4); }
        catch (IOException e) {}
        logger.info("SerialCom for "+DOMID+" disposed");
    }



    /**
     * Destructor like method.  Unlike C++, java has no destructor so
     * this method provides similar access
     */

    public void dispose() { 
        // Closes the hub channel only; any failure is ignored.
        try
            { this.closeServerChannel((byte) 4); }
        catch (Exception e) {}
    }


    /**
     * Release the DOM communication channel.
     *
     * @throws IOException on failure
     *
     */
    private void closeServerChannel(byte channelType) throws IOException {
        // The reservation is re-read from the hub for the close request; any exception becomes
        // IOException.
        try
            { domHubCom.closeServerChannel(DOMID, getReservation(),channelType); }
        catch (Exception e) {
            logger.error(e);
            throw new IOException("Closing DOMHub channel failed");
        }
    }


}
