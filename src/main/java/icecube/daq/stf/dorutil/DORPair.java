package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.DHDriverException;

import java.io.IOException;

/**
 * A wire pair of a DOR card, with up to two DOMs (0 = A, 1 = B).
 */
public interface DORPair
{
    /**
     * Get the number of the card this pair is on.
     *
     * @return card number
     */
    int getCardNumber();

    /**
     * Get the pair number.
     *
     * @return pair number
     */
    int getNumber();

    /**
     * Get the device file of a DOM.
     *
     * @param dom 0 or 1
     *
     * @return device file path
     */
    String getDevFile(int dom);

    /**
     * Open the serial line of a DOM.
     *
     * @param dom 0 or 1
     *
     * @return serial line
     */
    DORSerialCom getSerialCom(int dom)
        throws IOException;

    /**
     * Is DOM A communicating?
     *
     * @return <code>true</code> if it is
     */
    boolean hasDom0()
        throws DHDriverException;

    /**
     * Is DOM B communicating?
     *
     * @return <code>true</code> if it is
     */
    boolean hasDom1()
        throws DHDriverException;

    /**
     * Is the pair plugged in?
     *
     * @return <code>true</code> if it is
     */
    boolean isPluggedIn()
        throws DHDriverException;

    /**
     * Is the pair powered?
     *
     * @return <code>true</code> if it is
     */
    boolean isPowered()
        throws DHDriverException;

    /**
     * Power the pair on or off.
     *
     * @param on <code>true</code> to power on
     */
    void power(boolean on)
        throws DHDriverException;

    /**
     * Soft-boot a DOM.
     *
     * @param dom 0 or 1
     */
    void softboot(int dom)
        throws DHDriverException;
}
