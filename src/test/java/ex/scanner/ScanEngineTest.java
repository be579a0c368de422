package ex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ex.Client;
import ex.Slot;
import ex.spec.Common;
import ex.spec.CommonConstants.ScanTriggerEnum;
import ex.spec.CommonConstants.ScanWhichEnum;
import ex.spec.CommonErrors;
import ex.stub.Instrument;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The scan calls of ScanCore against the stand-in instrument: switch in slot 1, DMM in slot 2.
 */
public class ScanEngineTest
{
	private static final int SWITCH = 1;
	private static final int DMM = 2;
	// ScanStep.Header flag bits
	private static final int STIE = 4, STOE = 8, DELAY = 16, ABORT = 32;
	private static final int TRIG_WAIT = STIE | STOE | DELAY;

	private Instrument instrument;
	private Client client;
	private final List<Slot> slots = Arrays.asList(
			new Slot(SWITCH, Slot.Type.Switch, null), new Slot(DMM, Slot.Type.DMM, null));

	@Before
	public void connect() throws IOException {
		instrument = Instrument.start(0);
		client = new Client();
		client.open("127.0.0.1:" + instrument.getPort());
	}

	@After
	public void disconnect() {
		client.close();
		instrument.close();
	}

	private static int header(int magic, int offset, int length, int flags) {
		return magic << 28 | offset << 16 | length << 8 | flags;
	}

