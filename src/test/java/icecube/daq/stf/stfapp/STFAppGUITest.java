/*
 * Drives STFAppGUI through its own buttons against two DOMs from StandIns. It lists DOMs and
 * tests, runs one iteration, and checks the output text, the summary grid, a test's results panel
 * and the stored rows. It then checks that a new window reloads the saved fields from the
 * temporary user.home. Two further tests double-click grid squares after a wider row label is
 * added: one checks that the right column's panel is shown, the other that a cell shows its latest
 * result.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestDB;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

import standin.dom.DOMStandIn;

/**
 * The window on a terminal server's DOMs, driven through its own buttons
 * (needs a display, e.g. Xvfb).
 */
public class STFAppGUITest
    extends TestCase
{
    public STFAppGUITest(String name)
    {
        super(name);
    }

    public void testRunFromWindow()
        throws Exception
    {
        DOMProdTestDB db = StandIns.createDatabase();
        String port = "" + StandIns.startDOMs(DOMStandIn.ICEBOOT);
        // A fresh user.home keeps the saved field values away from real settings, so the second
        // window can only read what this run saved.
        File home = File.createTempFile("stfhome", "");
        home.delete();
        home.mkdir();
        System.setProperty("user.home", home.getPath());

        STFAppGUI gui = new STFAppGUI();
        gui.run();
        gui.tsField.setText("localhost");
        gui.tsPortField.setText(port);
        gui.tsPortsField.setText("2");
        click(gui.tsButton);
        // Listing DOMs runs in the background, and the button is enabled again once it finishes.
        waitFor(gui.tsButton);
        assertEquals("DOMs listed", 2, gui.domModel.size());
        // The first DOM's label starts with its tag serial from createDatabase and the
        // terminal-server pair.
        assertTrue(gui.domLabels.get(gui.domModel.get(0)).toString().
                   indexOf("TS401P0000   pair " + port) == 0);

        gui.testDirField.setText(StandIns.TESTS);
        click(gui.loadButton);
        assertEquals("Tests listed", 2, gui.testModel.size());
        // Loading selects both tests.
        assertEquals(2, gui.testList.getSelectedIndices().length);

        gui.iterationsField.setText("1");
        click(gui.startButton);
        // The start button stays disabled while the run is in progress.
        assertFalse("Running", gui.startButton.isEnabled());
        waitFor(gui.startButton);

        String text = gui.output.getText();
        // A text split on a marker gives one more piece than there are markers, so 5 pieces means
        // 4 results.
        assertEquals("Data listener got 2 tests x 2 DOMs", 4,
                     text.split("Iteration 1, DOM ").length - 1);
        int[][] grid = gui.summary.data;
        assertEquals(2, grid.length);
        for (int x = 0; x < 2; x++)
        {
            for (int y = 0; y < 2; y++)
            {
                // A value of 0 means no result reached that square.
                assertTrue("Summary square set", grid[x][y] != 0);
            }
        }
        ResultsPanel panel =
            (ResultsPanel)gui.outputPanels.get(gui.testModel.get(0));
        assertEquals("One iteration of two DOMs", 2, panel.data[0].length);
        assertEquals("Results stored", 4,
                     StandIns.count(db, "select count(*) from STFResult"));

        // The new window must load the fields that the first window saved under the temporary
        // user.home.
        STFAppGUI again = new STFAppGUI();
        assertEquals(StandIns.TESTS, again.testDirField.getText());
        assertEquals("localhost", again.tsField.getText());
        assertEquals(port, again.tsPortField.getText());
        assertEquals("2", again.tsPortsField.getText());
        gui.frame.dispose();
    }

    public void testColumnAfterWiderRow()
    {
        final JPanel[] shown = new JPanel[1];
        // The TableManager records the panel passed to setView, so the test can see what a
        // double-click opened.
        RootPanel root = new RootPanel("Summary", new TableManager()
        {
            public void setView(JPanel panel, String testName)
            {
                shown[0] = panel;
            }
        });
        JPanel first = new JPanel();
        root.addXComponent("a", first);
        root.addXComponent("b", new JPanel());
        // The long row label widens yMaxString, which moves the grid to the right. The click at
        // (1,1) must still map to the first column.
        root.addYComponent("a DOM with a long label");
        doubleClick(root, 1, 1);
        assertSame("First column's panel", first, shown[0]);
    }

    public void testCellShowsLatestResult()
    {
        STFOutputPanel panel = new STFOutputPanel("t");
        panel.addParameters("t", new HashMap());
        panel.addXComponent("1");
        panel.addYComponent("DOM");
        String xml = "<stf:result xmlns:stf=\"s\"><t><parameters><v>";
        panel.updateTable("1", "DOM", true, xml + "old</v></parameters></t></stf:result>");
        // The second update for the same cell replaces the first, so its value is the one shown.
        panel.updateTable("1", "DOM", false, xml + "new</v></parameters></t></stf:result>");
        panel.addYComponent("a DOM with a long label");
        doubleClick(panel, 1, 1);
        Frame[] frames = Frame.getFrames();
        // The last frame in the list is taken as the window the double-click just opened.
        Frame shown = frames[frames.length - 1];
        assertEquals("new", texts(shown));
        shown.dispose();
    }

    /**
     * Double-clicks the middle of a square of a results grid.
     */
    private static void doubleClick(ResultsPanel panel, int x, int y)
    {
        FontMetrics m = panel.getFontMetrics(ResultsPanel.DEFAULT_FONT);
        // The point lies past the row labels in x and the column labels in y, with 16-pixel
        // squares. For example, x=1 with yMaxString 100 pixels wide gives 16 + 100 + 7 = 123. The
        // click count is 2.
        MouseEvent e = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0,
            x * 16 + m.stringWidth(panel.yMaxString) + 7,
            y * 16 + m.stringWidth(panel.xMaxString) + 12, 2, false);
        // Calling the first mouse listener directly skips the event queue, so the panel reacts
        // before this method returns.
        panel.getMouseListeners()[0].mouseClicked(e);
    }

    /**
     * Returns the text of every text field in a window.
     */
    private static String texts(Container c)
    {
        String s = "";
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            // Text fields are collected depth first in component order, and other non-container
            // components add nothing.
            s += k instanceof JTextField ? ((JTextField) k).getText() :
                k instanceof Container ? texts((Container) k) : "";
        }
        return s;
    }

    /**
     * Presses a button on the Swing thread.
     */
    private static void click(final JButton button)
        throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                button.doClick();
            }
        });
    }

    /**
     * Waits until a button is on again after a background job.
     */
    private static void waitFor(final JButton button)
        throws Exception
    {
        // Waits at most 600 × 100 ms, which is 60 s.
        for (int i = 0; i < 600 && !button.isEnabled(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue("Done in time", button.isEnabled());
        // An invokeAndWait round trip on a new button lets the Swing events queued by the job run
        // before the test reads the window.
        click(new JButton());
    }
}
