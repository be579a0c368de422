/*
 * Drives the Scanner tab as a user would, against a fresh Instrument per test, and checks the
 * results both in the panel and, through a client of the test's own, on the instrument. setUp
 * stores two DMM configurations, DCV and RES, connects the panel and decodes a scanlist measuring
 * CH1 to CH4. The tests then run scans, trigger and abort them, save readings to CSV files, clear
 * them, and save and load the panel state. Modal dialogs are opened with invokeLater and answered
 * from the test thread.
 */
package ex.scanner.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static ex.SwingTestSupport.components;
import static ex.SwingTestSupport.find;
import static ex.SwingTestSupport.onEdt;
import static ex.SwingTestSupport.waitFor;

import ex.Client;
import ex.SwingTestSupport;
import ex.dmm.DmmCore;
import ex.scanner.ScanCore;
import ex.scanner.ScannerSfp;
import ex.spec.Common;
import ex.spec.CommonConstants.ScanTriggerEnum;
import ex.spec.CommonConstants.ScanWhichEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.stub.Instrument;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scan run, live status, readings and their files, and the panel state through the Scanner
 * tab, against the stand-in instrument (channel k reads k*0.5 V, 100*k ohm).
 */
public class ScanRunTest
{
	/**
	 * The tests expect it to yield the measured channels CH1 to CH4 in two rows of steps. DCV and
	 * RES name the configurations setUp stores.
	 */
	private static final String SCANLIST = "K1|CH1=DCV,CH2=DCV;CH3=RES/|CH4=DCV";
	/**
	 * Both slots; initIn and the abort checks read each one.
	 */
	private static final int[] SLOTS = { 1, 2 };
	private static final int DMM = 2;

	/**
	 * Files written in it are deleted after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The second instrument, client and panel are used only by the save and load test; tearDown
	 * skips them while they are null.
	 */
	private Instrument instrument, fresh;
	private Client client, freshClient;
	private ScannerSfp sfp, freshSfp;
	private ConfigPanel config;
	private ReadingPanel readings;

