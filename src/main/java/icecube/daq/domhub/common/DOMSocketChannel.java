package icecube.daq.domhub.common;

import java.io.Serializable;

/**
 * TCP/IP address of a channel that a DOMHub opened to one DOM.
 */
public class DOMSocketChannel
    implements Serializable
{
    private String host;
    private int port;

    /**
     * Create a channel description.
     *
     * @param host host to connect to
     * @param port port to connect to
     */
    public DOMSocketChannel(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    /**
     * Get the host.
     *
     * @return host name
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Get the port.
     *
     * @return port number
     */
    public int getPort()
    {
        return port;
    }
}
