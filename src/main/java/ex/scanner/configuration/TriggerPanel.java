/*
 * Builds a Swing panel that sets how the scanner slots are triggered and routed through an LXI
 * sync module, and starts or aborts scans. Four TriggerSelect rows pass the chosen item to a
 * TriggerSetter. The setter writes a trigger line to every slot with ScanCore.scanSetTrigger and
 * rewires the matching LXI destination through routeToBpl or routeToExt. initialize() must run
 * first, since it fills the destination arrays those two methods use. While the panel is enabled,
 * a MonitorThread polls slots and destinations every few seconds, and update() turns that state
 * back into selections; TriggerState saves and restores the selections, scan count and delay as
 * JSON.
 */
package ex.scanner.configuration;

import static ex.spec.CommonConstants.ScanWhichEnum.ScanWhichCompleteOut;
import static ex.spec.CommonConstants.ScanWhichEnum.ScanWhichInitIn;
import static ex.spec.CommonConstants.ScanWhichEnum.ScanWhichPrimaryIn;
import static ex.spec.CommonConstants.ScanWhichEnum.ScanWhichPrimaryOut;
import static ex.spec.CommonConstants.ScanWhichEnum.ScanWhichSecondaryIn;
import static ex.spec.CommonConstants.ScanWhichEnum.ScanWhichSecondaryOut;

