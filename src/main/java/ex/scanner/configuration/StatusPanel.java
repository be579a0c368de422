/*
 * Builds a status strip with a black read-out display on the left, which takes all extra width,
 * and a SystemButtonPanel on the right tied to the ConfigPanel. setStatus stores four strings and
 * repaints the display. The display's paintComponent then draws them: the iteration line at the
 * top, the last value in a large font centred below it, the channel right-aligned on that same
 * baseline, and the status line underneath.
 */
package ex.scanner.configuration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextPane;

public class StatusPanel extends JPanel {
	
	private static final long serialVersionUID = -1L;

	private ConfigPanel parent;
	
	public StatusPanel(ConfigPanel parent) {
		super();
		
		this.parent = parent; 

		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(4,4,4,4);
		c.gridwidth = 1;
		c.gridheight = 1;

		c.weightx = 1; c.weighty = 1;
		c.gridx = 0; c.gridy = 0;
		
		this.add(getDisplay(),c);
		
		// A weight of 0 keeps the button panel at its own width while the display absorbs any
		// resizing.
		c.gridx = 1; c.weightx = 0;
		this.add(getSystemButtonPanel(),c);
		
	};
	
	public DisplayPane getDisplay() {
		if(display == null) {
			display = new DisplayPane();
		}
		return display;
	}
	
	public SystemButtonPanel getSystemButtonPanel() {
		if (systemButtonPanel == null) {
			systemButtonPanel = new SystemButtonPanel(parent);
		}
		return systemButtonPanel;
	}
	
	/**
	 * Field initializers run before the constructor body, so these null assignments happen before
	 * the constructor's getter calls and do not wipe out the instances those calls create.
	 */
	private SystemButtonPanel systemButtonPanel = null;
	
	private String last = "------"; // Last value
	private String status = "------";
	private String iter = "------"; // iteration
	private String channel = "------"; // current selected (measuring) channel;
	public void setStatus(String last, String channel, String status, String iter) {
		this.last = last;
		this.channel = channel;
		this.status = status;
		this.iter = iter;
		// Only the display is repainted, because paintComponent is the only place these four
		// strings are read.
		getDisplay().repaint();
	}
	
	public void setEnabled(boolean en) {
		// Forwards to the button panel only, without calling JPanel.setEnabled.
		getSystemButtonPanel().setEnabled(en) ;
	}
	
	public class DisplayPane extends JTextPane {
		public static final long serialVersionUID = -1L;
		
		public DisplayPane(){ 
			super();
			setEditable(false);
			setBackground(Color.BLACK);
			setForeground(Color.WHITE);
			setMargin(new Insets(4,4,4,4));
			setBorder(null);
			setMinimumSize(new Dimension(60, 85));
			setPreferredSize(new Dimension(600, 85));
			setVisible(true);
			setName("DisplayBox");
		}
		
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			float lineSpacing = 1.f;
			float leftIndent = 1.f;
			float rightIndent = 1.f;
			int m_scaleY = 1, m_scaleX = 1;
			Font smallFont = new Font("Courier New", Font.PLAIN, 15);
			g.setFont(smallFont);
			FontMetrics fm_smallFont = g.getFontMetrics();
			int h = fm_smallFont.getAscent();

			// This section draws the header for what data is being measured.
			int s = Math.max((int) (lineSpacing*m_scaleY), 1);
			int y = 5 + h;
			int x1, x2, xm0, xm1;
			int xMarg = 20;
			x1 = Math.max((int) (leftIndent* m_scaleX) + xMarg, 3);
			x2 = Math.max((int) (rightIndent* m_scaleX) + xMarg, 3);
			xm0 = getWidth() - xMarg; xm1 = getWidth() - x2;

			g.setColor(new Color(0x97CD75));
			int x = xMarg;
			drawLine(g, iter, x1, y, xm0, xm0, fm_smallFont, LEFT);

			Font largeFont = new Font("Courier New", Font.PLAIN, 50);
			g.setFont(largeFont);
			FontMetrics fm_largeFont = g.getFontMetrics();
			h = fm_largeFont.getAscent();
			xm0 = getWidth() - xMarg; xm1 = getWidth() - x2;
			// Moves the baseline down by the large font's ascent plus the gap before drawing the
			// value line.
			y += (h + s);
			drawLine(g, last, x, y, xm0, xm1, fm_largeFont, CENTERED); // last measurement.
			
			g.setFont(smallFont);
			h = fm_smallFont.getAscent(); 
			// Uses the same baseline as the value, so the channel sits at the right end of the
			// large-value row.
			drawLine(g, channel, x, y, xm0, xm1, fm_smallFont, RIGHT);

			xm0 = getWidth() - xMarg; xm1 = getWidth() - x2;
			y += (h + s);
			drawLine(g, status, x, y, xm0, xm0, fm_smallFont, LEFT);
			
		}
		
		protected void drawLine(Graphics g, String displayStr, int x,
				int y, int xMax, int xLen, FontMetrics fm, int alignment) 
			{
				// Lines whose baseline falls within 3 pixels of the bottom edge are skipped rather
				// than clipped.
				if (y > getHeight() - 3) 
					return;
				int xx = displayStr.length();
				switch (alignment) {
					case LEFT:
						g.drawString(displayStr, x, y);
						break;
					case CENTERED:
						// Centres the text between x and xMax: with x=20, xMax=580 and a 200-pixel
						// string, it starts at (580+20-200)/2 = 200.
						xx = (xMax + x - fm.stringWidth(displayStr))/2;
						g.drawString(displayStr, xx, y);
						break;
					case RIGHT:
						// Places the right edge of the text at xMax.
						xx = (xMax - fm.stringWidth(displayStr));
						g.drawString(displayStr, xx, y);
						break;
					case JUSTIFIED:
						// pad the string until it fills the line
						while (x + fm.stringWidth(displayStr) < xMax)
							displayStr += "a";
						g.drawString(displayStr, x, y);
						break;
				}
		}
		
		
	}

	
	
	private DisplayPane display = null;
	
	protected final static int LEFT = 0;
	protected final static int CENTERED = 1;
	protected final static int RIGHT = 2;
	protected final static int JUSTIFIED = 3;
}
