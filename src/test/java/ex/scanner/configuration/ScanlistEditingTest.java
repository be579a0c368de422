/*
 * Drives the Scanner tab's step panel as a user would and checks both the panel's parsed scanlist
 * and what the instrument stores. Each test calls start to launch an instrument, open a separate
 * client and connect the panel. tearDown hides leftover dialogs, waits out a running parse, then
 * disconnects before closing the client and the instrument. Buttons that open modal dialogs are
 * clicked through later, so the test thread can find the dialog by title or message and answer it.
 * Other actions run synchronously through edt and are checked with polling waits.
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
import ex.scanner.ScannerSfp;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmErrors;
import ex.stub.Instrument;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Scanlist editing, the sweep and setup wizards and the DMM configurations through the Scanner
 * tab's StepsPanel, against the stand-in instrument holding the DMM configs DCV (DC volts, index
 * 0) and RES (2-wire resistance, index 1). What the panel stores on the DMM is read back with a
 * client of the test's own.
 */
public class ScanlistEditingTest
{
	/**
	 * Slot of the DMM on the instrument; every DmmCore call and config read in this class goes to
	 * it.
	 */
	private static final int DMM = 2;
	/**
	 * In the import text '|' separates setup from sweep and '/' separates rows, so this string
	 * yields ROW1 and ROW2, and an empty setup shows as an empty first cell; exporting the same
	 * rows gives the string back.
	 */
	private static final String SCANLIST = "K1|CH1=DCV,CH2=DCV;CH3=RES/|CH4=DCV";
	private static final String ROW1 = "[K1, CH1=DCV,CH2=DCV;CH3=RES]", ROW2 = "[, CH4=DCV]";

	/**
	 * Set by start; tearDown skips the client and the instrument when start never set them.
	 */
	private Instrument instrument;
	private Client client;
	private ScannerSfp sfp;
	private StepsPanel steps;

