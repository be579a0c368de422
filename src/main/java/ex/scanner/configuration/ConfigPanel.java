/*
 * Shows a scrollable scanner configuration view that stacks a status panel, a steps panel, a
 * trigger panel and a reading panel, and keeps them current from a background monitor that polls
 * scan status on every slot and DMM status on the DMM slot. start() initializes the trigger and
 * steps panels off the UI thread, then initializes the DMM if there is a DMM slot, then enables
 * the view. The monitor runs only while the panel is both started and visible. queueInitiate and
 * initStart leave a pending request in fields that the monitor's start callback reads, sends as
 * scanInitiate to every slot, and then clears.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.SfpPanel;
import ex.Slot;
import ex.dmm.DmmCore;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.scanner.ScanCore;
import ex.scanner.ScannerSfp;
import ex.spec.Common;
import ex.spec.CommonErrors;
import ex.spec.Dmm;
import ex.spec.Platform;
import ex.switchx.configuration.ConfigurationException;
import ex.util.MonitorThread;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

public class ConfigPanel extends JScrollPane implements SfpPanel {
	private static final long serialVersionUID = -1L;

	/**
	 * The event wait waits up to 2 s plus 0 ns, and finishWait also sleeps this long when no wait
	 * was sent; MONITOR_HOLDOFF_MSEC is the shortest time a wait may take.
	 */
	private static int MONITOR_TIMEOUT_SEC = 2;
	private static int MONITOR_TIMEOUT_NSEC = 0;
	private static int MONITOR_HOLDOFF_MSEC = 100;
	private static int NEW_MEASUREMENT_EVENT_MASK = 32;


	//State
	ScannerSfp sfpCalls;                // sfp calls for this panel.

	private JPanel mainPanel = null;
	private StatusPanel statusPanel = null;
	private StepsPanel stepsPanel = null;
	private TriggerPanel triggerPanel = null;
	private ReadingPanel readingPanel = null;

	/**
	 * Built on first use from the state chunks of the trigger panel, the steps panel and the DMM
	 * configuration manager, in that order.
	 */
	private ScannerState state = null;
	/** Get the state for this scanner sfp panel. */
	public ScannerState getState() {
		if (state == null) {
			state = new ScannerState(new ScannerState.StateChunk[] {
					getTriggerPanel().getState(),
					getStepsPanel().getState(),
					getStepsPanel().getDmmConfigManager().getState()
			});
		}
		return state;
	}

	private MonitorThread monitorThread = null;

	public ConfigPanel(ScannerSfp sfp) {
		sfpCalls = sfp;
		getViewport().add(getMainPanel());
		// Calls the overridden setEnabled, so every sub-panel stays disabled until start()
		// finishes initializing.
		setEnabled(false);
	}

	public void setIsSubPanel(boolean isSubPanel) {}

	public void setLocked(boolean locked) {}

	/* ---------- Initialization */
	public JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			/* ---------- Fill out panel for fixed components. */
			c.fill = GridBagConstraints.BOTH;
			// The status panel spans both columns on top. The steps panel takes all extra width
			// and the trigger panel sits beside it. The reading panel spans the bottom row and
			// takes all extra height.
			c.insets = new Insets(4,4,4,4);
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 0;
			c.weighty = 0;

			/* ---------- Top row. */
			c.gridx = 0; c.gridy = 0;
			c.gridwidth = 2;
			mainPanel.add(getStatusPanel(), c);
			/* ---------- Second row. */
			c.gridy = 1; c.gridx = 0;
			c.weightx = 1.0;
			c.gridwidth = 1;
			mainPanel.add(getStepsPanel(), c);
			c.gridx = 1; c.gridheight = 1;
			c.weightx = 0;
			mainPanel.add(getTriggerPanel(), c);
			/* ---------- Third row. */
			c.gridx = 0; c.gridy = 2;
			c.gridwidth = 2;
			c.weighty = 1.0;
			mainPanel.add(getReadingPanel(), c);

		}
		return mainPanel;
	}

	public StepsPanel getStepsPanel() {
		if (stepsPanel == null) {
			stepsPanel = new StepsPanel(this);
		}
		return stepsPanel;
	}
	public TriggerPanel getTriggerPanel() {
		if (triggerPanel == null) {
			triggerPanel = new TriggerPanel(this);
		}
		return triggerPanel;
	}
	public ReadingPanel getReadingPanel() {
		if (readingPanel == null)
			readingPanel = new ReadingPanel(this);
		return readingPanel;
	}
	public StatusPanel getStatusPanel() {
		if (statusPanel == null) {
			statusPanel = new StatusPanel(this);
		}
		return statusPanel;
	}

	/* ---------- Actions */
	public void doReset() throws IOException, ConfigurationException {
		getTriggerPanel().reset();
		getStepsPanel().reset();
	}

	/* ---------- Trigger Panel Interface */

	/* Pending scan initiation, picked up by the monitor thread. */
	private Integer initCount = null;
	private Integer initDelaySec = null;
	private Integer initDelayNsec = null;
	private Integer initMask = null;
	/**
	 * Splits the delay into whole seconds and nanoseconds, so 1.25 gives 1 s and 250000000 ns;
	 * interrupting the monitor makes it act on the request without waiting out its timeout.
	 */
	public void queueInitiate(int count, double delay, int mask) {
		this.initCount = count;
		initDelaySec = (int)delay;
		initDelayNsec = (int)((delay-initDelaySec)*1e9);
		this.initMask = mask;
		if (monitorThread != null)
			monitorThread.interrupt();
	}
	private boolean initStarted = false;
	/**
	 * The scan is initiated only when this flag is set and a count and mask are queued; the
	 * interrupt wakes the monitor so its start callback sees the request.
	 */
	public void initStart() {
		initStarted = true;
		if (monitorThread != null)
			monitorThread.interrupt();
	}
	public void initCancel() {
		initStarted = false;
		initCount = null;
		initDelaySec = null;
		initDelayNsec = null;
		initMask = null;
	}

	/* ---------- Monitor thread */
	private void startMonitor() {
		if (monitorThread == null) {
			try {
				// The wait request is built once with the DMM slot current at this time and is
				// reused on every cycle.
				monitorThread = new MonitorThread(sfpCalls, new MonitorThread.MonitorCalls() {
					final ScanCore.Status scanStatus = new ScanCore.Status();
					final DmmCore.Status dmmStatus = new DmmCore.Status();
					final Client.Operation waitreq = Client.opCreate(
							Platform.Req.eventWait,
							sfpCalls.getDmmSlot(),
							MONITOR_TIMEOUT_SEC,
							MONITOR_TIMEOUT_NSEC,
							false,
							NEW_MEASUREMENT_EVENT_MASK,
							0);
					final Client.Operation waitresp = Client.opCreate(Platform.Resp.eventWait);
					// Whether a scan was running as of the last start callback; a DMM event wait
					// is sent and received only while it is true.
					boolean active = false;
					long start = 0;

					public void finishWait(Client client, int slot) throws IOException, InterruptedException {
						try {
							// Only receives a response when startWait sent a request. If the
							// response comes early, it sleeps so each cycle lasts at least 100 ms;
							// a reply after 30 ms adds a 70 ms sleep. Otherwise it sleeps the full
							// 2000 ms timeout.
							if (active && sfpCalls.getDmmSlot() > 0) {
								client.opRecv(0, waitresp);
								long elapsed = System.currentTimeMillis() - start;
								if (elapsed < MONITOR_HOLDOFF_MSEC) {
									Thread.sleep(MONITOR_HOLDOFF_MSEC - elapsed);
								}
							}
							else
								Thread.sleep((int)(MONITOR_TIMEOUT_SEC*1000+(double)MONITOR_TIMEOUT_NSEC/1e6));
						}
						catch (Client.RetvalException e) {
							// A wait timeout only means no new measurement arrived and is ignored;
							// any other return value is rethrown.
							if ((Integer)e.getRetval() == CommonErrors.EVENT_WAIT_TIMEOUT)
								;
							else
								throw e;
						}
					}

					public void getUpdate(Client client, int slot)
							throws IOException {
						// Stops at the first slot that reports an error during an active scan and
						// aborts the scan, so scanStatus holds that slot's status; otherwise it
						// holds the last slot's status.
						for (Slot s : sfpCalls.getSlots()) {
							scanStatus.get(client, s.getIndex());
							if (scanStatus.error != 0 && active) {
								sfpCalls.statusWarning(String.format("Error %#08x on slot %d. Aborting scan.", scanStatus.error, s.getIndex()));
								getTriggerPanel().abort();
								break;
							}
						}
						if (sfpCalls.getDmmSlot() > 0)
							dmmStatus.get(sfpCalls.getConnectedClient(), sfpCalls.getDmmSlot());
					}

					String channel = "";
					String data = "";
					String status = "Idle";
					String iter = "";
					public void runUpdate() {
						// While the state is at or before the process state, the channel shown is
						// the previous step's, wrapping around: with 4 steps, step 0 gives
						// chanstep 3. Both indices are then reduced modulo the step count, so step
						// 5 becomes 1.
						int step = scanStatus.step;
						int chanstep = scanStatus.step;
						if (scanStatus.state != null && scanStatus.state.intValue() <= Common.ScanState.ScanStateProcess.intValue())
							if (--chanstep < 0)
								if (getStepsPanel().getScanlist().getSteps().size() > 0)
									chanstep += getStepsPanel().getScanlist().getSteps().size();
								else
									chanstep = 0;
						if (getStepsPanel().getScanlist().getSteps().size() > 0) {
							step %= getStepsPanel().getScanlist().getSteps().size();
							chanstep %= getStepsPanel().getScanlist().getSteps().size();
						}
						channel = getStepsPanel().getScanlist().getLastChannel(chanstep);
						if (channel == null)
							channel = "";

						if (sfpCalls.getDmmSlot() > 0) {
							DmmCore.DigitsEnumInterface dig;
							// Revision B hardware formats readings to 7.5 digits, and others to
							// 6.5.
							if (DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB)
								dig = DmmCore.DigitsEnumB.Digits7_5;
							else
								dig = DmmCore.DigitsEnumA.Digits6_5;
							data = DmmCore.preciseMeasurement(dmmStatus.data, dmmStatus.range, dig);
						} else
							data = "------";

						// During processing or the null state the current step's own description
						// is shown; other states show their name. A nonzero error below overrides
						// either.
						if (scanStatus.active) {
							if (scanStatus.state != null) {
								if ((scanStatus.state == Common.ScanState.ScanStateProcess || scanStatus.state == Common.ScanState.ScanStateNull) && getStepsPanel().getScanlist().getSteps().size() > step)
									status = getStepsPanel().getScanlist().getSteps().get(step).describe();
								else
									status = scanStatus.state.toString();
							}
							else
								status = "Unknown State";
							iter = String.format("Scan %d", scanStatus.iteration+1);
						}
						else {
							status = (initStarted)?"Initiating Scan":"Idle";
							iter = "";
						}
						if (scanStatus.error != 0)
							status = "Error: "+Errors.toString(scanStatus.error);

						getStatusPanel().setStatus(data, channel, status, iter);
						getTriggerPanel().setScanning(scanStatus.active, initStarted);
						// The initiate/abort button is disabled only while an initiation is
						// pending and the scan is not yet active; the steps panel can be edited
						// only when neither holds.
						getTriggerPanel().getInitiateAbortButton().setEnabled(scanStatus.active || !initStarted);
						getStepsPanel().setEnabled(!scanStatus.active && !initStarted);

						if (sfpCalls.getDmmSlot() > 0) {
							getReadingPanel().update(dmmStatus.fifoCount);
						}
					}

					public void start(Client client, int slot) throws IOException {
						// A pending initiation goes to every slot. The finally block clears the
						// request and re-enables the trigger panel even if an initiate call
						// throws, so a failed request is not retried.
						active = scanStatus.active;
						if (initStarted && initCount != null && initMask != null) {
							try {
								for (Slot s : sfpCalls.getSlots())
									ScanCore.scanInitiate(client, s.getIndex(), initCount, initDelaySec, initDelayNsec, initMask);
								active = true;
							} finally {
								initCancel();
								getTriggerPanel().setEnabled(true);
							}
						}
					}

					public void startWait(Client client, int slot) throws IOException {
						start = 0;
						// The timestamp lets finishWait apply the hold-off; client.send() runs on
						// every cycle, whether or not a wait request was queued.
						if (active && sfpCalls.getDmmSlot() > 0) {
							client.opSend(0, waitreq);
							start = System.currentTimeMillis();
						}
						client.send();
					}

				});
			}
			catch (IOException e) {
				// On failure monitorThread stays null, so a later start or visible call tries
				// again.
				sfpCalls.statusWarning("Monitor failed to start: "+PlatformCore.getMessage(e));
			}
			if (monitorThread != null)
				monitorThread.start();
		}
	}
	private void stopMonitor() {
		// Clearing the reference lets startMonitor create a new thread later.
		if (monitorThread != null) {
			monitorThread.stopMonitor();
			monitorThread = null;
		}
	}

	@Override
	public void setEnabled(boolean en) {
		getStepsPanel().setEnabled(en);
		getTriggerPanel().setEnabled(en);
		getStatusPanel().setEnabled(en);
		getReadingPanel().setAllEnabled(en);
	}

	/* ---------- startable  */
	private boolean isVisible = false;
	private boolean isStarted = false;
	/**
	 * The trigger and steps panels are initialized on a worker thread, and done() then runs on the
	 * Swing event thread. A DMM slot of 0 or more is initialized first, and enabling plus monitor
	 * start run in its callback; without one they run at once.
	 */
	public void start() {
		isStarted = true;

		sfpCalls.progressStart();
		(new SwingWorker<Void,Void>() {
			@Override
			protected Void doInBackground()
					throws Exception {
				// update the triggermanager
				getTriggerPanel().initialize();

				// update the scanlist panel
				getStepsPanel().initialize();

				return null;
			}

			@Override
			public void done() {
				try {
					get();
					if (sfpCalls.getDmmSlot() >= 0) {
						DmmCore.init(sfpCalls, sfpCalls.getConnectedClient(),
								sfpCalls.getDmmSlot(), new Runnable(){
							@Override
							public void run() {
								setEnabled(true);
								if (isVisible)
									startMonitor();
							}
						});
					} else {
						setEnabled(true);
						if (isVisible)
							startMonitor();
					}
				}
				catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted while initializing SFP: "+e.getMessage());
				}
				catch (ExecutionException e) {
					sfpCalls.statusWarning("Failed to initialize SFP: "+PlatformCore.getMessage(e));
				}
				catch (IOException e) {
					sfpCalls.statusWarning("Failed to initialize SFP: "+PlatformCore.getMessage(e));
				}
				// Reached both after success and after any of the three caught failures.
				sfpCalls.progressFinish();
			}
		}).execute();
	}
	public boolean isStarted() { return isStarted; }
	public void stop() {
		isStarted = false;
		setEnabled(false);
		stopMonitor();
	}
	public void close() {}
	/**
	 * Hiding the panel, or showing it before start(), stops the monitor; it restarts when the
	 * panel is shown again while started.
	 */
	public void visible(boolean value) {
		isVisible = value;
		if (value && isStarted)
			startMonitor();
		else
			stopMonitor();
	}
	public void locked(boolean value) {}

}
