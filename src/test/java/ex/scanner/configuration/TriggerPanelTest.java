/*
 * Checks the Scanner tab's trigger panel end to end: combo boxes and slope checkboxes are set as a
 * user would. The scan triggers on both slots and the LXI routes are then read back from the
 * instrument through a separate client. setUp shortens the panel's monitor period by reflection,
 * starts the instrument, connects the panel and waits until its combos are filled; tearDown hides
 * any alarm dialog before disconnecting. Most checks poll with waitFor, because the panel applies
 * choices on its own schedule.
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
import ex.scanner.ScanCore;
import ex.scanner.ScannerSfp;
import ex.spec.Common;
import ex.spec.CommonConstants.ScanTriggerEnum;
import ex.spec.CommonConstants.ScanWhichEnum;
import ex.spec.Lxisync;
import ex.spec.LxisyncConstants.VTEXSystemEventDriveModeEnum;
import ex.stub.Instrument;

import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Triggers, alarms and reset through the Scanner tab, against the stand-in instrument: what the
 * panel applies is read back from the instrument with a client of the test's own.
 */
public class TriggerPanelTest
{
	/**
	 * Indexes into the panel's combo boxes and slope checkboxes, counted in component order.
	 */
	private static final int ARM = 0, STEP_TRIGGER = 1, STEP_COMPLETE = 2, SCAN_COMPLETE = 3;
	/**
	 * Slots whose scan triggers must all agree; everySlot checks each of them.
	 */
	private static final int[] SLOTS = { 1, 2 };
	/**
	 * Drive modes as ints, for equals against what getRouteDestinationDriveMode returns.
	 */
	private static final int DRIVEN = VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven.intValue();
	private static final int OFF = VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff.intValue();

	private Instrument instrument;
	private Client client;
	private ScannerSfp sfp;
	private ConfigPanel config;
	private TriggerPanel panel;

	@Before
	public void setUp() throws Exception {
		// The monitor polls every 5 s; a shorter period keeps the test short.
		Field refresh = TriggerPanel.class.getDeclaredField("MONITOR_REFRESH_MSEC");
		// setInt with a null target writes the static field. It is set before the panel connects,
		// and the test later sleeps 2500 ms to cover more than two 1000 ms periods.
		refresh.setAccessible(true);
		refresh.setInt(null, 1000);

		instrument = Instrument.start(0);
		client = new Client();
		client.open("127.0.0.1:" + instrument.getPort());
		sfp = SwingTestSupport.connect(instrument);
		config = find(sfp, ConfigPanel.class);
		panel = config.getTriggerPanel();
		// More than two arm items and more than one scan-complete item is taken to mean that the
		// lists have been filled.
		waitFor("the trigger panel", new Callable<Boolean>() { public Boolean call() {
			return combo(ARM).isEnabled() && combo(ARM).getItemCount() > 2 && combo(SCAN_COMPLETE).getItemCount() > 1;
		} });
	}

	@After
	public void tearDown() throws Exception {
		// Alarm dialogs left open, for example by a failed test, are hidden before disconnecting.
		for (Window w : Window.getWindows())
			if (w instanceof AlarmDialog)
				onEdt(hide(w));
		SwingTestSupport.disconnect(sfp);
		client.close();
		instrument.close();
	}

