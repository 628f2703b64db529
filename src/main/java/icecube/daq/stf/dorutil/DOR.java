package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.DHDriverException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class provides utilities for controlling/querying the state of
 * the DOR cards.  This class expects that the /proc/driver/domhub driver
 * is being used to communicate with the DOR cards.  Some features of this
 * class rely on an upgraded version of the domhub driver that reports the
 * size of the buffers used when sending commands to DOMs.
 */

public class DOR
	{
	private static Logger logger = Logger.getLogger("icecube.daq.stf.dorutil");


	//return codes for data files entries

	/** Path to DHDriver files (system property stf.dor.driver, ending in "/"). */
	public static final String DRIVER_PATH = System.getProperty("stf.dor.driver", "/proc/driver/domhub/");

	/** Path to power file */
	public static final String POWER_PATH = DRIVER_PATH + "pwrall";

	/** Start of the DOMs' device file names (system property stf.dor.devices). */
	public static final String DEVICE_PREFIX = System.getProperty("stf.dor.devices", "/dev/dhc");

	/** String to indicate FPGA version. */
	public static final String FPGA_STRING = "FREV";

	/** String to indicate if a pair of DOMs is plugged in. */
	public static final String PLUGGED_STRING = "is-plugged";

	/** String to indicate if a pair of DOMs are powered. */
	public static final String POWER_STRING = "pwr";

	/** File used to soft boot a DOM. */
	public static final String SOFTBOOT_STRING = "softboot";

	/** Negative power indicator. */
	public static final String NEGATIVE_POWER_INDICATOR = "off.";

	/** Negative plugged-in indicator. */
	public static final String NEGATIVE_PLUGGED_INDICATOR = "not";

	/** Negative communication indicator. */
	public static final String NEGATIVE_COMMUNICATING_INDICATOR = "NOT";

	/**
	 * Name of the driver file that reports the buffer size; whether it exists is how the driver
	 * versions are told apart.
	 */
	public static final String BUFFER_SIZE_STRING = "bufsiz";

	/**
	 * Checks that the driver pointed to in <code>DRIVER_PATH</code>
	 * is available.
	 * @return <code>true</code> if the driver is available.
	 */
	public static boolean isDriverAvailable()
		{
		File procFile = new File(DRIVER_PATH);
		if(procFile.exists())
			{
			return true;
			}

		return false;
		}

	/**
	 * Checks to see if the version of the domhub driver installed
	 * on the system is capable of reporting the buffer size.
	 * @return <code>true</code> if the driver reports the buffer size
	 */
	public static boolean isBufsizSupported()
		{
		return new File(DRIVER_PATH+BUFFER_SIZE_STRING).exists();
		}

	/**
	 * Queries the driver for the size of the buffers used when reading
	 * and writing to the DOM RS232.
	 * @return size of buffer used for communication.
	 * If the buffer size is
	 * unknown, '-1' is returned.
	 */
	public static int bufferSize()
		{
		if(!isBufsizSupported())
			{
			return -1;
			}

		try (BufferedReader br = new BufferedReader(
				new FileReader(DOR.DRIVER_PATH+BUFFER_SIZE_STRING)))
			{
			// Only the first line of the file is parsed, and it must hold a bare decimal integer.
			return Integer.parseInt(br.readLine());
			}
		catch(IOException ie)
			{
			return -1;
			}
		}

	/**
	 * Checks to see if any cards/pairs/doms appear to be in place.
	 * @return <code>true</code> if any pairs of DOMs are cabled to the
	 * DOR cards.
	 * @throws DHDriverException if an error occurs while reading the
	 * dhdriver
	 */
	public static boolean hasCabledPairs() throws DHDriverException
		{
		boolean pairs = false;
		Iterator cardIt = getCards(false).iterator();
		while(cardIt.hasNext() && !pairs)
			{
			Iterator pairIt = ((DORCard)cardIt.next()).getPairs().iterator();
			while(pairIt.hasNext() && !pairs)
				{
				if(((DORPair)pairIt.next()).isPluggedIn())
					{
					pairs = true;
					}
				}
			}

		return pairs;
		}

	/**
	 * Gives full access to the DHDriver by returning a
	 * <code>LinkedList</code> with one <code>DORCard</code> located for
	 * each valid card.
	 * @return a list of <code>DORCard</code> present.
	 * @throws DHDriverException if an I/O error occurs.
	 */
	public static LinkedList getCards() throws DHDriverException
		{
		return getCards(true);
		}

	/**
	 * Powers all cards on or off as desired.  This method will toggle the
	 * state of all DOR cards on the system.  If the user only wishes to change
	 * a subset of the DOR cards, it will be necessary to use the full
	 * version of the driver (<code>getCards()</code>)
	 */
	public static void power(boolean on) throws DHDriverException
		{
		if (!isDriverAvailable()) {
		    logger.error("DHDriver not detected");
		    throw new DHDriverException();
		}

		// The bufsiz file is used here as the sign of a driver new enough to change power; without
		// it, pwrall is never written.
		if(!isBufsizSupported())
			{
			logger.error("DHDriver obsolete....refusing to alter power state");
			throw new DHDriverException();
			}

		// With no plugged-in pair, nothing is written and the result is not checked.
		if(!hasCabledPairs())
			{
			return;
			}

		//if there are cabled pairs, attempt to change the power
		File pwrAll = new File(POWER_PATH);

		PrintWriter out;
		String s;
		try
			{
			out = new PrintWriter(new FileWriter(pwrAll, false), false);
			// write out on or off.
			s = on ? "on" : "off";
			}
		catch(IOException ie)
			{
			throw new DHDriverException();
			}

		out.print(s);
		out.flush();
		out.close();

		// Success is checked by re-reading every plugged-in pair. After "off", one plugged-in pair
		// reading unpowered is enough to pass.
		if(on != DOR.isFullyPowered())
			{
			throw new DHDriverException();
			}
		}

	/**
	 * Checks the power status of all DOM pairs in the domhub.
	 * @return <code>true</code> if all plugged-in pairs are powered.
	 * @throws DHDriverException if an I/O error occurs
	 */
	public static boolean isFullyPowered() throws DHDriverException
		{
		if (!isDriverAvailable()) {
		    logger.error("DHDriver not detected");
		    throw new DHDriverException();
		}

		// Starts true, so no cards or no plugged-in pairs gives true; unplugged pairs are ignored
		// and every pair is read.
		boolean powered = true;

		//check individual pairs
		Iterator cardIt = getCards(false).iterator();
		while(cardIt.hasNext())
			{
			Iterator pairIt = ((DORCard)cardIt.next()).getPairs().iterator();
			while(pairIt.hasNext())
				{
				DORPair currentPair = (DORPair)pairIt.next();
				if(currentPair.isPluggedIn() && !currentPair.isPowered())
					{
					powered = false;
					}
				}
			}

		return powered;
		}

	/**
	 * Each subdirectory of DRIVER_PATH is one card; plain files such as pwrall and bufsiz are
	 * skipped. When log is true, each card's fpga file is also read, and a parse failure there
	 * aborts the listing.
	 */
	private static LinkedList getCards(boolean log) throws DHDriverException
		{
		if (!isDriverAvailable()) {
		    logger.error("DHDriver not detected");
		    throw new DHDriverException();
		}

		File procFile = new File(DRIVER_PATH);

		LinkedList cards = new LinkedList();

		File[] driverFiles = procFile.listFiles();
		for (int i = 0; i < driverFiles.length; i++) {
		    if (driverFiles[i].isDirectory()) {
		        DORCard dor =
		            new DefaultDORCard(driverFiles[i]);
		        cards.add(dor);

			if(log)
			    {
			    logger.info("Found DOR card at " + driverFiles[i].getAbsolutePath()
				+ " with FPGA revision " + dor.getFpgaVersion());
			    }

		    }
		}

		return cards;
		}

	private static class DefaultDORCard implements DORCard
		{
		private List pairs;
		private int number;
		private String path;

		public DefaultDORCard(File cardDir)
			{
			this.path = cardDir.getAbsolutePath();
			if(!path.endsWith("/"))
				{
				path = path+"/";
				}

			// The card number is the last character of the directory path as one digit, e.g.
			// ".../card3" gives 3. Only 0 to 9 work, and a non-digit ending throws
			// NumberFormatException. The raw path is used, not the one given a trailing slash.
			number=Integer.parseInt(cardDir.getAbsolutePath().substring(
									cardDir.getAbsolutePath().length()-1));
			pairs = new LinkedList();

			File[] cardFiles = cardDir.listFiles();
			for(int i=0; i<cardFiles.length; i++)
				{
				if(cardFiles[i].isDirectory())
					{
					// Each subdirectory of a card is one pair, and it carries the card number so
					// it can build its device name.
					pairs.add(new DefaultDORPair(cardFiles[i], number));
					}
				}
			}

		public List getPairs() {return pairs;}

		public int getNumber() {return number;}

		public String getFpgaVersion() throws DHDriverException
			{
			try (BufferedReader br = new BufferedReader(new FileReader(path+"fpga")))
				{
				// The first line whose first space-separated token is FREV gives its second token.
				// A blank line, or a FREV line with no second token, ends in DHDriverException,
				// and so does a file with no FREV line.
				for(String currentLine = br.readLine();
						currentLine != null;
						currentLine = br.readLine())
					{
					StringTokenizer st = new StringTokenizer(currentLine," ");
					if(st.nextToken().equals(FPGA_STRING))
						{
						return st.nextToken();
						}
					}
				}
			catch(IOException ie)
				{
				logger.error("Error parsing DHDriver files" + ie);
				throw new DHDriverException();
				}
			catch(NoSuchElementException nse)
				{
				logger.error("Error parsing DHDriver files" + nse);
				throw new DHDriverException();
				}

			logger.error("Error parsing DHDriver files");
			throw new DHDriverException();
			}
		}

	private static class DefaultDORPair implements DORPair
		{
		private int number;
		private int cardNumber;
		private String path;

		public DefaultDORPair(File pairDir, int cardNumber)
			{
			this.cardNumber = cardNumber;
			// Same last-digit rule as the card number, applied to the pair directory.
			number=Integer.parseInt(pairDir.getAbsolutePath().substring(
									pairDir.getAbsolutePath().length()-1));
			this.path = pairDir.getAbsolutePath();
			if(!path.endsWith("/"))
				{
				path = path+"/";
				}
			}

		public int getCardNumber() {return cardNumber;}

		public int getNumber() {return number;}

		public String getDevFile(int dom)
			{
			// For example, card 2, pair 1, dom 0 gives "/dev/dhc2w1dA".
			String out = DEVICE_PREFIX+cardNumber+"w"+number+"d";
			if(dom==0)
				{
				out = out+"A";
				}
			else if(dom==1)
				{
				out = out+"B";
				}
			else
				{
				throw new IndexOutOfBoundsException();
				}

			return out;
			}

		public DORSerialCom getSerialCom(int dom) throws IOException
			{
			// This is unchecked and not an IOException; the buffer size sets the block size
			// DORSerialCom uses for reads and writes.
			if(!DOR.isBufsizSupported())
				{
				throw new IllegalStateException("Cannot create SerialCom object"
									+"....buffer size is unknown");
				}

			return new DORSerialCom(getDevFile(dom), DOR.bufferSize());
			}

		private boolean hasDom(int dom) throws DHDriverException
			{
			boolean communicating = true;

			try
				{
				//read the line
				BufferedReader reader;
				if(dom==0)
					{
					reader = new BufferedReader(
							new FileReader(path+"domA/is-communicating"));
					}
				else if(dom==1)
					{
					reader = new BufferedReader(
							new FileReader(path+"domB/is-communicating"));
					}
				else
					{
					throw new IndexOutOfBoundsException();
					}

				// Only the first line is read. Any token equal to "NOT" (case-sensitive) means not
				// communicating; otherwise the result is true.
				StringTokenizer st = new StringTokenizer(reader.readLine()," ");
				reader.close();

				//read each element in the line
				while(st.hasMoreTokens())
					{
					//check for negative indicator
					String s = st.nextToken();
					if(s.equals(NEGATIVE_COMMUNICATING_INDICATOR))
						{
						communicating = false;
						}
					}

				return communicating;
				}
			catch(IOException ie)
				{
				logger.error("Error parsing DHDriver files" + ie);
				throw new DHDriverException();
				}
			}

		public boolean hasDom0() throws DHDriverException {return hasDom(0);}

		public boolean hasDom1() throws DHDriverException {return hasDom(1);}

		public boolean isPluggedIn() throws DHDriverException
			{
			boolean plugged = true;

			try
				{
				//read the line
				BufferedReader br = new BufferedReader(
						new FileReader(path+PLUGGED_STRING));

				StringTokenizer st = new StringTokenizer(br.readLine()," ");
				br.close();

				//read each element in the line
				while(st.hasMoreTokens())
					{
					//check for negative indicator
					String s = st.nextToken();
					// Is-plugged uses lower-case "not" as a whole token, unlike the "NOT" used for
					// is-communicating.
					if(s.equals(NEGATIVE_PLUGGED_INDICATOR))
						{
						plugged = false;
						}
					}

				return plugged;
				}
			catch(IOException ie)
				{
				logger.error("Error parsing DHDriver files" + ie);
				throw new DHDriverException();
				}
			}

		public boolean isPowered() throws DHDriverException
			{
			boolean powered = true;

			try
				{
				//read the line
				BufferedReader br = new BufferedReader(
						new FileReader(path+POWER_STRING));

				StringTokenizer st = new StringTokenizer(br.readLine()," ");
				br.close();

				//read each element in the line
				while(st.hasMoreTokens())
					{
					//check for negative indicator
					String s = st.nextToken();
					// The token must match "off." including the period.
					if(s.equals(NEGATIVE_POWER_INDICATOR))
						{
						powered = false;
						}
					}

				return powered;
				}
			catch(IOException ie)
				{
				logger.error("Error parsing DHDriver files" + ie);
				throw new DHDriverException();
				}
			}

		public void power(boolean on) throws DHDriverException
			{
			try
				{
				// Append is false, so the whole command replaces the file contents.
				PrintWriter out = new PrintWriter(new FileWriter(path+POWER_STRING, false), false);
				String s = "off";
				if(on)
					{
					s = "on";
					}

				out.print(s);
				out.flush();
				out.close();
				}
			catch(IOException ie)
				{
				logger.error("Error enabling power" + ie);
				throw new DHDriverException();
				}

			// Re-reads the pwr file so that a write the driver ignored is reported as a failure.
			if(on != this.isPowered())
				{
				logger.error("Error enabling power");
				throw new DHDriverException("Error enabling power");
				}
			}

		public void softboot(int dom) throws DHDriverException
			{
			try
				{
				String domString;
				if(dom==0)
					{
					domString = "domA/";
					}
				else if(dom==1)
					{
					domString = "domB/";
					}
				else
					{
					// This is not an IOException, so it escapes the catch below unwrapped.
					throw new IndexOutOfBoundsException();
					}

				PrintWriter out = new PrintWriter(new FileWriter(path+domString+SOFTBOOT_STRING, false), false);
				out.print("reset");
				out.flush();
				out.close();
				}
			catch(IOException ie)
				{
				logger.error("Error during softboot");
				throw new DHDriverException("Error during softboot");
				}
			}
		}
	}
