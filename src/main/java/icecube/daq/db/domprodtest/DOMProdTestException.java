package icecube.daq.db.domprodtest;

/**
 * DOM production test database problem.
 */
public class DOMProdTestException
    extends Exception
{
    /**
     * Create an exception with a message.
     *
     * @param msg message
     */
    public DOMProdTestException(String msg)
    {
        super(msg);
    }

    /**
     * Create an exception wrapping another one.
     *
     * @param thr cause
     */
    public DOMProdTestException(Throwable thr)
    {
        super(thr);
    }
}
