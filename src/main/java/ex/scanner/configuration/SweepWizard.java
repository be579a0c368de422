/*
 * Shows a modal dialog in which the user picks which scanner channels take part in a sweep, which
 * DMM config each one uses, and whether each breaks before make, then encodes those choices as a
 * string. showWizard builds the dialog, loads an existing string through setState, blocks until
 * the dialog is hidden, and returns getSweepString only after OK. Every channel row lives in
 * allRows, and updateTable copies the rows that pass the function filter into the table model's
 * data vector. Because the table and allRows share the same row vectors, edits made in the table
 * change allRows and survive refiltering. Configs are grouped by function or transducer key, and
 * both the per-row combo editors and the popup menu draw on that grouping.
 */
package ex.scanner.configuration;

import ex.scanner.configuration.Scanlist.DmmConfig;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.swing.CellEditTable;
import ex.swing.CellEditTable.CellEditorModel;
import ex.switchx.configuration.Multiwire;
import ex.util.Arrays;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Framework for assigning of I/O channels to sweeps.
 */
public class SweepWizard extends JDialog {
	private static final long serialVersionUID = -1;
	
	// string representations of table column names
	private static final String[] columnNames = { "Enabled", "Channel", "DMM Config", "Break Before Make" };
	
	// string that indicates all channels should be shown
	private static final String allChannels = "All Channels";
	
	// tooltips for table column headers
	private static final String[] columnTips = {
			"Enable this channel in the scanlist",
			"The channel name",
			"The DMM Configration to use when measuring the channel",
			"When checked, this channel will always be fully disconnected before connecting the next channel. Unchecking increases speed but risks momentarily connecting two channels to each other."
		};
	
	// functions left out of the filter and config map
	static final Object[] exclude = {
			VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCCurrent,
			VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCVolts,
			VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature
	};
	
	/* Interface widgets */
	private JScrollPane scrollPane = null;
	/**
	 * Built by getTable, which also runs the first updateTable; its per-row config editors are
	 * replaced on every refilter.
	 */
	private CellEditTable table = null;
	/**
	 * Its data vector is the list of shown rows that getRows returns; getValueAt is overridden to
	 * show names in place of the stored objects.
	 */
	private DefaultTableModel model = null;
	
	
	/**
	 * Holds only the channels whose functions array is non-empty, as filtered in the constructor;
	 * channelByName searches this collection.
	 */
	private Collection<Multiwire> channels = null;
	/**
	 * Keys are the non-excluded function and transducer enum constants, each mapped to the configs
	 * whose key() equals it; a key may map to an empty list.
	 */
	private Map<Object, List<DmmConfig>> configs = null;
	/**
	 * Stays null until the OK or Cancel button is pressed, so closing the window any other way
	 * leaves it null.
	 */
	private InputMode inputMode = null;
	
	private JPopupMenu menu = null;
	private JMenu configMenu = null;
	private JMenuItem enableItem = null;
	private JMenuItem disableItem = null;
	private JMenuItem enableBbmItem = null;
	private JMenuItem disableBbmItem = null;
	/**
	 * One listener is shared by all menu items, which it tells apart by action command.
	 */
	private ActionListener menuListener = null;
	
	private Container backPane = null;
	private JPanel filterPanel = null;
	private JPanel channelsPanel = null;
	private JPanel buttonPanel = null;
	private AbstractButton okButton = null;
	private AbstractButton cancelButton = null;
	
	/**
	 * Holds the allChannels string first and then enum constants, so a selected item other than
	 * allChannels is the same object as a key of configs.
	 */
	private JComboBox filterBox = null;
	/**
	 * When checked, configsForChannel offers only the configs under the selected filter key.
	 */
	private JCheckBox matchingOnlyCheck = null;
	
	// Stores every channel row; the rows shown in the table are a filtered subset of these
	private Vector<Vector<Object>> allRows = null;
	
	/**
	 * Button on dialog box toggled when user saves changes
	 * (different than simply closing the window in the 'X' box)
	 */
    public enum InputMode {
    	/**
    	 * Set only by the OK button; CANCEL is set only by the Cancel button.
    	 */
    	OK("OK"),
    	
