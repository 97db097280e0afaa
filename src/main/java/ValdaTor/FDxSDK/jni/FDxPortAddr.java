/*
 * Each LPT value equals the hex in its name, e.g. 888 is 0x378; AUTO_DETECT is 0, USB is 957.
 */
package ValdaTor.FDxSDK.jni;

public abstract class FDxPortAddr {
    public static final long AUTO_DETECT = 0L;
    public static final long LPT1_378 = 888L;
    public static final long LPT2_278 = 632L;
    public static final long LPT3_3BC = 956L;
    public static final long USB = 957L;
}
