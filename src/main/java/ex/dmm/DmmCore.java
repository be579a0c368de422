package ex.dmm;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;
import ex.spec.Dmm;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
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

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the DMM card. Each setter changes the card's current settings, which
 * saveConfiguration stores under a name and loadConfiguration brings back; a scan step loads a
 * stored configuration by its index in getJsonConfigs.
 */
public class DmmCore {
	/** The hardware revision of the DMM read by the last init; revision A until then. */
	public static VTEXDmmHardwareRevisionEnum hwrev = VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionA;

	/** One request to {@code slot} and its response, returned so its payload can be read. */
	private static Client.Operation call(Client client, int slot, Dmm.Req req, Dmm.Resp resp, Object... args) throws IOException {
		// The response operation is made first so it can be returned with the arguments opSendRecv
		// fills in.
		Client.Operation r = Client.opCreate(resp);
		// The response's status check turns a refused setting into RetvalException.
		client.opSendRecv(slot, new Client.Operation[] {
				Client.opCreate(req, args)
			}, new Client.Operation[] {
				r
		});
		return r;
	}

	/**
	 * Reads the card's hardware revision into hwrev, then runs {@code run} on the calling thread
	 * before returning. Without a DMM (a negative slot) only {@code run} runs.
	 */
	public static void init(Sfp sfp, Client client, int slot, Runnable run) throws IOException {
		if (slot >= 0) {
			// A negative slot means no DMM, so nothing is sent.
			Client.Operation r = call(client, slot, Dmm.Req.getHardwareRevision, Dmm.Resp.getHardwareRevision);
			// hwrev is static, so all cards share one value and the last init wins.
			hwrev = (VTEXDmmHardwareRevisionEnum) PlatformCore.valueOf(VTEXDmmHardwareRevisionEnum.values(), (Integer) r.getArg(Dmm.Resp.getHardwareRevision_revision));
		}
		if (run != null)
			run.run();
	}

	/* ---------- Measurement settings */
	public static void setFunction(Client client, int slot, VTEXDmmFunctionEnum function) throws IOException {
		call(client, slot, Dmm.Req.setFunction, Dmm.Resp.setFunction, function.intValue());
	}
	public static void setFunctionOption(Client client, int slot, VTEXDmmFunctionOptionEnum option) throws IOException {
		call(client, slot, Dmm.Req.setFunctionOption, Dmm.Resp.setFunctionOption, option.intValue());
	}
	public static void setRange(Client client, int slot, VTEXDmmRangeEnum range) throws IOException {
		call(client, slot, Dmm.Req.setRange, Dmm.Resp.setRange, range.intValue());
	}
	public static void setResolution(Client client, int slot, double resolution) throws IOException {
		call(client, slot, Dmm.Req.setResolution, Dmm.Resp.setResolution, resolution);
	}
	/** The aperture (integration) time in seconds. */
	public static void setAperture(Client client, int slot, double aperture) throws IOException {
		call(client, slot, Dmm.Req.setAperture, Dmm.Resp.setAperture, aperture);
	}
	public static void setAutoZero(Client client, int slot, VTEXDmmAutoZeroEnum autoZero) throws IOException {
		call(client, slot, Dmm.Req.setAutoZero, Dmm.Resp.setAutoZero, autoZero.intValue());
	}
	/** Seconds; -1 for automatic. */
	public static void setRangeDelay(Client client, int slot, double delay) throws IOException {
		call(client, slot, Dmm.Req.setRangeDelay, Dmm.Resp.setRangeDelay, delay);
	}
	/** The power line frequency in Hz (50, 60 or 400). */
	public static void setPowerLine(Client client, int slot, double frequency) throws IOException {
		call(client, slot, Dmm.Req.setPowerLine, Dmm.Resp.setPowerLine, frequency);
	}
	public static double getPowerLine(Client client, int slot) throws IOException {
		Client.Operation r = call(client, slot, Dmm.Req.getPowerLine, Dmm.Resp.getPowerLine);
		// The frequency arrives as a double-tagged value.
		return (Double) r.getArg(Dmm.Resp.getPowerLine_frequency);
	}

