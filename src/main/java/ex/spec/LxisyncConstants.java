/*
 * Holds fixed names and coded values for the Lxisync part of the client. The string constants name
 * signal lines in groups of eight, numbered 0 to 7, plus one extra BPL name. The five enums each
 * carry a fixed int that they expose through Client.IntValue. The int stored in each enum constant
 * is what intValue returns, not its ordinal, so callers that need the coded value must call
 * intValue. The class has no state and cannot be instantiated; all of its members are static
 * constants.
 */
package ex.spec;

import ex.Client;

public class LxisyncConstants {
    /**
     * The private constructor keeps the class from being instantiated, since it only holds
     * constants.
     */
    private LxisyncConstants() {}

    /**
     * Each group of names runs from 0 to 7, and each string value equals its constant name without
     * the VTEX_ prefix; for example, VTEX_LAN3 holds "LAN3".
     */
    public static final String VTEX_LAN0           = "LAN0";
    public static final String VTEX_LAN1           = "LAN1";
    public static final String VTEX_LAN2           = "LAN2";
    public static final String VTEX_LAN3           = "LAN3";
    public static final String VTEX_LAN4           = "LAN4";
    public static final String VTEX_LAN5           = "LAN5";
    public static final String VTEX_LAN6           = "LAN6";
    public static final String VTEX_LAN7           = "LAN7";
    public static final String VTEX_LXI0           = "LXI0";
    public static final String VTEX_LXI1           = "LXI1";
    public static final String VTEX_LXI2           = "LXI2";
    public static final String VTEX_LXI3           = "LXI3";
    public static final String VTEX_LXI4           = "LXI4";
    public static final String VTEX_LXI5           = "LXI5";
    public static final String VTEX_LXI6           = "LXI6";
    public static final String VTEX_LXI7           = "LXI7";
    public static final String VTEX_DIO0           = "DIO0";
    public static final String VTEX_DIO1           = "DIO1";
    public static final String VTEX_DIO2           = "DIO2";
    public static final String VTEX_DIO3           = "DIO3";
    public static final String VTEX_DIO4           = "DIO4";
    public static final String VTEX_DIO5           = "DIO5";
    public static final String VTEX_DIO6           = "DIO6";
    public static final String VTEX_DIO7           = "DIO7";
    public static final String VTEX_BPL0           = "BPL0";
    public static final String VTEX_BPL1           = "BPL1";
    public static final String VTEX_BPL2           = "BPL2";
    public static final String VTEX_BPL3           = "BPL3";
    public static final String VTEX_BPL4           = "BPL4";
    public static final String VTEX_BPL5           = "BPL5";
    public static final String VTEX_BPL6           = "BPL6";
    public static final String VTEX_BPL7           = "BPL7";
    /**
     * Unlike the other names, this one has no digit and stands outside the numbered groups.
     */
    public static final String VTEX_BPL_INSFAIL    = "BPL_INSFAIL";
    public static final String VTEX_ALARM0         = "ALARM0";
    public static final String VTEX_ALARM1         = "ALARM1";
    public static final String VTEX_ALARM2         = "ALARM2";
    public static final String VTEX_ALARM3         = "ALARM3";
    public static final String VTEX_ALARM4         = "ALARM4";
    public static final String VTEX_ALARM5         = "ALARM5";
    public static final String VTEX_ALARM6         = "ALARM6";
    public static final String VTEX_ALARM7         = "ALARM7";

    /**
     * Rise maps to 0 and Fall to 1. Because intValue reads back the number passed to the
     * constructor, this coding stays the same even if the constants are reordered.
     */
    public enum VTEXSystemTriggerSourceDetectionEnum implements Client.IntValue {
        VTEXSystemTriggerSourceDetectionRise(0x0000),
        VTEXSystemTriggerSourceDetectionFall(0x0001),
        ;

        private final int intValue;
        private VTEXSystemTriggerSourceDetectionEnum(int intValue) { this.intValue = intValue; }
        @Override public int intValue() { return intValue; }
    }

    public enum VTEXSystemSourceSlopeEnum implements Client.IntValue {
        VTEXSystemSourceSlopeRise(0x0000),
        VTEXSystemSourceSlopeFall(0x0001),
        ;

        private final int intValue;
        private VTEXSystemSourceSlopeEnum(int intValue) { this.intValue = intValue; }
        @Override public int intValue() { return intValue; }
    }

    /**
     * The three modes are coded 0, 1 and 2 in declaration order.
     */
    public enum VTEXSystemEventDriveModeEnum implements Client.IntValue {
        VTEXSystemEventDriveModeDriven(0x0000),
        VTEXSystemEventDriveModeOff(0x0001),
        VTEXSystemEventDriveModeWiredOr(0x0002),
        ;

        private final int intValue;
        private VTEXSystemEventDriveModeEnum(int intValue) { this.intValue = intValue; }
        @Override public int intValue() { return intValue; }
    }

    /**
     * The four detection choices are coded 0 to 3, and the first two share the Rise = 0, Fall = 1
     * coding of the slope and trigger enums above.
     */
    public enum VTEXSystemArmSourceDetectionEnum implements Client.IntValue {
        VTEXSystemArmSourceDetectionRise(0x0000),
        VTEXSystemArmSourceDetectionFall(0x0001),
        VTEXSystemArmSourceDetectionHigh(0x0002),
        VTEXSystemArmSourceDetectionLow(0x0003),
        ;

        private final int intValue;
        private VTEXSystemArmSourceDetectionEnum(int intValue) { this.intValue = intValue; }
        @Override public int intValue() { return intValue; }
    }

    /**
     * These values start at 1000 rather than 0, so ordinal() and intValue() differ here. Stop has
     * ordinal 0 but intValue 1000, so code that sends the ordinal would send a different number.
     */
    public enum VTEXSystemEventLogOverflowEnum implements Client.IntValue {
        VTEXSystemEventLogOverflowStop(1000),
        VTEXSystemEventLogOverflowOverride(1001),
        ;

        private final int intValue;
        private VTEXSystemEventLogOverflowEnum(int intValue) { this.intValue = intValue; }
        @Override public int intValue() { return intValue; }
    }
}
