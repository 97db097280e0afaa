/*
 * Defines numeric result codes, with ERROR_NONE at zero and the rest in bands that start at 1, 51,
 * 101 and 201 under the section comments.
 */
package ValdaTor.FDxSDK.jni;

public abstract class FDxError {
    /**
     * Zero is the only value here that is not an error constant; every other code is nonzero.
     */
    public static final long ERROR_NONE = 0L;
    // General Error Code
    public static final int ERROR_CREATION_FAILED = 1;
    public static final long ERROR_FUNCTION_FAILED = 2L;
    public static final long ERROR_INVALID_PARAM = 3L;
    public static final long ERROR_NOT_USED = 4L;
    public static final long ERROR_LOAD_DRIVER_MODULE = 5L;
    public static final long ERROR_LOAD_EXTRACTION_MODULE = 6L;
    public static final long ERROR_LOAD_MATCHING_MODULE = 7L;
    // Device Related Error Code
    public static final long ERROR_SYSLOAD_FAILED = 51L;
    public static final long ERROR_INITIALIZE_FAILED = 52L;
    public static final long ERROR_LINE_DROPPED = 53L;
    public static final long ERROR_TIME_OUT = 54L;
    public static final long ERROR_DEVICE_NOT_FOUND = 55L;
    public static final long ERROR_DLLLOAD_FAILED = 56L;
    public static final long ERROR_WRONG_IMAGE = 57L;
    public static final long ERROR_LACK_OF_BANDWIDTH = 58L;
    public static final long ERROR_DEV_ALREADY_OPEN = 59L;
    public static final long ERROR_GETSN_FAILED = 60L;
    // Fingerprint Related Error Code
    public static final long ERROR_UNLOCK_FAIL = 101L;
    public static final long ERROR_DLL_LOCKED = 102L;
    public static final long ERROR_REGIST_FAIL = 103L;
    public static final long ERROR_VERIFY_FAIL = 104L;
    public static final long ERROR_IMAGE_LOCKED = 105L;
    public static final long ERROR_EXTRACT_FAIL = 106L;
    public static final long ERROR_VERIFY_FAKE = 107L;
    public static final long ERROR_NO_SEARCH_DATA = 108L;
    public static final long ERROR_NOT_GOOD_IMAGE = 109L;
    // JNI Specific Error Code
    public static final long ERROR_JNI_DLLLOAD_FAILED = 201L;
}
