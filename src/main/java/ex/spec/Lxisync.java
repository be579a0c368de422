package ex.spec;

import ex.Client;

/**
 * Holder for the mode values and the request and response templates of this operation family. The
 * private constructor means it is never instantiated; everything is reached statically.
 */
public class Lxisync {

    private Lxisync() {
    }

    /**
     * Values carried by the overflowMode argument of setEventLogOverflowMode and returned by
     * getEventLogOverflowMode. They are sent and read as a plain Integer, so nothing here rejects
     * other numbers.
     */
    public static final int
            LOG_OVERFLOW_MODE_OVERWRITE = 0,
            LOG_OVERFLOW_MODE_IGNORE = 1;

    /**
     * This set numbers driven as 0, while the LXI set below numbers it as 2 and starts at 1. The
     * two sets cannot be swapped for one another without translating the value.
     */
    public static final int
            OUTPUT_MODE_DRIVEN = 0,
            OUTPUT_MODE_PASSIVE = 1,
            OUTPUT_MODE_WIREDOR = 2;

    /**
     * No constant here takes the value 0.
     */
    public static final int
            LXI_MODE_WIREDOR = 1,
            LXI_MODE_DRIVEN = 2,
            LXI_MODE_WIREDOR_BIAS = 3;

    /**
     * One constant per request. Each opcode is 0x30000 plus its position, so constants must keep a
     * strictly rising, gap-free sequence. A new entry has to take the next free opcode, and its
     * matching Resp entry must take the complement of that opcode.
     */
    public enum Req implements Client.OperationTemplate {
        /**
         * Operations with no inputs pass only the opcode, which leaves args null rather than an
         * empty array. Code reading getArgs must treat null as "no arguments".
         */
        lxisyncNull(0x30000),//Null operation
        lxisyncReset(0x30001),

        setLanEventDomain(0x30002, Byte.class),//[in] domain: byte;
        getLanEventDomain(0x30003),//[out] domain: byte;
        /**
         * The Class array follows the sendLanEvent_* index constants below (host, port, eventID,
         * seconds, ...), not the field order in the trailing note. It has 12 entries for indices 0
         * to 11, and reordering either side breaks the mapping. Word fields are carried as Short,
         * so wire values from 32768 to 65535 appear negative in Java. The epoch field is also a
         * Short.
         */
        sendLanEvent(0x30004,//[in] host, eventID: string; port: word; seconds, nanoseconds: cardinal; fractionalNanoseconds: word; epoch: word; sense, error: cardinal; dataLen: word; dataType: byte; data: typeOcti;
        new Class[]{String.class, Short.class, String.class, Integer.class, Integer.class, Short.class, Short.class, Integer.class, Integer.class, Short.class, Byte.class, byte[].class}),
        getLxiWiredOrBias(0x30005),//[out] wiredOrBiasStatus: byte;
        setLxiWiredOrBias(0x30006, Byte.class),//[in] wiredOrBiasStatus: byte; 

        getDioPPSEnabled(0x30007),//[out] enabled: byte; 
        setDioPPSEnabled(0x30008, Byte.class),//[in] enabled: byte; 

        /**
         * nat32 values travel as Integer, so counts of 2^31 and above arrive as negative ints. The
         * same holds for every nat32 field in both enums.
         */
        getArmCount(0x30009),//[out] count: nat32;
        setArmCount(0x3000A, Integer.class),//[in] count: nat32;

        getArmAlarmList(0x3000B),//[out] list: typeOcti;
        getArmAlarmEnabled(0x3000C, String.class),//[in] alarm: string;
        /**
         * Two-argument setters take the name of the alarm, source or destination at index 0 and
         * the value at index 1, as the *_alarm, *_source and *_destination constants = 0 record.
         */
        setArmAlarmEnabled(0x3000D, new Class[]{String.class, Boolean.class}),//[in] alarm: string;      [in] enabled: boolean;
        getArmAlarmPeriod(0x3000E, String.class),//[in] alarm: string;
        setArmAlarmPeriod(0x3000F, new Class[]{String.class, Double.class}),//[in] alarm: string;      [in] period: double;
        getArmAlarmRepeatCount(0x30010, String.class),//[in] alarm: string;
        setArmAlarmRepeatCount(0x30011, new Class[]{String.class, Integer.class}),//[in] alarm: string;      [in] count: nat32;
        getArmAlarmTimeFraction(0x30012, String.class),//[in] alarm: string;
        setArmAlarmTimeFraction(0x30013, new Class[]{String.class, Double.class}),//[in] alarm: string;      [in] fraction: double;
        getArmAlarmTimeSeconds(0x30014, String.class),//[in] alarm: string;
        setArmAlarmTimeSeconds(0x30015, new Class[]{String.class, Double.class}),//[in] alarm: string;      [in] seconds: double;

        getArmDelay(0x30016),//[out] delay: double;
        setArmDelay(0x30017, Double.class),//[in] delay: double;

