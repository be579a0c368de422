package ex.spec;

import ex.Client;

/**
 * Opcodes and argument types of the DMM card calls, and the DMM values that carry a number with
 * them (ranges, thermistor resistances, frequency voltage ranges) or describe the card (hardware
 * revision). Every call has a request in Req and a reply in Resp.
 */
public class Dmm {
    /**
     * This class only holds the nested enums and is never instantiated.
     */
    private Dmm() {}

    /**
     * Each opcode is 0x20000 plus its position; a new call takes the next free number and its
     * Resp the complement of that opcode. Enum settings travel as the constant's intValue().
     */
    public enum Req implements Client.OperationTemplate {
        dmmNull(0x20000),
        getHardwareRevision(0x20001),
        setFunction(0x20002, Integer.class),
        setFunctionOption(0x20003, Integer.class),
        setRange(0x20004, Integer.class),
        setResolution(0x20005, Double.class),
        setAperture(0x20006, Double.class),
        setAutoZero(0x20007, Integer.class),
        setRangeDelay(0x20008, Double.class),
        setPowerLine(0x20009, Double.class),
        getPowerLine(0x2000A),
        setTriggerSource(0x2000B, Integer.class),
        setTriggerSlope(0x2000C, Integer.class),
        setTriggerCount(0x2000D, Integer.class),
        setTriggerDelay(0x2000E, Double.class),
        setTriggerBuffered(0x2000F, Boolean.class),
        setSampleTriggerSource(0x20010, Integer.class),
        setSampleTriggerSlope(0x20011, Integer.class),
        setSampleCount(0x20012, Integer.class),
        setSampleDelay(0x20013, Double.class),
        setSampleInterval(0x20014, Double.class),
        setMeasurementCompleteDestination(0x20015, Integer.class),
        setLimitExceededDestination(0x20016, Integer.class),
        setHighLimit(0x20017, Double.class),
        setLowLimit(0x20018, Double.class),
        setGain(0x20019, Double.class),
        setOffset(0x2001A, Double.class),
        setVoltageRange(0x2001B, Double.class),
        setTransducer(0x2001C, Integer.class),
        setThermocouple(0x2001D, Integer.class),
        setReferenceJunction(0x2001E, Integer.class),
        setFixedReference(0x2001F, Double.class),
        setRtdType(0x20020, Integer.class),
        setRtdResistance(0x20021, Double.class),
        setRtdAlpha(0x20022, Double.class),
        setRtdBeta(0x20023, Double.class),
        setRtdDelta(0x20024, Double.class),
        /**
         * This call takes the ohms from VTEXDmmThermistorResistanceEnum.doubleValue(), not its
         * code, so User sends 0.
         */
        setThermistorResistance(0x20025, Double.class),
        setThermistorA(0x20026, Double.class),
        setThermistorB(0x20027, Double.class),
        setThermistorC(0x20028, Double.class),
        setIsCJC(0x20029, Boolean.class),
        setInput(0x2002A, Integer.class),
        setDataType(0x2002B, Integer.class),
        loadConfiguration(0x2002C, String.class),
        saveConfiguration(0x2002D, String.class),
        deleteConfiguration(0x2002E, String.class),
        getConfigurationCount(0x2002F),
        getJsonConfiguration(0x20030, Integer.class),
        clearFifo(0x20031),
        /**
         * The count of readings goes as an Integer, and the timeout as a Double in seconds.
         */
        readFifo(0x20032, Integer.class, Double.class),
        getStatus(0x20033),
        ;

        /**
         * Every set* request carries its one value at index 0, and so do the configuration calls
         * (the name) and getJsonConfiguration (the index of the stored configuration).
         */
        public static final int set_value = 0;
        public static final int configuration_name = 0;
        public static final int getJsonConfiguration_index = 0;
        /** Readings wanted, and the seconds to wait for them before returning fewer. */
        public static final int readFifo_count = 0;
        public static final int readFifo_timeout = 1;

        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        /**
         * A request with no arguments: getArgs() returns null. The cast passes the null as the
         * varargs array itself.
         */
        private Req(int opcode) { this(opcode,(Class[])null); }
        /**
         * Requests expect no status, so retIndex is -1 and retVal is null.
         */
        private Req(int opcode, Class<?>... args) { this(opcode,-1,null,args); }
        private Req(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        @Override public final int getOpcode() { return opcode; }
        @Override public final Class<?>[] getArgs() { return args; }
        @Override public final int getRetIndex() { return retIndex; }
        @Override public final Object getRetVal() { return retVal; }
    }

