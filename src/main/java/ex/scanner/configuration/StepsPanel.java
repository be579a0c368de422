/*
 * Shows the scan as a two-column table of setup and sweep strings, lets the user add, delete,
 * reorder, import and export rows, and keeps a Scanlist in step with them. The table model's data
 * vector is the shared store. Buttons change it in place and then fire model events, and each
 * event reaches one listener that disables the controls and reparses the whole vector on a
 * SwingWorker thread. The wizard button inside the cell editor opens setup or sweep wizards, whose
 * results come back through CellUpdater as model edits that in turn start a reparse. Import,
 * export and the saved state chunk all use one text form: rows joined by slashes, each row's setup
 * and sweep split by a pipe.
 */
package ex.scanner.configuration;

import ex.platform.PlatformCore;
import ex.swing.TitledBorder;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.path.ConnectionException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import org.json.JSONException;

/**
 * This is a panel for containing all of the entries for scan configuration.
 * It stores each step individually: the setup and the sweep.
 * <p>
 * Call {@link #initialize()} before using this panel.
 *
 * @see Scanlist
 */
public class StepsPanel extends JPanel {
	private static final long serialVersionUID = -1L;
	private static final String DISPLAY_GROUP_NAME = "Scanlist";
	/**
	 * Column 0 holds the setup string and column 1 the sweep string; the wizard, import and export
	 * all rely on this order.
	 */
	private static final String[] columnNames = { "Setup", "Sweep" };
	private static final String wizardTip = "Launch the wizard";
	private static final String dmmConfigTip = "Manage your DMM Configurations";
	private static final String addTip = "Add a step to the scanlist";
	private static final String deleteTip = "Delete the selected scan step";
	private static final String upTip = "Move the selected scan step up";
	private static final String downTip = "Move the selected scan step down";
	private static final String importTip = "Import a full scanlist string";
	private static final String exportTip = "Export the current scanlist as a full scanlist string";
	/**
	 * The step buttons keep their own preferred width and take only this height; the wizard button
	 * takes the whole dimension.
	 */
	private static final Dimension buttonSize = new Dimension(0, 20);

	/**
	 * Created lazily by getScanlist and given the table rows on every reparse.
	 */
	private Scanlist scanlist = null;
	private ConfigPanel parent;

	/**
	 * Saves and restores the table as one state value, using the same text as the import and
	 * export buttons.
	 */
	public class ScanlistState implements ScannerState.StateChunk {

		@Override
		public String getID() {
			return DISPLAY_GROUP_NAME;
		}

		/**
		 * Only a String is accepted, and its rows are appended after any rows already in the table
		 * rather than replacing them.
		 */
		@Override
		public void decode(Object o) throws IOException {
			if (o instanceof String) {
				doImport((String) o);
			} else
				throw new ScannerState.StateDecodeException("Expected a string for " + getID() + " value");
		}

		/**
		 * Returns null when a row does not hold exactly two cells, as doExport does.
		 */
		@Override
		public String encode() {
			return doExport();
		}
	}

	private ScanlistState state = null;

	/**
	 * One instance is made on the first call and returned afterwards.
	 */
	public ScanlistState getState() {
		if (state == null) {
			state = new ScanlistState();
		}
		return state;
	}

	private JTable stepTable = null;
	private DefaultTableModel model = null;
	private JScrollPane scrollPane = null;
	private JButton deleteButton = null;
	private JButton addButton = null;
	private JButton upButton = null;
	private JButton downButton = null;
	private JButton wizardButton = null;
	private JButton importButton = null;
	private JButton exportButton = null;
	private AbstractButton dmmConfigButton = null;
	private DmmConfigManager dmmConfigManager = null;

	/**
	 * The text field fills the width, and the panel's wizard button sits at its right edge with no
	 * extra weight.
	 */
	private class WizardCell extends JPanel {
		private static final long serialVersionUID = -1L;
		private JTextField field = null;

		public WizardCell() {
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			add(getField(), c);

			c.gridx++;
			c.weightx = 0;
			add(getWizardButton(), c);
		}

