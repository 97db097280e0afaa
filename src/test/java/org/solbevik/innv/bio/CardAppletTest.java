/*
 * Tests CardApplet, CardTransactions and the older CardTrans against a card held in the file named
 * by CARD_FILE, which is emptied before each test. A card is issued through the 36-argument
 * cardPers call built by issueArguments, and the tests then read its personal data, write and read
 * wallet and linear records, format it and store fingerprint templates. Results are strings: "0"
 * for success, "-2" or "667" for some refusals, and text messages for others. Deleting the file
 * takes the card out of the reader.
 */
package org.solbevik.innv.bio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ValdaTor.FDxSDK.jni.JFPLib;
import support.Fingers;
import support.Host;

class CardAppletTest {
    /**
     * CARD_FILE must be set, or Path.of(null) throws when the class loads.
     */
    static final Path CARD = Path.of(System.getenv("CARD_FILE"));
    /**
     * 16 hex digits, an 8-byte key.
     */
    static final String KEY = "E23274FB67857983";
    /**
     * Long enough for readPers to return it in full, whereas "NAME=Short" reads back as "-2".
     */
    static final String PERSONAL = "NAME=Ada Example|ID=0012345678|BORN=1990-01-01|ADDRESS=1 Sample Street, Sample Town|PHONE=0000000000|BLOOD=O+";
    private final CardApplet applet = new CardApplet();

    /** cardPers arguments: files for card number, serial, personal data, five wallets and bio. */
    static String[] issueArguments(String personalData) {
        // Index 0 is the key, and indexes 8 and 9 ("1001", "00EF") are the personal file. Then
        // come six groups of four, each a file ID followed by the three hex values passed with it
        // to the wallet calls, for example "5F01", "0140", "40", "06". Index 34 is the personal
        // data, and index 35 is a record that reads back from wallet 5F04.
        return new String[] { KEY, "0012345678", "1234567890123456", "D39B3516E23274FB00", "0002", "0010", "2FE2",
                "000A", "1001", "00EF", "5F01", "0140", "40", "06", "5F02", "0140", "40", "06", "5F03", "0140", "40",
                "06", "5F04", "0140", "40", "06", "5F05", "0140", "40", "02", "5F06", "0658", "CB", "02", personalData,
                record("FEE|0000000100") };
    }

    /** Text padded to a whole wallet record (0x40 bytes). */
    static String record(String text) {
        // "%-64s" pads with spaces on the right up to 64 characters; longer text is not cut.
        return String.format("%-64s", text);
    }

    static String cardPers(CardApplet applet, String personalData) {
        return cardPers(applet, issueArguments(personalData));
    }

