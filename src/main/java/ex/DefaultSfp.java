/*
 * Builds the front panel and drives its connection. Connect runs opening and slot discovery on a
 * SwingWorker background thread; back on the event thread it publishes the client and slots,
 * starts each SfpPanel tab and runs the connect callbacks. Disconnect stops the tabs, closes the
 * client and runs the disconnect callbacks. baseClient, slots, shownTab and progressCount are
 * shared between these paths. Status and progress updates go through onEventThread, so any thread
 * may call them.
 */
package ex;

import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The front panel window: a host field with Connect/Disconnect, the tabs of the subclass and a
 * status line with a busy indicator. Connecting discovers the chassis slots and starts the tabs.
 */
public abstract class DefaultSfp extends JPanel implements Sfp
{
	private static final long serialVersionUID = -1L;

	/**
	 * With MULTIPLE discovery, slots 0 to 15 are queried; with SINGLE, only slot 0.
	 */
	public static final int MAX_SLOTS = 16;

	public static enum DiscoveryType { SINGLE, MULTIPLE }

	private final DiscoveryType discoveryType;
	/**
	 * Non-null only after a connect whose discovery succeeded, and cleared again by stop; the
	 * Connect button toggles on it.
	 */
	protected Client baseClient = null;
	private Collection<Slot> slots = null;
	private JFrame frame = null;
	private JTextField hostField = null;
	private JButton connectButton = null;
	private JTabbedPane tabbedPane = null;
	private JLabel statusLabel = null;
	private JProgressBar progressBar = null;
	/**
	 * The tab last told visible(true), so that a selection change can first tell it
	 * visible(false).
	 */
	private Component shownTab = null;
	/**
	 * The number of progressStart calls not yet matched by progressFinish; it is changed only on
	 * the event thread.
	 */
	private int progressCount = 0;
	/**
	 * Blocks a second connect while the worker runs, since baseClient stays null until the
	 * worker's done.
	 */
	private boolean connecting = false;
	/**
	 * Both callback lists are copied before they are run, so a callback may register another
	 * without disturbing the loop.
	 */
	private final List<Runnable> connectRuns = new ArrayList<Runnable>();
	private final List<Runnable> disconnectRuns = new ArrayList<Runnable>();

	public DefaultSfp(DiscoveryType discoveryType) {
		this.discoveryType = discoveryType;
	}

