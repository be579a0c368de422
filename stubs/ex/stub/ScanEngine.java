// Stand-in for the instrument, a device we cannot have: test code, not part of the product.
package ex.stub;

import ex.platform.PlatformCore;
import ex.spec.Common;
import ex.spec.CommonConstants.ScanTriggerEnum;
import ex.spec.CommonConstants.ScanWhichEnum;
import ex.spec.CommonErrors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in instrument (not product code): the chassis scan engine behind the Common scan calls.
 * Each module slot holds its own scanlist and trigger setup; scanInit arms a slot and the scan
 * starts once every slot holding a scanlist is armed. The armed slots then run their steps in
 * lockstep: step k of every slot applies together.
 */
public class ScanEngine
{
	private static final int FLAG_MORE = 1 << 7;
	private static final int FLAG_ABORT = 1 << 5;
	private static final int FLAG_DELAY = 1 << 4;
	private static final int FLAG_STOE = 1 << 3;
	private static final int FLAG_STIE = 1 << 2;
	private static final long ABORT_WAIT_MSEC = 5000;

	/** What one slot holds. */
	private static class SlotScan {
		final List<int[]> entries = new ArrayList<int[]>();
		final ScanTriggerEnum[] triggers = new ScanTriggerEnum[ScanWhichEnum.values().length];
		boolean armed = false;
		int repeatCount, delaySec, delayNsec, mask;
		long softTriggers = 0;

		SlotScan() {
			for (ScanWhichEnum w : ScanWhichEnum.values())
				triggers[w.intValue()] = isInput(w) ? ScanTriggerEnum.ScanTriggerImmediate : ScanTriggerEnum.ScanTriggerNone;
		}

		/** Entries chained by the "more" flag form one step. */
		List<List<int[]>> steps() {
			List<List<int[]>> steps = new ArrayList<List<int[]>>();
			List<int[]> step = new ArrayList<int[]>();
			for (int[] e : entries) {
				step.add(e);
				if ((e[0] & FLAG_MORE) == 0) {
					steps.add(step);
					step = new ArrayList<int[]>();
				}
			}
			if (!step.isEmpty())
				steps.add(step);
			return steps;
		}
	}

	private final Chassis chassis;
	private final Map<Integer, SlotScan> slots = new HashMap<Integer, SlotScan>();
	private final Map<String, Long> linePulses = new HashMap<String, Long>();

	// The scan in progress (or the last one), guarded by this.
	private final Set<Integer> participants = new LinkedHashSet<Integer>();
	private final Set<Integer> participantsOfLastScan = new LinkedHashSet<Integer>();
	private Thread runner = null;
	private boolean abortRequested = false;
	private Common.ScanState state = Common.ScanState.ScanStateNull;
	private int step = 0;
	private int iteration = 0;
	private int error = 0;
	private int errorState = 0;

	public ScanEngine(Chassis chassis) {
		this.chassis = chassis;
	}

	private static boolean isInput(ScanWhichEnum w) {
		return w == ScanWhichEnum.ScanWhichInitIn || w == ScanWhichEnum.ScanWhichPrimaryIn || w == ScanWhichEnum.ScanWhichSecondaryIn;
	}

	/** True for the backplane lines BPL0..BPL7. */
	private static boolean isLine(ScanTriggerEnum t) {
		return t.intValue() >= 0 && t.intValue() <= 7;
	}

	private synchronized SlotScan slot(int slot) {
		SlotScan s = slots.get(slot);
		if (s == null)
			slots.put(slot, s = new SlotScan());
		return s;
	}

	private static Object[] status(int code) {
		return new Object[] { code };
	}

