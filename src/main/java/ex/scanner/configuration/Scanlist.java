package ex.scanner.configuration;

import ex.Client;
import ex.Slot;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.scanner.ScanCore;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Multiwire;
import ex.switchx.path.ConnectionException;
import ex.util.Arrays;
import ex.util.IntegerBitSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The switch channels and DMM configurations of the chassis, and the scan steps built from the
 * rows of the scanlist table.
 * <p>
 * A row is {@code setup | sweep}. Setup: comma-separated channels kept closed for the row.
 * Sweep: {@code channel=config} items; after {@code ,} the next channel is connected at once,
 * after {@code ;} the channel is opened first (break before make).
 * <p>
 * Per row: a setup step, then per sweep item a connect step (channel and bus relays, the DMM
 * config when it changes), a measure step, and after {@code ;} a step opening the channel. The
 * last step of a row waits for the step trigger; the last step of the list ends the scan.
 * Steps that would change nothing are left out, so {@link #getSteps()} is what the instrument
 * runs and a scan status step indexes it.
 */
public class Scanlist {
	/** The channel map on each switch card's flash. */
	public static final String CHANNEL_FILE = "channels.json";

	/** Receives the result of a wizard. */
	public static interface StringUpdater {
		public void update(String s);
		public void error(String msg);
	}

	/** A stored DMM configuration: its name, what it measures, and its index on the DMM. */
	public static class DmmConfig {
		public final String name;
		public final VTEXDmmFunctionEnum function;
		/** Only meaningful for the temperature function; may be null. */
		public final VTEXDmmTransducerTypeEnum transducer;
		/** The index in DmmCore.getJsonConfigs, which a scan step loads. */
		public final int index;

		public DmmConfig(String name, VTEXDmmFunctionEnum function, VTEXDmmTransducerTypeEnum transducer, int index) {
			this.name = name;
			this.function = function;
			this.transducer = transducer;
			this.index = index;
		}

		/** Parses one element of getJsonConfigs: {"name": {"Function": ..., ...}}. */
		public static DmmConfig fromJson(String json, int index) throws JSONException {
			JSONObject o = new JSONObject(json);
			String[] names = JSONObject.getNames(o);
			// getNames gives null for an empty object; exactly one key, the config name, is
			// accepted.
			if (names == null || names.length != 1)
				throw new JSONException("Expected one named DMM configuration: " + json);
			JSONObject settings = o.getJSONObject(names[0]);
			return new DmmConfig(names[0],
					byString(VTEXDmmFunctionEnum.values(), settings.opt("Function")),
					byString(VTEXDmmTransducerTypeEnum.values(), settings.opt("Transducer Type")),
					index);
		}

		/**
		 * Matches on toString; an unknown or missing value gives null.
		 */
		private static <T> T byString(T[] values, Object s) {
			if (s != null)
				for (T v : values)
					if (v.toString().equals(s.toString()))
						return v;
			return null;
		}

		/** The function, or the transducer type of a temperature config. */
		Object key() {
			return function == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature ? transducer : function;
		}

		/** The backplane bus this config measures on, or null. */
		public String bus() {
			return bplChanForFunc(key());
		}

		/**
		 * The backplane bus a function or transducer type measures on: "2W" for volts, 2-wire
		 * resistance, frequency, period, thermocouple, thermistor and 2-wire RTD; "4W" for 4-wire
		 * resistance and 3/4-wire RTD; "I" for current. Null for anything else (the temperature
		 * function itself: its transducer decides).
		 */
		public static String bplChanForFunc(Object f) {
			if (f instanceof VTEXDmmTransducerTypeEnum)
				switch ((VTEXDmmTransducerTypeEnum) f) {
				case VTEXDmmTransducerType3WireRtd:
				case VTEXDmmTransducerType4WireRtd:
					return "4W";
				default:
					return "2W";
				}
			if (f instanceof VTEXDmmFunctionEnum)
				switch ((VTEXDmmFunctionEnum) f) {
				case VTEXDmmFunctionDCCurrent:
				case VTEXDmmFunctionACCurrent:
				case VTEXDmmFunctionACPlusDCCurrent:
					return "I";
				case VTEXDmmFunction4WireResistance:
					return "4W";
				case VTEXDmmFunctionTemperature:
					return null;
				default:
					return "2W";
				}
			return null;
		}

		@Override
		public String toString() { return name; }
	}

	/** A switch card: its relay count and the relays of each bus. */
	private static class SwitchCard {
		final int slot;
		final int relays;
		final Map<String, int[]> buses = new HashMap<String, int[]>();

		SwitchCard(int slot, int relays) {
			this.slot = slot;
			this.relays = relays;
		}
	}

	/**
	 * These fields are read without the lock, so initialize and parseScanlist replace whole
	 * collections instead of changing them in place.
	 */
	private volatile Client client = null;
	private volatile Collection<Slot> slots = Collections.emptyList();
	private volatile int dmmSlot = -1;
	private volatile Map<String, Multiwire> channels = Collections.emptyMap();
	private volatile Map<Integer, SwitchCard> cards = Collections.emptyMap();
	private volatile List<DmmConfig> configs = Collections.emptyList();
	private volatile List<ScanStep> steps = Collections.emptyList();

	/**
	 * Reads the channel map of every switch slot and the DMM configs; the steps are emptied.
	 * @throws ConfigurationException when a switch card's channel map is missing or malformed
	 */
	public synchronized void initialize(Client client, Collection<Slot> slots) throws ConfigurationException, IOException {
		// Built in locals and published only after every switch card has been read, so a bad
		// channel map leaves the previous state in place.
		Map<String, Multiwire> chans = new LinkedHashMap<String, Multiwire>();
		Map<Integer, SwitchCard> cs = new LinkedHashMap<Integer, SwitchCard>();
		int dmm = -1;
		for (Slot s : slots) {
			// With several DMM slots, the last one in the slot order is used.
			if (s.getType() == Slot.Type.DMM)
				dmm = s.getIndex();
			if (s.getType() != Slot.Type.Switch)
				continue;
			byte[] file;
			try {
				file = PlatformCore.readFlashFile(client, s.getIndex(), CHANNEL_FILE);
			} catch (IOException e) {
				throw new ConfigurationException(String.format("Slot %d: cannot read %s: %s", s.getIndex(), CHANNEL_FILE, PlatformCore.getMessage(e)));
			}
			try {
				// All cards share one channel map: a name repeated on a later card replaces the
				// earlier channel but keeps the earlier position.
				cs.put(s.getIndex(), readChannelMap(s.getIndex(), new String(file, StandardCharsets.UTF_8), chans));
			} catch (JSONException e) {
				throw new ConfigurationException(String.format("Slot %d: bad %s: %s", s.getIndex(), CHANNEL_FILE, e.getMessage()));
			}
		}
		this.client = client;
		this.slots = new ArrayList<Slot>(slots);
		this.dmmSlot = dmm;
		this.channels = chans;
		this.cards = cs;
		this.steps = Collections.emptyList();
		// readConfigs uses the client and dmmSlot assigned just above, so it must come after them.
		this.configs = readConfigs();
	}

	private static SwitchCard readChannelMap(int slot, String text, Map<String, Multiwire> chans) throws JSONException {
		JSONObject j = new JSONObject(text);
		SwitchCard card = new SwitchCard(slot, j.getInt("relays"));
		JSONObject buses = j.getJSONObject("buses");
		for (String bus : buses.keySet())
			card.buses.put(bus, relays(buses.getJSONArray(bus)));
		JSONArray list = j.getJSONArray("channels");
		for (int i = 0; i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			String name = c.getString("name").trim();
			// A channel without functions gets an empty array: it can only be a setup channel,
			// because no bus check passes for it.
			JSONArray f = c.optJSONArray("functions");
			String[] functions = new String[f == null ? 0 : f.length()];
			for (int k = 0; k < functions.length; k++)
				functions[k] = f.getString(k);
			chans.put(name, new Multiwire(name, functions, relays(c.getJSONArray("relays")), slot));
		}
		return card;
	}

	private static int[] relays(JSONArray a) throws JSONException {
		int[] r = new int[a.length()];
		for (int i = 0; i < r.length; i++)
			r[i] = a.getInt(i);
		return r;
	}

	private List<DmmConfig> readConfigs() throws IOException, JSONException {
		List<DmmConfig> list = new ArrayList<DmmConfig>();
		// Without a client or DMM the list is empty; each index is the position in getJsonConfigs'
		// order.
		if (client != null && dmmSlot >= 0)
			for (String json : DmmCore.getJsonConfigs(client, dmmSlot))
				list.add(DmmConfig.fromJson(json, list.size()));
		return list;
	}

	/** The steps of the last successful parse. */
	public List<ScanStep> getSteps() { return steps; }

	/** The measured channel at {@code step} or the nearest step before it; null when none. */
	public String getLastChannel(int step) {
		List<ScanStep> s = steps;
		// A step past the end starts from the last step; a negative step or an empty list gives
		// null.
		for (int i = Math.min(step, s.size() - 1); i >= 0; i--)
			if (s.get(i).getMeasuredChannel() != null)
				return s.get(i).getMeasuredChannel();
		return null;
	}

	private static String cell(List<?> row, int i) {
		// A missing or null cell reads as an empty string.
		Object o = i < row.size() ? row.get(i) : null;
		return o == null ? "" : o.toString().trim();
	}

	/** Builds the steps of one parse, tracking each slot's relays and the loaded DMM config. */
	private class Builder {
		final List<ScanStep> out = new ArrayList<ScanStep>();
		final Map<Integer, IntegerBitSet> relayState = new HashMap<Integer, IntegerBitSet>();
		int config = -1;
		List<Multiwire> setup = Collections.emptyList();

		/** One step: setup relays closed plus, unless null, {@code ch} and the bus it connects to. */
		ScanStep add(String desc, Multiwire ch, String bus, DmmConfig load, boolean measure) {
			ScanStep step = new ScanStep(desc, slots);
			for (SwitchCard card : cards.values()) {
				// want is the card's whole relay state for this step, so any relay not named here
				// opens; an open step is just a step without ch.
				IntegerBitSet want = new IntegerBitSet(card.relays);
				for (Multiwire m : setup)
					if (m.slot == card.slot)
						for (int r : m.relays)
							want.set(r);
				if (ch != null && ch.slot == card.slot) {
					for (int r : ch.relays)
						want.set(r);
					for (int r : card.buses.get(bus))
						want.set(r);
				}
				ScanStep.SwitchSubStep sub = new ScanStep.SwitchSubStep(want);
				sub.offsetBitSet(relayState.get(card.slot));
				// This step's relays become the state the next step of this slot is offset
				// against.
				relayState.put(card.slot, want);
				step.getSteps().put(card.slot, sub);
			}
			if (dmmSlot >= 0 && step.getSteps().containsKey(dmmSlot)) {
				if (measure)
					step.getSteps().put(dmmSlot, new ScanStep.DmmMeasureSubStep());
				else if (load != null && load.index != config) {
					step.getSteps().put(dmmSlot, new ScanStep.DmmConfigSubStep(load.index));
					config = load.index;
				}
			}
			out.add(step);
			return step;
		}
	}

	/**
	 * Builds the steps from the table rows ({@code setup, sweep}); the DMM configs are read
	 * again first. On an error the previous steps stay.
	 * @throws ConnectionException for an unknown channel or config, or a channel that cannot
	 *             reach the bus of its config
	 */
	public synchronized void parseScanlist(List<? extends List<?>> rows) throws ConnectionException, IOException, JSONException {
		// The configs are published before parsing, so they stay updated even when the parse
		// fails; step indexes must match what the DMM holds now.
		List<DmmConfig> cfgs = readConfigs();
		configs = cfgs;
		Map<String, DmmConfig> byName = new HashMap<String, DmmConfig>();
		for (DmmConfig c : cfgs)
			if (!byName.containsKey(c.name))
				byName.put(c.name, c);

		Builder b = new Builder();
		List<Integer> rowEnds = new ArrayList<Integer>();
		int r = 0;
		for (List<?> row : rows) {
			r++;
			List<Multiwire> setup = new ArrayList<Multiwire>();
			// An empty cell splits to one empty name, which is skipped, leaving a setup step that
			// holds no channels.
			for (String name : cell(row, 0).split(",")) {
				if (name.trim().isEmpty())
					continue;
				Multiwire m = channels.get(name.trim());
				if (m == null)
					throw new ConnectionException(String.format("Row %d: unknown setup channel %s", r, name.trim()));
				setup.add(m);
			}
			b.setup = setup;
			// The setup step is always added; when it changes nothing it is dropped with the other
			// skippable steps.
			b.add(String.format("Row %d: setup%s", r, setup.isEmpty() ? "" : " " + cell(row, 0)), null, null, null, false);

			String sweep = cell(row, 1);
			int start = 0;
			// Example: "a=V,b=V;c=R" gives items a, b and c, with an open step only after b. A
			// trailing ";" still opens the last channel, and an empty item such as ",," fails the
			// check below.
			while (start < sweep.length()) {
				int end = start;
				while (end < sweep.length() && sweep.charAt(end) != ',' && sweep.charAt(end) != ';')
					end++;
				String item = sweep.substring(start, end).trim();
				boolean open = end < sweep.length() && sweep.charAt(end) == ';';
				start = end + 1;
				// The limit -1 keeps trailing empty parts, so "a=" splits into two parts and fails
				// the emptiness check; "a=b=c" gives three parts.
				String[] kv = item.split("=", -1);
				if (kv.length != 2 || kv[0].trim().isEmpty() || kv[1].trim().isEmpty())
					throw new IOException(String.format("Row %d: invalid sweep item '%s', expected channel=config", r, item));
				Multiwire ch = channels.get(kv[0].trim());
				DmmConfig cfg = byName.get(kv[1].trim());
				if (ch == null)
					throw new ConnectionException(String.format("Row %d: unknown channel %s", r, kv[0].trim()));
				if (cfg == null)
					throw new ConnectionException(String.format("Row %d: unknown DMM configuration %s", r, kv[1].trim()));
				String bus = cfg.bus();
				// bus is null for a config with no recognised function, or a temperature config
				// without a transducer type.
				if (bus == null || !Arrays.contains(ch.functions, bus))
					throw new ConnectionException(String.format("Row %d: channel %s cannot reach the %s bus that configuration %s needs",
							r, ch.name, bus == null ? "measurement" : bus, cfg.name));
				// The connect step sets the relays and loads the config; the measure step repeats
				// the same relays, so its switch substeps change nothing.
				b.add(String.format("Row %d: connect %s for %s", r, ch.name, cfg.name), ch, bus, cfg, false);
				ScanStep m = b.add(String.format("Row %d: measure %s with %s", r, ch.name, cfg.name), ch, bus, null, true);
				m.setMeasuredChannel(ch.name);
				m.setFunction(cfg.function);
				if (open)
					b.add(String.format("Row %d: open %s", r, ch.name), null, null, null, false);
			}
			// The index refers to the unfiltered list; rows are marked before the skippable steps
			// are removed.
			rowEnds.add(b.out.size() - 1);
		}
		// Every row end but the last waits for the step trigger; the last ends the scan. With no
		// rows nothing is marked.
		for (int i = 0; i < rowEnds.size(); i++) {
			if (i < rowEnds.size() - 1)
				b.out.get(rowEnds.get(i)).setTrigWait();
			else
				b.out.get(rowEnds.get(i)).setDone();
		}
		List<ScanStep> list = new ArrayList<ScanStep>();
		for (ScanStep s : b.out)
			if (!s.skippable())
				list.add(s);
		// Assigned only here, so any exception above leaves the previous steps.
		steps = Collections.unmodifiableList(list);
	}

	/**
	 * Sends the steps: per slot scanClear, then one scanAdd per step (the parse already left out
	 * the skippable ones, and every step holds a substep for each slot).
	 */
	public void applyScanlist() throws IOException {
		// Both are read once, so a parse running at the same time cannot mix two step lists into
		// one send.
		Client c = client;
		List<ScanStep> list = steps;
		if (c == null)
			throw new IOException("Scanlist not initialized");
		ScanStep.MagicMap magic = new ScanStep.MagicMap();
		for (Slot s : slots) {
			ScanCore.scanClear(c, s.getIndex());
			for (ScanStep step : list) {
				ScanStep.SubStep sub = step.getSteps().get(s.getIndex());
				// Each slot numbers its own substeps through magic.
				sub.h.magic = magic.next(s.getIndex());
				ScanCore.scanAdd(c, s.getIndex(), sub.encode());
			}
		}
	}

	/** The configs the sweep wizard can file under a function or transducer. */
	private DmmConfig[] wizardConfigs() {
		List<DmmConfig> list = new ArrayList<DmmConfig>();
		for (DmmConfig c : configs)
			if (c.bus() != null && !Arrays.contains(SweepWizard.exclude, c.key()))
				list.add(c);
		return list.toArray(new DmmConfig[0]);
	}

	/** Opens the sweep wizard on {@code initial}; OK hands the new sweep to {@code updater}. */
	public void showSweepWizard(Component parent, String initial, StringUpdater updater) {
		boolean any = false;
		for (Multiwire m : channels.values())
			any |= m.functions.length > 0;
		DmmConfig[] cfgs = wizardConfigs();
		if (!any)
			updater.error("No switch channels can be measured");
		else if (cfgs.length == 0)
			updater.error("No DMM configurations: create one with DMM Configs");
		else {
			String sweep = SweepWizard.showWizard(parent, channels.values(), cfgs, initial == null ? "" : initial.trim());
			if (sweep != null)
				updater.update(sweep);
		}
	}

	/** Opens the setup wizard on {@code initial}; OK hands the chosen channels to {@code updater}. */
	public void showSetupWizard(Component parent, String initial, StringUpdater updater) {
		if (channels.isEmpty()) {
			updater.error("No switch channels found");
			return;
		}
		SetupWizard w = new SetupWizard(JOptionPane.getFrameForComponent(parent), channels.values());
		// Unknown names are reported, but the dialog still opens; because they have no box, they
		// are dropped from the result on OK.
		List<String> unknown = w.setState(initial);
		if (!unknown.isEmpty())
			updater.error("Unknown setup channels: " + String.join(", ", unknown));
		w.setLocationRelativeTo(parent);
		// The dialog is modal, so this blocks until a button or the window close hides it; a close
		// leaves ok false, the same as Cancel.
		w.setVisible(true);
		if (w.ok)
			updater.update(w.getSetupString());
		w.dispose();
	}

	/** Chooses the channels kept closed for a row: setup-only relays first, then the others. */
	static class SetupWizard extends JDialog {
		private static final long serialVersionUID = -1L;
		final Map<String, JCheckBox> boxes = new LinkedHashMap<String, JCheckBox>();
		boolean ok = false;

		SetupWizard(Frame frame, Collection<Multiwire> channels) {
			super(frame, "Setup Wizard", true);
			JPanel list = new JPanel(new GridLayout(0, 1));
			// Pass 0 lists channels without functions (setup relays), pass 1 the measurable ones.
			for (int pass = 0; pass < 2; pass++) {
				list.add(new JLabel(pass == 0 ? "Setup relays" : "Channels"));
				for (Multiwire m : channels)
					if ((m.functions.length == 0) == (pass == 0)) {
						JCheckBox box = new JCheckBox(m.name);
						boxes.put(m.name, box);
						list.add(box);
					}
			}
			JScrollPane scroll = new JScrollPane(list);
			scroll.setPreferredSize(new Dimension(250, 300));
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttons.add(button("OK", "GreenButton", true));
			buttons.add(button("Cancel", "RedButton", false));
			getContentPane().add(new JLabel("Channels kept closed during the step"), BorderLayout.NORTH);
			getContentPane().add(scroll, BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);
			pack();
		}

		private JButton button(String text, String name, final boolean accept) {
			JButton b = new JButton(text);
			b.setName(name);
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ok = accept;
					setVisible(false);
				}
			});
			return b;
		}

		/** Checks the channels named in {@code setup}; returns the names not known. */
		List<String> setState(String setup) {
			List<String> unknown = new ArrayList<String>();
			for (JCheckBox b : boxes.values())
				b.setSelected(false);
			for (String name : (setup == null ? "" : setup).split(",")) {
				name = name.trim();
				if (boxes.containsKey(name))
					boxes.get(name).setSelected(true);
				else if (!name.isEmpty())
					unknown.add(name);
			}
			return unknown;
		}

		String getSetupString() {
			List<String> chosen = new ArrayList<String>();
			for (JCheckBox b : boxes.values())
				if (b.isSelected())
					chosen.add(b.getText());
			// Channels come out in the dialog's order, not the order they were typed.
			return String.join(",", chosen);
		}
	}

	/**
	 * Captures the config name after "=" up to the next separator.
	 */
	private static final Pattern CONFIG_REF = Pattern.compile("=([^,;]*)");

	/**
	 * Rewrites {@code =old} in every sweep cell to the last new name of each renamed config.
	 * @param renamed original name to the names it was given, the last one current
	 */
	public void replaceConfigs(List<? extends List<Object>> rows, Map<String, List<String>> renamed) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> e : renamed.entrySet()) {
			List<String> names = e.getValue();
			// The last name is the current one; a config renamed back to its original name needs
			// no rewrite. Example: {"A": ["B", "C"]} maps A to C.
			if (names != null && !names.isEmpty() && !names.get(names.size() - 1).equals(e.getKey()))
				map.put(e.getKey(), names.get(names.size() - 1));
		}
		if (map.isEmpty())
			return;
		for (List<Object> row : rows) {
			if (row.size() < 2 || row.get(1) == null)
				continue;
			String sweep = row.get(1).toString();
			Matcher m = CONFIG_REF.matcher(sweep);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				// Names are matched trimmed; a rewritten reference loses the spaces around the old
				// name.
				String to = map.get(m.group(1).trim());
				// quoteReplacement keeps "$" or "\" in a name from being read as a group
				// reference.
				m.appendReplacement(sb, Matcher.quoteReplacement(to == null ? m.group() : "=" + to));
			}
			m.appendTail(sb);
			// The row is set only when its text changed.
			if (!sb.toString().equals(sweep))
				row.set(1, sb.toString());
		}
	}
}
