package ex;

/**
 * A tab of the front panel: started after a connection, stopped on disconnect, told when it is
 * shown and when the instrument is locked.
 */
public interface SfpPanel
{
	public void start();
	public boolean isStarted();
	public void stop();
	public void close();
	/**
	 * False for the tab left, true for the tab shown.
	 */
	public void visible(boolean value);
	public void locked(boolean value);
}
