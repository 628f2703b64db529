package icecube.daq.domhub.core;

import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.messaging.DataAccGetDataMsg;
import icecube.daq.domhub.messaging.DataAccGetMonitorMsg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class DataMsgService implements Runnable{

    private static DataMsgService ourInstance;

    //Dom's with data requests in flight and they're data/monitor server sockets
    // set to non blocking along with requested and data reply sockets
    private Set msgSvcDOMSet = new HashSet(64);
    private Set registerDataDOMSet = new HashSet(64);
    private Set unregisterDataDOMSet = new HashSet(64);
    private Set monitorDOMSet = new HashSet(64);
    private Set registerMonitorDOMSet = new HashSet(64);
    private Set unregisterMonitorDOMSet = new HashSet(64);

    private Set unmatchedReadChannels = new HashSet(64);
    private Set unmatchedWriteChannels = new HashSet(64);

    private int registeredDOMCount = 0;
    private int registeredMonitorCount = 0;
    private int maxDataMsgsInFlight = DHConfig.getInstance().getMaxDataMsgsInFlight();
    private int maxMoniMsgsInFlight = DHConfig.getInstance().getMaxMoniMsgsInFlight();

    private Selector dataMsgSelector;
    // read fields in incoming data message to discover record size and type
    private ByteBuffer headerBuffer = ByteBuffer.allocateDirect(8);
    /**
     * Records larger than this 4096-byte buffer are refused in transferData.
     */
    private ByteBuffer recordBuffer = ByteBuffer.allocateDirect(4096);
    private ByteBuffer dataRequest = new DataAccGetDataMsg().getMsgBuffer();
    private ByteBuffer monitorRequest = new DataAccGetMonitorMsg().getMsgBuffer();

    private long lastMonitorTime = 0L;
    private long lastMsgStatTime = 0L;
    private long timeNow;
    /**
     * The monitor period is configured in seconds and converted here to milliseconds.
     */
    private long monitorReqInterval = DHConfig.getInstance().getMonitorPeriod() * 1000;
    private SocketChannel channel;
    private SocketChannel source;
    private SocketChannel dataTarget;
    private SocketChannel monitorTarget;
    private ServerSocketChannel server;
    private volatile Object dmsLock = new Object();
    private volatile boolean notifyDataDrain = false;
    private volatile boolean notifyMoniDrain = false;
    
    private Logger logger = Logger.getLogger(DOM.class.getName());

    public synchronized static DataMsgService getInstance() {
	// Lazily created singleton; the synchronized method keeps two threads from each creating an
	// instance.
	if (ourInstance==null) ourInstance = new DataMsgService();
	return ourInstance;
    }

    private DataMsgService() {

    }
    public void run() {
	//check for connectedDOM requests pending, if none then wait for notify
	try {
	    dataMsgSelector = Selector.open();
	} catch (IOException e) {
	    logger.error("Problem opening dataMsgSelector: "+e);
	}
	while (true) {
	    waitMethod();
	    while (registeredDOMCount > 0 || registeredMonitorCount > 0) {
		//service them
		try {
		    // The timeout wakes the loop at least once per monitor interval, so monitor requests
		    // and timeout checks run even when no channel is ready.
		    dataMsgSelector.select(monitorReqInterval);
		    Iterator it = dataMsgSelector.selectedKeys().iterator();
		    while (it.hasNext()) {
			SelectionKey key = (SelectionKey) it.next();
			DOM dom = (DOM) key.attachment();
			//Figure out what it is that was ready
			if (key.isReadable()) {
			    //could be driver socket can be read in as
			    //data Reply or Monitor reply, reply selector correctly and transfer data
			    source = (SocketChannel) key.channel();
			    transferData(source,dom);
			    //refill prefetch pipeline
			    if (!dom.isDrainingDataMsgs()) {
				fillDataRequestPipeline(dom);
			    }
			    it.remove();
			}
			
			if (key.isAcceptable()) {
			    //first dom connection (after run control start run receives data
			    //connection from dom.  Or new partition/run with new IS 
			    //(but IS stays alive and doesn't reinit domhub)
			    //Or It is the second (Monitor) connection, (after new 
			    //StartRun
			    //request 2nd monitor connection is accept'd) put DOM into
			    //proper set 
			    server = (ServerSocketChannel) key.channel();
			    channel = server.accept();
			    // Each DOM has its own data and monitor server sockets, so comparing with the data
			    // server socket tells which stream connected.
			    if (dom.getDataSSChannel() == server) {
				dom.setDataSC(channel);
				dom.setDataSSChannel(null);
				fillDataRequestPipeline(dom);
			    } else {
				dom.setMonitorSC(channel);
				dom.setMonitorSSChannel(null);
				requestMonitorRecords(dom);
			    }

			    // Each server socket accepts exactly one connection, so its key is cancelled and
			    // the socket is closed after the accept.
			    it.remove();
			    key.cancel();
			    server.close();
			}
		    }
		    
		    // Registration is applied here on the selector thread. A register call from another
		    // thread would block while select is in progress, which is why the public methods only
		    // queue the DOM and call wakeup.
		    // The queues and counts are shared with those methods under dmsLock, not this object's
		    // monitor, which unRegisterDOM keeps while it waits for replies that this thread reads.
		    synchronized (dmsLock) {
		    if (! registerDataDOMSet.isEmpty()) {

			Iterator regIt = registerDataDOMSet.iterator();
			while (regIt.hasNext()) {
			    DOM dom = (DOM) regIt.next();
			    msgSvcDOMSet.add(dom);
			    if (dom.getDataSSChannel() == null) 
				logger.error("We expect that the "+
					     "data server channel is non " +
					     "null when DOM is registered with DataMsgService");
			    else
				registerChannel(dom.getDataSSChannel(), SelectionKey.OP_ACCEPT,dom);
			    if (dom.getDd().getDriverChannel() == null)
				logger.error("The driver socket is null.  Should have been created at DOM discovery.");
			    else 
				registerChannel(dom.getDd().getDriverChannel(),SelectionKey.OP_READ,dom); 
			    regIt.remove();
			}
		    }
		    
		    if (! unregisterDataDOMSet.isEmpty()) {
			Iterator unregIt = unregisterDataDOMSet.iterator();
			while (unregIt.hasNext()) {
			    DOM dom = (DOM) unregIt.next();
			    if (dom.getDataSSChannel() != null) {
				dom.getDataSSChannel().keyFor(dataMsgSelector).cancel();
				dom.getDataSSChannel().close();
				dom.setDataSSChannel(null);
			    }
			    if (dom.getDataSC() != null) {
				dom.getDataSC().close();
			    }
			    dom.setDataSC(null);

			    // if dom is not in monitorDOM set then deregister driver channel, else leave it
			    if (!monitorDOMSet.contains(dom)) {
				// The driver socket carries both data and monitor replies, so its read key stays
				// while the DOM is still in the other set.
				dom.getDd().getDriverChannel().keyFor(dataMsgSelector).cancel();
			    }
			    msgSvcDOMSet.remove(dom);
			    unregIt.remove();
			    registeredDOMCount--;
			}
		    }

		    if (! registerMonitorDOMSet.isEmpty()) {

			Iterator regIt = registerMonitorDOMSet.iterator();
			while (regIt.hasNext()) {
			    DOM dom = (DOM) regIt.next();
			    monitorDOMSet.add(dom);
			    if (dom.getMonitorSSChannel() == null) 
				logger.error("We expect that the "+
					     "monitor server channel is non " +
					     "null when DOM is registered with DataMsgService");
			    else
				registerChannel(dom.getMonitorSSChannel(), SelectionKey.OP_ACCEPT,dom);
			    if (dom.getDd().getDriverChannel() == null)
				logger.error("The driver socket is null.  Should have been created at DOM discovery.");
			    else 
				registerChannel(dom.getDd().getDriverChannel(),SelectionKey.OP_READ,dom); 
			    regIt.remove();
			}
		    }

		    if (! unregisterMonitorDOMSet.isEmpty()) {
			Iterator unregIt = unregisterMonitorDOMSet.iterator();
			while (unregIt.hasNext()) {
			    DOM dom = (DOM) unregIt.next();
			    if (dom.getMonitorSSChannel() != null) {
				dom.getMonitorSSChannel().keyFor(dataMsgSelector).cancel();
				dom.getMonitorSSChannel().close();
				dom.setMonitorSSChannel(null);
			    }
			    if (dom.getMonitorSC() != null) {
				dom.getMonitorSC().close();
			    }

			    dom.setMonitorSC(null);

			    // if dom is not in msgSvcDOM set then deregister driver channel, else leave it
			    if (!msgSvcDOMSet.contains(dom)) {
				// Same rule as for data: keep the shared driver key while the DOM still has a data
				// stream.
				dom.getDd().getDriverChannel().keyFor(dataMsgSelector).cancel();
			    }
			    monitorDOMSet.remove(dom);
			    unregIt.remove();
			    registeredMonitorCount--;
			}
		    }
		    }

		    timeNow = System.currentTimeMillis();
		    if ((timeNow - lastMonitorTime) >= monitorReqInterval) {
			//check for monitor timeout
			Iterator checkMoniRepliesIt = monitorDOMSet.iterator();
			while (checkMoniRepliesIt.hasNext()) {
			    DOM dom = (DOM) checkMoniRepliesIt.next();
			    timeNow = System.currentTimeMillis();
			    // A monitor reply is overdue after three request intervals. With a 5 s monitor
			    // period that is 15000 ms.
			    if (timeNow - dom.getLastMoniReplyTime() > 3*monitorReqInterval) {
				if (dom.isReportMoniReqTimeout() && dom.getMoniMsgsInFlight() != 0) {
				    // if domApp Monitoring is disabled this should not get reported
				    logger.error(dom.getDomID() + " Monitor Request Timeout: "+
						 "\n\tmillisecs since last moni reply: "+(timeNow - dom.getLastMoniReplyTime())+
						 "\n\t requests in flight: "+dom.getMoniMsgsInFlight());
				    logger.error(""+dom.getDomID()+": doing forced decrement for debug and to prevent" +
						 "server from going unresponsive.");
				    // Forcing the count down lets the next periodic request go out, since requests
				    // stop once maxMoniMsgsInFlight is reached.
				    dom.decrementMoniMsgsInFlight();
				    try {
					logger.debug(dom.getDd().getDrvrComStats()+"\n");
				    } catch (DHDriverException dhde) {
					logger.error(dhde);
				    }
				    // This is reported once; the flag is set again only when the next monitor
				    // reply arrives.
				    dom.setReportMoniReqTimeout(false);
				}
			    } 
			}
			Iterator checkDataRepliesIt = msgSvcDOMSet.iterator();
			while (checkDataRepliesIt.hasNext()) {
			    DOM dom = (DOM) checkDataRepliesIt.next();
			    timeNow = System.currentTimeMillis();
			    // Data replies use a fixed 3000 ms threshold, independent of the monitor period.
			    if (timeNow - dom.getLastDataReplyTime() > 3000) {
				if (dom.isReportDataReqTimeout() && dom.getDataMsgsInFlight() != 0) {
				    logger.error(dom.getDomID() + ": Data Request Timeout: "+
						 "\n\tmillisecs since last data reply: "+(timeNow - dom.getLastDataReplyTime())+
						 "\n\t requests in flight: "+dom.getDataMsgsInFlight());
				    try {
					logger.debug(dom.getDd().getDrvrComStats()+"\n");
				    } catch (DHDriverException dhde) {
					logger.error(dhde);
				    }
				    dom.setReportDataReqTimeout(false);
				}
			    } 
			}
			
			// The timestamp is taken after the timeout checks, so the next round of monitor
			// requests comes one full interval after this one.
			lastMonitorTime = timeNow;

			//request monitor records
			Iterator moniIt = monitorDOMSet.iterator();
			while (moniIt.hasNext()) {
			    DOM dom = (DOM) moniIt.next();
			    if (dom.getMonitorSC() != null && !dom.isDrainingMoniMsgs() && dom.getMoniMsgsInFlight() < maxMoniMsgsInFlight && dom.getDd().getDriverChannel() != null) {
				monitorTarget = dom.getMonitorSC();
				channel = dom.getDd().getDriverChannel();
				try {
				    monitorRequest.rewind();
				    while (monitorRequest.hasRemaining()) {
					channel.write(monitorRequest);
				    }
				    dom.incrementMoniMsgsInFlight();
				    dom.incrementMoniRequests();
				} catch (IOException io) {
				    logger.error(io);
				}
				
			    } else if (dom.getDd().getDriverChannel() == null) {
				logger.error(dom.getDomID()+" : DataMsgService: Expect driver socket available when requesting monitor reocrds.");
			    }//end if
			}//end while
		    }//end if

		    //MsgStats (track throughput )
		    timeNow = System.currentTimeMillis();
		    // Per-DOM throughput counters are logged at most once every 60000 ms.
		    if ((timeNow - lastMsgStatTime) >= 60000) {
			Iterator dataMsgStatsIt = msgSvcDOMSet.iterator();
			while (dataMsgStatsIt.hasNext()) {
			    DOM dom = (DOM) dataMsgStatsIt.next();
			    logger.info(dom.getDomID()+
					"***\n Data Msg Stats-"+
					" reqs : "+dom.getNumDataRequests()+
					" replies : "+dom.getNumDataReplies() + 
					" empty replies: "+dom.getNumEmptyDataReplies());
			}
			Iterator moniMsgStatsIt = monitorDOMSet.iterator();
			while (moniMsgStatsIt.hasNext()) {
			    DOM dom = (DOM) moniMsgStatsIt.next();
			    logger.info(dom.getDomID()+" Moni Msg Stats:"+
				    "reqs : "+dom.getNumMoniRequests()+" "+
				    "replies : "+dom.getNumMoniReplies()+" "+
				    "empty replies: "+dom.getNumEmptyMoniReplies());
			    
			}
			lastMsgStatTime = System.currentTimeMillis();
		    }
		    
		    
		} catch (IOException e) {
		    logger.error("Problem in dataMsgSelector select loop: "+e);
		    e.printStackTrace();
		}
	    }
	}
    }

    private void registerChannel(SelectableChannel channel, int selectionOp,Object obj) {
	if (channel == null) {
	    logger.error("Tried to register a null channel in DataMsgService.");
	    return;
	}
	try {
	    channel.configureBlocking(false);
	    channel.register(dataMsgSelector,selectionOp,obj);
	} catch (ClosedChannelException cce) {
	    logger.error("Closed ChannelException while trying to register a channel with dataMsgSelector: "+cce);
	} catch (IOException e) {
	    logger.error("Problem configuring no blocking on channel being registered with dataMSgSelector: "+e);
	}
	
    }
    
    private void fillDataRequestPipeline(DOM dom) {
	int n = 0;
	dataTarget = dom.getDataSC();
	channel = dom.getDd().getDriverChannel();
	// Sends requests until maxDataMsgsInFlight are outstanding or a write fails. With a maximum
	// of 4 and 1 in flight, three requests go out.
	while (dataTarget != null && dom.getDataMsgsInFlight() < maxDataMsgsInFlight && dataTarget.isConnected()) {
	    // The shared request buffer was consumed by the last write, so it must be rewound before
	    // each send.
	    dataRequest.rewind();
	    try {
		while (dataRequest.hasRemaining()) {
		    n = channel.write(dataRequest);
		}
	    } catch (IOException io) {
		logger.error(io);
		break;
	    }

	    dom.incrementDataMsgsInFlight();
	    dom.incrementDataRequests();
	}
    }

    private void requestMonitorRecords(DOM dom) {
	monitorTarget = dom.getMonitorSC();
	channel = dom.getDd().getDriverChannel();
	// Tops up monitor requests to maxMoniMsgsInFlight, stopping at a failed write; the request
	// buffer is rewound before every write for the same reason as data requests.
	while (monitorTarget != null && dom.getMoniMsgsInFlight() < maxMoniMsgsInFlight) {
	    try {
		monitorRequest.rewind();
		int n =0;
		while (monitorRequest.hasRemaining()) {
		    n = channel.write(monitorRequest);
		}
		dom.incrementMoniMsgsInFlight();
		dom.incrementMoniRequests();
	    } catch (IOException io) {
		logger.error(io);
		break;
	    }
	}
    }

    private boolean transferData(SocketChannel source, DOM dom) {
		
	try {
	    //Read header from source
	    headerBuffer.clear();
	    int i = 0; boolean goodDriverSocket = true;
	    // The driver channel is non-blocking, so one read may return fewer than 8 bytes; keep
	    // reading until the whole header is in.
	    while (i < 8 && goodDriverSocket) {
		i += source.read(headerBuffer);
		if (i == -1) {
		    logger.error("Tried to read from a dropped connection. "+
				 "DOM: "+dom.getDomID()+" driver socket: "+source);
		    goodDriverSocket = false;
		    break;
		}
	    }
	    if (! goodDriverSocket) return false;
		    
	    short recordSize = headerBuffer.getShort(2);
	    byte replyType = headerBuffer.get(1);
	    boolean success = headerBuffer.get(7) == 1;
	    // The header is 8 bytes: byte 1 holds the reply type, bytes 2-3 the record size and byte 7
	    // the status. Without status 1 the record is still read and the reply still counted, so the
	    // stream stays in step and no request stays in flight, but the record is not forwarded.
	    if (!success) {
		logger.error("Reply to domapp msg sent did not have success status byte");
		System.out.println("replyType: "+headerBuffer.get(1)+"; recordSize: "+headerBuffer.getShort(2)+"; successByte: "+headerBuffer.get(7));
	    }
	    // recordSize is a signed short in the buffer's default big-endian order, so sizes above
	    // 32767 come out negative. Bytes 0x10 0x01 give 4097, which is rejected because it exceeds
	    // the 4096-byte record buffer.
	    if (recordSize < 0 || recordSize > recordBuffer.capacity()) {
		logger.error(dom.getDomID()+": Reply record size "+recordSize+
			     " outside of record buffer range 0.."+recordBuffer.capacity()+
			     " in DataMsgService.");
		return false;
	    }
	    //Read record from source, send to target channel
	    recordBuffer.clear();
	    recordBuffer.limit(recordSize);
	    int totalBytesRead = 0;
	    int bytesOnThisRead = 0;
	    // Non-blocking reads may return a partial record or 0 bytes, so this spins until
	    // recordSize bytes are buffered. The limit set above keeps the next header from being read
	    // into this record.
	    while (totalBytesRead < recordSize) {
		bytesOnThisRead = source.read(recordBuffer);
		totalBytesRead += bytesOnThisRead;
		if (bytesOnThisRead == -1) {
		    logger.debug("Tried to read from a dropped driver socket connection.");
		    return false;
		}
	    }
	    SocketChannel target = null;
	    if (replyType == 11) {
		if (dom.isDrainingDataMsgs()) {
		    logger.debug(dom.getDomID()+": DataMsgService.transferData "+
				 "reply read while drainingDataMsgs");
		}
		dom.incrementDataReplies();
		dom.decrementDataMsgsInFlight();
		if (recordSize == 0) {
		    dom.incrementEmptyDataReplies();
		}
		dom.setLastDataReplyTime(System.currentTimeMillis());
		dom.setReportDataReqTimeout(true);
		target = dom.getDataSC();
	    }
	    else if (replyType == 12) {
		if (dom.isDrainingMoniMsgs()) {
		    logger.debug(dom.getDomID()+": DataMsgService.transferData "+
				 "reply read while drainingMoniMsgs");
		}
		dom.incrementMoniReplies();
		dom.decrementMoniMsgsInFlight();
		if (recordSize == 0) {
		    dom.incrementEmptyMoniReplies();
		}
		dom.setLastMoniReplyTime(System.currentTimeMillis());
		dom.setReportMoniReqTimeout(true);
		target = dom.getMonitorSC();
	    }
	    else {
		logger.error(dom.getDomID()+": Unrecognized reply type "+replyType+" received in DataMsgService.");
	    }
	    recordBuffer.flip();
	    int bytesWritten = 0;
	    if (target == null || !success) {
		// no target socket for this reply, or no success status, discard the record
		recordBuffer.clear();
	    } else {
		// A non-blocking write may take only part of the record, so keep writing until recordSize
		// bytes have gone to the target.
		while (bytesWritten < recordSize) {
		    bytesWritten += target.write(recordBuffer);
		}
	    }
			
	    // A drain waiter is woken only when the last in-flight reply for a draining DOM arrives.
	    // Clearing the flag sends one notify per wait. The check is made under dmsLock, which the
	    // drainer holds from its count check to its wait, so the last reply cannot fall between
	    // them; every waiter is woken, as data and monitor drains of any DOM wait on dmsLock.
	    synchronized (dmsLock) {
		if (dom.isDrainingDataMsgs() && dom.getDataMsgsInFlight() == 0 && notifyDataDrain) {
		    dmsLock.notifyAll();
		    notifyDataDrain = false;
		}
		if (dom.isDrainingMoniMsgs() && dom.getMoniMsgsInFlight() == 0 && notifyMoniDrain) {
		    dmsLock.notifyAll();
		    notifyMoniDrain = false;
		}
	    }
	    return true;
	} catch (IOException e) {
	    logger.error("Problem while transferring data from source to target in DataMsgService for dom: "+dom.getDomID());
	    e.printStackTrace();
	}
	return true;
    }

    public synchronized void registerDOM(DOM dom) {
	if (! msgSvcDOMSet.contains(dom)) {
	    dom.resetNumDataRequests();
	    dom.resetNumDataReplies();
	    dom.resetNumEmptyDataReplies();
	    dom.setDrainingDataMsgs(false);
	    synchronized (dmsLock) {
	    registerDataDOMSet.add(dom);
	    // Only the first registration can find the selector thread parked in waitMethod, so notify
	    // is needed only then.
	    if (registeredDOMCount == 0) {
		notify();
	    }
	    registeredDOMCount++;
	    }
	    dataMsgSelector.wakeup();
	}
    }
	
    public synchronized void unRegisterDOM(DOM dom) {
	if (msgSvcDOMSet.contains(dom)) {
	    // The caller blocks here until every outstanding data reply has arrived, then the actual
	    // teardown is left to the selector thread.
	    drainDataMsgs(dom);
	    synchronized (dmsLock) {
	    unregisterDataDOMSet.add(dom);
	    }
	    logger.info(dom.getDomID()+": Data Message Statistics:\n"+
			"Data Requests : "+dom.getNumDataRequests()+"\n"+
			"Data Replies : "+dom.getNumDataReplies()+"\n"+
			"Empty Data Replies: "+dom.getNumEmptyDataReplies()+"\n");
	    dataMsgSelector.wakeup();
	}
    }

    public synchronized void registerMonitor(DOM dom) {
	if (! monitorDOMSet.contains(dom)) {
	    dom.resetNumMoniRequests();
	    dom.resetNumMoniReplies();
	    dom.resetNumEmptyMoniReplies();
	    dom.setDrainingMoniMsgs(false);
	    synchronized (dmsLock) {
	    registerMonitorDOMSet.add(dom);
	    registeredMonitorCount++;
	    }
	    notify();
	    dataMsgSelector.wakeup();
	}
    }

    public synchronized void unRegisterMonitor(DOM dom) {
	if (monitorDOMSet.contains(dom)) {
	    drainMoniMsgs(dom);
	    synchronized (dmsLock) {
	    unregisterMonitorDOMSet.add(dom);
	    }
	    logger.info(dom.getDomID()+": Monitor Message Statistics:\n"+
			"Monitor Requests : "+dom.getNumMoniRequests()+"\n"+
			"Monitor Replies : "+dom.getNumMoniReplies()+"\n"+
			"Empty Monitor Replies: "+dom.getNumEmptyMoniReplies()+"\n");
	    dataMsgSelector.wakeup();
	}
    }
    
    private synchronized void waitMethod() {
	// The loop re-checks the counts so that an early wakeup or interrupt does not let the selector
	// loop start with nothing registered.
	while (registeredDOMCount == 0 && registeredMonitorCount == 0) {
	    try {
		wait();
	    } catch (InterruptedException e) {
		//Someone woke me...
	    }
	    
	}
    }

    public boolean suspend(DOM dom) throws DHDriverException {

	logger.debug("DataMsgService: suspending dom: "+dom.getDomID());
	drainDataMsgs(dom);
	drainMoniMsgs(dom);
	SelectionKey driverKey = dom.getDd().getDriverChannel().keyFor(dataMsgSelector);
	logger.debug("DataMsgService.suspend disabling read interest for "+dom.getDomID());
	// Clearing read interest leaves any further replies unread on the driver socket until resume.
	driverKey.interestOps( driverKey.interestOps() & ~SelectionKey.OP_READ);
	return true;
    }

    public boolean resume(DOM dom) {
	logger.debug("DataMsgService: resuming dom: "+dom.getDomID());
	if (msgSvcDOMSet.contains(dom) || monitorDOMSet.contains(dom)) {
	    synchronized (dom) {
		dom.setDrainingDataMsgs(false);
		dom.setDrainingMoniMsgs(false);
		SelectionKey driverKey = dom.getDd().getDriverChannel().keyFor(dataMsgSelector);
		logger.debug("DataMsgService.resume enabling read interest for "+dom.getDomID());
		// This sets read interest directly rather than adding it, so any other interest bits on
		// the driver key are replaced.
		driverKey.interestOps(SelectionKey.OP_READ);
	    }
	} 
	return true;
    }

    private void drainDataMsgs(DOM dom) {
	
	logger.debug("DataMsgService draining data msgs for dom "+dom.getDomID());
	if (msgSvcDOMSet.contains(dom)) {
	    try {
		// dmsLock is separate from this object's monitor because unRegisterDOM holds that monitor
		// while it waits here. The selector thread can still take dmsLock to send the notify.
		synchronized (dmsLock) {
		    System.out.println("***setting drainingDataMsgs = true for: "+dom.getDomID());
		    dom.setDrainingDataMsgs(true);
		    while (dom.getDataMsgsInFlight() != 0) {
			notifyDataDrain = true;
			dmsLock.wait();
		    }
		}
	    } catch (InterruptedException ie) {
		System.out.println("InterruptedException in drainDataMsgs for dom: "+dom.getDomID());
	    }
	}
    }

    private void drainMoniMsgs(DOM dom) {
	
	logger.debug("DataMsgService draining monitor msgs for dom "+dom.getDomID());
	if (monitorDOMSet.contains(dom)) {
	    try {
		synchronized (dmsLock) {
		    dom.setDrainingMoniMsgs(true);
		    long timeoutRef = System.currentTimeMillis();
		    boolean escape = false;
		    // The monitor drain gives up after about 10 seconds, so a lost monitor reply cannot
		    // block unregister or suspend for good. The data drain has no such bound.
		    while (dom.getMoniMsgsInFlight() != 0 && !escape) {
			notifyMoniDrain = true;
			dmsLock.wait(10000);
			if (System.currentTimeMillis() - timeoutRef > 10000) {
			    escape = true;
			    logger.error(dom.getDomID()+
					 " waited > 10 seconds for MoniMsgsInFlight -> 0");
			}
		    }
		}
	    } catch (InterruptedException e) {
	    }
	}
    }

    private void printBuffer(ByteBuffer bb) {
	System.out.println(" in hex >>");
	for (int i = 0; i < bb.limit(); i++) {
	    int unsigned = ((int)bb.get(i))&0xFF;
	    // Hex bytes are printed without zero padding, so 0x05 appears as "5".
	    System.out.print(Integer.toHexString(unsigned));
	    System.out.print(" ");
	}
	System.out.println("<< end hex");
	System.out.println(" in ascii >>");
	for (int i = 0; i < bb.limit(); i++) {
	    System.out.print((char)bb.get(i));
	}
	System.out.println("<< end ascii");
    }
}
