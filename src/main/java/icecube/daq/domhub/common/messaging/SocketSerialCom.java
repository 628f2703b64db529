package icecube.daq.domhub.common.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * {@link SerialCom} over a TCP connection, such as a terminal server port
 * or a DOMHub channel.
 */
public class SocketSerialCom
    implements SerialCom
{
    private String host;
    private int port;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Bytes received but not yet returned.
     */
    private byte[] readBuf = new byte[0];

    /**
     * Create a serial line to a TCP port.
     *
     * @param host host name
     * @param port port number
     */
    public SocketSerialCom(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    /**
     * Opens the TCP connection.
     *
     * @param context what the line is used for
     */
    public void connect(String context)
        throws IOException
    {
        socket = new Socket(host, port);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /**
     * Closes the TCP connection.
     */
    public void disconnect()
        throws IOException
    {
        socket.close();
    }

    /**
     * Waits for and returns the next <code>size</code> bytes.
     */
    public byte[] receive(int size)
        throws IOException
    {
        while (readBuf.length < size) {
            read();
        }

        byte[] data = new byte[size];
        System.arraycopy(readBuf, 0, data, 0, size);
        discard(size);
        return data;
    }

    /**
     * Waits until the terminator is received and returns everything up to
     * and including it.
     */
    public String receive(String terminator)
        throws IOException
    {
        int index;
        while ((index = new String(readBuf).indexOf(terminator)) < 0) {
            read();
        }

        String text = new String(readBuf);
        String output = text.substring(0, index + terminator.length());
        readBuf = text.substring(index + terminator.length()).getBytes();
        return output;
    }

    /**
     * Only the default encoding is used.
     */
    public String receive(String terminator, String encoding)
        throws IOException
    {
        return receive(terminator);
    }

    /**
     * Sends bytes.
     */
    public void send(byte[] data)
        throws IOException
    {
        if (out == null) {
            throw new IOException(host + ":" + port + " is not connected");
        }
        out.write(data);
        out.flush();
    }

    /**
     * Sends a string in the default encoding.
     */
    public void send(String data)
        throws IOException
    {
        send(data.getBytes());
    }

    /**
     * Only the default encoding is used.
     */
    public void send(String data, String encoding)
        throws IOException
    {
        send(data);
    }

    /**
     * Appends the next bytes from the socket to readBuf.
     */
    private void read()
        throws IOException
    {
        if (in == null) {
            throw new IOException(host + ":" + port + " is not connected");
        }
        byte[] data = new byte[1024];
        int len = in.read(data);
        if (len < 0) {
            throw new IOException("Connection to " + host + ":" + port +
                                  " closed");
        }

        byte[] newBuf = new byte[readBuf.length + len];
        System.arraycopy(readBuf, 0, newBuf, 0, readBuf.length);
        System.arraycopy(data, 0, newBuf, readBuf.length, len);
        readBuf = newBuf;
    }

    /**
     * Drops the first <code>used</code> bytes of readBuf.
     */
    private void discard(int used)
    {
        byte[] newBuf = new byte[readBuf.length - used];
        System.arraycopy(readBuf, used, newBuf, 0, newBuf.length);
        readBuf = newBuf;
    }
}
