package icecube.daq.stf.stfapp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Results grid that also keeps each result's XML, so double-clicking a cell opens that result's
 * parameters and plots.
 */
public class STFOutputPanel extends ResultsPanel {
	private LinkedHashMap inputParametersMap;
	private LinkedList coordinates;
	public static int PLOT_HEIGHT = 100;
	
	/**
	 * Creates an STFOutputPanel which inherits all of the functionality of the
	 * ResultsPanel class, and adds extra functionality to allow for more
	 * detailed information about STF test results to be displayed.
	 * 
	 * @param testName name of test of which this class represents results
	 */
	public STFOutputPanel(String testName) {
		super(testName);
		coordinates = new LinkedList();
		inputParametersMap = new LinkedHashMap();
        
		addMouseListener(new MouseListener() {
			
		    public void mouseClicked(MouseEvent e) {
		        // Only double-clicks open output; a single click does nothing.
		        if(e.getClickCount() > 1) {
		            // The squares sit past the widest labels as they are now, so the click is
		            // measured from there.
		            FontMetrics metrics = getFontMetrics(DEFAULT_FONT);
		            String xml = getXML(e.getX() - metrics.stringWidth(yMaxString),
		                e.getY() - metrics.stringWidth(xMaxString) - 5);
		            
		            if(xml != null)
		                showOutputDialog(xml);
		        }
		    }
		    
		    public void mouseEntered(MouseEvent e) {}
		    public void mouseExited(MouseEvent e) {}
		    public void mousePressed(MouseEvent e) {}
		    public void mouseReleased(MouseEvent e) {}
		    
		    private String getXML(int x, int y) {
		        String xml = null;
		        Iterator it = coordinates.iterator();
		        
		        boolean found = false;
		        while(it.hasNext() && !found) {
		            XMLCoordinate c = (XMLCoordinate) it.next();
		            
		            // Hit boxes are SQUARE_SIZE px square, measured from each registered top-left corner.
		            // The newest registration comes first, so the latest result of a cell wins.
		            if((x - c.getX() >= 0) && (x - c.getX() < SQUARE_SIZE) && (y - c.getY() >= 0) && (y - c.getY() < SQUARE_SIZE)) {
		                xml = c.getXML();
		                found = true;
		            }
		        }
		        return xml;
		    }
		});
	}

	/**
	 * Clears the current grid, and puts up a new "blank" grid. Delegates/
	 * indirectly invokes all functionality of the ResultsPanel's clear()
	 * method.
	 */
	public synchronized void clear() {
		super.clear();
		// Drops the hit boxes so that double-clicks on the blank grid open nothing. Registered
		// input parameters are kept.
		coordinates = new LinkedList();
		
		repaint();
	}
	
	/**
	 * Adds the given parameters to a mapping of strings to parameters.
	 * 
	 * @param testName name associated with the parameters
	 * @param inputParameters parameters to be registered with the test name
	 */
	public synchronized void addParameters(String testName, HashMap inputParameters) {
		// The first registration for a test name wins; later calls for that name are ignored.
		if(!inputParametersMap.containsKey(testName))
			inputParametersMap.put(testName, inputParameters);
	}
	
	/**
	 * Updates the grid at coordinates (x, y) with the given result.
	 * 
	 * @param x x-coordinate (category) to update
	 * @param y y-coordinate (category) to update
	 * @param passed whether the test passed
	 * @param resultXML string representing the result value in XML format
	 */
	public synchronized void updateTable(String x, String y, boolean passed, String resultXML){
		/* If it is necessary to dynamically enlarge the array */
		if((numX > data.length) || (numY > data[0].length)) {
			/* Create new array */
			int[][] tempData = new int[numX][numY];
			for(int i = 0; i < tempData.length; i++)
				for(int j = 0; j < tempData[0].length; j++)
					tempData[i][j] = 0;
			
			/* Fill in the array */
			for(int i = 0; i < data.length; i++)
				for(int j = 0; j < data[0].length; j++)
					tempData[i][j] = data[i][j];
			data = tempData;
		}
		
		// x and y must already be keys of xComp and yComp, otherwise unboxing throws. Every call
		// adds another hit box, even for a cell that is already registered.
		registerOutput(((Integer) xComp.get(x)).intValue(), ((Integer) yComp.get(y)).intValue(), resultXML);
		
        if(passed)
            data[((Integer) xComp.get(x)).intValue()][((Integer) yComp.get(y)).intValue()] = 1;
        else
            data[((Integer) xComp.get(x)).intValue()][((Integer) yComp.get(y)).intValue()] = -1;
        repaint();
	}
	
