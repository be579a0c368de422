// Stand-in for the instrument, a device we cannot have: test code, not part of the product.
package ex.stub;

import ex.Client;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.scanner.configuration.Scanlist;
import ex.spec.Dmm;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants.VTEXDmmAutoZeroEnum;
import ex.spec.DmmConstants.VTEXDmmDataTypeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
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

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in instrument (not product code): the DMM card. It keeps the current settings, up to
 * CONFIG_SLOTS stored configurations (a save takes the first free place, so a configuration
 * deleted and saved again keeps its place), the card settings (input, data type) and a FIFO of
 * readings. A scan step loads stored configuration data[0] and, with the read flag, takes
 * readings of the channel that the switch relays connect to the bus of the current function:
 * channel k gives k*0.5 V, 100*k Ohm, k mA, 20+k degC, 1000*k Hz, 1/(1000*k) s, then the gain and
 * offset apply; no channel (or the front input selected) gives 0, a reading beyond 120% of a fixed
 * range gives the overload value 9.9e37. Each reading raises event bit 32 of the slot.
 */
public class DmmCard implements Card
{
	public static final int CONFIG_SLOTS = 64;
	public static final int FIFO_SIZE = 100000;
	public static final int MEASUREMENT_EVENT = 32;
	public static final VTEXDmmHardwareRevisionEnum REVISION = VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB;

	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");

	private final Chassis chassis;
	private final int slot;

	/** Current settings by their configuration key: enum constants, Double, Integer, Boolean. */
	private Map<String, Object> settings = defaults();
	private final String[] names = new String[CONFIG_SLOTS];
	@SuppressWarnings("unchecked")
	private final Map<String, Object>[] stored = new Map[CONFIG_SLOTS];

	/** The backplane buses are measured unless the front terminals are selected (then nothing is connected). */
	private VTEXDmmInputSelectEnum input = VTEXDmmInputSelectEnum.VTEXDmmInputSelectInternal;
	private VTEXDmmDataTypeEnum dataType = VTEXDmmDataTypeEnum.VTEXDmmDataTypeDataOnly;

	private static class Reading {
		final double value;
		final double time;
		final VTEXDmmFunctionEnum function;
		Reading(double value, double time, VTEXDmmFunctionEnum function) {
			this.value = value;
			this.time = time;
			this.function = function;
		}
	}
	private final ArrayDeque<Reading> fifo = new ArrayDeque<Reading>();
	private double lastValue = 0.0;
	private VTEXDmmRangeEnum lastRange = VTEXDmmRangeEnum.VTEXDmmRangeAuto;

	public DmmCard(Chassis chassis, int slot) {
		this.chassis = chassis;
		this.slot = slot;
	}

	@Override public int pluginType() { return PLUGIN_TYPE_DMM; }
	@Override public String model() { return "DMM-7500"; }
	@Override public String version() { return "Rev " + REVISION; }
	@Override public byte[] flashFile(String path) { return null; }