    /**
     * The reply opcode is the complement of the request opcode. Every reply puts the Integer
     * status at index 0 (retIndex 0, retVal 0); the payload starts at index 1.
     */
    public enum Resp implements Client.OperationTemplate {
        /**
         * ~0x20000 is 0xFFFDFFFF. Writing the complement rather than the number keeps each reply
         * tied to its request when opcodes are added.
         */
        dmmNull(~0x20000, 0, Integer.valueOf(0), Integer.class),
        getHardwareRevision(~0x20001, 0, Integer.valueOf(0), Integer.class,Integer.class),
        setFunction(~0x20002, 0, Integer.valueOf(0), Integer.class),
        setFunctionOption(~0x20003, 0, Integer.valueOf(0), Integer.class),
        setRange(~0x20004, 0, Integer.valueOf(0), Integer.class),
        setResolution(~0x20005, 0, Integer.valueOf(0), Integer.class),
        setAperture(~0x20006, 0, Integer.valueOf(0), Integer.class),
        setAutoZero(~0x20007, 0, Integer.valueOf(0), Integer.class),
        setRangeDelay(~0x20008, 0, Integer.valueOf(0), Integer.class),
        setPowerLine(~0x20009, 0, Integer.valueOf(0), Integer.class),
        getPowerLine(~0x2000A, 0, Integer.valueOf(0), Integer.class,Double.class),
        setTriggerSource(~0x2000B, 0, Integer.valueOf(0), Integer.class),
        setTriggerSlope(~0x2000C, 0, Integer.valueOf(0), Integer.class),
        setTriggerCount(~0x2000D, 0, Integer.valueOf(0), Integer.class),
        setTriggerDelay(~0x2000E, 0, Integer.valueOf(0), Integer.class),
        setTriggerBuffered(~0x2000F, 0, Integer.valueOf(0), Integer.class),
        setSampleTriggerSource(~0x20010, 0, Integer.valueOf(0), Integer.class),
        setSampleTriggerSlope(~0x20011, 0, Integer.valueOf(0), Integer.class),
        setSampleCount(~0x20012, 0, Integer.valueOf(0), Integer.class),
        setSampleDelay(~0x20013, 0, Integer.valueOf(0), Integer.class),
        setSampleInterval(~0x20014, 0, Integer.valueOf(0), Integer.class),
        setMeasurementCompleteDestination(~0x20015, 0, Integer.valueOf(0), Integer.class),
        setLimitExceededDestination(~0x20016, 0, Integer.valueOf(0), Integer.class),
        setHighLimit(~0x20017, 0, Integer.valueOf(0), Integer.class),
        setLowLimit(~0x20018, 0, Integer.valueOf(0), Integer.class),
        setGain(~0x20019, 0, Integer.valueOf(0), Integer.class),
        setOffset(~0x2001A, 0, Integer.valueOf(0), Integer.class),
        setVoltageRange(~0x2001B, 0, Integer.valueOf(0), Integer.class),
        setTransducer(~0x2001C, 0, Integer.valueOf(0), Integer.class),
        setThermocouple(~0x2001D, 0, Integer.valueOf(0), Integer.class),
        setReferenceJunction(~0x2001E, 0, Integer.valueOf(0), Integer.class),
        setFixedReference(~0x2001F, 0, Integer.valueOf(0), Integer.class),
        setRtdType(~0x20020, 0, Integer.valueOf(0), Integer.class),
        setRtdResistance(~0x20021, 0, Integer.valueOf(0), Integer.class),
        setRtdAlpha(~0x20022, 0, Integer.valueOf(0), Integer.class),
        setRtdBeta(~0x20023, 0, Integer.valueOf(0), Integer.class),
        setRtdDelta(~0x20024, 0, Integer.valueOf(0), Integer.class),
        setThermistorResistance(~0x20025, 0, Integer.valueOf(0), Integer.class),
        setThermistorA(~0x20026, 0, Integer.valueOf(0), Integer.class),
        setThermistorB(~0x20027, 0, Integer.valueOf(0), Integer.class),
        setThermistorC(~0x20028, 0, Integer.valueOf(0), Integer.class),
        setIsCJC(~0x20029, 0, Integer.valueOf(0), Integer.class),
        setInput(~0x2002A, 0, Integer.valueOf(0), Integer.class),
        setDataType(~0x2002B, 0, Integer.valueOf(0), Integer.class),
        loadConfiguration(~0x2002C, 0, Integer.valueOf(0), Integer.class),
        saveConfiguration(~0x2002D, 0, Integer.valueOf(0), Integer.class),
        deleteConfiguration(~0x2002E, 0, Integer.valueOf(0), Integer.class),
        getConfigurationCount(~0x2002F, 0, Integer.valueOf(0), Integer.class,Integer.class),
        getJsonConfiguration(~0x20030, 0, Integer.valueOf(0), Integer.class,String.class),
        clearFifo(~0x20031, 0, Integer.valueOf(0), Integer.class),
        /**
         * Count read, then the values and the timestamps (seconds of instrument time) as
         * big-endian doubles, 8 bytes each, and the function code of each reading. The
         * timestamps are empty unless the data type is DataAndTimestamp.
         */
        readFifo(~0x20032, 0, Integer.valueOf(0), Integer.class,Integer.class,byte[].class,byte[].class,int[].class),
        /**
         * The last reading, the range it was taken in (a VTEXDmmRangeEnum code) and the readings
         * waiting in the FIFO.
         */
        getStatus(~0x20033, 0, Integer.valueOf(0), Integer.class,Double.class,Integer.class,Integer.class),
        ;

