package ValdaTor.FDxSDK.jni;

/**
 * Device information filled by JFPLib.getDeviceInfo. The native library sets these fields by
 * name, the serial number into deviceSNbuf as FDxDeviceList is laid out.
 */
public class FDxDeviceInfoParam {
    public int deviceID;
    public int imageWidth;
    public int imageHeight;
    public int imageDPI;
    public int brightness;
    public int contrast;
    public int gain;
    public int comPort;
    public int comSpeed;
    public int FWVersion;
    private byte[] deviceSNbuf = new byte[FDxConstant.DEV_SN_LENGTH + 1];

    // Serial number, read up to its first zero byte
    public String deviceSN() {
        int length = 0;
        while (length < deviceSNbuf.length && deviceSNbuf[length] != 0) {
            length++;
        }
        return new String(deviceSNbuf, 0, length);
    }
}
