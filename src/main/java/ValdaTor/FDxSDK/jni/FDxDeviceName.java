/*
 * Numeric model codes for the JFPLib constructor's deviceName; the values 1, 2, 6, 7, 8 leave
 * gaps.
 */
package ValdaTor.FDxSDK.jni;

public abstract class FDxDeviceName {
    public static final long CN_FDP01 = 1L;
    public static final long CN_FDU01 = 2L;
    public static final long CN_FDP02 = 6L;
    public static final long CN_FDU02 = 7L;
    public static final long CN_FDU03 = 8L;
}