	/* ---------- Settings */
	private static Map<String, Object> defaults() {
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("Function", VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		s.put("Option", VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCVolts10MOhm);
		s.put("Range", VTEXDmmRangeEnum.VTEXDmmRangeAuto);
		s.put("Resolution", 0.0);
		s.put("Aperture Time", 1.0 / 60.0);
		s.put("Auto Zero", VTEXDmmAutoZeroEnum.VTEXDmmAutoZeroOn);
		s.put("Range Delay", -1.0);
		s.put("Power Line Frequency", 60.0);
		s.put("Trigger Source", VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate);
		s.put("Trigger Slope", VTEXDmmTriggerSlopeEnum.VTEXDmmTriggerSlopeRising);
		s.put("Trigger Count", 1);
		s.put("Trigger Delay", -1.0);
		s.put("Trigger Buffered", false);
		s.put("Sample Trigger Source", VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerImmediate);
		s.put("Sample Trigger Slope", VTEXDmmSampleTriggerSlopeEnum.VTEXDmmSampleTriggerSlopeRising);
		s.put("Sample Trigger Count", 1);
		s.put("Sample Trigger Delay", 0.0);
		s.put("Sample Trigger Interval", 0.001);
		s.put("Measurement Complete", VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestNone);
		s.put("Sample Limit Dest", VTEXDmmSampleLimitDestEnum.VTEXDmmSampleLimitDestNone);
		s.put("High Limit", 0.0);
		s.put("Low Limit", 0.0);
		s.put("Gain", 1.0);
		s.put("Offset", 0.0);
		s.put("Voltage Range", VTEXDmmInternalFrequencyVoltageRangeEnum.VTEXDmmInternalFrequencyVoltageRange10V);
		s.put("Transducer Type", VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermocouple);
		s.put("Thermocouple Type", VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeK);
		s.put("Reference Junction Type", VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed);
		s.put("Fixed Reference Junction", 25.0);
		s.put("RTD Resistance", 100.0);
		s.put("RTD Alpha", 0.00385);
		s.put("RTD Beta", 0.10863);
		s.put("RTD Delta", 1.4999);
		s.put("RTD Type", VTEXDmmRtdTypeEnum.VTEXDmmRtdTypePt385);
		s.put("Thermistor A", 1.129241e-3);
		s.put("Thermistor B", 2.341077e-4);
		s.put("Thermistor C", 8.775468e-8);
		s.put("Thermistor Resistance", VTEXDmmThermistorResistanceEnum.VTEXDmmThermistor10000);
		s.put("Is Reference Junction", false);
		return s;
	}

	/**
	 * Options, ranges and buses follow the panel's own tables (DmmCore.optionsFor, rangesFor and
	 * Scanlist.DmmConfig.bplChanForFunc), so the card and the panel agree by construction.
	 */
	private static VTEXDmmFunctionOptionEnum[] options(VTEXDmmFunctionEnum f) {
		return DmmCore.optionsFor(f);
	}

	private static boolean rangeFits(VTEXDmmFunctionEnum f, VTEXDmmRangeEnum r) {
		return Arrays.asList(DmmCore.rangesFor(f)).contains(r);
	}

	/** The backplane bus a reading of the current settings needs. */
	private static String bus(Map<String, Object> s) {
		VTEXDmmFunctionEnum f = (VTEXDmmFunctionEnum) s.get("Function");
		return Scanlist.DmmConfig.bplChanForFunc(f == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature ? s.get("Transducer Type") : f);
	}

	private static Object[] status(int code) {
		return new Object[] { code };
	}

	private static final Object[] OK = { 0 };

	@SuppressWarnings("unchecked")
	private static <T extends Client.IntValue> T byCode(T[] values, Object code) {
		return (T) PlatformCore.valueOf(values, (Integer) code);
	}

	private static double number(Object o) {
		return ((Number) o).doubleValue();
	}

	/** Sets an enum setting from its code; an unknown code is refused. */
	private <T extends Client.IntValue> Object[] setEnum(String key, T[] values, Object code) {
		T v = byCode(values, code);
		if (v == null)
			return status(DmmErrors.FWDMM_E_INVALID_ENUM);
		settings.put(key, v);
		return OK;
	}

	/** Sets a numeric setting within [min, max]; -1 also stands for Auto when {@code auto}. */
	private Object[] setDouble(String key, Object value, double min, double max, boolean auto) {
		double d = number(value);
		if (Double.isNaN(d) || Double.isInfinite(d) || ((d < min || d > max) && !(auto && d == -1.0)))
			return status(DmmErrors.FWDMM_E_INVALID_VALUE);
		settings.put(key, d);
		return OK;
	}

	private Object[] setInt(String key, Object value, int min) {
		int i = (Integer) value;
		if (i < min)
			return status(DmmErrors.FWDMM_E_INVALID_VALUE);
		settings.put(key, i);
		return OK;
	}

	private static final double BIG = 1e12;

	/* ---------- Requests */
	@Override
	public Object[] handle(Client.OperationTemplate template, Object[] args) throws Exception {
		if (!(template instanceof Dmm.Req))
			return null;
		Dmm.Req req = (Dmm.Req) template;
		Object a = args.length > 0 ? args[0] : null;
		synchronized (this) {
			switch (req) {
				case getHardwareRevision:
					return new Object[] { 0, REVISION.intValue() };
				case setFunction: {
					VTEXDmmFunctionEnum f = byCode(VTEXDmmFunctionEnum.values(), a);
					if (f == null)
						return status(DmmErrors.FWDMM_E_INVALID_FUNCTION);
					if (f != settings.get("Function")) {
						settings.put("Function", f);
						settings.put("Option", options(f)[0]);
						if (!rangeFits(f, (VTEXDmmRangeEnum) settings.get("Range")))
							settings.put("Range", VTEXDmmRangeEnum.VTEXDmmRangeAuto);
					}
					return OK;
				}
				case setFunctionOption: {
					VTEXDmmFunctionOptionEnum o = byCode(VTEXDmmFunctionOptionEnum.values(), a);
					if (o == null || !Arrays.asList(options((VTEXDmmFunctionEnum) settings.get("Function"))).contains(o))
						return status(DmmErrors.FWDMM_E_INVALID_FUNCTION_OPTION);
					settings.put("Option", o);
					return OK;
				}
				case setRange: {
					VTEXDmmRangeEnum r = byCode(VTEXDmmRangeEnum.values(), a);
					if (r == null)
						return status(DmmErrors.FWDMM_E_INVALID_RANGE);
					settings.put("Range", r);
					return OK;
				}
				case setResolution:
					return setDouble("Resolution", a, 0.0, BIG, false);
				case setAperture: {
					double d = number(a);
					if (!(d > 0.0 && d <= 10.0))
						return status(DmmErrors.FWDMM_E_INVALID_VALUE);
					settings.put("Aperture Time", d);
					return OK;
				}
				case setAutoZero:
					return setEnum("Auto Zero", VTEXDmmAutoZeroEnum.values(), a);
				case setRangeDelay:
					return setDouble("Range Delay", a, 0.0, 1000.0, true);
				case setPowerLine: {
					double d = number(a);
					if (d != 50.0 && d != 60.0 && d != 400.0)
						return status(DmmErrors.FWDMM_E_INVALID_VALUE);
					settings.put("Power Line Frequency", d);
					return OK;
				}
				case getPowerLine:
					return new Object[] { 0, (Double) settings.get("Power Line Frequency") };
				case setTriggerSource:
					return setEnum("Trigger Source", VTEXDmmTriggerSourceEnum.values(), a);
				case setTriggerSlope:
					return setEnum("Trigger Slope", VTEXDmmTriggerSlopeEnum.values(), a);
				case setTriggerCount:
					return setInt("Trigger Count", a, 1);
				case setTriggerDelay:
					return setDouble("Trigger Delay", a, 0.0, 1000.0, true);
				case setTriggerBuffered:
					if (a == null)
						return status(DmmErrors.FWDMM_E_INVALID_VALUE);
					settings.put("Trigger Buffered", (Boolean) a);
					return OK;
				case setSampleTriggerSource:
					return setEnum("Sample Trigger Source", VTEXDmmSampleTriggerEnum.values(), a);
				case setSampleTriggerSlope:
					return setEnum("Sample Trigger Slope", VTEXDmmSampleTriggerSlopeEnum.values(), a);
				case setSampleCount:
					return setInt("Sample Trigger Count", a, 1);
				case setSampleDelay:
					return setDouble("Sample Trigger Delay", a, 0.0, 1000.0, false);
				case setSampleInterval:
					return setDouble("Sample Trigger Interval", a, 0.0, 1000.0, false);
				case setMeasurementCompleteDestination:
					return setEnum("Measurement Complete", VTEXDmmMeasCompleteDestEnum.values(), a);
				case setLimitExceededDestination:
					return setEnum("Sample Limit Dest", VTEXDmmSampleLimitDestEnum.values(), a);
				case setHighLimit:
					return setDouble("High Limit", a, -BIG, BIG, false);
				case setLowLimit:
					return setDouble("Low Limit", a, -BIG, BIG, false);
				case setGain:
					return setDouble("Gain", a, -BIG, BIG, false);
				case setOffset:
					return setDouble("Offset", a, -BIG, BIG, false);
				case setVoltageRange: {
					for (VTEXDmmInternalFrequencyVoltageRangeEnum r : VTEXDmmInternalFrequencyVoltageRangeEnum.values())
						if (r.doubleValue() == number(a)) {
							settings.put("Voltage Range", r);
							return OK;
						}
					return status(DmmErrors.FWDMM_E_INVALID_VALUE);
				}
				case setTransducer:
					return setEnum("Transducer Type", VTEXDmmTransducerTypeEnum.values(), a);
				case setThermocouple:
					return setEnum("Thermocouple Type", VTEXDmmThermocoupleTypeEnum.values(), a);
				case setReferenceJunction:
					return setEnum("Reference Junction Type", VTEXDmmRefJunctionTypeEnum.values(), a);
				case setFixedReference:
					return setDouble("Fixed Reference Junction", a, -273.15, 1000.0, false);
				case setRtdType: {
					VTEXDmmRtdTypeEnum t = byCode(VTEXDmmRtdTypeEnum.values(), a);
					if (t == null)
						return status(DmmErrors.FWDMM_E_INVALID_ENUM);
					settings.put("RTD Type", t);
					double[] cvd = rtdCurve(t);
					if (cvd != null) {
						settings.put("RTD Resistance", cvd[0]);
						settings.put("RTD Alpha", cvd[1]);
						settings.put("RTD Beta", cvd[2]);
						settings.put("RTD Delta", cvd[3]);
					}
					return OK;
				}
				case setRtdResistance:
					return setDouble("RTD Resistance", a, 0.0, BIG, false);
				case setRtdAlpha:
					return setDouble("RTD Alpha", a, -BIG, BIG, false);
				case setRtdBeta:
					return setDouble("RTD Beta", a, -BIG, BIG, false);
				case setRtdDelta:
					return setDouble("RTD Delta", a, -BIG, BIG, false);
				case setThermistorResistance: {
					for (VTEXDmmThermistorResistanceEnum r : VTEXDmmThermistorResistanceEnum.values())
						if (r.doubleValue() == number(a)) {
							settings.put("Thermistor Resistance", r);
							double[] sh = thermistorCurve(r);
							if (sh != null) {
								settings.put("Thermistor A", sh[0]);
								settings.put("Thermistor B", sh[1]);
								settings.put("Thermistor C", sh[2]);
							}
							return OK;
						}
					return status(DmmErrors.FWDMM_E_INVALID_VALUE);
				}
				case setThermistorA:
					return setDouble("Thermistor A", a, -BIG, BIG, false);
				case setThermistorB:
					return setDouble("Thermistor B", a, -BIG, BIG, false);
				case setThermistorC:
					return setDouble("Thermistor C", a, -BIG, BIG, false);
				case setIsCJC:
					if (a == null)
						return status(DmmErrors.FWDMM_E_INVALID_VALUE);
					settings.put("Is Reference Junction", (Boolean) a);
					return OK;
				case setInput: {
					VTEXDmmInputSelectEnum i = byCode(VTEXDmmInputSelectEnum.values(), a);
					if (i == null)
						return status(DmmErrors.FWDMM_E_INVALID_ENUM);
					input = i;
					return OK;
				}
				case setDataType: {
					VTEXDmmDataTypeEnum t = byCode(VTEXDmmDataTypeEnum.values(), a);
					if (t == null)
						return status(DmmErrors.FWDMM_E_INVALID_ENUM);
					dataType = t;
					return OK;
				}
				case loadConfiguration: {
					int i = find((String) a);
					if (i < 0)
						return status(DmmErrors.FWDMM_E_CONFIGURATION_NOT_FOUND);
					settings = new LinkedHashMap<String, Object>(stored[i]);
					return OK;
				}
				case saveConfiguration: {
					String name = (String) a;
					if (name == null || !NAME.matcher(name).matches())
						return status(DmmErrors.FWDMM_E_INVALID_CONFIGURATION_NAME);
					if (find(name) >= 0)
						return status(DmmErrors.FWDMM_E_CONFIGURATION_NAME_EXISTS);
					for (int i = 0; i < CONFIG_SLOTS; i++)
						if (names[i] == null) {
							names[i] = name;
							stored[i] = new LinkedHashMap<String, Object>(settings);
							return OK;
						}
					return status(DmmErrors.FWDMM_E_CONFIGURATION_STORAGE_FULL);
				}
				case deleteConfiguration: {
					int i = find((String) a);
					if (i < 0)
						return status(DmmErrors.FWDMM_E_CONFIGURATION_NOT_FOUND);
					names[i] = null;
					stored[i] = null;
					return OK;
				}
				case getConfigurationCount: {
					int n = 0;
					for (String name : names)
						if (name != null)
							n++;
					return new Object[] { 0, n };
				}
				case getJsonConfiguration: {
					int i = place((Integer) a);
					if (i < 0)
						return status(DmmErrors.FWDMM_E_INVALID_CONFIGURATION_INDEX);
					return new Object[] { 0, toJson(names[i], stored[i]) };
				}
				case clearFifo:
					fifo.clear();
					return OK;
				case readFifo:
					return readFifo((Integer) args[0], number(args[1]));
				case getStatus:
					return new Object[] { 0, lastValue, lastRange.intValue(), fifo.size() };
				default:
					return null;
			}
		}
	}

	/** The place of a stored configuration by name, or -1. */
	private int find(String name) {
		for (int i = 0; i < CONFIG_SLOTS; i++)
			if (names[i] != null && names[i].equals(name))
				return i;
		return -1;
	}

	/** The place of the index-th stored configuration (counting the occupied places), or -1. */
	private int place(int index) {
		if (index < 0)
			return -1;
		for (int i = 0; i < CONFIG_SLOTS; i++)
			if (names[i] != null && index-- == 0)
				return i;
		return -1;
	}

	/** {"name": {key: value}}: enum settings as their toString, numbers and booleans as they are. */
	private static String toJson(String name, Map<String, Object> s) {
		JSONObject o = new JSONObject();
		for (Map.Entry<String, Object> e : s.entrySet()) {
			Object v = e.getValue();
			o.put(e.getKey(), v instanceof Client.IntValue ? v.toString() : v);
		}
		return new JSONObject().put(name, o).toString();
	}

	/** R0, alpha, beta, delta of a standard RTD; null for User. */
	private static double[] rtdCurve(VTEXDmmRtdTypeEnum t) {
		switch (t) {
			case VTEXDmmRtdTypePt385: return new double[] { 100.0, 0.00385, 0.10863, 1.4999 };
			case VTEXDmmRtdTypePt3916: return new double[] { 100.0, 0.003916, 0.11, 1.5 };
			case VTEXDmmRtdTypePt3920: return new double[] { 100.0, 0.00392, 0.11, 1.5 };
			default: return null;
		}
	}

	/** Steinhart-Hart A, B, C of a standard thermistor; null for User. */
	private static double[] thermistorCurve(VTEXDmmThermistorResistanceEnum r) {
		switch (r) {
			case VTEXDmmThermistor2252: return new double[] { 1.4733e-3, 2.372e-4, 1.074e-7 };
			case VTEXDmmThermistor3000: return new double[] { 1.4051e-3, 2.369e-4, 1.019e-7 };
			case VTEXDmmThermistor5000: return new double[] { 1.2873e-3, 2.3575e-4, 9.508e-8 };
			case VTEXDmmThermistor10000: return new double[] { 1.129241e-3, 2.341077e-4, 8.775468e-8 };
			case VTEXDmmThermistor30000: return new double[] { 9.3548e-4, 2.2130e-4, 1.2587e-7 };
			default: return null;
		}
	}

	/** Waits up to {@code timeout} seconds for {@code count} readings, then takes what is there. */
	private Object[] readFifo(int count, double timeout) throws InterruptedException {
		if (count < 0)
			return status(DmmErrors.FWDMM_E_INVALID_VALUE);
		long end = System.currentTimeMillis() + (long) (Math.max(0.0, timeout) * 1000);
		while (fifo.size() < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				break;
			wait(left);
		}
		int n = Math.min(count, fifo.size());
		boolean stamped = dataType == VTEXDmmDataTypeEnum.VTEXDmmDataTypeDataAndTimestamp;
		ByteBuffer data = ByteBuffer.allocate(8 * n);
		ByteBuffer times = ByteBuffer.allocate(stamped ? 8 * n : 0);
		int[] functions = new int[n];
		for (int i = 0; i < n; i++) {
			Reading r = fifo.poll();
			data.putDouble(r.value);
			if (stamped)
				times.putDouble(r.time);
			functions[i] = r.function.intValue();
		}
		return new Object[] { 0, n, data.array(), times.array(), functions };
	}

	/* ---------- Scan steps */
	@Override
	public void runStep(int header, int[] data) {
		boolean read = (header & (1 << 6)) != 0;
		int length = (header >> 8) & 0xff;
		String bus;
		boolean internal;
		synchronized (this) {
			if (data.length > 0) {
				int i = place(data[0]);
				if (i < 0)
					throw new IllegalStateException("DMM slot " + slot + ": no stored configuration " + data[0]);
				settings = new LinkedHashMap<String, Object>(stored[i]);
			}
			if (!read)
				return;
			bus = bus(settings);
			internal = input == VTEXDmmInputSelectEnum.VTEXDmmInputSelectInternal;
		}
		// Each of the length readings is taken at once, one after another, with no wait for a
		// trigger and no delay between them; a real DMM paces its readings by its trigger and
		// sample settings.
		for (int n = 0; n < length; n++) {
			// The switch and chassis are asked outside this card's lock.
			int k = internal ? chassis.connectedChannel(bus) : 0;
			double time = chassis.time();
			synchronized (this) {
				measure(k, time);
				notifyAll();
			}
			chassis.raiseEvent(slot, MEASUREMENT_EVENT);
		}
	}

	/** One reading of channel k (0: none) with the current settings into the FIFO. */
	private void measure(int k, double time) {
		// Only Function, Range, Gain and Offset shape a reading here, and the value is computed
		// from the channel number rather than measured. Aperture, resolution, auto zero, the
		// trigger and sample settings, the limits and the temperature curves are stored but never
		// used. On a real DMM, aperture and auto zero change conversion time and noise, and the
		// trigger settings decide when a reading is taken.
		VTEXDmmFunctionEnum f = (VTEXDmmFunctionEnum) settings.get("Function");
		double raw;
		switch (f) {
			case VTEXDmmFunctionDCVolts:
			case VTEXDmmFunctionACVolts:
			case VTEXDmmFunctionACPlusDCVolts:
				raw = 0.5 * k;
				break;
			case VTEXDmmFunction2WireResistance:
			case VTEXDmmFunction4WireResistance:
				raw = 100.0 * k;
				break;
			case VTEXDmmFunctionDCCurrent:
			case VTEXDmmFunctionACCurrent:
			case VTEXDmmFunctionACPlusDCCurrent:
				raw = 0.001 * k;
				break;
			case VTEXDmmFunctionTemperature:
				raw = k == 0 ? 0.0 : 20.0 + k;
				break;
			case VTEXDmmFunctionFrequency:
				raw = 1000.0 * k;
				break;
			case VTEXDmmFunctionPeriod:
				raw = k == 0 ? 0.0 : 1.0 / (1000.0 * k);
				break;
			default:
				raw = 0.0;
		}
		VTEXDmmRangeEnum range = (VTEXDmmRangeEnum) settings.get("Range");
		if (range == VTEXDmmRangeEnum.VTEXDmmRangeAuto) {
			// The smallest range that holds the reading, else the largest.
			for (VTEXDmmRangeEnum r : VTEXDmmRangeEnum.values())
				if (rangeFits(f, r) && r != VTEXDmmRangeEnum.VTEXDmmRangeAuto) {
					range = r;
					if (Math.abs(raw) <= r.doubleValue() * 1.2)
						break;
				}
		}
		if (range != VTEXDmmRangeEnum.VTEXDmmRangeAuto && Math.abs(raw) > range.doubleValue() * 1.2)
			raw = raw < 0 ? -9.9e37 : 9.9e37;
		double value = Math.abs(raw) >= 9.9e37 ? raw
				: (Double) settings.get("Gain") * raw + (Double) settings.get("Offset");
		if (fifo.size() >= FIFO_SIZE)
			fifo.poll();
		fifo.add(new Reading(value, time, f));
		lastValue = value;
		lastRange = range;
	}

	@Override
	public String toString() {
		return "DMM in slot " + slot;
	}
}