    static String cardPers(CardApplet applet, String[] a) {
        // The 36 arguments are passed in the same order as issueArguments builds them.
        return applet.cardPers(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], a[13],
                a[14], a[15], a[16], a[17], a[18], a[19], a[20], a[21], a[22], a[23], a[24], a[25], a[26], a[27], a[28],
                a[29], a[30], a[31], a[32], a[33], a[34], a[35]);
    }

    /** A CardTransactions session with the card in the reader. */
    static CardTransactions inserted() {
        // connectTerminal must come before cardConnect, in the same order every session here uses.
        CardTransactions card = new CardTransactions();
        card.connectTerminal();
        card.cardConnect();
        return card;
    }

    static String template(int finger, int capture) {
        byte[] template = new byte[400];
        // getMinutiae fills the 400-byte template from the raw image.
        new JFPLib().getMinutiae(Fingers.image(finger, capture), template);
        return Base64.encodeBase64String(template);
    }

    @BeforeEach
    void blankCard() throws Exception {
        // An empty file is a blank card in the reader.
        Files.write(CARD, new byte[0]);
    }

    @Test
    void issuesReadsAndFormatsACard() {
        assertEquals("0", applet.deviceConnected());
        assertEquals("0", cardPers(applet, PERSONAL));
        // A second issue is refused until formatCard has run.
        assertEquals("Card is Already Personalized, Please try to Format & Re-Issue", cardPers(applet, PERSONAL));
        assertEquals(PERSONAL, applet.readPers());

        assertEquals("0", applet.formatCard());
        assertEquals("0", cardPers(applet, PERSONAL + "|SECOND ISSUE"));
        assertEquals(PERSONAL + "|SECOND ISSUE", applet.readPers());
    }

    @Test
    void shortPersonalDataReadsAsFailure() {
        assertEquals("0", cardPers(applet, "NAME=Short"));
        assertEquals("-2", applet.readPers());
    }

    @Test
    void walletKeepsEntriesNewestFirst() {
        cardPers(applet, PERSONAL);
        assertEquals("0", applet.writeWallet(KEY, "5F01", "0140", "40", "06", record("TOPUP|0000000500")));
        assertEquals("0", applet.writeWallet(KEY, "5F01", "0140", "40", "06", record("SPEND|0000000200")));

        // The newest record comes back in full, followed by "#", and each older one comes back
        // trimmed and followed by "#": 64 characters of SPEND, then "#TOPUP|0000000500#".
        assertEquals(record("SPEND|0000000200") + "#TOPUP|0000000500#", applet.readWallet(KEY, "5F01", "0140", "40", "06"));
        // the fee written at issue
        assertEquals(record("FEE|0000000100") + "#", applet.readWallet(KEY, "5F04", "0140", "40", "06"));
    }

    @Test
    void linearRecordReadsBack() {
        cardPers(applet, PERSONAL);
        assertEquals("0", applet.writeLinear(KEY, "5F05", "0140", "40", "01", record("LINEAR|RECORD ONE|2026-12-17")));

        CardTransactions card = inserted();
        // A linear read returns the record followed by "&".
        assertEquals(record("LINEAR|RECORD ONE|2026-12-17") + "&", card.cardTransactionsR('R', "5F05", "40"));
    }

    @Test
    void walletRefusesAnotherKey() {
        cardPers(applet, PERSONAL);
        CardTransactions card = inserted();
        // On this class a successful write returns "1". A wrong key gives "667" for both writing
        // and reading, and the refused write leaves only TOPUP.
        assertEquals("1", card.writeWalletFile(KEY, "5F02", "0140", "40", "06", record("TOPUP|0000000500")));
        assertEquals("667", card.writeWalletFile("FFFFFFFFFFFFFFFF", "5F02", "0140", "40", "06", record("SPEND|0000000200")));
        assertEquals("667", card.readWalletFile("FFFFFFFFFFFFFFFF", "5F02", "0140", "40", "06"));
        assertEquals(record("TOPUP|0000000500") + "#", card.readWalletFile(KEY, "5F02", "0140", "40", "06"));
    }

    @Test
    void walletsOpenOnlyWithTheKeyTheCardWasIssuedWith() {
        String[] issue = issueArguments(PERSONAL);
        issue[0] = "0123456789ABCDEF";
        // The card is issued under a different key.
        assertEquals("0", cardPers(applet, issue));
        assertEquals(record("FEE|0000000100") + "#", applet.readWallet(issue[0], "5F04", "0140", "40", "06"));

        // KEY is refused with "-2". Even the issuing key reads "-2" from 5F01, which holds no
        // entry here, while 5F04 holds the fee.
        assertEquals("-2", applet.readWallet(KEY, "5F04", "0140", "40", "06"));
        assertEquals("-2", applet.writeWallet(KEY, "5F01", "0140", "40", "06", record("SPEND|0000000200")));
        assertEquals("-2", applet.writeLinear(KEY, "5F05", "0140", "40", "01", record("LINEAR|RECORD ONE")));
        assertEquals("-2", applet.readWallet(issue[0], "5F01", "0140", "40", "06"));
    }

    @Test
    void aCardTakenOutMidSessionReadsNothing() throws Exception {
        cardPers(applet, PERSONAL);
        CardTransactions card = inserted();
        // Both session classes stay open on the same card at once.
        CardTrans older = new CardTrans();
        older.connectTerminal();
        older.cardConnect();
        // The personal file is read with a fixed key that differs from KEY.
        assertEquals(PERSONAL, card.readPersonalFile("6770776585828977", "1001", "EF"));
        assertEquals(PERSONAL, older.readPersonalFile("6770776585828977", "1001", "EF"));

        Files.delete(CARD);
        // Once the card file is gone, both classes return an empty string instead of failing.
        assertEquals("", card.readPersonalFile("6770776585828977", "1001", "EF"));
        assertEquals("", older.readPersonalFile("6770776585828977", "1001", "EF"));
    }

    @Test
    void transactionFileIsMadeUnderTheIdAskedFor() {
        cardPers(applet, PERSONAL);
        CardTransactions card = inserted();
        assertEquals(false, card.selectFile("5F07"));
        // readTransFile creates the missing 5F07 as it reads.
        card.readTransFile(KEY, "5F07", "0BB8");
        assertEquals(true, card.selectFile("5F07"));
    }

    @Test
    void bioTemplatesOnTheCardMatchOnlyTheirFingers() {
        cardPers(applet, PERSONAL);
        // Four base64 templates of 400 bytes each, one per finger 1 to 4, are joined into one
        // string.
        String four = template(1, 1) + template(2, 1) + template(3, 1) + template(4, 1);
        assertEquals("0", applet.writeBio("5F06", "CB", four));

        // A probe matching any stored finger (finger 3, second capture) gives "0", and an unknown
        // finger gives "-1".
        assertEquals("0", applet.readBio("5F06", "CB", template(3, 2)));
        assertEquals("-1", applet.readBio("5F06", "CB", template(5, 1)));
    }

    @Test
    void everyJobFailsWithoutACard() throws Exception {
        Files.delete(CARD);
        // The reader is still there without a card, so deviceConnected still reports "0".
        assertEquals("0", applet.deviceConnected());
        String data = record("X");
        List<String> answers = new ArrayList<>(List.of(cardPers(applet, PERSONAL), applet.readPers(),
                applet.readWallet(KEY, "5F01", "0140", "40", "06"), applet.writeWallet(KEY, "5F01", "0140", "40", "06", data),
                applet.writeLinear(KEY, "5F05", "0140", "40", "01", data)));
        assertEquals(List.of("Card Not Inserted", "Card Not Inserted", "Card Not Inserted", "Card Not Inserted",
                "Card Not Inserted"), answers);
        // The format failure message carries the "-2" result.
        assertEquals("Failed to Format the Card : -2", applet.formatCard());
        assertEquals("Failed to Write BIO Data", applet.writeBio("5F06", "CB", template(1, 1)));
        assertEquals("Failed to Read BIO Data", applet.readBio("5F06", "CB", template(1, 1)));
    }

    @Test
    void noReaderIsReported() throws Exception {
        Map<String, String> noReader = new HashMap<>();
        // A HashMap is used because Map.of rejects null values.
        noReader.put("CARD_FILE", null);
        assertEquals(List.of("CardReader Not Detected"), Host.run(CardApplet.class.getName(), noReader, "deviceConnected"));
    }

    @Test
    void olderCardTransIssuesACardThatCardAppletReads() {
        CardTrans card = new CardTrans();
        card.connectTerminal();
        card.cardConnect();
        String[] a = issueArguments(PERSONAL);
        // createStructures takes only the first 34 arguments; the personal data is written with
        // its own call.
        assertEquals(true, card.createStructures(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10],
                a[11], a[12], a[13], a[14], a[15], a[16], a[17], a[18], a[19], a[20], a[21], a[22], a[23], a[24], a[25],
                a[26], a[27], a[28], a[29], a[30], a[31], a[32], a[33]));
        card.updatePersonalFile("1001", "00EF", PERSONAL);
        card.writeWalletFile(KEY, "5F02", "0140", "40", "06", record("FIRST|0000000001"));
        card.writeWalletFile(KEY, "5F02", "0140", "40", "06", record("SECOND|0000000002"));
        // CardTrans ends the older record with ">" where CardApplet ends each record with "#".
        assertEquals(record("SECOND|0000000002") + "#FIRST|0000000001>", card.readWalletFile(KEY, "5F02", "0140", "40", "06"));
        card.cardDisconnect();

        // A card issued by CardTrans reads back through CardApplet.
        assertEquals(PERSONAL, applet.readPers());
    }
}
