/*
 * Draws a grid of coloured squares in which each column stands for a component added with
 * addXComponent and each row for one added with addYComponent, and each square shows the latest
 * pass or fail result reported for that pair. The add methods give each label the next zero-based
 * index and keep the longest label so that validate can size the panel. updateTable grows the
 * result array to the current label counts before it stores a result. paintComponent turns the
 * indexes back into pixel positions. Painting and all changes except validate share the panel's
 * lock.
 */
package icecube.daq.stf.stfapp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPanel;

public class ResultsPanel extends JPanel
{
    /** Size of each square in table */
	public static final int SQUARE_SIZE = 14;
	/**
	 * One square plus this gap gives 16 pixels, the same step as the fixed spacing used when
	 * painting.
	 */
	public static final int ROW_SPACING = 2;
	public static final int EDGE_BUFFER = 2;
	public static final Font DEFAULT_FONT = new Font("Dialog", Font.BOLD, 12);

	/**
	 * Longest label added so far plus a trailing space; its pixel width pushes the grid right (Y)
	 * or down (X) so the labels fit.
	 */
	protected String yMaxString;
    protected String xMaxString;
	/**
	 * Maps each label to its zero-based column (xComp) or row (yComp) index.
	 */
	protected Hashtable xComp;
	protected Hashtable yComp;
	protected int numX;
	protected int numY;
	protected String name;
	/**
	 * Indexed [column][row]; 1 means passed, -1 failed, 0 no result yet.
	 */
	protected int[][] data;

	public ResultsPanel(String name)
	{
		this.name = name;
		yMaxString = " ";
		xMaxString = " ";
		xComp = new Hashtable();
		yComp = new Hashtable();
		numX = 0;
		numY = 0;
		data = new int[0][0];
		setVisible(true);
	}

	public String getName()
	{
		return name;
	}

	public synchronized void paintComponent(Graphics graphics)
	{
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D) graphics;
        g.setFont(DEFAULT_FONT);
        FontMetrics metrics = getFontMetrics(g.getFont());
        // TODO: the row spacing is a fixed pixel value and does not follow
        //       the font or screen size.
        int initialRow = 16;
        int spacing = initialRow;

		//draw x and y labels
		g.rotate(Math.PI * 1.5); //rotate 90 degrees counter clockwise
        // vertical offset to center the label text on a square
        int offset = (SQUARE_SIZE - metrics.getAscent()) / 2;
		Enumeration xKeys = xComp.keys();
		while (xKeys.hasMoreElements())
		{
            String key = (String)xKeys.nextElement();
            // The +1 leaves one step of margin, so index 0 sits one spacing in, matching the
            // squares below.
            int position = ((Integer) xComp.get(key)).intValue() + 1;
			// After the 270-degree turn the second argument becomes the screen x and the negated
			// first argument the screen y, so each label runs upward above its column.
			g.drawString(" "+key, (initialRow * -1) - 
                    (metrics.stringWidth(xMaxString) + EDGE_BUFFER + 3), 
                    position*spacing+metrics.stringWidth(yMaxString) + 
                    initialRow +   // initialRow is needed for spacing. 
                    - ROW_SPACING - offset);
		}
		g.rotate(Math.PI * 0.5); //rotate back 90 degrees clockwise
		Enumeration yKeys = yComp.keys();
		while (yKeys.hasMoreElements())
		{
            String key = (String)yKeys.nextElement();
            int position = ((Integer) yComp.get(key)).intValue() + 1;
			g.drawString(key, initialRow, 
				(EDGE_BUFFER + metrics.stringWidth(xMaxString)+3) + 
                  (initialRow) + position*spacing - ROW_SPACING - offset );
		}
		// With a Y label width of 40, column 0 starts at x = 16 + 40 = 56, and column 1 starts at
		// 72.
		for (int x = 0; x < data.length; x++)
		{
			for (int y = 0; y < data[x].length; y++)
			{

				int xCoord = (x+1) * spacing + metrics.stringWidth(yMaxString);
				int yCoord = (y+1) * spacing + EDGE_BUFFER + 
                                    metrics.stringWidth(xMaxString) + 3;
				int result = data[x][y];
				// Any value other than 0 or 1 is drawn red, like a failure.
				switch(result)
				{
					case -1:
						drawSquare(Color.red, xCoord, yCoord, g);
						break;
					case 0:
						drawSquare(Color.white, xCoord, yCoord, g);
						break;
					case 1:
						drawSquare(Color.green, xCoord, yCoord, g);
						break;
					default:
						drawSquare(Color.red, xCoord, yCoord, g);
				}
			}
		}
	}

	public synchronized void addXComponent(String component)
	{
		if ((component+" ").length() > xMaxString.length())
			xMaxString = component+" ";
		// Adding the same name twice points it at the new index, but numX still grows, so the
		// earlier column keeps no label.
		xComp.put(component, new Integer(numX++));
		validate();
	}

	public synchronized void addYComponent(String component)
	{
		if ((component+" ").length() > yMaxString.length())
			yMaxString = component+" ";
		yComp.put(component, new Integer(numY++));
		validate();
	}

	/**
	 * Use this whenever a the number of tests is added or removed so that
     * this panel can correctly resize itself.
     */
	public void validate()
	{
		super.validate();
		FontMetrics metrics = getFontMetrics(DEFAULT_FONT);
        // For example, with 20 columns the width is labelWidth + 14 + 20*16 + 20 = labelWidth +
        // 354; it is then raised to at least 380.
        int tableWidth =  metrics.stringWidth(yMaxString)+
                SQUARE_SIZE+numX*(SQUARE_SIZE + ROW_SPACING)+20;
        int tableHeight = metrics.stringWidth(xMaxString) + 
                SQUARE_SIZE+numY*(SQUARE_SIZE + ROW_SPACING)+20;
        tableWidth = Math.max(tableWidth, 380);
        tableHeight = Math.max(tableHeight, 380);
		Dimension d = new Dimension(tableWidth, tableHeight);
		setPreferredSize(d);
	}

	public synchronized void updateTable(String x, String y, boolean passed)
	{
        // Make sure that there is room for this new data in the data array
		if(numX > data.length || numY > data[0].length)
		{
			int[][] tempData = new int[numX][numY];
			// clear tempData
			for (int i=0; i<tempData.length; i++)
				for (int j=0; j<tempData[0].length; j++)
					tempData[i][j] = 0;
			// fill data into tempData
			for (int i=0; i<data.length; i++)
				for (int j=0; j<data[0].length; j++)
					tempData[i][j] = data[i][j];
			//reset data
			data = tempData;
		}
		if(passed)
		{
			// Both labels must already be added, or the index lookup fails.
			data[((Integer)xComp.get(x)).intValue()][((Integer)yComp.get(y)).intValue()] = 1;
		}
		else
		{
			data[((Integer)xComp.get(x)).intValue()][((Integer)yComp.get(y)).intValue()] = -1;
		}
		repaint();
	}

	/**
	 * Resets the labels, counters and results to their constructed state, so the next add starts
	 * at index 0 again.
	 */
	public synchronized void clear()
	{
		xComp = new Hashtable();
		yComp = new Hashtable();
		numX = 0;
		numY = 0;
		data = new int[0][0];
		xMaxString = " ";
		yMaxString = " ";
	}

	protected void drawSquare(Color color, int x, int y, Graphics g)
	{
		g.setColor(color);
		g.fillRect(x, y, SQUARE_SIZE, SQUARE_SIZE);
	}
	
}