	/* ---------- Trigger and sample settings */
	public static void setTriggerSource(Client client, int slot, VTEXDmmTriggerSourceEnum source) throws IOException {
		call(client, slot, Dmm.Req.setTriggerSource, Dmm.Resp.setTriggerSource, source.intValue());
	}
	public static void setTriggerSlope(Client client, int slot, VTEXDmmTriggerSlopeEnum slope) throws IOException {
		call(client, slot, Dmm.Req.setTriggerSlope, Dmm.Resp.setTriggerSlope, slope.intValue());
	}
	public static void setTriggerCount(Client client, int slot, int count) throws IOException {
		call(client, slot, Dmm.Req.setTriggerCount, Dmm.Resp.setTriggerCount, count);
	}
	/** Seconds; -1 for automatic. */
	public static void setTriggerDelay(Client client, int slot, double delay) throws IOException {
		call(client, slot, Dmm.Req.setTriggerDelay, Dmm.Resp.setTriggerDelay, delay);
	}
	public static void setTriggerBuffered(Client client, int slot, boolean buffered) throws IOException {
		call(client, slot, Dmm.Req.setTriggerBuffered, Dmm.Resp.setTriggerBuffered, buffered);
	}
	public static void setSampleTriggerSource(Client client, int slot, VTEXDmmSampleTriggerEnum source) throws IOException {
		call(client, slot, Dmm.Req.setSampleTriggerSource, Dmm.Resp.setSampleTriggerSource, source.intValue());
	}
	public static void setSampleTriggerSlope(Client client, int slot, VTEXDmmSampleTriggerSlopeEnum slope) throws IOException {
		call(client, slot, Dmm.Req.setSampleTriggerSlope, Dmm.Resp.setSampleTriggerSlope, slope.intValue());
	}
	public static void setSampleCount(Client client, int slot, int count) throws IOException {
		call(client, slot, Dmm.Req.setSampleCount, Dmm.Resp.setSampleCount, count);
	}
	public static void setSampleDelay(Client client, int slot, double delay) throws IOException {
		call(client, slot, Dmm.Req.setSampleDelay, Dmm.Resp.setSampleDelay, delay);
	}
	public static void setSampleInterval(Client client, int slot, double interval) throws IOException {
		call(client, slot, Dmm.Req.setSampleInterval, Dmm.Resp.setSampleInterval, interval);
	}
	public static void setMeasurementCompleteDestination(Client client, int slot, VTEXDmmMeasCompleteDestEnum dest) throws IOException {
		call(client, slot, Dmm.Req.setMeasurementCompleteDestination, Dmm.Resp.setMeasurementCompleteDestination, dest.intValue());
	}
	public static void setLimitExceededDestination(Client client, int slot, VTEXDmmSampleLimitDestEnum dest) throws IOException {
		call(client, slot, Dmm.Req.setLimitExceededDestination, Dmm.Resp.setLimitExceededDestination, dest.intValue());
	}
	public static void setHighLimit(Client client, int slot, double limit) throws IOException {
		call(client, slot, Dmm.Req.setHighLimit, Dmm.Resp.setHighLimit, limit);
	}
	public static void setLowLimit(Client client, int slot, double limit) throws IOException {
		call(client, slot, Dmm.Req.setLowLimit, Dmm.Resp.setLowLimit, limit);
	}
	/** The 'm' of the scaling mx+b applied to each reading. */
	public static void setGain(Client client, int slot, double gain) throws IOException {
		call(client, slot, Dmm.Req.setGain, Dmm.Resp.setGain, gain);
	}
	/** The 'b' of the scaling mx+b applied to each reading. */
	public static void setOffset(Client client, int slot, double offset) throws IOException {
		call(client, slot, Dmm.Req.setOffset, Dmm.Resp.setOffset, offset);
	}
	/** The frequency counter's input voltage range in volts (a VTEXDmmInternalFrequencyVoltageRangeEnum value). */
	public static void setVoltageRange(Client client, int slot, double range) throws IOException {
		call(client, slot, Dmm.Req.setVoltageRange, Dmm.Resp.setVoltageRange, range);
	}