	/** Opens the panel in a window of its own and connects when an address is given. */
	public static void initStandalone(final DefaultSfp sfp, final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame();
				// The frame is set before setTitle so that the title reaches the window and
				// isApplication answers true.
				sfp.frame = frame;
				sfp.setTitle(sfp.getTitle() + " " + sfp.getVersion());
				sfp.init();
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						// Disconnecting stops the tabs and closes the connection; only then is
						// each tab closed.
						sfp.disconnect();
						for (Component c : sfp.getTabbedPane().getComponents())
							if (c instanceof SfpPanel)
								((SfpPanel) c).close();
					}
				});
				frame.getContentPane().add(sfp);
				frame.setSize(new Dimension(1100, 800));
				frame.setVisible(true);
				// The first argument is the address, as host or host:port, and is also shown in
				// the host field.
				if (args != null && args.length > 0) {
					sfp.getHostField().setText(args[0]);
					sfp.connect(args[0]);
				}
			}
		});
	}

	/** Lays out the panel and adds the subclass's tabs; later calls do nothing. */
	public void init() {
		// getTabbedPane creates tabbedPane, so a repeated init returns here without adding the
		// tabs twice.
		if (tabbedPane != null)
			return;
		setLayout(new BorderLayout());
		JPanel top = new JPanel(new BorderLayout(4, 4));
		top.add(new JLabel(" Host: "), BorderLayout.WEST);
		top.add(getHostField(), BorderLayout.CENTER);
		top.add(getConnectButton(), BorderLayout.EAST);
		add(top, BorderLayout.NORTH);
		add(getTabbedPane(), BorderLayout.CENTER);
		JPanel bottom = new JPanel(new BorderLayout(4, 4));
		bottom.add(getStatusLabel(), BorderLayout.CENTER);
		bottom.add(getProgressBar(), BorderLayout.EAST);
		add(bottom, BorderLayout.SOUTH);
		for (Component c : getTabs())
			addTab(c);
		if (getDefaultTab() != null)
			getTabbedPane().setSelectedComponent(getDefaultTab());
		// Records the first selection so that the listener below can compare it with the next one.
		shownTab = getTabbedPane().getSelectedComponent();
		getTabbedPane().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				Component now = getTabbedPane().getSelectedComponent();
				// A change event that leaves the same tab selected sends no visible calls.
				if (now == shownTab)
					return;
				if (shownTab instanceof SfpPanel)
					((SfpPanel) shownTab).visible(false);
				shownTab = now;
				if (now instanceof SfpPanel)
					((SfpPanel) now).visible(true);
			}
		});
	}

	private JTextField getHostField() {
		if (hostField == null) {
			// The default text names the local host on the default port.
			hostField = new JTextField("localhost:" + Client.DEFAULT_PORT);
		}
		return hostField;
	}

	private JButton getConnectButton() {
		if (connectButton == null) {
			connectButton = new JButton("Connect");
			connectButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// While connecting, the button is disabled, so this toggle sees only the
					// connected and disconnected states.
					if (baseClient == null)
						connect(getHostField().getText());
					else
						disconnect();
				}
			});
		}
		return connectButton;
	}

	protected JTabbedPane getTabbedPane() {
		if (tabbedPane == null)
			tabbedPane = new JTabbedPane();
		return tabbedPane;
	}

	private JLabel getStatusLabel() {
		if (statusLabel == null)
			statusLabel = new JLabel(" ");
		return statusLabel;
	}

	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			progressBar.setVisible(false);
		}
		return progressBar;
	}

	/** The tabs of this panel, each titled with its component name. */
	protected abstract Component[] getTabs();

	/** The tab selected at first. */
	protected Component getDefaultTab() {
		return null;
	}

	/** The kind of module in {@code slot}; a slot that throws or answers Unknown is left out. */
	protected abstract Slot.Type query(Client client, int slot, int chassis) throws IOException;

	protected void addTab(Component tab) {
		getTabbedPane().addTab(tab.getName(), tab);
	}

	protected void removeTab(Component tab) {
		getTabbedPane().remove(tab);
	}

	/** Connects off the event thread, discovers the slots, then starts the tabs. */
	public void connect(final String address) {
		// Ignored while connected or while a connect is already running.
		if (baseClient != null || connecting)
			return;
		connecting = true;
		getConnectButton().setEnabled(false);
		statusInfo("Connecting to " + address + "...");
		progressStart();
		new SwingWorker<Collection<Slot>, Void>() {
			// Each attempt has a client of its own, which becomes baseClient only after discovery
			// succeeds.
			private final Client client = new Client();
			@Override
			protected Collection<Slot> doInBackground() throws IOException {
				client.open(address);
				try {
					return discover(client);
				} catch (IOException e) {
					// If discovery fails, the opened client is closed before the error is
					// rethrown; get() in done then throws it as an ExecutionException.
					client.close();
					throw e;
				}
			}
			@Override
			protected void done() {
				// done runs on the event thread; progressFinish matches the progressStart made
				// before the worker began.
				progressFinish();
				connecting = false;
				getConnectButton().setEnabled(true);
				try {
					// If get() throws, the assignments below are skipped, so slots and baseClient
					// keep their values.
					slots = get();
					baseClient = client;
					getConnectButton().setText("Disconnect");
					statusInfo("Connected to " + address + ".");
					// The tabs start before the connect callbacks, so the callbacks find the tabs
					// running.
					start();
					for (Runnable r : new ArrayList<Runnable>(connectRuns))
						r.run();
				} catch (InterruptedException e) {
					statusWarning("Interrupted while connecting to " + address + ".");
				} catch (ExecutionException e) {
					statusWarning("Failed to connect to " + address + ": " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}

	private Collection<Slot> discover(Client client) throws IOException {
		Collection<Slot> found = new ArrayList<Slot>();
		// For example, MULTIPLE gives last = 15 and 16 queries, SINGLE gives last = 0 and one
		// query.
		int last = discoveryType == DiscoveryType.MULTIPLE ? MAX_SLOTS - 1 : 0;
		for (int slot = 0; slot <= last; slot++) {
			Slot.Type type;
			try {
				type = query(client, slot, getChassis());
			} catch (IOException e) {
				// A slot whose query throws is left out, and discovery goes on to the next slot.
				continue;
			}
			if (type == null || type == Slot.Type.Unknown)
				continue;
			String model = null;
			try {
				// Only a RetvalException leaves the model null; any other IOException ends
				// discovery and fails the connect.
				model = PlatformCore.getModel(client, slot);
			} catch (Client.RetvalException e) {
				//A slot without flash information has no model.
			}
			found.add(new Slot(slot, type, model));
		}
		return found;
	}

	/** Stops the tabs and closes the connection. */
	public void disconnect() {
		// A disconnect while a connect is still running does nothing, because baseClient is still
		// null.
		if (baseClient == null)
			return;
		// stop closes the connection before the callbacks run, so getConnectedClient throws inside
		// them.
		stop();
		getConnectButton().setText("Connect");
		statusInfo("Disconnected.");
		for (Runnable r : new ArrayList<Runnable>(disconnectRuns))
			r.run();
	}

	/** Starts every tab and tells the shown one that it is visible. */
	public void start() {
		for (Component c : getTabbedPane().getComponents())
			if (c instanceof SfpPanel)
				((SfpPanel) c).start();
		// After every tab has started, the selected tab is recorded and told that it is visible.
		shownTab = getTabbedPane().getSelectedComponent();
		if (shownTab instanceof SfpPanel)
			((SfpPanel) shownTab).visible(true);
	}

	/** Stops every tab, then closes the connection and forgets the slots. */
	public void stop() {
		for (Component c : getTabbedPane().getComponents())
			if (c instanceof SfpPanel)
				((SfpPanel) c).stop();
		// The tabs are stopped while the connection is still open; the client is closed
		// afterwards.
		if (baseClient != null)
			baseClient.close();
		baseClient = null;
		slots = null;
	}

	@Override
	public int getSlot() {
		return 0;
	}

	@Override
	public int getChassis() {
		return -1;
	}

	@Override
	public void dupConnectedClient(Client dupClient) throws IOException {
		dupClient.dup(getConnectedClient());
	}

	@Override
	public Client getConnectedClient() throws IOException {
		// baseClient is read once into a local, so the null check and the return see the same
		// value.
		Client client = baseClient;
		if (client == null)
			throw new IOException("Not connected.");
		return client;
	}

	@Override
	public String getDeviceFamily() {
		return getTitle();
	}

	@Override
	public Collection<Slot> getSlots() {
		return slots;
	}

	@Override
	public void setTitle(String title) {
		// Without a frame, as when the panel is embedded, the title is not shown anywhere.
		if (frame != null)
			frame.setTitle(title);
	}

	@Override
	public Component getVisibleTab() {
		return getTabbedPane().getSelectedComponent();
	}

	@Override
	public void setVisibleTab(Component tab) {
		getTabbedPane().setSelectedComponent(tab);
	}

	@Override
	public boolean inProgress() {
		return progressCount > 0;
	}

	@Override
	public boolean isApplication() {
		return frame != null;
	}

	@Override
	public boolean isDebug() {
		return false;
	}

	@Override
	public boolean disableTransferCheck() {
		return false;
	}

	@Override
	public void onConnect(Runnable run) {
		connectRuns.add(run);
	}

	@Override
	public void onDisconnect(Runnable run) {
		disconnectRuns.add(run);
	}

	@Override
	public void progressStart() {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				progressCount++;
				getProgressBar().setVisible(true);
			}
		});
	}

	@Override
	public void progressFinish() {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				// The guard keeps an unmatched progressFinish from driving the count below zero.
				if (progressCount > 0)
					progressCount--;
				// The bar stays visible while other work is outstanding: two starts and one finish
				// leave the count at 1 and the bar shown.
				getProgressBar().setVisible(progressCount > 0);
			}
		});
	}

	@Override
	public void showDocument(URL url) {
		try {
			// Any failure here, such as no desktop support or a URL that is not a valid URI, is
			// reported in the status line.
			Desktop.getDesktop().browse(url.toURI());
		} catch (Exception e) {
			statusWarning("Cannot open " + url + ": " + PlatformCore.getMessage(e));
		}
	}

	@Override
	public void statusInfo(String message) {
		setStatus(message, Color.BLACK);
	}

	@Override
	public void statusWarning(String message) {
		setStatus(message, Color.RED);
	}

	/** The text now in the status line. */
	public String getStatus() {
		return getStatusLabel().getText();
	}

	private void setStatus(final String message, final Color color) {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				getStatusLabel().setForeground(color);
				getStatusLabel().setText(message);
			}
		});
	}

	private static void onEventThread(Runnable r) {
		// On the event thread the update runs at once and in order; from another thread it is
		// queued, so the caller may return before the label changes.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
