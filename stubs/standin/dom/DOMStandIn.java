/*
 * Stand-in for DOMs (hardware): not a DOM simulator of any real firmware; it answers just as
 * the project's TerminalDOM, DirectDOM, DorDOM and STFTester expect.
 *
 * Each DOM listens on its own TCP port and has one state shared by all its connections:
 * 1 = configboot, 2 = iceboot, 3 = STF. Tests sent in the STF state get a made-up but
 * deterministic result computed from the test parameters and the DOM's main board ID.
 */
package standin.dom;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One stand-in DOM: a main board ID, a state and a listening port.
 */
public class DOMStandIn implements Runnable
{
    /** State: configboot. */
    public static final int CONFIGBOOT = 1;
    /** State: iceboot. */
    public static final int ICEBOOT = 2;
    /** State: STF. */
    public static final int STF = 3;

    private static final String NS = "http://icecube.wisc.edu/daq/stf";
    private static final String USAGE =
        "usage: java standin.dom.DOMStandIn [-configboot] basePort mainboardId [mainboardId ...]\n"
        + "  (each mainboardId exactly 12 hex digits)";

    private final String id;
    private final ServerSocket server;
    private int state;

    /**
     * Creates a DOM and binds its port on all interfaces.
     *
     * @param id main board ID (12 hex digits)
     * @param port TCP port
     * @param state initial state
     * @throws IOException if the port cannot be bound
     */
    public DOMStandIn(String id, int port, int state) throws IOException
    {
        this.id = id;
        this.state = state;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
    }

    /**
     * Accepts connections for ever, each served by its own thread.
     */
    public void run()
    {
        while (true)
        {
            try
            {
                final Socket sock = server.accept();
                new Thread(() -> serve(sock), "DOM " + id + " connection").start();
            }
            catch (IOException e)
            {
                System.err.println("DOM " + id + ": accept failed: " + e);
                return;
            }
        }
    }

