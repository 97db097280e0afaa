/*
 * Holds two int size constants for minutiae, 256 and 400.
 */
package ValdaTor.FDxSDK.jni;

public abstract class FDxMinutiaeSize {
    public static final int MINSIZE_256 = 256;
    public static final int MINSIZE_400 = 400;
}
