/*
 * Sends time-calibration data from each registered DOM's driver to a client connected on that
 * DOM's tcalib server socket. registerDOM adds a DOM and registers its server channel for accepts.
 * The run thread sleeps in waitMethod until the first DOM arrives. Each pass then polls the
 * selector without blocking, accepts one client per DOM and closes that server, and every
 * tcalibPeriod seconds writes a fresh calibration record to each connected client. unRegisterDOM
 * closes both sockets and drops the DOM from the set and the count.
 */
package icecube.daq.domhub.core;

import icecube.daq.domhub.common.DHDriverException;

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

public class TCalibService implements Runnable {
    private static TCalibService ourInstance;

    /**
     * DOMs currently served; the send loop iterates it and registerDOM and unRegisterDOM change
     * it, all while holding tcalLock.
     */
    private Set tcalibSvcDOMSet = new HashSet(64);

    private Set unregisterTcalDOMSet = new HashSet(64);


    /**
     * When this is zero the run thread parks in waitMethod; registerDOM notifies it when the count
     * goes from 0 to 1.
     */
    private int registeredDOMCount = 0;


    /**
     * selector that watches the tcalib server sockets for incoming connections
     */
    private Selector tcalibSelector;

    /**
     * Seconds between calibration sends, and also the sleep between passes of the run loop; read
     * once when the singleton is built.
     */
    private int tcalibPeriod =  DHConfig.getInstance().getTcalibPeriod();

    private Logger logger = Logger.getLogger(DOM.class.getName());

    private ByteBuffer testReadBuffer = ByteBuffer.allocate(1);
    /**
     * Reused for each DOM in turn, so it is cleared before every fill by the driver.
     */
    private ByteBuffer tcalibBuffer = ByteBuffer.allocateDirect(292);

    /**
     * Millis of the last send pass; starting at 0 makes the first pass send at once.
     */
    private long lastTcalTime = 0l;

    /**
     * Guards the selector and tcalibSvcDOMSet between the run thread and callers of registerDOM
     * and unRegisterDOM; because selectNow and channel.register both run under it, a register
     * never overlaps a selection.
     */
    private Object tcalLock = new Object();

    /**
     * Gives a reference to the one singleton instance of the class.
     *
     * @return The instance of this class.
     */
    public static synchronized TCalibService getInstance() {
        if (ourInstance == null) {
            ourInstance = new TCalibService();
        }
        return ourInstance;
    }

    private TCalibService() {

    }

    public void run() {
        try {
            tcalibSelector = Selector.open();
        } catch (IOException e) {
            logger.error("Problem opening dataMsgSelector: " + e);
        }
        while (true) {
            waitMethod();
            if (registeredDOMCount > 0) {
                // The lock covers the whole accept-and-send step but is released before the sleep,
                // so register and unregister calls get in between passes.
                synchronized (tcalLock) {

                    try {
                        // this is non blocking
                        int selectorInt = tcalibSelector.selectNow();
                        // when the integer returned is 0 we know that there was nothing
                        // selected
                        if (selectorInt != 0) {
                            Set keySet = tcalibSelector.selectedKeys();
                            Iterator it = keySet.iterator();
                            while (it.hasNext()) {
                                SelectionKey skey = (SelectionKey) it.next();
                                DOM dom = (DOM) skey.attachment();
                                // Only OP_ACCEPT keys are ever registered, so each selected key is
                                // a client connecting to a DOM's tcalib server.
                                if (skey.isAcceptable()) {
                                    ServerSocketChannel server = (ServerSocketChannel) skey.channel();
                                    SocketChannel channel = server.accept();
                                    logger.debug("Got a tcal connection for DOM: " + dom.getDomID() + ":  " + channel);
                                    // A mismatch is only logged; the accepted channel is still
                                    // stored on the DOM.
                                    if (dom.getTcalibSSChannel() != server) {
                                        logger.debug("Expect ServerSocketChannel on accept to be the TcalibSSCHannel");
                                    }
                                    dom.setTcalibSC(channel);
                                    // The server is closed and its key cancelled after the first
                                    // client, so each DOM is served by one tcal client at most.
                                    dom.setTcalibSSChannel(null);
                                    it.remove();
                                    skey.cancel();
                                    server.close();
                                }
                            }
                        }
                        // Now check whether it is time to send out tcal data
                        if (System.currentTimeMillis() - lastTcalTime > 1000 * tcalibPeriod) {
                            // Example: with a period of 5, each pass sleeps 5000 ms, so elapsed is
                            // usually just over 5000 and a send happens about once per pass; a
                            // pass finding exactly 5000 or less skips to the next.
                            lastTcalTime = System.currentTimeMillis();
                            // send tcal data to every registered dom that has a connected tcal socket
                            // don't put anything in this loop that will require some latency
                            synchronized (tcalLock) {
                            Iterator it = tcalibSvcDOMSet.iterator();
                            while (it.hasNext()) {
                                DOM dom = (DOM) it.next();
                                SocketChannel channel = dom.getTcalibSC();
                                if (channel == null) {
                                    // no tcal client connected yet
                                 continue;
                                }

                                tcalibBuffer.clear();
                                // get bytes to send
                                dom.getDd().getTCalibData(tcalibBuffer);
                                try {
                                // Accepted socket channels start in blocking mode, so each write
                                // blocks; the loop covers partial writes.
                                while (tcalibBuffer.hasRemaining()) {
                                    channel.write(tcalibBuffer);
                                }
                                } catch (IOException e) {
                                    // The client is gone: its channel is dropped so that this and
                                    // later passes go on to the other DOMs.
                                    logger.error("Problem writing tcal data for dom: " + dom.getDomID() + ": " + e);
                                    dom.setTcalibSC(null);
                                    channel.close();
                                }
                            }
                            }

                        }

                    } catch (IOException e) {
                        // An exception other than a failed write to a client ends this pass for
                        // the remaining DOMs. lastTcalTime is already updated, so they wait a full
                        // period.
                        logger.error("Problem in TCalibService loop: " + e);
                        e.printStackTrace();
                    } catch (DHDriverException e) {
                        logger.error("DHDriverException while doing a time calibration: " + e);
                        e.printStackTrace();
                    }
                }
                try {
                    // Because this sleep comes between selector polls, a connecting client may
                    // wait up to one period before it is accepted.
                    Thread.sleep(1000 * tcalibPeriod);
                } catch (InterruptedException e) {
                    
                }
            }
        }
    }


