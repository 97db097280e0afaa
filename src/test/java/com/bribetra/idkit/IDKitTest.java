/*
 * Exercises the IDKit engine against a fresh users.db in a temporary directory for each test:
 * start calls initModule and then connect, and stop calls terminateModule. Users are built from
 * Fingers images converted to BMP, with each finger number also used as the finger position.
 * Errors are checked by the numeric code at the start of the IDKitException message. Scores above
 * 12300 count as the same finger and scores below 9999 as different ones.
 */
package com.bribetra.idkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bribetra.idkit.IDKit.ConfigParameter;
import com.bribetra.idkit.IDKit.FingerPosition;
import com.bribetra.idkit.IDKit.ImageFormat;
import com.bribetra.idkit.IDKit.SearchResult;
import com.bribetra.idkit.IDKit.TemplateFormat;

import support.Fingers;

class IDKitTest {
    /**
     * A single shared instance, which start brings back to an initialised and connected state
     * before each test.
     */
    private final IDKit idkit = IDKit.getInstance();
    @TempDir
    Path dir;

    @BeforeEach
    void start() throws IDKitException {
        idkit.initModule();
        // Each test gets its own empty database file.
        idkit.connect(dir.resolve("users.db").toString());
    }

    @AfterEach
    void stop() {
        idkit.terminateModule();
    }

    private byte[] bmp(int finger, int capture) throws IDKitException {
        return idkit.convertRawImage2Bmp(Fingers.WIDTH, Fingers.HEIGHT, Fingers.image(finger, capture));
    }

    /** A user with one capture of each finger given. */
    private User user(int capture, int... fingers) throws IDKitException {
        User user = new User();
        for (int finger : fingers) {
            // The finger number is used as the FingerPosition ordinal, so it must be below the
            // number of positions; finger 2 gives RIGHT_INDEX, as
            // templatesCarryFeaturesWithoutImages checks.
            user.addFingerprint(FingerPosition.values()[finger], bmp(finger, capture));
        }
        return user;
    }

    private static void assertError(int code, org.junit.jupiter.api.function.Executable call) {
        IDKitException e = assertThrows(IDKitException.class, call);
        // Only the "IDKit error <code> : " prefix is checked, not the rest of the message.
        assertTrue(e.getMessage().startsWith("IDKit error " + code + " : "), e.getMessage());
    }