	/* ---------- Temperature settings */
	public static void setTransducer(Client client, int slot, VTEXDmmTransducerTypeEnum type) throws IOException {
		call(client, slot, Dmm.Req.setTransducer, Dmm.Resp.setTransducer, type.intValue());
	}
	public static void setThermocouple(Client client, int slot, VTEXDmmThermocoupleTypeEnum type) throws IOException {
		call(client, slot, Dmm.Req.setThermocouple, Dmm.Resp.setThermocouple, type.intValue());
	}
	public static void setReferenceJunction(Client client, int slot, VTEXDmmRefJunctionTypeEnum type) throws IOException {
		call(client, slot, Dmm.Req.setReferenceJunction, Dmm.Resp.setReferenceJunction, type.intValue());
	}
	/** The fixed reference junction temperature in degC. */
	public static void setFixedReference(Client client, int slot, double temperature) throws IOException {
		call(client, slot, Dmm.Req.setFixedReference, Dmm.Resp.setFixedReference, temperature);
	}
	public static void setRtdType(Client client, int slot, VTEXDmmRtdTypeEnum type) throws IOException {
		call(client, slot, Dmm.Req.setRtdType, Dmm.Resp.setRtdType, type.intValue());
	}
	public static void setRtdResistance(Client client, int slot, double resistance) throws IOException {
		call(client, slot, Dmm.Req.setRtdResistance, Dmm.Resp.setRtdResistance, resistance);
	}
	public static void setRtdAlpha(Client client, int slot, double alpha) throws IOException {
		call(client, slot, Dmm.Req.setRtdAlpha, Dmm.Resp.setRtdAlpha, alpha);
	}
	public static void setRtdBeta(Client client, int slot, double beta) throws IOException {
		call(client, slot, Dmm.Req.setRtdBeta, Dmm.Resp.setRtdBeta, beta);
	}
	public static void setRtdDelta(Client client, int slot, double delta) throws IOException {
		call(client, slot, Dmm.Req.setRtdDelta, Dmm.Resp.setRtdDelta, delta);
	}
	/** The thermistor's nominal resistance in Ohm (a VTEXDmmThermistorResistanceEnum value; 0 for User). */
	public static void setThermistorResistance(Client client, int slot, double resistance) throws IOException {
		call(client, slot, Dmm.Req.setThermistorResistance, Dmm.Resp.setThermistorResistance, resistance);
	}
	public static void setThermistorA(Client client, int slot, double a) throws IOException {
		call(client, slot, Dmm.Req.setThermistorA, Dmm.Resp.setThermistorA, a);
	}
	public static void setThermistorB(Client client, int slot, double b) throws IOException {
		call(client, slot, Dmm.Req.setThermistorB, Dmm.Resp.setThermistorB, b);
	}
	public static void setThermistorC(Client client, int slot, double c) throws IOException {
		call(client, slot, Dmm.Req.setThermistorC, Dmm.Resp.setThermistorC, c);
	}
	/** Whether this measurement is the reference junction for the thermocouple readings after it. */
	public static void setIsCJC(Client client, int slot, boolean isCJC) throws IOException {
		call(client, slot, Dmm.Req.setIsCJC, Dmm.Resp.setIsCJC, isCJC);
	}

	/* ---------- Card settings (not part of a configuration) */
	public static void setInput(Client client, int slot, VTEXDmmInputSelectEnum input) throws IOException {
		call(client, slot, Dmm.Req.setInput, Dmm.Resp.setInput, input.intValue());
	}
	public static void setDataType(Client client, int slot, VTEXDmmDataTypeEnum type) throws IOException {
		call(client, slot, Dmm.Req.setDataType, Dmm.Resp.setDataType, type.intValue());
	}