	/** A stand-in (with DCV and RES stored when it has a DMM) and a panel connected to it. */
	private void start(boolean withDmm) throws Exception {
		instrument = Instrument.start(0, withDmm);
		client = new Client();
		client.open("127.0.0.1:" + instrument.getPort());
		if (withDmm) {
			// Each config is saved from the DMM's current function, so the function is set before
			// each save.
			DmmCore.setFunction(client, DMM, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
			DmmCore.saveConfiguration(client, DMM, "DCV");
			DmmCore.setFunction(client, DMM, VTEXDmmFunctionEnum.VTEXDmmFunction2WireResistance);
			DmmCore.saveConfiguration(client, DMM, "RES");
			DmmCore.loadConfiguration(client, DMM, "DCV"); // New saves the current settings: DC volts
		}
		sfp = SwingTestSupport.connect(instrument);
		steps = find(sfp, ConfigPanel.class).getStepsPanel();
		// The import button turning enabled is taken as the sign that the panel has finished
		// connecting, and every test acts only after it.
		waitFor("the scanner tab enabled", () -> steps.getImportButton().isEnabled());
	}

	@After
	public void tearDown() throws Exception {
		// Dialogs are hidden once so that a modal one cannot hold up the parse wait, and again for
		// any that appeared meanwhile.
		closeDialogs();
		if (sfp != null) // closing the DMM manager reparses: let it end before the client goes
			waitFor("pending parses", () -> !sfp.getStatus().equals("Parsing scanlist..."));
		closeDialogs();
		// Disconnecting comes while the client and the instrument are still open.
		SwingTestSupport.disconnect(sfp);
		if (client != null)
			client.close();
		if (instrument != null)
			instrument.close();
	}

	@Test
	public void importMoveAddDeleteAndExportTheScanlist() throws Exception {
		start(true);
		later(steps.getImportButton());
		JDialog input = dialog("Input scanlist string");
		// Typing the string and clicking OK in one event-thread call fills the modal dialog that
		// the queued import click opened.
		edt(() -> { find(input, JTextField.class).setText(SCANLIST); button(input, "OK").doClick(); return null; });
		// CH4 on row 2 is the last step, so seeing it shows that the whole import was parsed.
		waitParsed("Row 2: measure CH4 with DCV");
		assertEquals(rows(ROW1, ROW2), table());

		// Moving row 1 up swaps the rows and the selection follows the moved row to index 0; the
		// selected index is appended so that one assertion checks both.
		select(1, 0);
		press(steps.getUpButton());
		assertEquals(rows(ROW2, ROW1) + " @0", table() + " @" + selected());
		waitParsed("Row 1: measure CH4 with DCV"); // each change is parsed again
		press(steps.getDownButton());
		assertEquals(rows(ROW1, ROW2) + " @1", table() + " @" + selected());
		waitParsed("Row 2: measure CH4 with DCV");
		select(0, 0);
		// With row 0 selected, Add inserts an empty row at index 1, shown as [, ], between the two
		// existing rows.
		press(steps.getAddButton());
		assertEquals(rows(ROW1, "[, ]", ROW2), table());
		// Row 1 is now the empty row, so Delete restores the original two rows.
		select(1, 0);
		press(steps.getDeleteButton());
		assertEquals(rows(ROW1, ROW2), table());
		waitParsed("Row 2: measure CH4 with DCV");

		later(steps.getExportButton());
		JDialog export = dialog("Full scanlist string:");
		// Export after the moves, the add and the delete gives the imported string back unchanged.
		assertEquals(SCANLIST, edt(() -> find(export, JTextField.class).getText()));
		press(button(export, "Cancel"));

		// Deleting the first row makes the CH4 row row 1, and the reparse must describe it that
		// way.
		select(0, 0);
		press(steps.getDeleteButton());
		waitParsed("Row 1: measure CH4 with DCV");
	}

	@Test
	public void anUnknownChannelInACellIsReported() throws Exception {
		start(true);
		addRow("", "CH4=DCV");
		waitParsed("Row 1: measure CH4 with DCV");
		// Setting the cell directly starts a reparse; the unknown CH99 must fail it with both an
		// error dialog and a status that names the channel.
		edt(() -> { steps.getStepTable().setValueAt("CH99=DCV", 0, 1); return null; });
		JDialog error = dialog("Error parsing scanlist");
		assertTrue(message(error), message(error).contains("CH99"));
		assertTrue(sfp.getStatus(), sfp.getStatus().startsWith("Error parsing scanlist") && sfp.getStatus().contains("CH99"));
		press(button(error, "OK"));
	}

	@Test
	public void sweepWizardShowsTheRowsSweepAndOkWritesItIntoTheCell() throws Exception {
		start(true);
		addRow("K1", "CH1=DCV,CH2=DCV;CH3=RES");
		waitParsed("Row 1: measure CH3 with RES");
		select(0, 1);
		later(steps.getWizardButton()); // the "..." of the Sweep cell being edited
		SweepWizard wizard = (SweepWizard) dialog("Sweep Wizard");
		TableModel m = wizard.getModel();
		// Column 0 is read as enabled, 1 as channel, 2 as config, and 3 as a flag written as ';'
		// after the channel, else ','. For CH1..CH3 this gives CH1=DCV, CH2=DCV; CH3=RES; while
		// the sweep string drops the last separator.
		String ch4Config = edt(() -> {
			List<String> enabled = new ArrayList<String>();
			for (int r = 0; r < m.getRowCount(); r++)
				if ((Boolean) m.getValueAt(r, 0))
					enabled.add(m.getValueAt(r, 1) + "=" + m.getValueAt(r, 2) + (((Boolean) m.getValueAt(r, 3)) ? ";" : ","));
			assertEquals(16, m.getRowCount());
			assertEquals("[CH1=DCV,, CH2=DCV;, CH3=RES;]", enabled.toString());
			assertEquals("CH1=DCV,CH2=DCV;CH3=RES", wizard.getSweepString());
			assertEquals("CH4", m.getValueAt(3, 1));
			m.setValueAt(true, 3, 0); // and CH4 too, so that OK has something to write
			// CH4's config is read from the model rather than assumed, so the expected cell does
			// not depend on which config the wizard preselects.
			return (String) m.getValueAt(3, 2);
		});
		press(button(wizard, "OK"));
		waitParsed("Row 1: measure CH4 with " + ch4Config);
		// The ';' after CH3 comes from CH3's own flag, and CH4, now the last channel, gets no
		// trailing separator.
		assertEquals("CH1=DCV,CH2=DCV;CH3=RES;CH4=" + ch4Config, edt(() -> steps.getModel().getValueAt(0, 1)));
	}

	@Test
	public void setupWizardShowsTheRowsSetupAndOkWritesTheChosenChannels() throws Exception {
		start(true);
		addRow("K1", "CH4=DCV");
		waitParsed("Row 1: setup K1");
		select(0, 0);
		later(steps.getWizardButton()); // the "..." of the Setup cell being edited
		JDialog wizard = dialog("Setup Wizard");
		// Only the checkboxes selected when the wizard opens are collected, and they must be the
		// cell's K1. K2 is then toggled by its button text, and OK writes both, comma-separated.
		edt(() -> {
			List<String> chosen = new ArrayList<String>();
			for (JCheckBox b : components(wizard.getContentPane(), JCheckBox.class))
				if (b.isSelected())
					chosen.add(b.getText());
			assertEquals("[K1]", chosen.toString());
			button(wizard, "K2").doClick();
			button(wizard, "OK").doClick();
			return null;
		});
		waitParsed("Row 1: setup K1,K2");
		assertEquals("K1,K2", edt(() -> steps.getModel().getValueAt(0, 0)));
	}

	@Test
	public void dmmConfigsNewEditAndDelete() throws Exception {
		start(true);
		DmmConfigManager manager = openManager();
		JTable t = manager.getTable();
		// Each New is awaited on both the instrument and the table before the next one, because
		// waitConfigs also requires the New button to be enabled again.
		press(button(manager, "New"));
		waitConfigs(manager, "[DCV, RES, New]");
		press(button(manager, "New"));
		waitConfigs(manager, "[DCV, RES, New, New1]");

		// Column 1 is the function. The edit must reach both the instrument's stored settings and
		// the table cell before the option column is compared.
		edt(() -> { t.setValueAt(VTEXDmmFunctionEnum.VTEXDmmFunction2WireResistance, 2, 1); return null; });
		waitFor("New measuring 2-wire resistance", () -> "2-Wire Resistance".equals(setting("New", "Function"))
				&& t.getValueAt(2, 1) == VTEXDmmFunctionEnum.VTEXDmmFunction2WireResistance);
		// The option column must show the Option setting that the instrument now holds for New.
		assertEquals(setting("New", "Option"), edt(() -> t.getValueAt(2, 2).toString()));

		// Another config's edit starts from that config, not from the settings the last one left.
		edt(() -> { t.setValueAt("0.25", 3, 7); return null; });
		// Column 7 is the trigger delay: the typed 0.25 is stored as the number 0.25, and New1's
		// Function is still DC Volts, not New's resistance.
		waitFor("New1's trigger delay", () -> number("New1", "Trigger Delay") == 0.25 && "0.25".equals(t.getValueAt(3, 7)));
		assertEquals("DC Volts", setting("New1", "Function"));
		// Auto is stored as -1.0 and shown back as Auto.
		edt(() -> { t.setValueAt("Auto", 3, 7); return null; });
		waitFor("New1's automatic trigger delay", () -> number("New1", "Trigger Delay") == -1.0 && "Auto".equals(t.getValueAt(3, 7)));

		// Selection and Delete share one event-thread call, so the click sees row 2 selected.
		edt(() -> { t.setRowSelectionInterval(2, 2); button(manager, "Delete").doClick(); return null; });
		waitConfigs(manager, "[DCV, RES, New1]");
	}

	@Test
	public void aRenameToAnInvalidOrTakenNameIsRefusedAndKeepsTheConfig() throws Exception {
		start(true);
		DmmConfigManager manager = openManager();
		// Each pair is a new name and the error code that its refusal must show in the status.
		for (String[] rename : new String[][] { { "bad name", "FWDMM_E_INVALID_CONFIGURATION_NAME" }, { "DCV", "FWDMM_E_CONFIGURATION_NAME_EXISTS" } }) {
			// Clearing the status first keeps the previous iteration's error from satisfying this
			// iteration's wait.
			edt(() -> { sfp.statusInfo(""); manager.getTable().setValueAt(rename[0], 1, 0); return null; });
			waitFor("the refusal of " + rename[0], () -> sfp.getStatus().contains(rename[1]));
			assertTrue(sfp.getStatus(), sfp.getStatus().startsWith("Error while setting config value"));
			// A refused rename of row 1 leaves both names, and RES's settings, as they were.
			waitConfigs(manager, "[DCV, RES]");
			assertEquals("2-Wire Resistance", setting("RES", "Function"));
		}
	}

	@Test
	public void renamingAConfigTheScanlistUsesRewritesTheScanlist() throws Exception {
		start(true);
		addRow("K1", "CH1=DCV,CH2=DCV;CH3=RES");
		waitParsed("Row 1: measure CH1 with DCV");
		DmmConfigManager manager = openManager();
		// DCV is the config the row's sweep uses, so its rename is one the manager must offer to
		// carry into the scanlist.
		edt(() -> { manager.getTable().setValueAt("VOLTS", 0, 0); return null; });
		waitConfigs(manager, "[VOLTS, RES]");
		// Done goes through later because closing shows a modal offer; Yes replaces every DCV in
		// the cell with VOLTS.
		later(button(manager, "Done"));
		JDialog offer = dialog("DCV -> VOLTS");
		press(button(offer, "Yes"));
		waitParsed("Row 1: measure CH2 with VOLTS");
		assertEquals("CH1=VOLTS,CH2=VOLTS;CH3=RES", edt(() -> steps.getModel().getValueAt(0, 1)));
		assertFalse(edt(() -> manager.isVisible()));
	}

	@Test
	public void withoutADmmTheButtonSaysNoDmmModuleFound() throws Exception {
		start(false);
		// Without a DMM the config button shows an error instead of the manager, and the loop
		// checks that no manager window is visible afterwards.
		later(steps.getDmmConfigButton());
		JDialog error = dialog("No DMM module found");
		press(button(error, "OK"));
		for (Window w : Window.getWindows())
			assertFalse(w instanceof DmmConfigManager && w.isVisible());
	}

	/* ---------- The panel as a user drives it */

	private static <T> T edt(Callable<T> c) throws Exception {
		// The list carries the callable's result out of the lambda; get(0) relies on onEdt having
		// run the call before it returns.
		List<T> result = new ArrayList<T>();
		onEdt(() -> result.add(c.call()));
		return result.get(0);
	}

	private static void press(AbstractButton b) throws Exception {
		edt(() -> { b.doClick(); return null; });
	}

	/** For buttons that open a modal dialog: the click waits for the dialog to close. */
	private static void later(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	private void select(int row, int col) throws Exception {
		// changeSelection picks the cell as a click would: select(0, 1) is the Sweep cell and
		// select(0, 0) the Setup cell that the wizard button then edits.
		edt(() -> { steps.getStepTable().changeSelection(row, col, false, false); return null; });
	}

	private int selected() throws Exception {
		return edt(() -> steps.getStepTable().getSelectedRow());
	}

	private void addRow(String setup, String sweep) throws Exception {
		edt(() -> { steps.getModel().addRow(new Object[] { setup, sweep }); return null; });
	}

	private String table() throws Exception {
		// The steps list's toString, such as [[K1, CH1=DCV,CH2=DCV;CH3=RES], [, CH4=DCV]], which
		// rows builds from ROW1 and ROW2 for comparison.
		return edt(() -> steps.getSteps().toString());
	}

	private static String rows(String... rows) {
		return "[" + String.join(", ", rows) + "]";
	}

	/** Waits for a parse that succeeded and made the step described. */
	private void waitParsed(String step) throws Exception {
		// The status alone could be left over from an earlier parse; requiring the described step
		// ties the wait to the edit just made.
		waitFor("a parse with step " + step, () -> "Scanlist parsing complete.".equals(sfp.getStatus())
				&& steps.getScanlist().getSteps().stream().anyMatch(s -> s.describe().equals(step)));
	}

	/** The shown dialog titled {@code text}, or whose option pane message holds it. */
	private static JDialog dialog(String text) throws Exception {
		List<JDialog> found = new ArrayList<JDialog>();
		// Dialogs with no option pane give an empty message, so they match only by title.
		waitFor("a dialog: " + text, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && (text.equals(((JDialog) w).getTitle()) || message((JDialog) w).contains(text)))
					found.add((JDialog) w);
			return !found.isEmpty();
		});
		// When several dialogs match, the first one in Window.getWindows order is returned.
		return found.get(0);
	}

