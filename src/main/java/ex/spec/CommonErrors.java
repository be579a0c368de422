package ex.spec;

/**
 * Status codes of the calls every slot answers (Common and Platform).
 */
public class CommonErrors {
    /**
     * This class only holds the constants and is never instantiated.
     */
    private CommonErrors() {}

    /**
     * The codes count up by one from the base, 0x80008000 (-2147450880).
     */
    public static final int COMMON_E_BASE                 = 0x80008000;
    /** scanAbort (or a soft trigger) on a slot with no scan armed or running. */
    public static final int SCAN_NOT_RUNNING              = 0x80008001;
    /** The scanlist or the triggers cannot change, or a scan start, while a scan runs. */
    public static final int SCAN_RUNNING                  = 0x80008002;
    /** scanInit on a slot whose scanlist is empty. */
    public static final int SCAN_LIST_EMPTY               = 0x80008003;
    /** eventWait saw none of the awaited events before its timeout. */
    public static final int EVENT_WAIT_TIMEOUT            = 0x80008004;
    /** No module in the slot the request was sent to or names. */
    public static final int INVALID_SLOT                  = 0x80008005;
    /** The module does not know the request. */
    public static final int UNKNOWN_REQUEST               = 0x80008006;
    /** An argument is missing, of the wrong type or out of range. */
    public static final int INVALID_ARGUMENT              = 0x80008007;
    /** A scan step could not be run by a module; the scan stopped. */
    public static final int SCAN_STEP_FAILED              = 0x80008008;
    /** No such file on the module's flash, or no file open. */
    public static final int FILE_NOT_FOUND                = 0x80008009;
    /** The module failed while answering. */
    public static final int INTERNAL                      = 0x8000800A;
}
