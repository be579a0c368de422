package ex;

import static org.junit.Assert.fail;

import ex.scanner.ScannerSfp;
import ex.stub.Instrument;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/**
 * Test helpers: run on the event thread, wait for a condition, find components, a panel
 * connected to a stand-in instrument, and a base for tests that only need a client.
 */
public class SwingTestSupport
{
	public static void onEdt(final Callable<?> c) throws Exception {
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Everything is caught so the failure can be rethrown below on the caller's
				// thread, and assertion errors reach JUnit unwrapped.
				try { c.call(); } catch (Throwable e) { failure[0] = e; }
			}
		});
		if (failure[0] instanceof Exception) throw (Exception) failure[0];
		if (failure[0] instanceof Error) throw (Error) failure[0];
	}

	/** Waits until {@code c} returns true on the event thread. */
	public static void waitFor(String what, final Callable<Boolean> c) throws Exception {
		// The timeout is 15 s, polled every 50 ms.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			final boolean[] ok = new boolean[1];
			// The condition is checked on the event thread because it reads Swing state.
			onEdt(new Callable<Void>() { public Void call() throws Exception { ok[0] = c.call(); return null; } });
			if (ok[0]) return;
			Thread.sleep(50);
		}
		// fail throws, so the method never returns normally after a timeout.
		fail("Timed out waiting for " + what);
	}

	/** The components of a type under {@code root}, in layout order. */
	public static <T extends Component> List<T> components(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			// A matching container is both added and searched, so the result is depth-first in
			// layout order.
			if (c instanceof Container) found.addAll(components((Container) c, type));
		}
		return found;
	}

	public static <T extends Component> T find(Container root, Class<T> type) {
		List<T> found = components(root, type);
		// Null when nothing matches.
		return found.isEmpty() ? null : found.get(0);
	}

	/** A panel laid out as the program does and connecting to {@code instrument}. */
	public static ScannerSfp connect(final Instrument instrument) throws Exception {
		final ScannerSfp[] sfp = new ScannerSfp[1];
		onEdt(new Callable<Void>() { public Void call() {
			sfp[0] = new ScannerSfp();
			sfp[0].init();
			sfp[0].connect("127.0.0.1:" + instrument.getPort());
			return null;
		} });
		// Non-null slots mark that slot discovery has finished.
		waitFor("the connection", new Callable<Boolean>() { public Boolean call() { return sfp[0].getSlots() != null; } });
		return sfp[0];
	}

	public static void disconnect(final ScannerSfp sfp) throws Exception {
		if (sfp != null)
			onEdt(new Callable<Void>() { public Void call() { sfp.disconnect(); return null; } });
	}

	/** Starts a stand-in instrument and opens a client to it for each test. */
	public abstract static class InstrumentTest
	{
		private Instrument instrument;
		protected Client client;

		@Before
		public void connect() throws IOException {
			instrument = Instrument.start(0);
			client = new Client();
			client.open("127.0.0.1:" + instrument.getPort());
		}

		@After
		public void disconnect() {
			// The client is closed before its instrument goes away.
			client.close();
			instrument.close();
		}
	}
}
