package icecube.daq.domhub.common.messaging;

import java.io.IOException;

/**
 * A serial line to a DOM: what is sent reaches the DOM, what the DOM
 * writes is received.
 */
public interface SerialCom
{
    /**
     * Opens the line.
     *
     * @param context what the line is used for
     */
    void connect(String context)
        throws IOException;

    /**
     * Closes the line.
     */
    void disconnect()
        throws IOException;

    /**
     * Waits for and returns the next <code>size</code> bytes.
     *
     * @param size number of bytes
     *
     * @return bytes received
     */
    byte[] receive(int size)
        throws IOException;

    /**
     * Waits until the terminator is received and returns everything up to
     * and including it.
     *
     * @param terminator string that ends the reply
     *
     * @return text received
     */
    String receive(String terminator)
        throws IOException;

    /**
     * As {@link #receive(String)}, in the given encoding.
     *
     * @param terminator string that ends the reply
     * @param encoding character encoding
     *
     * @return text received
     */
    String receive(String terminator, String encoding)
        throws IOException;

    /**
     * Sends bytes.
     *
     * @param data bytes to send
     */
    void send(byte[] data)
        throws IOException;

    /**
     * Sends a string.
     *
     * @param data text to send
     */
    void send(String data)
        throws IOException;

    /**
     * Sends a string in the given encoding.
     *
     * @param data text to send
     * @param encoding character encoding
     */
    void send(String data, String encoding)
        throws IOException;
}
