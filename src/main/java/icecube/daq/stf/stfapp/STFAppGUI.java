/*
 * Swing window that drives one STFApp: it connects to DOMs through this machine's DOR cards, a
 * DOMHub RMI name or a range of terminal server ports, loads and edits tests, enters missing tag
 * serials and runs the chosen tests on the chosen DOMs for a number of iterations. Connecting,
 * clearing and running happen on a SwingWorker Job thread; actionPerformed copies the addresses
 * from the window into fields before the Job starts, and startRun builds the result grids and
 * registers listeners before launching the run Job. While tests run, runTests and the listener
 * callbacks share iteration, finished and stopped under this object's monitor: each iteration
 * waits until testerFinished has counted every started DOM. Results are posted back to the Swing
 * thread with invokeLater, where the summary grid and each test's STFOutputPanel are updated.
 */
package icecube.daq.stf.stfapp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Window front end: connects to DOMs, loads and edits tests, enters
 * missing tag serials, runs tests for a number of iterations and shows
 * the results as a grid of tests and DOMs, with each test's results by
 * iteration and DOM a double-click away.
 */
public class STFAppGUI
    implements ActionListener, STFDataListener, TableManager
{
    /**
     * Preference keys used by field() to prefill text fields when the window is built and by
     * keep() to store their text again.
     */
    private static final String TEST_DIR = "testDirectory";
    private static final String HUB = "domHub";
    private static final String TS_ADDRESS = "terminalServer";
    private static final String TS_PORT = "terminalServerBasePort";
    private static final String TS_PORTS = "terminalServerPorts";

    private Logger logger;
    private STFApp app;
    private HashMap preferences;

    JFrame frame;
    JButton dorButton;
    JTextField hubField;
    JButton hubButton;
    JTextField tsField;
    JTextField tsPortField;
    JTextField tsPortsField;
    JButton tsButton;
    JButton clearButton;
    JTextField testDirField;
    JButton browseButton;
    JButton loadButton;
    DefaultListModel domModel;
    JList domList;
    JButton serialButton;
    DefaultListModel testModel;
    JList testList;
    JButton parametersButton;
    JTextField iterationsField;
    JTextField temperatureField;
    JCheckBox domTestBox;
    JButton startButton;
    JButton stopButton;
    JLabel resultsTitle;
    JButton summaryButton;
    JScrollPane resultsScroll;
    /**
     * Grid of tests across and DOM serials down, one column per test of the run, each column
     * linked to that test's STFOutputPanel.
     */
    RootPanel summary;
    JTextArea output;
    JLabel status;

    /** DOM list entry text by DOM serial */
    HashMap domLabels;
    /** Whether the DOR cards of this machine can be used */
    private boolean dorAvailable;

    /** What the next background job works on, read from the window */
    private String tsAddress;
    /**
     * Parsed from the terminal server fields only when the terminal server Connect button is
     * pressed, so they keep the values of the last such press.
     */
    private int tsPort;
    private int tsPorts;
    private String hubAddress;

    /** The run: DOM ids, their serials, tests and settings */
    private LinkedList runDOMs;
    /**
     * Maps the main board id of each DOM in the run to the serial shown in the DOM list; callbacks
     * arrive with the id and the grids are keyed by serial.
     */
    private HashMap runSerials;
    private LinkedList runTests;
    private int iterations;
    private float temperature;
    private boolean domTest;
    /** STFOutputPanel of each test of the run */
    HashMap outputPanels;
    /** Test and DOM cells of the summary with a failed iteration */
    private HashSet failed;
    /**
     * Set true in startRun and false when any Job finishes; setBusy enables Stop only while this
     * and busy are both true.
     */
    private boolean running;
    /**
     * stopped, iteration and finished are written under this object's monitor because the run Job
     * thread and the Swing thread both use them.
     */
    private boolean stopped;
    private int iteration;
    private int finished;

    /**
     * Builds the window, with the last test folder and addresses filled in.
     */
    public STFAppGUI()
    {
        logger = Logger.getLogger("icecube.daq.stf.stfapp");
        app = new STFApp();
        preferences = app.getPreferences();
        domLabels = new HashMap();
        runDOMs = new LinkedList();
        outputPanels = new HashMap();
        failed = new HashSet();

        frame = new JFrame("STF");
        // Closing the window does nothing by itself; the listener below sends it through exit(),
        // which stops a run, closes the connections and saves preferences first.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                exit();
            }
        });

        dorButton = button("DOR cards", "Connect to the DOMs on this machine's DOR cards");
        // These fields start with the value stored under their preference key, or empty when there
        // is none.
        hubField = field(HUB, 14);
        hubButton = button("Connect", "Connect to the DOMHub with this RMI name");
        tsField = field(TS_ADDRESS, 12);
        tsPortField = field(TS_PORT, 5);
        tsPortsField = field(TS_PORTS, 3);
        tsButton = button("Connect", "Connect to the DOMs on the terminal server's ports");
        clearButton = button("Clear", "Close every connection and drop the DOMs and tests");
        testDirField = field(TEST_DIR, 30);
        // Pressing Enter in the folder field reaches actionPerformed, which handles it like the
        // Load button.
        testDirField.addActionListener(this);
        browseButton = button("Browse...", "Choose the test folder and load its tests");
        loadButton = button("Load", "Load the tests in this folder");

        JPanel north = new JPanel(new GridLayout(2, 1));
        north.add(fill(new JPanel(new FlowLayout(FlowLayout.LEFT)), new Object[] {
            dorButton, "  DOMHub:", hubField, hubButton, "  Terminal server:",
            tsField, "base port", tsPortField, "ports", tsPortsField, tsButton,
            "  ", clearButton }));
        north.add(fill(new JPanel(new FlowLayout(FlowLayout.LEFT)), new Object[] {
            "Test folder:", testDirField, browseButton, loadButton }));

        domModel = new DefaultListModel();
        domList = new JList(domModel);
        // The list model holds DOM serials; the renderer only swaps in the longer label from
        // domLabels, so getSelectedValues still returns serials for getDOMID.
        domList.setCellRenderer(new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean selected, boolean focus)
            {
                return super.getListCellRendererComponent(list,
                    domLabels.get(value), index, selected, focus);
            }
        });
        serialButton = button("Tag serials...", "Enter the tag serials of the chosen DOMs that have none");
        testModel = new DefaultListModel();
        testList = new JList(testModel);
        parametersButton = button("Parameters...", "View and edit the parameters of the chosen tests");
        JPanel lists = new JPanel(new GridLayout(2, 1));
        lists.add(listBox("DOMs: serial, wire pair, main board", domList, serialButton));
        lists.add(listBox("Tests", testList, parametersButton));

        iterationsField = new JTextField("1", 5);
        temperatureField = new JTextField("25", 5);
        domTestBox = new JCheckBox("DOM test");
        domTestBox.setToolTipText("Store the results against the DOMs, not their main boards");
        startButton = button("Start", "Run the chosen tests on the chosen DOMs");
        stopButton = button("Stop", "End the run after the tests now running");
        JPanel runBox = fill(new JPanel(new GridLayout(0, 2, 4, 4)), new Object[] {
            "Iterations", iterationsField, "Temperature (C)", temperatureField,
            domTestBox, "", startButton, stopButton });
        runBox.setBorder(BorderFactory.createTitledBorder("Run"));
        JPanel west = new JPanel(new BorderLayout());
        west.add(lists, BorderLayout.CENTER);
        west.add(runBox, BorderLayout.SOUTH);
        west.setPreferredSize(new Dimension(330, 0));

        // The summary gets this window as its TableManager, the interface that declares setView.
        summary = new RootPanel("Summary", this);
        resultsTitle = new JLabel();
        summaryButton = button("Back to summary", "Show the grid of tests and DOMs");
        resultsScroll = new JScrollPane();
        JPanel resultsHead = new JPanel(new BorderLayout(8, 0));
        resultsHead.add(summaryButton, BorderLayout.WEST);
        resultsHead.add(resultsTitle, BorderLayout.CENTER);
        JPanel results = new JPanel(new BorderLayout());
        results.setBorder(BorderFactory.createTitledBorder("Results"));
        results.add(resultsHead, BorderLayout.NORTH);
        results.add(resultsScroll, BorderLayout.CENTER);
        // The results area starts on the summary, with the summary button disabled.
        showSummary();

        output = new JTextArea(10, 80);
        output.setEditable(false);
        status = new JLabel(" ");
        JPanel south = new JPanel(new BorderLayout());
        south.setBorder(BorderFactory.createTitledBorder("Data received"));
        south.add(new JScrollPane(output), BorderLayout.CENTER);
        south.add(status, BorderLayout.SOUTH);

        frame.getContentPane().add(north, BorderLayout.NORTH);
        frame.getContentPane().add(west, BorderLayout.WEST);
        frame.getContentPane().add(results, BorderLayout.CENTER);
        frame.getContentPane().add(south, BorderLayout.SOUTH);
        frame.setSize(1150, 800);

        try
        {
            // dorAvailable stays false unless both the driver and the pairs are reported
            // available; if the query throws, it also stays false and the DOR cards button stays
            // disabled.
            dorAvailable = app.isDriverAvailable() && app.arePairsAvailable();
        }
        catch (Exception ex)
        {
            logger.warn("Cannot query the DOR cards: " + ex);
        }
        // Enables everything but the DOR cards button when unavailable, and the Stop button, since
        // no run is active.
        setBusy(false);
    }

    /**
     * Shows the window.
     */
    public void run()
    {
        // The frame is shown on the Swing event thread rather than the caller's thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                frame.setVisible(true);
            }
        });
    }

    /**
     * Carries out a button of the window.
     *
     * @param e     Button or text field event
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        try
        {
            // Port fields are parsed only for this button; a non-numeric entry throws before any
            // preference is saved or any Job is started, and the catch below reports it.
            if (source == tsButton)
            {
                tsAddress = tsField.getText().trim();
                tsPort = Integer.parseInt(tsPortField.getText().trim());
                tsPorts = Integer.parseInt(tsPortsField.getText().trim());
            }
            // Read on every event so that a later hub Job sees the field's current text.
            hubAddress = hubField.getText().trim();
            // Only the connect buttons save preferences here; loadTests saves them after a
            // successful load.
            if (source == hubButton || source == tsButton)
                savePreferences();
            if (source == dorButton)
                new Job("dor").execute();
            else if (source == hubButton)
                new Job("hub").execute();
            else if (source == tsButton)
                new Job("ts").execute();
            else if (source == clearButton)
                new Job("clear").execute();
            else if (source == browseButton)
            {
                // The chooser opens at the folder now in the field, and choosing a folder loads
                // its tests at once.
                JFileChooser chooser =
                    new JFileChooser(testDirField.getText().trim());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    testDirField.setText(chooser.getSelectedFile().getPath());
                    loadTests();
                }
            }
            else if (source == loadButton || source == testDirField)
                loadTests();
            else if (source == serialButton)
                enterTagSerials();
            else if (source == parametersButton)
                editParameters();
            else if (source == startButton)
                startRun();
            else if (source == stopButton)
                stopRun();
            else if (source == summaryButton)
                showSummary();
        }
        catch (Exception ex)
        {
            // Every handler's exception ends here, shown in a dialog and logged.
            error("Failed", ex);
        }
    }

    /**
     * Shows a test's results in place of the summary.
     *
     * @param panel     STFOutputPanel of the test
     * @param testName  Test name
     */
    public void setView(JPanel panel, String testName)
    {
        // Replaces the summary in the scroll pane with one test's iteration-by-DOM grid and
        // enables the way back.
        resultsTitle.setText(testName + " by iteration and DOM;" +
                             " double-click a square for its output");
        resultsScroll.setViewportView(panel);
        summaryButton.setEnabled(true);
    }

    /**
     * Shows a test result on the grids.
     *
     * @param DOMID     Mainboard id of the DOM
     * @param testName  Test name
     * @param passed    Whether the test passed
     * @param data      Result xml, or the error that stopped the test
     */
    public synchronized void dataReceived(final String DOMID,
                                          final String testName,
                                          final boolean passed,
                                          final String data)
    {
        // The iteration number is captured now, under the monitor, because the run thread may move
        // on to the next iteration before the queued Runnable runs.
        final String at = "" + iteration;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                String serial = (String)runSerials.get(DOMID);
                // A newline separates test and serial in the key of a summary cell.
                String cell = testName + "\n" + serial;
                if (!passed)
                    failed.add(cell);
                // A cell stays red from its first failed iteration to the end of the run, because
                // failed is only emptied in startRun; for example pass, fail, pass over three
                // iterations leaves it red after the second.
                summary.updateTable(testName, serial, !failed.contains(cell));
                // an error text has no output to show
                ((STFOutputPanel)outputPanels.get(testName)).
                    updateTable(at, serial, passed,
                                data.startsWith("<") ? data : null);
            }
        });
    }

    /**
     * Counts the DOMs done with this iteration.
     *
     * @param DOMID     Mainboard id of the DOM
     */
    public synchronized void testerFinished(String DOMID)
    {
        // Wakes runTests, which waits until finished reaches the number of DOMs whose tests were
        // started.
        finished++;
        notifyAll();
    }

    /**
     * Shows the grid of tests and DOMs.
     */
    private void showSummary()
    {
        // Puts the summary grid back in the scroll pane and disables the summary button, since it
        // is already shown.
        resultsTitle.setText("Tests across, DOMs down (red: failed in an" +
                             " iteration); double-click a test's column");
        resultsScroll.setViewportView(summary);
        summaryButton.setEnabled(false);
    }

    /**
     * Loads the tests of the folder in the test folder field.
     */
    private void loadTests()
        throws Exception
    {
        String dir = testDirField.getText().trim();
        // Exceptions from loading reach actionPerformed's dialog, and the lists are then not
        // refreshed.
        app.loadTestFiles(dir);
        refresh();
        // Preferences are saved only when the folder gave at least one test.
        if (testModel.isEmpty())
        {
            JOptionPane.showMessageDialog(frame, "No tests found in " + dir);
            return;
        }
        status.setText(testModel.size() + " tests loaded from " + dir);
        savePreferences();
    }

    /**
     * Lists the DOMs and tests anew; the choice stays if the number of
     * entries does, otherwise all are chosen.
     */
    private void refresh()
    {
        // The chosen indices and list sizes are taken before the models are cleared and filled
        // anew.
        int[] doms = domList.getSelectedIndices();
        int[] tests = testList.getSelectedIndices();
        int domCount = domModel.size();
        int testCount = testModel.size();
        domModel.clear();
        domLabels.clear();
        for (Iterator it = app.getDOMIDs(); it.hasNext(); )
        {
            String id = (String)it.next();
            String serial = app.getSerial(id);
            String label = serial + "   pair " + app.getWirePair(id);
            // The main board id is added only when getSerial returned something other than the id
            // itself.
            if (!serial.equals(id))
                label = label + "   " + id;
            if (!app.hasDOMTagSerial(id))
                label = label + "   (no tag serial)";
            // Labels and list entries are both keyed by serial.
            domLabels.put(serial, label);
            domModel.addElement(serial);
        }
        testModel.clear();
        for (Iterator it = app.getTests(); it.hasNext(); )
            testModel.addElement(it.next());
        // Old choices are kept only when the size is unchanged: 4 DOMs before and 4 after keeps
        // the old indices; 3 before and 5 after chooses all 5.
        reselect(domList, domModel.size() == domCount ? doms : null);
        reselect(testList, testModel.size() == testCount ? tests : null);
    }

    /**
     * Chooses the given entries of a list, or all of them for null.
     */
    private void reselect(JList list, int[] chosen)
    {
        if (chosen != null)
            list.setSelectedIndices(chosen);
        else
            list.setSelectionInterval(0, list.getModel().getSize() - 1);
    }

    /**
     * Asks for the tag serials of the chosen DOMs that have none and
     * enters them into the database.
     */
    private void enterTagSerials()
        throws Exception
    {
        // The chosen entries are serials and are turned back into main board ids below.
        Object[] serials = domList.getSelectedValues();
        boolean asked = false;
        for (int i = 0; i < serials.length; i++)
        {
            String id = app.getDOMID((String)serials[i]);
            if (app.hasDOMTagSerial(id))
                continue;
            asked = true;
            // Only what is missing from the database gets a field in the dialog, main board, DOM
            // or both.
            boolean mainboard = !app.isMainboardDatabased(id);
            boolean dom = !app.isDOMDatabased(id);
            JTextField mbField = new JTextField(12);
            JTextField domField = new JTextField(12);
            JPanel panel = new JPanel(new GridLayout(0, 1));
            panel.add(new JLabel("Main board " + id + ", wire pair " +
                                 app.getWirePair(id)));
            if (mainboard)
            {
                panel.add(new JLabel("Main board tag serial:"));
                panel.add(mbField);
            }
            if (dom)
            {
                panel.add(new JLabel("DOM tag serial (e.g. TS401P0001):"));
                panel.add(domField);
            }
            // Cancel skips this DOM only; the loop goes on to the next chosen one.
            if (JOptionPane.showConfirmDialog(frame, panel, "Tag serials",
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                continue;
            try
            {
                if (mainboard)
                    app.databaseMainboard(id, mbField.getText().trim());
                if (dom)
                    app.databaseDOM(id, domField.getText().trim());
            }
            catch (Exception ex)
            {
                // A database error is shown for this DOM and the loop still goes on to the rest.
                error("Tag serials of " + id + " not entered", ex);
            }
        }
        if (!asked)
            JOptionPane.showMessageDialog(frame,
                "The chosen DOMs all have tag serials.");
        // Refreshing updates the labels, so DOMs entered here lose their "(no tag serial)" mark.
        refresh();
    }

    /**
     * Shows the parameters of each chosen test for editing and writes
     * changed ones to the test file.
     */
    private void editParameters()
        throws Exception
    {
        // With nothing chosen, the message is shown and the loop below has no tests to show.
        Object[] tests = testList.getSelectedValues();
        if (tests.length == 0)
            JOptionPane.showMessageDialog(frame, "Choose a test first.");
        for (int i = 0; i < tests.length; i++)
        {
            String test = (String)tests[i];
            HashMap parameters = app.getParameters(test);
            JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
            // Fields are kept in the order of the map's key iteration; the loop after the dialog
            // walks the same unchanged key set to pair each name with its field.
            LinkedList fields = new LinkedList();
            for (Iterator it = parameters.keySet().iterator(); it.hasNext(); )
            {
                String name = (String)it.next();
                JTextField f = new JTextField((String)parameters.get(name), 12);
                panel.add(new JLabel(name));
                panel.add(f);
                fields.add(f);
            }
            if (JOptionPane.showConfirmDialog(frame, panel,
                    "Parameters of " + test,
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                continue;
            // A LinkedHashMap keeps the changed names in dialog order for setParameters and the
            // status text.
            HashMap changed = new LinkedHashMap();
            Iterator fieldIt = fields.iterator();
            for (Iterator it = parameters.keySet().iterator(); it.hasNext(); )
            {
                String name = (String)it.next();
                String value = ((JTextField)fieldIt.next()).getText().trim();
                // Values are trimmed before comparing, so an entry that differs only by spaces
                // counts as unchanged and is not written.
                if (!value.equals(parameters.get(name)))
                    changed.put(name, value);
            }
            if (!changed.isEmpty())
            {
                app.setParameters(test, changed);
                status.setText("Parameters " + changed.keySet() +
                               " of " + test + " written");
            }
        }
    }

    /**
     * Sets up the results of a run of the chosen tests on the chosen DOMs
     * and starts it.
     */
    private void startRun()
        throws Exception
    {
        // Bad numbers throw here, before anything of an earlier run is cleared, and
        // actionPerformed shows the error.
        iterations = Integer.parseInt(iterationsField.getText().trim());
        temperature = Float.parseFloat(temperatureField.getText().trim());
        domTest = domTestBox.isSelected();
        Object[] serials = domList.getSelectedValues();
        Object[] tests = testList.getSelectedValues();
        // Nothing is started without at least one DOM, one test and one iteration.
        if (serials.length == 0 || tests.length == 0 || iterations < 1)
        {
            JOptionPane.showMessageDialog(frame,
                "Choose DOMs, tests and at least one iteration.");
            return;
        }

        // From here every grid, map and list of the run is rebuilt from the current choices.
        app.removeAll();
        summary.clear();
        failed = new HashSet();
        outputPanels = new HashMap();
        runDOMs = new LinkedList();
        runSerials = new HashMap();
        runTests = new LinkedList();
        for (int i = 0; i < serials.length; i++)
        {
            // Each chosen serial becomes a row of the summary and is mapped from its main board id
            // for the callbacks.
            String id = app.getDOMID((String)serials[i]);
            runDOMs.add(id);
            runSerials.put(id, serials[i]);
            summary.addYComponent((String)serials[i]);
        }
        for (int i = 0; i < tests.length; i++)
        {
            String test = (String)tests[i];
            // Each test gets its own grid: rows are the chosen serials, columns the iteration
            // numbers as text, which dataReceived matches; with 3 iterations the columns are "1",
            // "2" and "3".
            STFOutputPanel panel = new STFOutputPanel(test);
            panel.addParameters(app.getRealName(test), app.getParameters(test));
            for (int j = 0; j < serials.length; j++)
                panel.addYComponent((String)serials[j]);
            for (int j = 1; j <= iterations; j++)
                panel.addXComponent("" + j);
            runTests.add(test);
            outputPanels.put(test, panel);
            // The summary column of this test is linked to its grid, which setView shows.
            summary.addXComponent(test, panel);
        }
        showSummary();
        summary.repaint();
        output.setText("");

        // This listener only copies every result into the text area on the Swing thread; its
        // testerFinished does nothing because this window, added as result listener below, does
        // the counting.
        app.addDataListener(new STFDataListener()
        {
            public void dataReceived(final String DOMID, final String testName,
                                     final boolean passed, final String data)
            {
                final String text = "Iteration " + iteration + ", DOM " +
                    runSerials.get(DOMID) + " (" + DOMID + "), " + testName +
                    ": " + (passed ? "PASSED" : "FAILED") + "\n" + data + "\n";
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        output.append(text);
                    }
                });
            }

            public void testerFinished(String DOMID)
            {
            }
        });
        app.addResultListener(this);
        // running is set before the Job is built, because the Job constructor calls setBusy(true),
        // which enables Stop only when running is true.
        stopped = false;
        running = true;
        new Job("run").execute();
    }

    /**
     * Ends the run after the tests now running.
     */
    private void stopRun()
    {
        synchronized (this)
        {
            // Set under the monitor so runTests sees it when it checks before the next iteration.
            stopped = true;
        }
        app.stopTest();
        // Disabled at once so the stop cannot be asked again while the current tests finish.
        stopButton.setEnabled(false);
        status.setText("Stopping after the tests now running...");
    }

    /**
     * Runs the iterations: every DOM's tests in each, the next one
     * started when every DOM's tester is done.  Called off the Swing
     * thread.
     */
    private void runTests()
        throws Exception
    {
        // Every DOM of the run is reserved before the first iteration starts.
        for (Iterator it = runDOMs.iterator(); it.hasNext(); )
            app.reserve((String)it.next());
        try
        {
            for (int i = 1; i <= iterations; i++)
            {
                synchronized (this)
                {
                    // Stopping is checked only between iterations; tests already started in an
                    // iteration are run to their end.
                    if (stopped)
                        break;
                    // The new iteration number and the reset count are set together under the
                    // monitor, so callbacks of this iteration see both.
                    iteration = i;
                    finished = 0;
                }
                showStatus("Iteration " + i + " of " + iterations);
                app.initializeTest();
                // Counts the DOMs whose tests were started; if test() throws on the third of five
                // DOMs, the finally block waits only for the two started ones before the exception
                // goes on.
                int started = 0;
                try
                {
                    for (Iterator it = runDOMs.iterator(); it.hasNext(); )
                    {
                        app.test((String)it.next(), runTests.iterator(),
                                 domTest, temperature);
                        started++;
                    }
                }
                finally
                {
                    synchronized (this)
                    {
                        // wait() is called in a loop, so each wakeup rechecks the count before
                        // going on.
                        while (finished < started)
                            wait();
                    }
                }
            }
        }
        finally
        {
            // Each DOM is released in its own try, so one failed release is logged and the rest
            // are still released.
            for (Iterator it = runDOMs.iterator(); it.hasNext(); )
            {
                try
                {
                    app.release((String)it.next());
                }
                catch (Exception ex)
                {
                    logger.error(ex);
                }
            }
        }
        // Reports the last iteration reached; stopped during iteration 2 of 5 gives "Run stopped
        // after iteration 2".
        showStatus((stopped ? "Run stopped after iteration " :
                    "Run done: iterations ") + iteration);
    }

    /**
     * Shows a status line from any thread.
     */
    private void showStatus(final String text)
    {
        // Status text is set on the Swing thread even when runTests calls this from the Job
        // thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                status.setText(text);
            }
        });
    }

    /**
     * Keeps the test folder and the addresses in the preferences file.
     */
    private void savePreferences()
    {
        // Every saved field is written each time, not only the one that changed.
        keep(TEST_DIR, testDirField);
        keep(HUB, hubField);
        keep(TS_ADDRESS, tsField);
        keep(TS_PORT, tsPortField);
        keep(TS_PORTS, tsPortsField);
        try
        {
            // A failed write is only logged; the window goes on.
            app.writePreferences(preferences);
        }
        catch (Exception ex)
        {
            logger.warn("Preferences not written: " + ex);
        }
    }

    /**
     * Puts a field's text in the preferences; an empty one is left out,
     * as the preferences file cannot hold it.
     */
    private void keep(String key, JTextField field)
    {
        // Removing the key means a field the user emptied drops its earlier saved value.
        String value = field.getText().trim();
        if (value.length() > 0)
            preferences.put(key, value);
        else
            preferences.remove(key);
    }

    /**
     * Closes the connections, keeps the preferences and ends.
     */
    private void exit()
    {
        // stopRun first, so a running Job starts no further iteration before the connections are
        // closed.
        stopRun();
        try
        {
            app.close();
        }
        catch (Exception ex)
        {
            logger.error(ex);
        }
        // Preferences are saved even when closing the connections threw.
        savePreferences();
        frame.dispose();
        // The program ends here whether or not a Job thread is still working.
        System.exit(0);
    }

    /**
     * Enables the buttons that may be used now.
     */
    private void setBusy(boolean busy)
    {
        // Every control but the DOR cards and Stop buttons follows busy alone.
        AbstractButton[] buttons = { hubButton, tsButton, clearButton,
            browseButton, loadButton, serialButton, parametersButton,
            startButton };
        for (int i = 0; i < buttons.length; i++)
            buttons[i].setEnabled(!busy);
        // The DOR cards button also needs the driver and pairs found at start-up.
        dorButton.setEnabled(!busy && dorAvailable);
        testDirField.setEnabled(!busy);
        // Stop is usable only while a run Job is busy, not during connect or clear Jobs.
        stopButton.setEnabled(busy && running);
    }

    /**
     * Shows an error.
     */
    private void error(String what, Throwable ex)
    {
        // Logged with the stack trace, shown to the user with only the exception's text.
        logger.error(what, ex);
        JOptionPane.showMessageDialog(frame, what + ":\n" + ex, "STF",
                                      JOptionPane.ERROR_MESSAGE);
    }

    private JButton button(String text, String tip)
    {
        JButton b = new JButton(text);
        b.setToolTipText(tip);
        // Every button reports to actionPerformed, which tells them apart by event source.
        b.addActionListener(this);
        return b;
    }

    private JTextField field(String preference, int columns)
    {
        // A missing preference gives an empty field.
        String value = (String)preferences.get(preference);
        return new JTextField(value == null ? "" : value, columns);
    }

    /**
     * Adds components to a panel, a text as a label.
     */
    private JPanel fill(JPanel panel, Object[] items)
    {
        // Each String item becomes a JLabel; every other item must be a Component, or the cast
        // throws.
        for (int i = 0; i < items.length; i++)
            panel.add(items[i] instanceof String ?
                      new JLabel((String)items[i]) : (Component)items[i]);
        return panel;
    }

    private JPanel listBox(String title, JList list, JButton button)
    {
        // The list scrolls in the middle of a titled box with its button under it.
        JPanel box = new JPanel(new BorderLayout());
        box.setBorder(BorderFactory.createTitledBorder(title));
        box.add(new JScrollPane(list), BorderLayout.CENTER);
        box.add(button, BorderLayout.SOUTH);
        return box;
    }

    /**
     * Connects, clears or runs off the Swing thread, with the buttons
     * off meanwhile, then lists the DOMs and tests anew.
     */
    private class Job extends SwingWorker
    {
        /**
         * One of "dor", "hub", "ts" or "clear"; any other text runs the tests.
         */
        private String what;

        Job(String what)
        {
            this.what = what;
            // Built on the Swing thread, so the buttons are disabled and the status set before the
            // background work begins.
            setBusy(true);
            status.setText(what.equals("run") ? "Running..." :
                what.equals("clear") ? "Closing..." : "Connecting...");
        }

        protected Object doInBackground()
            throws Exception
        {
            // Runs on the worker thread and reads the addresses that actionPerformed stored before
            // execute().
            if (what.equals("dor"))
                app.connect();
            else if (what.equals("hub"))
                app.connect(hubAddress);
            else if (what.equals("ts"))
                app.connect(tsAddress, tsPort, tsPorts);
            else if (what.equals("clear"))
                app.clear();
            else
                runTests();
            // The result is not used; done() calls get() only to learn whether the work threw.
            return null;
        }

        protected void done()
        {
            // get() rethrows a background failure wrapped in an ExecutionException; its cause is
            // what the dialog below shows.
            try
            {
                get();
            }
            catch (Exception ex)
            {
                error(what.equals("run") ? "Run ended" : what.equals("clear") ?
                      "Clear failed" : "Connection failed",
                      ex instanceof ExecutionException ? ex.getCause() : ex);
            }
            // Cleared before setBusy, so the Stop button is disabled once any Job ends.
            running = false;
            setBusy(false);
            // After a clear, the grids, the text area and the test list of the app are emptied
            // too.
            if (what.equals("clear"))
            {
                app.removeAll();
                summary.clear();
                showSummary();
                output.setText("");
            }
            // After a run the lists are left as they are, keeping the user's choices; after
            // connecting or clearing they are rebuilt and the counts shown.
            if (!what.equals("run"))
            {
                refresh();
                status.setText(domModel.size() + " DOMs, " +
                               testModel.size() + " tests");
            }
        }
    }
}
