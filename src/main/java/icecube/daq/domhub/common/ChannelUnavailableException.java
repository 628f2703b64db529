package icecube.daq.domhub.common;

/**
 * Thrown when a DOMHub cannot open the requested channel to a DOM.
 */
public class ChannelUnavailableException
    extends Exception
{
    /**
     * Create an exception with a message.
     *
     * @param msg message
     */
    public ChannelUnavailableException(String msg)
    {
        super(msg);
    }
}