        getArmSourceList(0x30018),//[out] list: typeOcti;
        getArmSourceDetection(0x30019, String.class),//[in] source: string;
        setArmSourceDetection(0x3001A, new Class[]{String.class, Integer.class}),//[in] source: string;      [in] detection: nat32;
        getArmSourceEnabled(0x3001B, String.class),//[in] source: string;
        setArmSourceEnabled(0x3001C, new Class[]{String.class, Boolean.class}),//[in] source: string;      [in] enabled: boolean;
        getArmSourceEventID(0x3001D, String.class),//[in] source: string;
        setArmSourceEventID(0x3001E, new Class[]{String.class, String.class}),//[in] source: string;      [in] ID: string;
        getArmSourceFilter(0x3001F, String.class),//[in] source: string;
        setArmSourceFilter(0x30020, new Class[]{String.class, String.class}),//[in] source: string;      [in] filter: string;

        getArmSourcesOrEnabled(0x30021),//[out] enabled: boolean;
        setArmSourcesOrEnabled(0x30022, Boolean.class),//[in] enabled: boolean;

        disableAllArmAlarms(0x30023),//null;
        disableAllArmSources(0x30024),//null;

        getTriggerCount(0x30025),//[out] count: nat32;
        setTriggerCount(0x30026, Integer.class),//[in] count: nat32;

        getTriggerAlarmList(0x30027),//[out] list: typeOcti;
        getTriggerAlarmEnabled(0x30028, String.class),//[in] alarm: string;
        setTriggerAlarmEnabled(0x30029, new Class[]{String.class, Boolean.class}),//[in] alarm: string;      [in] enabled: boolean;
        getTriggerAlarmPeriod(0x3002A, String.class),//[in] alarm: string;
        setTriggerAlarmPeriod(0x3002B, new Class[]{String.class, Double.class}),//[in] alarm: string;      [in] period: double;
        getTriggerAlarmRepeatCount(0x3002C, String.class),//[in] alarm: string;
        setTriggerAlarmRepeatCount(0x3002D, new Class[]{String.class, Integer.class}),//[in] alarm: string;      [in] count: nat32;
        getTriggerAlarmTimeFraction(0x3002E, String.class),//[in] alarm: string;
        setTriggerAlarmTimeFraction(0x3002F, new Class[]{String.class, Double.class}),//[in] alarm: string;      [in] fraction: double;
        getTriggerAlarmTimeSeconds(0x30030, String.class),//[in] alarm: string;
        setTriggerAlarmTimeSeconds(0x30031, new Class[]{String.class, Double.class}),//[in] alarm: string;      [in] seconds: double;

        getTriggerSourceDelay(0x30032, String.class),//[in] source: string;
        setTriggerSourceDelay(0x30033, new Class[]{String.class, Double.class}),//[in] source: string;      [in] delay: double; 

        getTriggerSourceList(0x30034),//[out] list: typeOcti;
        getTriggerSourceDetection(0x30035, String.class),//[in] source: string;
        setTriggerSourceDetection(0x30036, new Class[]{String.class, Integer.class}),//[in] source: string;      [in] detection: nat32;
        getTriggerSourceEventID(0x30037, String.class),//[in] source: string;
        setTriggerSourceEventID(0x30038, new Class[]{String.class, String.class}),//[in] source: string;      [in] ID: string;
        getTriggerSourceFilter(0x30039, String.class),//[in] source: string;
        setTriggerSourceFilter(0x3003A, new Class[]{String.class, String.class}),//[in] source: string;      [in] filter: string;

        addTriggerAlarm(0x3003B, String.class),//[in] name: string; 
        setTriggerSource(0x3003C, String.class),//[in] source: string;
        getTriggerSource(0x3003D),//[out] source: string;
        addTriggerSource(0x3003E, String.class),//[in] source: string;

        disableAllTriggerAlarms(0x3003F),//null;

        getEventLogEnabled(0x30040),//[out] enabled: boolean;
        setEventLogEnabled(0x30041, Boolean.class),//[in] enabled: boolean;

        getEventLogEntryCount(0x30042),//[out] count: nat32;

        clearEventLog(0x30043),//null;

        getNextEventLogEntry(0x30044),//[out] entry: typeOcti;

        getEventLogOverflowMode(0x30045),//[out] overflowMode: nat32;
        setEventLogOverflowMode(0x30046, Integer.class),//[in] overflowMode: nat32;

        getIsMaster(0x30047),//[out] IsMaster: boolean;
        getIsSynchronized(0x30048),//[out] IsSynchronized: boolean;
        /**
         * The request has no inputs. Its response carries two doubles, at indices 1 and 2 of
         * Resp.getSystemTime.
         */
        getSystemTime(0x30049),//[out] seconds: double;      [out] fractionalSeconds: double;

        getRouteSourceList(0x3004A),//[out] list: typeOcti;
        getRouteSourceEventID(0x3004B, String.class),//[in] source: string;
        setRouteSourceEventID(0x3004C, new Class[]{String.class, String.class}),//[in] source: string;      [in] ID: string;
        getRouteSourceFilter(0x3004D, String.class),//[in] source: string;
        setRouteSourceFilter(0x3004E, new Class[]{String.class, String.class}),//[in] source: string;      [in] filter: string;

