/*
 * Defines int codes in three families, IVILXISYNC, VTEXLXISYNC and FWLXISYNC, each with a negative
 * error block and a positive warning block. Within a block, each named code is its base plus a
 * running count starting at 1, so the base itself is not one of the specific conditions. The class
 * holds no state and only supplies constants to compare against codes returned elsewhere.
 */
package ex.spec;

/**
 * Lxisync error codes.
 */
public class LxisyncErrors {
    /**
     * The private constructor keeps the class from ever being instantiated.
     */
    private LxisyncErrors() {}

    /**
     * The errors here run from base + 1 to base + 10. For example, IVILXISYNC_E_ALARM_TIME_INVALID
     * is -2147287040 + 1 = -2147287039, and the last one sits at -2147287030.
     */
    public static final int IVILXISYNC_E_BASE                                    = -2147287040;
    public static final int IVILXISYNC_E_ALARM_TIME_INVALID                      = -2147287039;
    public static final int IVILXISYNC_E_EVENT_SOURCE_EXISTS                     = -2147287038;
    public static final int IVILXISYNC_E_OUT_OF_EVENT_RESOURCES                  = -2147287037;
    public static final int IVILXISYNC_E_EVENT_SOURCE_DOES_NOT_EXIST             = -2147287036;
    public static final int IVILXISYNC_E_EVENT_SOURCE_NOT_SET                    = -2147287035;
    public static final int IVILXISYNC_E_INVALID_EVENT_SOURCE                    = -2147287034;
    public static final int IVILXISYNC_E_ALARM_EXISTS                            = -2147287033;
    public static final int IVILXISYNC_E_ALARM_DOES_NOT_EXIST                    = -2147287032;
    public static final int IVILXISYNC_E_WIRED_OR_MODE_INVALID                   = -2147287031;
    public static final int IVILXISYNC_E_CANT_REMOVE_RESERVED_REPEATED_CAPABILITY = -2147287030;

    /**
     * Each error base equals its warning base minus 2147483648: here 196608 - 2147483648 =
     * -2147287040, the IVILXISYNC error base above. This family declares no specific warnings
     * beyond its base.
     */
    public static final int IVILXISYNC_W_BASE                                    = 196608;

    /**
     * This base is 16384 above the previous error base (-2147287040 + 16384 = -2147270656), and
     * its warning base is likewise 16384 above the previous one (196608 + 16384 = 212992).
     */
    public static final int VTEXLXISYNC_E_BASE                                   = -2147270656;
    public static final int VTEXLXISYNC_E_BAD_SOURCES_LIST                       = -2147270655;
    public static final int VTEXLXISYNC_E_USE_ROUTING_INTERFACE                  = -2147270654;
    public static final int VTEXLXISYNC_E_NO_SERIAL                              = -2147270653;

    /**
     * The sign tells the blocks apart: every warning code is positive and every error code
     * negative, so checking code < 0 separates errors from warnings across all three families.
     */
    public static final int VTEXLXISYNC_W_BASE                                   = 212992;
    public static final int VTEXLXISYNC_W_FUNCTIONALITY_NOT_SUPPORTED            = 212993;

    /**
     * This base is another 16384 step above the VTEXLXISYNC error base. The named codes run from
     * base + 1 for INTERNAL to base + 32 for MEM_ALLOC_FAILED (-2147254272 + 32 = -2147254240).
     */
    public static final int FWLXISYNC_E_BASE                                     = -2147254272;
    public static final int FWLXISYNC_E_INTERNAL                                 = -2147254271;
    public static final int FWLXISYNC_E_INVALID_LAN_SOURCE                       = -2147254270;
    public static final int FWLXISYNC_E_NULL_POINTER_PROVIDED                    = -2147254269;
    public static final int FWLXISYNC_E_STR_ARG_TOO_LONG                         = -2147254268;
    public static final int FWLXISYNC_E_INVALID_SOURCE                           = -2147254267;
    public static final int FWLXISYNC_E_INVALID_DESTINATION                      = -2147254266;
    public static final int FWLXISYNC_E_INVALID_ALARM                            = -2147254265;
    public static final int FWLXISYNC_E_ALARM_TIME_PASSED                        = -2147254264;
    public static final int FWLXISYNC_E_INVALID_DRIVE_MODE                       = -2147254263;
    public static final int FWLXISYNC_E_INVALID_DESTINATION_PATH                 = -2147254262;
    public static final int FWLXISYNC_E_INVALID_TIME_SECONDS                     = -2147254261;
    public static final int FWLXISYNC_E_INVALID_TIME_FRACTION                    = -2147254260;
    public static final int FWLXISYNC_E_INVALID_PERIOD                           = -2147254259;
    public static final int FWLXISYNC_E_SOFTWARE_CONTROL_NOT_SELECTED            = -2147254258;
    public static final int FWLXISYNC_E_OPTION_UNSUPPORTED_ON_THIS_PRODUCT       = -2147254257;
    public static final int FWLXISYNC_E_INVALID_OVERFLOW_MODE                    = -2147254256;
    public static final int FWLXISYNC_E_ALARM_MUST_BE_DISABLED                   = -2147254255;
    public static final int FWLXISYNC_E_INVALID_VALUE_FOR_THIS_DESTINATION       = -2147254254;
    public static final int FWLXISYNC_E_INVALID_DETECTION                        = -2147254253;
    public static final int FWLXISYNC_E_INVALID_DELAY                            = -2147254252;
    public static final int FWLXISYNC_E_TRIGGER_COUNT_IS_SCANLIST_LENGTH         = -2147254251;
    public static final int FWLXISYNC_E_INVALID_EVENTID                          = -2147254250;
    public static final int FWLXISYNC_E_INVALID_DOMAIN                           = -2147254249;
    public static final int FWLXISYNC_E_INVALID_EVENT_PROPERTIES                 = -2147254248;
    public static final int FWLXISYNC_E_INVALID_FILTER                           = -2147254247;
    public static final int FWLXISYNC_E_PERIOD_TOO_SMALL_FOR_TRIGGERING          = -2147254246;
    public static final int FWLXISYNC_E_LAN_EVENT_QUEUE_FULL                     = -2147254245;
    public static final int FWLXISYNC_E_OPENING_CONFIG_FILE                      = -2147254244;
    public static final int FWLXISYNC_E_READING_CONFIG_FILE                      = -2147254243;
    public static final int FWLXISYNC_E_WRITING_CONFIG_FILE                      = -2147254242;
    public static final int FWLXISYNC_E_DELETING_CONFIG_FILE                     = -2147254241;
    public static final int FWLXISYNC_E_MEM_ALLOC_FAILED                         = -2147254240;

    /**
     * FWLXISYNC_W_SOFTWARE_CONTROL_NOT_SELECTED sits at base + 1 and shares its suffix with the
     * error at base + 14 in the FWLXISYNC error block, so the same condition exists once as a
     * warning and once as an error.
     */
    public static final int FWLXISYNC_W_BASE                                     = 229376;
    public static final int FWLXISYNC_W_SOFTWARE_CONTROL_NOT_SELECTED            = 229377;
}