	@Test
	public void triggersReachEverySlotAndTheRoutesAndTheMonitorRepairsASlot() throws Exception {
		choose(ARM, "Software");
		// The arm choice lands in each slot's init-in trigger; Software maps to
		// ScanTriggerSwTrigFunc.
		waitFor("Software scan trigger on every slot", new Callable<Boolean>() { public Boolean call() throws Exception {
			return everySlot(ScanWhichEnum.ScanWhichInitIn, ScanTriggerEnum.ScanTriggerSwTrigFunc);
		} });

		choose(STEP_COMPLETE, "LXI0");
		waitFor("step complete routed to LXI0", new Callable<Boolean>() { public Boolean call() throws Exception {
			// Step Complete on LXI0 puts BPL3 in every slot's secondary-out trigger and drives
			// LXI0 from BPL3 through the inverted source list.
			return everySlot(ScanWhichEnum.ScanWhichSecondaryOut, ScanTriggerEnum.ScanTriggerBPL3)
					&& route("LXI0", DRIVEN, "", "BPL3");
		} });

		choose(SCAN_COMPLETE, "DIO0");
		waitFor("scan complete routed to DIO0", new Callable<Boolean>() { public Boolean call() throws Exception {
			// Scan Complete on DIO0 does the same with BPL5 and the complete-out trigger.
			return everySlot(ScanWhichEnum.ScanWhichCompleteOut, ScanTriggerEnum.ScanTriggerBPL5)
					&& route("DIO0", DRIVEN, "", "BPL5");
		} });

		// Flip the slope of Step Complete Out: the line now follows the plain source list.
		onEdt(new Callable<Void>() { public Void call() { slope(STEP_COMPLETE).doClick(); return null; } });
		waitFor("the flipped slope", new Callable<Boolean>() { public Boolean call() throws Exception {
			return route("LXI0", DRIVEN, "BPL3", "");
		} });
		waitFor("the controls back", new Callable<Boolean>() { public Boolean call() { return combo(STEP_COMPLETE).isEnabled(); } });

		// Behind the panel's back: the monitor finds the slots disagree and applies the panel's
		// settings again.
		ScanCore.scanSetTrigger(client, 2, ScanWhichEnum.ScanWhichSecondaryOut, ScanTriggerEnum.ScanTriggerNone, false);
		// The read-back confirms that slot 2 was really changed before the monitor is awaited.
		assertEquals(ScanTriggerEnum.ScanTriggerNone.intValue(), trigger(2, ScanWhichEnum.ScanWhichSecondaryOut));
		waitFor("the monitor to repair slot 2", new Callable<Boolean>() { public Boolean call() throws Exception {
			return everySlot(ScanWhichEnum.ScanWhichSecondaryOut, ScanTriggerEnum.ScanTriggerBPL3);
		} });

		// After further monitor passes the panel still shows what the instrument holds.
		Thread.sleep(2500);
		// Each combo and slope must still show the choices made above.
		onEdt(new Callable<Void>() { public Void call() {
			assertEquals("Software", combo(ARM).getSelectedItem());
			assertEquals("LXI0", combo(STEP_COMPLETE).getSelectedItem());
			assertEquals("DIO0", combo(SCAN_COMPLETE).getSelectedItem());
			assertFalse(slope(STEP_COMPLETE).isSelected());
			assertTrue(slope(SCAN_COMPLETE).isSelected());
			return null;
		} });
		assertTrue(everySlot(ScanWhichEnum.ScanWhichInitIn, ScanTriggerEnum.ScanTriggerSwTrigFunc));
		assertTrue(route("LXI0", DRIVEN, "BPL3", ""));
		assertTrue(route("DIO0", DRIVEN, "", "BPL5"));
	}