        getRouteAlarmList(0x3004F),//[out] list: typeOcti;
        getRouteAlarmEnabled(0x30050, String.class),//[in] alarm: string;
        setRouteAlarmEnabled(0x30051, new Class[]{String.class, Boolean.class}),//[in] alarm: string;      [in] enabled: boolean;
        getRouteAlarmTimeSeconds(0x30052, String.class),//[in] alarm: string;
        setRouteAlarmTimeSeconds(0x30053, new Class[]{String.class, Double.class}),//[in] alarm: string;      [in] seconds: double;
        getRouteAlarmTimeFraction(0x30054, String.class),//[in] alarm: string;
        setRouteAlarmTimeFraction(0x30055, new Class[]{String.class, Double.class}),//[in] alarm: string;      [in] fraction: double;
        getRouteAlarmPeriod(0x30056, String.class),//[in] alarm: string;
        setRouteAlarmPeriod(0x30057, new Class[]{String.class, Double.class}),//[in] alarm: string;      [in] period: double;
        getRouteAlarmRepeatCount(0x30058, String.class),//[in] alarm: string;
        setRouteAlarmRepeatCount(0x30059, new Class[]{String.class, Integer.class}),//[in] alarm: string;      [in] count: nat32;

        disableAllRouteAlarms(0x3005A),//null;

        getRouteDestinationList(0x3005B),//[out] list: typeOcti;
        /**
         * Both arguments are strings. The list is sent as a single string, not as separate
         * entries.
         */
        setRouteDestinationSourcesList(0x3005C, new Class[]{String.class, String.class}),//[in] destination: string;      [in] list: string;
        getRouteDestinationSourcesList(0x3005D, String.class),//[in] destination: string;
        setRouteDestinationInvertedSourcesList(0x3005E, new Class[]{String.class, String.class}),//[in] destination: string;      [in] list: string;
        getRouteDestinationInvertedSourcesList(0x3005F, String.class),//[in] destination: string;
        setRouteDestinationDestinationPath(0x30060, new Class[]{String.class, String.class}),//[in] destination: string;      [in] path: string;
        getRouteDestinationDestinationPath(0x30061, String.class),//[in] destination: string;
        setRouteDestinationDriveMode(0x30062, new Class[]{String.class, Integer.class}),//[in] destination: string;      [in] mode: nat32;
        getRouteDestinationDriveMode(0x30063, String.class),//[in] destination: string;
        setRouteDestinationOrEnabled(0x30064, new Class[]{String.class, Boolean.class}),//[in] destination: string;      [in] enabled: boolean;
        getRouteDestinationOrEnabled(0x30065, String.class),//[in] destination: string;
        setRouteDestinationSoftwareState(0x30066, new Class[]{String.class, Boolean.class}),//[in] destination: string;      [in] state: boolean;
        getRouteDestinationSoftwareState(0x30067, String.class),//[in] destination: string;
        pulseRouteDestination(0x30068, String.class),//[in] destination: string; 
        disableAllRouteDestinations(0x30069),//null;

        getIOPortList(0x3006A),//[out] list: typeOcti;
        getIOPortInputState(0x3006B, String.class),//[in] port: string;
        getIOPortDrivenState(0x3006C, String.class),//[in] port: string;

        saveConfiguration(0x3006D),//null;
        loadSavedConfiguration(0x3006E),//null;

        clearSavedConfiguration(0x3006F),//null;

        getSavedConfigurationDigest(0x30070),//[out] config: string;
        getCurrentConfigurationDigest(0x30071);//[out] config: string;