	/* ---------- Stored configurations */
	/** Makes the stored configuration {@code name} the current settings. */
	public static void loadConfiguration(Client client, int slot, String name) throws IOException {
		call(client, slot, Dmm.Req.loadConfiguration, Dmm.Resp.loadConfiguration, name);
	}
	/**
	 * Stores the current settings as {@code name}. A name in use answers
	 * DmmErrors.FWDMM_E_CONFIGURATION_NAME_EXISTS, a name with other than letters, digits, '-' and
	 * '_' DmmErrors.FWDMM_E_INVALID_CONFIGURATION_NAME.
	 */
	public static void saveConfiguration(Client client, int slot, String name) throws IOException {
		call(client, slot, Dmm.Req.saveConfiguration, Dmm.Resp.saveConfiguration, name);
	}
	public static void deleteConfiguration(Client client, int slot, String name) throws IOException {
		call(client, slot, Dmm.Req.deleteConfiguration, Dmm.Resp.deleteConfiguration, name);
	}
	/**
	 * The stored configurations in the card's order: element i is configuration i (the index a
	 * scan step loads), as {@code {"name": {settings}}}.
	 */
	public static List<String> getJsonConfigs(Client client, int slot) throws IOException {
		Client.Operation r = call(client, slot, Dmm.Req.getConfigurationCount, Dmm.Resp.getConfigurationCount);
		// Configuration indexes run from 0 to count-1; a count of 3 asks for 0, 1 and 2.
		int count = (Integer) r.getArg(Dmm.Resp.getConfigurationCount_count);
		List<String> configs = new ArrayList<String>();
		if (count <= 0)
			return configs;
		// All requests go in one flush and the responses are read in the same order, so recv[i] is
		// configuration i.
		Client.Operation[] send = new Client.Operation[count];
		Client.Operation[] recv = new Client.Operation[count];
		for (int i = 0; i < count; i++) {
			send[i] = Client.opCreate(Dmm.Req.getJsonConfiguration, i);
			recv[i] = Client.opCreate(Dmm.Resp.getJsonConfiguration);
		}
		client.opSendRecv(slot, send, recv);
		for (Client.Operation op : recv)
			configs.add((String) op.getArg(Dmm.Resp.getJsonConfiguration_json));
		return configs;
	}

	/* ---------- Readings */
	public static void clearFifo(Client client, int slot) throws IOException {
		call(client, slot, Dmm.Req.clearFifo, Dmm.Resp.clearFifo);
	}

	/** The card's last reading and FIFO fill. */
	public static class Status {
		public double data = 0.0;
		/** The range the last reading was taken in. */
		public VTEXDmmRangeEnum range = VTEXDmmRangeEnum.VTEXDmmRangeAuto;
		public int fifoCount = 0;
		/**
		 * Both operations are reused on every get; resp takes the new response's arguments each
		 * time.
		 */
		private Client.Operation opSend[] = {
				Client.opCreate(Dmm.Req.getStatus)
		};
		private Client.Operation resp = Client.opCreate(Dmm.Resp.getStatus);

		public void get(Client client, int slot) throws IOException {
			client.opSendRecv(slot, opSend, new Client.Operation[] { resp });
			data = (Double) resp.getArg(Dmm.Resp.getStatus_data);
			VTEXDmmRangeEnum r = (VTEXDmmRangeEnum) PlatformCore.valueOf(VTEXDmmRangeEnum.values(), (Integer) resp.getArg(Dmm.Resp.getStatus_range));
			// A null from valueOf is shown as Auto.
			range = r == null ? VTEXDmmRangeEnum.VTEXDmmRangeAuto : r;
			fifoCount = (Integer) resp.getArg(Dmm.Resp.getStatus_fifoCount);
		}
	}

	/**
	 * Readings taken out of the card's FIFO by the last get: value, time and function of each.
	 * The times are the instrument's timestamps as local date and time to the microsecond; they
	 * are empty when the card's data type is DataOnly.
	 */
	public static class BufferReadingsEx {
		public double[] data = new double[0];
		public String[] times = new String[0];
		public VTEXDmmFunctionEnum[] functions = new VTEXDmmFunctionEnum[0];

