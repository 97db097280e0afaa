/*
 * Nine levels, numbered 1 (lowest) to 9 (highest), with L5_NORMAL at the midpoint; they are longs,
 * matching the securityLevel parameter of JFPLib's match methods.
 */
package ValdaTor.FDxSDK.jni;

public abstract class FDxSecurityLevel {
    public static final long L1_LOWEST = 1L;
    public static final long L2_LOWER = 2L;
    public static final long L3_LOW = 3L;
    public static final long L4_BELOW_NORMAL = 4L;
    public static final long L5_NORMAL = 5L;
    public static final long L6_ABOVE_NORMAL = 6L;
    public static final long L7_HIGH = 7L;
    public static final long L8_HIGHER = 8L;
    public static final long L9_HIGHEST = 9L;
}