        /**
         * Positions of each request argument inside the args array, named operation_argument.
         * Every one must agree with the Class order of its constant above. For example,
         * setArmAlarmPeriod_period = 1 matches {String.class, Double.class}.
         */
        public static final int
                setLanEventDomain_domain = 0,
                sendLanEvent_host = 0,
                sendLanEvent_port = 1,
                sendLanEvent_eventID = 2,
                sendLanEvent_seconds = 3,
                sendLanEvent_nanoseconds = 4,
                sendLanEvent_fractionalNanoseconds = 5,
                sendLanEvent_epoch = 6,
                sendLanEvent_sense = 7,
                sendLanEvent_error = 8,
                sendLanEvent_dataLen = 9,
                sendLanEvent_dataType = 10,
                sendLanEvent_data = 11,
                setLxiWiredOrBias_wiredOrBiasStatus = 0,
                setDioPPSEnabled_enabled = 0,
                setArmCount_count = 0,
                getArmAlarmEnabled_alarm = 0,
                setArmAlarmEnabled_alarm = 0,
                setArmAlarmEnabled_enabled = 1,
                getArmAlarmPeriod_alarm = 0,
                setArmAlarmPeriod_alarm = 0,
                setArmAlarmPeriod_period = 1,
                getArmAlarmRepeatCount_alarm = 0,
                setArmAlarmRepeatCount_alarm = 0,
                setArmAlarmRepeatCount_count = 1,
                getArmAlarmTimeFraction_alarm = 0,
                setArmAlarmTimeFraction_alarm = 0,
                setArmAlarmTimeFraction_fraction = 1,
                getArmAlarmTimeSeconds_alarm = 0,
                setArmAlarmTimeSeconds_alarm = 0,
                setArmAlarmTimeSeconds_seconds = 1,
                setArmDelay_delay = 0,
                getArmSourceDetection_source = 0,
                setArmSourceDetection_source = 0,
                setArmSourceDetection_detection = 1,
                getArmSourceEnabled_source = 0,
                setArmSourceEnabled_source = 0,
                setArmSourceEnabled_enabled = 1,
                getArmSourceEventID_source = 0,
                setArmSourceEventID_source = 0,
                setArmSourceEventID_ID = 1,
                getArmSourceFilter_source = 0,
                setArmSourceFilter_source = 0,
                setArmSourceFilter_filter = 1,
                setArmSourcesOrEnabled_enabled = 0,
                setTriggerCount_count = 0,
                getTriggerAlarmEnabled_alarm = 0,
                setTriggerAlarmEnabled_alarm = 0,
                setTriggerAlarmEnabled_enabled = 1,
                getTriggerAlarmPeriod_alarm = 0,
                setTriggerAlarmPeriod_alarm = 0,
                setTriggerAlarmPeriod_period = 1,
                getTriggerAlarmRepeatCount_alarm = 0,
                setTriggerAlarmRepeatCount_alarm = 0,
                setTriggerAlarmRepeatCount_count = 1,
                getTriggerAlarmTimeFraction_alarm = 0,
                setTriggerAlarmTimeFraction_alarm = 0,
                setTriggerAlarmTimeFraction_fraction = 1,
                getTriggerAlarmTimeSeconds_alarm = 0,
                setTriggerAlarmTimeSeconds_alarm = 0,
                setTriggerAlarmTimeSeconds_seconds = 1,
                getTriggerSourceDelay_source = 0,
                setTriggerSourceDelay_source = 0,
                setTriggerSourceDelay_delay = 1,
                getTriggerSourceDetection_source = 0,
                setTriggerSourceDetection_source = 0,
                setTriggerSourceDetection_detection = 1,
                getTriggerSourceEventID_source = 0,
                setTriggerSourceEventID_source = 0,
                setTriggerSourceEventID_ID = 1,
                getTriggerSourceFilter_source = 0,
                setTriggerSourceFilter_source = 0,
                setTriggerSourceFilter_filter = 1,
                addTriggerAlarm_name = 0,
                setTriggerSource_source = 0,
                addTriggerSource_source = 0,
                setEventLogEnabled_enabled = 0,
                setEventLogOverflowMode_overflowMode = 0,
                getRouteSourceEventID_source = 0,
                setRouteSourceEventID_source = 0,
                setRouteSourceEventID_ID = 1,
                getRouteSourceFilter_source = 0,
                setRouteSourceFilter_source = 0,
                setRouteSourceFilter_filter = 1,
                getRouteAlarmEnabled_alarm = 0,
                setRouteAlarmEnabled_alarm = 0,
                setRouteAlarmEnabled_enabled = 1,
                getRouteAlarmTimeSeconds_alarm = 0,
                setRouteAlarmTimeSeconds_alarm = 0,
                setRouteAlarmTimeSeconds_seconds = 1,
                getRouteAlarmTimeFraction_alarm = 0,
                setRouteAlarmTimeFraction_alarm = 0,
                setRouteAlarmTimeFraction_fraction = 1,
                getRouteAlarmPeriod_alarm = 0,
                setRouteAlarmPeriod_alarm = 0,
                setRouteAlarmPeriod_period = 1,
                getRouteAlarmRepeatCount_alarm = 0,
                setRouteAlarmRepeatCount_alarm = 0,
                setRouteAlarmRepeatCount_count = 1,
                setRouteDestinationSourcesList_destination = 0,
                setRouteDestinationSourcesList_list = 1,
                getRouteDestinationSourcesList_destination = 0,
                setRouteDestinationInvertedSourcesList_destination = 0,
                setRouteDestinationInvertedSourcesList_list = 1,
                getRouteDestinationInvertedSourcesList_destination = 0,
                setRouteDestinationDestinationPath_destination = 0,
                setRouteDestinationDestinationPath_path = 1,
                getRouteDestinationDestinationPath_destination = 0,
                setRouteDestinationDriveMode_destination = 0,
                setRouteDestinationDriveMode_mode = 1,
                getRouteDestinationDriveMode_destination = 0,
                setRouteDestinationOrEnabled_destination = 0,
                setRouteDestinationOrEnabled_enabled = 1,
                getRouteDestinationOrEnabled_destination = 0,
                setRouteDestinationSoftwareState_destination = 0,
                setRouteDestinationSoftwareState_state = 1,
                getRouteDestinationSoftwareState_destination = 0,
                pulseRouteDestination_destination = 0,
                getIOPortInputState_port = 0,
                getIOPortDrivenState_port = 0
                ;
        /**
         * The Class array is stored and later returned as given, not copied. Every caller of
         * getArgs on the same constant sees the same array, and a write into it changes the
         * template for every later use.
         */
        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        /**
         * Reached only through the single-argument constructor. A constant written as Req(x) ends
         * up with args null, retIndex -1 and retVal null.
         */
        Req(int opcode) {
            // The cast sends a null array into the varargs constructor. Without it, the call would
            // be an inexact varargs call, and a single null element could be meant instead.
            this(opcode, (Class<?>[]) null);
        }

