package icecube.daq.stf.stfapp;

import javax.swing.JPanel;

/**
 * Shows the panel that a results table asks for.
 */
public interface TableManager
{
    /**
     * Shows a panel in place of the summary table.
     *
     * @param panel     Panel to show
     * @param testName  Test whose results the panel holds
     */
    void setView(JPanel panel, String testName);
}