		/**
		 * Reads up to {@code count} readings, waiting at most {@code timeout} milliseconds for
		 * them to arrive; returns how many were read (the arrays hold exactly those).
		 */
		public int get(Client client, int slot, int count, int timeout) throws IOException {
			// Milliseconds are sent as seconds: 2500 becomes 2.5.
			Client.Operation r = call(client, slot, Dmm.Req.readFifo, Dmm.Resp.readFifo, count, timeout / 1000.0);
			int n = (Integer) r.getArg(Dmm.Resp.readFifo_count);
			double[] d = toDoubles((byte[]) r.getArg(Dmm.Resp.readFifo_data));
			double[] t = toDoubles((byte[]) r.getArg(Dmm.Resp.readFifo_times));
			int[] f = (int[]) r.getArg(Dmm.Resp.readFifo_functions);
			String[] ts = new String[t.length];
			for (int i = 0; i < t.length; i++)
				ts[i] = formatTime(t[i]);
			VTEXDmmFunctionEnum[] fs = new VTEXDmmFunctionEnum[f == null ? 0 : f.length];
			for (int i = 0; i < fs.length; i++)
				fs[i] = (VTEXDmmFunctionEnum) PlatformCore.valueOf(VTEXDmmFunctionEnum.values(), f[i]);
			data = d;
			times = ts;
			functions = fs;
			return n;
		}

		private static double[] toDoubles(byte[] bytes) {
			if (bytes == null)
				return new double[0];
			ByteBuffer b = ByteBuffer.wrap(bytes);
			// Eight bytes per reading, big-endian as ByteBuffer reads by default. 20 bytes give 2
			// readings and the last 4 bytes are dropped.
			double[] d = new double[bytes.length / 8];
			for (int i = 0; i < d.length; i++)
				d[i] = b.getDouble();
			return d;
		}

		private static String formatTime(double seconds) {
			// Flooring keeps the fraction non-negative: -0.25 s becomes whole -1 and 750000
			// micros.
			long whole = (long) Math.floor(seconds);
			long micros = Math.round((seconds - whole) * 1e6);
			// Rounding can reach a full second: 12.9999996 gives 1000000 micros, carried over to
			// 13.000000.
			if (micros >= 1000000) {
				whole++;
				micros -= 1000000;
			}
			// Seconds since the Java epoch, shown in the JVM's default time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(whole * 1000))
					+ String.format(Locale.US, ".%06d", micros);
		}
	}

	/** The unit of a reading of {@code function}. */
	public static String getUnits(VTEXDmmFunctionEnum function) {
		if (function == null)
			return "";
		switch (function) {
			case VTEXDmmFunctionDCVolts: return "VDC";
			case VTEXDmmFunctionACVolts: return "VAC";
			case VTEXDmmFunctionACPlusDCVolts: return "V AC+DC";
			case VTEXDmmFunctionDCCurrent: return "ADC";
			case VTEXDmmFunctionACCurrent: return "AAC";
			case VTEXDmmFunctionACPlusDCCurrent: return "A AC+DC";
			case VTEXDmmFunction2WireResistance:
			case VTEXDmmFunction4WireResistance: return "Ohm";
			case VTEXDmmFunctionFrequency: return "Hz";
			case VTEXDmmFunctionPeriod: return "s";
			case VTEXDmmFunctionTemperature: return "degC";
			// Functions not listed get no unit text.
			default: return "";
		}
	}

	/** The options the card accepts for {@code function}; the first is the one it starts with. */
	public static VTEXDmmFunctionOptionEnum[] optionsFor(VTEXDmmFunctionEnum function) {
		if (function != null) {
			switch (function) {
				case VTEXDmmFunctionDCVolts:
					return new VTEXDmmFunctionOptionEnum[] { VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCVolts10MOhm,
							VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCVoltsHighZ };
				case VTEXDmmFunctionACVolts:
				case VTEXDmmFunctionACCurrent:
				case VTEXDmmFunctionACPlusDCVolts:
				case VTEXDmmFunctionACPlusDCCurrent:
					return new VTEXDmmFunctionOptionEnum[] { VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACSlowFilter,
							VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACMediumFilter,
							VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFastFilter };
				case VTEXDmmFunction2WireResistance:
				case VTEXDmmFunction4WireResistance:
					return new VTEXDmmFunctionOptionEnum[] { VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResistanceNormal,
							VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResistanceOffsetComp };
				default:
					break;
			}
		}
		// Null and functions without options take None alone.
		return new VTEXDmmFunctionOptionEnum[] { VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone };
	}

