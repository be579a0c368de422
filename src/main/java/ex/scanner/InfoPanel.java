/*
 * Shows device information as HTML in a read-only text pane inside a scroll pane. start() runs a
 * SwingWorker whose background step asks the connected client for the firmware version and each
 * slot's module version. Results are stored under the panel's lock only if the panel is still
 * started, and done() then rebuilds the page on the event thread. stop() clears the stored values
 * under the same lock and re-renders. The host Sfp supplies the connection, slot list, chassis,
 * version string, progress indicator and status messages.
 */
package ex.scanner;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.Slot;
import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.html.parser.ParserDelegator;

public class InfoPanel extends JPanel implements SfpPanel
{
	public static final long serialVersionUID = -1L;
	
	/**
	 * Host panel that every query and status call goes through; it is set once by the constructor.
	 */
	private Sfp sfpCalls = null;
	/**
	 * Set by start() and cleared by stop(); the background query reads it under the lock, and
	 * done() reads it, so results that arrive after a stop are neither stored nor shown.
	 */
	private boolean isStarted = false;
	
	private URL logoUrl = null;
	private String firmwareVersion = null;
	private Map<Integer, String> hardwareVersions = null;
	private String manufacturer = null;
	private String model = null;
	private String description = null;
	
	private JScrollPane scrollPane = null;
	private JTextPane textPane = null;
	
	public InfoPanel(Sfp sfpCalls)
	{
		this.sfpCalls = sfpCalls;
		initialize();
	}

	private void initialize()
	{
		setLayout(new BorderLayout());
		add(getScrollPane(), BorderLayout.CENTER);
		// Renders a first page; at this point every queried field is still null, so it holds only
		// the panel version.
		updateTextPane();
	}
	
	@Override
	public void start()
	{
		isStarted = true;
		// Paired with progressFinish() in done(), which runs whether the query succeeded or threw,
		// so the progress indicator is always released.
		sfpCalls.progressStart();
		new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws IOException {
				updateGlobals();
				return null;
			}
			@Override
			public void done() {
				sfpCalls.progressFinish();
				// get() rethrows an exception from doInBackground wrapped in ExecutionException,
				// so an IOException from the query ends up in the warning branch below and no page
				// is rendered.
				try {
					get();
					// If stop() ran while the query was in flight, it has already rendered the
					// cleared page, so that page is left as it is.
					if (isStarted)
						updateTextPane();
				} catch (InterruptedException e) {
					//Do nothing.
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Failed to query device information: " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}

	@Override
	public boolean isStarted()
	{
		return isStarted;
	}

	@Override
	public void stop()
	{
		// Clearing the fields makes the next updateTextPane show only the panel version, with no
		// slot list. A query still running when the panel stops leaves them cleared.
		synchronized (this) {
			isStarted = false;
			firmwareVersion = null;
			hardwareVersions = null;
			manufacturer = null;
			model = null;
			description = null;
		}
		updateTextPane();
	}
	
	@Override
	public void close() {}
	
	@Override
	public void visible(boolean value) {}

	@Override
	public void locked(boolean value) {}
	
	private JScrollPane getScrollPane()
	{
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getTextPane());
		}
		return scrollPane;
	}
	
	private JTextPane getTextPane()
	{
		if (textPane == null) {
			new ParserDelegator();
			textPane = new JTextPane();
			textPane.setEditable(false);
			textPane.setContentType("text/html");
		}
		return textPane;
	}
	
	/**
	 * Runs on the worker thread and fills locals first, so the page never sees a half-built map. A
	 * slot whose version request throws Client.RetvalException simply gets no map entry. Any other
	 * IOException ends the whole query before anything is stored.
	 */
	private void updateGlobals() throws IOException
	{
		Client client = sfpCalls.getConnectedClient();
		Map<Integer, String> hardwareVersions = new HashMap<Integer, String>();
		//Query the main system driver firmware version.
		String firmwareVersion = PlatformCore.getFirmwareVersion(client, 0);
		//Generate a map of all card specific hardware versions.
		for (Slot s : sfpCalls.getSlots()) {
			try {
				hardwareVersions.put(s.getIndex(), PlatformCore.getModuleVersion(client, s.getIndex(), sfpCalls.getChassis()));
			} catch (Client.RetvalException e) {
				//Do nothing here if the slot'ed device can't get the version.
			}
		}
		// Both values are stored together, and only while still started, so a stop() during the
		// query is not undone by late results.
		synchronized (this) {
			if (isStarted) {
				this.firmwareVersion = firmwareVersion;
				this.hardwareVersions = hardwareVersions;
			}
		}
	}
	
	/**
	 * Builds the whole page from the current fields and replaces the pane's text; it is called
	 * from initialize(), done() and stop(). For the heading, next holds the text so far plus a
	 * line break: manufacturer "A" and model "B" give "A<br>B", and a model alone gives "B".
	 */
	private void updateTextPane()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<html>\n<head>\n<title>Device Info</title>\n</head>\n<body>\n");
		if (logoUrl != null) {
			builder.append("<p><img src='" + logoUrl + "' alt='logo'></p>\n");
		}
		String heading = null;
		String next = "";
		if (manufacturer != null && !manufacturer.isEmpty()) {
			heading = next + manufacturer;
			next = heading + "<br>";
		}
		if (model != null && !model.isEmpty()) {
			heading = next + model;
			next = heading + "<br>";
		}
		if (heading != null) {
			builder.append("<h2>" + heading + "</h2>\n");
		}
		if (description != null && !description.isEmpty()) {
			builder.append("<p>" + description + "</p>\n");
		}
		builder.append("<p><b><u>Version Information</u></b></p>\n<ul>\n");
		builder.append("<li>Soft Front Panel Version: <tt>" + sfpCalls.getVersion() + "</tt></li>\n");
		if (firmwareVersion != null && !firmwareVersion.isEmpty()) {
			builder.append("<li>Firmware Version: <tt>" + firmwareVersion + "</tt></li>\n");
		}
		// After a successful query hardwareVersions is a non-null map, possibly empty, so every
		// slot is listed; after stop() it is null and the slot list is omitted.
		if (sfpCalls.getSlots() != null && hardwareVersions != null) {
			for (Slot slot : sfpCalls.getSlots()) {
				builder.append("<li>Slot " + Integer.toString(slot.getIndex()) + "<ul>\n");
				builder.append("<li>Type: <tt>" + slot.getType().toString() + "</tt></li>\n");
				// DMM slots get no model line; other slots show "Unknown" when the model is null
				// or empty.
				if(slot.getType() != Slot.Type.DMM) {
					String model = slot.getModel();
					if (model == null || model.equals("")) {
						model = "Unknown";
					}
					builder.append("<li>Model: <tt>" + model + "</tt></li>\n");
				}
				// The hardware line appears only for slots whose version query succeeded and
				// returned a non-empty string.
				if (hardwareVersions.containsKey(slot.getIndex()) && !hardwareVersions.get(slot.getIndex()).isEmpty()) {
					builder.append("<li>Hardware Version: <tt>" + hardwareVersions.get(slot.getIndex()) + "</tt></li>\n");
				}
				builder.append("</ul></li>\n");
			}
		}
		builder.append("</ul>\n");
		builder.append("</body>\n</html>\n");
		getTextPane().setText(builder.toString());
	}
}
