package icecube.daq.stf.domio;

import java.io.IOException;

/**
 * Thrown when a DOM does not answer as expected.
 */
public class DomIOException
    extends IOException
{
    /**
     * Create an exception with a message.
     *
     * @param msg message
     */
    public DomIOException(String msg)
    {
        super(msg);
    }
}
