/*
 * Plain data holder for device listing results, with no methods: a public firmware version, a
 * serial-number byte array, and three groups of sixteen private byte fields, suffixed 0_ to 2_ and
 * then _0 to _15. All the data sits in fields, so whatever fills the object must write those
 * fields directly.
 */
package ValdaTor.FDxSDK.jni;

public class FDxDeviceList {
    /**
     * Only public field, so it is the only one Java callers can read without reflection.
     */
    public int FWVersion;
    /**
     * Private with no accessor, so Java code outside this class can reach it only through
     * reflection or JNI field access.
     */
    private byte[] deviceSNbuf;
    /**
     * Each group has sixteen fields, _0 to _15, one more than FDxConstant.DEV_SN_LENGTH of 15.
     */
    private byte deviceSNbuf0_0;
    private byte deviceSNbuf0_1;
    private byte deviceSNbuf0_2;
    private byte deviceSNbuf0_3;
    private byte deviceSNbuf0_4;
    private byte deviceSNbuf0_5;
    private byte deviceSNbuf0_6;
    private byte deviceSNbuf0_7;
    private byte deviceSNbuf0_8;
    private byte deviceSNbuf0_9;
    private byte deviceSNbuf0_10;
    private byte deviceSNbuf0_11;
    private byte deviceSNbuf0_12;
    private byte deviceSNbuf0_13;
    private byte deviceSNbuf0_14;
    private byte deviceSNbuf0_15;
    /**
     * Second group, same sixteen-field layout as the first.
     */
    private byte deviceSNbuf1_0;
    private byte deviceSNbuf1_1;
    private byte deviceSNbuf1_2;
    private byte deviceSNbuf1_3;
    private byte deviceSNbuf1_4;
    private byte deviceSNbuf1_5;
    private byte deviceSNbuf1_6;
    private byte deviceSNbuf1_7;
    private byte deviceSNbuf1_8;
    private byte deviceSNbuf1_9;
    private byte deviceSNbuf1_10;
    private byte deviceSNbuf1_11;
    private byte deviceSNbuf1_12;
    private byte deviceSNbuf1_13;
    private byte deviceSNbuf1_14;
    private byte deviceSNbuf1_15;
    /**
     * Third and last group, again sixteen fields.
     */
    private byte deviceSNbuf2_0;
    private byte deviceSNbuf2_1;
    private byte deviceSNbuf2_2;
    private byte deviceSNbuf2_3;
    private byte deviceSNbuf2_4;
    private byte deviceSNbuf2_5;
    private byte deviceSNbuf2_6;
    private byte deviceSNbuf2_7;
    private byte deviceSNbuf2_8;
    private byte deviceSNbuf2_9;
    private byte deviceSNbuf2_10;
    private byte deviceSNbuf2_11;
    private byte deviceSNbuf2_12;
    private byte deviceSNbuf2_13;
    private byte deviceSNbuf2_14;
    private byte deviceSNbuf2_15;
}