        /**
         * A single class such as Byte.class is wrapped into a one-element array by varargs. An
         * explicit new Class[]{...} is passed through unchanged. Both forms give the same args.
         */
        Req(int opcode, Class<?>... args) {
            // Requests carry no return marker, so retIndex is -1 and retVal is null.
            this(opcode, -1, null, args);
        }

        /**
         * This is the full form. Req constants never call it directly; Resp constants do call it
         * directly.
         */
        Req(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        public final int getOpcode() {
            return opcode;
        }

        /**
         * Returns the stored array itself (see the note on the field), or null for operations
         * without inputs.
         */
        public final Class<?>[] getArgs() {
            return args;
        }

        /**
         * -1 for every Req constant, as set by the chained constructor.
         */
        public final int getRetIndex() {
            return retIndex;
        }

        public final Object getRetVal() {
            return retVal;
        }
    }

    /**
     * One response per request, with the same constant names in the same order. Each opcode is the
     * bitwise complement of the request opcode. For example, ~0x30000 = 0xFFFCFFFF for
     * lxisyncNull, and ~0x30071 = 0xFFFCFF8E for getCurrentConfigurationDigest. Keep that relation
     * when adding entries, because the response opcodes fall by one for each step.
     */
    public enum Resp implements Client.OperationTemplate {
        /**
         * Every response lists Integer.class first, so slot 0 is an int and any outputs start at
         * slot 1. The two zeros set retIndex to 0 and retVal to the boxed Integer 0, tying that
         * return marker to slot 0.
         */
        lxisyncNull(0xFFFCFFFF, 0, 0, Integer.class),//Null operation
        lxisyncReset(0xFFFCFFFE, 0, 0, Integer.class),

        /**
         * Void operations carry only the leading Integer at slot 0.
         */
        setLanEventDomain(0xFFFCFFFD, 0, 0, Integer.class),//void;
        getLanEventDomain(0xFFFCFFFC, 0, 0, Integer.class, Byte.class),//[out] domain: byte;
        sendLanEvent(0xFFFCFFFB, 0, 0, Integer.class),//void;
        getLxiWiredOrBias(0xFFFCFFFA, 0, 0, Integer.class, Byte.class),//[out] wiredOrBiasStatus: byte;
        setLxiWiredOrBias(0xFFFCFFF9, 0, 0, Integer.class),//void; 

        getDioPPSEnabled(0xFFFCFFF8, 0, 0, Integer.class, Byte.class),//[out] enabled: byte; 
        setDioPPSEnabled(0xFFFCFFF7, 0, 0, Integer.class),//void; 

        getArmCount(0xFFFCFFF6, 0, 0, Integer.class, Integer.class),//[out] count: nat32;
        setArmCount(0xFFFCFFF5, 0, 0, Integer.class),//void;

        /**
         * typeOcti lists, including getNextEventLogEntry, are read as String.
         */
        getArmAlarmList(0xFFFCFFF4, 0, 0, Integer.class, String.class),//[out] list: typeOcti;
        getArmAlarmEnabled(0xFFFCFFF3, 0, 0, Integer.class, Boolean.class),//[out] enabled: boolean;
        setArmAlarmEnabled(0xFFFCFFF2, 0, 0, Integer.class),//void;
        getArmAlarmPeriod(0xFFFCFFF1, 0, 0, Integer.class, Double.class),//[out] period: double;
        setArmAlarmPeriod(0xFFFCFFF0, 0, 0, Integer.class),//void;
        getArmAlarmRepeatCount(0xFFFCFFEF, 0, 0, Integer.class, Integer.class),//[out] count: nat32;
        setArmAlarmRepeatCount(0xFFFCFFEE, 0, 0, Integer.class),//void;
        getArmAlarmTimeFraction(0xFFFCFFED, 0, 0, Integer.class, Double.class),//[out] fraction: double;
        setArmAlarmTimeFraction(0xFFFCFFEC, 0, 0, Integer.class),//void;
        getArmAlarmTimeSeconds(0xFFFCFFEB, 0, 0, Integer.class, Double.class),//[out] seconds: double;
        setArmAlarmTimeSeconds(0xFFFCFFEA, 0, 0, Integer.class),//void;

        getArmDelay(0xFFFCFFE9, 0, 0, Integer.class, Double.class),//[out] delay: double;
        setArmDelay(0xFFFCFFE8, 0, 0, Integer.class),//void;

