package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.DHDriverException;

import java.util.List;

/**
 * A DOR card, as the DOM-Hub driver shows it.
 */
public interface DORCard
{
    /**
     * Get the wire pairs of this card.
     *
     * @return list of DORPair
     */
    List getPairs();

    /**
     * Get the card number.
     *
     * @return card number
     */
    int getNumber();

    /**
     * Get the FPGA revision.
     *
     * @return FPGA revision
     */
    String getFpgaVersion()
        throws DHDriverException;
}
