package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.messaging.SerialCom;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Implements the {@link icecube.daq.domhub.common.messaging.SerialCom} interface
 * using a {@link java.nio.channels.FileChannel FileChannel} from the file
 * descriptors given in the DOM-Hub driver.  (Note
 * that the implementation of the {@link #connect(String)} method does nothing--
 * connections to the DOR cards should be initiated using
 * {@link icecube.daq.stf.dorutil.DOR DOR}).
 */
public class DORSerialCom implements SerialCom
	{
	/**
	 * Bytes per write and the most bytes taken by one read; this comes from DOR.bufferSize().
	 */
	private int messageSize;
	private FileChannel fileChannel;
	private RandomAccessFile raf;
	/**
	 * Bytes already read from the device but not yet returned; every receive takes these first and
	 * puts any leftovers back.
	 */
	private byte[] readBuf;
	private Logger logger;

	public DORSerialCom(String devStr, int messageSize) throws IOException
		{
		this.messageSize = messageSize;

		raf = new RandomAccessFile(devStr, "rw");
		fileChannel = raf.getChannel();
		readBuf = new byte[0];
		logger = Logger.getLogger("icecube.daq.stf.dorutil");

		// Empties readBuf so a new connection starts with no leftovers.
		clear();
		}

	/**
	 * Provides a sanity-check to verify that a connection exists.
	 */
	public void connect(String context)
		{
        // Throws after disconnect(), because disconnect() clears the channel.
        if(fileChannel == null) throw new NullPointerException();
		}

	/**
	 * Disconnects from the DOR card--see
	 * {@link icecube.daq.stf.dorutil.DOR DOR}.
	 */
	public void disconnect() throws IOException
		{
		raf.close();
		fileChannel = null;
		raf = null;
		}

	/**
	 * Reads the first <code>size</code> bytes from the stream.
	 */
	public byte[] receive(int size) throws IOException
		{
		ByteBuffer bb = ByteBuffer.allocate(size);
        // Any leftovers are used first, at most size of them.
        bb.put(readBuffer(size));
        

		while(bb.position() < size)
			{
			byte[] data = read();
            

			if(data.length == 0)
				{
				// An empty read sleeps 100 ms and loops again; there is no timeout, so this blocks
				// until size bytes arrive or the thread is interrupted, which keeps what was read
				// for the next receive.
				try { Thread.sleep(100); }
				catch(InterruptedException ie)
					{
					writeBuffer(Arrays.copyOf(bb.array(), bb.position()));
					throw new InterruptedIOException();
					}
				}

			// Bytes past size go back into readBuf. For example, with size 10, 6 held and 8 read,
			// 4 are taken and 4 are saved.
			if((bb.position()+data.length)>size)
				{
				ByteBuffer newBuf = ByteBuffer.allocate(
						(bb.position()+data.length-size));
				for(int i=0; i<data.length; i++)
					{
					if(bb.position() != bb.capacity())
						{
						bb.put(data[i]);
						}
					else
						{
						newBuf.put(data[i]);
						}
					}

				writeBuffer(newBuf.array());
				}
			else
				{
				bb.put(data);
				}
            
			}

		return bb.array();
		}

	/**
	 * Waits until the given <code>String</code> is in the streams and then
	 * returns all symbols up to and including the terminator.
	 */
	public String receive(String terminator) throws IOException
		{
		String output = "";
		byte[] data = readBuffer();

		while(true)
			{
			// The whole accumulated text is scanned again on every pass.
			output = output + new String(data);
			String testStr = output;

			//see if the terminator was found
			int index = 0;
			boolean done = false;
			// After a match, index is one past the match start. With "OK> rest" and terminator ">
			// ", the match starts at 2, index is 3, and the end is 3+2-1=4, giving "OK> " and
			// leaving "rest".
			while(!done && (index<(testStr.length()-terminator.length()+1)))
				{
				done = testStr.regionMatches(index,
						terminator,0,terminator.length());
				index++;
				}

			if(done)
				{
				//done--return the string through the terminator
				output = testStr.substring(0,(index+terminator.length()-1));

				//now, write over the class variable with any remainders
				writeBuffer(testStr.substring(
						(index+terminator.length()-1)).getBytes());

				return output;
				}

			//otherwise, read in more data until it is all present
			data = read();

			if(data.length == 0)
				{
				// An interrupt ends the wait; what was read stays for the next receive.
				try { Thread.sleep(100); }
				catch(InterruptedException ie)
					{
					writeBuffer(output.getBytes());
					throw new InterruptedIOException();
					}
				}
			}
		}

	/**
	 * Returns everything in the streams.  See
	 * {@link icecube.daq.stf.dorutil.DORSerialCom DORSerialCom} for a
	 * description of the backend.
	 */
	public String receive() throws IOException
		{
		byte[] bufData = readBuffer();

		String out = new String(bufData);

		byte[] data = read();

		return out + new String(data);
		}

	public String receive(String terminator, int timeoutMillis)
		throws IOException
		{
		long time = System.currentTimeMillis();

		String output = "";
		byte[] data = readBuffer();

		while(true)
			{
			// The timeout is checked only here, so a call can run past it by one read plus a 100
			// ms sleep.
			if(System.currentTimeMillis() - time > timeoutMillis)
				{
				throw new IOException("Timeout Reached");
				}

			output = output + new String(data);
			String testStr = output;

			//see if the terminator was found
			int index = 0;
			boolean done = false;
			while(!done && (index<(testStr.length()-terminator.length()+1)))
				{
				done = testStr.regionMatches(index,
						terminator,0,terminator.length());
				index++;
				}

			if(done)
				{
				//done--return the string through the terminator
				output = testStr.substring(0,(index+terminator.length()-1));

				//now, write over the class variable with any remainders
				writeBuffer(testStr.substring(
						(index+terminator.length()-1)).getBytes());

				return output;
				}

			//otherwise, read in more data until it is all present
			data = read();

			if(data.length == 0)
				{
				try { Thread.sleep(100); }
				catch(InterruptedException ie) { }
				}
			}
		}

	public String receive(String terminator, String encoding) throws IOException
		{
		logger.warn("Only default encoding supported--using default encoding");
		return receive(terminator);
		}

	/**
	 * Sends the given <code>byte[]</code>. If the data is larger than the
	 * buffer size, it will be broken up into several write operations.
	 */
	public void send(byte[] data) throws IOException
		{
		// The last block holds length%messageSize bytes. With messageSize 4, length 10 gives
		// blocks of 4, 4 and 2, and length 8 gives 4, 4 and a zero-byte final write.
		int blocks = (data.length/messageSize) + 1;

		//write each block of data
		for(int i=0; i<blocks; i++)
			{
			//allocate the block, taking into account a possible smaller final block
			byte[] blockData;

			if(i==(blocks-1))
				{
				blockData = new byte[(data.length%messageSize)];
				}
			else
				{
				blockData = new byte[messageSize];
				}

			// The second bound keeps the shorter final block from indexing past the end of data.
			for(int j=0; (j<messageSize)&&((i*messageSize)+j)<data.length; j++)
				{
				blockData[j] = data[(i*messageSize)+j];
				}

			fileChannel.write(ByteBuffer.wrap(blockData));
			}
		}

	/**
	 * Sends a <code>String</code>--note that this will convert the
	 * <code>String</code> to a <code>byte[]</code> using the
	 * <code>String.getBytes()</code> method.
	 */
	public void send(String data) throws IOException
		{
		send(data.getBytes());
		}

	public void send(String data, String encoding) throws IOException
		{
		logger.warn("Only default encoding supported--using default encoding");
		send(data.getBytes());
		}

	private void clear() throws IOException
		{
		ByteBuffer.allocate(messageSize);

		//discard anything left in the user-defined buffer
		readBuffer();
		}

	//read the most-recent message sent from the DOR card/DOM
	private byte[] read() throws IOException
		{
		ByteBuffer bb = ByteBuffer.allocate(messageSize);
		fileChannel.read(bb);

		// position is the number of bytes the read actually returned, which may be zero.
		byte[] data = new byte[bb.position()];
		bb.flip();
		bb.get(data);

		return data;
		}
        
    private byte[] readBuffer()
        {
        byte[] out;
        synchronized (readBuf)
            {
            out = readBuf;
            // Swapping in an empty array means buffered bytes are handed out only once.
            readBuf = new byte[0];
            }
        
        return out;
        }
    
	//naive implementation of reading/writing a user-defined buffer
    private byte[] readBuffer(int length)
        {
        byte[] out;
        // If there are more than length bytes, they are split. Otherwise everything is returned,
        // possibly fewer than length, and the caller reads the rest.
        if (readBuf.length > length)
            {
            out = new byte[length];
            byte[] newBuf = new byte[readBuf.length - length];

            //write into the buffer synchronously
            synchronized (readBuf)
                {
                for (int i = 0; i < readBuf.length; i++)
                    {
                    if (i < length)
                        {
                        out[i] = readBuf[i];
                        }
                    else
                        {
                        newBuf[i - length] = readBuf[i];
                        }
                    }
                readBuf = newBuf;
                }
            }
        else
            {
            out = readBuffer();
            }
        
        return out;
        }

	private void writeBuffer(byte[] data)
		{
		//calls to writeBuffer() must be paired with a call to readBuffer()!

		if(readBuf.length != 0) throw new IllegalStateException(
			"Data already exists in buffer!");

		synchronized(readBuf) { readBuf = data; }
		}

	/**
	 * Attempts to close the connection if the garbage-collector
	 * sees fit to clean up this object.
	 */
	protected void finalize() throws Throwable
		{
		raf.close();
		}
	}