        getArmSourceList(0xFFFCFFE7, 0, 0, Integer.class, String.class),//[out] list: typeOcti;
        getArmSourceDetection(0xFFFCFFE6, 0, 0, Integer.class, Integer.class),//[out] detection: nat32;
        setArmSourceDetection(0xFFFCFFE5, 0, 0, Integer.class),//void;
        getArmSourceEnabled(0xFFFCFFE4, 0, 0, Integer.class, Boolean.class),//[out] enabled: boolean;
        setArmSourceEnabled(0xFFFCFFE3, 0, 0, Integer.class),//void;
        getArmSourceEventID(0xFFFCFFE2, 0, 0, Integer.class, String.class),//[out] ID: string;
        setArmSourceEventID(0xFFFCFFE1, 0, 0, Integer.class),//void;
        getArmSourceFilter(0xFFFCFFE0, 0, 0, Integer.class, String.class),//[out] filter: string;
        setArmSourceFilter(0xFFFCFFDF, 0, 0, Integer.class),//void;

        getArmSourcesOrEnabled(0xFFFCFFDE, 0, 0, Integer.class, Boolean.class),//[out] enabled: boolean;
        setArmSourcesOrEnabled(0xFFFCFFDD, 0, 0, Integer.class),//void;

        disableAllArmAlarms(0xFFFCFFDC, 0, 0, Integer.class),//void;
        disableAllArmSources(0xFFFCFFDB, 0, 0, Integer.class),//void;

        getTriggerCount(0xFFFCFFDA, 0, 0, Integer.class, Integer.class),//[out] count: nat32;
        setTriggerCount(0xFFFCFFD9, 0, 0, Integer.class),//void;

        getTriggerAlarmList(0xFFFCFFD8, 0, 0, Integer.class, String.class),//[out] list: typeOcti;
        getTriggerAlarmEnabled(0xFFFCFFD7, 0, 0, Integer.class, Boolean.class),//[out] enabled: boolean;
        setTriggerAlarmEnabled(0xFFFCFFD6, 0, 0, Integer.class),//void;
        getTriggerAlarmPeriod(0xFFFCFFD5, 0, 0, Integer.class, Double.class),//[out] period: double;
        setTriggerAlarmPeriod(0xFFFCFFD4, 0, 0, Integer.class),//void;
        getTriggerAlarmRepeatCount(0xFFFCFFD3, 0, 0, Integer.class, Integer.class),//[out] count: nat32;
        setTriggerAlarmRepeatCount(0xFFFCFFD2, 0, 0, Integer.class),//void;
        getTriggerAlarmTimeFraction(0xFFFCFFD1, 0, 0, Integer.class, Double.class),//[out] fraction: double;
        setTriggerAlarmTimeFraction(0xFFFCFFD0, 0, 0, Integer.class),//void;
        getTriggerAlarmTimeSeconds(0xFFFCFFCF, 0, 0, Integer.class, Double.class),//[out] seconds: double;
        setTriggerAlarmTimeSeconds(0xFFFCFFCE, 0, 0, Integer.class),//void;

        getTriggerSourceDelay(0xFFFCFFCD, 0, 0, Integer.class, Double.class),//[out] delay: double; 
        setTriggerSourceDelay(0xFFFCFFCC, 0, 0, Integer.class),//void;

        getTriggerSourceList(0xFFFCFFCB, 0, 0, Integer.class, String.class),//[out] list: typeOcti;
        getTriggerSourceDetection(0xFFFCFFCA, 0, 0, Integer.class, Integer.class),//[out] detection: nat32;
        setTriggerSourceDetection(0xFFFCFFC9, 0, 0, Integer.class),//void;
        getTriggerSourceEventID(0xFFFCFFC8, 0, 0, Integer.class, String.class),//[out] ID: string;
        setTriggerSourceEventID(0xFFFCFFC7, 0, 0, Integer.class),//void;
        getTriggerSourceFilter(0xFFFCFFC6, 0, 0, Integer.class, String.class),//[out] filter: string;
        setTriggerSourceFilter(0xFFFCFFC5, 0, 0, Integer.class),//void;

        addTriggerAlarm(0xFFFCFFC4, 0, 0, Integer.class),//void; 
        setTriggerSource(0xFFFCFFC3, 0, 0, Integer.class),//void;
        getTriggerSource(0xFFFCFFC2, 0, 0, Integer.class, String.class),//[out] source: string;
        addTriggerSource(0xFFFCFFC1, 0, 0, Integer.class),//void;

        disableAllTriggerAlarms(0xFFFCFFC0, 0, 0, Integer.class),//void;

        getEventLogEnabled(0xFFFCFFBF, 0, 0, Integer.class, Boolean.class),//[out] enabled: boolean;
        setEventLogEnabled(0xFFFCFFBE, 0, 0, Integer.class),//void;

        getEventLogEntryCount(0xFFFCFFBD, 0, 0, Integer.class, Integer.class),//[out] count: nat32;

        clearEventLog(0xFFFCFFBC, 0, 0, Integer.class),//void;

