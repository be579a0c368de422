package ex.spec;

import ex.Client;

/**
 * Setting values of the DMM card. Each enum carries its wire code through intValue() and a
 * readable name through toString(); the name is what the panel shows in its tables and what the
 * card writes into its stored configurations (JSON), so a name must stay unique within its enum
 * and should not change.
 */
public class DmmConstants {
    /**
     * Not instantiated; the class only holds the nested enums.
     */
    private DmmConstants() {}

    /**
     * Measurement functions. The function decides the backplane bus a measured channel must reach:
     * volts, 2-wire resistance, frequency and period use "2W", 4-wire resistance "4W", current
     * "I"; temperature goes by its transducer (see VTEXDmmTransducerTypeEnum).
     */
    public enum VTEXDmmFunctionEnum implements Client.IntValue {
        /**
         * Here the codes run 0x0000 to 0x000A in declaration order. The card receives intValue(),
         * never ordinal(). A new function needs a new code, even if its constant is placed among
         * related ones.
         */
        VTEXDmmFunctionDCVolts(0x0000, "DC Volts"),
        VTEXDmmFunctionACVolts(0x0001, "AC Volts"),
        VTEXDmmFunctionDCCurrent(0x0002, "DC Current"),
        VTEXDmmFunctionACCurrent(0x0003, "AC Current"),
        VTEXDmmFunction2WireResistance(0x0004, "2-Wire Resistance"),
        VTEXDmmFunction4WireResistance(0x0005, "4-Wire Resistance"),
        VTEXDmmFunctionFrequency(0x0006, "Frequency"),
        VTEXDmmFunctionPeriod(0x0007, "Period"),
        VTEXDmmFunctionTemperature(0x0008, "Temperature"),
        VTEXDmmFunctionACPlusDCVolts(0x0009, "AC+DC Volts"),
        VTEXDmmFunctionACPlusDCCurrent(0x000A, "AC+DC Current"),
        ;