	@Test
	public void alarmConfigureNowAndOkWriteAndReadBack() throws Exception {
		choose(ARM, "ALARM0");
		// ALARM0 as the arm source puts BPL4 in every slot's init-in trigger and drives BPL4 from
		// ALARM0 through the inverted list.
		waitFor("ALARM0 routed to the scan trigger line", new Callable<Boolean>() { public Boolean call() throws Exception {
			return everySlot(ScanWhichEnum.ScanWhichInitIn, ScanTriggerEnum.ScanTriggerBPL4)
					&& route("BPL4", DRIVEN, "", "ALARM0");
		} });

		// Configure reads the alarm as the instrument holds it.
		final AlarmDialog dialog = openAlarmDialog();
		final List<JTextField> fields = components(dialog.getContentPane(), JTextField.class);
		// The dialog's text fields in component order are taken as time, period and repeat count.
		final JTextField time = fields.get(0), period = fields.get(1), repeat = fields.get(2);
		// The instrument's alarm starts with zero time, shown with nine decimals, zero period and
		// zero repeats.
		assertEquals("0.000000000", text(time));
		assertEquals("0.0", text(period));
		assertEquals("0", text(repeat));

		// Now fills in the instrument's time.
		onEdt(new Callable<Void>() { public Void call() { button(dialog, "Now").doClick(); return null; } });
		// Now has filled in the instrument's time once the text differs from the zero time.
		waitFor("the time from Now", new Callable<Boolean>() { public Boolean call() { return !time.getText().equals("0.000000000"); } });
		double shown = Double.parseDouble(text(time));
		assertEquals(systemTime(), shown, 5.0);

		// OK writes time, period and repeat count, and enables the alarm.
		String[] parts = text(time).split("\\.");
		// Two whole seconds are added while the fraction text is kept: 100.123456789 becomes
		// 102.123456789.
		final String at = (Long.parseLong(parts[0]) + 2) + "." + parts[1];
		onEdt(new Callable<Void>() { public Void call() {
			time.setText(at);
			period.setText("0.25");
			repeat.setText("2");
			button(dialog, "OK").doClick();
			return null;
		} });
		waitFor("the dialog to close", new Callable<Boolean>() { public Boolean call() { return !dialog.isVisible(); } });
		assertEquals("Saved ALARM0 configuration.", sfp.getStatus());
		// Seconds and fraction are read separately: the seconds must equal the whole part, and the
		// fraction must match 0. plus the fraction digits to within 1e-9.
		assertEquals(Long.parseLong(parts[0]) + 2, (Double) lxi(Lxisync.Req.getRouteAlarmTimeSeconds, "ALARM0"), 0.0);
		assertEquals(Double.parseDouble("0." + parts[1]), (Double) lxi(Lxisync.Req.getRouteAlarmTimeFraction, "ALARM0"), 1e-9);
		assertEquals(0.25, (Double) lxi(Lxisync.Req.getRouteAlarmPeriod, "ALARM0"), 0.0);
		assertEquals(2, lxi(Lxisync.Req.getRouteAlarmRepeatCount, "ALARM0"));

		// Configure again shows what was written.
		openAlarmDialog();
		// The return value is ignored: the test keeps using the first dialog and its fields,
		// relying on Configure showing that same dialog again.
		assertEquals(Double.parseDouble(at), Double.parseDouble(text(time)), 1e-6);
		assertEquals("0.25", text(period));
		assertEquals("2", text(repeat));

		// A period that is not a number is reported and nothing is written.
		onEdt(new Callable<Void>() { public Void call() {
			// A non-numeric period must be refused while the dialog stays open.
			period.setText("fast");
			button(dialog, "OK").doClick();
			return null;
		} });
		// No state change marks the refusal, so the test sleeps, then makes an empty event-thread
		// call to let work queued before it finish before the status is read.
		Thread.sleep(1000);
		onEdt(new Callable<Void>() { public Void call() { return null; } });
		assertTrue(sfp.getStatus(), sfp.getStatus().contains("Invalid repeat count, time, or period input"));
		assertTrue(dialog.isVisible());
		// The instrument still holds the earlier 0.25 period and repeat count of 2.
		assertEquals(0.25, (Double) lxi(Lxisync.Req.getRouteAlarmPeriod, "ALARM0"), 0.0);
		assertEquals(2, lxi(Lxisync.Req.getRouteAlarmRepeatCount, "ALARM0"));
		onEdt(new Callable<Void>() { public Void call() { button(dialog, "Cancel").doClick(); return null; } });
	}

