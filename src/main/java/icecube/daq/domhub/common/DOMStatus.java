package icecube.daq.domhub.common;

import java.io.Serializable;

/**
 * What a DOMHub knows of one of its DOMs.
 */
public class DOMStatus
    implements Serializable
{
    private String DOMID;
    private byte reservation;
    private byte runState;
    private int card;
    private int channel;
    private int subchannel;

    /**
     * Create a DOM status.
     *
     * @param DOMID main board ID
     * @param reservation current reservation
     * @param runState run state (2 = iceboot, 3 = stf)
     * @param card DOR card number
     * @param channel wire pair on the card
     * @param subchannel DOM on the wire pair
     */
    public DOMStatus(String DOMID, byte reservation, byte runState, int card,
                     int channel, int subchannel)
    {
        this.DOMID = DOMID;
        this.reservation = reservation;
        this.runState = runState;
        this.card = card;
        this.channel = channel;
        this.subchannel = subchannel;
    }

    /**
     * Get the main board ID.
     *
     * @return DOMID
     */
    public String getDOMID()
    {
        return DOMID;
    }

    /**
     * Get the reservation.
     *
     * @return reservation
     */
    public byte getReservation()
    {
        return reservation;
    }

    /**
     * Get the run state.
     *
     * @return run state
     */
    public byte getDOMRunState()
    {
        return runState;
    }

    /**
     * Get the DOR card number.
     *
     * @return card
     */
    public int getCard()
    {
        return card;
    }

    /**
     * Get the wire pair.
     *
     * @return channel
     */
    public int getChannel()
    {
        return channel;
    }

    /**
     * Get the DOM on the wire pair.
     *
     * @return subchannel
     */
    public int getSubchannel()
    {
        return subchannel;
    }
}