    /**
     * Serves one connection until it is closed; the state is left as it is.
     *
     * @param sock the connection
     */
    void serve(Socket sock)
    {
        try (Socket s = sock)
        {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0)
            {
                String reply = null;
                synchronized (this) // the state belongs to the DOM, not to the connection
                {
                    if (state == CONFIGBOOT)
                    {
                        if (b == '\r')
                        {
                            reply = "\r\n# ";
                        }
                        else if (b == 'r')
                        {
                            state = ICEBOOT;
                        }
                    }
                    else if (b == '\r')
                    {
                        String l = new String(line.toByteArray(), "UTF-8");
                        line.reset();
                        reply = handleLine(l);
                    }
                    else if (b != '\n')
                    {
                        line.write(b);
                    }
                }
                if (reply != null && reply.length() > 0)
                {
                    out.write(reply.getBytes("UTF-8"));
                    out.flush();
                }
            }
        }
        catch (IOException e)
        {
            // connection gone: the state stays as it is
        }
    }

    /**
     * Handles one complete line in the iceboot or STF state (caller holds the lock).
     *
     * @param l the line without its '\r'
     * @return the reply
     */
    String handleLine(String l)
    {
        String t = l.trim();
        if (state == ICEBOOT)
        {
            if (t.equals("stf"))
            {
                state = STF;
                return "> " + l + "\r\n";
            }
            return "> " + l + "\r\n" + (l.indexOf("domid") >= 0 ? id + "\r\n" : "") + "> ";
        }
        if (t.equals("REBOOT"))
        {
            state = ICEBOOT;
            return "";
        }
        if (t.startsWith("<"))
        {
            try
            {
                return runTest(t) + "\r\nOK\r\n";
            }
            catch (Exception e)
            {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                return "ERR " + msg.replace('\r', ' ').replace('\n', ' ') + "\r\nOK\r\n";
            }
        }
        return "ERR unknown command " + l + "\r\nOK\r\n";
    }

    /**
     * Parses a test and makes up its result.
     *
     * @param xml the whole test file on one line
     * @return the result XML on one line
     * @throws Exception if the test cannot be parsed
     */
    String runTest(String xml) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setErrorHandler(new DefaultHandler()); // fatal errors throw, nothing printed
        Document doc = db.parse(new InputSource(new StringReader(xml)));
        Element test = firstChild(doc.getDocumentElement());
        if (test == null)
        {
            throw new Exception("no test element in setup");
        }
        NodeList pl = test.getElementsByTagName("parameters");
        ArrayList names = new ArrayList();
        ArrayList values = new ArrayList();
        if (pl.getLength() > 0)
        {
            for (Node n = pl.item(0).getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    names.add(((Element) n).getTagName());
                    values.add(n.getTextContent().trim());
                }
            }
        }
        int samples = 64;
        long level = 0;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.get(i);
            Long v = toLong((String) values.get(i));
            text.append(name).append('=').append(values.get(i)).append(';');
            if (v == null)
            {
                continue;
            }
            if (name.equals("samples"))
            {
                if (v.longValue() >= 10 && v.longValue() <= 100000)
                {
                    samples = (int) v.longValue();
                }
            }
            else if (!name.startsWith("min_") && !name.startsWith("max_"))
            {
                level += v.longValue();
            }
        }
        Random rnd = new Random(id.hashCode() * 31L + text.toString().hashCode());
        long sum = 0;
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        StringBuffer wave = new StringBuffer();
        for (int i = 0; i < samples; i++)
        {
            long v = level + rnd.nextInt(64);
            sum += v;
            min = Math.min(min, v);
            max = Math.max(max, v);
            wave.append(i == 0 ? "" : " ").append(v);
        }
        long mean = sum / samples;
        long noise = max - min;
        boolean passed = true;
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.get(i);
            boolean isMax = name.startsWith("max_");
            if (!isMax && !name.startsWith("min_"))
            {
                continue;
            }
            String quantity = name.substring(4);
            if (!quantity.equals("mean") && !quantity.equals("noise"))
            {
                continue;
            }
            long got = quantity.equals("mean") ? mean : noise;
            Long lim = toLong((String) values.get(i));
            if (lim == null || (isMax ? got > lim.longValue() : got < lim.longValue()))
            {
                passed = false;
            }
        }
        String tag = escape(test.getTagName());
        StringBuffer sb = new StringBuffer();
        sb.append("<stf:result xmlns:stf=\"").append(NS).append("\" mainboardId=\"").append(id)
            .append("\" passed=\"").append(passed).append("\"><").append(tag).append("><parameters>");
        for (int i = 0; i < names.size(); i++)
        {
            String name = escape((String) names.get(i));
            sb.append('<').append(name).append('>').append(escape((String) values.get(i)))
                .append("</").append(name).append('>');
        }
        sb.append("<mean output=\"true\">").append(mean).append("</mean>");
        sb.append("<noise output=\"true\">").append(noise).append("</noise>");
        sb.append("<waveform output=\"true\">").append(wave).append("</waveform>");
        sb.append("</parameters></").append(tag).append("></stf:result>");
        return sb.toString();
    }

    /**
     * Returns the first child element of a node, or null.
     */
    private static Element firstChild(Node parent)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Returns the integer value of a text, or null if it is not an integer.
     */
    private static Long toLong(String s)
    {
        try
        {
            return Long.valueOf(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Escapes &amp;, &lt; and &gt;.
     */
    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Starts one DOM per main board ID on consecutive ports.
     *
     * @param args [-configboot] basePort mainboardId [mainboardId ...]
     * @throws IOException if a port cannot be bound
     */
    public static void main(String[] args) throws IOException
    {
        int first = 0;
        int start = ICEBOOT;
        if (args.length > 0 && args[0].equals("-configboot"))
        {
            start = CONFIGBOOT;
            first = 1;
        }
        int base = -1;
        try
        {
            base = args.length > first ? Integer.parseInt(args[first]) : -1;
        }
        catch (NumberFormatException e)
        {
            base = -1;
        }
        int count = args.length - first - 1;
        boolean ok = base > 0 && count > 0 && base + count - 1 <= 65535;
        for (int i = first + 1; ok && i < args.length; i++)
        {
            ok = args[i].matches("[0-9a-fA-F]{12}");
        }
        if (!ok)
        {
            System.err.println(USAGE);
            System.exit(1);
        }
        for (int i = 0; i < count; i++)
        {
            DOMStandIn dom = new DOMStandIn(args[first + 1 + i], base + i, start);
            System.out.println("DOM " + dom.id + " on port " + (base + i));
            new Thread(dom, "DOM " + dom.id).start();
        }
    }
}