    /**
     * Waits on this object's monitor, which registerDOM holds when it calls notify; the loop
     * rechecks the count after any wakeup or interrupt.
     */
    private synchronized void waitMethod() {
        while (registeredDOMCount == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A selector accepts only non-blocking channels, so blocking is switched off first; on failure
     * the error is logged and the channel stays unregistered, so that DOM never gets a client.
     */
    private void registerChannel(SelectableChannel channel, int ops, Object obj) {

        if (channel == null) {
            logger.error("Tried to register a null channel in TCalibService.");
            return;
        }
        try {

            channel.configureBlocking(false);
            channel.register(tcalibSelector, ops, obj);
        } catch (ClosedChannelException cce) {
            logger.error("Closed ChannelException while trying to register a channel with tcalibSelector: " + cce);
        }
        catch (IOException e) {
            logger.error("Problem configuring no blocking on channel being registered with tcalibSelector: " + e);
        }
    }

    /**
     * Takes this monitor, needed for notify, and then tcalLock; a DOM already in the set is
     * ignored. A DOM whose server channel is null is still added and counted but cannot get a
     * client.
     */
    public synchronized void registerDOM(DOM dom) {
        synchronized(tcalLock) {
        if (!tcalibSvcDOMSet.contains(dom)) {
            tcalibSvcDOMSet.add(dom);
            if (dom.getTcalibSSChannel() == null) {
                logger.error("We expect that the tcalib server channel is non null when DOM is registered with TCalibService");
            }
            else {
            registerChannel(dom.getTcalibSSChannel(), SelectionKey.OP_ACCEPT, dom);
            }
            ++registeredDOMCount;
        if (registeredDOMCount == 1){
            notify();
        }
            }
        }
    }


    /**
     * Closing the server channel also cancels its selector key. If a close throws, the later
     * steps, including removal from the set and the count decrement, are skipped.
     */
    public synchronized void unRegisterDOM(DOM dom) {
        synchronized(tcalLock) {
        try {
            if (dom.getTcalibSC() != null) {

                logger.debug("closing TcalibSC for dom: " + dom.getDomID());
                dom.getTcalibSC().close();
            }
            else {
                logger.error(dom.getDomID() + " unregistering tcal - the tcalib socket is null - never " + "successfully created tcalib stream, or its client was dropped, for dom: " + dom.getDomID());
            }

            if (dom.getTcalibSSChannel() != null) {
                dom.getTcalibSSChannel().close();
                dom.setTcalibSSChannel(null);
            }
            tcalibSvcDOMSet.remove(dom);
            dom.setTcalibSC(null);
            --registeredDOMCount;
        }
        catch (IOException e) {
            logger.error("Problem on unRegistering DOM from TcalibService: " + e);
            e.printStackTrace();
        }
        }
    }
}