	/** Answers a scan request sent to a module slot. */
	public synchronized Object[] handle(int slot, Common.Req req, Object[] args) {
		SlotScan s = slot(slot);
		switch (req) {
			case scanAdd: {
				int[] data = (int[]) args[Common.Req.scanAdd_data];
				if (data == null || data.length == 0)
					return status(CommonErrors.INVALID_ARGUMENT);
				if (s.armed)
					return status(CommonErrors.SCAN_RUNNING);
				s.entries.add(data.clone());
				return status(0);
			}
			case scanClear:
				if (s.armed)
					return status(CommonErrors.SCAN_RUNNING);
				s.entries.clear();
				return status(0);
			case scanInit: {
				int repeat = (Integer) args[Common.Req.scanInit_repeatCount];
				int sec = (Integer) args[Common.Req.scanInit_delaySec];
				int nsec = (Integer) args[Common.Req.scanInit_delayNsec];
				if (repeat < 0 || sec < 0 || nsec < 0 || nsec >= 1000000000)
					return status(CommonErrors.INVALID_ARGUMENT);
				if (s.armed || runner != null)
					return status(CommonErrors.SCAN_RUNNING);
				if (s.entries.isEmpty())
					return status(CommonErrors.SCAN_LIST_EMPTY);
				s.repeatCount = repeat;
				s.delaySec = sec;
				s.delayNsec = nsec;
				s.mask = (Integer) args[Common.Req.scanInit_triggerMask];
				s.armed = true;
				participants.add(slot);
				if (participants.size() == 1) {
					// A new scan: the previous one's results go.
					error = 0;
					errorState = 0;
					step = 0;
					iteration = 0;
					state = Common.ScanState.ScanStateNull;
				}
				startWhenAllArmed();
				return status(0);
			}
			case scanAbort:
				if (!s.armed)
					return status(CommonErrors.SCAN_NOT_RUNNING);
				if (runner == null) {
					// Armed, still waiting for the other slots.
					s.armed = false;
					participants.remove(slot);
					return status(0);
				}
				abortRequested = true;
				notifyAll();
				long end = System.currentTimeMillis() + ABORT_WAIT_MSEC;
				while (runner != null && System.currentTimeMillis() < end) {
					try {
						wait(Math.max(1, end - System.currentTimeMillis()));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				return status(0);
			case scanSendSoftTrigger:
				if (!s.armed)
					return status(CommonErrors.SCAN_NOT_RUNNING);
				s.softTriggers++;
				chassis.log(String.format("software trigger on slot %d", slot));
				notifyAll();
				return status(0);
			case scanSetTrigger: {
				ScanWhichEnum which = (ScanWhichEnum) PlatformCore.valueOf(ScanWhichEnum.values(), (Integer) args[Common.Req.scanSetTrigger_which]);
				ScanTriggerEnum trigger = (ScanTriggerEnum) PlatformCore.valueOf(ScanTriggerEnum.values(), (Integer) args[Common.Req.scanSetTrigger_trigger]);
				if (which == null || trigger == null)
					return status(CommonErrors.INVALID_ARGUMENT);
				boolean input = isInput(which);
				// Inputs wait on a line, a soft trigger or nothing; outputs drive a line or nothing.
				if (!isLine(trigger) && (input == (trigger == ScanTriggerEnum.ScanTriggerNone)))
					return status(CommonErrors.INVALID_ARGUMENT);
				s.triggers[which.intValue()] = trigger;
				notifyAll();
				return status(0);
			}
			case scanGetTrigger: {
				ScanWhichEnum which = (ScanWhichEnum) PlatformCore.valueOf(ScanWhichEnum.values(), (Integer) args[Common.Req.scanGetTrigger_which]);
				if (which == null)
					return status(CommonErrors.INVALID_ARGUMENT);
				return new Object[] { 0, s.triggers[which.intValue()].intValue() };
			}
			case scanStatus:
				if (s.armed)
					return new Object[] { 0, true, state.intValue(), step, iteration, error, errorState };
				return new Object[] { 0, false, Common.ScanState.ScanStateNull.intValue(),
						participantsOfLastScan.contains(slot) ? step : 0,
						participantsOfLastScan.contains(slot) ? iteration : 0,
						participantsOfLastScan.contains(slot) ? error : 0,
						participantsOfLastScan.contains(slot) ? errorState : 0 };
			default:
				return null;
		}
	}

	private void startWhenAllArmed() {
		for (Map.Entry<Integer, SlotScan> e : slots.entrySet())
			if (!e.getValue().entries.isEmpty() && !e.getValue().armed)
				return;
		abortRequested = false;
		participantsOfLastScan.clear();
		participantsOfLastScan.addAll(participants);
		runner = new Thread(new Runnable() {
			@Override
			public void run() {
				runScan();
			}
		}, "stand-in scan");
		runner.setDaemon(true);
		runner.start();
	}

	/** A pulse on a backplane line (from a scan output, an LXI route or an alarm). */
	public synchronized void onPulse(String line) {
		Long n = linePulses.get(line);
		linePulses.put(line, n == null ? 1L : n + 1);
		notifyAll();
	}

	/** The lines the participants drive for this output, without duplicates. */
	private synchronized Set<String> outputLines(ScanWhichEnum which) {
		Set<String> lines = new LinkedHashSet<String>();
		for (int slot : participants) {
			ScanTriggerEnum t = slots.get(slot).triggers[which.intValue()];
			if (isLine(t))
				lines.add(t.toString());
		}
		return lines;
	}

	private void pulse(ScanWhichEnum which) {
		// Outside the engine's lock: listeners may pulse lines back into the chassis.
		for (String line : outputLines(which))
			chassis.pulse(line);
	}

	/**
	 * Waits for the input on every participant whose mask has that input's bit and whose source
	 * is the soft trigger or a line: a soft trigger or pulse arriving after the wait began.
	 * False when the scan was aborted meanwhile.
	 */
	private synchronized boolean waitTrigger(ScanWhichEnum which, Common.ScanState waitState) {
		Map<Integer, Long> soft = new TreeMap<Integer, Long>();
		Map<Integer, String> lines = new TreeMap<Integer, String>();
		Map<Integer, Long> lineStart = new TreeMap<Integer, Long>();
		for (int slot : participants) {
			SlotScan s = slots.get(slot);
			ScanTriggerEnum t = s.triggers[which.intValue()];
			if ((s.mask & (1 << which.intValue())) == 0)
				continue;
			if (t == ScanTriggerEnum.ScanTriggerSwTrigFunc) {
				soft.put(slot, s.softTriggers);
			} else if (isLine(t)) {
				lines.put(slot, t.toString());
				Long n = linePulses.get(t.toString());
				lineStart.put(slot, n == null ? 0L : n);
			}
		}
		if (soft.isEmpty() && lines.isEmpty())
			return !abortRequested;
		state = waitState;
		while (!abortRequested) {
			boolean all = true;
			for (Map.Entry<Integer, Long> e : soft.entrySet())
				all &= slots.get(e.getKey()).softTriggers > e.getValue();
			for (Map.Entry<Integer, String> e : lines.entrySet()) {
				Long n = linePulses.get(e.getValue());
				all &= n != null && n > lineStart.get(e.getKey());
			}
			if (all)
				return true;
			try {
				wait();
			} catch (InterruptedException e) {
				abortRequested = true;
			}
		}
		return false;
	}

	/** Lets the scan delay pass; false when aborted meanwhile. */
	private synchronized boolean delay(long msec) {
		long end = System.currentTimeMillis() + msec;
		state = Common.ScanState.ScanStateDelay;
		while (!abortRequested) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return true;
			try {
				wait(left);
			} catch (InterruptedException e) {
				abortRequested = true;
			}
		}
		return false;
	}

	private void runScan() {
		int repeat, delayMsec;
		Map<Integer, List<List<int[]>>> steps = new TreeMap<Integer, List<List<int[]>>>();
		int count = 0;
		synchronized (this) {
			repeat = 0;
			delayMsec = 0;
			for (int slot : participants) {
				SlotScan s = slots.get(slot);
				repeat = Math.max(repeat, s.repeatCount);
				delayMsec = (int) Math.max(delayMsec, s.delaySec * 1000L + s.delayNsec / 1000000);
				steps.put(slot, s.steps());
				count = Math.max(count, steps.get(slot).size());
			}
		}
		chassis.log(String.format("scan start: slots %s, %d step(s), %d iteration(s)", steps.keySet(), count, repeat + 1));
		String end = "complete";
		try {
			scan:
			for (int iter = 0; iter <= repeat; iter++) {
				synchronized (this) {
					iteration = iter;
					step = 0;
					state = Common.ScanState.ScanStateProcess;
				}
				if (!waitTrigger(ScanWhichEnum.ScanWhichInitIn, Common.ScanState.ScanStateScanTriggerWait))
					break;
				for (int k = 0; k < count; k++) {
					synchronized (this) {
						if (abortRequested)
							break scan;
						state = Common.ScanState.ScanStateProcess;
						step = k + 1;
					}
					int flags = 0;
					for (Map.Entry<Integer, List<List<int[]>>> e : steps.entrySet()) {
						if (k >= e.getValue().size())
							continue;
						for (int[] entry : e.getValue().get(k)) {
							flags |= entry[0];
							chassis.card(e.getKey()).runStep(entry[0], Arrays.copyOfRange(entry, 1, entry.length));
						}
					}
					if ((flags & FLAG_STOE) != 0)
						pulse(ScanWhichEnum.ScanWhichSecondaryOut);
					if ((flags & FLAG_DELAY) != 0 && delayMsec > 0 && !delay(delayMsec))
						break scan;
					if ((flags & FLAG_ABORT) != 0)
						break;
					if ((flags & FLAG_STIE) != 0 && k + 1 < count
							&& !waitTrigger(ScanWhichEnum.ScanWhichSecondaryIn, Common.ScanState.ScanStateStepTriggerWait))
						break scan;
				}
				chassis.log(String.format("scan iteration %d complete", iter + 1));
				pulse(ScanWhichEnum.ScanWhichCompleteOut);
			}
			synchronized (this) {
				if (abortRequested)
					end = "aborted";
			}
		} catch (RuntimeException e) {
			end = "failed: " + e;
			synchronized (this) {
				error = CommonErrors.SCAN_STEP_FAILED;
				errorState = state.intValue();
			}
		} finally {
			synchronized (this) {
				for (int slot : participants)
					slots.get(slot).armed = false;
				participants.clear();
				state = Common.ScanState.ScanStateNull;
				runner = null;
				notifyAll();
			}
			chassis.log("scan end: " + end);
		}
	}

	/** Stops a running scan, for closing the instrument. */
	public synchronized void abort() {
		abortRequested = true;
		notifyAll();
	}
}
