/*
 * Tests InnvBio's capture, enrolment, search and validation against the IDKit server, whose
 * database file named by IDKIT_SERVER_DB is deleted before each test. Each test starts with init
 * and a successful OnDeviceInit and ends with stop. Scans fill numbered slots that OnEnroll stores
 * as one user. OnInquiry searches every user, and OnValidate checks against one ID. The card
 * methods are checked against a card issued through CardApplet.
 */
package org.solbevik.innv.bio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bribetra.idkit.IDKit;
import com.bribetra.idkit.User;

import support.Fingers;

class InnvBioTest {
    /**
     * The applet takes host and port separated by "|", whereas initClient takes "host:port".
     */
    static final String SERVER = "127.0.0.1|5000";
    private final InnvBio applet = new InnvBio();

    @BeforeEach
    void start() throws Exception {
        Files.deleteIfExists(Path.of(System.getenv("IDKIT_SERVER_DB")));
        Fingers.clearSensor();
        applet.init();
        assertEquals(200, new JSONObject(applet.OnDeviceInit()).getInt("code"));
    }

    @AfterEach
    void stop() {
        applet.stop();
    }

    private JSONObject scan(int index, int finger, int capture) {
        Fingers.place(finger, capture);
        return new JSONObject(applet.OnFingerScan(index + "|R|" + SERVER));
    }

    private JSONObject inquire(int finger, int capture) {
        Fingers.place(finger, capture);
        return new JSONObject(applet.OnInquiry(SERVER));
    }

    private JSONObject validate(int id, int finger, int capture) {
        Fingers.place(finger, capture);
        return new JSONObject(applet.OnValidate(id + "|" + SERVER));
    }

    private int enrol(int... fingers) {
        for (int i = 0; i < fingers.length; i++) {
            // Each finger goes into slot i from its first capture, and OnEnroll then stores all
            // slots and returns the new idkitId.
            assertEquals("200", scan(i, fingers[i], 1).getString("code"));
        }
        JSONObject enrolled = new JSONObject(applet.OnEnroll(SERVER));
        assertEquals("200", enrolled.getString("code"));
        return enrolled.getInt("idkitId");
    }

    @Test
    void capturesEnrolsIdentifiesAndValidates() {
        int id = enrol(11, 12, 13);
        // A finger already in a slot is refused even from another capture and for another slot.
        assertEquals("Finger Already Captured!!", scan(3, 11, 2).getString("detail"));

        JSONObject found = inquire(12, 2);
        assertEquals("200", found.getString("code"));
        assertEquals(id, found.getInt("idkitId"));
        // Finger 14 was never enrolled.
        assertEquals("Finger Not Enrolled!!", inquire(14, 1).getString("detail"));

        assertEquals("200", validate(id, 13, 2).getString("code"));
        assertEquals("Failed to Validate!!", validate(id, 14, 2).getString("detail"));
        // the code's own rule: a match on the user's first fingerprint (bestIndex 0) does not validate
        assertEquals("Failed to Validate!!", validate(id, 11, 3).getString("detail"));
    }

    @Test
    void clearStartsANewSetAndEnrolledFingersAreRefused() {
        enrol(21, 22);
        // OnClear returns "0", and the device is initialised again before scanning.
        assertEquals("0", applet.OnClear());
        assertEquals(200, new JSONObject(applet.OnDeviceInit()).getInt("code"));

        // A finger from an enrolled user is refused at scan time, even after a clear.
        assertEquals("Finger Already Enrolled", scan(0, 22, 2).getString("detail"));
        assertEquals("200", scan(0, 23, 1).getString("code"));
        assertEquals("200", scan(1, 24, 1).getString("code"));
        // The second enrolment gets another ID.
        assertNotEquals(1, new JSONObject(applet.OnEnroll(SERVER)).getInt("idkitId"));
    }

    @Test
    void fingersKeepTheirPlacesWhenScannedOutOfOrderOrAgain() throws Exception {
        // Slot 1 is filled before slot 0, and slot 0 is scanned twice. The stored user has two
        // prints, slot 0 at RIGHT_THUMB and slot 1 at RIGHT_INDEX, so the slot number decides the
        // position and a rescan replaces rather than adds.
        assertEquals("200", scan(1, 41, 1).getString("code"));
        assertEquals("200", scan(0, 42, 1).getString("code"));
        assertEquals("200", scan(0, 42, 2).getString("code"));
        int id = new JSONObject(applet.OnEnroll(SERVER)).getInt("idkitId");

        IDKit idkit = IDKit.getInstance();
        // The user is read straight from the same server through a separate IDKit client, which is
        // shut down afterwards.
        idkit.initClient("type=service;server=127.0.0.1:5000");
        User user = idkit.getUser(id);
        assertEquals(2, user.getFingerprintCount());
        assertEquals(IDKit.FingerPosition.RIGHT_THUMB, user.getFingerPosition(0));
        assertEquals(IDKit.FingerPosition.RIGHT_INDEX, user.getFingerPosition(1));
        idkit.terminateModule();
    }

    @Test
    void scanWithoutServerAddressGivesTheEngineError() {
        Fingers.place(31, 1);
        // An empty host gives code "401" with the engine's own error message.
        JSONObject answer = new JSONObject(applet.OnFingerScan("0|R||5000"));
        assertEquals("401", answer.getString("code"));
        assertTrue(answer.getString("detail").startsWith("IDKit error "), answer.toString());
    }

    @Test
    void cardMethodsWorkAndKeyedOnesKeepTheirPlaceholderKeys() throws Exception {
        Files.write(CardAppletTest.CARD, new byte[0]);
        assertEquals("0", CardAppletTest.cardPers(new CardApplet(), CardAppletTest.PERSONAL));
        // Snapshot of the card as CardApplet issued it.
        byte[] issued = Files.readAllBytes(CardAppletTest.CARD);

        assertEquals("0", applet.deviceConnected());
        // formatCard, a re-issue and readPers do not succeed through InnvBio on this card, and the
        // card file stays byte for byte as issued.
        assertNotEquals("0", applet.formatCard());
        assertNotEquals("0", CardAppletTest.cardPers(new CardApplet(), CardAppletTest.PERSONAL));
        assertNotEquals(CardAppletTest.PERSONAL, applet.readPers());
        assertArrayEquals(issued, Files.readAllBytes(CardAppletTest.CARD));

        String four = CardAppletTest.template(1, 1) + CardAppletTest.template(2, 1) + CardAppletTest.template(3, 1)
                + CardAppletTest.template(4, 1);
        // The bio calls take no key and work here as they do through CardApplet.
        assertEquals("0", applet.writeBio("5F06", "CB", four));
        assertEquals("0", applet.readBio("5F06", "CB", CardAppletTest.template(2, 2)));
        assertEquals("-1", applet.readBio("5F06", "CB", CardAppletTest.template(6, 1)));
    }
}