	/** The ranges the card accepts for {@code function}: Auto, then its fixed ranges rising. */
	public static VTEXDmmRangeEnum[] rangesFor(VTEXDmmFunctionEnum function) {
		String unit = "";
		if (function != null) {
			switch (function) {
				case VTEXDmmFunctionDCVolts:
				case VTEXDmmFunctionACVolts:
				case VTEXDmmFunctionACPlusDCVolts:
					unit = "V";
					break;
				case VTEXDmmFunctionDCCurrent:
				case VTEXDmmFunctionACCurrent:
				case VTEXDmmFunctionACPlusDCCurrent:
					unit = "A";
					break;
				case VTEXDmmFunction2WireResistance:
				case VTEXDmmFunction4WireResistance:
					unit = "Ohm";
					break;
				default:
					break;
			}
		}
		List<VTEXDmmRangeEnum> ranges = new ArrayList<VTEXDmmRangeEnum>();
		ranges.add(VTEXDmmRangeEnum.VTEXDmmRangeAuto);
		// Functions without a unit here, such as frequency, period and temperature, offer only
		// Auto. The rising order is the declaration order of VTEXDmmRangeEnum, which values()
		// keeps.
		if (unit.length() > 0)
			for (VTEXDmmRangeEnum r : VTEXDmmRangeEnum.values())
				if (unit.equals(r.getUnit()))
					ranges.add(r);
		return ranges.toArray(new VTEXDmmRangeEnum[0]);
	}

	/* ---------- Digits and aperture */
	/**
	 * A number of digits of one hardware revision. The digits follow the aperture counted in
	 * power line cycles (aperture times power line frequency): each constant covers a band of it.
	 * The option and the function do not change the bands on these cards.
	 */
	public interface DigitsEnumInterface {
		/** The digits of this revision for {@code aperture} seconds at {@code powerLine} Hz. */
		public default DigitsEnumInterface calculate(double aperture, double powerLine, VTEXDmmFunctionOptionEnum option) {
			// Indexes by band, so each enum needs exactly one constant per band, fewest digits
			// first; option is not used. Example: 0.02 s at 50 Hz is 1 cycle, band 2, giving 5.5
			// digits on A and 6.5 on B.
			return (DigitsEnumInterface) ((Enum<?>) this).getDeclaringClass().getEnumConstants()[band(aperture, powerLine)];
		}
		/** The aperture in seconds that gives these digits at {@code powerLine} Hz. */
		public default double aperture(double powerLine) {
			// The ordinal picks the band's aperture: A's Digits6_5 at 60 Hz is 10/60 = 0.1667 s.
			return BAND_NPLC[((Enum<?>) this).ordinal()] / plc(powerLine);
		}
		/** The whole digits, without the half digit: 6 for 6.5. */
		public int getDigits();
	}

	/** A power line frequency that is not positive is taken as 60 Hz. */
	private static double plc(double powerLine) {
		return powerLine > 0 ? powerLine : 60.0;
	}

	/**
	 * The digits bands, the same on both revisions: the aperture in power line cycles that each
	 * band sets, and the cycles below which each band ends (3.5/4.5 digits below 0.05 cycles, ...).
	 */
	private static final double[] BAND_NPLC = { 0.01, 0.1, 1.0, 10.0 };
	/**
	 * Each BAND_NPLC value lies inside its own band (0.01 < 0.05, 0.05 <= 0.1 < 0.5, ...), so
	 * calculate on aperture(p) returns the same digits. BAND_BELOW holds one entry fewer than
	 * BAND_NPLC.
	 */
	private static final double[] BAND_BELOW = { 0.05, 0.5, 5.0 };