	/**
	 * Associates the given XML string with a set of coordinates, so that the
	 * user may view the exact output of a test by double-clicking its area on
	 * the results grid.
	 * 
	 * @param x x-coordinate of some result
	 * @param y y-coordinate of some result
	 * @param xml exact XML string associated with the given coordinates
	 */
	private void registerOutput(int x, int y, String xml) {
		final int spacing = 16;
		
		// Cell corners sit on a 16 px pitch; the widths of the label strings, which can still
		// grow, and the further 5 px of the y offset are taken off the click instead. With x = 2,
		// xCoord is 3 * 16 = 48.
		int xCoord = (x + 1) * spacing;
		int yCoord = (y + 1) * spacing;
		
		coordinates.addFirst(new XMLCoordinate(xCoord, yCoord, xml));
	}
	
	/**
	 * Shows a pop up window, which will contain viewable output results from a
	 * test with the given XML string as a blueprint.
	 * 
	 * @param xml test XML to be used to display output results
	 */
	private void showOutputDialog(String xml) {
	    OutputDialog od = new OutputDialog(this, this, "STF");
	    od.showOutputDialog(xml);
	}
	
	/**
	 * Window that lists a result's parameters and plots its data sets. Each double-click opens a
	 * new window.
	 */
	private static class OutputDialog extends JFrame {
	    private final STFOutputPanel panel;
	    
	    public OutputDialog(STFOutputPanel panel, ResultsPanel creator, String title) {
	        super(title);
	        this.panel = panel;
	        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	        
	        getContentPane().setLayout(new GridLayout(0, 1, 0, 2));
	    }
	    
	    public JFrame showOutputDialog(String xml) {
	        JScrollPane sPane = new JScrollPane(getTextPanel(xml, OutputPlot.getPlotName(xml)));
	        getContentPane().add(sPane, BorderLayout.NORTH);
	        
	        /* Now we need to create an OutputPlot object that corresponds to the
	         * information given in the XML, so it can be displayed. */
	        JPanel plotPanel = OutputPlot.getPlot(xml, (int) getPreferredSize().getWidth());
	        JScrollPane plotScrollPane = (plotPanel != null) ? new JScrollPane(plotPanel) : null;
	        if(plotScrollPane != null)
	            getContentPane().add(plotScrollPane, BorderLayout.SOUTH);
	        
	        pack();
	        setVisible(true);
	        
	        return this;
	    }
	    
