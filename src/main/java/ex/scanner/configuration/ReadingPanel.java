/*
 * Lists DMM readings in a table in which each reading is labeled with the next channel of the
 * scanlist, wrapping around. It can also export the table as comma-separated text with one line
 * per scan. retrieveData fills the reading buffer from the DMM slot's FIFO, and addReadings turns
 * that buffer into table rows. doSavePerScan checks the rows against the channel order before
 * writing them.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.dmm.DmmCore;
import ex.scanner.ScannerSfp;
import ex.swing.AbstractReadingPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class ReadingPanel extends AbstractReadingPanel {
	public static final long serialVersionUID = -1L;

	private DmmCore.BufferReadingsEx bufferReadings = new DmmCore.BufferReadingsEx();
	private JButton saveScanButton = null;
	
	private static final String SAVE_SCAN_DATA_TIP = "Save data with one timestamp per scan, and channel data in columns.";

	public ReadingPanel(ConfigPanel parent) {
		super(parent.sfpCalls, new String[] {"Time", "Channel", "Value", "Units"}, "Scanner");
		// Overrides the base class's limit on how many readings a FIFO read takes.
		FIFO_READ_COUNT_MAX = 500;
		
		GridBagConstraints c = new GridBagConstraints();
		/* ---------- Reading info. */
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 0;
		c.gridwidth = 2;
		c.insets = new Insets(4,4,4,4);
		// Puts the save button in row 6 of the base class's reading info panel, spanning two
		// columns.
		c.gridx = 0; c.gridy = 6; getReadingInfoPanel().add(getSaveScanButton(), c);
	}
	
	/* ---------- Other methods */

	private List<String> channels = null;
	private int currentChannel = 0;
	/**
	 * Resets the channel cursor, so the next reading is labeled with the first channel.
	 */
	public void setChannels(List<String> channels) {
		this.channels = channels;
		currentChannel = 0;
	}
	public int addReadings() {
		// A row is made for each index of the longest buffer array, and cells for shorter arrays
		// are left null. The channel cursor carries over between calls: with channels A, B, C,
		// four readings are labeled A, B, C, A and the next two B, C.
		int sampleCount = Math.max(bufferReadings.data.length, Math.max(bufferReadings.times.length, bufferReadings.functions.length));
		for(int i = 0; i < sampleCount; ++i) {
			Object[] entry = new Object[columnNames.length];

			if (bufferReadings.times.length > i)
				entry[0] = bufferReadings.times[i];

			if (channels != null && channels.size() > 0) {
				entry[1] = channels.get(currentChannel);
				currentChannel = (currentChannel+1)%channels.size();
			} else
				entry[1] = "";

			if (bufferReadings.data.length > i)
				entry[2] = bufferReadings.data[i];

			if (bufferReadings.functions.length > i)
				entry[3] = DmmCore.getUnits(bufferReadings.functions[i]);

			addTableElement(entry);
		}
		getModel().fireTableDataChanged();

		// Selects and scrolls to the row just below tableDataTopElementIndex, the newest entry as
		// the base class tracks it.
		int lastRow = tableDataTopElementIndex - 1;
		getTable().getSelectionModel().setSelectionInterval(lastRow,lastRow);
		getTable().scrollRectToVisible(getTable().getCellRect(lastRow, 0, true));
		return sampleCount;
	}

	/* ---------- Fifo read methods */
	protected void doClearFifo() throws IOException {
		Client client = sfpCalls.getConnectedClient();
		int slot = ((ScannerSfp)sfpCalls).getDmmSlot();
		DmmCore.clearFifo(client, slot);
	}
	protected int retrieveData(int count) throws IOException{
		Client client = sfpCalls.getConnectedClient();
		int slot = ((ScannerSfp)sfpCalls).getDmmSlot();
		// Returns the result of the buffer read, which also becomes addReadings' source data.
		return bufferReadings.get(client, slot, count, FIFO_READ_TIMEOUT);		
	}
	
	/* ---------- Save per scan methods */
	protected JButton getSaveScanButton() {
		if (saveScanButton == null) {
			saveScanButton = new JButton("Save Scan Data");
			saveScanButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					doSavePerScan();
				}
			});
			saveScanButton.setPreferredSize(new Dimension(saveScanButton.getPreferredSize().width, 
					buttonSize.height));
			saveScanButton.setToolTipText(SAVE_SCAN_DATA_TIP);
		}
		return saveScanButton;
	}
	protected void doSavePerScan(){
		// Both a scanlist and at least one table row are required before a file is opened.
		if (channels == null || channels.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Error saving scan-timestamped data: Scanlist not defined.");
			return;
		}
		if (getTable().getRowCount() < 1) {
			JOptionPane.showMessageDialog(this, "Error saving scan-timestamped data: No data to save.");
			return;
		}		
		
		Writer out = null;
		try {
			sfpCalls.progressStart();
			out = startFile();
			// A null writer means no file was chosen, so the method returns without writing
			// anything.
			if (out == null) {
				sfpCalls.progressFinish();
				return;
			}
			out.write("Time");
			for (String ch : channels)
				out.write(","+ch);
			
			int index = 0;
			for (int r = 0; r < getTable().getRowCount(); r++) {
				// Rows must follow the channel order exactly. With channels A, B and rows A, B, A,
				// B, the output is a header line followed by two lines of time, valueA, valueB,
				// where each time comes from the row labeled A. A mismatch closes the partly
				// written file and stops.
				if (!getTable().getValueAt(r, 1).equals(channels.get(index))) {
					out.close();
					sfpCalls.progressFinish();
					JOptionPane.showMessageDialog(this, "Error saving scan-timestamped data: Scanlist does not match acquired data.");
					return;
				}
				if (index == 0)
					out.write("\n"+getTable().getValueAt(r, 0));
				out.write(","+getTable().getValueAt(r, 2));
				index = (index+1)%(channels.size());
			}
			out.close();
		} catch(IOException ioe) {
			sfpCalls.statusWarning("Error while saving file: " + ioe.getMessage());
			// Closes the writer after a failed write; a failure in that close is not reported
			// again.
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				// The write already failed and was reported.
			}
		}
		sfpCalls.progressFinish();
	}
	
	@Override
	public void setAllEnabled(boolean value) {
		// Also switches the save button, which the base class does not know about.
		super.setAllEnabled(value);
		getSaveScanButton().setEnabled(value);
	}
}
