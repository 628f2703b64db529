package icecube.daq.db.domprodtest;

/**
 * Column value written as the database's current time, <tt>now()</tt>.
 */
public class NowFunction
{
    /**
     * SQL text of this value.
     *
     * @return <tt>now()</tt>
     */
    public String toString()
    {
        return "now()";
    }
}