	private static String message(JDialog d) {
		JOptionPane pane = find(d.getContentPane(), JOptionPane.class);
		return pane == null ? "" : String.valueOf(pane.getMessage());
	}

	private static AbstractButton button(Container root, String text) {
		for (AbstractButton b : components(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("No button " + text);
	}

	private static void closeDialogs() throws Exception {
		Window[] windows = Window.getWindows();
		// Each visible dialog is hidden on the event thread, walking the array from its end;
		// hiding a modal dialog releases the click that opened it.
		for (int i = windows.length - 1; i >= 0; i--)
			if (windows[i] instanceof Dialog && windows[i].isVisible()) {
				Window w = windows[i];
				edt(() -> { w.setVisible(false); return null; });
			}
	}

	/* ---------- DMM configurations: the manager and the stand-in */

	private DmmConfigManager openManager() throws Exception {
		later(steps.getDmmConfigButton());
		DmmConfigManager manager = (DmmConfigManager) dialog("DMM Configuration Manager");
		waitConfigs(manager, "[DCV, RES]");
		// The first load ends by listing the configs whose renames it tracks; a rename made before
		// that would be forgotten.
		waitFor("the first load", () -> manager.getRenamed().keySet().size() == 2);
		return manager;
	}

	/** Waits until the stand-in holds and the manager shows these configs, ready for more. */
	private void waitConfigs(DmmConfigManager manager, String names) throws Exception {
		waitFor("configs " + names, () -> {
			List<Object> shown = new ArrayList<Object>();
			for (int r = 0; r < manager.getTable().getRowCount(); r++)
				shown.add(manager.getTable().getValueAt(r, 0));
			// The table's names and the instrument's names must both equal the list in order;
			// LinkedHashMap keeps the instrument's order in stored().
			return names.equals(shown.toString()) && names.equals(stored().keySet().toString())
					&& button(manager, "New").isEnabled();
		});
	}

	/** A setting of a config the stand-in holds; null while it holds no such config (an edit re-saves it). */
	private Object setting(String config, String key) throws Exception {
		JSONObject settings = stored().get(config);
		// opt gives null when the config lacks the key.
		return settings == null ? null : settings.opt(key);
	}

	private double number(String config, String key) throws Exception {
		Object n = setting(config, key);
		// NaN makes any == comparison in a wait false until the setting is a number.
		return n instanceof Number ? ((Number) n).doubleValue() : Double.NaN;
	}

	/** The configs the stand-in holds, read again when an edit deleted one between the count and its read. */
	private Map<String, JSONObject> stored() throws Exception {
		// Loops until one full read completes without the invalid-index error.
		while (true) {
			try {
				Map<String, JSONObject> configs = new LinkedHashMap<String, JSONObject>();
				for (String json : DmmCore.getJsonConfigs(client, DMM)) {
					JSONObject o = new JSONObject(json);
					// Each JSON object's first key is taken as the config name and its value as
					// the settings object.
					String name = JSONObject.getNames(o)[0];
					configs.put(name, o.getJSONObject(name));
				}
				return configs;
			} catch (Client.RetvalException e) {
				// Any other return code, or any other exception, ends the loop and fails the
				// caller.
				if ((Integer) e.getRetval() != DmmErrors.FWDMM_E_INVALID_CONFIGURATION_INDEX)
					throw e;
			}
		}
	}
}
