// Stand-in for the instrument, a device we cannot have: test code, not part of the product.
package ex.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in instrument (not product code): the chassis. Slot 0 holds the controller with the LXI
 * sync card, slot 1 a switch card, slot 2 a DMM; slots 3..15 are empty. It keeps the event bits
 * that Platform.eventWait waits on, the system time, the scan engine and the backplane lines.
 */
public class Chassis
{
	public static final int SLOTS = 16;
	public static final String FIRMWARE_VERSION = "3.2.0";
	public static final String DEVICE_NAME = "Scanner chassis (stand-in)";

	/** Told of every pulse on a backplane line, e.g. "BPL3". */
	public interface LineListener {
		void onPulse(String line);
	}

	private final Card[] cards = new Card[SLOTS];
	private final int[] events = new int[SLOTS];
	private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
	private final ScanEngine scan;
	private final long startNanos = System.nanoTime();
	private final double startTime = System.currentTimeMillis() / 1e3;

	/** A chassis whose slot 2 stays empty when {@code withDmm} is false. */
	public Chassis(boolean withDmm) {
		scan = new ScanEngine(this);
		cards[1] = new SwitchCard(this, 1);
		if (withDmm)
			cards[2] = new DmmCard(this, 2);
		cards[0] = new LxiSyncCard(this);
	}

	/** The card in the slot, or null. */
	public Card card(int slot) {
		return slot >= 0 && slot < SLOTS ? cards[slot] : null;
	}

	public ScanEngine scan() {
		return scan;
	}

	/** k when switch channel CHk is connected to the DMM bus ("2W", "4W", "I"), else 0. */
	public int connectedChannel(String bus) {
		for (Card c : cards)
			if (c instanceof SwitchCard) {
				int k = ((SwitchCard) c).connectedChannel(bus);
				if (k > 0)
					return k;
			}
		return 0;
	}

	/** Sets event bits of a slot; eventWait callers wake. */
	public void raiseEvent(int slot, int mask) {
		synchronized (events) {
			events[slot] |= mask;
			events.notifyAll();
		}
	}

	/**
	 * Waits until the slot has one of the {@code mask} bits (all of them when {@code all}), then
	 * clears and answers the bits seen; 0 when the time ran out.
	 */
	public int waitEvent(int slot, int mask, boolean all, long timeoutMsec) throws InterruptedException {
		long end = System.currentTimeMillis() + Math.max(0, timeoutMsec);
		synchronized (events) {
			while (true) {
				int seen = events[slot] & mask;
				if (seen != 0 && (!all || seen == mask)) {
					events[slot] &= ~seen;
					return seen;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return 0;
				events.wait(left);
			}
		}
	}

	/** Instrument system time, seconds since 1970. */
	public double time() {
		return startTime + uptime();
	}

	/** Seconds since the chassis started. */
	public double uptime() {
		return (System.nanoTime() - startNanos) / 1e9;
	}

	/** The serial of the chassis (slot 0) or of the card in a slot. */
	public String serialNumber(int slot) {
		Card c = card(slot);
		String id = slot == 0 ? DEVICE_NAME : (c == null ? "" : c.model());
		return String.format("%02d%06d", slot, (id.hashCode() & 0x7fffffff) % 1000000);
	}

	public void addLineListener(LineListener l) {
		listeners.add(l);
	}

	/** A pulse on a backplane line: the scan engine's trigger waits and the listeners see it. */
	public void pulse(String line) {
		log("pulse " + line);
		scan.onPulse(line);
		for (LineListener l : listeners)
			l.onPulse(line);
	}

	/** One line of the stand-in's log on stdout. */
	public void log(String line) {
		System.out.println(String.format("[%.3f] %s", uptime(), line));
		System.out.flush();
	}

	/** Stops a running scan. */
	public void close() {
		scan.abort();
	}
}