        /**
         * Reply indexes start at 1 because index 0 is the status. They must follow the classes
         * listed for the constant.
         */
        public static final int getHardwareRevision_revision = 1;
        public static final int getPowerLine_frequency = 1;
        public static final int getConfigurationCount_count = 1;
        public static final int getJsonConfiguration_json = 1;
        /**
         * This constant is 1 while Req.readFifo_count is 0, because requests and replies count
         * their indexes separately.
         */
        public static final int readFifo_count = 1;
        public static final int readFifo_data = 2;
        public static final int readFifo_times = 3;
        public static final int readFifo_functions = 4;
        public static final int getStatus_data = 1;
        public static final int getStatus_range = 2;
        public static final int getStatus_fifoCount = 3;

        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        private Resp(int opcode) { this(opcode,(Class[])null); }
        private Resp(int opcode, Class<?>... args) { this(opcode,-1,null,args); }
        private Resp(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        @Override public final int getOpcode() { return opcode; }
        @Override public final Class<?>[] getArgs() { return args; }
        @Override public final int getRetIndex() { return retIndex; }
        @Override public final Object getRetVal() { return retVal; }
    }

    /**
     * Measurement ranges. Each carries its full scale in base units (doubleValue()), that unit
     * ("V", "A", "Ohm"; empty for Auto) and the scale the panel shows it in (for example 1e-3 for
     * the mV ranges). Auto lets the card pick the smallest range that holds the reading.
     */
    public enum VTEXDmmRangeEnum implements Client.IntValue {
        /**
         * The high byte of the code is the quantity (0x01 voltage, 0x02 current, 0x03 resistance)
         * and the low byte is the step within it. Auto is 0.
         */
        VTEXDmmRangeAuto(0x0000, "Auto", 0.0, "", 1.0, ""),
        /**
         * The shown value is the full scale divided by the scale, followed by the prefix: 0.1 /
         * 1e-3 = 100, giving "100 mV".
         */
        VTEXDmmRange100mV(0x0101, "100 mV", 0.1, "V", 1e-3, "m"),
        VTEXDmmRange1V(0x0102, "1 V", 1.0, "V", 1.0, ""),
        VTEXDmmRange10V(0x0103, "10 V", 10.0, "V", 1.0, ""),
        VTEXDmmRange100V(0x0104, "100 V", 100.0, "V", 1.0, ""),
        VTEXDmmRange300V(0x0105, "300 V", 300.0, "V", 1.0, ""),
        VTEXDmmRange1mA(0x0201, "1 mA", 1e-3, "A", 1e-3, "m"),
        VTEXDmmRange10mA(0x0202, "10 mA", 1e-2, "A", 1e-3, "m"),
        VTEXDmmRange100mA(0x0203, "100 mA", 0.1, "A", 1e-3, "m"),
        VTEXDmmRange1A(0x0204, "1 A", 1.0, "A", 1.0, ""),
        VTEXDmmRange3A(0x0205, "3 A", 3.0, "A", 1.0, ""),
        /**
         * 100 Ohm keeps scale 1 and no prefix. The k prefix starts at 1 kOhm, and 1e4 / 1e3 = 10
         * gives "10 kOhm".
         */
        VTEXDmmRange100Ohm(0x0301, "100 Ohm", 100.0, "Ohm", 1.0, ""),
        VTEXDmmRange1kOhm(0x0302, "1 kOhm", 1e3, "Ohm", 1e3, "k"),
        VTEXDmmRange10kOhm(0x0303, "10 kOhm", 1e4, "Ohm", 1e3, "k"),
        VTEXDmmRange100kOhm(0x0304, "100 kOhm", 1e5, "Ohm", 1e3, "k"),
        VTEXDmmRange1MOhm(0x0305, "1 MOhm", 1e6, "Ohm", 1e6, "M"),
        VTEXDmmRange10MOhm(0x0306, "10 MOhm", 1e7, "Ohm", 1e6, "M"),
        VTEXDmmRange100MOhm(0x0307, "100 MOhm", 1e8, "Ohm", 1e6, "M"),
        ;

