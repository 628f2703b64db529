package icecube.daq.stf.stfapp;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPanel;

/**
 * This is a specialized version of ResultsPanel which keeps track of the
 * x-coordinates of the top level components so that a second panel can be
 * displayed.
 */

public class RootPanel extends ResultsPanel
{
    /** The TableManager with which this RootPanel will communicate */
    private TableManager tm;
    /** Keeps track of when a component is added and where that component is */
    private LinkedList coordinates;
    
    /**
     * Constructs the root panel with a given name.  
     */

    public RootPanel(String name, TableManager tm)
    {
        super(name);
        this.tm = tm;
        coordinates = new LinkedList();

        addMouseListener(new MouseListener(){
            /** This is used to handle double clicks */

            public void mouseClicked(java.awt.event.MouseEvent e)
            {
                // Only double clicks switch the view. The lookup uses just the x position, so a
                // click in any row of a column selects that column's panel.
                if(e.getClickCount() > 1)
                {

                    // The squares sit right of the widest Y label as it is now, so the click is
                    // measured from there.
                    int x = e.getX() - getFontMetrics(DEFAULT_FONT).stringWidth(yMaxString);
                    JPanel panel = getPanel(x);
                    String testName = getTestName(x);

                    // A click in the 2-pixel gap between squares or outside the table matches no
                    // entry and does nothing.
                    if(panel != null)
                    {
                        // Qualified with RootPanel.this because the call is made from inside the
                        // anonymous listener.
                        RootPanel.this.tm.setView(panel, testName);
                    }
                }
            }
            public void mouseEntered(MouseEvent e){}
            public void mouseExited(MouseEvent e){}
            public void mousePressed(MouseEvent e){}
            public void mouseReleased(MouseEvent e){}

            /**
             * Gets the panel at the coordinate x
             * @param x the x pixel coordinate
             * @return the JPanel associated with this x coordinate
             */

            private JPanel getPanel(int x)
            {
                // Entries are scanned in insertion order and the first whose 14-pixel square spans
                // x wins; getTestName applies the same test, so both return the same entry.
                for (Iterator it = coordinates.iterator(); it.hasNext(); )
                {
                    PanelCoordinate c = (PanelCoordinate)it.next();
                    if (x - c.getX() >= 0 && x - c.getX() < SQUARE_SIZE)
                    {
                        return c.getPanel();
                    }
                }
                return null;
            }

            /**
             * Gets the name of the test at the x coordinate
             * @param x the x pixel coordinate
             * @return the test name associated with this x coordinate
             */

            private String getTestName(int x)
            {
                for (Iterator it = coordinates.iterator(); it.hasNext(); )
                {
                    PanelCoordinate c = (PanelCoordinate)it.next();
                    if (x - c.getX() >= 0 && x - c.getX() < SQUARE_SIZE)
                    {
                        return c.getTestName();
                    }
                }
                return null;
            }

        });
    }

    /**
     * Adds a component to the panel along with information about where it was
     * added so that it can be displayed in a subpanel
     *
     * @param component the top level testable to draw
     * @param panel the panel on which to display the component
     */

    public synchronized void addXComponent(String component, JPanel panel)
    {
        // TODO: change these to string buffer
        if ((component+" ").length() > xMaxString.length())
            xMaxString = component+" ";
        // Mirrors ResultsPanel.addXComponent instead of calling it, so the index just assigned
        // (numX - 1) can be read back and registered with its panel.
        xComp.put(component, new Integer(numX++));
        registerPanel(((Integer)xComp.get(component)).intValue(),
                panel, component);
        validate();
    }

    public synchronized void clear()
    {
        super.clear();
        // Drops the hit areas of the previous table so old columns cannot match new clicks.
        coordinates = new LinkedList();
    }

    /**
     * Registers information about a component at a given x coordinate
     *
     * @param x the x coordinate
     * @param panel the panel to display for x coordinate x
     * @param test identifier indicating which test is at this x coordinate
     */

    private void registerPanel(int x, JPanel panel, String test)
    {
        // Repeats the square placement from ResultsPanel.paintComponent (16-pixel spacing); if
        // either formula changes the other must follow, or clicks resolve to the wrong column.
        int spacing = 16;
        int xCoord = (x+1) * spacing;
        // The widest Y label can still grow, so its width is left out here and taken off the
        // click instead.
        coordinates.add(new PanelCoordinate(xCoord, panel, test));
    }

    /**
     * Class which represents a panel corresponding to the top level test in
     * a run
     */

    private static class PanelCoordinate
    {
        /** x pixel coordinate */
        private int x;
        /** the panel corresponding to the coordinate */
        private JPanel panel;
        /** test which maps to that coordinate */
        private String testName;

        /**
         * Constructs a PanelCoordinate with a given x coordinate, panel and
         * test name
         *
         * @param x the x pixel coordinate of the panel
         * @param panel the panel to display for x coordinate x
         * @param testName name of test associated with this panel
         */

        public PanelCoordinate(int x, JPanel panel, String testName)
        {
            this.x = x;
            this.panel = panel;
            this.testName = testName;
        }

        public int getX()
        {
            return x;
        }

        public JPanel getPanel()
        {
            return panel;
        }

        public String getTestName()
        {
            return testName;
        }
    }
}
