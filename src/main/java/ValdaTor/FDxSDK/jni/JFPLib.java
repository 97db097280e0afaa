/*
 * Bridges Java to a native fingerprint library over JNI. Loading the class loads jnifplib. Each
 * constructor calls FPMInitLibrary for a device model, FDU02 by default, and keeps the result.
 * Device, image, extraction and matching calls are public native methods, and each returns a long.
 * Calling close runs FPMExitLibrary.
 */
package ValdaTor.FDxSDK.jni;

/*
 * JNI Class for ValdaTor Fingerprint SDK
 */
public class JFPLib {
    /**
     * Set in the constructor from FPMInitLibrary's return value; no other code here assigns it.
     */
    public long jniLoadStatus;

    static {
        // Runs once at class initialization; if the library is not found, loadLibrary throws
        // UnsatisfiedLinkError and the class cannot initialize.
        System.loadLibrary("jnifplib");
    }

    // Default Constructor Method
    public JFPLib() {
        // Initialize for FDU02
        this(FDxDeviceName.CN_FDU02);
    }

    // Parameterized Constructor Method (deviceName = FDxDeviceName.CN_xxxxx)
    public JFPLib(long deviceName) {
        jniLoadStatus = FPMInitLibrary(deviceName);
    }

    // Release DLL
    public long close() {
        // Passes FPMExitLibrary's result through; no Java state records that the object was
        // closed.
        return FPMExitLibrary();
    }

    // JFPLib Class Information
    public String toString() {
        long w = greeting();
        // Unpacks the version word one byte per part, from high to low, so 0x01020304 prints as
        // 1.2.3.4.
        return new StringBuffer().append("ValdaTor JFPLib version: ").append((w >> 24) & 0xFF).
                append(".").append((w >> 16) & 0xFF).
                append(".").append((w >> 8) & 0xFF).
                append(".").append(w & 0xFF).toString();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Native Methods from JNI
    ///////////////////////////////////////////////////////////////////////////////////

    private native long FPMInitLibrary(long deviceName);

    private native long FPMExitLibrary();

    private native long greeting();

    public native long openDevice(long portAddress);

    public native long getImage(byte[] imageBuffer);

    public native long getError();

    public native long getDeviceInfo(FDxDeviceInfoParam deviceInfo);

    public native long configure(long configure1);

    public native long resetDevice();

    public native long setBrightness(long brightness);

    public native long setContrast(long contrast);

    public native long setLedOn(boolean isSetOn);

    public native long setGain(long gain);

    public native long getMinutiae(byte[] fpImage, byte[] template);

    public native long matchForRegister(byte[] template1, byte[] template2, long securityLevel);

    public native long matchForVerification(byte[] template1, byte[] template2, long securityLevel);

    public native long matchForVerificationEx(byte[] template1, byte[] template2, byte[] template3, long securityLevel);

    public native long getImageQuality(long imgWidth, long imgHeight, byte[] fpImage, int[] imgQuality);

    public native long resetMatchingEngine();

    public native long setDeviceInfo(long deviceID, long deviceSN);

    public native long autoTuning();

    public native long closeDevice();

    public native long resetExtractionModule(long imageWidth, long imageHeight, long imageDPI);

    public native long getMatchingScore(byte[] reserved, byte[] template, int[] score);
}