    	CANCEL("Cancel");
    	
    	private InputMode(String string) {
    		this.string = string;
    	}
    	
    	@Override
	public String toString() {
    		return string;
    	}
    	
    	private String string;
    }
    
	/**
	 * Itemizes the channels that are associated with a scan. 
	 */
	public SweepWizard(Frame frame, Collection<Multiwire> channels, Scanlist.DmmConfig[] configs) {
		// The dialog is modal, so setVisible(true) in showWizard blocks until the dialog is
		// hidden.
		super(frame, "Sweep Wizard", true); 
		
		// retain only the channels that actually have functions defined
		this.channels = new ArrayList<Multiwire>();
		// The caller's collection is copied into a new list rather than kept, so later changes to
		// it do not reach the dialog.
		for (Multiwire channel: channels)
			if (channel.functions.length > 0)
				this.channels.add(channel);
		
		// build the map of function/transducer to config list
		this.configs = new HashMap<Object, List<DmmConfig>>();
		// Every non-excluded constant gets a list even if no config lands in it, so configs.get on
		// any key returns a list.
		for (VTEXDmmFunctionEnum f: VTEXDmmFunctionEnum.values())
			if (!Arrays.contains(exclude, f))
				this.configs.put(f, new ArrayList<DmmConfig>());
		for (VTEXDmmTransducerTypeEnum t: VTEXDmmTransducerTypeEnum.values())
			if (!Arrays.contains(exclude, t))
				this.configs.put(t, new ArrayList<DmmConfig>());
		
		// associate each config with the correct map list; configs of an excluded function have none
		for (DmmConfig c: configs)
			if (this.configs.containsKey(c.key()))
				this.configs.get(c.key()).add(c);
		
		// The content pane must be built after channels and configs are set, because it creates
		// the table, whose first updateTable reads both through getAllRows and configsForChannel.
		this.setContentPane(getBackPane());
		setResizable(true);
		pack();
		setLocationRelativeTo(frame);
	}
	
	/**
	 * Returns OK, CANCEL, or null if the dialog was closed without either button.
	 */
	public InputMode getInputMode() {
		return inputMode;
	}
	
	/**
	 * Resets the result so that a reused dialog again reports null unless a button is pressed.
	 */
	public void clearInputMode() {
		inputMode = null;
	}

	private Container getBackPane() {
    	if (backPane == null) {
    		backPane = Box.createVerticalBox();
    		backPane.add(getFilterPanel());
    		backPane.add(new JSeparator());
    		backPane.add(getChannelsPanel());
    		backPane.add(new JSeparator());
    		backPane.add(getButtonPanel());
    	}
    	return backPane;
	}

    private JPanel getFilterPanel() {
    	if (filterPanel == null) {
    		filterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    		filterPanel.setName("GradientOnlyPanel");
    		filterPanel.add(new JLabel("Filter channels by available function: "));
    		filterPanel.add(getFilterBox());
    		filterPanel.add(getMatchingOnlyCheck());
    	}
    	return filterPanel;
    }
    
