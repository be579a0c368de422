package ex.util;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;

import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * Polls the instrument on a connection of its own until stopMonitor(): each pass runs start,
 * startWait, finishWait and getUpdate on this thread, then runUpdate on the event thread.
 */
public class MonitorThread extends Thread
{
	private static final int ERROR_HOLDOFF_MSEC = 1000;

	public static interface MonitorCalls {
		public void start(Client client, int slot) throws IOException;
		public void startWait(Client client, int slot) throws IOException;
		public void finishWait(Client client, int slot) throws IOException, InterruptedException;
		public void getUpdate(Client client, int slot) throws IOException;
		public void runUpdate();
	}

	private final Sfp sfp;
	private final MonitorCalls calls;
	/**
	 * Polling uses its own connection so its calls do not interleave with those on the panel's
	 * connection.
	 */
	private final Client client = new Client();
	private volatile boolean running = true;

	public MonitorThread(Sfp sfp, MonitorCalls calls) throws IOException {
		super("Monitor");
		// Daemon, so a monitor still running does not keep the JVM alive.
		setDaemon(true);
		this.sfp = sfp;
		this.calls = calls;
		sfp.dupConnectedClient(client);
	}

	@Override
	public void run() {
		// The slot is read once, so the thread keeps polling the slot it started with.
		int slot = sfp.getSlot();
		while (running) {
			try {
				calls.start(client, slot);
				calls.startWait(client, slot);
				calls.finishWait(client, slot);
				calls.getUpdate(client, slot);
				// No update is posted once stopMonitor has run, though one posted just before can
				// still run.
				if (running) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							calls.runUpdate();
						}
					});
				}
			} catch (InterruptedException e) {
				//An interrupt only begins the next pass.
			} catch (IOException e) {
				// After stopMonitor, a failure is not reported and ends the loop.
				if (!running)
					break;
				sfp.statusWarning("Monitor: " + PlatformCore.getMessage(e));
				try {
					// The holdoff limits a lasting error to about one warning and retry per
					// second.
					Thread.sleep(ERROR_HOLDOFF_MSEC);
				} catch (InterruptedException x) {
					//Go on with the next pass.
				}
			}
		}
	}

	/** Ends the loop and closes the monitor's connection. */
	public void stopMonitor() {
		running = false;
		// The interrupt wakes finishWait or the holdoff sleep, so the loop sees running is false.
		interrupt();
		client.close();
	}
}
