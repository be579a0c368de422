/*
 * Describes the operations of a platform request/reply protocol as enum constants exposed through
 * Client.OperationTemplate. Req lists each request with an opcode and the classes of its arguments
 * in order. Resp lists the matching reply under the same constant name, and its opcode is the
 * request opcode plus one, negated: for example, flashOpen 6 pairs with -7. The public int
 * constants give the position of each named field within those class arrays, so code that builds
 * or reads a message can index by name instead of by bare number. A request and its reply are tied
 * together only by this opcode rule and their shared names.
 */
package ex.spec;

import ex.Client;

public class Platform {
    private Platform() {}

    /**
     * The opcodes are not contiguous (3, 4 and 15 to 17 are absent), so a request must be matched
     * by getOpcode rather than by ordinal.
     */
    public enum Req implements Client.OperationTemplate {
        /**
         * Constants given only an opcode use the one-argument constructor, so their getArgs
         * returns null rather than an empty array, and callers must treat null as meaning no
         * arguments.
         */
        platformNull(0),
        firmwareVersion(1),
        serialNumber(2),
        eventWait(5, Integer.class,Integer.class,Integer.class,Boolean.class,Integer.class,Integer.class),
        flashOpen(6, Integer.class,String.class,String.class),
        flashRead(7, Integer.class),
        /**
         * flashWrite and slotWrite carry raw bytes as byte[], while every other request argument
         * is an Integer, String or Boolean.
         */
        flashWrite(8, byte[].class),
        flashClose(9),
        flashDelete(10, Integer.class,String.class),
        flashGetenv(11, String.class),
        deviceName(12),
        slotGet(13, Integer.class,Integer.class),
        slotPut(14, Integer.class,Integer.class,Integer.class),
        slotRead(18, Integer.class,Integer.class,Integer.class,Integer.class),
        slotWrite(19, Integer.class,Integer.class,Integer.class,byte[].class),
        flashModTime(20, Integer.class,String.class,Integer.class),
        flashGetInfo(21, Integer.class),
        flashMkdir(22, Integer.class,String.class),
        uptime(23),
        ;

        /**
         * Argument positions within args for each request. Each index must match the place of its
         * class in the constant above. For example, eventWait_high = 4 matches the fifth entry, an
         * Integer.
         */
        public static final int eventWait_source = 0;
        public static final int eventWait_sec = 1;
        public static final int eventWait_nsec = 2;
        public static final int eventWait_all = 3;
        public static final int eventWait_high = 4;
        public static final int eventWait_low = 5;

        public static final int flashOpen_slot = 0;
        public static final int flashOpen_path = 1;
        public static final int flashOpen_mode = 2;

        public static final int flashRead_length = 0;

        public static final int flashWrite_data = 0;

        public static final int flashDelete_slot = 0;
        public static final int flashDelete_path = 1;

        public static final int flashGetenv_name = 0;

        public static final int slotGet_slot = 0;
        public static final int slotGet_offset = 1;

        public static final int slotPut_slot = 0;
        public static final int slotPut_offset = 1;
        public static final int slotPut_value = 2;

        public static final int slotRead_slot = 0;
        public static final int slotRead_op = 1;
        public static final int slotRead_offset = 2;
        public static final int slotRead_count = 3;

        public static final int slotWrite_slot = 0;
        public static final int slotWrite_op = 1;
        public static final int slotWrite_offset = 2;
        public static final int slotWrite_data = 3;

        public static final int flashModTime_slot = 0;
        public static final int flashModTime_path = 1;
        public static final int flashModTime_sec = 2;

        public static final int flashGetInfo_slot = 0;

        public static final int flashMkdir_slot = 0;
        public static final int flashMkdir_path = 1;

        /**
         * All four fields are final and are set once in the last constructor; the two shorter
         * constructors only supply defaults.
         */
        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        /**
         * The cast passes a null array as the varargs parameter itself, so args is stored as null.
         */
        private Req(int opcode) { this(opcode,(Class[])null); }
        /**
         * Requests never set a return slot, so every Req constant has retIndex -1 and retVal null.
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
     * Every reply begins with an Integer at position 0 and declares retIndex 0 with retVal Integer
     * 0, so position 0 is the named return slot and 0 is its declared value. Any payload fields
     * follow from position 1.
     */
    public enum Resp implements Client.OperationTemplate {
        platformNull(-1, 0, Integer.valueOf(0), Integer.class),
        firmwareVersion(-2, 0, Integer.valueOf(0), Integer.class,String.class),
        serialNumber(-3, 0, Integer.valueOf(0), Integer.class,String.class),
        eventWait(-6, 0, Integer.valueOf(0), Integer.class,Integer.class),
        flashOpen(-7, 0, Integer.valueOf(0), Integer.class),
        flashRead(-8, 0, Integer.valueOf(0), Integer.class,byte[].class),
        flashWrite(-9, 0, Integer.valueOf(0), Integer.class),
        flashClose(-10, 0, Integer.valueOf(0), Integer.class),
        flashDelete(-11, 0, Integer.valueOf(0), Integer.class),
        flashGetenv(-12, 0, Integer.valueOf(0), Integer.class,String.class),
        deviceName(-13, 0, Integer.valueOf(0), Integer.class,String.class),
        slotGet(-14, 0, Integer.valueOf(0), Integer.class,Integer.class),
        slotPut(-15, 0, Integer.valueOf(0), Integer.class),
        slotRead(-19, 0, Integer.valueOf(0), Integer.class,byte[].class),
        slotWrite(-20, 0, Integer.valueOf(0), Integer.class),
        flashModTime(-21, 0, Integer.valueOf(0), Integer.class),
        flashGetInfo(-22, 0, Integer.valueOf(0), Integer.class,String.class,String.class),
        flashMkdir(-23, 0, Integer.valueOf(0), Integer.class),
        uptime(-24, 0, Integer.valueOf(0), Integer.class,Integer.class,Integer.class),
        ;

        /**
         * Payload indexes start at 1 because position 0 is the return slot, and flashGetInfo and
         * uptime each carry two payload fields, at positions 1 and 2.
         */
        public static final int firmwareVersion_version = 1;
        public static final int serialNumber_number = 1;
        public static final int eventWait_event = 1;
        public static final int flashRead_data = 1;
        public static final int flashGetenv_value = 1;
        public static final int deviceName_name = 1;
        public static final int slotGet_value = 1;
        public static final int slotRead_data = 1;
        public static final int flashGetInfo_model = 1;
        public static final int flashGetInfo_serial = 2;
        public static final int uptime_sec = 1;
        public static final int uptime_nsec = 2;

        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        /**
         * Unlike Req, every Resp constant is built with the four-argument constructor, so no reply
         * has null args or a retIndex of -1.
         */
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
