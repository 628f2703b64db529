package icecube.daq.domhub.core;

import java.io.IOException;
import java.net.InetSocketAddress;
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

/**
 * Forwards data in both directions between a DOM's driver channel and a client
 * connected to that DOM's proxy server socket.
 */
public class ProxyService implements Runnable {

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static ProxyService ourInstance;

    /**
     * DOMs whose channels are registered with proxySelector. Only the select thread changes this
     * set.
     */
    private Set proxyDOMSet = new HashSet(64);

    /**
     * DOMs queued by registerDOM. The select thread registers their channels on its next pass, so
     * registration never has to wait on a select that is blocked in another thread.
     */
    private Set registerProxyDOMSet = new HashSet(64);

    /**
     * DOMs queued by unRegisterDOM. Their keys are cancelled and their sockets closed by the
     * select thread after the current batch of keys.
     */
    private Set unregisterProxyDOMSet = new HashSet(64);

    /**
     * Raised in registerDOM and lowered only in the select loop once an unregistration is
     * processed. While it is zero, run idles in waitMethod.
     */
    private int registeredDOMCount = 0;


    /*
     * selector that multiplexes the proxy server sockets, the accepted proxy
     * client sockets and the driver channels
     */
     private Selector proxySelector;

     /**
      * One buffer shared by all DOMs. Each readiness event moves at most 4096 bytes; anything
      * beyond that stays readable for the next select.
      */
     private ByteBuffer readBuffer = ByteBuffer.allocateDirect(4096);

     /**
      * Scratch fields reused by the select loop. They only hold meaning for the key being handled.
      */
     private SocketChannel channel;

     private SocketChannel source;

     private SocketChannel dataTarget;

     private SocketChannel monitorTarget;

     private ServerSocketChannel server;

     private Logger logger = Logger.getLogger(DOM.class.getName());
    /**
     * Gives a reference to the one singleton instance of the class.
     *
     * @return The instance of this class.
     */
    public static synchronized ProxyService getInstance(){
        if (ourInstance == null){
            ourInstance = new ProxyService();
        }
        return ourInstance;
    }



    private ProxyService() {

     }

