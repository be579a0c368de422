package ex;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

/**
 * What a front panel tab may ask of the window that holds it: the connection, the discovered
 * slots, the status line and the busy indicator.
 */
public interface Sfp
{
	public int getSlot();
	/**
	 * DefaultSfp answers -1, which discovery passes to query.
	 */
	public int getChassis();
	/** Opens {@code dupClient} as a second connection to the connected instrument. */
	public void dupConnectedClient(Client dupClient) throws IOException;
	/** The open connection; throws when not connected. */
	public Client getConnectedClient() throws IOException;
	public String getDeviceFamily();
	/**
	 * Met by the Swing component implementing this interface.
	 */
	public int getHeight();
	public int getWidth();
	public Collection<Slot> getSlots();
	public String getTitle();
	public void setTitle(String title);
	public String getVersion();
	public Component getVisibleTab();
	public void setVisibleTab(Component tab);
	public boolean inProgress();
	public boolean isApplication();
	public boolean isDebug();
	public boolean disableTransferCheck();
	/**
	 * Runs after each successful connect, on the event thread, once the tabs have started.
	 */
	public void onConnect(Runnable run);
	/**
	 * Runs after the tabs have stopped and the connection has closed.
	 */
	public void onDisconnect(Runnable run);
	public void progressStart();
	public void progressFinish();
	public void showDocument(URL url);
	public void statusInfo(String message);
	public void statusWarning(String message);
}
