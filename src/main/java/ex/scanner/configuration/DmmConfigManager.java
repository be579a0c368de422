/*
 * Shows a modal dialog in which the DMM configurations stored on the connected instrument slot can
 * be listed, created, renamed, edited and deleted, and saves or restores those configurations as a
 * named chunk of scanner state. Each table row is one stored configuration. Editing a cell runs a
 * background worker that loads that configuration, applies the one changed setting through
 * DmmCore, deletes the stored copy and saves it again under its current or new name. It then
 * re-reads the whole configuration list from the device. While a worker runs, the table and
 * buttons are disabled through the overridden setEnabled, and the cached configs map is rebuilt
 * off the event thread. Renames are recorded per original name so that, when the dialog closes,
 * the caller can see which names changed.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.dmm.DmmCore;
import ex.dmm.DmmCore.DigitsEnumInterface;
import ex.dmm.DmmCore.TemperatureSettings;
import ex.platform.PlatformCore;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants.VTEXDmmAutoZeroEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmMeasCompleteDestEnum;
import ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum;
import ex.spec.DmmConstants.VTEXDmmRtdTypeEnum;
import ex.spec.DmmConstants.VTEXDmmSampleLimitDestEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;
import ex.spec.DmmErrors;
import ex.swing.ColumnTooltipTable;
import ex.util.Arrays;
import ex.util.NumberFormatRenderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client and slot are never held here; each device call asks parent.sfpCalls again, so every
 * action goes to whichever client and DMM slot are current at the moment it runs.
 */
public class DmmConfigManager extends JDialog {
	private static final long serialVersionUID = -1;

	/**
	 * Values that are left out of every combo box the table builds; each candidate enum constant
	 * is tested against this array before it is added.
	 */
	private static final Object[] exclude = { VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCCurrent,
			VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCVolts };

	private JScrollPane scrollPane = null;
	private ColumnTooltipTable table = null;
	private AbstractTableModel model = null;
	private AbstractButton doneButton = null;
	private AbstractButton newButton = null;
	private AbstractButton deleteButton = null;
	private JPanel buttonPanel = null;
	private Container backPane = null;
	private ConfigPanel parent = null;

	/**
	 * One tooltip per table column, in the same order as ConfigTableModel.columnNames, so both
	 * arrays must keep ten entries in matching order.
	 */
	private static final String[] columnTips = new String[] {
			"Configuration name; may only contain alphanumeric characters, dash (-), and underscore(_)",
			"Which measurement function to use", "The function-specific option",
			"Defines the minimum and maximum possible measurements", "The measurement accuracy",
			"The amount of time to measure for; set automatically by Digits, and vice-versa",
			"Whether or not to automatically take an internal zero reading for reference before each measurement",
			"The amount of time to wait before performing a measurement",
			"The measured value will have a linear scaling mx+b applied to it before being returned; this is that 'm'",
			"The measured value will have a linear scaling mx+b applied to it before being returned; this is that 'b'" };

	/**
	 * Created lazily by getState and reused, so every caller shares one instance bound to this
	 * dialog's parent.
	 */
	private DmmConfigState state = null;
	/**
	 * Maps each configuration name seen when the table first loaded to the names it was given
	 * afterwards, in order; an empty list means it was not renamed.
	 */
	private Map<String, List<String>> renamed = null;
	/**
	 * Holds the cached name-to-settings map. It is volatile because background workers null and
	 * rebuild it while the event thread reads it for the table.
	 */
	private volatile Map<String, JSONObject> configs = null;

	/**
	 * Maps a JSON property name to the code that sends that property to the device; filled once by
	 * getSetters.
	 */
	private Map<String, Setter> setters = null;

