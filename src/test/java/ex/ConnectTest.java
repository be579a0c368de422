/*
 * Tests that connecting the panel to an Instrument discovers a switch in slot 1 and a DMM in slot
 * 2 and fills the Device Information tab, and that stop and disconnect leave that tab and the
 * system buttons cleared. It also tests that connecting to a port nobody listens on only warns
 * through the status, and that a Client call answered with an error status leaves the same
 * connection usable. Each test gets a fresh Instrument from setUp, and tearDown disconnects the
 * panel before closing the instrument.
 */
package ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static ex.SwingTestSupport.find;
import static ex.SwingTestSupport.onEdt;
import static ex.SwingTestSupport.waitFor;

import ex.scanner.InfoPanel;
import ex.scanner.ScannerSfp;
import ex.scanner.configuration.SystemButtonPanel;
import ex.spec.Common;
import ex.stub.Instrument;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTextPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Start, connect and discovery of the front panel against the stand-in instrument, and the
 * client's error path.
 */
public class ConnectTest
{
	private Instrument instrument;
	/**
	 * Stays null in a test that makes no panel; SwingTestSupport.disconnect skips null, so
	 * tearDown works for every test.
	 */
	private ScannerSfp sfp;

	@Before
	public void setUp() throws Exception {
		instrument = Instrument.start(0);
	}

	@After
	public void tearDown() throws Exception {
		SwingTestSupport.disconnect(sfp);
		instrument.close();
	}

	/**
	 * Called from the test thread; the titles come back in tab order, but the callers only check
	 * membership.
	 */
	private static List<String> tabTitles(ScannerSfp sfp) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < sfp.getTabbedPane().getTabCount(); i++)
			titles.add(sfp.getTabbedPane().getTitleAt(i));
		return titles;
	}

	@Test
	public void connectDiscoversSlotsAndShowsDeviceInformation() throws Exception {
		sfp = SwingTestSupport.connect(instrument);
		// Copied into a list for indexed access; connect has already waited until getSlots is not
		// null.
		List<Slot> slots = new ArrayList<Slot>(sfp.getSlots());
		assertEquals(2, slots.size());
		assertEquals(1, slots.get(0).getIndex());
		assertEquals(Slot.Type.Switch, slots.get(0).getType());
		assertEquals(Slot.Type.DMM, slots.get(1).getType());
		assertEquals(2, sfp.getDmmSlot());
		assertTrue(tabTitles(sfp).contains("Device Information"));
		assertTrue(tabTitles(sfp).contains("Scanner"));

		final JTextPane info = find(sfp, JTextPane.class);
		// The text is filled after connect returns, so it is polled on the event thread every 50
		// ms, for at most 15 s.
		waitFor("device information", new Callable<Boolean>() { public Boolean call() {
			return info.getText().contains("Firmware Version") && info.getText().contains("Slot 2");
		} });
		assertTrue(info.getText().contains("3.14.1"));
		assertTrue(info.getText().contains("Switch"));

		// Stopped while its query runs, the tab stays cleared and the query ends quietly.
		final InfoPanel panel = find(sfp, InfoPanel.class);
		// start and stop run in one event-thread task, so stop comes before any result of the
		// query can be delivered.
		onEdt(new Callable<Void>() { public Void call() { panel.start(); panel.stop(); return null; } });
		waitFor("the query to end", new Callable<Boolean>() { public Boolean call() { return !sfp.inProgress(); } });
		// An empty task queued after the query has ended runs only once every event queued before
		// it has run, so the checks below see the final text.
		onEdt(new Callable<Void>() { public Void call() { return null; } });
		assertFalse(info.getText().contains("Firmware Version"));
		// The status is the assertion message, so a failure shows what was reported.
		assertFalse(sfp.getStatus(), sfp.getStatus().startsWith("Failed to query"));

		final SystemButtonPanel system = find(sfp, SystemButtonPanel.class);
		// onEdt returns only after disconnect has run, so the checks below need no wait.
		onEdt(new Callable<Void>() { public Void call() { sfp.disconnect(); return null; } });
		assertNull(sfp.getSlots());
		assertTrue(!info.getText().contains("Firmware Version"));
		assertFalse(system.getResetButton().isEnabled() || system.getSaveButton().isEnabled() || system.getLoadButton().isEnabled());
	}

	@Test
	public void connectWithNoInstrumentWarns() throws Exception {
		// A ServerSocket bound to port 0 gets a free port, and is closed again so nothing listens
		// there when connect tries it.
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		onEdt(new Callable<Void>() { public Void call() {
			sfp = new ScannerSfp();
			sfp.init();
			sfp.connect("127.0.0.1:" + port);
			return null;
		} });
		// connect reports the failure through the status text rather than by throwing, so the test
		// polls for it.
		waitFor("warning", new Callable<Boolean>() { public Boolean call() { return sfp.getStatus().startsWith("Failed to connect"); } });
		assertNull(sfp.getSlots());
	}

	@Test
	public void failedCallLeavesConnectionInStep() throws Exception {
		Client client = new Client();
		client.open("127.0.0.1:" + instrument.getPort());
		try {
			// opSendRecv throws RetvalException when the answer carries a nonzero status.
			client.opSendRecv(9, new Client.Operation[] { Client.opCreate(Common.Req.pluginType) },
					new Client.Operation[] { Client.opCreate(Common.Resp.pluginType) });
			fail("An empty slot must answer an error status");
		} catch (Client.RetvalException e) {
			assertTrue(((Integer) e.getRetval()) != 0);
		}
		Client.Operation resp = Client.opCreate(Common.Resp.pluginType);
		// The same connection must still work: this call's answer must be its own, read in step
		// after the error answer above.
		client.opSendRecv(2, new Client.Operation[] { Client.opCreate(Common.Req.pluginType) },
				new Client.Operation[] { resp });
		assertEquals(2, resp.getArg(1));
		client.close();
	}
}