import ex.Client;
import ex.Client.RetvalException;
import ex.Slot;
import ex.dmm.DmmCore;
import ex.lxisync.LxiSyncCore;
import ex.lxisync.LxiSyncCore.Destinations.Destination;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.scanner.ScanCore;
import ex.scanner.ScanCore.InconsistentStateException;
import ex.scanner.ScanCore.Triggers;
import ex.spec.CommonConstants.ScanTriggerEnum;
import ex.spec.CommonErrors;
import ex.spec.DmmConstants;
import ex.spec.DmmConstants.VTEXDmmDataTypeEnum;
import ex.spec.LxisyncConstants;
import ex.swing.TitledBorder;
import ex.util.MonitorThread;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerPanel extends JPanel {
	
	private static final long serialVersionUID = -1L;
	
	/**
	 * Width 0 and height 20: the alarm button uses it as it is, while the other buttons take only
	 * its height and keep their own preferred width.
	 */
	private static final Dimension buttonSize = new Dimension(0,20);
	private static final String DISPLAY_GROUP_NAME = "Trigger Properties";
	
	/**
	 * These three are pseudo-choices put ahead of the route lists. Immediate and Software are
	 * offered only on input rows and None only on output rows; none of them shows a slope or alarm
	 * control.
	 */
	private static final String TRIGGER_IMMEDIATE = "Immediate"; // Trigger input is not routed from a source.
	private static final String TRIGGER_SOFTWARE  = "Software";  // Trigger input is a software trigger.
	private static final String TRIGGER_NONE      = "None";      // No trigger output.
	
	private static final String ARM_TIP           = "The Scan Trigger input initiates a scan.";
	private static final String TRIGGER_TIP       = "The Step Trigger input initiates the next scan step.";
	private static final String STEP_COMPLETE_TIP = "The Step Complete output is generated when a scan step completes.";
	private static final String SCAN_COMPLETE_TIP = "The Scan Complete output is generated when a scan completes.";
	private static final String SCAN_DELAY_TIP    = "The minimum amount of time before any scan step is allowed to complete.";
	private static final String ARM_COUNT_TIP     = "The number of times to run the scanlist. One Scan Trigger input event must occur before each iteration begins.";
	private static final String INITIATE_TIP      = "Initiate a new scan.";
	private static final String ABORT_TIP         = "Abort the currently running scan.";
	private static final String INITIATING_TIP    = "The scan is being initiated.";
	private static final String SOFTWARE_TRIGGER_TIP = "Send a software trigger signal.";
	
	/**
	 * Pause in milliseconds between monitor polls, applied in finishWait.
	 */
	private static int MONITOR_REFRESH_MSEC = 5000;

	/**
	 * Created by startMonitor when the panel is enabled and cleared by stopMonitor when it is
	 * disabled; startMonitor checks for null, so at most one poller exists per panel.
	 */
	private MonitorThread monitorThread = null;
	private TriggerState state = null;
	ConfigPanel parent;

	/**
	 * JSON chunk of the saved scanner state under the ID "Trigger". It delegates each row to
	 * TriggerSelect.encode and decode and adds the scan count and delay fields.
	 */
	public class TriggerState implements ScannerState.StateChunk {

		@Override
		public String getID() {
			return "Trigger";
		}

		@Override
		public void decode(Object o) throws IOException, JSONException {
			if (!(o instanceof JSONObject))
				throw new ScannerState.StateDecodeException("Expected a Object for Trigger value");
			
			JSONObject j = (JSONObject)o;
			getArm().decode(j.getJSONObject("Scan Trigger"));
			getTrigger().decode(j.getJSONObject("Step Trigger"));
			getScanStepComplete().decode(j.getJSONObject("Step Complete"));
			getScanComplete().decode(j.getJSONObject("Scan Complete"));
			getArmCountField().setValue(j.getInt("Scan Count"));
			getScanDelayField().setValue(j.getDouble("Scan Delay"));
		}

		@Override
		public JSONObject encode() throws JSONException, IOException {
			JSONObject j = new JSONObject();
			j.put("Scan Trigger", getArm().encode());
			j.put("Step Trigger", getTrigger().encode());
			j.put("Step Complete", getScanStepComplete().encode());
			j.put("Scan Complete", getScanComplete().encode());
			j.put("Scan Count", getArmCountField().getValue());
			j.put("Scan Delay", getScanDelayField().getValue());
			return j;
		}
		
	}
	
	/**
	 * Lazily creates one TriggerState and returns that same instance on every later call.
	 */
	public TriggerState getState() {
		if (state == null)
			state = new TriggerState();
		return state;
	}
	
	/**
	 * This class provides a consistent display for sources or destinations of an LXI sync signal.
	 */
	class TriggerSelect extends JPanel {
		
		private static final long serialVersionUID = -1L;
		

		/**
		 * Writes the selected item under "Source" for input rows or "Destination" for output rows,
		 * plus an extra part that depends on the kind of item. For an ALARM item the alarm
		 * settings are fetched through the LXI sync slot and stored under "Configuration". The
		 * built-in choices add nothing, and any other route adds "Slope", which is "Rise" when the
		 * check box is checked.
		 */
		public JSONObject encode() throws JSONException, IOException {
			String selected = getSelect().getSelectedItem().toString();
			
			JSONObject j = new JSONObject();
			j.put(in ? "Source" : "Destination", selected);
			if (selected.startsWith("ALARM")) {
				LxiSyncCore.AlarmSettings set = getAlarmDialog().getSettings();
				set.setName(selected);
				// The alarm name is set first because get is given only the client and the LXI
				// sync slot.
				set.get(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());
				
				JSONObject a = new JSONObject();
				a.put("Seconds", (int)set.seconds);
				// For example a fraction of 0.25 gives 250000000; the int cast drops any part
				// below a nanosecond, and decode divides by 1e9 to get the fraction back.
				a.put("Nanoseconds", (int)(set.fraction*1e9)); // fraction of a second stored as nanoseconds
				a.put("Period", set.period);
				a.put("Repeat Count", set.count);
				
				j.put("Configuration", a);
				
			} else if (selected.equals(TRIGGER_IMMEDIATE) || selected.equals(TRIGGER_NONE)) {
				// Do nothing
			} else {
				j.put("Slope", getSlopePanel().getSlope().isSelected()? "Rise" : "Fall");
			}
			return j;
		}

		/**
		 * The item must already be in the combo box, so initialize() must have filled it;
		 * otherwise a StateDecodeException is thrown. ALARM items are pushed to the alarm dialog
		 * with doSet, and other routes must carry "Rise" or "Fall". Setting the check box from
		 * code does not fire its ActionListener, so a restored slope is not by itself written to
		 * the hardware.
		 */
		public void decode(JSONObject o) throws IOException,JSONException {
			String select = o.getString(in? "Source" : "Destination");
			if (!contains(select))
				throw new ScannerState.StateDecodeException("TriggerState: Unknown trigger " + select);
			
			getSelect().setSelectedItem(select);
			if (select.startsWith("ALARM")) {
				JSONObject a = o.getJSONObject("Configuration");
				getAlarmDialog().doSet(select, a.getDouble("Period"), a.getInt("Seconds"), a.getInt("Nanoseconds")/1e9, a.getInt("Repeat Count"));
			} else if (select.equals(TRIGGER_IMMEDIATE) || select.equals(TRIGGER_NONE)) {
				// Do nothing
			} else {
				String s = o.getString("Slope");
				if (s.equals("Rise"))
					getSlopePanel().getSlope().setSelected(true);
				else if (s.equals("Fall"))
					getSlopePanel().getSlope().setSelected(false);
				else
					throw new ScannerState.StateDecodeException("Unexpected slope: " + s);
			}
		}
		
		/**
		 * Holds the single check box whose checked state is handed to the TriggerSetter as the
		 * invert flag and is saved as "Rise".
		 */
		class SlopePanel extends JPanel {

			private static final long serialVersionUID = -1L;
			private JCheckBox slope = null;
			
			public SlopePanel() {
				setLayout(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0; c.gridy = 0;
				add(getSlope(), c);
			}
			
			/**
			 * Created checked. Only user clicks, which produce ActionEvents, re-apply the trigger;
			 * setSelected calls from update or decode do not.
			 */
			public JCheckBox getSlope() {
				if (slope == null) {
					slope = new JCheckBox();
					slope.setName("SlopeSlider");
					slope.setSelected(true);
					slope.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Apply the new slope to the trigger
							set();
						}
					});
				}
				return slope;
			}
			
			public void setSlope(boolean rise) {
				getSlope().setSelected(rise);
			}
			
			/**
			 * Overridden so that disabling the row greys out the check box itself, not just this
			 * holder panel.
			 */
			public void setEnabled(boolean en) {
				getSlope().setEnabled(en);
			}
		}

		/**
		 * The in flag selects input or output behaviour. Inputs offer Immediate and Software and
		 * save under "Source"; outputs offer None and save under "Destination". Components are
		 * built lazily, on first use in addTo or setItems.
		 */
		public TriggerSelect(String name, boolean in, TriggerSetter setter) {
			this.name = name;
			this.in = in;
			this.setter = setter;
		}
		
		private String name;
		private boolean in;
		
		/**
		 * Place this display at the current position in the parent layout
		 * @param parent
		 */
		public void addTo(JPanel parent, GridBagConstraints c) {
			// The row's components are placed directly into the parent's grid, three cells per
			// row, not inside this panel.
			setBorder(BorderFactory.createEmptyBorder());
			setLayout(new GridBagLayout());
			
			// label
			c.weightx = 0.0;
			c.weighty = 1.0;
			parent.add(getLabel(), c);
			c.gridx++;
			
			// select
			c.weightx = 1.0;
			parent.add(getSelect(), c);
			c.weightx = 0.0;
			c.gridx++;
			
			// slope panel
			parent.add(getSlopePanel(), c);
			// The alarm button shares the slope panel's cell, and visiblize keeps at most one of
			// the two visible.
			parent.add(getAlarmButton(), c);
			// Steps back two columns so the caller's constraints return to the label column for
			// the next row. For example, gridx 0 becomes 2 after the label and the select, then 0
			// again here.
			c.gridx-=2;
		}
		
		private JLabel label;
		private JLabel getLabel() {
			if (label == null) {
				label = new JLabel(name);
			}
			return label;
		}
		
		/**
		 * Sets the choices available in the drop box. All previous choices are removed.
		 * @param items
		 */
		public void setItems(Object[] items) {
			// Listeners are detached while the list is rebuilt, so removeAllItems and addItem do
			// not trigger set() and write to the hardware; they are reattached afterwards.
			ItemListener[] il = getSelect().getItemListeners();
			for (ItemListener l : il)
				getSelect().removeItemListener(l);

			getSelect().removeAllItems();
			if (in) {
				getSelect().addItem(TRIGGER_IMMEDIATE);
				getSelect().addItem(TRIGGER_SOFTWARE);
			} else {
				getSelect().addItem(TRIGGER_NONE);
			}
			
			addItems(items);
			
			for (ItemListener l : il)
				getSelect().addItemListener(l);
		}
		
		/**
		 * Appends more choices to the drop box.
		 * @param items
		 */
		public void addItems(Object[] items) {
			ItemListener[] il = getSelect().getItemListeners();
			for (ItemListener l : il)
				getSelect().removeItemListener(l);
			
			if (items != null && items.length > 0) // null protection
				for (Object i : items) {
					// Any item whose first three characters are BPL, in any case, is left out. The
					// BPL lines are the ones this panel assigns itself through routeToBpl and the
					// fixed line getters.
					if (!(i.toString().substring(0,3).equalsIgnoreCase("BPL")))
						getSelect().addItem(i);
				}
			
			for (ItemListener l : il)
				getSelect().addItemListener(l);
		}
		
		/**
		 * Called from the periodic poll to mirror the hardware. It does nothing while doSet is
		 * writing, and it discards exactly one call after each completed doSet, so the first
		 * reading after a write cannot revert the new selection. If the item differs from the
		 * current one, setSelectedItem fires the item listener, which runs set(). The slope is
		 * only changed for real routes; rise true checks the box.
		 */
		private void update(Object select, boolean rise) {
			if (setting) // Do not update while a setting is in progress
				return;
			if (recentset) { // Skip the first update after a setting was applied
				recentset = false;
				return;
			}
			getSelect().setSelectedItem(select);
			if (!select.toString().startsWith("ALARM") && 
			    !select.toString().equals(TRIGGER_IMMEDIATE) &&
			    !select.toString().equals(TRIGGER_SOFTWARE) &&
			    !select.toString().equals(TRIGGER_NONE)) {
				getSlopePanel().setSlope(rise);
			}
			visiblize();
		}
		
		private JButton alarmButton;
		/**
		 * Hidden until an ALARM item is chosen; clicking it opens the shared alarm dialog for the
		 * selected alarm name.
		 */
		private JButton getAlarmButton() {
			if (alarmButton == null) {
				alarmButton = new JButton("Configure");
				alarmButton.setPreferredSize(buttonSize);
				alarmButton.setName("BlackButton");
				alarmButton.setVisible(false);
				alarmButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						getAlarmDialog().show(getSelect().getSelectedItem().toString());
					}
				});
			}
			
			return alarmButton;
		}
		
		private SlopePanel slopePanel;
		private SlopePanel getSlopePanel() {
			if (slopePanel == null) {
				slopePanel = new SlopePanel();
				slopePanel.setVisible(false);
			}
			
			return slopePanel;
		}
		
		private TriggerSetter setter; // A method for setting the selected trigger on all scanner slots
		
		/**
		 * Linear search with equals over the current items; decode uses it to reject names that
		 * the module did not offer.
		 */
		public boolean contains(Object o) {
			for (int i = 0; i < getSelect().getItemCount(); i++)
				if (getSelect().getItemAt(i).equals(o))
					return true;
			return false;
		}
		
		private JComboBox select;
		/**
		 * Every selection change, whether it comes from the user, update() or decode(), runs set()
		 * and then visiblize().
		 */
		private JComboBox getSelect() {
			if (select == null) {
				select = new JComboBox();
				select.setPreferredSize(new Dimension(75, 25));
				select.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						set();
						visiblize();
					}
				});
			}
			return select;
		}
		
		/**
		 * Chooses the extra control from the selected item. An ALARM name shows the Configure
		 * button, the built-in choices show neither control, and any other route shows the slope
		 * check box. An empty combo box returns early.
		 */
		private void visiblize() {			
			Object selected = getSelect().getSelectedItem();
			if (selected == null)
				return;
			if (select.getSelectedItem().toString().startsWith("ALARM")) {
				getAlarmButton().setVisible(true);
				getSlopePanel().setVisible(false);
			} else if (selected.toString().equals(TRIGGER_IMMEDIATE) || 
					   selected.toString().equals(TRIGGER_SOFTWARE) ||
					   selected.toString().equals(TRIGGER_NONE)) { 
				getAlarmButton().setVisible(false);
				getSlopePanel().setVisible(false);
			} else {
				getSlopePanel().setVisible(true);
				getAlarmButton().setVisible(false);
			}
		}
		
		/**
		 * The components sit in the parent's grid rather than inside this panel, so each one is
		 * enabled directly; the label is left as it is.
		 */
		public void setEnabled(boolean en) {
			getSelect().setEnabled(en);
			getSlopePanel().setEnabled(en);
			getAlarmButton().setEnabled(en);
		}
		
		/**
		 * Applied to the select and the label separately for the same reason as setEnabled.
		 */
		public void setToolTipText(String text) {
			getSelect().setToolTipText(text);
			getLabel().setToolTipText(text);
		}
		
		/**
		 * setting is true only while doSet runs, and it makes update() return at once. recentset
		 * is raised after a successful write and consumed by the next update() call.
		 */
		boolean setting = false;
		boolean recentset = false;
		/**
		 * Runs the TriggerSetter synchronously on the calling thread. ALARM items always pass
		 * invert true; other items pass the slope check box. If the setter throws, recentset is
		 * not raised and the exception propagates, but the finally block still clears setting.
		 */
		public void doSet() throws IOException {
			setting = true;
			try {
				Object selected = getSelect().getSelectedItem();
				if (selected != null) {
					if (selected.toString().startsWith("ALARM")) {
						setter.setTrigger(selected.toString(), true);
					} else {
						setter.setTrigger(selected.toString(), getSlopePanel().getSlope().isSelected());
					}
				}
				recentset = true;
			} finally {
				setting = false;
			}
		}
		
		/**
		 * Disables the row, shows progress and runs doSet on a SwingWorker. done() then reports
		 * any failure to the status line, translating a RetvalException code with Errors.toString,
		 * and re-enables the row. done() runs on the event thread.
		 */
		public void set() {
			setEnabled(false);
			parent.sfpCalls.progressStart();
			new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					doSet();
					return null;
				}
				@Override
				public void done() {
					 try {
						 get();
					 } catch (InterruptedException e) {
						 parent.sfpCalls.statusWarning("Interrupted while setting " + name + ": " + e.getMessage());
					 } catch (ExecutionException e) {
						 String msg = e.getMessage();
						 if (e.getCause() != null) {
							 if (e.getCause() instanceof Client.RetvalException) {
								 msg = Errors.toString(((Integer) ((RetvalException)e.getCause()).getRetval()).intValue());
							 }
						 }
						 parent.sfpCalls.statusWarning("Error while setting " + name + ": " + msg); 
					 }
					 parent.sfpCalls.progressFinish();
					 setEnabled(true);
				}
			}.execute();
		}
	}
	
	private AlarmDialog alarmDialog = null;
	/**
	 * One dialog is shared by every row; it is created on first use, with the frame containing
	 * this panel as its owner.
	 */
	private AlarmDialog getAlarmDialog() {
		if (alarmDialog == null) {
			alarmDialog = new AlarmDialog(JOptionPane.getFrameForComponent(TriggerPanel.this), this);
		}
		return alarmDialog;
	}
	
	/**
	 * LxiSync slot number. Set once it has been found.
	 */
	private int lxiSyncSlot = -1;
	/**
	 * Gets the slot number of the LXI Sync module by querying all slots and finding the one that reports back.
	 * @throws IOException If no LXI Sync module is found
	 */
	public int getLxiSyncSlot() throws IOException {
		// The search runs only while no slot is cached. Slots 0 to 255 are queried in order, and
		// the first that answers without IOException is stored; for example, if slots 0 and 1
		// throw and slot 2 answers, 2 is cached. A failed search leaves -1, so the next call
		// searches again.
		if (lxiSyncSlot < 0) {
			for (int i = 0; i < 256; i++)
				try {
					LxiSyncCore.query(parent.sfpCalls.getConnectedClient(), i);
					return lxiSyncSlot = i;
				} catch (IOException e) {
					// Do nothing, just carry on
				}
			throw new IOException("No LxiSync slot found.");
		}
		return lxiSyncSlot;
	}

	/**
	 * The four rows and the two fields are created lazily by their getters, so other code reaches
	 * them through those getters.
	 */
	private TriggerSelect arm              = null;
	private TriggerSelect trigger          = null;
	private TriggerSelect scanStepComplete = null;
	private TriggerSelect scanComplete     = null;
	private JFormattedTextField armCountField   = null;
	private JFormattedTextField scanDelayField  = null;
	private JToggleButton initiateAbortButton = null;
	private JButton softwareTriggerButton = null;
	
	/**
	 * Route lists fetched from the LXI sync module by initialize(). routeSources and routeAlarms
	 * feed the input rows; routeDestinations feeds the output rows and the two arrays below.
	 */
	private LxiSyncCore.Lists lists = null;
	public LxiSyncCore.Lists getLists() {
		if (lists == null)
			lists = new LxiSyncCore.Lists();
		return lists;
	}
	
	/**
	 * Filled by initialize() by splitting routeDestinations into BPL-prefixed names and the rest.
	 * Both stay null until then, and routeToBpl and routeToExt do nothing while their array is
	 * null or empty.
	 */
	private String[] bplTriggers = null;
	private String[] extTriggers = null;
	
	/**
	 * Resets the LXI sync module, reloads the route lists, writes the six default line assignments
	 * to every slot, and restores count 1 and delay 0. The init input is tied to the scan complete
	 * line, which is the case update() shows as Immediate for the scan trigger. The step trigger
	 * input is tied to the step complete line.
	 */
	public void reset() throws IOException {
		Client client = parent.sfpCalls.getConnectedClient();
		
		LxiSyncCore.reset(client, getLxiSyncSlot());
		initialize();
		
		// re-clear the triggers
		for (Slot s : parent.sfpCalls.getSlots()) {
			 ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichInitIn, getCompleteOut(), false);
			 ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichSecondaryIn, getSecondaryOut(), false);
			 ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichPrimaryIn, getPrimaryTriggerIn(), false);
			 ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichPrimaryOut, getPrimaryTriggerOut(), false);
			 ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichSecondaryOut, getSecondaryOut(), false);
			 ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichCompleteOut, getCompleteOut(), false);
		}
		
		getArmCountField().setValue(1);
		getScanDelayField().setValue(0.);
	}
	
	/**
	 * Needs a connected client and a findable LXI sync slot. The combo boxes are refilled with
	 * their listeners detached, so reloading them writes nothing to the slots.
	 */
	public void initialize() throws IOException {
		getLists().get(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());
		
		getArm().setItems(getLists().routeSources);
		getArm().addItems(getLists().routeAlarms);
		getTrigger().setItems(getLists().routeSources);
		getTrigger().addItems(getLists().routeAlarms);
		getScanStepComplete().setItems(getLists().routeDestinations);
		getScanComplete().setItems(getLists().routeDestinations);
		
		// The first pass counts BPL names to size both arrays, and the second fills them in order.
		// For example, three destinations of which two start with BPL give arrays of 2 and 1. If
		// the module reported no destination list, the arrays keep their previous values.
		int bpl = 0;
		int ext = 0;
		// sort triggers
		if (getLists().routeDestinations != null) {

			ext = getLists().routeDestinations.length;
			for (String dest : getLists().routeDestinations) {
				if (dest.startsWith("BPL")) {
					bpl++;
					ext--;
				}
			}

			bplTriggers = new String[bpl];
			extTriggers = new String[ext];

			bpl = 0;
			ext = 0;
			for (String dest: getLists().routeDestinations) {
				if (dest.startsWith("BPL"))
					bplTriggers[bpl++] = dest;
				else
					extTriggers[ext++] = dest;
			}
		}

	}
	
	/**
	 * Lays out one grid row per trigger row, then count, delay, the initiate/abort button and the
	 * software trigger button. Nothing here contacts the hardware; initialize() does that.
	 */
	public TriggerPanel(ConfigPanel parent) {
		this.parent = parent;

		setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
		setLayout(new GridBagLayout());
		setName("GradientPanel");

		setPreferredSize(new Dimension(350, 200));

		GridBagConstraints c = new GridBagConstraints();
		JLabel l = null;

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(4, 4, 0, 4); // top, left, bottom, right

		c.gridheight = 1;
		c.gridwidth = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.gridy = 0;
		c.gridx = 0;

		c.gridy = 0;

		// Row 0 is left empty, so the first trigger row sits at gridy 1.
		c.gridy++;
		getArm().addTo(this, c);
		c.gridy++;
		getTrigger().addTo(this, c);
		c.gridy++;
		getScanStepComplete().addTo(this, c);
		c.gridy++;
		getScanComplete().addTo(this, c);
		c.gridy++;

		// Configure scan count field
		add(l = new JLabel("Scan Count"), c);
		l.setToolTipText(ARM_COUNT_TIP);
		// The fields span three columns starting at column 1, covering the select and slope/alarm
		// cells of the rows above.
		c.gridx = 1;
		c.gridwidth = 3;
		add(getArmCountField(), c);
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		add(l = new JLabel("Scan Delay"), c);
		l.setToolTipText(SCAN_DELAY_TIP);
		c.gridx = 1;
		c.gridwidth = 3;
		add(getScanDelayField(), c);
		c.gridy++;

		// Add initiate button
		c.gridx = 0;
		// gridwidth is still 3 here, so both buttons span columns 0 to 2.
		add(getInitiateAbortButton(), c);
		c.gridy++;

		// Add software trigger button
		c.insets.bottom = 4;
		add(getSoftwareTriggerButton(), c);
		
	}
	
	// Each trigger line is defined in only one place.
	private ScanTriggerEnum getPrimaryTriggerIn() {
		// Primary in and out both use BPL0. The other lines are BPL2 for step trigger in, BPL3 for
		// step complete out, BPL4 for scan trigger in and BPL5 for scan complete out.
		return ScanTriggerEnum.ScanTriggerBPL0;
	}
	private ScanTriggerEnum getPrimaryTriggerOut() {
		return ScanTriggerEnum.ScanTriggerBPL0;
	}
	private ScanTriggerEnum getSecondaryIn() {
		return ScanTriggerEnum.ScanTriggerBPL2;
	}
	private ScanTriggerEnum getSecondaryOut() {
		return ScanTriggerEnum.ScanTriggerBPL3;
	}
	private ScanTriggerEnum getInitIn() {
		return ScanTriggerEnum.ScanTriggerBPL4;
	}
	private ScanTriggerEnum getCompleteOut() {
		return ScanTriggerEnum.ScanTriggerBPL5;
	}

	/**
	 * Disconnects what is connected to the backplane line 'to', and connects the source 'from' to it.
	 * @param from Source to route, or an empty string to disconnect
	 * @param invert Whether the source is inverted
	 * @param to Backplane line to which the source will be routed
	 */
	public void routeToBpl(String from, boolean invert, ScanTriggerEnum to) throws IOException {

		// configure a LxiSync signal to the input

		if (bplTriggers != null && bplTriggers.length > 0) {
			// The current settings of all backplane destinations are read, the one named after the
			// line is edited, and all are written back, so the others keep the values just read.
			LxiSyncCore.Destinations dests = new LxiSyncCore.Destinations();
			dests.setDests(bplTriggers);
			dests.get(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());

			// If the line is not among the module's destinations, nothing is edited, but the
			// values just read are still written back.
			if (dests.destinations.containsKey(to.toString())) {
				Destination dest = dests.destinations.get(to.toString());
				// The source goes into only one of the two lists, and the other list is cleared,
				// so the invert flag alone decides the polarity.
				if (invert) {
					dest.sourcesList = "";
					dest.invertedSourcesList = from;
				} else {
					dest.invertedSourcesList = "";
					dest.sourcesList = from;
				}

				// An empty source leaves the line undriven, as the setters use with route "";
				// otherwise the line is driven from the named source.
				if ( from.length() > 0 ) {
					dest.driveMode = LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven;
				} else {
					dest.driveMode = LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff;
				}

			}
			dests.set(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());


		}


	}
	/**
	 * Routes the scan trigger 'from' to the external destination 'to', and removes it from all other external destinations.
	 * @param from
	 * @param to
	 * @throws IOException
	 */
	public void routeToExt(ScanTriggerEnum from, boolean invert, String to) throws IOException {

		// configure a LxiSync signal to the output

		if (extTriggers != null && extTriggers.length > 0) {
			// Same read, edit, write-back pattern as routeToBpl, over the external destinations.
			LxiSyncCore.Destinations dests = new LxiSyncCore.Destinations();
			dests.setDests(extTriggers);
			dests.get(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());

			// remove the trigger from the other destinations and drive the chosen one
			for (String name: dests.destinations.keySet()) {
				Destination dest = dests.destinations.get(name);

				if (!name.equalsIgnoreCase(to)) {
					// look for the trigger in source/inverted source and remove it
					if (dest.sourcesList.indexOf(from.toString()) > -1) {
						dest.sourcesList = "";
						dest.driveMode = LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff;
					}
					if (dest.invertedSourcesList.indexOf(from.toString()) > -1) {
						dest.invertedSourcesList = "";
						dest.driveMode = LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff;
					}
				} else {
					if (invert) {
						dest.sourcesList = "";
						dest.invertedSourcesList = from.toString();
					} else {
						dest.invertedSourcesList = "";
						dest.sourcesList = from.toString();
					}
					dest.driveMode = LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven;
				}

			}
			dests.set(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());
		}

	}
	
	/**
	 * Software sets the init input of every slot to the software trigger function. Immediate
	 * starts scans at once when Scan Complete is None, and otherwise chains the init input to the
	 * scan complete line. A route sends the chosen source through BPL4. For Software and
	 * Immediate, the LXI drive of BPL5 is cleared and the last routeToBpl turns BPL4 off.
	 */
	public TriggerSelect getArm() {
		if (arm == null) {
			arm = new TriggerSelect("Scan Trigger In", true, new TriggerSetter() {
				@Override
				public void setTrigger(String trigger, boolean invert) throws IOException {
					ScanTriggerEnum set;
					String route = "";
					
					if (trigger.equals(TRIGGER_SOFTWARE)) {

						set = ScanTriggerEnum.ScanTriggerSwTrigFunc;
						routeToBpl("", invert, getCompleteOut());

					} else if (trigger.equals(TRIGGER_IMMEDIATE)) {

						// Reads the Scan Complete row's current item; getScanComplete rewrites the
						// init input when its own item changes while this row is Immediate, which
						// keeps the two rows in step.
						if (getScanComplete().getSelect().getSelectedItem().equals(TRIGGER_NONE))
							set = ScanTriggerEnum.ScanTriggerImmediate;
						else
							set = getCompleteOut();
						routeToBpl("", invert, getCompleteOut());

					} else {
						route = trigger;
						set = getInitIn();
					}

					for (Slot s : parent.sfpCalls.getSlots()) {
						ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), ScanWhichInitIn, set, false);
					}
					// Runs after every slot is set. With an empty route it undrives BPL4;
					// otherwise it drives BPL4 from the chosen source, using the slope as the
					// invert flag.
					routeToBpl(route, invert, getInitIn());
				}
			});
			arm.setToolTipText(ARM_TIP);
		}
		return arm;
	}
	
	/**
	 * Same scheme for the step trigger on the secondary input: Software, Immediate chained to BPL3
	 * when Step Complete is not None, or a route through BPL2. Inside this setter the parameter
	 * named trigger hides the field of the same name.
	 */
	public TriggerSelect getTrigger() {
		if (trigger == null) {
			trigger = new TriggerSelect("Step Trigger In", true, new TriggerSetter() {
				@Override
				public void setTrigger(String trigger, boolean invert) throws IOException {
					ScanTriggerEnum set;
					String route = "";
					
					if (trigger.equals(TRIGGER_SOFTWARE)) {

						set = ScanTriggerEnum.ScanTriggerSwTrigFunc;
						routeToBpl("", invert, getSecondaryOut());

					} else if (trigger.equals(TRIGGER_IMMEDIATE)) {

						if (getScanStepComplete().getSelect().getSelectedItem().equals(TRIGGER_NONE)) 
							set = ScanTriggerEnum.ScanTriggerImmediate;
						else
							set = getSecondaryOut();
						routeToBpl("", invert, getSecondaryOut());

					} else {
						route = trigger;
						set = getSecondaryIn();
					}

					for (Slot s : parent.sfpCalls.getSlots()) {
						ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), ScanWhichSecondaryIn, set, false);
					}
					routeToBpl(route, invert, getSecondaryIn());
				}
			});
			trigger.setToolTipText(TRIGGER_TIP);
		}
		return trigger;
	}
	/**
	 * Sets the secondary output of every slot to None or BPL3. When the step trigger row is
	 * Immediate, the secondary input is rewritten as well: None gives ScanTriggerImmediate and any
	 * other choice gives BPL3. Finally BPL3 is routed to the chosen external destination, or
	 * removed from all of them for None.
	 */
	public TriggerSelect getScanStepComplete() {
		if (scanStepComplete == null) {
			scanStepComplete = new TriggerSelect("Step Complete Out", false, new TriggerSetter() {
				@Override
				public void setTrigger(String trigger, boolean invert) throws IOException {
					ScanTriggerEnum in = null;
					ScanTriggerEnum out = trigger.equals(TRIGGER_NONE)? ScanTriggerEnum.ScanTriggerNone : getSecondaryOut();
					if (getTrigger().getSelect().getSelectedItem().equals(TRIGGER_IMMEDIATE))
						in = trigger.equals(TRIGGER_NONE)? ScanTriggerEnum.ScanTriggerImmediate : getSecondaryOut();
					
					for (Slot s : parent.sfpCalls.getSlots()) {
						ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), ScanWhichSecondaryOut, out, false);
						if (in != null) {
							ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), ScanWhichSecondaryIn,  in, false);
						}
					}
					routeToExt(getSecondaryOut(), invert, trigger.equals(TRIGGER_NONE) ? "" : trigger);

				}
			});
			scanStepComplete.setToolTipText(STEP_COMPLETE_TIP);
		}
		return scanStepComplete;
	}
	/**
	 * Mirrors getScanStepComplete for the scan complete line BPL5, the init input and the Scan
	 * Trigger row.
	 */
	public TriggerSelect getScanComplete() {
		if (scanComplete == null) {
			scanComplete = new TriggerSelect("Scan Complete Out", false, new TriggerSetter() {
				@Override
				public void setTrigger(String trigger, boolean invert) throws IOException {
					ScanTriggerEnum in = null;
					ScanTriggerEnum out = trigger.equals(TRIGGER_NONE)? ScanTriggerEnum.ScanTriggerNone : getCompleteOut();
					if (getArm().getSelect().getSelectedItem().equals(TRIGGER_IMMEDIATE))
						in = trigger.equals(TRIGGER_NONE)? ScanTriggerEnum.ScanTriggerImmediate : getCompleteOut();
					
					for (Slot s : parent.sfpCalls.getSlots()) {
						ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), ScanWhichCompleteOut, out, false);
						if (in != null) {
							ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), ScanWhichInitIn,  in, false);
						}
					}
					routeToExt(getCompleteOut(), invert, trigger.equals(TRIGGER_NONE) ? "" : trigger);
				}
			});
			scanComplete.setToolTipText(SCAN_COMPLETE_TIP);
		}
		return scanComplete;
	}
	/**
	 * Integer format starting at 1. initiate() passes one less than this value, so 1 means a
	 * single run and 3 passes 2.
	 */
	public JFormattedTextField getArmCountField() {
		if (armCountField == null) {
			armCountField = new JFormattedTextField(NumberFormat.getIntegerInstance());
			armCountField.setValue(1);
			armCountField.setToolTipText(ARM_COUNT_TIP);
		}
		return armCountField;
	}
	/**
	 * General number format starting at 0.0; initiate() passes the value unchanged as the scan
	 * delay.
	 */
	public JFormattedTextField getScanDelayField() {
		if (scanDelayField == null) {
			scanDelayField = new JFormattedTextField(NumberFormat.getInstance());
			scanDelayField.setValue(0.);
			scanDelayField.setToolTipText(SCAN_DELAY_TIP);
		}
		return scanDelayField;
	}
	
	/**
	 * The toggle's selected state after a click picks the action: selected calls initiate() and
	 * deselected calls abort(). setScanning later forces the selection to match the scanning
	 * state.
	 */
	public JToggleButton getInitiateAbortButton() {
		if (initiateAbortButton == null) {
			initiateAbortButton = new JToggleButton("Initiate");
			initiateAbortButton.setName("GreenButton");
			initiateAbortButton.setPreferredSize(new Dimension(initiateAbortButton.getPreferredSize().width, buttonSize.height));
			initiateAbortButton.setMinimumSize(new Dimension(initiateAbortButton.getPreferredSize().width, buttonSize.height));
			initiateAbortButton.setToolTipText(INITIATE_TIP);
			initiateAbortButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (initiateAbortButton.isSelected()) {
						initiate();
					} else {
						abort();
					}
				}
			});
		}
		return initiateAbortButton;
	}
	

	
	/**
	 * Sends a software trigger to each slot in turn on the event thread. The first failure stops
	 * the loop, and its message names the slot index held in trying.
	 */
	public JButton getSoftwareTriggerButton() {
		if (softwareTriggerButton == null) {
			softwareTriggerButton = new JButton("Send Software Trigger");
			softwareTriggerButton.setName("GreenButton");
			softwareTriggerButton.setPreferredSize(new Dimension(softwareTriggerButton.getPreferredSize().width, buttonSize.height));
			softwareTriggerButton.setMinimumSize(new Dimension(softwareTriggerButton.getPreferredSize().width, buttonSize.height));
			softwareTriggerButton.setToolTipText(SOFTWARE_TRIGGER_TIP);
			softwareTriggerButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int trying = -1;
					try {
						for (Slot slot : parent.sfpCalls.getSlots())
							ScanCore.scanSendSoftTrigger(parent.sfpCalls.getConnectedClient(), trying = slot.getIndex());
					} catch (RetvalException x) {
						parent.sfpCalls.statusWarning(String.format("Failed to send software trigger to slot %d: %s", trying, Errors.toString(((Integer) x.getRetval()).intValue())));
					} catch (IOException x) {
						parent.sfpCalls.statusWarning(String.format("Failed to send software trigger to slot %d: %s", trying, x.getMessage()));
					}
				}
			});
		}
		return softwareTriggerButton;
	}

	/**
	 * Bit masks for the inputs that wait for a trigger event, shifted by each enum's intValue so
	 * each input has its own bit.
	 */
	private static final int armMask = 1 << ScanWhichInitIn.intValue();
	private static final int trigMask = 1 << ScanWhichSecondaryIn.intValue();
	/**
	 * Reads the count, the delay and which inputs are Immediate on the event thread, then does the
	 * hardware work on a SwingWorker. The mask has a bit only for inputs not set to Immediate, so
	 * it is 0 when both are Immediate. The background step configures every slot, applies the
	 * scanlist and queues the initiation. done() then either tells the reading panel which
	 * channels to read or restores the Initiate button and reports the error.
	 */
	public void initiate() {

		final int count = ((Number)getArmCountField().getValue()).intValue() - 1;
		final double delay = ((Number)getScanDelayField().getValue()).doubleValue();
		
		// Disables the panel, which also stops the monitor, and shows Initiating... on the button.
		setScanning(false, true);
		parent.initStart();
		final boolean armImm = getArm().getSelect().getSelectedItem().equals(TRIGGER_IMMEDIATE);
		final boolean trigImm = getTrigger().getSelect().getSelectedItem().equals(TRIGGER_IMMEDIATE);
		final int mask = (armImm ? 0 : armMask) | (trigImm ? 0 : trigMask);
		new SwingWorker<Void, Void>() {
			
			// Switches DMM slots to internal input and to data with timestamps, and sets both
			// primary lines of every slot to BPL0.
			public void generalSetup(Client client) throws IOException {
				for (Slot s : parent.sfpCalls.getSlots()) {
					 // Use internal input
					 if (s.getType() == Slot.Type.DMM) {
						 DmmCore.setInput(client, s.getIndex(), DmmConstants.VTEXDmmInputSelectEnum.VTEXDmmInputSelectInternal);
						 DmmCore.setDataType(client, s.getIndex(), VTEXDmmDataTypeEnum.VTEXDmmDataTypeDataAndTimestamp);
					 }

					 ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), ScanWhichPrimaryIn, getPrimaryTriggerIn(), false);
					 ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), ScanWhichPrimaryOut, getPrimaryTriggerOut(), false);
				}
			}
			
			@Override
			protected Void doInBackground() throws Exception {
				Client client = parent.sfpCalls.getConnectedClient();
				
				// General setup
				generalSetup(client);
				
				// Send scanlist to modules
				parent.getStepsPanel().parseScanlist();
				parent.getStepsPanel().applyScanlist();
				
				// Queue initiation
				parent.queueInitiate(count, delay, mask);
				return null;
			}
			@Override
			protected void done() {
				try {
					get();

					// Let reading panel know what it needs to read
					List<String> channels = new ArrayList<String>();
					// Steps with no measured channel are skipped, so the list holds only channels
					// that produce readings.
					for (ScanStep ss : parent.getStepsPanel().getScanlist().getSteps()) {
						String ch = ss.getMeasuredChannel();
						if (ch != null)
							channels.add(ch);
					}
					parent.getReadingPanel().setChannels(channels);

				} catch (InterruptedException e) {
					// Both failure paths cancel the initiation and undo setScanning(false, true),
					// so the panel and its parent can be used again.
					parent.initCancel();
					setScanning(false, false);
					getInitiateAbortButton().setText("Initiate");
					getInitiateAbortButton().setToolTipText(INITIATE_TIP);
					parent.setEnabled(true);
					parent.sfpCalls.statusWarning(String.format("Interrupted while initiating: %s", e.getMessage()));
					e.printStackTrace();
				} catch (ExecutionException e) {
					parent.initCancel();
					setScanning(false, false);
					getInitiateAbortButton().setText("Initiate");
					getInitiateAbortButton().setToolTipText(INITIATE_TIP);
					parent.setEnabled(true);
					String msg = e.getMessage();
					if (e.getCause() != null) {
						if (e.getCause() instanceof RetvalException) {
							RetvalException r = (RetvalException)e.getCause();
							msg = Errors.toString(((Integer) r.getRetval()).intValue());
						}
					}
					parent.sfpCalls.statusWarning(String.format("Error while initiating: %s", msg));
					e.printStackTrace();
				}
			}
		}.execute();
	}
	
	/**
	 * Reapplies all trigger settings so the slots are consistent.
	 */
	public void makeConsistent() throws IOException {
		// Just redo all settings in the current format
		getArm().doSet();
		// Each row is applied directly on the calling thread rather than through set(), so the
		// rows are not disabled or shown in progress; each doSet still raises its row's recentset
		// flag.
		getTrigger().doSet();
		getScanStepComplete().doSet();
		getScanComplete().doSet();
		// Both primary lines are rewritten for every slot after the four rows.
		for (Slot s : parent.sfpCalls.getSlots()) {
			ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), ScanWhichPrimaryIn, getPrimaryTriggerIn(), false);
			ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), ScanWhichPrimaryOut, getPrimaryTriggerOut(), false);
		}
	}
	
	/**
	 * True while a scan runs. It keeps the initiate/abort and software trigger buttons enabled
	 * even though setEnabled disables the rest of the panel.
	 */
	private boolean scanning = false;
	/**
	 * The toggle's selection always follows b, and isInitiating overrides the label with
	 * Initiating.... For example, setScanning(true, false) shows Abort with its tip and disables
	 * the rows and fields, while the two buttons stay usable.
	 */
	public void setScanning(boolean b, boolean isInitiating) {
		scanning = b;
		getInitiateAbortButton().setSelected(scanning);
		if (isInitiating) {
			getInitiateAbortButton().setText("Initiating...");
			getInitiateAbortButton().setToolTipText(INITIATING_TIP);
		} else {
			getInitiateAbortButton().setText(scanning ? "Abort" : "Initiate");
			getInitiateAbortButton().setToolTipText(scanning ? ABORT_TIP : INITIATE_TIP);
		}
		// Through setEnabled this also stops the monitor while initiating or scanning and restarts
		// it otherwise.
		setEnabled(!scanning && !isInitiating);
	}
	
	/**
	 * Turns polled scanner lines and LXI destinations into row selections. For inputs, the
	 * software trigger function shows Software, and an init input equal to the complete output, or
	 * a secondary input equal to the primary input, shows Immediate. Otherwise the destination
	 * named by the input line is examined: exactly one source is shown with its slope, while
	 * several sources, none or an undriven line show Immediate. For outputs, None shows None;
	 * otherwise each destination whose whole list equals the output line's name is passed to
	 * TriggerSelect.update.
	 */
	public void update(Triggers triggers, LxiSyncCore.Destinations dests) {
		getInitiateAbortButton().setEnabled(true);
		getSoftwareTriggerButton().setEnabled(true);

		if (triggers.initIn == ScanTriggerEnum.ScanTriggerSwTrigFunc) {
			getArm().update(TRIGGER_SOFTWARE, true);
		} else if (triggers.initIn == triggers.completeOut) {
			getArm().update(TRIGGER_IMMEDIATE, true);
		} else {
			// A null input line leaves the row unchanged.
			if (triggers.initIn != null) {
				Destination d = dests.destinations.get(triggers.initIn.toString());
				if (d != null && d.driveMode != LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff) {
					// Empty lists give zero entries rather than one empty name. For example,
					// sourcesList "" and invertedSourcesList "A" give 0 and 1, so A is selected
					// with the slope checked.
					String[] sources = d.sourcesList.length() < 1 ? new String[]{} : d.sourcesList.split(",");
					String[] invsources = d.invertedSourcesList.length() < 1 ? new String[]{} : d.invertedSourcesList.split(",");
					if (sources.length + invsources.length > 1) {
						getArm().update(TRIGGER_IMMEDIATE, true);
					} else if (sources.length == 1) {
						getArm().update(sources[0], false);
					} else if (invsources.length == 1) {
						getArm().update(invsources[0], true);
					} else {
						getArm().update(TRIGGER_IMMEDIATE, true);
					}
				} else {
					getArm().update(TRIGGER_IMMEDIATE, true);
				}
			}
		}
		
		if (triggers.secondaryIn == ScanTriggerEnum.ScanTriggerSwTrigFunc) {
			getTrigger().update(TRIGGER_SOFTWARE, true);
		} else if (triggers.secondaryIn == triggers.primaryIn) {
			getTrigger().update(TRIGGER_IMMEDIATE, true);
		} else {
			if (triggers.secondaryIn != null) {
				Destination d = dests.destinations.get(triggers.secondaryIn.toString());
				if (d != null && d.driveMode != LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff) {
					String[] sources = d.sourcesList.length() < 1 ? new String[]{} : d.sourcesList.split(",");
					String[] invsources = d.invertedSourcesList.length() < 1 ? new String[]{} : d.invertedSourcesList.split(",");
					if (sources.length + invsources.length > 1) {
						getTrigger().update(TRIGGER_IMMEDIATE, true);
					} else if (sources.length == 1) {
						getTrigger().update(sources[0], false);
					} else if (invsources.length == 1) {
						getTrigger().update(invsources[0], true);
					} else {
						getTrigger().update(TRIGGER_IMMEDIATE, true);
					}
				} else {
					getTrigger().update(TRIGGER_IMMEDIATE, true);
				}
			}
		}
		
		if (triggers.secondaryOut == ScanTriggerEnum.ScanTriggerNone) {
			getScanStepComplete().update(TRIGGER_NONE, true);
		} else if (triggers.secondaryOut != null) {
			for (String dest : dests.destinations.keySet()) {
				Destination d = dests.destinations.get(dest);

				// The comparison uses the whole list, ignoring case, so a destination fed by
				// several sources is not matched.
				if (d.sourcesList.equalsIgnoreCase(triggers.secondaryOut.toString()))
					getScanStepComplete().update(dest, false);
				if (d.invertedSourcesList.equalsIgnoreCase(triggers.secondaryOut.toString()))
					getScanStepComplete().update(dest, true);
			}
		}
		
		if (triggers.completeOut == ScanTriggerEnum.ScanTriggerNone) {
			getScanComplete().update(TRIGGER_NONE, true);
		} else if (triggers.completeOut != null) {
			for (String dest : dests.destinations.keySet()) {
				try {
					Destination d = dests.destinations.get(dest);

					if (d.sourcesList.equalsIgnoreCase(triggers.completeOut.toString()))
						getScanComplete().update(dest, false);
					if (d.invertedSourcesList.equalsIgnoreCase(triggers.completeOut.toString()))
						getScanComplete().update(dest, true);
				}catch (NullPointerException e) {
					System.out.println("bleh");
				}
			}
		}
	}
	
	/**
	 * Aborts every slot on a SwingWorker. A slot that reports SCAN_NOT_RUNNING is passed over; any
	 * other error ends the loop, and slotnum still holds that slot's index for the message. The
	 * button state is not changed here.
	 */
	public void abort() {
		new SwingWorker<Void, Void>() {
			// Written on the worker thread and read in done(), so the message shows the last slot
			// attempted.
			int slotnum;
			@Override
			protected Void doInBackground() throws Exception {
				Client client = parent.sfpCalls.getConnectedClient();
				
				for (Slot slot : parent.sfpCalls.getSlots()) {
					slotnum = slot.getIndex();
					try {
						ScanCore.scanAbort(client, slot.getIndex());
					} catch (RetvalException e) {
						// This error code is ignored
						if (((Integer) e.getRetval()).intValue() != CommonErrors.SCAN_NOT_RUNNING)
							throw e;
					}
				}
				return null;
			}
			@Override
			protected void done() {
				 try {
					 get();
					 parent.sfpCalls.statusWarning("Scan aborted.");
				 } catch (InterruptedException e) {
					 parent.sfpCalls.statusWarning(String.format("Interrupted while aborting slot %d: %s", slotnum, e.getMessage()));
				 } catch (ExecutionException e) {
					 String msg = e.getMessage();
					 if (e.getCause() != null) {
						 if (e.getCause() instanceof RetvalException) {
							 RetvalException r = (RetvalException)e.getCause();
							 msg = Errors.toString(((Integer) r.getRetval()).intValue());
						 }
					 }
					 parent.sfpCalls.statusWarning(String.format("Error while aborting slot %d: %s", slotnum, msg));
				 }
			}
		}.execute();
		
	}
	
	/**
	 * Enables or disables every input and, in the same call, starts or stops the monitor. The two
	 * buttons stay enabled while scanning, so a running scan can still be aborted or triggered;
	 * they are touched only when their state differs.
	 */
	public void setEnabled(boolean en) {
		getArm().setEnabled(en);
		getTrigger().setEnabled(en);
		getScanStepComplete().setEnabled(en);
		getScanComplete().setEnabled(en);
		getArmCountField().setEnabled(en);
		getScanDelayField().setEnabled(en);
		boolean b = scanning || en;
		if (getInitiateAbortButton().isEnabled() != b) {
			getInitiateAbortButton().setEnabled(b);
		}
		if (getSoftwareTriggerButton().isEnabled() != b) {
			getSoftwareTriggerButton().setEnabled(b);
		}
		if (en)
			startMonitor();
		else
			stopMonitor();
	}
	

 
	/**
	 * Creates the poller only once. Its callbacks keep one Destinations object and one Triggers
	 * object that each poll refills and that runUpdate hands to update().
	 */
	private void startMonitor() {
		if (monitorThread == null) {
			try{
				monitorThread = new MonitorThread(parent.sfpCalls, new MonitorThread.MonitorCalls() {
					final LxiSyncCore.Destinations dests = new LxiSyncCore.Destinations();
					final Triggers scanTriggers = new Triggers();
					@Override
					public void finishWait(Client client, int slot) throws IOException, InterruptedException {
						Thread.sleep(MONITOR_REFRESH_MSEC);
					}

					@Override
					public void getUpdate(Client client, int slot) throws IOException {
						
						try {
							// Reads the trigger lines of all slots. If they disagree, they are
							// repaired on a SwingWorker with makeConsistent while this poll goes
							// on with what it has; any other exception is printed and the poll
							// continues.
							scanTriggers.get(client, parent.sfpCalls.getSlots());
						} catch (InconsistentStateException e) {
							new SwingWorker<Void, Void>() {
								@Override
								protected Void doInBackground() throws IOException{
									makeConsistent();
									return null;
								}
								@Override
								public void done() {
									try {
										get();
									} catch (InterruptedException e) {
										 parent.sfpCalls.statusWarning("Interrupted while making trigger settings consistent: " + e);
									 } catch (ExecutionException e) {
										 parent.sfpCalls.statusWarning("Error while making trigger settings consistent: " + PlatformCore.getMessage(e));
									 }
								}
							}.execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// The destination names are set once, on the first poll after initialize()
						// has produced routeDestinations. Until then no destinations are read, and
						// update() sees an empty map.
						if (dests.destinations.size() == 0 && getLists().routeDestinations != null) {
							dests.setDests(getLists().routeDestinations);
						}
						if (dests.size() > 0)
							dests.get(client, getLxiSyncSlot());
					}

					@Override
					public void runUpdate() {
						update(scanTriggers, dests);
					}

					@Override
					public void startWait(Client client, int slot)
							throws IOException {
						
					}

					@Override
					public void start(Client client, int slot)
							throws IOException {
						
					}
				});
				monitorThread.start();
			} catch(IOException e) {
				 parent.sfpCalls.statusWarning("Monitor failed to start: " + PlatformCore.getMessage(e));
			}
		}
	}
	/**
	 * Stops the poller and drops the reference, so the next startMonitor builds a fresh one.
	 */
	private void stopMonitor() {
		if (monitorThread != null) {
			monitorThread.stopMonitor();
			monitorThread = null;
		}
	}

	// A method for setting the selected trigger on all scanner slots
	interface TriggerSetter {
		/**
		 * Applies one row's choice to every slot. invert carries the slope check box, or true for
		 * alarms, and an IOException thrown here is reported by set() in the status line.
		 */
		void setTrigger(String trigger, boolean invert) throws IOException;
	}
}
