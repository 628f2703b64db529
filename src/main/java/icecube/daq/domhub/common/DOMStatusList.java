package icecube.daq.domhub.common;

import java.io.Serializable;
import java.util.List;

/**
 * The status of every DOM on a DOMHub.
 */
public class DOMStatusList
    implements Serializable
{
    private DOMStatus[] list;

    /**
     * Create a status list.
     *
     * @param statusList list of DOMStatus
     */
    public DOMStatusList(List statusList)
    {
        list = (DOMStatus[]) statusList.toArray(new DOMStatus[0]);
    }

    /**
     * Get the number of DOMs.
     *
     * @return DOM count
     */
    public int getDOMCount()
    {
        return list.length;
    }

    /**
     * Get the status of one DOM.
     *
     * @param i index
     *
     * @return DOM status
     */
    public DOMStatus getDOMStatus(int i)
    {
        return list[i];
    }
}