	    private JPanel getTextPanel(String xml, String exclude) {
	        JPanel outPanel = new JPanel();
	        outPanel.setBackground(Color.WHITE);
	        HashMap inParams = new LinkedHashMap();
	        HashMap outParams = new LinkedHashMap();
	        
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        dbf.setNamespaceAware(true);
	        try {
	            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            Document doc = db.parse(new InputSource(new StringReader(xml)));
	            // Lists every descendant element of the first parameters element, nested ones
	            // included.
	            Element parameters = (Element) doc.getElementsByTagName("parameters").item(0);
	            NodeList paramList = parameters.getElementsByTagName("*");
	            for(int i = 0; i < paramList.getLength(); i++) {
	                Element currentElement = (Element) paramList.item(i);
	                String value = currentElement.getChildNodes().item(0).getNodeValue();
	                String currentName = currentElement.getTagName();
	                // A test never registered through addParameters gives a null map. The
	                // resulting exception, like an empty element or a missing parameters element,
	                // makes this method return null.
	                HashMap currentMap = (HashMap) panel.inputParametersMap.get(panel.getTestName(xml));
	                
	                /* Input or output parameter */
	                if(!currentName.equals(exclude)) {
	                    if(currentMap.containsKey(currentName))
	                        inParams.put(currentElement.getTagName(), value);
	                    else
	                        outParams.put(currentElement.getTagName(), value);
	                }
	            }
	        } catch(Exception e) {
	            return null;
	        }
	        
	        // One extra column per five fields, so 12 parameters give 3 columns; rows grow as
	        // needed.
	        int numColumns = ((inParams.size() + outParams.size())/5) + 1;
	        
	        outPanel.setBackground(Color.WHITE);
	        outPanel.setLayout(new BorderLayout(0, 2));
	        
	        /* Input parameters */
			JPanel inputPanel = new JPanel();
			inputPanel.setLayout(new GridLayout(0, numColumns, 0, 2));
			inputPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder("Input parameters"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			inputPanel.setBackground(Color.WHITE);
			Iterator inputIterator = inParams.keySet().iterator();
	        
			while(inputIterator.hasNext()) {
				String currentKey = (String) inputIterator.next();
				inputPanel.add(new TextDisplay(currentKey, (String) inParams.get(currentKey)));
			}
			
			/* Output parameters */
			JPanel outputPanel = new JPanel();
			outputPanel.setLayout(new GridLayout(0, numColumns, 0, 2));
			outputPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder("Output parameters"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			outputPanel.setBackground(Color.WHITE);
			Iterator outputIterator = outParams.keySet().iterator();
	        
			while(outputIterator.hasNext()) {
				String currentKey = (String) outputIterator.next();
				outputPanel.add(new TextDisplay(currentKey, (String) outParams.get(currentKey)));
			}
			
			outPanel.add(inputPanel, BorderLayout.NORTH);
			outPanel.add(outputPanel, BorderLayout.SOUTH);
			
			return outPanel;
	    }
	}
	
	private String getTestName(String xml) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(xml)));
			// The lookup matches the qualified name, so the prefix must be exactly stf. The test
			// name is the tag of the first element inside the result; any failure gives null.
			Element test = (Element) doc.getElementsByTagName("stf:result").item(0);
			Element testType = (Element) test.getElementsByTagName("*").item(0);
			return testType.getTagName();
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Line plot of one data set, already resampled to the plot width and scaled to PLOT_HEIGHT.
	 */
	private static class OutputPlot extends JPanel {
	    public static final int xLabelReservedSpace = 15;
	    public static final int yLabelReservedSpace = 40;
	    private int[] data;
	    private double normConstant;
	    private int origWidth;
	    
	    public OutputPlot(int[] data, double normConstant, int origWidth) {
	        this.data = data;
	        this.normConstant = normConstant;
	        this.origWidth = origWidth;
	        
	        setBackground(Color.WHITE);
	        // Space is reserved left of the plot for the y labels and below it for the x labels.
	        setPreferredSize(new Dimension(data.length + yLabelReservedSpace, PLOT_HEIGHT + xLabelReservedSpace));
	    }
	    
	    public synchronized void paintComponent(Graphics g) {
	        super.paintComponent(g);
	        drawGrid(g);
	        
	        g.setColor(Color.BLACK);
	        
	        /* Paint the graph */
	        for(int i = 0; i < data.length; i++) {
	            if(i > 0)
	                g.drawLine(i + yLabelReservedSpace, PLOT_HEIGHT - 1 - data[i - 1], i + yLabelReservedSpace, PLOT_HEIGHT - 1 - data[i]);
	                
	            else
	                g.drawRect(i + yLabelReservedSpace, PLOT_HEIGHT - 1 - data[i], 1, 0);
	        }
	    }
	    
