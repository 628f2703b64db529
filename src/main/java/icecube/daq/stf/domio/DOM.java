package icecube.daq.stf.domio;

import icecube.daq.domhub.common.messaging.SerialCom;

import java.io.IOException;

/**
 * Presents an interface to a digital optical module.
 *
 */

public interface DOM
{

    /**
     * Retrieves the DOMID.
     *
     * @return DOMID
     */
    public String getDOMID();


    /**
     * Sets the serial number.
     *
     * @param serial the serial number.
     */
    public void setSerial(String serial);

    /**
     * Retrieves the serial number.
     *
     * @return the serial number
     */
    public String getSerial();

    /**
     * Sets the DOM reservation.
     *
     * @param reservation the reservation
     */
    public void setReservation(byte reservation)
        throws IOException, DomIOException;

    /**
     * Changes the run state.
     *
     * @param runstate the new runstate
     */
    public void setRunState(byte runstate) 
        throws IOException, DomIOException;

    /**
     * Retrieves the run state of the DOM.
     *
     * @return run state (-1 if not known)
     */
    public byte getRunState() throws IOException;

    /**
     * Retrieves the reservation of the DOM.
     *
     * @return reservation (-1 if not known)
     */
    public byte getReservation() throws IOException;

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
    public SerialCom getSerialCom() throws IOException, DomIOException;

    /**
     * Terminates the connection and allows calls to getSerialCom()
     * to proceed normally. The class cannot use the SerialCom prior
     * to this call.
     *
     * @param sCom serialcom passed back
     */
    public void returnSerialCom(SerialCom sCom) throws IOException, DomIOException;


    /**
     * Retrieves the Card/Pair/DOM wire pair for the DOM.
     *
     * @return the wire pair
     */
    public String getWirePair();




    /**
     * Destructor like method.  Unlike C++, java has no destructor so
     * this method provides similar access
     */

    public void dispose();

}
