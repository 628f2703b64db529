package icecube.daq.domhub.common;

/**
 * Thrown when the DOR card driver cannot be read or refuses a request.
 */
public class DHDriverException
    extends Exception
{
    /**
     * Create an exception without a message.
     */
    public DHDriverException()
    {
        super();
    }

    /**
     * Create an exception with a message.
     *
     * @param msg message
     */
    public DHDriverException(String msg)
    {
        super(msg);
    }
}
