package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * A table of readings taken from an instrument FIFO, with a side panel holding the reading and
 * FIFO counts and the Clear and Save buttons. The side panel uses a GridBagLayout of two columns
 * whose rows 0..5 belong to this class; subclasses add their own controls from row 6 on.
 * <p>
 * {@link #update(int)} is called on the event thread with the number of readings waiting in the
 * FIFO. When some wait and no read is running, a worker calls {@link #retrieveData(int)} off the
 * event thread and then {@link #addReadings()} on it, which turns what was read into rows with
 * {@link #addTableElement(Object[])}.
 */
public abstract class AbstractReadingPanel extends JPanel {
	private static final long serialVersionUID = -1L;

	/** Most readings one FIFO read asks for; subclasses may change it. */
	protected int FIFO_READ_COUNT_MAX = 100;
	/** Timeout of one FIFO read, in milliseconds. */
	protected static final int FIFO_READ_TIMEOUT = 1000;
	/** Size of the side panel buttons; subclasses give theirs the same height. */
	protected final Dimension buttonSize = new Dimension(140, 26);

	private static final String CLEAR_TIP = "Remove all readings from the table and from the instrument FIFO.";
	private static final String SAVE_TIP = "Save all readings to a CSV file, one reading per line.";

	protected final Sfp sfpCalls;
	protected final String[] columnNames;
	/** Number of rows in the table; the newest row is the one just below it. */
	protected int tableDataTopElementIndex = 0;

	private final String title;

	private JScrollPane scrollPane = null;
	private JTable table = null;
	private DefaultTableModel model = null;
	private JPanel readingInfoPanel = null;
	private JTextField readingCountField = null;
	private JTextField fifoCountField = null;
	private JButton clearButton = null;
	private JButton saveButton = null;
	private JFileChooser fileChooser = null;

	/** FIFO reads and clears running; no new read starts while there is one. */
	private int fifoJobs = 0;

	public AbstractReadingPanel(Sfp sfp, String[] columnNames, String title) {
		super();
		this.sfpCalls = sfp;
		this.columnNames = columnNames;
		this.title = title;

		setBorder(new TitledBorder(title + " Readings"));
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4,4,4,4);
		c.gridwidth = 1;
		c.gridheight = 1;

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1; c.weighty = 1;
		c.gridx = 0; c.gridy = 0;
		add(getScrollPane(), c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.weightx = 0;
		c.gridx = 1;
		add(getReadingInfoPanel(), c);
	}

	/* ---------- Subclass hooks */

	/** Clears the instrument FIFO; runs off the event thread. */
	protected abstract void doClearFifo() throws IOException;
	/** Reads up to {@code count} readings from the FIFO; runs off the event thread. Returns how many were read. */
	protected abstract int retrieveData(int count) throws IOException;
	/** Adds the readings of the last {@link #retrieveData(int)} to the table; runs on the event thread. */
	public abstract int addReadings();

	/* ---------- Widgets */

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane(getTable());
			scrollPane.setPreferredSize(new Dimension(400, 200));
		}
		return scrollPane;
	}

	public JTable getTable() {
		if (table == null) {
			table = new JTable(getModel());
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setFillsViewportHeight(true);
			table.getTableHeader().setReorderingAllowed(false);
		}
		return table;
	}

	public DefaultTableModel getModel() {
		if (model == null) {
			model = new DefaultTableModel(columnNames, 0) {
				private static final long serialVersionUID = -1L;

				@Override
				public boolean isCellEditable(int row, int col) {
					return false;
				}
			};
		}
		return model;
	}

	public JPanel getReadingInfoPanel() {
		if (readingInfoPanel == null) {
			readingInfoPanel = new JPanel();
			readingInfoPanel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4,4,4,4);
			c.gridwidth = 1;

			c.gridx = 0; c.gridy = 0; readingInfoPanel.add(new JLabel("Readings"), c);
			c.gridx = 1; readingInfoPanel.add(getReadingCountField(), c);
			c.gridx = 0; c.gridy = 1; readingInfoPanel.add(new JLabel("In FIFO"), c);
			c.gridx = 1; readingInfoPanel.add(getFifoCountField(), c);

			c.gridwidth = 2;
			c.gridx = 0; c.gridy = 2; readingInfoPanel.add(getClearButton(), c);
			c.gridx = 0; c.gridy = 3; readingInfoPanel.add(getSaveButton(), c);
		}
		return readingInfoPanel;
	}

	private JTextField getReadingCountField() {
		if (readingCountField == null) {
			readingCountField = new JTextField("0", 6);
			readingCountField.setEditable(false);
			readingCountField.setHorizontalAlignment(JTextField.RIGHT);
			readingCountField.setToolTipText("Readings in the table");
		}
		return readingCountField;
	}

	private JTextField getFifoCountField() {
		if (fifoCountField == null) {
			fifoCountField = new JTextField("0", 6);
			fifoCountField.setEditable(false);
			fifoCountField.setHorizontalAlignment(JTextField.RIGHT);
			fifoCountField.setToolTipText("Readings waiting in the instrument FIFO");
		}
		return fifoCountField;
	}

	protected JButton getClearButton() {
		if (clearButton == null) {
			clearButton = new JButton("Clear");
			clearButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					doClear();
				}
			});
			// The button keeps its text width but takes the shared height, so all side panel
			// buttons line up.
			clearButton.setPreferredSize(new Dimension(clearButton.getPreferredSize().width,
					buttonSize.height));
			clearButton.setToolTipText(CLEAR_TIP);
		}
		return clearButton;
	}

	protected JButton getSaveButton() {
		if (saveButton == null) {
			saveButton = new JButton("Save");
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					doSave();
				}
			});
			saveButton.setPreferredSize(new Dimension(saveButton.getPreferredSize().width,
					buttonSize.height));
			saveButton.setToolTipText(SAVE_TIP);
		}
		return saveButton;
	}

	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.setFileFilter(new FileNameExtensionFilter("CSV files (*.csv)", "csv"));
			// The default file name is built from the panel title, for example "DMM readings.csv"
			// for the title "DMM".
			fileChooser.setSelectedFile(new File(title + " readings.csv"));
		}
		return fileChooser;
	}

	public void setAllEnabled(boolean value) {
		getTable().setEnabled(value);
		getClearButton().setEnabled(value);
		getSaveButton().setEnabled(value);
	}

	/* ---------- Table */

	/** Appends one row; the caller announces the change to the model when its rows are in. */
	protected void addTableElement(Object[] entry) {
		getModel().addRow(entry);
		tableDataTopElementIndex = getModel().getRowCount();
		getReadingCountField().setText(Integer.toString(tableDataTopElementIndex));
	}

	/* ---------- FIFO */

	/**
	 * Called on the event thread with the number of readings waiting in the FIFO. Starts one read
	 * of at most FIFO_READ_COUNT_MAX readings unless a read or clear is already running; what is
	 * left is read on a later update.
	 */
	public void update(int fifoCount) {
		getFifoCountField().setText(Integer.toString(fifoCount));
		// fifoJobs changes only on the event thread, here and in each done(), so a plain int
		// serves. A running clear also blocks new reads. The count field is set first, so it shows
		// the latest count even when no read starts.
		if (fifoCount <= 0 || fifoJobs > 0)
			return;
		++fifoJobs;
		// A backlog larger than the cap is read across several updates. With 250 waiting and a cap
		// of 100, it is read as 100, 100 and 50, one read per update call.
		final int count = Math.min(fifoCount, FIFO_READ_COUNT_MAX);
		new SwingWorker<Integer, Void>() {
			@Override
			protected Integer doInBackground() throws Exception {
				return retrieveData(count);
			}
			@Override
			protected void done() {
				// The slot is freed before get(), so a failed or interrupted read still lets later
				// updates start reads.
				--fifoJobs;
				try {
					int read = get();
					// addReadings() runs only when this read returned at least one reading.
					if (read > 0)
						addReadings();
				} catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted while reading the FIFO: " + e.getMessage());
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Error while reading the FIFO: " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}

	/** Empties the table at once and clears the FIFO off the event thread. */
	protected void doClear() {
		// The table empties at once, without waiting for the FIFO clear.
		getModel().setRowCount(0);
		tableDataTopElementIndex = 0;
		getReadingCountField().setText("0");

		// Counting the clear as a FIFO job keeps update() from starting a read until the clear is
		// done.
		++fifoJobs;
		sfpCalls.progressStart();
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				doClearFifo();
				return null;
			}
			@Override
			protected void done() {
				--fifoJobs;
				try {
					get();
				} catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted while clearing the FIFO: " + e.getMessage());
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Error while clearing the FIFO: " + PlatformCore.getMessage(e));
				}
				// Reached after errors too, so every progressStart() above is paired with a
				// finish.
				sfpCalls.progressFinish();
			}
		}.execute();
	}

	/* ---------- Save */

	/**
	 * Asks for a file to save to and opens it for writing (UTF-8). Returns null when the user
	 * cancels.
	 */
	protected Writer startFile() throws IOException {
		if (getFileChooser().showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		File file = getFileChooser().getSelectedFile();
		if (file == null)
			return null;
		// FileOutputStream truncates an existing file, and the chooser does not ask before
		// overwriting.
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
	}

	/** Writes every row as one CSV line, after a header line of the column names. */
	protected void doSave() {
		// An empty table gives a message and no file dialog.
		if (getModel().getRowCount() < 1) {
			JOptionPane.showMessageDialog(this, "Error saving data: No data to save.");
			return;
		}
		Writer out;
		try {
			out = startFile();
		} catch (IOException e) {
			sfpCalls.statusWarning("Error while saving file: " + e.getMessage());
			return;
		}
		if (out == null)
			return;

		// The catch below does not return, so progressFinish() runs after a write error too.
		sfpCalls.progressStart();
		try {
			try {
				for (int col = 0; col < columnNames.length; col++)
					out.write((col > 0 ? "," : "") + columnNames[col]);
				for (int r = 0; r < getModel().getRowCount(); r++) {
					// Each row is preceded by "\n", not the platform separator, and one "\n"
					// closes the file. The result is header, rows, and a final newline.
					out.write("\n");
					for (int col = 0; col < getModel().getColumnCount(); col++)
						out.write((col > 0 ? "," : "") + getModel().getValueAt(r, col));
				}
				out.write("\n");
			} finally {
				// Closing in finally flushes the buffer and releases the file even when a write
				// fails.
				out.close();
			}
		} catch (IOException e) {
			sfpCalls.statusWarning("Error while saving file: " + e.getMessage());
		}
		sfpCalls.progressFinish();
	}
}