	    public static JPanel getPlot(String xml, int width) {
	        WrappedInt[] dataSet = getPlotData(xml);
	        JPanel out = new JPanel(new GridLayout(0, 1, 0, 2));
	        
	        boolean isModified = false;
	        
	        for(int i = 0; i < dataSet.length; i++) {
	            int[] data = dataSet[i].getIntArray();
	            
	            if(data != null) {
	                // The label margin is taken off the available width so that the plot and its
	                // labels together fit it.
	                out.add(createPlot(data, width - yLabelReservedSpace, dataSet[i].getString()));
	                isModified = true;
	            }
	        }
	        
	        // Null when no data set was found, so the dialog adds no plot area.
	        return ((isModified) ? out : null);
	    }
	    
	    private void drawGrid(Graphics g) {
	        /* First draw the grid lines */
	        g.setFont(new Font("Dialog", Font.BOLD, 12));
	        FontMetrics metrics = getFontMetrics(g.getFont());
	        int width = -1;
	        int height = metrics.getHeight();
	        
	        /* Calculate the grid intervals */
	        double xGridInterval = origWidth / 5.0;
	        // Labels are in original units, while lines are placed in pixels. yNumPixels reduces
	        // to PLOT_HEIGHT / 5, which is 20 px at the default height. For 1000 raw samples shown
	        // in 500 px, the x labels read 0, 200 ... 800 at 100 px steps.
	        double yGridInterval = (normConstant * PLOT_HEIGHT) / 5.0;
	        
	        /* Calculate per pixel amounts */
	        double xNumPixels = data.length / 5.0;
	        double yNumPixels = yGridInterval / normConstant;
	        
	        g.setColor(Color.LIGHT_GRAY);
	        
	        /* Paint horizontal grid lines (5) */
	        for(int i = 0; i < 5; i++) {
	            g.drawLine(yLabelReservedSpace, PLOT_HEIGHT - 1 - (int) (yNumPixels * i), yLabelReservedSpace + data.length, PLOT_HEIGHT - 1 - (int) (yNumPixels * i));
	            
	            /* Draw labels */
	            g.drawString("" + ((int) (i * yGridInterval)), 0, (PLOT_HEIGHT - 1) + height/2 - (int) (yNumPixels * i));
	        }
	        
	        /* Paint vertical grid lines (5) */
	        for(int i = 0; i < 5; i++) {
	            g.drawLine(yLabelReservedSpace + (int) (xNumPixels * i), PLOT_HEIGHT - 1, yLabelReservedSpace + (int) (xNumPixels * i), 0);
	            
	            width = metrics.stringWidth("" + ((int) (i * xGridInterval)));
	            
	            /* Draw labels */
	            g.drawString("" + ((int) (i * xGridInterval)), yLabelReservedSpace - width/2 + (int) (xNumPixels * i), (PLOT_HEIGHT - 1) + xLabelReservedSpace);
	        }
	        
	        /* One last vertical and horizontal grid line */
	        g.drawLine(yLabelReservedSpace + data.length - 1, PLOT_HEIGHT - 1, yLabelReservedSpace + data.length - 1, 0);
	        g.drawLine(yLabelReservedSpace, 0, yLabelReservedSpace + data.length - 1, 0);
	    }
	    
	    /* Get the plot name from XML */
	    private static String getPlotName(String xml) {
	        String plotName = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(new StringReader(xml)));
				NodeList elements = doc.getElementsByTagName("*");
				
