/*
 * Tests BioApplet's JSON replies, called directly and by name through Host. OnDeviceInit reports a
 * code and the sensor's width, height and DPI. OnFingerScan returns the image as a base64 PNG and
 * the template as base64. onClose reports whether a device was open. The missing-device and
 * failed-capture messages are produced by breaking or emptying the Fingers sensor.
 */
package com.zenlafen.appbio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Fingers;
import support.Host;

class BioAppletTest {
    private final BioApplet applet = new BioApplet();

    @BeforeEach
    void emptySensor() {
        Fingers.clearSensor();
    }

    @Test
    void initialisesScansAndCloses() throws Exception {
        JSONObject device = new JSONObject(applet.OnDeviceInit());
        // Here code is a JSON number, whereas OnFingerScan returns it as the string "200".
        assertEquals(200, device.getInt("code"));
        assertEquals(260, device.getInt("imageWidth"));
        assertEquals(300, device.getInt("imageHeight"));
        assertEquals(500, device.getInt("imageDpi"));

        Fingers.place(2, 1);
        JSONObject scan = new JSONObject(applet.OnFingerScan());
        assertEquals("200", scan.getString("code"));
        // rawImg64 decodes to a PNG with the sensor's 260 by 300 size, and minImgStr64 decodes to
        // a 400-byte template.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(scan.getString("rawImg64"))));
        assertEquals(260, png.getWidth());
        assertEquals(300, png.getHeight());
        assertEquals(400, Base64.decodeBase64(scan.getString("minImgStr64")).length);

        assertEquals("Close Success", new JSONObject(applet.onClose()).getString("detail"));
        // A second close after a successful one finds no open device.
        assertEquals("No OpenDevice To Close", new JSONObject(applet.onClose()).getString("detail"));
    }

    @Test
    void pageCallsReachTheApplet() throws Exception {
        Fingers.place(2, 1);
        // The answers line up with the method names in order, and the first onClose comes before
        // any device has been opened.
        List<String> answers = Host.run(BioApplet.class.getName(), Map.of(), "onClose", "OnDeviceInit", "OnFingerScan", "onClose");
        assertEquals("No OpenDevice To Close", new JSONObject(answers.get(0)).getString("detail"));
        assertEquals(200, new JSONObject(answers.get(1)).getInt("code"));
        assertEquals("200", new JSONObject(answers.get(2)).getString("code"));
        assertEquals("Close Success", new JSONObject(answers.get(3)).getString("detail"));
    }

    @Test
    void reportsAMissingDeviceAndAFailedCapture() throws Exception {
        // With the sensor path replaced by an empty plain file, init reports the device as
        // missing; clearSensor then restores a working sensor.
        Files.delete(Fingers.SENSOR);
        Files.createFile(Fingers.SENSOR);
        assertEquals("Device Not Connected", new JSONObject(applet.OnDeviceInit()).getString("detail"));
        Fingers.clearSensor();

        assertEquals(200, new JSONObject(applet.OnDeviceInit()).getInt("code"));
        // No image was placed, so the capture fails.
        assertEquals("Unable to Capture Fingerprint", new JSONObject(applet.OnFingerScan()).getString("detail"));
        // a capture with no finger on the sensor gives no template
        Files.write(Fingers.SENSOR.resolve("blank.raw"), new byte[Fingers.WIDTH * Fingers.HEIGHT]);
        assertEquals("Unable to Capture Fingerprint", new JSONObject(applet.OnFingerScan()).getString("detail"));
        // Closes the device opened above.
        applet.onClose();
    }
}
