/*
 * Holds one device-parameter identifier, DP_LATENT_CHECK, with value 1.
 */
package ValdaTor.FDxSDK.jni;

public abstract class FDxSetDeviceParam {
    public static final long DP_LATENT_CHECK = 1L;
}
