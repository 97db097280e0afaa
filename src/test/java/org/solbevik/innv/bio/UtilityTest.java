/*
 * Checks the byte, padding, trimming and key helpers of Utility against fixed inputs; each
 * assertion pins down one behaviour the card code relies on.
 */
package org.solbevik.innv.bio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilityTest {

    @Test
    void convertsHexAndTextToBytesAndJoinsThem() {
        // Lower-case hex digits such as 7f are expected to parse like upper-case ones, and 0xA4
        // comes back as a negative byte.
        assertArrayEquals(new byte[] { 0x00, (byte) 0xA4, 0x7F }, Utility.getByteArFromString("00A47f"));
        assertArrayEquals("A1 z".getBytes(), Utility.getByteArFromString2("A1 z"));
        ArrayList<byte[]> parts = new ArrayList<>(List.of(new byte[] { 1, 2 }, new byte[0], new byte[] { 3 }));
        // The empty middle part adds nothing, and the parts are joined in list order.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Utility.getByteArrayFromArList(parts));
    }

    @Test
    void padsAndTrims() {
        assertEquals("0000000000001234", Utility.getStringPadLeft("1234", "0", 16));
        // A value already longer than the width is expected back unchanged, not cut.
        assertEquals("12345678901", Utility.getStringPadLeft("12345678901", "0", 10));
        assertEquals(" S", Utility.getSubString(Utility.getStringPadRight("S", " ", 2), 0, 2));
        // Surrounding spaces and trailing NUL characters are expected to go, and text with nothing
        // else left gives the default.
        assertEquals("card data", Utility.getString("  card data \0\0\0", "none"));
        assertEquals("none", Utility.getString(" \0\0", "none"));
        // getString2 is expected to trim spaces and fall back to the default for blank text.
        assertEquals("1234", Utility.getString2(" 1234 ", "x"));
        assertEquals("x", Utility.getString2("  ", "x"));
    }

    @Test
    void diversifiesTheCardKeyWithDes() {
        // The expected value is the plain DES encryption of one 8-byte block of data under the
        // 8-byte key.
        assertEquals("85E813540F0AB405", Utility.GenNewKey("133457799BBCDFF1", "0123456789ABCDEF"));
        // only the first 8 bytes of the data count, and shorter data is zero-filled
        assertEquals("85E813540F0AB405", Utility.GenNewKey("133457799BBCDFF1", "0123456789ABCDEF0011"));
        assertEquals(Utility.GenNewKey("133457799BBCDFF1", "01234500"), Utility.GenNewKey("133457799BBCDFF1", "012345"));
    }
}