	@Test
	public void resetPutsTriggersAndRoutesBackToTheirDefaults() throws Exception {
		choose(ARM, "Software");
		choose(STEP_COMPLETE, "LXI0");
		choose(SCAN_COMPLETE, "DIO0");
		waitFor("the settings on the instrument", new Callable<Boolean>() { public Boolean call() throws Exception {
			return everySlot(ScanWhichEnum.ScanWhichInitIn, ScanTriggerEnum.ScanTriggerSwTrigFunc)
					&& route("LXI0", DRIVEN, "", "BPL3") && route("DIO0", DRIVEN, "", "BPL5");
		} });
		onEdt(new Callable<Void>() { public Void call() {
			// Arm count 3 and an extra step row give reset something to put back: 1, and no steps.
			panel.getArmCountField().setValue(3);
			config.getStepsPanel().getModel().addRow(new Object[] { "K1", "" });
			return null;
		} });

		// The panel is disabled while it resets, which also stops its monitor.
		onEdt(new Callable<Void>() { public Void call() { config.setEnabled(false); return null; } });
		// doReset runs inside the onEdt call, so the reads that follow need no waiting.
		onEdt(new Callable<Void>() { public Void call() throws Exception { config.doReset(); return null; } });
		onEdt(new Callable<Void>() { public Void call() { config.setEnabled(true); return null; } });

		// After reset every slot holds BPL5 for init-in and complete-out, BPL3 for secondary in
		// and out, and BPL0 for primary in and out.
		assertTrue(everySlot(ScanWhichEnum.ScanWhichInitIn, ScanTriggerEnum.ScanTriggerBPL5));
		assertTrue(everySlot(ScanWhichEnum.ScanWhichCompleteOut, ScanTriggerEnum.ScanTriggerBPL5));
		assertTrue(everySlot(ScanWhichEnum.ScanWhichSecondaryIn, ScanTriggerEnum.ScanTriggerBPL3));
		assertTrue(everySlot(ScanWhichEnum.ScanWhichSecondaryOut, ScanTriggerEnum.ScanTriggerBPL3));
		assertTrue(everySlot(ScanWhichEnum.ScanWhichPrimaryIn, ScanTriggerEnum.ScanTriggerBPL0));
		assertTrue(everySlot(ScanWhichEnum.ScanWhichPrimaryOut, ScanTriggerEnum.ScanTriggerBPL0));
		// Every destination the instrument lists must be off, with empty source lists.
		for (String dest : ((String) lxi(Lxisync.Req.getRouteDestinationList)).split(","))
			assertTrue(dest, route(dest, OFF, "", ""));
		onEdt(new Callable<Void>() { public Void call() {
			assertEquals("Immediate", combo(ARM).getSelectedItem());
			assertEquals("Immediate", combo(STEP_TRIGGER).getSelectedItem());
			assertEquals("None", combo(STEP_COMPLETE).getSelectedItem());
			assertEquals("None", combo(SCAN_COMPLETE).getSelectedItem());
			assertEquals(1, ((Number) panel.getArmCountField().getValue()).intValue());
			assertEquals(0.0, ((Number) panel.getScanDelayField().getValue()).doubleValue(), 0.0);
			assertEquals(0, config.getStepsPanel().getSteps().size());
			return null;
		} });
	}

	/* ---------- The panel as a user sees it */

	@SuppressWarnings("rawtypes")
	private JComboBox combo(int row) {
		// The row-th JComboBox under the panel, so the row indexes rely on the panel's component
		// order.
		return components(panel, JComboBox.class).get(row);
	}

	private JCheckBox slope(int row) {
		return components(panel, JCheckBox.class).get(row);
	}

	/** Chooses an item as a user does, then waits for the panel to have applied it. */
	private void choose(final int row, final String item) throws Exception {
		// Waiting for enabled first keeps a new choice from being set while a previous one is
		// still being applied. The final wait passes once the row is enabled again and still shows
		// the item.
		waitFor("row " + row + " enabled", new Callable<Boolean>() { public Boolean call() { return combo(row).isEnabled(); } });
		onEdt(new Callable<Void>() { public Void call() { combo(row).setSelectedItem(item); return null; } });
		waitFor(item + " applied", new Callable<Boolean>() { public Boolean call() {
			return combo(row).isEnabled() && item.equals(combo(row).getSelectedItem());
		} });
	}

