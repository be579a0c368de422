/*
 * Lays out three buttons in one column that reset the parent ConfigPanel, or save or load its
 * state to a file. Save and load first ask for a file through one shared chooser. All three then
 * go through run. run disables the parent and starts the progress display, then does the work on a
 * SwingWorker thread. Back on the event thread it ends the progress display, re-enables the parent
 * only if it is started, and shows success or the failure message on the status line.
 */
package ex.scanner.configuration;

import ex.platform.PlatformCore;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * The system buttons beside the status display: reset the scanner, and save or load the panel
 * state (triggers, scanlist and DMM configurations) as a JSON file.
 */
public class SystemButtonPanel extends JPanel {
	private static final long serialVersionUID = -1L;

	private static final String RESET_TIP = "Set the LXI routes and scanner triggers back to their defaults and empty the scanlist";
	private static final String SAVE_TIP = "Save the triggers, scanlist and DMM configurations to a file";
	private static final String LOAD_TIP = "Load the triggers, scanlist and DMM configurations from a file";

	private ConfigPanel parent;
	/**
	 * The buttons and the chooser are built on first use by their getters, so the constructor and
	 * setEnabled can call those getters in any order.
	 */
	private JButton resetButton = null;
	private JButton saveButton = null;
	private JButton loadButton = null;
	private JFileChooser fileChooser = null;

	public SystemButtonPanel(ConfigPanel parent) {
		this.parent = parent;
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2,2,2,2);
		c.gridx = 0; c.gridy = 0;
		add(getResetButton(), c);
		c.gridy = 1;
		add(getSaveButton(), c);
		c.gridy = 2;
		add(getLoadButton(), c);
	}

	public JButton getResetButton() {
		if (resetButton == null) {
			resetButton = new JButton("Reset");
			resetButton.setToolTipText(RESET_TIP);
			resetButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					run("Reset", null);
				}
			});
		}
		return resetButton;
	}

	public JButton getSaveButton() {
		if (saveButton == null) {
			saveButton = new JButton("Save State");
			saveButton.setToolTipText(SAVE_TIP);
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cancelling or closing the dialog returns something other than
					// APPROVE_OPTION, so nothing runs.
					if (getFileChooser().showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
						run("Save State", getFileChooser().getSelectedFile());
				}
			});
		}
		return saveButton;
	}

	public JButton getLoadButton() {
		if (loadButton == null) {
			loadButton = new JButton("Load State");
			loadButton.setToolTipText(LOAD_TIP);
			loadButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (getFileChooser().showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
						run("Load State", getFileChooser().getSelectedFile());
				}
			});
		}
		return loadButton;
	}

	private JFileChooser getFileChooser() {
		// One chooser is kept, so each dialog opens in the folder used last time.
		if (fileChooser == null)
			fileChooser = new JFileChooser();
		return fileChooser;
	}

	/**
	 * Runs one of the three actions off the event thread and reports the outcome. The scanner
	 * panel is disabled meanwhile, which also stops the trigger monitor from undoing a reset.
	 */
	private void run(final String action, final File file) {
		parent.setEnabled(false);
		parent.sfpCalls.progressStart();
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// A null file selects reset whatever the action string is; save and load always
				// pass the file chosen in the dialog.
				if (file == null)
					parent.doReset();
				else if (action.equals("Save State"))
					parent.getState().write(file);
				else
					parent.getState().load(file);
				return null;
			}
			@Override
			protected void done() {
				parent.sfpCalls.progressFinish();
				// The parent is re-enabled only when it is started, not just put back as it was;
				// if the scanner is not started, the panel stays disabled.
				parent.setEnabled(parent.isStarted());
				try {
					get();
					parent.sfpCalls.statusInfo(action + " complete.");
				} catch (InterruptedException e) {
					parent.sfpCalls.statusWarning(action + " interrupted.");
				} catch (ExecutionException e) {
					parent.sfpCalls.statusWarning(action + " failed: " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}

	@Override
	public void setEnabled(boolean en) {
		// JPanel.setEnabled does not pass the change on to child components, so each button is set
		// as well.
		super.setEnabled(en);
		getResetButton().setEnabled(en);
		getSaveButton().setEnabled(en);
		getLoadButton().setEnabled(en);
	}
}