	@Test
	public void triggersReadBackWhatWasSet() throws IOException {
		for (Slot s : slots) {
			ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichEnum.ScanWhichInitIn, ScanTriggerEnum.ScanTriggerSwTrigFunc, false);
			ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichEnum.ScanWhichCompleteOut, ScanTriggerEnum.ScanTriggerBPL5, false);
			ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichEnum.ScanWhichPrimaryIn, ScanTriggerEnum.ScanTriggerBPL0, false);
			ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichEnum.ScanWhichPrimaryOut, ScanTriggerEnum.ScanTriggerBPL0, false);
			ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichEnum.ScanWhichSecondaryIn, ScanTriggerEnum.ScanTriggerBPL2, true);
			ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichEnum.ScanWhichSecondaryOut, ScanTriggerEnum.ScanTriggerBPL3, false);
		}
		ScanCore.Triggers t = new ScanCore.Triggers();
		t.get(client, slots);
		assertEquals(ScanTriggerEnum.ScanTriggerSwTrigFunc, t.initIn);
		assertEquals(ScanTriggerEnum.ScanTriggerBPL5, t.completeOut);
		assertEquals(ScanTriggerEnum.ScanTriggerBPL0, t.primaryIn);
		assertEquals(ScanTriggerEnum.ScanTriggerBPL0, t.primaryOut);
		assertEquals(ScanTriggerEnum.ScanTriggerBPL2, t.secondaryIn);
		assertEquals(ScanTriggerEnum.ScanTriggerBPL3, t.secondaryOut);
		assertEquals("BPL3", t.secondaryOut.toString());
	}

	@Test
	public void slotsThatDisagreeAreInconsistent() throws IOException {
		ScanCore.scanSetTrigger(client, SWITCH, ScanWhichEnum.ScanWhichSecondaryIn, ScanTriggerEnum.ScanTriggerSwTrigFunc, false);
		ScanCore.scanSetTrigger(client, DMM, ScanWhichEnum.ScanWhichSecondaryIn, ScanTriggerEnum.ScanTriggerBPL2, false);
		try {
			new ScanCore.Triggers().get(client, slots);
			fail("slots disagree on the step trigger");
		} catch (ScanCore.InconsistentStateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Secondary In"));
		}
		// Made consistent again, the same call passes.
		ScanCore.scanSetTrigger(client, DMM, ScanWhichEnum.ScanWhichSecondaryIn, ScanTriggerEnum.ScanTriggerSwTrigFunc, false);
		ScanCore.Triggers t = new ScanCore.Triggers();
		t.get(client, slots);
		assertEquals(ScanTriggerEnum.ScanTriggerSwTrigFunc, t.secondaryIn);
	}

	@Test
	public void abortWithoutScanIsRefused() throws IOException {
		try {
			ScanCore.scanAbort(client, SWITCH);
			fail("no scan runs");
		} catch (Client.RetvalException e) {
			assertEquals(0x80008001, ((Integer) e.getRetval()).intValue());
			assertEquals(CommonErrors.SCAN_NOT_RUNNING, ((Integer) e.getRetval()).intValue());
		}
	}

	private ScanCore.Status waitFor(int slot, Common.ScanState state, boolean active) throws Exception {
		ScanCore.Status st = new ScanCore.Status();
		long end = System.currentTimeMillis() + 5000;
		do {
			st.get(client, slot);
			if (st.active == active && (state == null || st.state == state))
				return st;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		fail("slot " + slot + " never reached " + state + ", active " + active + "; it is " + st.state + ", active " + st.active);
		return st;
	}

	@Test
	public void softwareTriggeredStep() throws Exception {
		int mask = 1 << ScanWhichEnum.ScanWhichSecondaryIn.intValue();
		for (Slot s : slots) {
			ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichEnum.ScanWhichSecondaryIn, ScanTriggerEnum.ScanTriggerSwTrigFunc, false);
			ScanCore.scanClear(client, s.getIndex());
		}
		// Row 1 closes CH3 (relay 2) and the 2W bus relay (24) and waits for a step trigger;
		// row 2 moves to CH5 (relay 4) and ends the scan. Magic runs 0xf, 0xe per slot.
		ScanCore.scanAdd(client, SWITCH, new int[] { header(0xf, 0, 2, TRIG_WAIT), 1 << 2 | 1 << 24, 0 });
		ScanCore.scanAdd(client, SWITCH, new int[] { header(0xe, 0, 1, TRIG_WAIT | ABORT), 1 << 4 | 1 << 24 });
		ScanCore.scanAdd(client, DMM, new int[] { header(0xf, 0, 0, TRIG_WAIT) });
		ScanCore.scanAdd(client, DMM, new int[] { header(0xe, 0, 0, TRIG_WAIT | ABORT) });

		// One slot armed: the scan waits for the other.
		ScanCore.scanInitiate(client, SWITCH, 0, 0, 0, mask);
		ScanCore.Status st = waitFor(SWITCH, Common.ScanState.ScanStateNull, true);
		assertEquals(0, st.step);
		assertEquals(0, instrument.getChassis().connectedChannel("2W"));

		ScanCore.scanInitiate(client, DMM, 0, 0, 0, mask);
		st = waitFor(SWITCH, Common.ScanState.ScanStateStepTriggerWait, true);
		assertEquals(1, st.step);
		assertEquals(0, st.iteration);
		assertEquals(0, st.error);
		assertEquals("Waiting for Step Trigger", st.state.toString());
		assertEquals(3, instrument.getChassis().connectedChannel("2W"));

		// Slots run in lockstep: one slot's trigger does not move the scan.
		ScanCore.scanSendSoftTrigger(client, SWITCH);
		Thread.sleep(200);
		st = waitFor(DMM, Common.ScanState.ScanStateStepTriggerWait, true);
		assertEquals(1, st.step);

		ScanCore.scanSendSoftTrigger(client, DMM);
		st = waitFor(SWITCH, null, false);
		assertEquals(2, st.step);
		assertEquals(0, st.error);
		assertEquals(5, instrument.getChassis().connectedChannel("2W"));
		assertFalse(waitFor(DMM, null, false).active);
		try {
			ScanCore.scanAbort(client, DMM);
			fail("the scan has ended");
		} catch (Client.RetvalException e) {
			assertEquals(CommonErrors.SCAN_NOT_RUNNING, ((Integer) e.getRetval()).intValue());
		}
	}
}
