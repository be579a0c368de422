/*
 * Modal dialog that reads and writes one named alarm on the device's LxiSync slot. show() puts the
 * alarm name in the shared settings object and starts get(), which loads the alarm's values in a
 * SwingWorker, and then blocks in the modal setVisible call. The worker's done() either fills the
 * AlarmPanel fields or hides the dialog on failure. OK copies the field text on the event thread,
 * and a second worker parses it in set() and writes it through doSet(), closing the dialog only on
 * success. Each device round trip disables the controls first and re-enables them in done(),
 * paired with progressStart/progressFinish.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.lxisync.LxiSyncCore;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.spec.Lxisync;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

@SuppressWarnings({ "serial", "unused" })
public class AlarmDialog extends JDialog
{
  // Three-row grid: the Time label, field and Now button share the first row, and the Period and
  // Repeat fields span the two right columns so they line up with the time field plus its button.
  class AlarmPanel extends JPanel
  {
    private static final long serialVersionUID = -1;

    private JTextField timeField = null;
    private AbstractButton nowButton = null;
    private JTextField periodField = null;
    private JTextField repeatCountField = null;

    public AlarmPanel()
    {
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(4, 4, 4, 4);
      c.fill = GridBagConstraints.BOTH;

      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.gridwidth = 1;
      c.gridheight = 1;
      add(new JLabel("Time"), c);

      c.gridx += 1;
      add(getTimeField(), c);
      c.gridx += 1;
      add(getNowButton(), c);

      c.gridy += 1;
      c.gridx = 0;
      add(new JLabel("Period"), c);

      c.gridx += 1;
      c.gridwidth = 2;
      add(getPeriodField(), c);

      c.gridy += 1;
      c.gridx = 0;
      c.gridwidth = 1;
      add(new JLabel("Repeat"), c);

      c.gridx += 1;
      c.gridwidth = 2;
      add(getRepeatCountField(), c);
    }

    public void update(LxiSyncCore.AlarmSettings settings)
    {
      // Renders the time as whole seconds, a dot and nine-digit nanoseconds, the same form that
      // set() splits apart. For example, seconds 1234 and fraction 0.25 give 1234.250000000. The
      // int cast truncates, so a fraction of 0.1234567899 shows as .123456789.
      getTimeField().setText(String.format("%d.%09d", (int) settings.seconds,
                                           (int) (1.0e9 * settings.fraction)));
      getPeriodField().setText(Double.toString(settings.period));
      getRepeatCountField().setText(Integer.toString(settings.count));
    }

    private JTextField getTimeField()
    {
      if (null == timeField)
      {
        timeField = new JTextField(10);
        timeField.
          setToolTipText("The IEEE1588 time at which the alarm will fire.");
      }
      return timeField;
    }

    private AbstractButton getNowButton()
    {
      if (null == nowButton)
      {
        nowButton = new JButton("Now");
        nowButton.setName("GreenButton");
        nowButton.
          setToolTipText("Gets the current IEEE1588 time of the device and " +
                         "places it in the Time field.");
        nowButton.setPreferredSize(new Dimension(50, 20));
        // Fetches the device time off the event thread. resp is created along with the worker, so
        // doInBackground fills it and done() afterwards reads its seconds and fractional-seconds
        // args in the same %d.%09d format that update() uses.
        nowButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            new SwingWorker<Void, Void>()
            {
              private Client.Operation resp =
                Client.opCreate(Lxisync.Resp.getSystemTime);
              
              @Override
              protected Void doInBackground() throws Exception
              {
                parent.parent.sfpCalls.getConnectedClient().
                  opSendRecv(parent.getLxiSyncSlot(),
                             new Client.Operation[] {Client.opCreate(Lxisync.Req.getSystemTime)},
                             new Client.Operation[] {resp});
                return null;
              }
              
              @Override
              public void done()
              {
                // get() here is SwingWorker's own. It returns at once because done() runs after
                // the background work, and it rethrows any failure as ExecutionException, so the
                // Time field changes only on success.
                try
                {
                  get();
                  getTimeField().requestFocus();
                  getTimeField().setText(String.format("%d.%09d",
                                                       ((Double)resp.getArg(Lxisync.Resp.getSystemTime_seconds)).intValue(),
                                                       (int) (1.0e9 * (Double)resp.getArg(Lxisync.Resp.getSystemTime_fractionalSeconds))));
                }
                catch (InterruptedException ex)
                {
                  parent.parent.sfpCalls.
                    statusWarning("Interrupted getting current system time: " + ex.getMessage());
                }
                catch (ExecutionException ex)
                {
                  parent.parent.sfpCalls.
                    statusWarning("Error getting current system time: " + PlatformCore.getMessage(ex));
                }
              }                  
            }.execute();
          }
        });
      }
      return nowButton;
    }

    private JTextField getPeriodField()
    {
      if (null == periodField)
      {
        periodField = new JTextField();
        periodField.setToolTipText("The period, in seconds, at which the alarm will repeat.");
      }
      return periodField;
    }

    private JTextField getRepeatCountField()
    {
      if (null == repeatCountField)
      {
        repeatCountField = new JTextField();
        repeatCountField.
          setToolTipText("The number of times that the alarm will fire. " +
                         "0 indicates infinite.");
      }
      return repeatCountField;
    }

    /**
     * Enables or disables only the four inputs; the panel keeps its own enabled state because
     * super is not called.
     */
    public void setEnabled(boolean b)
    {
      getTimeField().setEnabled(b);
      getNowButton().setEnabled(b);
      getPeriodField().setEnabled(b);
      getRepeatCountField().setEnabled(b);
    }
  } // class AlarmPanel

  public static final long serialVersionUID = -1;

  private AlarmPanel alarmPanel = null;
  private JPanel buttonPanel = null;
  private Container backPane = null;
  private AbstractButton okButton = null;
  private AbstractButton cancelButton = null;

  // Supplies the slot and, through parent.parent.sfpCalls, the connected client and the status and
  // progress calls used by every worker.
  private TriggerPanel parent = null;

  // A single settings object is reused across show() calls, and its name selects the alarm.
  // get()'s worker fills it on a background thread before done() reads it on the event thread.
  private LxiSyncCore.AlarmSettings settings = null;

  public AlarmDialog(Frame frame, TriggerPanel parent)
  {
    super(frame, "Configure Alarm", true);

    this.parent = parent;

    setContentPane(getBackPane());
    setResizable(false);

    // pack() sizes the dialog before setLocationRelativeTo, so the placement uses the real size.
    pack();
    getOkButton().requestFocus();
    setLocationRelativeTo(parent);
  }

  private Container getBackPane()
  {
    if (null == backPane)
    {
      backPane = Box.createVerticalBox();
      backPane.add(getAlarmPanel());
      backPane.add(getButtonPanel());
    }
    return backPane;
  }
  
  private AlarmPanel getAlarmPanel()
  {
    if (null == alarmPanel)
      alarmPanel = new AlarmPanel();
    return alarmPanel;
  }

  private JPanel getButtonPanel()
  {
    if (null == buttonPanel)
    {
      buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      buttonPanel.add(getOkButton());
      buttonPanel.add(getCancelButton());
    }
    return buttonPanel;
  }

  // get() only starts the load, so the modal setVisible call opens the dialog with disabled and
  // possibly stale fields. done() then fills them while setVisible blocks, or hides the dialog if
  // loading fails.
  public void show(String alarm)
  {
    getSettings().setName(alarm);
    get();
    setTitle("Configure " + alarm);
    setVisible(true);
  }

  public LxiSyncCore.AlarmSettings getSettings()
  {
    if (null == settings)
      settings = new LxiSyncCore.AlarmSettings("");
    return settings;
  }

  // Call on the event thread: it disables the controls and starts progress at once, and the
  // matching setEnabled(true) and progressFinish come from done() on every path.
  public void get()
  {
    setEnabled(false);

    parent.parent.sfpCalls.statusInfo("Getting " + getSettings().name +
                                      " configuration...");
    parent.parent.sfpCalls.progressStart();

    new SwingWorker<Void, Void>()
    {
      @Override
      protected Void doInBackground() throws Exception
      {
        getSettings().get(parent.parent.sfpCalls.getConnectedClient(),
                          parent.getLxiSyncSlot());
        return null;
      }

      @Override
      public void done()
      {
        // Inside the worker, an unqualified get() is SwingWorker.get(), not this dialog's get().
        try
        {
          get(); // Check for exceptions.
          getAlarmPanel().update(getSettings());
          parent.parent.sfpCalls.statusInfo("Got " +
                                            getSettings().name +
                                            " configuration.");
        }
        catch (InterruptedException e)
        {
          parent.parent.sfpCalls.
            statusWarning("Interrupted while updating " +
                          getSettings().name +
                          " parameters: " +
                          e.getMessage());
          // Hides the dialog on failure so that fields which were not loaded for this alarm cannot
          // be saved with OK.
          setVisible(false);
        }
        catch (ExecutionException e)
        {
          String msg = e.getMessage();
          // A device return code carried by Client.RetvalException is turned into text by
          // Errors.toString; any other cause keeps the exception's own message.
          if (null != e.getCause() &&
              e.getCause() instanceof Client.RetvalException)
            msg = Errors.toString((Integer) ((Client.RetvalException) e.getCause()).getRetval());

          parent.parent.sfpCalls.statusWarning("Error while updating " +
                                               getSettings().name +
                                               " parameters: " +
                                               msg);
          e.printStackTrace();
          setVisible(false);
        }
        setEnabled(true);
        parent.parent.sfpCalls.progressFinish();
      }
    }.execute();
  }

  private AbstractButton getOkButton()
  {
    if (null == okButton)
    {
      okButton = new JButton("OK");
      okButton.setName("GreenButton");
      okButton.setPreferredSize(new Dimension(100, 20));
      okButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          // The field text is read here on the event thread and passed in as finals, so the
          // background set() never touches Swing components.
          final String name = getSettings().name;
          final String time = getAlarmPanel().getTimeField().getText();
          final String period = getAlarmPanel().getPeriodField().getText();
          final String count = getAlarmPanel().getRepeatCountField().getText();
          setEnabled(false);
          new SwingWorker<Void, Void>()
          {
            @Override
            protected Void doInBackground() throws Exception
            {
              set(name, time, period, count);
              return null;
            }
          
            @Override
            public void done()
            {
              try
              {
                get(); // Check for exceptions.
                parent.parent.sfpCalls.statusInfo("Saved " + name +
                                                  " configuration.");
                // Only a successful save closes the dialog; on failure it stays open with the
                // typed values so they can be corrected.
                setVisible(false);
              }
              catch (InterruptedException e)
              {
                parent.parent.sfpCalls.statusWarning("Interrupted setting " +
                                                     name + " parameters: " +
                                                     e.getMessage());
              }
              catch (ExecutionException e)
              {
                parent.parent.sfpCalls.
                  statusWarning("Error setting " + name + " parameters: " +
                                PlatformCore.getMessage(e));
              }
              setEnabled(true);
              parent.parent.sfpCalls.progressFinish();
            }
          }.execute();
        }
      });
    }
    return okButton;
  }

  // This runs from the OK worker's background thread, after OK disabled the controls on the event
  // thread; the status and progress calls hand their work to the event thread. progressStart here
  // is balanced by progressFinish in that worker's done(), which runs even when bad input throws
  // below.
  public void set(String name, String time, String period, String count)
    throws IOException
  {
    parent.parent.sfpCalls.statusInfo("Setting " + name +
                                      " configuration...");
    parent.parent.sfpCalls.progressStart();

    double seconds, fraction, periodValue;
    int countValue;
    try
    {
      // split takes a regex, so the dot is escaped. "1234.5" gives ["1234","5"], which yields
      // seconds 1234.0 and a fraction parsed from "0.5", that is 0.5. "1234" gives one part and
      // fraction 0, while "1.2.3" has three parts and is rejected. The digits after the dot are
      // read as a decimal fraction, so "1234.5" and "1234.500000000" mean the same time.
      String[] t = time.split("\\.");
      if (1 == t.length)
      {
        seconds = Double.valueOf(t[0]);
        fraction = 0;
      }
      else if (2 == t.length)
      {
        seconds = Double.valueOf(t[0]);
        fraction = Double.valueOf("0." + t[1]);
      }
      else
        throw new NumberFormatException(String.format("Invalid time: %d, '%s'",
                                                      t.length, time));
      periodValue = Double.valueOf(period);
      
      // Integer.valueOf also throws NumberFormatException for values outside the int range, which
      // lands in the same catch.
      countValue = Integer.valueOf(count);
    }
    catch (NumberFormatException e)
    {
      parent.parent.sfpCalls.
        statusWarning("Invalid repeat count, time, or period input: " +
                      e.getMessage());
      // Bad input leaves the device untouched. The dialog stays open because done() sees the
      // exception.
      throw new IOException("Invalid repeat count, time, or period input: " + e.getMessage());
    }
    doSet(name, periodValue, seconds, fraction, countValue);
  }

  // Synchronized on the dialog, so two saves cannot interleave their writes. Disabling first keeps
  // the alarm from running on a mix of old and new values while the separate writes go out. If any
  // write throws IOException, the remaining calls are skipped and the alarm can be left disabled.
  public synchronized void doSet(String name, double period, double seconds,
                                 double fraction, int count) throws IOException
  {
    Client client = parent.parent.sfpCalls.getConnectedClient();
    int slot = parent.getLxiSyncSlot();

    // Stop alarm (if running).
    LxiSyncCore.setRouteAlarmEnabled(client, slot, name, false);

    // Set alarm settings.
    LxiSyncCore.setRouteAlarmRepeatCount(client, slot, name, count);
    LxiSyncCore.setRouteAlarmPeriod(client, slot, name, period);
    LxiSyncCore.setRouteAlarmTimeSeconds(client, slot, name, seconds);
    LxiSyncCore.setRouteAlarmTimeFraction(client, slot, name, fraction);

    // Start alarm.
    LxiSyncCore.setRouteAlarmEnabled(client, slot, name, true);
  }

  // Closes without writing anything. A load already in flight still finishes, and its done()
  // updates the hidden dialog.
  private AbstractButton getCancelButton()
  {
    if (null == cancelButton)
    {
      cancelButton = new JButton("Cancel");
      cancelButton.setName("RedButton");
      cancelButton.setPreferredSize(new Dimension(100, 20));
      cancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          setVisible(false);
        }
      });
    }
    return cancelButton;            
  }

  // Called around every device round trip. It covers the inputs and both buttons, so Cancel is
  // locked too while a load or save runs.
  public void setEnabled(boolean b)
  {
    getAlarmPanel().setEnabled(b);
    getOkButton().setEnabled(b);
    getCancelButton().setEnabled(b);
  }
}