    @Test
    void moduleAndParameters() throws Exception {
        assertEquals("1.0", idkit.getVersionInfo());
        assertEquals(1, idkit.getParameter(ConfigParameter.CFG_BEST_CANDIDATES_COUNT));
        idkit.setParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD, 12300);
        assertEquals(12300, idkit.getParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD));
        assertEquals("Invalid index", idkit.getErrorMsg(1119));

        // After terminateModule, calls fail with 1116. A new initModule sets the threshold back to
        // 0, even though it was set to 12300 just before.
        idkit.terminateModule();
        assertError(1116, () -> idkit.getParameter(ConfigParameter.CFG_RESOLUTION_DPI));
        idkit.initModule();
        assertEquals(0, idkit.getParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD));

        // client mode: the server's database is the file named by IDKIT_SERVER_DB
        assertError(1202, () -> idkit.initClient("type=service;server="));
        // With both host and port given, the client connects, and registering a user grows the
        // server's database file past 400 bytes.
        idkit.initClient("type=service;server=127.0.0.1:5000");
        // Clearing first lets the first registration get ID 1.
        idkit.clearDatabase();
        assertEquals(1, idkit.registerUser(user(1, 1)));
        assertTrue(Files.size(Path.of(System.getenv("IDKIT_SERVER_DB"))) > 400);
    }

    @Test
    void localDatabaseKeepsUsersAcrossRuns() throws Exception {
        // IDs are handed out as 1 and then 2. registerUserAs forces ID 10, and updateUser replaces
        // user 2's two fingerprints with three, as the count after reconnecting shows.
        assertEquals(1, idkit.registerUser(user(1, 1)));
        assertEquals(2, idkit.registerUser(user(1, 2, 3)));
        idkit.registerUserAs(user(1, 4), 10);
        idkit.updateUser(user(1, 5, 6, 7), 2);
        assertEquals(10000, idkit.getUserLimit());

        // Reconnecting to the same file after a restart finds all three users again.
        idkit.terminateModule();
        idkit.initModule();
        idkit.connect(dir.resolve("users.db").toString());
        assertEquals(3, idkit.getUserCount());
        assertArrayEquals(new int[] { 1, 2, 10 }, idkit.getUserIDs(5));
        assertEquals(3, idkit.getUser(2).getFingerprintCount());

        idkit.removeUser(1);
        // After user 1 is removed, the order is 10 and then 2, so the IDs come back in an order
        // that is not ascending.
        assertArrayEquals(new int[] { 10, 2 }, idkit.getUserIDs(5));
        // A missing user gives 1125 for both reading and updating.
        assertError(1125, () -> idkit.getUser(1));
        assertError(1125, () -> idkit.updateUser(user(1, 1), 1));
        idkit.clearDatabase();
        assertEquals(0, idkit.getUserCount());
    }

    @Test
    void oneToOneMatching() throws Exception {
        User enrolled = user(1, 1, 2);
        User sameSecond = user(2, 2);
        User other = user(1, 3);
        // Index 1 of enrolled is finger 2 and index 0 of sameSecond is finger 2 from another
        // capture, so the score is high; index 0 of enrolled is finger 1, so it is low.
        assertTrue(idkit.matchFingerprints(enrolled, 1, sameSecond, 0) > 12300);
        assertTrue(idkit.matchFingerprints(enrolled, 0, sameSecond, 0) < 9999);
        assertTrue(idkit.matchUsers(enrolled, sameSecond) > 12300);
        assertTrue(idkit.matchUsers(enrolled, other) < 9999);

        int id = idkit.registerUser(enrolled);
        assertTrue(idkit.matchUser(sameSecond, id) > 12300);
        // bestIndex names the stored fingerprint that matched: index 1, finger 2. Probe index 1
        // does not exist in sameSecond, which holds one fingerprint, so the call fails with 1119.
        IDKit.MatchResult result = idkit.matchFingerprint(sameSecond, 0, id);
        assertEquals(1, result.bestIndex);
        assertTrue(result.score > 12300);
        assertError(1119, () -> idkit.matchFingerprint(sameSecond, 1, id));
    }

    @Test
    void oneToManySearch() throws Exception {
        int first = idkit.registerUser(user(1, 1, 2));
        int second = idkit.registerUser(user(1, 3, 4));
        idkit.registerUser(user(1, 5));
        // With two candidates, each search returns two results, best first.
        idkit.setParameter(ConfigParameter.CFG_BEST_CANDIDATES_COUNT, 2);

        SearchResult[] found = idkit.findUser(user(2, 4));
        assertEquals(second, found[0].userID);
        assertTrue(found[0].score > 12300 && found[0].score > found[1].score);

        // The probe's index 1 is finger 2, which the first user holds at index 1.
        found = idkit.findFingerprint(user(2, 6, 2), 1);
        assertEquals(first, found[0].userID);
        assertEquals(1, found[0].bestIndex);

        // Only the first user is searched. With the threshold still at its default of 0, that user
        // is named despite a low score, and the unused second slot holds ID 0.
        found = idkit.findUserInSelection(user(2, 4), new int[] { first });
        assertEquals(first, found[0].userID);
        assertTrue(found[0].score < 9999);
        assertEquals(0, found[1].userID);
        assertEquals(second, idkit.findFingerprintInSelection(user(2, 3), 0, new int[] { first, second })[0].userID);
        // A null selection gives a null result rather than an error.
        assertNull(idkit.findUserInSelection(user(2, 3), null));

        // below the similarity threshold no user is named
        idkit.setParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD, 12300);
        // Finger 7 was never registered.
        found = idkit.findUser(user(1, 7));
        assertEquals(0, found[0].userID);
        assertEquals(0, found[1].userID);
    }

    @Test
    void rawAndBmpConvertBothWays() throws Exception {
        byte[] raw = Fingers.image(1, 1);
        byte[] bmp = idkit.convertRawImage2Bmp(Fingers.WIDTH, Fingers.HEIGHT, raw);
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        // 1078 bytes come before the pixels, a 14-byte file header, a 40-byte info header and a
        // 1024-byte palette of 256 entries. Rows of 260 bytes are already a multiple of 4, so 1078
        // + 78000 = 79078 bytes with no row padding.
        assertEquals(1078 + 260 * 300, bmp.length);
        IDKit.RawImage back = idkit.convertBmp2RawImage(bmp);
        assertEquals(260, back.getWidth());
        assertEquals(300, back.getHeight());
        assertArrayEquals(raw, back.getData());
    }

    @Test
    void userFingerprintsImagesAndCustomData() throws Exception {
        User user = user(1, 1);
        Path file = dir.resolve("finger.bmp");
        Files.write(file, bmp(2, 1));
        // The user holds finger 1 at index 0 and finger 2 at index 1. setFingerprint then replaces
        // index 0 with finger 3 at RIGHT_RING, so the count stays 2.
        user.addFingerprintFromFile(FingerPosition.LEFT_INDEX, file.toString());
        user.setFingerprint(0, FingerPosition.RIGHT_RING, bmp(3, 1));
        assertEquals(2, user.getFingerprintCount());
        assertEquals(FingerPosition.RIGHT_RING, user.getFingerPosition(0));
        user.setFingerPosition(1, FingerPosition.LEFT_THUMB);
        assertEquals(FingerPosition.LEFT_THUMB, user.getFingerPosition(1));
        assertTrue(user.getFingerprintQuality(0) > 40);
        assertArrayEquals(bmp(2, 1), user.getFingerprintImage(1, ImageFormat.BMP));
        // PNG output is refused with 1132, and an image with no ridges is refused with 1102.
        assertError(1132, () -> user.getFingerprintImage(1, ImageFormat.PNG));
        assertError(1102, () -> user.addFingerprint(FingerPosition.LEFT_RING,
                idkit.convertRawImage2Bmp(260, 300, new byte[260 * 300])));

        user.saveFingerprintImage(0, ImageFormat.BMP, dir.resolve("saved.bmp").toString());
        assertArrayEquals(bmp(3, 1), Files.readAllBytes(dir.resolve("saved.bmp")));
        MinutiaPoint[] points = user.getMinutiaePoints(0);
        assertTrue(points.length > 10);
        byte[] marked = idkit.convertBmp2RawImage(user.getMinutiaeImage(0, ImageFormat.BMP)).getData();
        // The minutiae image marks each point with value 0 at row y, column x, which is offset y *
        // 260 + x in the raw data.
        assertEquals(0, marked[points[0].getY() * 260 + points[0].getX()]);

        // Removing index 0 shifts the LEFT_THUMB print down to 0, so index 1 becomes invalid
        // (1119).
        user.removeFingerprint(0);
        assertEquals(FingerPosition.LEFT_THUMB, user.getFingerPosition(0));
        assertError(1119, () -> user.getFingerPosition(1));

        assertNull(user.getCustomData());
        user.setCustomData("card 42".getBytes());
        assertArrayEquals("card 42".getBytes(), user.getCustomData());
        // clear drops both the fingerprints and the custom data.
        user.clear();
        assertEquals(0, user.getFingerprintCount());
        assertNull(user.getCustomData());
    }

    @Test
    void serializationUsesTheCryptKey() throws Exception {
        User user = user(1, 1, 2);
        user.setCustomData(new byte[] { 7, 8 });
        // serializeUser(true) keeps the images and custom data. A copy made with false still
        // deserializes, but it has no image to return (1123).
        User copy = User.deserializeUser(user.serializeUser(true));
        assertEquals(2, copy.getFingerprintCount());
        assertArrayEquals(user.getFingerprintImage(1, ImageFormat.BMP), copy.getFingerprintImage(1, ImageFormat.BMP));
        assertArrayEquals(new byte[] { 7, 8 }, copy.getCustomData());
        assertError(1123, () -> User.deserializeUser(user.serializeUser(false)).getFingerprintImage(0, ImageFormat.BMP));

        // The key must be 32 bytes, and 31 gives 1140. Data sealed under one key fails with 1135
        // once a key with a different first byte is set.
        byte[] key = new byte[32];
        key[0] = 1;
        idkit.setCryptKey(key);
        byte[] sealed = user.serializeUser(false);
        assertEquals(2, User.deserializeUser(sealed).getFingerprintCount());
        key[0] = 2;
        idkit.setCryptKey(key);
        assertError(1135, () -> User.deserializeUser(sealed));
        assertError(1140, () -> idkit.setCryptKey(new byte[31]));
    }

    @Test
    void templatesCarryFeaturesWithoutImages() throws Exception {
        User user = user(1, 1, 2);
        // An ISO template keeps the finger positions and enough features to match, but no images
        // (1123) until attachFingerprintImage adds one. Reading it as ANSI fails with 1132.
        byte[] template = user.exportUserTemplate(TemplateFormat.ISO);
        User imported = new User();
        imported.importUserTemplate(TemplateFormat.ISO, template);
        assertEquals(2, imported.getFingerprintCount());
        assertEquals(FingerPosition.RIGHT_INDEX, imported.getFingerPosition(1));
        assertTrue(idkit.matchFingerprints(imported, 1, user(2, 2), 0) > 12300);
        assertError(1123, () -> imported.getFingerprintImage(0, ImageFormat.BMP));
        imported.attachFingerprintImage(0, bmp(1, 1));
        assertArrayEquals(bmp(1, 1), imported.getFingerprintImage(0, ImageFormat.BMP));
        assertError(1132, () -> new User().importUserTemplate(TemplateFormat.ANSI, template));
    }
}