	/** The band of {@code aperture} seconds at {@code powerLine} Hz: 0 for the fewest digits. */
	private static int band(double aperture, double powerLine) {
		// Example: 0.1 s at 60 Hz is 6 cycles, which is not below 5, so band 3.
		double cycles = aperture * plc(powerLine);
		for (int i = 0; i < BAND_BELOW.length; i++)
			if (cycles < BAND_BELOW[i])
				return i;
		return BAND_BELOW.length;
	}

	/** Revision A: 3.5 to 6.5 digits. */
	public enum DigitsEnumA implements DigitsEnumInterface {
		Digits3_5(3),
		Digits4_5(4),
		Digits5_5(5),
		Digits6_5(6),
		;

		private final int digits;
		private DigitsEnumA(int digits) { this.digits = digits; }
		@Override public int getDigits() { return digits; }
		@Override public String toString() { return digits + ".5"; }
	}

	/** Revision B: one digit more than A for the same aperture, 4.5 to 7.5. */
	public enum DigitsEnumB implements DigitsEnumInterface {
		/**
		 * Shares bands with A by ordinal: B's Digits4_5 is band 0, like A's Digits3_5.
		 */
		Digits4_5(4),
		Digits5_5(5),
		Digits6_5(6),
		Digits7_5(7),
		;

		private final int digits;
		private DigitsEnumB(int digits) { this.digits = digits; }
		@Override public int getDigits() { return digits; }
		@Override public String toString() { return digits + ".5"; }
	}

	/**
	 * Sets the aperture that gives {@code digits} at the card's current power line frequency, so
	 * that calculate on the result answers {@code digits}.
	 */
	public static void setDigits(Client client, int slot, DigitsEnumInterface digits, VTEXDmmFunctionEnum function) throws IOException {
		// Two round trips: the power line is read, then the aperture is set.
		setAperture(client, slot, digits.aperture(getPowerLine(client, slot)));
	}

	/** The value the card answers for a reading beyond its range. */
	public static final double OVERLOAD = 9.9e37;

	/**
	 * {@code data} as the display shows it: in the unit of {@code range} (mV, kOhm, ...) with as
	 * many decimals as {@code digits} give on that range, e.g. "+1.50000 V" for 6.5 digits on the
	 * 10 V range. Without a fixed range, {@code digits} plus one significant digits.
	 */
	public static String preciseMeasurement(double data, VTEXDmmRangeEnum range, DigitsEnumInterface digits) {
		if (Double.isNaN(data))
			return "------";
		// Checked before formatting, so the overload value never prints as a number.
		if (Math.abs(data) >= OVERLOAD)
			return data < 0 ? "-OVERLOAD" : "+OVERLOAD";
		// Without digits, 6.5 digits are assumed.
		int whole = digits == null ? 6 : digits.getDigits();
		if (range == null || range.doubleValue() <= 0)
			return String.format(Locale.US, "%." + (whole + 1) + "g", data);
		double fullScale = range.doubleValue() / range.getScale();
		// The 1e-9 absorbs rounding from the division, so a full scale a hair below a power of ten
		// still counts its digits. Math.max keeps at least one integer digit for full scales below
		// 1.
		int intDigits = Math.max(1, (int) Math.floor(Math.log10(fullScale) + 1e-9) + 1);
		// A full scale of 10 has 2 integer digits, so 6.5 digits leave 6+1-2 = 5 decimals; a full
		// scale of 100 leaves 4.
		int decimals = Math.max(0, whole + 1 - intDigits);
		return String.format(Locale.US, "%+." + decimals + "f %s%s", data / range.getScale(), range.getPrefix(), range.getUnit());
	}

