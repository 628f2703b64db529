package icecube.daq.stf.stfapp;

/**
 * Window front end (to be finished).
 */
public class STFAppGUI
{
    public void run()
    {
    }
}
