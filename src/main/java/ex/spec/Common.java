package ex.spec;

import ex.Client;

/**
 * Opcodes and argument types for the calls every module slot answers: its plugin type and the
 * scan engine. Every call has a request in Req and a reply in Resp.
 */
public class Common {
    /**
     * This class only holds the nested enums and is never instantiated.
     */
    private Common() {}

    /**
     * State of a slot's scan as scanStatus reports it. Null and Process are the two states in
     * which a step is (about to be) run; the others are waits.
     */
    public enum ScanState implements Client.IntValue {
        /**
         * The value is the integer scanStatus reports at scanStatus_state; the text is what the
         * panel shows.
         */
        ScanStateNull(0, "Idle"),
        ScanStateProcess(1, "Processing Step"),
        ScanStateScanTriggerWait(2, "Waiting for Scan Trigger"),
        ScanStateStepTriggerWait(3, "Waiting for Step Trigger"),
        ScanStateDelay(4, "Waiting for Scan Delay"),
        ;

        private final int value;
        private final String text;

        private ScanState(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override public int intValue() { return value; }
        @Override public String toString() { return text; }
    }

    /**
     * One constant per request, opcode 0x10000 plus its position. The matching Resp constant has
     * the complement of the opcode.
     */
    public enum Req implements Client.OperationTemplate {
        /**
         * The order fixes the opcodes. A new request goes at the end with the next number, never
         * between two existing ones.
         */
        commonNull(0x10000),
        pluginType(0x10001),//[out] type: nat32;
        scanAdd(0x10002, int[].class),//[in] data: header word then data words;
        scanClear(0x10003),
        /**
         * The delay is split into whole seconds and nanoseconds. Bit n of triggerMask is the input
         * whose ScanWhichEnum value is n.
         */
        scanInit(0x10004, Integer.class,Integer.class,Integer.class,Integer.class),//[in] repeatCount, delaySec, delayNsec, triggerMask: nat32;
        scanAbort(0x10005),
        scanSendSoftTrigger(0x10006),
        scanSetTrigger(0x10007, Integer.class,Integer.class,Boolean.class),//[in] which, trigger: nat32; high: boolean;
        scanGetTrigger(0x10008, Integer.class),//[in] which: nat32;
        scanStatus(0x10009),
        ;

        /**
         * These are indexes into the argument array. They must match the order of the classes
         * given to the constant.
         */
        public static final int scanAdd_data = 0;

        public static final int scanInit_repeatCount = 0;
        public static final int scanInit_delaySec = 1;
        public static final int scanInit_delayNsec = 2;
        public static final int scanInit_triggerMask = 3;

        public static final int scanSetTrigger_which = 0;
        public static final int scanSetTrigger_trigger = 1;
        public static final int scanSetTrigger_high = 2;

        public static final int scanGetTrigger_which = 0;

        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        /**
         * A request with no arguments: getArgs() returns null, not an empty array. The cast makes
         * the null the varargs array itself instead of an array holding one null.
         */
        private Req(int opcode) { this(opcode,(Class[])null); }
        /**
         * Requests carry no status, so the return index is -1 and no return value is expected.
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
     * Every reply starts with the Integer status (0 on success) at index 0.
     */
    public enum Resp implements Client.OperationTemplate {
        /**
         * The opcode is the complement of the request's: ~0x10001 is 0xFFFEFFFE. retIndex 0 with
         * retVal 0 says the status at index 0 must be 0.
         */
        commonNull(0xFFFEFFFF, 0, Integer.valueOf(0), Integer.class),
        pluginType(0xFFFEFFFE, 0, Integer.valueOf(0), Integer.class,Integer.class),
        scanAdd(0xFFFEFFFD, 0, Integer.valueOf(0), Integer.class),
        scanClear(0xFFFEFFFC, 0, Integer.valueOf(0), Integer.class),
        scanInit(0xFFFEFFFB, 0, Integer.valueOf(0), Integer.class),
        scanAbort(0xFFFEFFFA, 0, Integer.valueOf(0), Integer.class),
        scanSendSoftTrigger(0xFFFEFFF9, 0, Integer.valueOf(0), Integer.class),
        scanSetTrigger(0xFFFEFFF8, 0, Integer.valueOf(0), Integer.class),
        scanGetTrigger(0xFFFEFFF7, 0, Integer.valueOf(0), Integer.class,Integer.class),
        scanStatus(0xFFFEFFF6, 0, Integer.valueOf(0), Integer.class,Boolean.class,Integer.class,Integer.class,Integer.class,Integer.class,Integer.class),
        ;

        public static final int pluginType_type = 1;
        public static final int scanGetTrigger_trigger = 1;
        /**
         * Indexes 1 to 6 follow the classes listed for scanStatus: active is the Boolean, state is
         * a ScanState value, and the rest are Integers.
         */
        public static final int scanStatus_active = 1;
        public static final int scanStatus_state = 2;
        public static final int scanStatus_step = 3;
        public static final int scanStatus_iteration = 4;
        public static final int scanStatus_error = 5;
        public static final int scanStatus_errorState = 6;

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
}
