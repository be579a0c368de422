package ex.spec;

import ex.Client;

/**
 * Values of the scan trigger calls of Common.
 */
public class CommonConstants {
    /**
     * This class only holds the nested enums and is never instantiated.
     */
    private CommonConstants() {}

    /**
     * The trigger a scanSetTrigger/scanGetTrigger call is about. The value is also the bit number
     * of that input in the triggerMask of scanInit: an input waits only when its bit is set.
     */
    public enum ScanWhichEnum implements Client.IntValue {
        /**
         * For example, waiting on the Primary and Step trigger inputs only takes the mask
         * (1<<2)|(1<<4) = 0x14.
         */
        ScanWhichInitIn(0, "Scan Trigger In"),
        ScanWhichCompleteOut(1, "Scan Complete Out"),
        ScanWhichPrimaryIn(2, "Primary Trigger In"),
        ScanWhichPrimaryOut(3, "Primary Trigger Out"),
        ScanWhichSecondaryIn(4, "Step Trigger In"),
        ScanWhichSecondaryOut(5, "Step Complete Out"),
        ;

        private final int value;
        private final String text;

        private ScanWhichEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override public int intValue() { return value; }
        @Override public String toString() { return text; }
    }

    /**
     * Source of a trigger input or line of a trigger output. The backplane lines answer their
     * line name ("BPL0".."BPL7") from toString(): the LXI sync module names its route
     * destinations the same way.
     */
    public enum ScanTriggerEnum implements Client.IntValue {
        /**
         * intValue() is the line number, 0 to 7. Changing a name here breaks the match with the
         * LXI route destinations.
         */
        ScanTriggerBPL0(0, "BPL0"),
        ScanTriggerBPL1(1, "BPL1"),
        ScanTriggerBPL2(2, "BPL2"),
        ScanTriggerBPL3(3, "BPL3"),
        ScanTriggerBPL4(4, "BPL4"),
        ScanTriggerBPL5(5, "BPL5"),
        ScanTriggerBPL6(6, "BPL6"),
        ScanTriggerBPL7(7, "BPL7"),
        /** An input that does not wait. */
        ScanTriggerImmediate(8, "Immediate"),
        /** An input that waits for scanSendSoftTrigger. */
        ScanTriggerSwTrigFunc(9, "Software Trigger"),
        /** An output that drives no line. */
        ScanTriggerNone(10, "None"),
        ;

        private final int value;
        private final String text;

        private ScanTriggerEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override public int intValue() { return value; }
        @Override public String toString() { return text; }
    }
}