     /**
      * One thread runs this. It idles until a DOM is registered, then forwards bytes until the
      * count drops back to zero.
      */
     public void run() {
         try {
             proxySelector = Selector.open();
         } catch (IOException e) {
             logger.error("Problem opening proxySelector: " + e);
         }
        while (true) {
            waitMethod();
            while (registeredDOMCount > 0){
                try {
                    // block until there is activity on any proxy channel or a wakeup
                    proxySelector.select();
                    Set keySet = proxySelector.selectedKeys();
                    Iterator it = keySet.iterator();
                    while (it.hasNext()) {
                        SelectionKey skey = (SelectionKey) it.next();
                        DOM dom = (DOM) skey.attachment();
                        if (skey.isReadable()) {
                            source = (SocketChannel) skey.channel();
                            transferData(source, dom);
                            // the iterator special remove method must be used
                            // so the keys set can be modified while we do a loop on it
                            it.remove();
                        }
                        // A client disconnect inside transferData cancels this key. isAcceptable
                        // on a cancelled key throws CancelledKeyException, so the validity check
                        // must come first.
                        if (skey.isValid()) {
                            if (skey.isAcceptable()) {
                                server = (ServerSocketChannel) skey.channel();
                                channel = server.accept();
                                logger.debug(dom.getDomID() + ": accepting proxy connection.");
                                if (dom.getProxySSChannel() == server) {
                                    dom.setProxySC(channel);
                                    logger.debug(dom.getDomID() + ": creating and registering accepted proxy socket connection");
                                    registerChannel(channel, SelectionKey.OP_READ, dom);
                                    // A client disconnect cancels the driver key, so the driver is
                                    // registered again here; for the first client it already is.
                                    registerChannel(dom.getDd().getDriverChannel(), SelectionKey.OP_READ, dom);
                                    // The server socket is closed after a single accept, so a DOM
                                    // has at most one proxy client. A new server is opened only
                                    // when that client disconnects.
                                    dom.setProxySSChannel(null);

                                }
                                else {
                                    // this shouldn't happen
                                    logger.error("Accept on a non Proxy SS in ProxyService should not be possible.");
                                }
                                // The key is removed and the server closed even when it was not
                                // the DOM's proxy server.
                                it.remove();
                                skey.cancel();
                                server.close();
                            }
                        }
                    }

                    // now register any channels that were added since set was last ran through
                    // registerDOM and unRegisterDOM change the queues and the count under this
                    // object's lock, so they are read and changed here under it too.
                    synchronized (this) {
                    if (!registerProxyDOMSet.isEmpty()){
                        Iterator regIt = registerProxyDOMSet.iterator();
                      while (regIt.hasNext()) {
                                DOM dom = (DOM) regIt.next();
                                proxyDOMSet.add(dom);
                                // The accept key is attached to the DOM, which is how the accept
                                // branch finds the DOM again.
                                if (dom.getProxySSChannel() == null) {
                                    logger.error("We expect that the data server channel is non null when DOM is registered with DataMsgService");
                                }
                                else {
                                registerChannel(dom.getProxySSChannel(), SelectionKey.OP_ACCEPT, dom);
                                }
                                if (dom.getDd().getDriverChannel() == null){
                                    logger.error("The driver socket is null.  Should have been created at DOM discovery.");
                                }
                                else {
                                    // The driver is read whether or not a client is connected.
                                    // With no client, transferData discards what it reads.
                                    registerChannel(dom.getDd().getDriverChannel(), SelectionKey.OP_READ, dom);
                                }
                        regIt.remove();

                  }
              }
              if (!unregisterProxyDOMSet.isEmpty()){
                  Iterator unregIt = unregisterProxyDOMSet.iterator();
                  while (unregIt.hasNext()){

                      DOM dom = (DOM) unregIt.next();
                      // lets close down all the sockets
                      if (dom.getProxySSChannel() != null){
                          // Each key is cancelled before its channel is closed.
                          dom.getProxySSChannel().keyFor(proxySelector).cancel();
                          dom.getProxySSChannel().close();
                          dom.setProxySSChannel(null);
                      }
                      if (dom.getProxySC() != null){
                          dom.getProxySC().keyFor(proxySelector).cancel();
                          dom.getProxySC().close();
                      }
                      dom.setProxySC(null);
                      // Only the driver channel's key is cancelled; the channel itself is left
                      // open. A client disconnect may have cancelled it already.
                      if (dom.getDd().getDriverChannel().keyFor(proxySelector) != null) {
                          dom.getDd().getDriverChannel().keyFor(proxySelector).cancel();
                      }

                      proxyDOMSet.remove(dom);

                      unregIt.remove();
                      registeredDOMCount--;

                  }
              }
                    }

                } catch (IOException e) {
                    logger.error("Problem in proxySelector select loop: " + e);
                    e.printStackTrace();
                }
            }
        }
    }

    
    /**
     * The channel must be non-blocking before register. On failure the error is logged and the
     * channel stays unregistered.
     */
    private void registerChannel(SelectableChannel channel, int ops, Object obj) {

        if (channel == null){
            logger.error("Tried to register a null channel in DataMsgService.");
            return;
        }
        try {
            channel.configureBlocking(false);
            channel.register(proxySelector, ops, obj);
        } catch (ClosedChannelException cce){
            logger.error("ClosedChannelException while trying to register a channel with dataMsgSelector: " + cce);
        } catch (IOException e) {
            logger.error("Problem configuring no blocking on channel being registered with dataMSgSelector: " + e);
        }
    }

