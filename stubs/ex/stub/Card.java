// Stand-in for the instrument, a device we cannot have: test code, not part of the product.
package ex.stub;

import ex.Client;

/**
 * Stand-in instrument (not product code): one card in a slot of the stand-in chassis.
 */
public interface Card
{
	/** Values Common.pluginType answers. */
	int PLUGIN_TYPE_NONE = 0, PLUGIN_TYPE_SWITCH = 1, PLUGIN_TYPE_DMM = 2;

	/** The value Common.pluginType answers: 0 controller, 1 switch, 2 DMM. */
	int pluginType();

	/** Model and serial that Platform.flashGetInfo answers for this slot. */
	String model();

	/** Hardware version that Platform.firmwareVersion answers for this slot. */
	String version();

	/**
	 * Answers one request sent to this card's slot with the response arguments, the status
	 * first; null when this card does not serve the request.
	 */
	Object[] handle(Client.OperationTemplate req, Object[] args) throws Exception;

	/** Runs one scan substep of this slot: the header word and the data words after it. */
	void runStep(int header, int[] data);

	/** The file on this card's flash, or null. */
	byte[] flashFile(String path);
}