	/**
	 * Builds the setter table on first use. It is a LinkedHashMap, so decode applies properties in
	 * this insertion order rather than in the JSON key order, and Function is sent before Option,
	 * Range and the rest.
	 */
	private Map<String, Setter> getSetters() {
		if (setters == null) {
			setters = new LinkedHashMap<String, Setter>();
			// Enum setters share one pattern: a String from JSON is matched against the enum
			// constants by their toString text, any other type causes an IOException, and the
			// value then goes to the matching DmmCore call for the current client and slot.
			setters.put("Function", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = funcFromString((String) o);
					if (!(o instanceof VTEXDmmFunctionEnum))
						throw new IOException("Cannot set function to " + o.toString());
					DmmCore.setFunction(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(VTEXDmmFunctionEnum) o);
				}
			});
			setters.put("Option", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = optFromString((String) o);
					if (!(o instanceof VTEXDmmFunctionOptionEnum))
						throw new IOException("Cannot set option to " + o.toString());
					DmmCore.setFunctionOption(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(VTEXDmmFunctionOptionEnum) o);
				}
			});
			setters.put("Range", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = rangeFromString((String) o);
					if (!(o instanceof VTEXDmmRangeEnum))
						throw new IOException("Cannot set range to " + o.toString());
					DmmCore.setRange(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmRangeEnum) o);
				}
			});
			// Numeric setters widen an Integer to double first, because JSON gives whole numbers
			// such as 5 back as Integer while DmmCore takes a Double. A value of 5 therefore
			// arrives as 5.0, and any other type is rejected.
			setters.put("Resolution", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set resolution to " + o.toString());
					DmmCore.setResolution(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Aperture Time", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set aperture time to " + o.toString());
					DmmCore.setAperture(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Auto Zero", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = autozeroFromString((String) o);
					if (!(o instanceof VTEXDmmAutoZeroEnum))
						throw new IOException("Cannot set auto zero to " + o.toString());
					DmmCore.setAutoZero(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmAutoZeroEnum) o);
				}
			});
			setters.put("Range Delay", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set range delay to " + o.toString());
					DmmCore.setRangeDelay(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Power Line Frequency", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set power line frequency to " + o.toString());
					DmmCore.setPowerLine(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Trigger Source", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = triggerSourceFromString((String) o);
					if (!(o instanceof VTEXDmmTriggerSourceEnum))
						throw new IOException("Cannot set trigger source to " + o.toString());
					DmmCore.setTriggerSource(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(VTEXDmmTriggerSourceEnum) o);
				}
			});
			setters.put("Trigger Slope", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = triggerSlopeFromString((String) o);
					if (!(o instanceof VTEXDmmTriggerSlopeEnum))
						throw new IOException("Cannot set trigger slope to " + o.toString());
					DmmCore.setTriggerSlope(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(VTEXDmmTriggerSlopeEnum) o);
				}
			});
			// Counts are accepted only as Integer; a Double such as 3.0 is rejected rather than
			// truncated.
			setters.put("Trigger Count", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (!(o instanceof Integer))
						throw new IOException("Cannot set trigger count to " + o.toString());
					DmmCore.setTriggerCount(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Integer) o);
				}
			});
			setters.put("Trigger Delay", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set trigger delay to " + o.toString());
					DmmCore.setTriggerDelay(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Trigger Buffered", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (!(o instanceof Boolean))
						throw new IOException("Cannot set trigger buffered to " + o.toString());
					DmmCore.setTriggerBuffered(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Boolean) o);
				}
			});
			setters.put("Sample Trigger Source", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = sampleSourceFromString((String) o);
					if (!(o instanceof VTEXDmmSampleTriggerEnum))
						throw new IOException("Cannot set sample trigger source to " + o.toString());
					DmmCore.setSampleTriggerSource(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(VTEXDmmSampleTriggerEnum) o);
				}
			});
			setters.put("Sample Trigger Slope", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = sampleSlopeFromString((String) o);
					if (!(o instanceof VTEXDmmSampleTriggerSlopeEnum))
						throw new IOException("Cannot set sample trigger slope to " + o.toString());
					DmmCore.setSampleTriggerSlope(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(VTEXDmmSampleTriggerSlopeEnum) o);
				}
			});
			setters.put("Sample Trigger Count", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (!(o instanceof Integer))
						throw new IOException("Cannot set sample trigger count to " + o.toString());
					DmmCore.setSampleCount(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Integer) o);
				}
			});
			setters.put("Sample Trigger Delay", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set sample trigger delay to " + o.toString());
					DmmCore.setSampleDelay(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Sample Trigger Interval", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set sample trigger interval to " + o.toString());
					DmmCore.setSampleInterval(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Measurement Complete", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = measCompleteDestFromString((String) o);
					if (!(o instanceof VTEXDmmMeasCompleteDestEnum))
						throw new IOException("Cannot set measurement complete destination to " + o.toString());
					DmmCore.setMeasurementCompleteDestination(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(VTEXDmmMeasCompleteDestEnum) o);
				}
			});
			setters.put("Sample Limit Dest", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = limitDestFromString((String) o);
					if (!(o instanceof VTEXDmmSampleLimitDestEnum))
						throw new IOException("Cannot set sample limit destination to " + o.toString());
					DmmCore.setLimitExceededDestination(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(VTEXDmmSampleLimitDestEnum) o);
				}
			});
			setters.put("High Limit", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set high limit to " + o.toString());
					DmmCore.setHighLimit(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Low Limit", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set low limit to " + o.toString());
					DmmCore.setLowLimit(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Gain", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set gain to " + o.toString());
					DmmCore.setGain(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Offset", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set offset to " + o.toString());
					DmmCore.setOffset(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			// After the string is matched to a constant, the device receives that constant's
			// doubleValue, not the enum itself.
			setters.put("Voltage Range", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = voltageRangeFromString((String) o);
					if (!(o instanceof VTEXDmmInternalFrequencyVoltageRangeEnum))
						throw new IOException("Cannot set voltage range to " + o.toString());
					DmmCore.setVoltageRange(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							((VTEXDmmInternalFrequencyVoltageRangeEnum) o).doubleValue());
				}
			});
			setters.put("Transducer Type", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = transducerFromString((String) o);
					if (!(o instanceof VTEXDmmTransducerTypeEnum))
						throw new IOException("Cannot set transducer type to " + o.toString());
					DmmCore.setTransducer(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(VTEXDmmTransducerTypeEnum) o);
				}
			});
			setters.put("Thermocouple Type", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = thermocoupleFromString((String) o);
					if (!(o instanceof VTEXDmmThermocoupleTypeEnum))
						throw new IOException("Cannot set thermocouple type to " + o.toString());
					DmmCore.setThermocouple(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(VTEXDmmThermocoupleTypeEnum) o);
				}
			});
			setters.put("Reference Junction Type", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = refJunctionFromString((String) o);
					if (!(o instanceof VTEXDmmRefJunctionTypeEnum))
						throw new IOException("Cannot set reference junction type to " + o.toString());
					DmmCore.setReferenceJunction(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(VTEXDmmRefJunctionTypeEnum) o);
				}
			});
			setters.put("Fixed Reference Junction", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set fixed reference junction to " + o.toString());
					DmmCore.setFixedReference(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("RTD Resistance", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set rtd resistance to " + o.toString());
					DmmCore.setRtdResistance(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("RTD Alpha", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set rtd alpha to " + o.toString());
					DmmCore.setRtdAlpha(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("RTD Beta", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set rtd beta to " + o.toString());
					DmmCore.setRtdBeta(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("RTD Delta", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set rtd delta to " + o.toString());
					DmmCore.setRtdDelta(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("RTD Type", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = rtdFromString((String) o);
					if (!(o instanceof VTEXDmmRtdTypeEnum))
						throw new IOException("Cannot set rtd type to " + o.toString());
					DmmCore.setRtdType(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmRtdTypeEnum) o);
				}
			});
			setters.put("Thermistor A", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set thermistor A to " + o.toString());
					DmmCore.setThermistorA(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Thermistor B", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set thermistor B to " + o.toString());
					DmmCore.setThermistorB(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			setters.put("Thermistor C", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof Integer) {
						o = (double) (Integer) o;
					}
					if (!(o instanceof Double))
						throw new IOException("Cannot set thermistor C to " + o.toString());
					DmmCore.setThermistorC(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
				}
			});
			// Like Voltage Range, the constant is turned into its doubleValue before it is sent.
			setters.put("Thermistor Resistance", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (o instanceof String)
						o = thermistorResistanceFromString((String) o);
					if (!(o instanceof VTEXDmmThermistorResistanceEnum))
						throw new IOException("Cannot set thermistor resistance to " + o.toString());
					DmmCore.setThermistorResistance(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							((VTEXDmmThermistorResistanceEnum) o).doubleValue());
				}
			});
			// Flags accept only Boolean, so a JSON string "true" is refused with an IOException.
			setters.put("Is Reference Junction", new Setter() {
				@Override
				public void set(Object o) throws IOException {
					if (!(o instanceof Boolean))
						throw new IOException("Cannot set is reference junction to " + o.toString());
					DmmCore.setIsCJC(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
							(Boolean) o);
				}
			});
		}
		return setters;
	}

	/**
	 * Adapts the device's stored configurations to the scanner state format under the ID
	 * "DmmConfigs": encode reads them from the device, and decode writes them back through the
	 * setters.
	 */
	@SuppressWarnings("rawtypes")
	public class DmmConfigState implements ScannerState.StateChunk {
		@Override
		public String getID() {
			return "DmmConfigs";
		}

		/**
		 * For each named entry, it makes the stored configuration of that name active if one
		 * exists, then applies every recognised property through its setter. If any property name
		 * is unknown, it only warns and does not save, although the recognised settings have
		 * already been sent. Otherwise it replaces the stored copy by deleting and saving under
		 * the same name.
		 */
		@Override
		public void decode(Object o) throws IOException, JSONException {
			Client client = parent.sfpCalls.getConnectedClient();
			int slot = parent.sfpCalls.getDmmSlot();
			if (o instanceof JSONObject) {
				JSONObject j = (JSONObject) o;
				// The cache is cleared so that the first getConfigs call below reads the device's
				// current list; later iterations reuse that list.
				configs = null;

				JSONObject config;
				Collection<String> props;
				String unknown;
				for (String name : j.keySet()) {
					// When the name is not stored yet, nothing is loaded and the setters apply on
					// top of whatever settings are currently active.
					if (getConfigs().containsKey(name))
						DmmCore.loadConfiguration(client, slot, name);
					config = j.getJSONObject(name);
					props = new ArrayList<String>();
					// Every property name is collected so that each one a setter handles can be
					// removed, leaving only the unknown names.
					for (String p : JSONObject.getNames(config))
						props.add(p);
					// The loop runs over the setter map, not the JSON, so the order of device
					// calls is fixed by getSetters whatever the key order in the file.
					for (String p : getSetters().keySet()) {
						if (props.contains(p)) {
							getSetters().get(p).set(config.get(p));
							props.remove(p);
						}
					}
					// The leftover names are joined with ", " and the first separator is dropped.
					// For example, leftovers X and Y give ", X, Y", which becomes "X, Y".
					if (props.size() > 0) {
						unknown = "";
						for (String p : props)
							unknown += ", " + p;
						unknown = unknown.replaceFirst(", ", "");
						parent.sfpCalls.statusWarning(String.format("Unknown DMM Config options in config %s: %s", name, unknown));
					} else {
						// The old copy is deleted first because saving under a name that already
						// exists is refused by the device with a name-exists error (see
						// addNewConfig).
						if (getConfigs().containsKey(name))
							DmmCore.deleteConfiguration(client, slot, name);
						DmmCore.saveConfiguration(client, slot, name);
					}
				}
			}
		}

		/**
		 * Each string from the device is parsed as JSON and its top-level names are merged into
		 * one object; if a name appears twice, the later entry wins.
		 */
		@Override
		public JSONObject encode() throws IOException, JSONException {
			Client client = parent.sfpCalls.getConnectedClient();
			int slot = parent.sfpCalls.getDmmSlot();
			JSONObject o = null, j = new JSONObject();
			for (String c : DmmCore.getJsonConfigs(client, slot)) {
				o = new JSONObject(c);
				for (String name : JSONObject.getNames(o))
					j.put(name, o.get(name));
			}
			return j;
		}

	}

	/**
	 * Returns the single state chunk for this dialog, creating it on first call.
	 */
	public DmmConfigState getState() {
		if (state == null) {
			state = new DmmConfigState();
		}
		return state;
	}

	/**
	 * The dialog is modal and owned by the frame that holds the parent panel. The table is built
	 * during construction, and pack sizes the dialog from the scroll pane's preferred 800 by 200.
	 */
	public DmmConfigManager(ConfigPanel parent) {
		super(JOptionPane.getFrameForComponent(parent), "DMM Configuration Manager", true);
		this.parent = parent;

		setContentPane(getBackPane());

		setResizable(true);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Stacks the table above the button row in a vertical box; built once and reused.
	 */
	private Container getBackPane() {
		if (backPane == null) {
			backPane = Box.createVerticalBox();

			backPane.add(getScrollPane());
			backPane.add(getButtonPanel());
		}
		return backPane;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

			buttonPanel.add(getNewButton());
			buttonPanel.add(getDeleteButton());
			buttonPanel.add(getDoneButton());
		}
		return buttonPanel;
	}

	private AbstractButton getDoneButton() {
		if (doneButton == null) {
			doneButton = new JButton("Done");

			// Closing checks for renamed configurations and asks whether the renames should be
			// kept for the scanlist. Yes keeps the renamed map, No clears it, and Cancel or
			// closing the prompt leaves the dialog open.
			doneButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Starts as NO_OPTION so that, when nothing was renamed, the switch below
					// takes the No branch and simply hides the dialog.
					int choice = JOptionPane.NO_OPTION;

					String changes = "";
					// Only the last name in each chain counts, and a chain that ends back at its
					// original name is not shown. For example, A renamed to B and then to C shows
					// "A -> C", while A to B to A shows nothing.
					for (String orig : getRenamed().keySet()) {
						List<String> names = getRenamed().get(orig);
						if (names.size() > 0 && !names.get(names.size() - 1).equals(orig))
							changes += orig + " -> " + names.get(names.size() - 1) + "\n";
					}
					if (changes.length() > 0) {
						choice = JOptionPane.showConfirmDialog(DmmConfigManager.this,
								"The following configurations have been renamed:\n" + changes
								+ "Would you like to automatically apply these name changes to the current scanlist?",
								"Configuraion Name Changes", JOptionPane.YES_NO_CANCEL_OPTION);
					} else
						getRenamed().clear();

					// The result is left in getRenamed for the caller after the dialog hides: kept
					// on Yes and emptied on No.
					switch (choice) {
						case JOptionPane.YES_OPTION:
							break;
						case JOptionPane.NO_OPTION:
							getRenamed().clear();
							break;
						default:
							return; // Cancel/close button or the 'X' was pushed
					}
					setVisible(false);
				}
			});
		}
		return doneButton;
	}

	private AbstractButton getNewButton() {
		if (newButton == null) {
			newButton = new JButton("New");

			newButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					addNewConfig();
				}
			});
		}
		return newButton;
	}

	private AbstractButton getDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new JButton("Delete");

			deleteButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					deleteSelectedConfig();
				}
			});
		}
		return deleteButton;
	}

	public Map<String, List<String>> getRenamed() {
		if (renamed == null) {
			renamed = new HashMap<String, List<String>>();
		}
		return renamed;
	}

	/**
	 * DmmCore.init is given a callback that loads the table, clears the rename record and shows
	 * the dialog. Showing the modal dialog blocks that callback until the dialog is hidden. If
	 * init throws, an error box is shown instead.
	 */
	public void start() {
		try {
			DmmCore.init(parent.sfpCalls, parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
					new Runnable() {
				@Override
				public void run() {
					// Passing true makes the refresh, when it completes, seed the rename record
					// with every configuration name then stored.
					updateTable(true);
					getRenamed().clear();
					DmmConfigManager.this.setVisible(true);
				}
			});
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, "Failed to start the DMM configuration manager: " + PlatformCore.getMessage(e),
					"DMM Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Stores a new configuration under the first free name among New, New1 and on through New99,
	 * on a worker thread, then refreshes the table.
	 */
	private void addNewConfig() {
		// The controls stay disabled until the refresh started in done finishes, or are re-enabled
		// directly in done if the save failed.
		setEnabled(false);
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Only the name-exists error moves on to the next candidate name; any other device
				// error is rethrown and reported by done.
				for (int i = 0; i < 100; i++) {
					try {
						String name = "New";
						if (i > 0)
							name += Integer.toString(i);
						DmmCore.saveConfiguration(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
								name);
						break;
					} catch (Client.RetvalException e) {
						// Retry with the next numbered name
						if ((Integer) e.getRetval() == DmmErrors.FWDMM_E_CONFIGURATION_NAME_EXISTS)
							continue;
						throw e;
					}
				}
				// If all 100 names are taken, the loop ends without saving anything and without an
				// error, and the table is simply refreshed.
				return null;
			}

			// get rethrows any failure from the background save as an ExecutionException, which is
			// shown as a status warning.
			@Override
			public void done() {
				try {
					get();
					updateTable();
				} catch (InterruptedException e) {
					parent.sfpCalls.statusWarning("Interrupted while adding config: " + e.getMessage());
					setEnabled(true);
				} catch (ExecutionException e) {
					parent.sfpCalls.statusWarning("Error while adding config: " + PlatformCore.getMessage(e));
					setEnabled(true);
				}
			}
		}.execute();
	}

	/**
	 * Deletes the configuration in the selected row on a worker thread; does nothing when no row
	 * is selected.
	 */
	private void deleteSelectedConfig() {
		int selected = getTable().getSelectedRow();
		if (selected < 0)
			return;
		// The name is read here on the event thread and captured, so the worker deletes the
		// configuration that was selected at the time of the click, even if the table changes
		// meanwhile.
		final String config = (String) getTable().getValueAt(selected, 0);

		setEnabled(false);
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				DmmCore.deleteConfiguration(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), config);
				return null;
			}

			@Override
			public void done() {
				try {
					get();
					updateTable();
				} catch (InterruptedException e) {
					parent.sfpCalls.statusWarning("Interrupted while deleting config: " + e.getMessage());
					setEnabled(true);
				} catch (ExecutionException e) {
					e.printStackTrace();
					parent.sfpCalls.statusWarning("Error while deleting config: " + PlatformCore.getMessage(e));
					setEnabled(true);
				}
			}
		}.execute();
	}

	/**
	 * Returns the cached configurations, fetching them from the device when the cache is null.
	 * Callers that need fresh data set configs to null first, as updateTable and decode do.
	 */
	private Map<String, JSONObject> getConfigs() throws IOException, JSONException {
		if (configs == null) {
			// Built aside, so the table never reads a map that is still being filled.
			Map<String, JSONObject> c = new LinkedHashMap<String, JSONObject>();
			JSONObject j;
			for (String s : DmmCore.getJsonConfigs(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot())) {
				j = new JSONObject(s);
				// A single JSON string may hold several configurations, one per top-level name.
				// The LinkedHashMap keeps device order, which is what fixes each configuration's
				// row index.
				for (String name : JSONObject.getNames(j))
					c.put(name, j.getJSONObject(name));
			}
			configs = c;
		}
		return configs;
	}

	private void updateTable() {
		updateTable(false);
	}

	/**
	 * Re-reads the configurations on a worker thread, then repaints the table on the event thread
	 * and always re-enables the controls, even after an error.
	 */
	private void updateTable(final boolean first) {
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// While the cache is null, getRowCount reports zero rows instead of fetching from
				// the device itself.
				configs = null;
				getConfigs();
				return null;
			}

			@Override
			public void done() {
				try {
					get();
					// Only the first load after start resets the rename record. Each current name
					// gets an empty chain, which doSet later extends.
					if (first) {
						getRenamed().clear();
						for (String c : getConfigs().keySet())
							getRenamed().put(c, new ArrayList<String>());
					}
					getTable().updateUI();
				} catch (InterruptedException e) {
					parent.sfpCalls.statusWarning("Interrupted while updating table: " + e.getMessage());
				} catch (ExecutionException e) {
					parent.sfpCalls.statusWarning("Error while updating table: " + PlatformCore.getMessage(e));
				} catch (IOException e) {
					parent.sfpCalls.statusWarning("Error while updating table: " + PlatformCore.getMessage(e));
				} catch (JSONException e) {
					parent.sfpCalls.statusWarning("Error while updating table: " + e.getMessage());
				}
				// This runs on every path, including failures, so the controls disabled by the
				// caller are always given back.
				setEnabled(true);
			}
		}.execute();
	}

	/**
	 * The minimum and preferred sizes are both 800 by 200, so pack starts the dialog at that size.
	 */
	public JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane(getTable());

			scrollPane.setMinimumSize(new Dimension(800, 200));
			scrollPane.setPreferredSize(new Dimension(800, 200));
		}
		return scrollPane;
	}

	/**
	 * Deliberately does not call super. Only the table and the three buttons are toggled, which
	 * keeps the dialog itself responsive. isCellEditable also follows the table's enabled flag, so
	 * no cell can be edited while a worker runs.
	 */
	@Override
	public void setEnabled(boolean b) {
		getTable().setEnabled(b);
		getNewButton().setEnabled(b);
		getDeleteButton().setEnabled(b);
		getDoneButton().setEnabled(b);
	}

	/**
	 * Builds the table once, giving columns that need choice lists their own editors. The option
	 * and range lists are rebuilt for each edit from that row's function.
	 */
	public JTable getTable() {
		if (table == null) {
			table = new ColumnTooltipTable();
			table.setModel(getModel());
			table.setToolTips(columnTips);

			JComboBox functionBox = new JComboBox();
			final JComboBox optionBox = new JComboBox(), rangeBox = new JComboBox(), digitsBox = new JComboBox(),
					autozeroBox = new JComboBox();

			// The function list is fixed, so it is filled once here, minus the excluded combined
			// AC plus DC functions.
			for (VTEXDmmFunctionEnum f : VTEXDmmFunctionEnum.values())
				if (!Arrays.contains(exclude, f))
					functionBox.addItem(f);
			try {
				// Which digits list is used depends on the hardware revision, which is known only
				// after DmmCore.init, so the box is filled from the callback. Revision B uses
				// DigitsEnumB and all other revisions use DigitsEnumA.
				DmmCore.init(parent.sfpCalls, parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(),
						new Runnable() {
					@Override
					public void run() {
						if (DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) {
							for (DmmCore.DigitsEnumB d : DmmCore.DigitsEnumB.values())
								if (!Arrays.contains(exclude, d))
									digitsBox.addItem(d);
						} else {
							for (DmmCore.DigitsEnumA d : DmmCore.DigitsEnumA.values())
								if (!Arrays.contains(exclude, d))
									digitsBox.addItem(d);
						}
					}
				});
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			for (VTEXDmmAutoZeroEnum az : VTEXDmmAutoZeroEnum.values())
				if (!Arrays.contains(exclude, az))
					autozeroBox.addItem(az);

			table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(functionBox));

			// For a temperature row, the option cell edits with a button that opens the
			// temperature settings dialog instead of a combo box. Other functions get the options
			// DmmCore lists for that row's function.
			table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(optionBox) {
				private static final long serialVersionUID = -1;
				TemperatureDialog td = null;

				@Override
				public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected,
						final int row, int column) {
					// The editor is chosen from the function in column 1 of the row being edited,
					// not from the column's current value.
					if (table.getValueAt(row, 1) == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature) {
						JButton b = new JButton(value.toString());
						b.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent arg0) {
								TemperatureSettings settings = new TemperatureSettings();
								try {
									settings.fromJSON(getConfigs().get((String) table.getValueAt(row, 0)));
								} catch (JSONException e) {
									JOptionPane.showMessageDialog(parent,
											"Failed to parse temperature configuration from stored DMM config",
											"Error", JOptionPane.ERROR_MESSAGE);
								} catch (IOException e) {
									JOptionPane.showMessageDialog(parent,
											"Failed to get the stored DMM configs: " + PlatformCore.getMessage(e),
											"Error", JOptionPane.ERROR_MESSAGE);
								}
								// The dialog starts from the temperature settings parsed from the
								// stored configuration. If parsing fails, an error box is shown
								// and the dialog opens with default settings.
								td = new TemperatureDialog(JOptionPane.getFrameForComponent(DmmConfigManager.this),
										settings);
								td.setVisible(true);
								fireEditingStopped();
							}
						});
						return b;
					} else {
						// Clearing td makes getCellEditorValue return the combo box choice rather
						// than settings left from an earlier temperature edit.
						td = null;
						optionBox.removeAllItems();
						for (VTEXDmmFunctionOptionEnum opt : DmmCore
								.optionsFor((VTEXDmmFunctionEnum) getTable().getValueAt(row, 1)))
							if (!Arrays.contains(exclude, opt))
								optionBox.addItem(opt);
						return optionBox;
					}
				}

				// A TemperatureSettings object from the dialog is handled by doSet column 2, which
				// applies it with TemperatureSettings.set instead of as an option enum.
				@Override
				public Object getCellEditorValue() {
					if (td != null)
						return td.theSettings;
					else
						return optionBox.getSelectedItem();
				}
			});

			// The ranges offered depend on the row's function, so the list is rebuilt for every
			// edit.
			table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(rangeBox) {
				private static final long serialVersionUID = -1;

				@Override
				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
						int column) {
					rangeBox.removeAllItems();
					for (VTEXDmmRangeEnum r : DmmCore.rangesFor((VTEXDmmFunctionEnum) getTable().getValueAt(row, 1)))
						if (!Arrays.contains(exclude, r))
							rangeBox.addItem(r);
					return rangeBox;
				}
			});

			// The digits box holds the revision-specific constants, which doSet column 4 sends
			// together with the row's function.
			table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(digitsBox));

			// Aperture time is shown with six decimal places.
			table.getColumnModel().getColumn(5)
			.setCellRenderer(new NumberFormatRenderer(new DecimalFormat("0.000000")));

			table.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(autozeroBox));

			// The trigger delay column edits as a text field plus an Auto checkbox. A stored
			// negative delay is shown and edited as "Auto".
			table.getColumnModel().getColumn(7).setCellEditor(new AutoEditor());

			table.getColumnModel().getColumn(7)
			.setCellRenderer(new NumberFormatRenderer(new DecimalFormat("0.000000")));

			// These are looked up by header text, so they depend on the names in
			// ConfigTableModel.columnNames.
			table.getColumn("Name").setPreferredWidth(40);
			table.getColumn("Function").setPreferredWidth(60);
			table.getColumn("Option").setPreferredWidth(75);
			table.getColumn("Range").setPreferredWidth(100);
			table.getColumn("Digits").setPreferredWidth(40);
			table.getColumn("Aperture Time").setPreferredWidth(60);
			table.getColumn("Auto Zero").setPreferredWidth(50);
			table.getColumn("Gain").setPreferredWidth(40);
			table.getColumn("Offset").setPreferredWidth(40);
		}
		return table;
	}

	/**
	 * Returns a Double unchanged and otherwise parses the value's text. For example, Integer 2
	 * becomes "2", which becomes 2.0, while "abc" throws NumberFormatException.
	 */
	private double doublize(Object o) throws NumberFormatException {
		if (o instanceof Double)
			return (Double) o;
		return Double.valueOf(o.toString());
	}

	/**
	 * Maps the editor text "Auto" to -1.0, the negative value that getValueAt column 7 shows as
	 * "Auto"; any other text is parsed by doublize.
	 */
	private double autodouble(Object o) throws NumberFormatException {
		if (o.toString().equals("Auto"))
			return -1.0;
		return doublize(o);
	}

	/**
	 * Presents the cached configurations as rows. Every read goes through getConfigs and every
	 * write goes through a background doSet followed by a full refresh.
	 */
	private class ConfigTableModel extends AbstractTableModel {
		private static final long serialVersionUID = -1;

		/**
		 * Apart from Name and Digits, these header texts are also the JSON property names read
		 * from each stored configuration, so a header cannot be renamed without changing those
		 * lookups.
		 */
		public final String[] columnNames = { "Name", "Function", "Option", "Range", "Digits", "Aperture Time",
				"Auto Zero", "Trigger Delay", "Gain", "Offset" };

		/**
		 * Digits is typed as plain Enum because its constants come from DigitsEnumA or DigitsEnumB
		 * depending on the hardware revision. Trigger Delay is String because it can show "Auto".
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private final Class[] columnClasses = { String.class, VTEXDmmFunctionEnum.class,
				VTEXDmmFunctionOptionEnum.class, VTEXDmmRangeEnum.class, Enum.class, Double.class,
				VTEXDmmAutoZeroEnum.class, String.class, Double.class, Double.class };

		public String getColumnName(int col) {
			return columnNames[col].toString();
		}

		/**
		 * Reports zero rows both before the first load and while a refresh has cleared the cache,
		 * and also when fetching fails.
		 */
		public int getRowCount() {
			if (configs != null) {
				try {
					return getConfigs().size();
				} catch (IOException | JSONException e) {
					return 0;
				}
			} else
				return 0;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public Class<?> getColumnClass(int col) {
			return columnClasses[col];
		}

		/**
		 * All cells are editable exactly when the table is enabled, which locks editing while a
		 * worker is running.
		 */
		public boolean isCellEditable(int row, int col) {
			return getTable().isEnabled();
		}

		/**
		 * Looks up the row's configuration by position and converts the stored JSON value for the
		 * column. Any device or JSON error gives null for that cell.
		 */
		public Object getValueAt(int row, int col) {
			try {
				Map<String, JSONObject> c = getConfigs();
				if (row > c.size())
					return null;
				String key = null;
				int i = 0;
				// The key is found by walking the insertion-ordered names until the index matches,
				// so each lookup costs time in proportion to the row index.
				for (String name : c.keySet())
					if (i++ == row)
						key = name;
				switch (col) {
					case 0:
						return key;
					case 1:
						return funcFromString(c.get(key).getString(columnNames[col]));
					case 2:
						// Temperature configurations show their transducer type in the Option
						// column instead of a function option.
						if (getValueAt(row, 1) == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature)
							return c.get(key).getString("Transducer Type");
						else
							return optFromString(c.get(key).getString(columnNames[col]));
					case 3:
						return rangeFromString(c.get(key).getString(columnNames[col]));
					case 4:
						// Digits are not stored. They are calculated from the stored aperture
						// time, power line frequency and option, using a fixed constant of the
						// digits enum for the current hardware revision.
						return ((DmmCore.DigitsEnumInterface) (DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB
								? DmmCore.DigitsEnumB.Digits4_5
										: DmmCore.DigitsEnumA.Digits3_5)).calculate(c.get(key).getDouble("Aperture Time"),
												c.get(key).getDouble("Power Line Frequency"),
												optFromString(c.get(key).getString("Option")));
					case 5:
					case 8:
					case 9:
						return new Double(c.get(key).getDouble(columnNames[col]));
					case 6:
						return autozeroFromString(c.get(key).getString(columnNames[col]));
					// A negative stored delay is shown as "Auto" and any other value as its text.
					// For example, -1.0 shows "Auto" and 0.25 shows "0.25".
					case 7:
						Double d = c.get(key).getDouble(columnNames[col]);
						if (d < 0.0)
							return "Auto";
						else
							return d.toString();
					default:
						return null;
				}
			} catch (IOException e) {
				return null;
			} catch (JSONException e) {
				return null;
			}
		}

		/**
		 * The edit is handed to a worker so that device calls stay off the event thread. On
		 * success the table is refreshed, and the controls are re-enabled in done.
		 */
		public void setValueAt(final Object value, final int row, final int col) {
			setEnabled(false);
			new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					doSet(value, row, col);
					return null;
				}

				@Override
				public void done() {
					try {
						get();
						updateTable();
					} catch (InterruptedException e) {
						parent.sfpCalls.statusWarning("Interrupted while setting config value: " + e.getMessage());
					} catch (ExecutionException e) {
						// Bad numeric text from doublize or autodouble gets a short warning of its
						// own, while device errors include their message.
						if (e.getCause() != null && e.getCause() instanceof NumberFormatException)
							parent.sfpCalls.statusWarning("Invalid floating-point input");
						else
							parent.sfpCalls.statusWarning(
									"Error while setting config value: " + PlatformCore.getMessage(e));
					}
					setEnabled(true);
				}
			}.execute();
		}
	}

	/**
	 * The lookups from here on all match a string exactly against each constant's toString and
	 * return null when nothing matches.
	 */
	private VTEXDmmFunctionEnum funcFromString(String s) {
		for (VTEXDmmFunctionEnum e : VTEXDmmFunctionEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmFunctionOptionEnum optFromString(String s) {
		for (VTEXDmmFunctionOptionEnum e : VTEXDmmFunctionOptionEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmRangeEnum rangeFromString(String s) {
		for (VTEXDmmRangeEnum e : VTEXDmmRangeEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	/**
	 * Searches the digits enum that matches the current hardware revision, the same choice the
	 * table uses when it is built.
	 */
	private DigitsEnumInterface digitsFromString(String s) {
		for (Enum e : (DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB ? DmmCore.DigitsEnumB.values()
				: DmmCore.DigitsEnumA.values()))
			if (s.equals(e.toString()))
				return (DmmCore.DigitsEnumInterface) e;
		return null;
	}

	private VTEXDmmAutoZeroEnum autozeroFromString(String s) {
		for (VTEXDmmAutoZeroEnum e : VTEXDmmAutoZeroEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmTriggerSourceEnum triggerSourceFromString(String s) {
		for (VTEXDmmTriggerSourceEnum e : VTEXDmmTriggerSourceEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmTriggerSlopeEnum triggerSlopeFromString(String s) {
		for (VTEXDmmTriggerSlopeEnum e : VTEXDmmTriggerSlopeEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmSampleTriggerEnum sampleSourceFromString(String s) {
		for (VTEXDmmSampleTriggerEnum e : VTEXDmmSampleTriggerEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmSampleTriggerSlopeEnum sampleSlopeFromString(String s) {
		for (VTEXDmmSampleTriggerSlopeEnum e : VTEXDmmSampleTriggerSlopeEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmMeasCompleteDestEnum measCompleteDestFromString(String s) {
		for (VTEXDmmMeasCompleteDestEnum e : VTEXDmmMeasCompleteDestEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmSampleLimitDestEnum limitDestFromString(String s) {
		for (VTEXDmmSampleLimitDestEnum e : VTEXDmmSampleLimitDestEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmInternalFrequencyVoltageRangeEnum voltageRangeFromString(String s) {
		for (VTEXDmmInternalFrequencyVoltageRangeEnum e : VTEXDmmInternalFrequencyVoltageRangeEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmTransducerTypeEnum transducerFromString(String s) {
		for (VTEXDmmTransducerTypeEnum e : VTEXDmmTransducerTypeEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmThermocoupleTypeEnum thermocoupleFromString(String s) {
		for (VTEXDmmThermocoupleTypeEnum e : VTEXDmmThermocoupleTypeEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmRefJunctionTypeEnum refJunctionFromString(String s) {
		for (VTEXDmmRefJunctionTypeEnum e : VTEXDmmRefJunctionTypeEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmRtdTypeEnum rtdFromString(String s) {
		for (VTEXDmmRtdTypeEnum e : VTEXDmmRtdTypeEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	private VTEXDmmThermistorResistanceEnum thermistorResistanceFromString(String s) {
		for (VTEXDmmThermistorResistanceEnum e : VTEXDmmThermistorResistanceEnum.values())
			if (s.equals(e.toString()))
				return e;
		return null;
	}

	/**
	 * Applies one edited cell to the device. It makes the row's configuration active, changes one
	 * setting or the name, deletes the stored copy, and saves again under the resulting name. On a
	 * successful rename, the change is added to the rename record.
	 */
	public void doSet(Object value, int row, int col) throws IOException, NumberFormatException {
		// A null edit value, such as an empty combo box selection, changes nothing.
		if (value == null)
			return;

		String curname = (String) getModel().getValueAt(row, 0);
		String newname = curname;

		Client client = parent.sfpCalls.getConnectedClient();
		int slot = parent.sfpCalls.getDmmSlot();

		// Loading makes this configuration the active one, so the single setter call below changes
		// it and leaves the others alone.
		DmmCore.loadConfiguration(client, slot, newname);

		switch (col) {
		case 0:
			// Renaming only changes the name used by the save below; no setting is sent.
			newname = (String) value;
			break;

		case 1:
			if (value instanceof String)
				value = funcFromString((String) value);
			DmmCore.setFunction(client, slot, (VTEXDmmFunctionEnum) value);
			break;

		case 2:
			// Temperature settings from the option column's dialog apply all their own fields at
			// once.
			if (value instanceof TemperatureSettings) {
				((TemperatureSettings) value).set(client, slot);
				break;
			}
			if (value instanceof String)
				value = optFromString((String) value);
			DmmCore.setFunctionOption(client, slot, (VTEXDmmFunctionOptionEnum) value);
			break;

		case 3:
			if (value instanceof String)
				value = rangeFromString((String) value);
			DmmCore.setRange(client, slot, (VTEXDmmRangeEnum) value);
			break;

		case 4:
			if (value instanceof String)
				value = digitsFromString((String) value);
			// The function is read from the table for this row because DmmCore.setDigits needs it
			// alongside the digits value.
			DmmCore.setDigits(client, slot, (DigitsEnumInterface) value,
					(VTEXDmmFunctionEnum) getTable().getValueAt(row, 1));
			break;

		case 5:
			DmmCore.setAperture(client, slot, doublize(value));
			break;

		case 6:
			if (value instanceof String)
				value = autozeroFromString((String) value);
			DmmCore.setAutoZero(client, slot, (VTEXDmmAutoZeroEnum) value);
			break;

		case 7: // Trigger delay
			// An Auto checkbox edit is sent as -1.0; any other text must parse as a number or a
			// NumberFormatException reaches setValueAt.
			DmmCore.setTriggerDelay(client, slot, autodouble(value));
			break;

		case 8:
			DmmCore.setGain(client, slot, doublize(value));
			break;

		case 9:
			DmmCore.setOffset(client, slot, doublize(value));
			break;

		default:
			throw new IOException(String.format("Weird error: invalid column %d", col));
		}

		// The old copy has to go before saving, because the device refuses to save under a name
		// that exists, and the name is often unchanged.
		DmmCore.deleteConfiguration(client, slot, curname);
		try {
			DmmCore.saveConfiguration(client, slot, newname);
			// The new name is added to the chain that currently ends at curname or, on a first
			// rename, to the chain keyed by curname. For example, with {A: []}, renaming A to B
			// gives [B], and then renaming B to C gives [B, C].
			if (!curname.equals(newname)) {
				List<String> names = null;
				for (String orig : getRenamed().keySet()) {
					names = getRenamed().get(orig);
					if (names.size() > 0 && names.get(names.size() - 1).equals(curname)) {
						names.add(newname);
						break;
					}
					if (orig.equals(curname)) {
						names.add(newname);
						break;
					}
				}
			}
		} catch (Client.RetvalException e) {
			// Restore the original configuration before reporting the failure
			if ((Integer) e.getRetval() == DmmErrors.FWDMM_E_INVALID_CONFIGURATION_NAME || (Integer) e.getRetval() == DmmErrors.FWDMM_E_CONFIGURATION_NAME_EXISTS)
				DmmCore.saveConfiguration(client, slot, curname);
			// Other error codes skip the re-save, so the deleted configuration is not stored
			// again; in every case the error is rethrown for setValueAt to report.
			throw e;
		}
	}

	/**
	 * Created once and shared by the table and doSet.
	 */
	public AbstractTableModel getModel() {
		if (model == null) {
			model = new ConfigTableModel();
		}
		return model;
	}

	/**
	 * A cell editor component with a number field and an Auto checkbox. Ticking Auto disables the
	 * field, and getValue returns "Auto" instead of the field text.
	 */
	private class AutoField extends JPanel {
		private static final long serialVersionUID = -1;

		public static final String AUTO = "Auto";

		private JTextField field = null;
		private JCheckBox autoCheck = null;

		/**
		 * The field takes all the extra width (weightx 1) and the checkbox keeps its natural size
		 * beside it.
		 */
		public AutoField() {
			super();

			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			c.fill = GridBagConstraints.HORIZONTAL;

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;

			add(getField(), c);

			c.gridx++;
			c.weightx = 0.0;

			add(getAutoCheck(), c);
		}

		private JTextField getField() {
			if (field == null) {
				field = new JTextField("0.0");
				field.setName("InvisibleBox");
			}
			return field;
		}

		private JCheckBox getAutoCheck() {
			if (autoCheck == null) {
				autoCheck = new JCheckBox("Auto");
				// The field is greyed out exactly while Auto is ticked, keeping the two controls
				// in step whenever the box changes state.
				autoCheck.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent arg0) {
						getField().setEnabled(!autoCheck.isSelected());
					}
				});
			}
			return autoCheck;
		}

		/**
		 * For "Auto" only the checkbox changes, so the field keeps whatever number it last showed.
		 */
		public void setValue(String value) {
			getAutoCheck().setSelected(value.equals(AUTO));
			if (!value.equals(AUTO))
				getField().setText(value);
		}

		/**
		 * The text is returned unparsed; doSet turns it into a number through autodouble.
		 */
		public String getValue() {
			if (getAutoCheck().isSelected())
				return AUTO;
			else
				return getField().getText();
		}
	}

	/**
	 * Wraps one AutoField as a table cell editor. The value is passed in through toString, so a
	 * cell must never hold null when editing starts.
	 */
	private class AutoEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = -1;

		/**
		 * One panel is reused for every row; setValue resets it each time editing starts.
		 */
		private AutoField af = new AutoField();

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			af.setValue(value.toString());
			return af;
		}

		@Override
		public Object getCellEditorValue() {
			return af.getValue();
		}
	}

	/**
	 * One property writer per JSON key in getSetters. It throws IOException when the value has a
	 * type the property cannot take.
	 */
	private interface Setter {
		public void set(Object o) throws IOException;
	}
}