	/* ---------- Temperature */
	/**
	 * The temperature settings of one configuration, as the temperature dialog edits them.
	 */
	public static class TemperatureSettings {
		public VTEXDmmTransducerTypeEnum transducer = VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermocouple;
		public VTEXDmmThermocoupleTypeEnum thermocouple = VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeK;
		public VTEXDmmRefJunctionTypeEnum referenceJunction = VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed;
		/** degC */
		public double fixedReference = 25.0;
		public VTEXDmmThermistorResistanceEnum thermistorResistance = VTEXDmmThermistorResistanceEnum.VTEXDmmThermistor10000;
		/** Steinhart-Hart coefficients of a User thermistor. */
		public double thermistorA = 1.129241e-3;
		public double thermistorB = 2.341077e-4;
		public double thermistorC = 8.775468e-8;
		public boolean isCJC = false;
		public VTEXDmmRtdTypeEnum rtdType = VTEXDmmRtdTypeEnum.VTEXDmmRtdTypePt385;
		/** Callendar-Van Dusen R0, alpha, beta and delta of a User RTD. */
		public double rtdResistance = 100.0;
		public double rtdAlpha = 0.00385;
		public double rtdBeta = 0.10863;
		public double rtdDelta = 1.49990;

		/**
		 * Matches on toString, so the JSON must hold the names the enums print.
		 */
		private static <T> T byName(T[] values, String name, String key) throws JSONException {
			for (T v : values)
				if (v.toString().equals(name))
					return v;
			throw new JSONException("Unknown " + key + ": " + name);
		}

		/** Takes the settings from a stored configuration's JSON (the keys of the configuration manager). */
		public void fromJSON(JSONObject o) throws JSONException {
			if (o == null)
				throw new JSONException("No configuration");
			// Every key is required. A missing or mistyped one throws JSONException and leaves the
			// fields already read changed.
			transducer = byName(VTEXDmmTransducerTypeEnum.values(), o.getString("Transducer Type"), "Transducer Type");
			thermocouple = byName(VTEXDmmThermocoupleTypeEnum.values(), o.getString("Thermocouple Type"), "Thermocouple Type");
			referenceJunction = byName(VTEXDmmRefJunctionTypeEnum.values(), o.getString("Reference Junction Type"), "Reference Junction Type");
			fixedReference = o.getDouble("Fixed Reference Junction");
			thermistorResistance = byName(VTEXDmmThermistorResistanceEnum.values(), o.getString("Thermistor Resistance"), "Thermistor Resistance");
			thermistorA = o.getDouble("Thermistor A");
			thermistorB = o.getDouble("Thermistor B");
			thermistorC = o.getDouble("Thermistor C");
			isCJC = o.getBoolean("Is Reference Junction");
			rtdType = byName(VTEXDmmRtdTypeEnum.values(), o.getString("RTD Type"), "RTD Type");
			rtdResistance = o.getDouble("RTD Resistance");
			rtdAlpha = o.getDouble("RTD Alpha");
			rtdBeta = o.getDouble("RTD Beta");
			rtdDelta = o.getDouble("RTD Delta");
		}

		/**
		 * Sets these on the card's current settings. The coefficients go only with the User
		 * thermistor and RTD types; the standard types bring their own.
		 */
		public void set(Client client, int slot) throws IOException {
			setTransducer(client, slot, transducer);
			setThermocouple(client, slot, thermocouple);
			setReferenceJunction(client, slot, referenceJunction);
			setFixedReference(client, slot, fixedReference);
			// A null thermistor resistance is sent as 0.
			setThermistorResistance(client, slot, thermistorResistance == null ? 0.0 : thermistorResistance.doubleValue());
			if (thermistorResistance == VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorUser) {
				setThermistorA(client, slot, thermistorA);
				setThermistorB(client, slot, thermistorB);
				setThermistorC(client, slot, thermistorC);
			}
			setRtdType(client, slot, rtdType);
			if (rtdType == VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser) {
				setRtdResistance(client, slot, rtdResistance);
				setRtdAlpha(client, slot, rtdAlpha);
				setRtdBeta(client, slot, rtdBeta);
				setRtdDelta(client, slot, rtdDelta);
			}
			setIsCJC(client, slot, isCJC);
		}
	}
}