        getNextEventLogEntry(0xFFFCFFBB, 0, 0, Integer.class, String.class),//[out] entry: typeOcti;

        getEventLogOverflowMode(0xFFFCFFBA, 0, 0, Integer.class, Integer.class),//[out] overflowMode: nat32;
        setEventLogOverflowMode(0xFFFCFFB9, 0, 0, Integer.class),//void;

        getIsMaster(0xFFFCFFB8, 0, 0, Integer.class, Boolean.class),//[out] IsMaster: boolean;
        getIsSynchronized(0xFFFCFFB7, 0, 0, Integer.class, Boolean.class),//[out] IsSynchronized: boolean;
        /**
         * This is the only response with two outputs, at slots 1 and 2, which matches
         * getSystemTime_seconds = 1 and getSystemTime_fractionalSeconds = 2.
         */
        getSystemTime(0xFFFCFFB6, 0, 0, Integer.class, Double.class, Double.class),//[out] seconds: double;      [out] fractionalSeconds: double;

        getRouteSourceList(0xFFFCFFB5, 0, 0, Integer.class, String.class),//[out] list: typeOcti;
        getRouteSourceEventID(0xFFFCFFB4, 0, 0, Integer.class, String.class),//[out] ID: string;
        setRouteSourceEventID(0xFFFCFFB3, 0, 0, Integer.class),//void;
        getRouteSourceFilter(0xFFFCFFB2, 0, 0, Integer.class, String.class),//[out] filter: string;
        setRouteSourceFilter(0xFFFCFFB1, 0, 0, Integer.class),//void;

        getRouteAlarmList(0xFFFCFFB0, 0, 0, Integer.class, String.class),//[out] list: typeOcti;
        getRouteAlarmEnabled(0xFFFCFFAF, 0, 0, Integer.class, Boolean.class),//[out] enabled: boolean;
        setRouteAlarmEnabled(0xFFFCFFAE, 0, 0, Integer.class),//void;
        getRouteAlarmTimeSeconds(0xFFFCFFAD, 0, 0, Integer.class, Double.class),//[out] seconds: double;
        setRouteAlarmTimeSeconds(0xFFFCFFAC, 0, 0, Integer.class),//void;
        getRouteAlarmTimeFraction(0xFFFCFFAB, 0, 0, Integer.class, Double.class),//[out] fraction: double;
        setRouteAlarmTimeFraction(0xFFFCFFAA, 0, 0, Integer.class),//void;
        getRouteAlarmPeriod(0xFFFCFFA9, 0, 0, Integer.class, Double.class),//[out] period: double;
        setRouteAlarmPeriod(0xFFFCFFA8, 0, 0, Integer.class),//void;
        getRouteAlarmRepeatCount(0xFFFCFFA7, 0, 0, Integer.class, Integer.class),//[out] count: nat32;
        setRouteAlarmRepeatCount(0xFFFCFFA6, 0, 0, Integer.class),//void;

        disableAllRouteAlarms(0xFFFCFFA5, 0, 0, Integer.class),//void;

        getRouteDestinationList(0xFFFCFFA4, 0, 0, Integer.class, String.class),//[out] list: typeOcti;
        setRouteDestinationSourcesList(0xFFFCFFA3, 0, 0, Integer.class),//void;
        getRouteDestinationSourcesList(0xFFFCFFA2, 0, 0, Integer.class, String.class),//[out] list: string;
        setRouteDestinationInvertedSourcesList(0xFFFCFFA1, 0, 0, Integer.class),//void;
        getRouteDestinationInvertedSourcesList(0xFFFCFFA0, 0, 0, Integer.class, String.class),//[out] list: string;
        setRouteDestinationDestinationPath(0xFFFCFF9F, 0, 0, Integer.class),//void;
        getRouteDestinationDestinationPath(0xFFFCFF9E, 0, 0, Integer.class, String.class),//[out] path: string;
        setRouteDestinationDriveMode(0xFFFCFF9D, 0, 0, Integer.class),//void;
        getRouteDestinationDriveMode(0xFFFCFF9C, 0, 0, Integer.class, Integer.class),//[out] mode: nat32;
        setRouteDestinationOrEnabled(0xFFFCFF9B, 0, 0, Integer.class),//void;
        getRouteDestinationOrEnabled(0xFFFCFF9A, 0, 0, Integer.class, Boolean.class),//[out] enabled: boolean;
        setRouteDestinationSoftwareState(0xFFFCFF99, 0, 0, Integer.class),//void;
        getRouteDestinationSoftwareState(0xFFFCFF98, 0, 0, Integer.class, Boolean.class),//[out] state: boolean;
        pulseRouteDestination(0xFFFCFF97, 0, 0, Integer.class),//void; 
        disableAllRouteDestinations(0xFFFCFF96, 0, 0, Integer.class),//void;

        getIOPortList(0xFFFCFF95, 0, 0, Integer.class, String.class),//[out] list: typeOcti;
        /**
         * Port states come back as Integer (nat32), not Boolean, unlike the other state getters.
         */
        getIOPortInputState(0xFFFCFF94, 0, 0, Integer.class, Integer.class),//[out] state: nat32;
        getIOPortDrivenState(0xFFFCFF93, 0, 0, Integer.class, Integer.class),//[out] state: nat32;

