/*
 * Tests ScanCore on InstrumentTest's client. Triggers.get over both slots throws
 * InconsistentStateException while the slots hold different Secondary In triggers, and reads the
 * shared trigger once they agree. scanAbort with no scan running is answered with
 * SCAN_NOT_RUNNING.
 */
package ex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ex.Client;
import ex.Slot;
import ex.SwingTestSupport;
import ex.spec.CommonConstants.ScanTriggerEnum;
import ex.spec.CommonConstants.ScanWhichEnum;
import ex.spec.CommonErrors;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The scan calls of ScanCore against the stand-in instrument: switch in slot 1, DMM in slot 2.
 */
public class ScanEngineTest extends SwingTestSupport.InstrumentTest
{
	private static final int SWITCH = 1;
	private static final int DMM = 2;

	private final List<Slot> slots = Arrays.asList(
			new Slot(SWITCH, Slot.Type.Switch, null), new Slot(DMM, Slot.Type.DMM, null));

	@Test
	public void slotsThatDisagreeAreInconsistent() throws IOException {
		ScanCore.scanSetTrigger(client, SWITCH, ScanWhichEnum.ScanWhichSecondaryIn, ScanTriggerEnum.ScanTriggerSwTrigFunc, false);
		ScanCore.scanSetTrigger(client, DMM, ScanWhichEnum.ScanWhichSecondaryIn, ScanTriggerEnum.ScanTriggerBPL2, false);
		try {
			// Triggers.get reads the triggers of every slot in the list; here Secondary In differs
			// between the two.
			new ScanCore.Triggers().get(client, slots);
			fail("slots disagree on the step trigger");
		} catch (ScanCore.InconsistentStateException e) {
			// The message must name the trigger that disagrees.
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
			// The retval comes back as a boxed Integer.
			assertEquals(CommonErrors.SCAN_NOT_RUNNING, ((Integer) e.getRetval()).intValue());
		}
	}
}
