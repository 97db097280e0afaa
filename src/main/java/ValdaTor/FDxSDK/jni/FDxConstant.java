/*
 * Holds a single shared constant: a device serial-number length of 15.
 */
package ValdaTor.FDxSDK.jni;

public abstract class FDxConstant {
    public static final int DEV_SN_LENGTH = 15;
}
