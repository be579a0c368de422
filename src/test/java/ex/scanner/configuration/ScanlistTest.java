package ex.scanner.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ex.Client;
import ex.Slot;
import ex.dmm.DmmCore;
import ex.scanner.configuration.ScanStep.DmmConfigSubStep;
import ex.scanner.configuration.ScanStep.SubStep;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.stub.Instrument;
import ex.switchx.path.ConnectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scanlist parsing against the stand-in: slot 1 switch (CH1..CH16 on relays 0..15, buses 2W/4W/I
 * on relays 24/25/26, setup-only K1..K4 on relays 32..35), slot 2 DMM with configs DCV (index 0)
 * and RES (index 1).
 */
public class ScanlistTest {
	private static final int SWITCH = 1, DMM = 2;
	/**
	 * Relay 24 is bit 24 of word 0, so a channel on the 2W bus shows as its bit or'ed with this.
	 */
	private static final int BUS_2W = 1 << 24;
	private static Instrument instrument;
	private static Client client;
	private static Scanlist scanlist;

	@BeforeClass
	public static void setUp() throws Exception {
		instrument = Instrument.start(0);
		client = new Client();
		client.open("127.0.0.1:" + instrument.getPort());
		DmmCore.setFunction(client, DMM, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		DmmCore.saveConfiguration(client, DMM, "DCV");
		DmmCore.setFunction(client, DMM, VTEXDmmFunctionEnum.VTEXDmmFunction2WireResistance);
		DmmCore.saveConfiguration(client, DMM, "RES");
		scanlist = new Scanlist();
		scanlist.initialize(client, Arrays.asList(new Slot(SWITCH, Slot.Type.Switch, "SW"), new Slot(DMM, Slot.Type.DMM, "DMM")));
	}

	@AfterClass
	public static void tearDown() {
		client.close();
		instrument.close();
	}

	private static Vector<Vector<Object>> rows(String... cells) {
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		// Cells come in setup and sweep pairs; an odd count throws on the missing sweep cell.
		for (int i = 0; i < cells.length; i += 2)
			rows.add(new Vector<Object>(Arrays.asList(cells[i], cells[i + 1])));
		return rows;
	}

	private static List<ScanStep> parse(String... cells) throws Exception {
		scanlist.parseScanlist(rows(cells));
		return scanlist.getSteps();
	}

	private static SubStep sw(ScanStep s) { return s.getSteps().get(SWITCH); }
	private static SubStep dmm(ScanStep s) { return s.getSteps().get(DMM); }

	@Test
	public void parsesSetupSweepAndBreakBeforeMake() throws Exception {
		List<ScanStep> steps = parse("K1", "CH1=DCV,CH2=DCV;CH3=RES", "", "CH4=DCV");
		List<String> measured = new ArrayList<String>();
		for (ScanStep s : steps)
			if (s.getMeasuredChannel() != null)
				measured.add(s.getMeasuredChannel());
		assertEquals(Arrays.asList("CH1", "CH2", "CH3", "CH4"), measured);
		// That is 11 steps: setup K1, connect and measure CH1, CH2 and CH3 (with an open of CH2
		// before CH3), then the row 2 setup and the connect and measure of CH4.
		assertEquals(11, steps.size());

		// setup step: K1 (relay 32) closed, nothing else
		assertArrayEquals(new int[] { 0, 1 }, sw(steps.get(0)).data);
		// connect CH1 to the 2W bus, K1 stays closed, DCV (index 0) loaded
		assertArrayEquals(new int[] { 1 | BUS_2W, 1 }, sw(steps.get(1)).data);
		assertEquals(0, ((DmmConfigSubStep) dmm(steps.get(1))).getConfigIndex());
		// measure: one reading, relays untouched
		assertTrue(dmm(steps.get(2)).h.read);
		assertEquals(0, sw(steps.get(2)).data.length);
		assertEquals(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts, steps.get(2).getFunction());
		// ',' : CH2 replaces CH1 in one step, same config so no reload
		assertArrayEquals(new int[] { 2 | BUS_2W, 1 }, sw(steps.get(3)).data);
		assertEquals(0, dmm(steps.get(3)).data.length);
		// ';' : CH2 is opened before CH3 connects
		assertTrue(steps.get(5).describe().contains("open CH2"));
		assertArrayEquals(new int[] { 0, 1 }, sw(steps.get(5)).data);
		// a changed config is loaded with the connect
		assertEquals(1, ((DmmConfigSubStep) dmm(steps.get(6))).getConfigIndex());
		// row end waits for the step trigger, the last step ends the scan
		assertTrue(sw(steps.get(7)).h.stie && !sw(steps.get(7)).h.abort);
		assertTrue(dmm(steps.get(10)).h.abort && sw(steps.get(10)).h.abort);
		// row 2 setup opens everything (K1 included)
		assertArrayEquals(new int[] { 0, 0 }, sw(steps.get(8)).data);
	}

	private static void assertParseFails(String setup, String sweep, String what) throws Exception {
		// A failed parse must leave the previous steps in place, which the final assert checks.
		List<ScanStep> before = scanlist.getSteps();
		try {
			parse(setup, sweep);
			fail("parsed " + setup + "|" + sweep);
		} catch (ConnectionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(what));
		}
		assertEquals(before, scanlist.getSteps());
	}

	@Test
	public void rejectsUnknownChannelConfigAndMissingBus() throws Exception {
		// A good parse first, so the failures below have steps to keep.
		parse("", "CH1=DCV");
		assertParseFails("", "CH1=NOPE", "NOPE");
		assertParseFails("K9", "CH1=DCV", "K9");
		// K1 is setup-only, so it cannot be routed to the bus the DMM measures on.
		assertParseFails("", "K1=DCV", "cannot reach the 2W bus");
	}

	@Test
	public void encodesSwitchDeltasFromFirstDifferingWord() throws Exception {
		// Three rows with empty sweeps give only setup steps: K1 is word 1 value 1, and K1,K2 is
		// value 3.
		List<ScanStep> steps = parse("K1", "", "K1,K2", "", "K1,K2", "");
		assertEquals(3, steps.size());
		// only word 1 differs: offset 1, one word
		SubStep second = sw(steps.get(1));
		assertEquals(1, second.h.offset_repeat);
		assertEquals(1, second.h.length);
		assertArrayEquals(new int[] { 3 }, second.data);
	}

	@Test
	public void lastChannelIsNearestMeasuredAtOrBefore() throws Exception {
		parse("K1", "CH1=DCV,CH2=DCV;CH3=RES", "", "CH4=DCV");
		// Step 0 is the setup, and no channel has been measured yet.
		assertNull(scanlist.getLastChannel(0));
		assertEquals("CH1", scanlist.getLastChannel(2));
		// Step 3 connects CH2, but the nearest measurement at or before it is still CH1.
		assertEquals("CH1", scanlist.getLastChannel(3));
		// An index past the end gives the last channel measured.
		assertEquals("CH4", scanlist.getLastChannel(99));
	}

}