		public JTextField getField() {
			if (field == null) {
				field = new JTextField();
				field.setName("InvisibleBox");
			}
			return field;
		}
	}

	/**
	 * A single instance is installed on both columns; when editing stops, the field's text becomes
	 * the new cell value.
	 */
	private class WizardingEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = -1L;

		/**
		 * One WizardCell is shared by both columns, because it is reused by the single editor
		 * installed on columns 0 and 1.
		 */
		private WizardCell cell = new WizardCell();

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The cell's current value seeds the field; rows added by this panel hold strings,
			// empty for new steps.
			cell.getField().setText(value.toString());
			return cell;
		}

		@Override
		public Object getCellEditorValue() {
			return cell.getField().getText();
		}

	}

	public StepsPanel(ConfigPanel parent) {
		super();
		this.parent = parent;
		setBorder(new TitledBorder("Scanlist"));
		setLayout(new GridBagLayout());
		setName("GradientPanel");
		// add components.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 2, 2, 2);

		c.gridheight = 1;
		c.gridwidth = 4;
		c.weightx = 1;
		c.weighty = 1;

		c.gridx = 0;
		c.gridy = 0;
		// Row 0: the table spans all four columns and takes all extra height.
		add(getScrollPane(), c);

		c.gridy++;
		c.gridwidth = 1;
		c.weighty = 0;
		c.weightx = 1;
		c.gridheight = 2;
		// The DMM button fills column 0 over rows 1 and 2; columns 1 to 3 hold add/delete, up/down
		// and import/export pairs, the second of each pair one row lower.
		add(getDmmConfigButton(), c);
		c.gridheight = 1;

		c.gridx++;
		add(getAddButton(), c);
		c.gridy++;
		add(getDeleteButton(), c);
		c.gridy--;

		c.gridx++;
		add(getUpButton(), c);
		c.gridy++;
		add(getDownButton(), c);
		c.gridy--;

		c.gridx++;
		add(getImportButton(), c);
		c.gridy++;
		add(getExportButton(), c);
	}

	/**
	 * 
	 * @return the vector containing the scanlist steps
	 */
	public Vector<Vector<Object>> getSteps() {
		// Returns the model's live data vector, not a copy. Changing it sends no event, so callers
		// fire one themselves when they want a reparse.
		return getModel().getDataVector();
	}

	/**
	 * 
	 * @return the {@code Scanlist} behind this panel
	 */
	public Scanlist getScanlist() {
		if (scanlist == null) {
			scanlist = new Scanlist();
		}
		return scanlist;
	}

	/**
	 * 
	 * @return the model for {@link #getStepTable()}
	 */
	public DefaultTableModel getModel() {
		if (model == null) {
			model = new DefaultTableModel(columnNames, 0);
			// Registered once, here, so every event from the model, including those the buttons
			// fire, starts a background reparse.
			model.addTableModelListener(getTableModelListener());
		}
		return model;
	}

	private TableModelListener tableModelListener = null;

	/**
	 * 
	 * @return the tableModelListener
	 */
	public TableModelListener getTableModelListener() {
		if (tableModelListener == null) {
			tableModelListener = new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					// The panel and trigger panel stay disabled until done runs, which keeps the
					// user from changing rows while the parse reads them.
					setEnabled(false);
					parent.getTriggerPanel().setEnabled(false);
					parent.sfpCalls.progressStart();
					parent.sfpCalls.statusInfo("Parsing scanlist...");

					new SwingWorker<Void, Void>() {
						@Override
						protected Void doInBackground() throws JSONException, IOException, ConnectionException {
							// parseScanlist walks the shared data vector, which the event thread
							// can change meanwhile. A ConcurrentModificationException restarts the
							// whole parse; any other exception ends the worker and surfaces in
							// done.
							boolean success = false;

							// can throw a CME
							do {
								try {
									parseScanlist();
									success = true;
								} catch (ConcurrentModificationException ex) {
								}
							} while (!success);
							return null;
						}

						@Override
						protected void done() {
							// done runs on the event thread. get rethrows a background failure
							// wrapped in ExecutionException, and its message goes to both the
							// status bar and an error dialog.
							try {
								get();
								parent.sfpCalls.statusInfo("Scanlist parsing complete.");
							} catch (InterruptedException e) {
								e.printStackTrace();
								parent.sfpCalls.statusWarning("Interrupted while parsing scanlist: " + e.getMessage());
							} catch (ExecutionException e) {
								String msg = PlatformCore.getMessage(e);
								parent.sfpCalls.statusWarning("Error parsing scanlist: " + msg);
								JOptionPane.showMessageDialog(parent, "Error parsing scanlist: " + msg, "Scanlist Error", JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
							}
							// Reached after success and after either caught failure, so the
							// controls come back in every one of these cases.
							setEnabled(true);
							parent.getTriggerPanel().setEnabled(true);
							parent.sfpCalls.progressFinish();
						}
					}.execute();
				}
			};
		}
		return tableModelListener;
	}

	public JTable getStepTable() {
		if (stepTable == null) {
			stepTable = new JTable(getModel());
			// Makes the table stop editing when focus leaves it, so text typed in a cell reaches
			// the model before another control acts.
			stepTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			// Single selection lets getSelected and the move buttons work on exactly one row.
			stepTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			stepTable.setName("StepTable");
			stepTable.getTableHeader().setName("StepTableHeader");
			// One editor serves both columns; the wizard button reads the selected column to
			// choose between the setup and sweep wizards.
			WizardingEditor w = new WizardingEditor();
			stepTable.getColumnModel().getColumn(0).setCellEditor(w);
			stepTable.getColumnModel().getColumn(1).setCellEditor(w);
		}
		return stepTable;
	}

	public JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane(getStepTable());
			scrollPane.getViewport().setName("ScrollViewport");
			scrollPane.setPreferredSize(new Dimension(200, 100));
		}
		return scrollPane;
	}

	public Vector<Object> getSelected() {
		// Needs a selected row, since an unselected table gives index -1; the delete handler
		// checks for a selection before calling this.
		return getSteps().get(getStepTable().getSelectedRow());
	}

	public void updateSelection() {
		// Acts only when the selection points past the last row, as after deleting the last row:
		// with five rows and row 4 deleted, row 4 is now past the end and row 3 is selected. With
		// no rows left, the selection is cleared.
		int row = getStepTable().getSelectedRow();
		if (row >= getSteps().size()) {
			if (getSteps().size() > 0) {
				getStepTable().changeSelection(getSteps().size() - 1, 0, false, false);
			} else
				getStepTable().clearSelection();
		}
	}

	public JButton getDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new JButton("Delete Step");
			deleteButton.setToolTipText(deleteTip);
			deleteButton.setPreferredSize(new Dimension(deleteButton.getPreferredSize().width, buttonSize.height));
			deleteButton.setName("BlackButton");
			deleteButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each button first commits any open edit, so the typed text is in the data
					// vector before rows shift.
					if (getStepTable().isEditing())
						getStepTable().getCellEditor().stopCellEditing();
					if (getStepTable().getSelectedRow() < 0)
						return;
					// Steps are edited through the model's data vector directly; the update event
					// for the rows that moved up starts the reparse and keeps the selection.
					getSteps().remove(getSelected());
					// Marks the rows from the selected index to the new row count as updated. For
					// example, deleting row 1 of 4 fires rows 1 to 3, which reaches the listener
					// and reparses.
					getModel().fireTableRowsUpdated(getStepTable().getSelectedRow(), getSteps().size());
					getStepTable().updateUI();
					updateSelection();
					if (getSteps().size() < 1)
						getStepTable().clearSelection();
				}
			});
		}
		return deleteButton;
	}

	public JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton("Add Step");
			addButton.setToolTipText(addTip);
			addButton.setPreferredSize(new Dimension(addButton.getPreferredSize().width, buttonSize.height));
			addButton.setName("BlackButton");
			addButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (getStepTable().isEditing())
						getStepTable().getCellEditor().stopCellEditing();
					// A new step has an empty setup and sweep and goes just below the selection,
					// or at the top when nothing is selected (-1 + 1 = 0).
					Vector<Object> ss = new Vector<Object>();
					ss.add("");
					ss.add("");
					// Inserting into the data vector sends no model event, so no reparse runs
					// until another model event arrives, such as editing one of the new cells.
					getSteps().insertElementAt(ss, getStepTable().getSelectedRow() + 1);
					getStepTable().updateUI();
					updateSelection();
				}
			});
		}
		return addButton;
	}

	public JButton getUpButton() {
		if (upButton == null) {
			upButton = new JButton("Move Step Up");
			upButton.setToolTipText(upTip);
			upButton.setPreferredSize(new Dimension(upButton.getPreferredSize().width, buttonSize.height));
			upButton.setName("BlackButton");
			upButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (getStepTable().isEditing())
						getStepTable().getCellEditor().stopCellEditing();
					int selected = getStepTable().getSelectedRow();
					// Row 0 cannot move up. With row 3 selected, the row is removed at 3 and
					// reinserted at 2. Rows 2 to 3 are then fired as updated, which reparses, and
					// the selection follows to row 2.
					if (selected > 0) {
						Vector<Object> ss = getSteps().get(selected);
						getSteps().remove(selected--);
						getSteps().insertElementAt(ss, selected);
						getModel().fireTableRowsUpdated(selected, selected + 1);
						getStepTable().updateUI();
						getStepTable().getSelectionModel().setSelectionInterval(selected, selected);
					}
				}
			});
		}
		return upButton;
	}

	public JButton getDownButton() {
		if (downButton == null) {
			downButton = new JButton("Move Step Down");
			downButton.setToolTipText(downTip);
			downButton.setPreferredSize(new Dimension(downButton.getPreferredSize().width, buttonSize.height));
			downButton.setName("BlackButton");
			downButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (getStepTable().isEditing())
						getStepTable().getCellEditor().stopCellEditing();
					int selected = getStepTable().getSelectedRow();
					// The last row cannot move down. With row 1 of four selected, the row is
					// removed at 1 and reinserted at 2. Rows 1 to 2 are then fired and row 2 is
					// selected.
					if (selected >= 0 && selected < getSteps().size() - 1) {
						Vector<Object> ss = getSteps().get(selected);
						getSteps().remove(selected++);
						getSteps().insertElementAt(ss, selected);
						getModel().fireTableRowsUpdated(selected - 1, selected);
						getStepTable().updateUI();
						getStepTable().getSelectionModel().setSelectionInterval(selected, selected);
					}
				}
			});
		}
		return downButton;
	}

	/**
	 * Callback handed to a wizard; it remembers the cell the wizard opened on and writes results
	 * back to that cell.
	 */
	class CellUpdater implements Scanlist.StringUpdater {

		int row;
		int col;

		public CellUpdater(int row, int col) {
			super();
			this.row = row;
			this.col = col;
		}

		@Override
		public void error(String msg) {
			// Wizard errors go to the status bar as warnings.
			parent.sfpCalls.statusWarning(msg);
		}

		@Override
		public void update(String s) {
			// Null or unchanged results are ignored, so they cause no model event and no reparse.
			if ((s == null) || s.equals(getModel().getValueAt(row, col))) {
				return;
			}
			// setValueAt fires a cell update, which starts a reparse.
			getModel().setValueAt(s, row, col);
			getStepTable().updateUI();
		}
	}

	/**
	 * This wizard can investigate which cell was selected on its own.
	 */
	public JButton getWizardButton() {
		if (wizardButton == null) {
			wizardButton = new JButton("...");
			wizardButton.setToolTipText(wizardTip);
			wizardButton.setName("BlackButton");
			wizardButton.setPreferredSize(buttonSize);
			wizardButton.setBorderPainted(false);
			wizardButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The listener is detached while the pending edit is committed, so that commit
					// does not start a background reparse. It is attached again before the wizard
					// opens, so later updates from CellUpdater do trigger parsing; a committed edit
					// that the wizard leaves unchanged is parsed once the wizard closes.
					model.removeTableModelListener(getTableModelListener());
					boolean edited = getStepTable().isEditing();
					if (edited)
						getStepTable().getCellEditor().stopCellEditing();
					model.addTableModelListener(getTableModelListener());

					// With no selection both indexes are -1 and fall back to row 0, column 0: the
					// setup of the first step.
					int col = Math.max(0, getStepTable().getSelectedColumn());
					int row = Math.max(0, getStepTable().getSelectedRow());

					// The value is cast to String; cells filled by this panel hold strings.
					String initial = (String) getModel().getValueAt(row, col);

					// Column 1 opens the sweep wizard and any other column the setup wizard; both
					// get the starting text and a CellUpdater for the same cell.
					if (col == 1)
						getScanlist().showSweepWizard(parent, initial, new CellUpdater(row, col));
					else
						getScanlist().showSetupWizard(parent, initial, new CellUpdater(row, col));
					if (edited && initial.equals(getModel().getValueAt(row, col)))
						getModel().fireTableCellUpdated(row, col);
				}
			});
		}
		return wizardButton;
	}

	/**
	 * Appends rows parsed from the text after the current rows; null, as a cancelled input dialog
	 * returns, does nothing.
	 */
	public void doImport(String scanlist) {
		if (scanlist != null) {
			// The reparse listener is detached while the rows go in, so one reparse follows the
			// whole import.
			int first = getModel().getRowCount();
			getModel().removeTableModelListener(getTableModelListener());
			// A trailing slash, as doExport writes, adds no empty piece, because split drops
			// trailing empty strings.
			for (String s : scanlist.split(Pattern.quote("/"))) {
				// The limit of 2 keeps any further pipes in the sweep, so 'A|B|C' becomes setup
				// 'A' and sweep 'B|C'. 'A|B/C|D' adds rows [A, B] and [C, D].
				String[] ss = s.split(Pattern.quote("|"), 2);
				// A piece with no pipe stops the import: rows added before it stay, and later
				// pieces are dropped. An empty string gives one empty piece and so only a warning.
				if (ss.length != 2) {
					parent.sfpCalls.statusWarning("Invalid scanlist");
					break;
				}
				getModel().addRow(ss);
				getStepTable().updateUI();
			}
			getModel().addTableModelListener(getTableModelListener());
			// Fires one update over just the new rows; for example, two rows imported after two
			// existing rows fire rows 2 to 3. Nothing fires when no row was added.
			if (getModel().getRowCount() > first)
				getModel().fireTableRowsUpdated(first, getModel().getRowCount() - 1);
		}
	}

	public JButton getImportButton() {
		if (importButton == null) {
			importButton = new JButton("Import Scanlist");
			importButton.setToolTipText(importTip);
			importButton.setPreferredSize(new Dimension(importButton.getPreferredSize().width, buttonSize.height));
			importButton.setName("BlackButton");
			importButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					doImport(JOptionPane.showInputDialog("Input scanlist string"));
				}
			});
		}
		return importButton;
	}

	/**
	 * Writes each row as setup, pipe, sweep, slash, so [A, B] and [C, D] give 'A|B/C|D/' and no
	 * rows give an empty string. A row without exactly two cells stops the build with a warning
	 * and returns null.
	 */
	public String doExport() {
		String scanlist = "";
		for (Vector<Object> step : getSteps()) {
			if (step.size() == 2)
				scanlist += step.get(0) + "|" + step.get(1) + "/";
			else {
				parent.sfpCalls.statusWarning("Invalid steps when building scanlist string");
				return null;
			}
		}
		return scanlist;
	}

	public JButton getExportButton() {
		if (exportButton == null) {
			exportButton = new JButton("Export Scanlist");
			exportButton.setToolTipText(exportTip);
			exportButton.setPreferredSize(new Dimension(exportButton.getPreferredSize().width, buttonSize.height));
			exportButton.setName("BlackButton");
			exportButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					String scanlist = doExport();
					if (scanlist != null)
						JOptionPane.showInputDialog("Full scanlist string:", scanlist.substring(0, Math.max(0, scanlist.lastIndexOf("/"))));
				}
			});
		}
		return exportButton;
	}

	public DmmConfigManager getDmmConfigManager() {
		// Created on first use, and one manager serves this panel from then on.
		if (dmmConfigManager == null)
			dmmConfigManager = new DmmConfigManager(parent);
		return dmmConfigManager;
	}

	public AbstractButton getDmmConfigButton() {
		if (dmmConfigButton == null) {
			dmmConfigButton = new JButton("DMM Configs");
			dmmConfigButton.setToolTipText(dmmConfigTip);
			dmmConfigButton.setPreferredSize(new Dimension(dmmConfigButton.getPreferredSize().width, buttonSize.height));
			dmmConfigButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A negative slot number is taken as no DMM module present.
					if (parent.sfpCalls.getDmmSlot() < 0) {
						JOptionPane.showMessageDialog(parent, "No DMM module found", "DMM Error", JOptionPane.ERROR_MESSAGE);
					} else {
						// After the manager runs, the renamed configurations it reports are handed
						// to the scanlist together with the live steps.
						getDmmConfigManager().start();
						try {
							getScanlist().replaceConfigs(getSteps(), getDmmConfigManager().getRenamed());
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// Fired even when replaceConfigs threw, so the table redraws and a reparse
						// runs either way.
						getModel().fireTableDataChanged();
					}
				}
			});
		}
		return dmmConfigButton;
	}

	/**
	 * 
	 * @throws ConfigurationException
	 * @throws IOException
	 */
	public void initialize() throws ConfigurationException, IOException {
		// Binds the scanlist to the connected client and the slots reported through the parent.
		getScanlist().initialize(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getSlots());
	}

	/**
	 * Enables or disables the following components: <br>
	 * {@link #getStepTable()}<br>
	 * {@link #getScrollPane()}<br>
	 * {@link #getDeleteButton()}<br>
	 * {@link #getAddButton()}<br>
	 * {@link #getUpButton()}<br>
	 * {@link #getDownButton()}<br>
	 * {@link #getImportButton()}<br>
	 * {@link #getExportButton()}<br>
	 * {@link #getDmmConfigButton()}<br>
	 */
	@Override
	public void setEnabled(boolean en) {
		// Called with false by the reparse listener when a parse starts and with true when it
		// ends; the wizard button in the cell editor is not among these components.
		getStepTable().setEnabled(en);
		getScrollPane().setEnabled(en);
		getDeleteButton().setEnabled(en);
		getAddButton().setEnabled(en);
		getUpButton().setEnabled(en);
		getDownButton().setEnabled(en);
		getImportButton().setEnabled(en);
		getExportButton().setEnabled(en);
		getDmmConfigButton().setEnabled(en);
	}

	/**
	 * Calls {@link Scanlist#parseScanlist(Vector)}
	 * 
	 * @throws ConnectionException
	 * @throws IOException
	 * @throws JSONException
	 */
	public void parseScanlist() throws ConnectionException, IOException, JSONException {
		// When reached from the model listener, this runs off the event thread and reads the live
		// data vector.
		getScanlist().parseScanlist(getSteps());
	}

	/**
	 * Calls {@link Scanlist#applyScanlist()}
	 * 
	 * @throws IOException
	 */
	public void applyScanlist() throws IOException {
		getScanlist().applyScanlist();
	}

	/**
	 * 
	 * @throws ConfigurationException
	 * @throws IOException
	 */
	public void reset() throws ConfigurationException, IOException {
		// Reinitialises the scanlist first and then empties the rows; the data-changed event
		// starts a reparse of the now empty list.
		initialize();
		getSteps().clear();
		getModel().fireTableDataChanged();
	}
}