    private JComboBox getFilterBox() {
    	if (filterBox == null) {
    		filterBox = new JComboBox();
    		filterBox.addItem(allChannels);
    		for (VTEXDmmFunctionEnum f: VTEXDmmFunctionEnum.values())
				if (!Arrays.contains(exclude, f))
					filterBox.addItem(f);
    		for (VTEXDmmTransducerTypeEnum t: VTEXDmmTransducerTypeEnum.values())
    			if (!Arrays.contains(exclude, t))
    				filterBox.addItem(t);
    		// The listener is attached after the items are added, so filling the box does not
    		// trigger updateTable; afterwards each selection rebuilds the shown rows.
    		filterBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					updateTable();
				}
    		});
    	}
    	return filterBox;
    }
    
    private JCheckBox getMatchingOnlyCheck() {
    	if (matchingOnlyCheck == null) {
    		matchingOnlyCheck = new JCheckBox("Only show configs using this function");
    		// Toggling the check changes which configs configsForChannel returns, so the rows and
    		// their combo editors must be rebuilt.
    		matchingOnlyCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					updateTable();
				}
    		});
    	}
    	return matchingOnlyCheck;
    }
    
    private JPanel getChannelsPanel() {
    	if (channelsPanel == null) {
    		channelsPanel = new JPanel();
    		channelsPanel.setLayout(new GridBagLayout());
    		GridBagConstraints c = new GridBagConstraints();
    		c.fill = GridBagConstraints.BOTH;
    		c.weightx = 1.0;
    		c.weighty = 1.0;
    		channelsPanel.add(getScrollPane(), c);
    	}
    	return channelsPanel;
    }
    
    private JPanel getButtonPanel() {
    	if (buttonPanel == null) {
    		buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    		buttonPanel.setName("GradientOnlyPanel");
    		buttonPanel.add(getOkButton());
    		buttonPanel.add(getCancelButton());
    	}
    	return buttonPanel;
    }
    
    private AbstractButton getOkButton() {
    	if (okButton == null) {
    		okButton = new JButton(InputMode.OK.toString());
    		okButton.setName("GreenButton");
    		okButton.setPreferredSize(new Dimension(100, 20));
    		okButton.addActionListener(new ActionListener() {
    			
    			@Override
				public void actionPerformed(ActionEvent event) {
					// The result is recorded before hiding, because hiding the modal dialog
					// returns control to showWizard, which then reads inputMode.
					inputMode = InputMode.OK;
					setVisible(false);
    			}
    		});
    	}
    	return okButton;
    }
    private AbstractButton getCancelButton() {
    	if (cancelButton == null) {
    		cancelButton = new JButton(InputMode.CANCEL.toString());
    		cancelButton.setName("RedButton");
    		cancelButton.setPreferredSize(new Dimension(100, 20));
    		cancelButton.addActionListener(new ActionListener() {
    			
    			@Override
				public void actionPerformed(ActionEvent event) {
					// Hiding without OK makes showWizard return null.
					inputMode = InputMode.CANCEL;
					setVisible(false);
    			}
    		});
    	}
    	return cancelButton;
    }
    
    public JScrollPane getScrollPane() {
    	if (scrollPane == null) {
    		scrollPane = new JScrollPane(getTable());
    		scrollPane.setMinimumSize(new Dimension(500, 300));
    		scrollPane.setPreferredSize(new Dimension(500, 300));
    	}
    	return scrollPane;
    }
    
    // represents a TableCellEditor that never allows editing
    private class ReadOnlyEditor implements TableCellEditor {

		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			return null;
		}

		@Override
		public void addCellEditorListener(CellEditorListener l) {}
		@Override
		public void cancelCellEditing() {}
		@Override
		public Object getCellEditorValue() { return null; }
		@Override
		public boolean isCellEditable(EventObject anEvent) { return false; }
		@Override
		public void removeCellEditorListener(CellEditorListener l) {}
		@Override
		public boolean shouldSelectCell(EventObject anEvent) { return false; }
		@Override
		public boolean stopCellEditing() { return false; }
    }
    
    public CellEditTable getTable() {
    	if (table == null) {
    		table = new CellEditTable(getModel());
    		table.setToolTips(columnTips);
    		// Column 1 gets an editor that refuses every edit, matching the model, which also
    		// reports column 1 as not editable.
    		table.getColumnModel().getColumn(1).setCellEditor(new ReadOnlyEditor());
    		table.addMouseListener(new MouseAdapter() {
    			// The popup trigger is checked on both press and release because platforms differ
    			// in which event carries it.
    			public void mousePressed(MouseEvent e) { maybeShow(e); }
    			public void mouseReleased(MouseEvent e) { maybeShow(e); }
    			private void maybeShow(MouseEvent e) { 
    			  if (e.isPopupTrigger()) {
    			    // The config submenu depends on the current selection, so it is rebuilt just
    			    // before the menu is shown.
    			    populateConfigMenu();
    			    getMenu().show(e.getComponent(), e.getX(), e.getY());
    			  }
    			}
    		});
    		// table is already assigned above, so the getTable calls inside updateTable return it
    		// instead of recursing.
    		updateTable();
    	}
		return table;
    }
    
    // Helper function to create a channel vector for table
    private Vector<Object> buildChannel(Multiwire ch) {
    	// The row layout matches columnNames: the enabled flag (off), the Multiwire itself, a
    	// default config, and break-before-make (on).
    	Vector<Object> v = new Vector<Object>();
		v.add(new Boolean(false));
		v.add(ch);
		Collection<DmmConfig> configs = configsForChannel(ch);
		// The default is the first element the HashSet iterates, which insertion order does not
		// decide; it is null when the channel has no matching config, and that makes the whole row
		// read-only.
		v.add(configs.size() > 0 ? configs.toArray()[0] : null);
		v.add(new Boolean(true));
		return v;
    }
    
    public DefaultTableModel getModel() {
    	if (model == null) {
    		model = new DefaultTableModel(columnNames, 0) {
    			private static final long serialVersionUID = -1;
				// These column classes let JTable render the two Boolean columns as check boxes.
				private final Class<?>[] classes = {
					Boolean.class,
					Multiwire.class,
					DmmConfig.class,
					Boolean.class
				};
				@SuppressWarnings("rawtypes") // Implements AbstractTableModel.getColumnClass.  Return type changes depending on column
				public Class<?> getColumnClass(int c) {
					return classes[c];
				}
				// A row with no config cannot be edited at all, so such a channel cannot be
				// enabled from the table.
				public boolean isCellEditable(int row, int col) {
					// no channels available for the selected function
					if (getValueAt(row, 2) == null)
						return false;
					// channel name column
					return !(col == 1);
				}
				public Object getValueAt(int row, int col) {
					// Stored objects are mapped to names for display only, so the row vectors keep
					// the Multiwire and DmmConfig objects that getSweepString and the popup
					// listener rely on.
					Object val = getRows().get(row).get(col);
					if (val == null)
						return val;
					switch (col) {
					case 1: // should always be a Multiwire
						return ((Multiwire)val).name;
					case 2: // should always be a DmmConfig
						// If the value is not a DmmConfig, the stack trace is printed and control
						// falls through to default, which returns the raw value.
						try {
							return ((DmmConfig)val).name;
						} catch (ClassCastException e) {
							e.printStackTrace();
						}
					default:
						return val;
					}
				}
			};
    	}
		return model;
    }
    
    private void updateTable() {
    	// Only the shown rows are cleared; the row vectors themselves stay in allRows.
    	getRows().clear();
    	// Between here and setRowEditorModel below, the table has neither rows nor per-row
    	// editors.
    	getTable().setRowEditorModel(null);
    	getModel().fireTableDataChanged();
    	Object filter = getFilterBox().getSelectedItem();
    	CellEditorModel rm = new CellEditorModel();
    	for (Vector<Object> row: getAllRows()) {
    		Multiwire ch = (Multiwire)row.get(1);
    		if (filter.equals(allChannels) ||
    			Arrays.contains(ch.functions, DmmConfig.bplChanForFunc(filter))) { // show this channel
    			DmmConfig[] confs = configsForChannel(ch).toArray(new DmmConfig[0]);
    			// The editor is registered at getRows().size() before the add, which is the index
    			// the row is about to take; for example, the third shown row gets editor index 2.
    			rm.addEditor(getRows().size(), 2, new DefaultCellEditor(new JComboBox(confs)));
    			getRows().add(row);
	    		// A config is filled in only for rows built without one, so an earlier choice is
	    		// kept even if the current filter would not offer it.
	    		if (row.get(2) == null && confs.length > 0)
	    			row.set(2,  confs[0]);
    		}
    	}
    	getTable().setRowEditorModel(rm);
    	getModel().fireTableDataChanged();
    }
    
    private Collection<DmmConfig> configsForChannel(Multiwire ch) {
    	Set<DmmConfig> confs = new HashSet<DmmConfig>();
    	boolean matchOnly = getMatchingOnlyCheck().isSelected();
    	Object filter = getFilterBox().getSelectedItem();
    	// Collects the configs of every key whose bplChanForFunc result is among the channel's
    	// functions. With matchOnly set, only the selected filter key counts, or every key when
    	// the filter is allChannels; the test filter == key works because filter items and keys
    	// are the same enum constants.
    	for (Object key: configs.keySet())
    		if (Arrays.contains(ch.functions, DmmConfig.bplChanForFunc(key)) &&
    				((matchOnly && (filter == key || filter.equals(allChannels))) || !matchOnly))
    			confs.addAll(configs.get(key));
		return confs;
    }
    
    private Vector<Vector<Object>> getAllRows() {
    	if (allRows == null) {
    		allRows = new Vector<Vector<Object>>();
    		for (Multiwire ch: channels)
    			getAllRows().add(buildChannel(ch));
    	}
    	return allRows;
    }
    
    private Vector<Vector<Object>> getRows() {
    	// This is the model's own data vector, so adding to or clearing it changes the table
    	// directly; the table learns of the change only through fireTableDataChanged.
    	return getModel().getDataVector();
    }
    
    private JPopupMenu getMenu() {
    	if (menu == null) {
    		menu = new JPopupMenu();
    		menu.add(getEnableItem());
    		menu.add(getDisableItem());
    		menu.add(getConfigMenu());
    		menu.add(getEnableBbmItem());
    		menu.add(getDisableBbmItem());
    	}
    	return menu;
    }
    
    private JMenuItem getEnableItem() {
    	if (enableItem == null) {
    		enableItem = new JMenuItem("Enable selected");
    		enableItem.addActionListener(getMenuListener());
    		enableItem.setMnemonic('e');
    	}
    	return enableItem;
    }
    
    private JMenuItem getDisableItem() {
    	if (disableItem == null) {
    		disableItem = new JMenuItem("Disable selected");
    		disableItem.addActionListener(getMenuListener());
    		disableItem.setMnemonic('d');
    	}
    	return disableItem;
    }
    
    private JMenuItem getEnableBbmItem() {
    	if (enableBbmItem == null){
    		enableBbmItem = new JMenuItem("Enable BBM");
    		enableBbmItem.addActionListener(getMenuListener());
    		enableBbmItem.setMnemonic('b');
    	}
    	return enableBbmItem;
    }
    
    private JMenuItem getDisableBbmItem() {
    	if (disableBbmItem == null){
    		disableBbmItem = new JMenuItem("Disable BBM");
    		disableBbmItem.addActionListener(getMenuListener());
    		disableBbmItem.setMnemonic('m');
    	}
    	return disableBbmItem;
    }
    
    private ActionListener getMenuListener() {
    	if (menuListener == null) {
    		menuListener = new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				// Items are told apart by comparing action-command references with ==; a
    				// config item's command matches none of the four and falls through to the last
    				// branch.
    				if (e.getActionCommand() == getEnableItem().getActionCommand()) {
    					for (int r: getTable().getSelectedRows())
    						if (getTable().isCellEditable(r, 0)) // a row with no config stays disabled
    							getTable().setValueAt(true, r, 0);
    				} else if (e.getActionCommand() == getDisableItem().getActionCommand()) {
    					for (int r: getTable().getSelectedRows())
    						getTable().setValueAt(false, r, 0);
    				} else if (e.getActionCommand() == getEnableBbmItem().getActionCommand()) {
    					for (int r: getTable().getSelectedRows())
    						getTable().setValueAt(true, r, 3);
    				} else if (e.getActionCommand() == getDisableBbmItem().getActionCommand()) {
    					for (int r: getTable().getSelectedRows())
    						getTable().setValueAt(false, r, 3);
    				} else { // config selected
    					// Every config whose name equals the command is written in turn, so with
    					// duplicate names the last one visited wins; the stored value is the
    					// DmmConfig object, not its name.
    					for (int r: getTable().getSelectedRows())
    						for (List<DmmConfig> l: configs.values())
    							for (DmmConfig c: l)
    								if (c.name.equals(e.getActionCommand()))
    									getTable().setValueAt(c, r, 2);
    				}
				}
    		};
    	}
    	return menuListener;
    }
    
    private JMenu getConfigMenu() {
    	if (configMenu == null) {
    		configMenu = new JMenu("Configure selected...");
    		configMenu.setMnemonic('c');
    	}
    	return configMenu;
    }
    
    private void populateConfigMenu() {
    	// The submenu is emptied first so that items from an earlier selection do not pile up.
    	getConfigMenu().removeAll();
    	Collection<DmmConfig> configs = new ArrayList<DmmConfig>();
    	boolean first = true;
    	// The offered configs are the intersection over all selected rows: the first row's set
    	// seeds the list and each later row trims it with retainAll. For example, channels
    	// offering {a,b} and {b,c} leave only b.
    	for (int r: getTable().getSelectedRows()) {
    		Collection<DmmConfig> c = configsForChannel((Multiwire)getRows().get(r).get(1));
    		if (c != null) {
    			if (first) {
    				configs.addAll(c);
    				first = false;
    			} else {
    				configs.retainAll(c);
    			}
    		}
    	}
    	// This branch is also reached when nothing is selected; the item is disabled, so it cannot
    	// be chosen.
    	if (configs.size() == 0) {
    		JMenuItem i = new JMenuItem("No configs are available all selected channels");
    		i.setEnabled(false);
    		i.addActionListener(getMenuListener());
    		getConfigMenu().add(i);
    	} else {
    		for (DmmConfig dc: configs) {
    			JMenuItem i = new JMenuItem(dc.name);
    			i.addActionListener(getMenuListener());
    			getConfigMenu().add(i);
    		}
    	}
    }
    
    /**
     * Returns the first config with this name across all keys, or null; when names repeat, HashMap
     * order decides which one is found.
     */
    private DmmConfig configByName(String c) {
    	for (List<DmmConfig> l: configs.values())
    		for (DmmConfig conf: l)
    			if (conf.name.equals(c))
    				return conf;
		return null;
    }
    
    /**
     * A channel dropped in the constructor for having no functions is not found here, so it makes
     * setState fail.
     */
    private Multiwire channelByName(String c) {
    	for (Multiwire ch: channels)
    		if (ch.name.equals(c))
    			return ch;
		return null;
    }
    
    // sets the state of this sweep dialog to the values described by 'sweep' (in <ch>=<conf>[,;] format)
    public void setState(String sweep) throws Exception {
    	// Only the enabled flags are reset; configs and BBM flags from earlier choices remain in
    	// the rows.
    	for (Vector<Object> row: getAllRows())
    		row.set(0, new Boolean(false));
		// An empty string leaves every channel disabled.
		if (sweep.length() < 1) 
			return;
    	// ';' ends a group, ',' separates substeps within a group, and each substep has the form
    	// channel=config.
    	for (String sub: sweep.split(";")) {
    		String[] subsubs = sub.split(",");
    		for (int i = 0; i < subsubs.length; ++i) {
    			// A doubled separator gives an empty substep, as in 'A=x;;B=y', but a trailing one
    			// does not, because String.split drops trailing empty strings.
    			if (subsubs[i].length() < 1)
    				throw new Exception("Empty sweep substep");
    			String[] chans = subsubs[i].split("=");
    			// Rejects a missing or extra '=', as in 'A' or 'A=x=y'; 'A=' also fails, because
    			// split drops the empty config part.
    			if (chans.length != 2)
    				throw new Exception("Invalid sweep substep");
    			Multiwire ch = channelByName(chans[0]);
    			DmmConfig config = configByName(chans[1]);
    			// Only the last substep of each group gets BBM on; for example, 'A=x,B=y;C=z' sets
    			// A off, B on and C on.
    			Boolean bbm = i == subsubs.length - 1; 
    			if (ch == null)
    				throw new Exception("Channel " + chans[0] +" is invalid");
    			if (config == null)
    				throw new Exception("Config " + chans[1] + " is invalid");
    			// A row enabled earlier in this same string makes a repeat an error, while the
    			// reset above keeps earlier calls from counting; an exception leaves the rows
    			// already applied in place.
    			for (Vector<Object> row: getAllRows()) {
    		    	if (row.size() != 4)
    		    		throw new Exception("Invalid row size");
    				if (row.get(1).equals(ch)) {
    					if ((Boolean)row.get(0)) 
    						throw new Exception("Channel " + chans[0] + " is listed twice");
    					row.set(0, new Boolean(true));
    					row.set(2, config);
    					row.set(3, bbm);
    				}
    			}
    		}
    	}
    }
    
    // converts settings in the wizard into a <ch>=<conf>[,;] formated string
    public String getSweepString() {
    	String sweep = ""; 
    	// Walks allRows rather than the shown rows, so channels hidden by the current filter are
    	// still written.
    	for (Vector<Object> row: getAllRows())
    		if (!row.equals(allChannels) && (Boolean)row.get(0)) 
    			sweep += ((Multiwire)row.get(1)).name + "=" + 
    					((DmmConfig)row.get(2)).name + 
    					(((Boolean)row.get(3)).booleanValue() ? ";" : ",");
    	// The trailing separator is cut off, so 'A=x,B=y;' becomes 'A=x,B=y', and no enabled rows
    	// give ''. The cut separator carried the last row's BBM flag, and setState rebuilds that
    	// flag as on because the row ends its group.
    	int last = Math.max(sweep.lastIndexOf(";"), 
    			sweep.lastIndexOf(","));
    	if (last >= 0)
    		return (sweep.substring(0, last));
    	else 
    		return sweep;
    }
    
    /**
     * Spawns a new sweep wizard and returns the value of its serialized output.
     * @param parent Parent window of the wizard
     * @param channels List of scanner channels that will be available in the wizard
     * @param configs List of DMM configs that will be available in the wizard
     * @return The serialized string as described by getSweepString, OR
     * null if the user quit out of the wizard without accepting the changes
     */
    public static String showWizard(Component parent, Collection<Multiwire> channels, DmmConfig[] configs) {
    	// Starts from the empty state, so every channel begins disabled.
    	return showWizard(parent, channels, configs, "");
    }
    
    /**
     * Spawns a new sweep wizard and returns the value of its serialized output.
     * @param parent Parent window of the wizard
     * @param channels List of scanner channels that will be available in the wizard
     * @param configs List of DMM configs that will be available in the wizard
     * @param current String that describes the current state of the wizard using <ch>=<conf>[,;] format
     * @return The serialized string as described by getSweepString, OR
     * null if the user quit out of the wizard without accepting the changes
     */
    public static String showWizard(Component parent, Collection<Multiwire> channels, DmmConfig[] configs, String current) {
    	// Without channels or configs no dialog is shown, and the result is the same as a cancel.
    	if (channels == null || configs == null)
    		return null;
    	Frame f = null;
    	// JDialog needs a Frame owner; for any other component, getFrameForComponent walks up the
    	// parent chain to find one.
    	if (parent instanceof Frame)
    		f = (Frame)parent;
    	else
    		f = JOptionPane.getFrameForComponent(parent);
    	SweepWizard wiz = new SweepWizard(f, channels, configs);
    	try {
    		// A parse failure may leave some rows applied, and setState("") below clears only
    		// their enabled flags.
    		wiz.setState(current);
    	} catch (Exception e) {
    		e.printStackTrace();
			if (JOptionPane.showConfirmDialog(parent, 
				"The selected sweep step cannot be parsed: " + e.getMessage() + "\nContinue anyway?", 
				"Invalid Sweep Step", 
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				try {
					// An empty string returns right after the reset, so this call raises nothing.
					wiz.setState("");
				}
				catch (Exception e1) {}
			} else
				return null;
    	}
    	// The call blocks here because the dialog is modal; closing it with the window's own
    	// button hides it and leaves inputMode null.
    	wiz.setVisible(true);
    	InputMode im = wiz.getInputMode();
    	// Only an explicit OK yields a string; Cancel and window close both give null.
    	if (im == null || im != InputMode.OK)
    		return null;
   	 	return wiz.getSweepString();
    }
}