        private final int intValue;
        private final String name;
        private final double fullScale;
        private final String unit;
        private final double scale;
        private final String prefix;
        private VTEXDmmRangeEnum(int intValue, String name, double fullScale, String unit, double scale, String prefix) {
            this.intValue = intValue;
            this.name = name;
            this.fullScale = fullScale;
            this.unit = unit;
            this.scale = scale;
            this.prefix = prefix;
        }
        @Override public int intValue() { return intValue; }
        /** Full scale in V, A or Ohm; 0 for Auto. */
        public double doubleValue() { return fullScale; }
        /** "V", "A", "Ohm", or "" for Auto. */
        public String getUnit() { return unit; }
        /** The factor of the unit the range is shown in: 1e-3 for mV and mA, 1e3 for kOhm. */
        public double getScale() { return scale; }
        /** The SI prefix of that unit: "m", "k", "M" or "". */
        public String getPrefix() { return prefix; }
        @Override public String toString() { return name; }
    }

    /**
     * Nominal resistances at 25 degC of the standard thermistors; User takes the Thermistor A, B
     * and C settings. The card is set with doubleValue(), User being 0.
     */
    public enum VTEXDmmThermistorResistanceEnum implements Client.IntValue {
        /**
         * intValue() is the position in the list, not the resistance. The ohms come from
         * doubleValue(), for example 10000.0 for code 0x0003.
         */
        VTEXDmmThermistor2252(0x0000, "2252 Ohm", 2252.0),
        VTEXDmmThermistor3000(0x0001, "3000 Ohm", 3000.0),
        VTEXDmmThermistor5000(0x0002, "5000 Ohm", 5000.0),
        VTEXDmmThermistor10000(0x0003, "10 kOhm", 10000.0),
        VTEXDmmThermistor30000(0x0004, "30 kOhm", 30000.0),
        VTEXDmmThermistorUser(0x0005, "User", 0.0),
        ;

        private final int intValue;
        private final String name;
        private final double value;
        private VTEXDmmThermistorResistanceEnum(int intValue, String name, double value) {
            this.intValue = intValue;
            this.name = name;
            this.value = value;
        }
        @Override public int intValue() { return intValue; }
        public double doubleValue() { return value; }
        @Override public String toString() { return name; }
    }

    /**
     * Input voltage ranges of the frequency and period counter; the card is set with
     * doubleValue() in volts.
     */
    public enum VTEXDmmInternalFrequencyVoltageRangeEnum implements Client.IntValue {
        /**
         * Code 0x0002 stands for 10 V, but the card is given 10.0. intValue() is never the
         * voltage.
         */
        VTEXDmmInternalFrequencyVoltageRange100mV(0x0000, "100 mV", 0.1),
        VTEXDmmInternalFrequencyVoltageRange1V(0x0001, "1 V", 1.0),
        VTEXDmmInternalFrequencyVoltageRange10V(0x0002, "10 V", 10.0),
        VTEXDmmInternalFrequencyVoltageRange100V(0x0003, "100 V", 100.0),
        VTEXDmmInternalFrequencyVoltageRange300V(0x0004, "300 V", 300.0),
        ;

        private final int intValue;
        private final String name;
        private final double value;
        private VTEXDmmInternalFrequencyVoltageRangeEnum(int intValue, String name, double value) {
            this.intValue = intValue;
            this.name = name;
            this.value = value;
        }
        @Override public int intValue() { return intValue; }
        public double doubleValue() { return value; }
        @Override public String toString() { return name; }
    }

    /**
     * Revision A cards resolve 3.5 to 6.5 digits, revision B cards 4.5 to 7.5.
     */
    public enum VTEXDmmHardwareRevisionEnum implements Client.IntValue {
        /**
         * Code 0 is revision A and 1 is revision B. The two revisions cover different resolution
         * spans, as described above.
         */
        VTEXDmmHardwareRevisionA(0x0000, "A"),
        VTEXDmmHardwareRevisionB(0x0001, "B"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmHardwareRevisionEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }
}