        saveConfiguration(0xFFFCFF92, 0, 0, Integer.class),//void;
        loadSavedConfiguration(0xFFFCFF91, 0, 0, Integer.class),//void;

        clearSavedConfiguration(0xFFFCFF90, 0, 0, Integer.class),//void;

        getSavedConfigurationDigest(0xFFFCFF8F, 0, 0, Integer.class, String.class),//[out] config: string;
        getCurrentConfigurationDigest(0xFFFCFF8E, 0, 0, Integer.class, String.class);//[out] config: string;

        /**
         * Slot positions of outputs inside the response args. These are always 1 or greater,
         * because slot 0 holds the leading Integer. Only getSystemTime_fractionalSeconds reaches
         * 2. Void responses have no entries here.
         */
        public static final int
                getLanEventDomain_domain = 1,
                getLxiWiredOrBias_wiredOrBiasStatus = 1,
                getDioPPSEnabled_enabled = 1,
                getArmCount_count = 1,
                getArmAlarmList_list = 1,
                getArmAlarmEnabled_enabled = 1,
                getArmAlarmPeriod_period = 1,
                getArmAlarmRepeatCount_count = 1,
                getArmAlarmTimeFraction_fraction = 1,
                getArmAlarmTimeSeconds_seconds = 1,
                getArmDelay_delay = 1,
                getArmSourceList_list = 1,
                getArmSourceDetection_detection = 1,
                getArmSourceEnabled_enabled = 1,
                getArmSourceEventID_ID = 1,
                getArmSourceFilter_filter = 1,
                getArmSourcesOrEnabled_enabled = 1,
                getTriggerCount_count = 1,
                getTriggerAlarmList_list = 1,
                getTriggerAlarmEnabled_enabled = 1,
                getTriggerAlarmPeriod_period = 1,
                getTriggerAlarmRepeatCount_count = 1,
                getTriggerAlarmTimeFraction_fraction = 1,
                getTriggerAlarmTimeSeconds_seconds = 1,
                getTriggerSourceDelay_delay = 1,
                getTriggerSourceList_list = 1,
                getTriggerSourceDetection_detection = 1,
                getTriggerSourceEventID_ID = 1,
                getTriggerSourceFilter_filter = 1,
                getTriggerSource_source = 1,
                getEventLogEnabled_enabled = 1,
                getEventLogEntryCount_count = 1,
                getNextEventLogEntry_entry = 1,
                getEventLogOverflowMode_overflowMode = 1,
                getIsMaster_IsMaster = 1,
                getIsSynchronized_IsSynchronized = 1,
                getSystemTime_seconds = 1,
                getSystemTime_fractionalSeconds = 2,
                getRouteSourceList_list = 1,
                getRouteSourceEventID_ID = 1,
                getRouteSourceFilter_filter = 1,
                getRouteAlarmList_list = 1,
                getRouteAlarmEnabled_enabled = 1,
                getRouteAlarmTimeSeconds_seconds = 1,
                getRouteAlarmTimeFraction_fraction = 1,
                getRouteAlarmPeriod_period = 1,
                getRouteAlarmRepeatCount_count = 1,
                getRouteDestinationList_list = 1,
                getRouteDestinationSourcesList_list = 1,
                getRouteDestinationInvertedSourcesList_list = 1,
                getRouteDestinationDestinationPath_path = 1,
                getRouteDestinationDriveMode_mode = 1,
                getRouteDestinationOrEnabled_enabled = 1,
                getRouteDestinationSoftwareState_state = 1,
                getIOPortList_list = 1,
                getIOPortInputState_state = 1,
                getIOPortDrivenState_state = 1,
                getSavedConfigurationDigest_config = 1,
                getCurrentConfigurationDigest_config = 1
                ;
        private final int opcode;
        /**
         * The same sharing rule applies as in Req. The stored Class array is handed out as is by
         * getArgs.
         */
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        /**
         * No Resp constant uses this form. If one did, it would get args null and retIndex -1,
         * which would drop the slot-0 marker every current response has.
         */
        Resp(int opcode) {
            this(opcode, (Class<?>[]) null);
        }

        Resp(int opcode, Class<?>... args) {
            this(opcode, -1, null, args);
        }

        /**
         * Every Resp constant enters here directly with retIndex 0, retVal 0 and a Class array
         * beginning with Integer.class.
         */
        Resp(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        public final int getOpcode() {
            return opcode;
        }

        public final Class<?>[] getArgs() {
            return args;
        }

        /**
         * 0 for every Resp constant shown, pointing at the leading Integer slot.
         */
        public final int getRetIndex() {
            return retIndex;
        }

        /**
         * The boxed Integer 0 for every Resp constant shown. It is an Object, so comparisons
         * against it need equals rather than ==.
         */
        public final Object getRetVal() {
            return retVal;
        }
    }
}