	/** Presses Configure on the Scan Trigger In row and waits for the alarm to be read. */
	private AlarmDialog openAlarmDialog() throws Exception {
		final AbstractButton configure = button(panel, "Configure"); // the Scan Trigger In row's
		// Queued rather than run through onEdt, so the test thread stays free to poll for the
		// dialog.
		SwingUtilities.invokeLater(new Runnable() { public void run() { configure.doClick(); } });
		final AlarmDialog[] dialog = new AlarmDialog[1];
		waitFor("the alarm dialog", new Callable<Boolean>() { public Boolean call() {
			for (Window w : Window.getWindows())
				if (w instanceof AlarmDialog && w.isVisible())
					dialog[0] = (AlarmDialog) w;
			// The dialog counts as ready only when OK is enabled and the status reports that the
			// alarm was read.
			return dialog[0] != null && button(dialog[0], "OK").isEnabled()
					&& sfp.getStatus().equals("Got ALARM0 configuration.");
		} });
		return dialog[0];
	}

	private static AbstractButton button(Container root, String text) {
		for (AbstractButton b : components(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("No button " + text);
	}

	private static String text(final JTextField field) throws Exception {
		final String[] text = new String[1];
		onEdt(new Callable<Void>() { public Void call() { text[0] = field.getText(); return null; } });
		return text[0];
	}

	private static Callable<Void> hide(final Window w) {
		return new Callable<Void>() { public Void call() { w.setVisible(false); return null; } };
	}

	/* ---------- The instrument, read with the test's own client */

	private Object lxi(Lxisync.Req req, Object... args) throws Exception {
		// The response is built from the request's name and sent to target 0. The value is
		// argument 1, or null when there is no second argument.
		Client.Operation resp = Client.opCreate(Lxisync.Resp.valueOf(req.name()));
		client.opSendRecv(0, new Client.Operation[] { Client.opCreate(req, args) }, new Client.Operation[] { resp });
		return resp.getArgs().length > 1 ? resp.getArg(1) : null;
	}

	private double systemTime() throws Exception {
		Client.Operation resp = Client.opCreate(Lxisync.Resp.getSystemTime);
		client.opSendRecv(0, new Client.Operation[] { Client.opCreate(Lxisync.Req.getSystemTime) }, new Client.Operation[] { resp });
		// Seconds plus fraction, arguments 1 and 2 of the response.
		return (Double) resp.getArg(1) + (Double) resp.getArg(2);
	}

	private int trigger(int slot, ScanWhichEnum which) throws Exception {
		Client.Operation resp = Client.opCreate(Common.Resp.scanGetTrigger);
		client.opSendRecv(slot, new Client.Operation[] { Client.opCreate(Common.Req.scanGetTrigger, which.intValue()) },
				new Client.Operation[] { resp });
		return (Integer) resp.getArg(Common.Resp.scanGetTrigger_trigger);
	}

	private boolean everySlot(ScanWhichEnum which, ScanTriggerEnum value) throws Exception {
		for (int slot : SLOTS)
			if (trigger(slot, which) != value.intValue())
				return false;
		return true;
	}

	private boolean route(String dest, int mode, String sources, String inverted) throws Exception {
		// equals compares the drive mode as a boxed Integer and the source lists as strings, where
		// an empty list is "".
		return lxi(Lxisync.Req.getRouteDestinationDriveMode, dest).equals(mode)
				&& lxi(Lxisync.Req.getRouteDestinationSourcesList, dest).equals(sources)
				&& lxi(Lxisync.Req.getRouteDestinationInvertedSourcesList, dest).equals(inverted);
	}
}
