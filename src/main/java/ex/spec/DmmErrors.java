package ex.spec;

/**
 * DMM error codes.
 */
public class DmmErrors {
    /**
     * Not instantiated; the class only holds codes.
     */
    private DmmErrors() {}

    /**
     * The DMM card's codes count up from its base, 0x80028000 as an unsigned value. For example,
     * CONFIGURATION_NAME_EXISTS is the base plus 0x6C: -2147319808 + 108 = -2147319700.
     */
    public static final int FWDMM_E_BASE                                         = -2147319808; // 0x80028000
    /**
     * Each code equals the base plus its offset. Compare codes as int; Integer.toHexString() gives
     * the unsigned form. For example, 0x80028071 is -2147319808 + 113 = -2147319695.
     */
    public static final int FWDMM_E_INVALID_FUNCTION                             = -2147319807; // 0x80028001
    public static final int FWDMM_E_INVALID_FUNCTION_OPTION                      = -2147319806; // 0x80028002
    public static final int FWDMM_E_INVALID_RANGE                                = -2147319805; // 0x80028003
    public static final int FWDMM_E_INVALID_VALUE                                = -2147319804; // 0x80028004
    public static final int FWDMM_E_INVALID_ENUM                                 = -2147319803; // 0x80028005
    public static final int FWDMM_E_CONFIGURATION_NAME_EXISTS                    = -2147319700; // 0x8002806C
    public static final int FWDMM_E_CONFIGURATION_NOT_FOUND                      = -2147319699; // 0x8002806D
    public static final int FWDMM_E_CONFIGURATION_STORAGE_FULL                   = -2147319698; // 0x8002806E
    /**
     * The offsets jump from 0x6F to 0x71, so 0x80028070 has no name here.
     */
    public static final int FWDMM_E_INVALID_CONFIGURATION_INDEX                  = -2147319697; // 0x8002806F
    public static final int FWDMM_E_INVALID_CONFIGURATION_NAME                   = -2147319695; // 0x80028071
}