	@Before
	public void setUp() throws Exception {
		instrument = Instrument.start(0);
		client = open(instrument);
		// The configurations are stored before the panel connects, so the scanlist decoded below
		// can name them.
		DmmCore.setFunction(client, DMM, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		DmmCore.saveConfiguration(client, DMM, "DCV");
		DmmCore.setFunction(client, DMM, VTEXDmmFunctionEnum.VTEXDmmFunction2WireResistance);
		DmmCore.saveConfiguration(client, DMM, "RES");
		sfp = SwingTestSupport.connect(instrument);
		config = ready(sfp);
		readings = config.getReadingPanel();
		onEdt(() -> { config.getStepsPanel().getState().decode(SCANLIST); return null; });
		// Every test starts with the scanlist parsed, nothing in progress and Initiate enabled.
		waitFor("the scanlist parsed", () -> measured(config).equals(Arrays.asList("CH1", "CH2", "CH3", "CH4")) && !sfp.inProgress()
				&& config.getTriggerPanel().getInitiateAbortButton().isEnabled());
	}

	@After
	public void tearDown() throws Exception {
		// Closes any dialog a failed test left showing, so a later inDialog cannot find a stale
		// one.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				onEdt(() -> { w.dispose(); return null; });
		SwingTestSupport.disconnect(sfp);
		SwingTestSupport.disconnect(freshSfp);
		for (Client c : new Client[] { client, freshClient })
			if (c != null) c.close();
		for (Instrument i : new Instrument[] { instrument, fresh })
			if (i != null) i.close();
	}

	@Test
	public void scanRunFillsTheReadingTableAndTheStatus() throws Exception {
		runTwoScans();
		onEdt(() -> {
			// The class rule traced: CH1 reads 1*0.5 = 0.5 V, CH2 1.0 V, CH4 2.0 V, and CH3,
			// measured as resistance, 100*3 = 300 ohm.
			Object[][] expected = { { "CH1", 0.5, "VDC" }, { "CH2", 1.0, "VDC" }, { "CH3", 300.0, "Ohm" }, { "CH4", 2.0, "VDC" } };
			// Two scans of four channels give eight rows; r % 4 picks the channel, so rows 4 to 7
			// repeat rows 0 to 3.
			for (int r = 0; r < 8; r++) {
				Object[] e = expected[r % 4];
				assertEquals("row " + r, e[0], readings.getModel().getValueAt(r, 1));
				assertEquals("row " + r, (Double) e[1], (Double) readings.getModel().getValueAt(r, 2), 1e-9);
				assertEquals("row " + r, e[2], readings.getModel().getValueAt(r, 3));
				assertFalse("row " + r, readings.getModel().getValueAt(r, 0).toString().isEmpty());
			}
			return null;
		});
		// The status shows the last reading and its channel once the scan has ended.
		waitFor("the idle status", () -> shown("status").equals("Idle") && shown("channel").equals("CH4"));
		assertEquals("+2.000000 V", shown("last")); // CH4 at 7.5 digits (the stand-in is revision B)
		assertEquals("", shown("iter"));
	}

	@Test
	public void softwareScanTriggerWaitsAndAbortStops() throws Exception {
		@SuppressWarnings("rawtypes")
		JComboBox arm = components(config.getTriggerPanel(), JComboBox.class).get(0);
		onEdt(() -> { arm.setSelectedItem("Software"); return null; });
		// Done when the selector is enabled again and both slots hold the software trigger; initIn
		// answers -1 while they differ.
		waitFor("Software scan trigger on every slot", () -> arm.isEnabled()
				&& initIn(client) == ScanTriggerEnum.ScanTriggerSwTrigFunc.intValue());
		onEdt(() -> { config.getTriggerPanel().getArmCountField().setValue(2); return null; });

		click(config.getTriggerPanel().getInitiateAbortButton());
		waitFor("the wait for a scan trigger", () -> shown("status").equals("Waiting for Scan Trigger") && shown("iter").equals("Scan 1"));
		// The pause shows that no readings arrive without a trigger, not merely that none has
		// arrived yet.
		Thread.sleep(300);
		assertEquals(0, rows());

		// One software trigger releases one scan: four rows, then the wait for the second scan.
		click(config.getTriggerPanel().getSoftwareTriggerButton());
		waitFor("the first scan", () -> rows() == 4 && shown("status").equals("Waiting for Scan Trigger") && shown("iter").equals("Scan 2"));

		// While a scan runs, the same button aborts.
		click(config.getTriggerPanel().getInitiateAbortButton());
		waitFor("the abort", () -> "Scan aborted.".equals(sfp.getStatus()));
		for (int slot : SLOTS)
			assertFalse("slot " + slot, status(slot).active);
		waitFor("Initiate offered again", () -> shown("status").equals("Idle")
				&& config.getTriggerPanel().getInitiateAbortButton().getText().equals("Initiate"));
		// The readings of the first scan stay in the table after the abort.
		assertEquals(4, rows());
	}

	@Test
	public void clearSaveAndSaveScanData() throws Exception {
		// Before any scan there is no scanlist to lay the columns out by.
		SwingUtilities.invokeLater(() -> button("Save Scan Data").doClick());
		closeMessage("Scanlist not defined");

		runTwoScans();
		File all = new File(tmp.getRoot(), "all.csv");
		SwingUtilities.invokeLater(() -> button("Save").doClick());
		chooseFile(all);
		// The file may appear before writing has ended, so the wait also needs nothing in
		// progress.
		waitFor("all.csv", () -> all.exists() && !sfp.inProgress());
		List<String> lines = Files.readAllLines(all.toPath(), StandardCharsets.UTF_8);
		assertEquals("Time,Channel,Value,Units", lines.get(0));
		// One header line and eight readings.
		assertEquals(9, lines.size());
		String[] values = { "CH1,0.5,VDC", "CH2,1.0,VDC", "CH3,300.0,Ohm", "CH4,2.0,VDC" };
		for (int r = 1; r <= 8; r++)
			assertTrue(lines.get(r), lines.get(r).endsWith("," + values[(r - 1) % 4]) && lines.get(r).startsWith(time(r - 1) + ","));

		File scans = new File(tmp.getRoot(), "scans.csv");
		SwingUtilities.invokeLater(() -> button("Save Scan Data").doClick());
		chooseFile(scans);
		waitFor("scans.csv", () -> scans.exists() && !sfp.inProgress());
		lines = Files.readAllLines(scans.toPath(), StandardCharsets.UTF_8);
		// One line per scan with a column per channel; each scan's time is that of its first
		// reading, table rows 0 and 4.
		assertEquals(Arrays.asList("Time,CH1,CH2,CH3,CH4", time(0) + ",0.5,1.0,300.0,2.0", time(4) + ",0.5,1.0,300.0,2.0"), lines);

		// Clear empties the table and the FIFO. With the panel hidden (its monitor stopped) a
		// scan started behind its back leaves four readings in the FIFO.
		onEdt(() -> { config.visible(false); return null; });
		for (int slot : SLOTS)
			ScanCore.scanInitiate(client, slot, 0, 0, 0, 0);
		waitFor("four readings in the FIFO", () -> fifoCount() == 4);
		click(button("Clear"));
		// Clear empties the table at once, but the FIFO is emptied later, hence the wait below.
		assertEquals(0, rows());
		waitFor("the FIFO cleared", () -> fifoCount() == 0 && !sfp.inProgress());

		SwingUtilities.invokeLater(() -> button("Save Scan Data").doClick());
		// After the clear no readings remain.
		closeMessage("No data to save");
	}

	@Test
	public void stateSavedAndLoadedIntoAFreshInstrument() throws Exception {
		@SuppressWarnings("rawtypes")
		JComboBox arm = components(config.getTriggerPanel(), JComboBox.class).get(0);
		// The software trigger and scan count 2 are the values the loaded state must bring back.
		onEdt(() -> { arm.setSelectedItem("Software"); config.getTriggerPanel().getArmCountField().setValue(2); return null; });
		waitFor("Software applied", () -> arm.isEnabled() && initIn(client) == ScanTriggerEnum.ScanTriggerSwTrigFunc.intValue());
		File file = new File(tmp.getRoot(), "state.json");
		SwingUtilities.invokeLater(() -> config.getStatusPanel().getSystemButtonPanel().getSaveButton().doClick());
		chooseFile(file);
		waitFor("the state saved", () -> "Save State complete.".equals(sfp.getStatus()));

		fresh = Instrument.start(0);
		freshClient = open(fresh);
		freshSfp = SwingTestSupport.connect(fresh);
		ConfigPanel loaded = ready(freshSfp);
		// The fresh instrument stores no configurations, so any found after the load came from the
		// file.
		assertTrue(DmmCore.getJsonConfigs(freshClient, DMM).isEmpty());
		SwingUtilities.invokeLater(() -> loaded.getStatusPanel().getSystemButtonPanel().getLoadButton().doClick());
		chooseFile(file);
		@SuppressWarnings("rawtypes")
		JComboBox freshArm = components(loaded.getTriggerPanel(), JComboBox.class).get(0);
		// Done when nothing is in progress and the instrument and scanlist hold what was saved.
		waitFor("the state loaded", () -> !freshSfp.inProgress()
				&& measured(loaded).equals(Arrays.asList("CH1", "CH2", "CH3", "CH4"))
				&& initIn(freshClient) == ScanTriggerEnum.ScanTriggerSwTrigFunc.intValue());
		onEdt(() -> {
			// The loaded state restores the trigger selector, the scan count and both rows of
			// steps.
			assertEquals("Software", freshArm.getSelectedItem());
			assertEquals(2, ((Number) loaded.getTriggerPanel().getArmCountField().getValue()).intValue());
			assertEquals(Arrays.asList(new Vector<Object>(Arrays.asList("K1", "CH1=DCV,CH2=DCV;CH3=RES")),
					new Vector<Object>(Arrays.asList("", "CH4=DCV"))), loaded.getStepsPanel().getSteps());
			return null;
		});
		// Both configurations are recreated on the fresh instrument.
		assertEquals(Arrays.asList("DCV=DC Volts", "RES=2-Wire Resistance"), functions(freshClient));
	}

	@Test
	public void aConfigWithAnUnknownOptionKeepsTheStoredOneAndNoConfigsLoad() throws Exception {
		File file = new File(tmp.getRoot(), "state.json");
		// The first state redefines DCV with an unknown option, the second holds no
		// configurations. Each load must report complete and leave the stored configurations as
		// setUp made them, DCV still DC Volts.
		for (String state : new String[] { "{\"DmmConfigs\": {\"DCV\": {\"Function\": \"2-Wire Resistance\", \"Colour\": \"red\"}}}",
				"{\"DmmConfigs\": {}}" }) {
			Files.write(file.toPath(), state.getBytes(StandardCharsets.UTF_8));
			// Clears the status so the wait below cannot match the previous pass's "Load State
			// complete.".
			onEdt(() -> { sfp.statusInfo(""); return null; });
			SwingUtilities.invokeLater(() -> config.getStatusPanel().getSystemButtonPanel().getLoadButton().doClick());
			chooseFile(file);
			waitFor("the state loaded", () -> sfp.getStatus().startsWith("Load State") && !sfp.inProgress());
			assertEquals(state, "Load State complete.", sfp.getStatus());
			assertEquals(Arrays.asList("DCV=DC Volts", "RES=2-Wire Resistance"), functions(client));
		}
	}

	/* ---------- The panel */

	private static ConfigPanel ready(ScannerSfp s) throws Exception {
		ConfigPanel c = find(s, ConfigPanel.class);
		// Ready when Initiate is enabled, the first selector holds more than two items and nothing
		// is in progress.
		waitFor("the scanner panel", () -> c.getTriggerPanel().getInitiateAbortButton().isEnabled()
				&& components(c.getTriggerPanel(), JComboBox.class).get(0).getItemCount() > 2 && !s.inProgress());
		return c;
	}

	private static List<String> measured(ConfigPanel c) {
		List<String> channels = new ArrayList<String>();
		// Steps without a measured channel are skipped.
		for (ScanStep step : c.getStepsPanel().getScanlist().getSteps())
			if (step.getMeasuredChannel() != null)
				channels.add(step.getMeasuredChannel());
		return channels;
	}

	/** Scan Count 2, Initiate, and the eight readings in the table. */
	private void runTwoScans() throws Exception {
		onEdt(() -> { config.getTriggerPanel().getArmCountField().setValue(2); return null; });
		click(config.getTriggerPanel().getInitiateAbortButton());
		// Waits for eight rows and for slot 1 to report iteration 1 and no scan active.
		waitFor("eight readings", () -> rows() == 8 && status(1).iteration == 1 && !status(1).active);
		// The pause and the second count make sure no late readings follow.
		Thread.sleep(300);
		assertEquals(8, rows());
	}

	private int rows() throws Exception {
		// rows is also called inside waitFor callables, which already run on the event thread;
		// invokeAndWait from that thread throws an Error, so the count is read directly there.
		if (SwingUtilities.isEventDispatchThread())
			return readings.getModel().getRowCount();
		int[] n = new int[1];
		onEdt(() -> n[0] = readings.getModel().getRowCount());
		return n[0];
	}

	private String time(int row) throws Exception {
		String[] t = new String[1];
		onEdt(() -> t[0] = readings.getModel().getValueAt(row, 0).toString());
		return t[0];
	}

	/** What the status display shows (its private strings, drawn by paintComponent). */
	private String shown(String field) throws Exception {
		// Reads the private field by name; renaming a field of StatusPanel breaks these checks.
		Field f = StatusPanel.class.getDeclaredField(field);
		f.setAccessible(true);
		return (String) f.get(config.getStatusPanel());
	}

	private AbstractButton button(String text) {
		for (AbstractButton b : components(readings, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		// Thrown as AssertionError, it fails the test like an assert.
		throw new AssertionError("No button " + text);
	}

	private static void click(AbstractButton b) throws Exception {
		onEdt(() -> { b.doClick(); return null; });
	}

	/** Approves {@code file} in the save/open dialog now showing. */
	private static void chooseFile(File file) throws Exception {
		JFileChooser[] chooser = new JFileChooser[1];
		// Polls until a showing dialog holds a chooser; the lambda keeps the one it found.
		waitFor("a file chooser", () -> (chooser[0] = inDialog(JFileChooser.class)) != null);
		// Selecting and approving acts as the user choosing the file and pressing the button.
		onEdt(() -> { chooser[0].setSelectedFile(file); chooser[0].approveSelection(); return null; });
	}

	/** Checks the message dialog now showing and closes it. */
	private static void closeMessage(String text) throws Exception {
		JOptionPane[] pane = new JOptionPane[1];
		waitFor("a message", () -> (pane[0] = inDialog(JOptionPane.class)) != null);
		assertTrue(pane[0].getMessage().toString(), pane[0].getMessage().toString().contains(text));
		// Setting the option pane's value closes the dialog it shows; the wait below makes sure it
		// is gone before the test goes on.
		onEdt(() -> { pane[0].setValue(JOptionPane.OK_OPTION); return null; });
		waitFor("the message closed", () -> inDialog(JOptionPane.class) == null);
	}

	/**
	 * Returns the first component of that type in any showing dialog, or null.
	 */
	private static <T extends java.awt.Component> T inDialog(Class<T> type) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && find(w, type) != null)
				return find(w, type);
		return null;
	}

	/* ---------- The instrument, read with a client of the test's own */

	private static Client open(Instrument i) throws Exception {
		Client c = new Client();
		c.open("127.0.0.1:" + i.getPort());
		return c;
	}

	/** The scan trigger every slot holds (-1 when they differ). */
	private static int initIn(Client c) throws Exception {
		int[] held = new int[SLOTS.length];
		for (int i = 0; i < SLOTS.length; i++) {
			// Queries the Init In trigger of each slot on the given client, not the panel's.
			Client.Operation resp = Client.opCreate(Common.Resp.scanGetTrigger);
			c.opSendRecv(SLOTS[i], new Client.Operation[] { Client.opCreate(Common.Req.scanGetTrigger, ScanWhichEnum.ScanWhichInitIn.intValue()) },
					new Client.Operation[] { resp });
			held[i] = (Integer) resp.getArg(Common.Resp.scanGetTrigger_trigger);
		}
		// Compares only the first two slots, which is all SLOTS holds.
		return held[0] == held[1] ? held[0] : -1;
	}

	private ScanCore.Status status(int slot) throws Exception {
		ScanCore.Status s = new ScanCore.Status();
		s.get(client, slot);
		return s;
	}

	/** name=Function of each config the instrument stores, sorted. */
	private static List<String> functions(Client c) throws Exception {
		List<String> functions = new ArrayList<String>();
		for (String json : DmmCore.getJsonConfigs(c, DMM)) {
			JSONObject o = new JSONObject(json);
			// Takes the object's first key as the configuration name.
			String name = JSONObject.getNames(o)[0];
			functions.add(name + "=" + o.getJSONObject(name).getString("Function"));
		}
		// Sorting makes the result independent of the order the instrument lists its
		// configurations in.
		functions.sort(null);
		return functions;
	}

	private int fifoCount() throws Exception {
		DmmCore.Status s = new DmmCore.Status();
		s.get(client, DMM);
		// The number of readings the DMM holds in its FIFO, read through the test's own client.
		return s.fifoCount;
	}
}
