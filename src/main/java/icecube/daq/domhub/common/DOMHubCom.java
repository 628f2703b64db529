package icecube.daq.domhub.common;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of a DOMHub, looked up by RMI name.
 */
public interface DOMHubCom
    extends Remote
{
    /**
     * Power down every channel.
     */
    void powerDownAllChannels()
        throws RemoteException, DHDriverException;

    /**
     * Power up every channel.
     */
    void powerUpAllChannels()
        throws RemoteException, DHDriverException;

    /**
     * Get the status of every DOM.
     *
     * @return status list
     */
    DOMStatusList getDOMStatusList()
        throws RemoteException;

    /**
     * Set the reservation of a DOM.
     *
     * @param DOMID main board ID
     * @param reservation new reservation
     */
    void reserveDOM(String DOMID, byte reservation)
        throws RemoteException, DHDriverException;

    /**
     * Change the run state of a DOM.
     *
     * @param DOMID main board ID
     * @param reservation current reservation
     * @param runState new run state (2 = iceboot, 3 = stf)
     */
    void chgDOMRunState(String DOMID, byte reservation, byte runState)
        throws RemoteException, DHDriverException;

    /**
     * Open a channel to a DOM.
     *
     * @param DOMID main board ID
     * @param reservation current reservation
     * @param channelType channel type
     *
     * @return where to connect
     */
    DOMSocketChannel getServerChannel(String DOMID, byte reservation,
                                      byte channelType)
        throws RemoteException, ChannelUnavailableException;

    /**
     * Close a channel to a DOM.
     *
     * @param DOMID main board ID
     * @param reservation current reservation
     * @param channelType channel type
     */
    void closeServerChannel(String DOMID, byte reservation, byte channelType)
        throws RemoteException, ChannelUnavailableException;
}