        private final int intValue;
        private final String name;
        /**
         * Enum.name() still returns the constant identifier, such as "VTEXDmmFunctionDCVolts", and
         * valueOf() takes that identifier. Only toString() returns the readable name, so a
         * readable name from a table or JSON has to be matched against toString() of values().
         */
        private VTEXDmmFunctionEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    /**
     * Function-specific options. None is the option of the functions that have no choice (DC
     * current, frequency, period, temperature); the others belong to the functions their names
     * start with.
     */
    public enum VTEXDmmFunctionOptionEnum implements Client.IntValue {
        /**
         * The option codes do not overlap between functions, so an option code says which group it
         * came from. Only None, code 0x0000, is shared by every function without a choice.
         */
        VTEXDmmFunctionOptionNone(0x0000, "None"),
        VTEXDmmFunctionOptionDCVolts10MOhm(0x0001, "10 MOhm Input"),
        VTEXDmmFunctionOptionDCVoltsHighZ(0x0002, "High-Z Input"),
        /**
         * The three AC filters belong to the functions whose names start with AC, so both AC Volts
         * and AC Current take them.
         */
        VTEXDmmFunctionOptionACSlowFilter(0x0003, "Slow AC Filter (3 Hz)"),
        VTEXDmmFunctionOptionACMediumFilter(0x0004, "Medium AC Filter (20 Hz)"),
        VTEXDmmFunctionOptionACFastFilter(0x0005, "Fast AC Filter (200 Hz)"),
        VTEXDmmFunctionOptionResistanceNormal(0x0006, "Offset Compensation Off"),
        VTEXDmmFunctionOptionResistanceOffsetComp(0x0007, "Offset Compensation On"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmFunctionOptionEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    public enum VTEXDmmAutoZeroEnum implements Client.IntValue {
        VTEXDmmAutoZeroOff(0x0000, "Off"),
        VTEXDmmAutoZeroOn(0x0001, "On"),
        VTEXDmmAutoZeroOnce(0x0002, "Once"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmAutoZeroEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    /**
     * What starts a measurement when the card is not driven by a scan.
     */
    public enum VTEXDmmTriggerSourceEnum implements Client.IntValue {
        /**
         * Backplane lines are coded 0x0010 + n, so BPL5 is 0x0015. From BPL0 on, ordinal() and
         * intValue() differ: BPL0 has ordinal 3 but code 0x0010.
         */
        VTEXDmmTriggerSourceImmediate(0x0000, "Immediate"),
        VTEXDmmTriggerSourceSoftware(0x0001, "Software"),
        VTEXDmmTriggerSourceExternal(0x0002, "External"),
        VTEXDmmTriggerSourceBPL0(0x0010, "BPL0"),
        VTEXDmmTriggerSourceBPL1(0x0011, "BPL1"),
        VTEXDmmTriggerSourceBPL2(0x0012, "BPL2"),
        VTEXDmmTriggerSourceBPL3(0x0013, "BPL3"),
        VTEXDmmTriggerSourceBPL4(0x0014, "BPL4"),
        VTEXDmmTriggerSourceBPL5(0x0015, "BPL5"),
        VTEXDmmTriggerSourceBPL6(0x0016, "BPL6"),
        VTEXDmmTriggerSourceBPL7(0x0017, "BPL7"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmTriggerSourceEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    public enum VTEXDmmTriggerSlopeEnum implements Client.IntValue {
        VTEXDmmTriggerSlopeRising(0x0000, "Rising"),
        VTEXDmmTriggerSlopeFalling(0x0001, "Falling"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmTriggerSlopeEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    /**
     * What starts each sample after a trigger; Interval takes them at the sample interval.
     */
    public enum VTEXDmmSampleTriggerEnum implements Client.IntValue {
        /**
         * External is 0x0003 here but 0x0002 in VTEXDmmTriggerSourceEnum. Codes of same-named
         * constants differ between enums, so a value must be converted through its own enum.
         * Backplane lines again start at 0x0010.
         */
        VTEXDmmSampleTriggerImmediate(0x0000, "Immediate"),
        VTEXDmmSampleTriggerInterval(0x0001, "Interval"),
        VTEXDmmSampleTriggerSoftware(0x0002, "Software"),
        VTEXDmmSampleTriggerExternal(0x0003, "External"),
        VTEXDmmSampleTriggerBPL0(0x0010, "BPL0"),
        VTEXDmmSampleTriggerBPL1(0x0011, "BPL1"),
        VTEXDmmSampleTriggerBPL2(0x0012, "BPL2"),
        VTEXDmmSampleTriggerBPL3(0x0013, "BPL3"),
        VTEXDmmSampleTriggerBPL4(0x0014, "BPL4"),
        VTEXDmmSampleTriggerBPL5(0x0015, "BPL5"),
        VTEXDmmSampleTriggerBPL6(0x0016, "BPL6"),
        VTEXDmmSampleTriggerBPL7(0x0017, "BPL7"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmSampleTriggerEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    public enum VTEXDmmSampleTriggerSlopeEnum implements Client.IntValue {
        VTEXDmmSampleTriggerSlopeRising(0x0000, "Rising"),
        VTEXDmmSampleTriggerSlopeFalling(0x0001, "Falling"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmSampleTriggerSlopeEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    /**
     * The line pulsed when a measurement completes.
     */
    public enum VTEXDmmMeasCompleteDestEnum implements Client.IntValue {
        /**
         * None is 0x0000, External 0x0001 and BPLn 0x0010 + n, so code 0x0002 through 0x000F is
         * not valid.
         */
        VTEXDmmMeasCompleteDestNone(0x0000, "None"),
        VTEXDmmMeasCompleteDestExternal(0x0001, "External"),
        VTEXDmmMeasCompleteDestBPL0(0x0010, "BPL0"),
        VTEXDmmMeasCompleteDestBPL1(0x0011, "BPL1"),
        VTEXDmmMeasCompleteDestBPL2(0x0012, "BPL2"),
        VTEXDmmMeasCompleteDestBPL3(0x0013, "BPL3"),
        VTEXDmmMeasCompleteDestBPL4(0x0014, "BPL4"),
        VTEXDmmMeasCompleteDestBPL5(0x0015, "BPL5"),
        VTEXDmmMeasCompleteDestBPL6(0x0016, "BPL6"),
        VTEXDmmMeasCompleteDestBPL7(0x0017, "BPL7"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmMeasCompleteDestEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    /**
     * The line pulsed when a sample falls outside the high and low limits.
     */
    public enum VTEXDmmSampleLimitDestEnum implements Client.IntValue {
        /**
         * Same layout as VTEXDmmMeasCompleteDestEnum: None 0x0000, External 0x0001, BPLn 0x0010 +
         * n.
         */
        VTEXDmmSampleLimitDestNone(0x0000, "None"),
        VTEXDmmSampleLimitDestExternal(0x0001, "External"),
        VTEXDmmSampleLimitDestBPL0(0x0010, "BPL0"),
        VTEXDmmSampleLimitDestBPL1(0x0011, "BPL1"),
        VTEXDmmSampleLimitDestBPL2(0x0012, "BPL2"),
        VTEXDmmSampleLimitDestBPL3(0x0013, "BPL3"),
        VTEXDmmSampleLimitDestBPL4(0x0014, "BPL4"),
        VTEXDmmSampleLimitDestBPL5(0x0015, "BPL5"),
        VTEXDmmSampleLimitDestBPL6(0x0016, "BPL6"),
        VTEXDmmSampleLimitDestBPL7(0x0017, "BPL7"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmSampleLimitDestEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    /**
     * Where the measured signal comes from: the front terminals or the backplane buses the switch
     * cards connect channels to.
     */
    public enum VTEXDmmInputSelectEnum implements Client.IntValue {
        /**
         * Internal needs the measured channel switched onto the bus its function or transducer
         * requires.
         */
        VTEXDmmInputSelectFront(0x0000, "Front Panel"),
        VTEXDmmInputSelectInternal(0x0001, "Internal (Backplane)"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmInputSelectEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    /**
     * What a FIFO read returns per reading: the value alone, or the value and its timestamp.
     */
    public enum VTEXDmmDataTypeEnum implements Client.IntValue {
        /**
         * The choice changes what one FIFO read returns per reading, so the reader must use the
         * same setting the card was given.
         */
        VTEXDmmDataTypeDataOnly(0x0000, "Data Only"),
        VTEXDmmDataTypeDataAndTimestamp(0x0001, "Data and Timestamp"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmDataTypeEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    /**
     * Temperature transducers. Bus: thermocouple, thermistor and 2-wire RTD "2W"; 3- and 4-wire
     * RTD "4W".
     */
    public enum VTEXDmmTransducerTypeEnum implements Client.IntValue {
        /**
         * The code alone does not give the bus: codes 0 to 2 go to "2W", and 3 and 4 go to "4W".
         */
        VTEXDmmTransducerTypeThermocouple(0x0000, "Thermocouple"),
        VTEXDmmTransducerTypeThermistor(0x0001, "Thermistor"),
        VTEXDmmTransducerType2WireRtd(0x0002, "2-Wire RTD"),
        VTEXDmmTransducerType3WireRtd(0x0003, "3-Wire RTD"),
        VTEXDmmTransducerType4WireRtd(0x0004, "4-Wire RTD"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmTransducerTypeEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    public enum VTEXDmmThermocoupleTypeEnum implements Client.IntValue {
        /**
         * Codes follow letter order, from 0x0000 for Type B to 0x000C for Type V. A new type takes
         * the next free code rather than shifting these.
         */
        VTEXDmmThermocoupleTypeB(0x0000, "Type B"),
        VTEXDmmThermocoupleTypeC(0x0001, "Type C"),
        VTEXDmmThermocoupleTypeD(0x0002, "Type D"),
        VTEXDmmThermocoupleTypeE(0x0003, "Type E"),
        VTEXDmmThermocoupleTypeG(0x0004, "Type G"),
        VTEXDmmThermocoupleTypeJ(0x0005, "Type J"),
        VTEXDmmThermocoupleTypeK(0x0006, "Type K"),
        VTEXDmmThermocoupleTypeN(0x0007, "Type N"),
        VTEXDmmThermocoupleTypeR(0x0008, "Type R"),
        VTEXDmmThermocoupleTypeS(0x0009, "Type S"),
        VTEXDmmThermocoupleTypeT(0x000A, "Type T"),
        VTEXDmmThermocoupleTypeU(0x000B, "Type U"),
        VTEXDmmThermocoupleTypeV(0x000C, "Type V"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmThermocoupleTypeEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    /**
     * How a thermocouple's reference junction temperature is known: the card's own sensor, a
     * fixed value (Fixed Reference Junction), or the last reading of a configuration marked
     * "Is Reference Junction".
     */
    public enum VTEXDmmRefJunctionTypeEnum implements Client.IntValue {
        /**
         * The readable name of Channel is "Reference Channel", so a lookup by "Channel" finds
         * nothing.
         */
        VTEXDmmRefJunctionTypeInternal(0x0000, "Internal"),
        VTEXDmmRefJunctionTypeFixed(0x0001, "Fixed"),
        VTEXDmmRefJunctionTypeChannel(0x0002, "Reference Channel"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmRefJunctionTypeEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }

    /**
     * Standard RTD curves; User takes the RTD Resistance, Alpha, Beta and Delta settings.
     */
    public enum VTEXDmmRtdTypeEnum implements Client.IntValue {
        /**
         * Only User reads the RTD Resistance, Alpha, Beta and Delta settings. The PT curves carry
         * their own coefficients.
         */
        VTEXDmmRtdTypePt385(0x0000, "PT385"),
        VTEXDmmRtdTypePt3916(0x0001, "PT3916"),
        VTEXDmmRtdTypePt3920(0x0002, "PT3920"),
        VTEXDmmRtdTypeUser(0x0003, "User"),
        ;

        private final int intValue;
        private final String name;
        private VTEXDmmRtdTypeEnum(int intValue, String name) { this.intValue = intValue; this.name = name; }
        @Override public int intValue() { return intValue; }
        @Override public String toString() { return name; }
    }
}
