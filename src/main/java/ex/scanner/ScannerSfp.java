/*
 * Soft front panel application for a scanner, built on DefaultSfp with multiple-device discovery.
 * query() asks each slot for its plugin type, maps 1 to Switch and 2 to DMM (recording the DMM
 * slot), and maps every other code to Unknown. The fixed tabs are the device information panel and
 * the scanner configuration panel. start() removes the slot tabs added earlier and loads new
 * per-slot panels by class name. Each panel gets a FakeSfp that reports its own slot index and
 * passes every other call on to this object. main() launches the panel standalone.
 */
package ex.scanner;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.SfpPanel;
import ex.Slot;
import ex.scanner.configuration.ConfigPanel;
import ex.spec.Common;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ScannerSfp extends DefaultSfp implements Sfp
{
	public static final long serialVersionUID = -1L;
	
	public static final String DMM_MODULE_TYPE_STRING = "DMM";
	
	public static void main(String args[]) {
		DefaultSfp.initStandalone(new ScannerSfp(), args);
	}
	
	private Component infoPanel = null;
	private Component configPanel = null;
	private Collection<Component> slotPanels = null;
	/**
	 * -1 means no DMM has been seen. query() sets it and stop() resets it; if several slots report
	 * type 2, the last slot queried wins.
	 */
	private int dmmSlot = -1;
	
	public ScannerSfp() { super(DefaultSfp.DiscoveryType.MULTIPLE); }

	@Override
	public String getVersion() {
		return "3.14.1";
	}

	@Override
	public String getTitle() {
		return "VTI Scanner Soft Front Panel";
	}

	@Override
	protected Slot.Type query(Client client, int slot, int chassis) throws IOException {
		Client.Operation resp;
		client.opSendRecv(slot, new Client.Operation[] {
				Client.opCreate(Common.Req.pluginType)
			}, new Client.Operation[] {
				resp = Client.opCreate(Common.Resp.pluginType)} );
		// Example: slot 3 answering type 2 sets dmmSlot to 3 and is shown as a DMM.
		switch ((Integer) resp.getArg(Common.Resp.pluginType_type)) {
			case 1:
				return Slot.Type.Switch;
			case 2:
				dmmSlot = slot;
				return Slot.Type.DMM;
			default:
				return Slot.Type.Unknown;
		}
	}
	
	@Override
	protected Component[] getTabs() {
		// The information tab comes first and the scanner tab second; the scanner tab is the
		// default.
		return new Component[] { getInfoPanel(), getConfigPanel() };
	}
	
	@Override
	protected Component getDefaultTab() {
		return getConfigPanel();
	}
	
	/**
	 * Created once and reused, so each start() keeps the same information panel and its state.
	 */
	private Component getInfoPanel() {
		if (infoPanel == null) {
			infoPanel = new InfoPanel(this);
			infoPanel.setName("Device Information");
		}
		return infoPanel;
	}
	
	private Component getConfigPanel() {
		if (configPanel == null) {
			configPanel = new ConfigPanel(this);
			configPanel.setName("Scanner");
		}
		return configPanel;
	}
	
	/**
	 * Adapter for a panel that talks to a single slot. getSlot() returns the slot given at
	 * construction, and getChassis() returns -1 because the field is never changed. Every other
	 * method forwards to the parent, so all slot panels share the parent's connection, progress
	 * indicator and status bar.
	 */
	private static class FakeSfp implements Sfp
	{
		private static final long serialVersionUID = -1L;
		private int slot = -1;
		private int chassis = -1;
		private Sfp parent;
		public FakeSfp(Sfp parent, int slot) {
			this.parent = parent;
			this.slot = slot;
		}
		@Override
		public int getSlot() {
			return slot;
		}
		@Override
		public int getChassis() {
			return chassis;
		}
		@Override
		public void dupConnectedClient(Client dupClient) throws IOException {
			parent.dupConnectedClient(dupClient);
		}
		@Override
		public Client getConnectedClient() throws IOException {
			return parent.getConnectedClient();
		}
		@Override
		public String getDeviceFamily() {
			return parent.getDeviceFamily();
		}
		@Override
		public int getHeight() {
			return parent.getHeight();
		}
		@Override
		public Collection<Slot> getSlots() {
			return parent.getSlots();
		}
		@Override
		public String getTitle() {
			return parent.getTitle();
		}
		@Override
		public String getVersion() {
			return parent.getVersion();
		}
		@Override
		public Component getVisibleTab() {
			return parent.getVisibleTab();
		}
		@Override
		public int getWidth() {
			return parent.getWidth();
		}
		@Override
		public boolean inProgress() {
			return parent.inProgress();
		}
		@Override
		public boolean isApplication() {
			return parent.isApplication();
		}
		@Override
		public boolean isDebug() {
			return parent.isDebug();
		}
		@Override
		public boolean disableTransferCheck() {
			return parent.disableTransferCheck();
		}
		@Override
		public void onConnect(Runnable run) {
			parent.onConnect(run);
		}
		@Override
		public void onDisconnect(Runnable run) {
			parent.onDisconnect(run);
		}
		@Override
		public void progressFinish() {
			parent.progressFinish();
		}
		@Override
		public void progressStart() {
			parent.progressStart();
		}
		@Override
		public void setTitle(String title) {
			parent.setTitle(title);
		}
		@Override
		public void setVisibleTab(Component tab) {
			parent.setVisibleTab(tab);
		}
		@Override
		public void showDocument(URL url) {
			parent.showDocument(url);
		}
		@Override
		public void statusInfo(String message) {
			parent.statusInfo(message);
		}
		@Override
		public void statusWarning(String message) {
			parent.statusWarning(message);
		}
	}
	
	@Override
	public void start() {
		// Slot tabs are rebuilt only when a base client exists and the slot list is known;
		// super.start() runs in every case.
		if (baseClient != null) {
			if (getSlots() != null) {
				// Removing through the iterator empties the list without a
				// ConcurrentModificationException; each panel is closed before its tab is removed.
				for (Iterator<Component> it = getSlotPanels().iterator(); it.hasNext(); ) {
					Component panel = it.next();
					if (panel instanceof SfpPanel)
						((SfpPanel) panel).close();
					removeTab(panel);
					it.remove();
				}
				// Panel classes are looked up by name at run time through the context class
				// loader. Any reflective failure is caught and only drops that one tab; the other
				// slots still get theirs.
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				for (Slot s : getSlots()) {
					if (s.getType() == Slot.Type.DMM) {
						try {
							// A DMM slot gets two tabs, control and calibration, each with its own
							// FakeSfp. Both constructors take a single Sfp.
							Component panel = (Component) loader.loadClass("ex.dmm.control.ControlPanel").getConstructor(Sfp.class).newInstance(new FakeSfp(this, s.getIndex()));
							panel.setName(s.getType().toString());
							addTab(panel);
							getSlotPanels().add(panel);
						} catch (InvocationTargetException e) {
							//Do nothing if we failed to load a panel.
						} catch (NoSuchMethodException e) {
							//Do nothing if we failed to load a panel.
						} catch (IllegalAccessException e) {
							//Do nothing if we failed to load a panel.
						} catch (ClassNotFoundException e) {
							//Do nothing if we failed to load a panel.
						} catch (InstantiationException e) {
							//Do nothing if we failed to load a panel.
						}
						try {
							Component panel = (Component) loader.loadClass("ex.dmm.calibration.CalibrationPanel").getConstructor(Sfp.class).newInstance(new FakeSfp(this, s.getIndex()));
							panel.setName(s.getType().toString() + " Calibration");
							addTab(panel);
							getSlotPanels().add(panel);
						} catch (InvocationTargetException e) {
							//Do nothing if we failed to load a panel.
						} catch (NoSuchMethodException e) {
							//Do nothing if we failed to load a panel.
						} catch (IllegalAccessException e) {
							//Do nothing if we failed to load a panel.
						} catch (ClassNotFoundException e) {
							//Do nothing if we failed to load a panel.
						} catch (InstantiationException e) {
							//Do nothing if we failed to load a panel.
						}
					} else if (s.getType() == Slot.Type.Switch) {
						try {
							// The switch panel constructor takes an Sfp and a boolean, here false.
							// The tab is named after the slot's toString(); slots of Unknown type
							// get no tab.
							Component panel = (Component) loader.loadClass("ex.switchx.control.ControlPanel").getConstructor(Sfp.class, boolean.class).newInstance(new FakeSfp(this, s.getIndex()), false);
							panel.setName(s.toString());
							addTab(panel);
							getSlotPanels().add(panel);
						} catch (InvocationTargetException e) {
							//Do nothing if we failed to load a panel.
						} catch (NoSuchMethodException e) {
							//Do nothing if we failed to load a panel.
						} catch (IllegalAccessException e) {
							//Do nothing if we failed to load a panel.
						} catch (ClassNotFoundException e) {
							//Do nothing if we failed to load a panel.
						} catch (InstantiationException e) {
							//Do nothing if we failed to load a panel.
						}
					}
				}
			}
		}
		// Runs after the slot tabs are in place, whether or not any were added.
		super.start();
	}
	
	@Override
	public void stop() {
		// Reset before the base class stops, so a later start() finds the DMM slot again through
		// query().
		dmmSlot = -1;
		super.stop();
	}
	
	private Collection<Component> getSlotPanels() {
		if (slotPanels == null) {
			slotPanels = new ArrayList<Component>();
		}
		return slotPanels;
	}
	
	/**
	 * Passes the locked state only to slot panels that implement SfpPanel; the information and
	 * scanner tabs are not included.
	 */
	public void notifySubPanelsLocked(boolean value) {
		for (Component panel : getSlotPanels()){
			if (panel instanceof SfpPanel) {
				((SfpPanel) panel).locked(value);
			}
		}
	}
	
	/**
	 * Returns -1 when no DMM slot has been found since the last stop().
	 */
	public int getDmmSlot() {
		return dmmSlot;
	}
}
