// Stand-in for the instrument, a device we cannot have: test code, not part of the product.
package ex.stub;

import ex.Client;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in instrument (not product code): the relay switch card. 40 relays kept in two 32-bit
 * words (relay r is bit r%32 of word r/32): CH1..CH16 on relays 0..15 reach the DMM buses 2W, 4W
 * and I through the bus relays 24, 25 and 26; K1..K4 on relays 32..35 are setup-only relays.
 */
public class SwitchCard implements Card
{
	public static final int RELAYS = 40;
	public static final int CHANNELS = 16;
	public static final String[] BUSES = { "2W", "4W", "I" };
	public static final int[] BUS_RELAYS = { 24, 25, 26 };
	public static final int SETUP_RELAYS = 4;
	public static final int FIRST_SETUP_RELAY = 32;

	private final int slot;
	private final int[] relays = new int[(RELAYS + 31) / 32];

	/** The chassis parameter keeps the constructors of the cards alike; relays need nothing of it. */
	public SwitchCard(Chassis chassis, int slot) {
		this.slot = slot;
	}

	@Override public int pluginType() { return PLUGIN_TYPE_SWITCH; }
	@Override public String model() { return "SW-1640"; }
	@Override public String version() { return "B.2"; }

	/** The switch card has no requests of its own: Platform and Common are the chassis's. */
	@Override
	public Object[] handle(Client.OperationTemplate req, Object[] args) {
		return null;
	}

	/** The data words replace the relay words from word offset_repeat (header bits 23:16) on. */
	@Override
	public synchronized void runStep(int header, int[] data) {
		int offset = (header >> 16) & 0xff;
		for (int i = 0; i < data.length && offset + i < relays.length; i++)
			relays[offset + i] = data[i];
		// Bits above the last relay do not exist.
		if (RELAYS % 32 != 0)
			relays[relays.length - 1] &= (1 << (RELAYS % 32)) - 1;
	}

	public synchronized boolean closed(int relay) {
		return (relays[relay / 32] >> (relay % 32) & 1) != 0;
	}

	/**
	 * k when channel CHk is connected to the bus: its relay and the bus relay are closed (every
	 * channel reaches every bus); the lowest such channel, else 0.
	 */
	public synchronized int connectedChannel(String bus) {
		int b = Arrays.asList(BUSES).indexOf(bus);
		if (b < 0 || !closed(BUS_RELAYS[b]))
			return 0;
		for (int k = 1; k <= CHANNELS; k++)
			if (closed(k - 1))
				return k;
		return 0;
	}

	/** The channel map read by the panel; every other path is absent. */
	@Override
	public byte[] flashFile(String path) {
		if (!"channels.json".equals(path) && !"/channels.json".equals(path))
			return null;
		JSONObject buses = new JSONObject();
		for (int b = 0; b < BUSES.length; b++)
			buses.put(BUSES[b], new JSONArray().put(BUS_RELAYS[b]));
		JSONArray channels = new JSONArray();
		for (int k = 1; k <= CHANNELS; k++)
			channels.put(new JSONObject()
					.put("name", "CH" + k)
					.put("relays", new JSONArray().put(k - 1))
					.put("functions", new JSONArray(BUSES)));
		for (int k = 1; k <= SETUP_RELAYS; k++)
			channels.put(new JSONObject()
					.put("name", "K" + k)
					.put("relays", new JSONArray().put(FIRST_SETUP_RELAY + k - 1))
					.put("functions", new JSONArray()));
		JSONObject map = new JSONObject()
				.put("relays", RELAYS)
				.put("buses", buses)
				.put("channels", channels);
		return map.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return model() + " in slot " + slot;
	}
}