				/* Iterate over every element */
				for(int i = 0; i < elements.getLength(); i++) {
				    Element currentElement = (Element) elements.item(i);
				    NodeList childNodes = currentElement.getChildNodes();
				    
				    try {
				        /* Input values */
				        String text = childNodes.item(0).getNodeValue();
				        StringTokenizer st = new StringTokenizer(text, " \n\r");
				        
				        // Same ten-integer test as in getPlotData. When several elements pass, the
				        // last one in document order names the plot.
				        for(int j = 0; j < 10; j++)
				            Integer.parseInt(st.nextToken());
			            
				        /* An element holding at least ten integers is taken as the data set */
			            plotName = currentElement.getTagName();
				    } catch(Exception e) {}
				}
				
				return plotName;
			} catch(Exception e) {
				return null;
			}
	    }
	    
	    /* Get the plot data from XML */
	    private static WrappedInt[] getPlotData(String xml) {
	        LinkedList plotData = new LinkedList();
	        int[] data = null;
	        String plotName = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(new StringReader(xml)));
				NodeList elements = doc.getElementsByTagName("*");
				
				/* Iterate over every element */
				for(int i = 0; i < elements.getLength(); i++) {
				    Element currentElement = (Element) elements.item(i);
				    NodeList childNodes = currentElement.getChildNodes();
				    
				    try {
				    	/* Input values */
				    	String text = childNodes.item(0).getNodeValue();
				    	StringTokenizer st = new StringTokenizer(text, " \n\r");
				        
				    	// An element counts as a data set only if its first child text starts with
				    	// ten integer tokens; anything else throws and is skipped. Only spaces,
				    	// newlines and carriage returns separate tokens, so tab-separated values
				    	// are rejected.
				    	for(int j = 0; j < 10; j++)
				    		Integer.parseInt(st.nextToken());
			            
				    	/* An element holding at least ten integers is taken as a data set */
				    	plotName = currentElement.getTagName();
				        
				    	LinkedList integers = new LinkedList();
				        st = new StringTokenizer(text, " \n\r");
	
				        // A non-integer token after the first ten throws here and drops the whole
				        // element.
				        while(st.hasMoreTokens())
				            integers.add(new Integer(st.nextToken()));
	
				        data = new int[integers.size()];
				        int j = 0;
				        for(Iterator it = integers.iterator(); it.hasNext();) {
				        	data[j] = ((Integer) it.next()).intValue();
				        	j++;
				        }
				        
				        plotData.add(new WrappedInt(data, plotName));
				    } catch(Exception e) {}
				}
			} catch(Exception e) {
				return null;
			}
			
			Object[] objects = plotData.toArray();
			WrappedInt[] wrapped = new WrappedInt[objects.length];
			for(int i = 0; i < objects.length; i++)
			    wrapped[i] = (WrappedInt) objects[i];
			return wrapped;
	    }
	    
	    /**
	     * Pairs a data set with the tag name used as its plot title.
	     */
	    private static class WrappedInt {
	        private int[] values;
	        private String name;
	        
	        public WrappedInt(int[] values, String name) {
	            this.values = values;
	            this.name = name;
	        }
	        
	        public int[] getIntArray() {
	            return values;
	        }
	        
	        public String getString() {
	            return name;
	        }
	    }
	    
	    private static JPanel createPlot(int[] data, int width, String name) {
	        // The constant is taken from the raw samples before resampling, so the grid labels
	        // show original units. origWidth likewise keeps the original sample count for the x
	        // labels.
	        double normConstant = getNormConstant(data);
	        int origWidth = data.length;
	        
	        data = normalizeData(data, width);
	        JPanel panel = new JPanel();
	        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(name), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
	        panel.setBackground(Color.WHITE);
	        panel.add(new OutputPlot(data, normConstant, origWidth));
	        
	        return panel;
	    }
	    
	    private static double getNormConstant(int[] data) {
	        int max = -1;
	        for(int i = 0; i < data.length; i++)
	            if(data[i] > max)
	                max = data[i];
	        
	        // Divisor that maps the largest sample to PLOT_HEIGHT - 5. A maximum of 950 gives 10
	        // when PLOT_HEIGHT is 100.
	        return ((double) max) / ((double) (PLOT_HEIGHT - 5));
	    }
	    
	    private static int[] normalizeData(int[] data, int width) {
	        /* Case in which the data size is larger than the panel width, so some
	         * points in the data set need to be dropped to fit (or the image needs
	         * to be collapsed in some way). */
	        if(data.length > width) {
	            int[] tempData = new int[width];
	            
	            int overload = data.length - width;
	            double ratio = (double) overload / width;
	            
	            double count = ratio;
	            int tempCount = 0;
	            
	            // Shrinks the data by dropping samples; ratio is how many samples are dropped per
	            // sample kept. For 300 samples into width 200, ratio is 0.5 and two of every three
	            // samples are kept, giving 200.
	            for(int i = 0; i < data.length; i++) {
	                if(count >= 1)
	                    count--;
	                
	                else {
	                    tempData[tempCount] = data[i];
	                    tempCount++;
	                    count += ratio;
	                }
	            }
	            
	            data = tempData;
	        }
	        
	        /* Case in which the data size is smaller than the panel width, so some
	         * points in the data set need to be "doubled up" to stretch to a larger
	         * image (unfortunately any squares / lines on the image will be shifted
	         * accordingly, but this is unavoidable). */
	        else if(data.length < width) {
	            int[] tempData = new int[width];
	            
	            int underload = width - data.length;
	            double ratio = (double) underload / data.length;
	            
	            double count = ratio;
	            int tempCount = 0;
	            
	            // Stretches the data by repeating samples. When count reaches 1, the current
	            // sample is written again and i-- visits it once more. For 100 samples into width
	            // 150, ratio is 0.5, so every second sample is written twice, giving 150.
	            for(int i = 0; i < data.length; i++) {
	                if(count >= 1) {
	                    count--;
	                    tempData[tempCount] = data[i];
	                    tempCount++;
	                    i--;
	                } else {
	                    tempData[tempCount] = data[i];
	                    tempCount++;
	                    count += ratio;
	                }
	            }
	            
	            data = tempData;
	        }
	        
	        /* Compress the data to fit in the height of the page */
	        int max = -1;
	        for(int i = 0; i < data.length; i++)
	            if(data[i] > max)
	                max = data[i];
	        double normConstant = ((double) max) / ((double) (PLOT_HEIGHT - 5));
	        
	        // Scales the resampled values into 0..PLOT_HEIGHT-5, which leaves headroom at the top.
	        // With a maximum of 950 the divisor is 10, so 500 becomes 50. When the length already
	        // equals width, the caller's array itself is rescaled in place.
	        for(int i = 0; i < data.length; i++)
	            data[i] = (int) (((double) data[i]) / normConstant);
	        
	        return data;
	    }
	}
	
	/**
	 * Top-left corner of a cell's hit box, paired with the XML shown for that cell.
	 */
	private static class XMLCoordinate {
	    private int x;
	    private int y;
	    private String xml;
	    
	    public XMLCoordinate(int x, int y, String xml) {
	        this.x = x;
	        this.y = y;
	        this.xml = xml;
	    }
	    
	    public int getX() {
	        return x;
	    }
	    
	    public int getY() {
	        return y;
	    }
	    
	    public String getXML() {
	        return xml;
	    }
	}
	
	private static class TextDisplay extends JPanel {
		private JTextField text;
		
		/**
		 * Read-only field, 25 columns wide.
		 */
		public TextDisplay(String title, String initialData) {
			setFont(new Font("Dialog", Font.BOLD, 8));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
	        setBackground(Color.WHITE);
	        text = new JTextField(initialData, 25);
	        text.setBackground(Color.WHITE);
	        text.setEditable(false);
	        add(text);
		}
		public TextDisplay(String title, int initialData) {
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
	        setBackground(Color.WHITE);
	        text = new JTextField("" + initialData, 25);
	        text.setBackground(Color.WHITE);
	        add(text);
		}
		public String getText() {
			return text.getText();
		}
	}
}