    /**
     * Moves one read's worth of bytes in the direction given by which channel is readable. Returns
     * false when the source reached end of stream or its read failed.
     */
    private boolean transferData(SocketChannel source, DOM dom) {
        try {
            readBuffer.clear();
            int bytesOnThisRead = 0;
            try {
                bytesOnThisRead = source.read(readBuffer);
            } catch (IOException e) {
                // A reset connection is handled as end of stream, so its key is cancelled below.
                bytesOnThisRead = -1;
            }
            SocketChannel target = null;
            boolean readFromDriver = false;
            boolean readFromClient = false;
            // Channel identity decides direction: driver to client, otherwise client to driver.
            if (source == dom.getDd().getDriverChannel()){
                readFromDriver = true;
                target = dom.getProxySC();
            } else {
                readFromClient = true;
                target = dom.getDd().getDriverChannel();
            }

            if (bytesOnThisRead == -1){
                if (readFromClient){
                    if (dom.getProxySC() != null) {
                        dom.getProxySC().keyFor(proxySelector).cancel();
                        dom.getProxySC().close();
                    }

                    dom.setProxySC(null);
                   // After this the driver is not read through this selector until a new client is
                   // accepted.
                   dom.getDd().getDriverChannel().keyFor(proxySelector).cancel();
                   int proxyPort = dom.assignPortNum((byte) 4);

                   try {
                   ServerSocketChannel serverChannel = ServerSocketChannel.open();
                   serverChannel.configureBlocking(false);
                       // If bind fails, the DOM is left without a proxy server and no client can
                       // reconnect.
                       serverChannel.socket().bind(new InetSocketAddress(proxyPort));
                       dom.setProxySSChannel(serverChannel);
                       registerChannel(dom.getProxySSChannel(), SelectionKey.OP_ACCEPT, dom);
                   } catch (IOException e) {
                       logger.error("Problem creating proxy server for dom: " + dom.getDomID() +
                       "Exception: " + e);
                   }
                    logger.debug(dom.getDomID() + ": ProxyService saw client disconnect. Returning to proxy server state.");
                    logger.debug(dom.getDomID() + ": setting up proxy server again on port: " + proxyPort);
                    // the proxy server port has been reassigned to this dom and the
                    // proxy server is waiting for a new connection
                    return false;
                }
                else {
                    // The unregistration is carried out later in this same pass, after the key
                    // loop.
                    logger.error(dom.getDomID() + ": Tried to read from a dropped driver socket. Unregistering DOM.");
                    unRegisterDOM(dom);
                    return false;
                }
            }

           readBuffer.flip();
        int bytesWritten = 0;
        if (target == null) {
            readBuffer.clear();
                // ditch the data read in, because there is no where to send it
        }
        else {
         // A non-blocking write may be partial. For example, a 4096-byte read can go out as writes
         // of 3000 and 1096.
         while (bytesWritten < bytesOnThisRead) {
             bytesWritten += target.write(readBuffer);
         }
        }
        } catch (IOException e) {
            logger.error("Problem while transferring data from source to target in ProxyService for dom: " + dom.getDomID());
            e.printStackTrace();
       }
       // Also reached after an IOException, so true does not mean every byte was written.
       return true;
    }

    public synchronized void registerDOM(DOM dom){
        if (!proxyDOMSet.contains(dom)) {
            dom.resetNumDataRequests();
            dom.resetNumDataReplies();
            dom.resetNumEmptyDataReplies();
            dom.setDrainingDataMsgs(false);

           registerProxyDOMSet.add(dom);
            // waitMethod waits on this monitor, so a notify is only needed when the count leaves
            // zero.
            if (registeredDOMCount == 0) {
                notify();
            }
            ++registeredDOMCount;
             // Makes a blocked select return so the queued DOM is picked up.
             proxySelector.wakeup();
        }
    }

     // queues a registered DOM to have its proxy channels shut down by the select loop
     public synchronized void unRegisterDOM(DOM dom){
         // A DOM still waiting in registerProxyDOMSet is not in proxyDOMSet, so this call ignores
         // it.
         if (proxyDOMSet.contains(dom)) {
                       unregisterProxyDOMSet.add(dom);
                       proxySelector.wakeup();
         }
     }



    /**
     * Interrupts are swallowed; the only way out is a positive count.
     */
    private synchronized void waitMethod(){
        while (registeredDOMCount == 0){
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Uses absolute gets, so the buffer's position is unchanged. Hex is not padded, so byte 0x0A
     * prints as "a".
     */
    private void printBuffer (ByteBuffer bb){
        System.out.println(" in hex >>");
        for (int i = 0; i < bb.limit(); i++){
            int unsigned = bb.get(i) & 0xFF;
            System.out.print(Integer.toHexString(unsigned));
            System.out.print(" ");
        }
        System.out.println("<< end hex");
        System.out.println(" in ascii >>");
        for (int i = 0; i < bb.limit(); i++){
            System.out.print((char)bb.get(i));
        }
        System.out.println("<< end ascii");
    }
}
