package org.solbevik.innv.bio;

import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Conversions between hex text, plain text and bytes for the card commands, and the card key
 * diversification.
 */
public class Utility {

    /**
     * Hex text to bytes: "00A4" gives 00 A4.
     */
    public static byte[] getByteArFromString(String hexStr) {
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Text to its bytes.
     */
    public static byte[] getByteArFromString2(String str) {
        return str.getBytes();
    }

    /**
     * Joins the parts in order.
     */
    public static byte[] getByteArrayFromArList(ArrayList<byte[]> arList) {
        int length = 0;
        for (byte[] part : arList) {
            length += part.length;
        }
        byte[] joined = new byte[length];
        int offset = 0;
        for (byte[] part : arList) {
            System.arraycopy(part, 0, joined, offset, part.length);
            offset += part.length;
        }
        return joined;
    }

    public static String getStringPadLeft(String inputStr, String padStr, int outStrLen) {
        StringBuffer sbf = new StringBuffer();
        for (int i = inputStr.length(); i < outStrLen; i++) {
            sbf.append(padStr);
        }
        return sbf.append(inputStr).toString();
    }

    public static String getStringPadRight(String inputStr, String padStr, int outStrLen) {
        StringBuffer sbf = new StringBuffer(outStrLen);
        int inpLen = inputStr.trim().length();

        for (int i = 0; i < outStrLen - inpLen; i++) {
            sbf.append(padStr);
        }

        sbf.append(getString2(inputStr, ""));
        return sbf.toString();
    }

    /**
     * The same as getString.
     */
    public static String getString2(String input, String defaultOutput) {
        return getString(input, defaultOutput);
    }

    /**
     * The text without its padding, spaces and zero bytes, or defaultOutput when nothing is left.
     */
    public static String getString(String input, String defaultOutput) {
        if (input == null || input.trim().length() == 0) {
            return defaultOutput;
        }
        return input.trim();
    }

    public static String getSubString(String input, int beginIndex, int endIndex) {
        return input.substring(beginIndex, endIndex);
    }

    /**
     * The card key diversified for one card: single DES (ECB) of the first 8 bytes of data (hex,
     * zero-filled when shorter) under the 8-byte hex key, as 16 hex digits.
     */
    public static String GenNewKey(String key, String data) {
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getByteArFromString(key), "DES"));
            byte[] block = des.doFinal(Arrays.copyOf(getByteArFromString(data), 8));
            StringBuffer hex = new StringBuffer();
            for (byte b : block) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
