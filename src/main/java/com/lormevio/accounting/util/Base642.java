package com.lormevio.accounting.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 编码与解码
 */
public final class Base642 {

    private Base642() {
    }

    private static final byte[] ALPHABET = {(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G',
            (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q',
            (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a',
            (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k',
            (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u',
            (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
            (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+', (byte) '/'};

    /**
     * Decodes a byte array containing characters in the Base64 alphabet.
     *
     * @param source A byte array containing Base64 character data
     * @return a byte array containing binary data
     */
    public static byte[] decode(final byte source[]) {
        return decodeWithLength(source, source.length);
    }

    /**
     * Decodes a byte array containing characters in the Base64 alphabet.
     *
     * @param source A byte array containing Base64 character data
     * @param length Number of bytes in source array
     * @return a byte array containing binary data, or null on an invalid character
     */
    public static byte[] decodeWithLength(final byte[] source, int length) {
        // Four Base64 characters carry three bytes, so 8 input bytes allow at most 6 output bytes.
        // Input shorter than 4 bytes yields an empty array without its content being examined.
        int len34 = length / 4 * 3;
        if (len34 == 0) {
            // returns an empty byte array
            return new byte[0];
        }
        final byte[] outBuff = new byte[len34]; // upper limit on size of output

        // skip trailing white space and count the padding
        int pad = 0;
        while (true) {
            byte last = source[length - 1];
            if (last == '\n' || last == '\r' || last == ' ' || last == '\t') {
                length--;
            } else if (last == '=') {
                pad++;
                length--;
            } else {
                break;
            }
        }

        int bits = 0;
        int outBuffPosn = 0;
        int charCount = 0;
        // Whitespace anywhere is skipped. Any byte outside the alphabet, including an '=' before
        // the tail, makes the method return null.
        for (int i = 0; i < length; i++) {
            int sbiDecode = source[i];
            if (sbiDecode == '\n' || sbiDecode == '\r' || sbiDecode == ' ' || sbiDecode == '\t') {
                continue;
            }
            if (sbiDecode >= 'A' && sbiDecode <= 'Z') {
                sbiDecode -= 'A';
            } else if (sbiDecode >= 'a' && sbiDecode <= 'z') {
                // Subtracting ('a' - 26) maps 'a'..'z' to 26..51; for example 'b' (98) becomes 27.
                // Digits map to 52..61.
                sbiDecode -= 'a' - 26;
            } else if (sbiDecode >= '0' && sbiDecode <= '9') {
                sbiDecode += 52 - '0';
            } else if (sbiDecode == '+') {
                sbiDecode = 62;
            } else if (sbiDecode == '/') {
                sbiDecode = 63;
            } else {
                return null;
            }

            // Each character adds 6 bits. Older bits shift out past the low 24, which are the only
            // ones read, so int overflow does no harm.
            bits = (byte) sbiDecode | bits << 6;
            if (charCount % 4 == 3) {
                outBuff[outBuffPosn++] = (byte) ((bits & 0xff0000) >> 16);
                outBuff[outBuffPosn++] = (byte) ((bits & 0xff00) >> 8);
                outBuff[outBuffPosn++] = (byte) (bits & 0xff);
            }
            charCount++;
        }

        // With padding, only 4 - pad characters of the last group arrived. Shifting by 6 * pad
        // aligns them as a full group: pad 1 leaves 18 bits and gives two bytes, pad 2 leaves 12
        // bits and gives one byte.
        if (pad > 0) {
            int shifted = bits << 6 * pad;
            outBuff[outBuffPosn++] = (byte) ((shifted & 0xff0000) >> 16);
            if (pad == 1) {
                outBuff[outBuffPosn++] = (byte) ((shifted & 0xff00) >> 8);
            }
        }

        // outBuff was sized from the untrimmed length, so the result is cut to the bytes actually
        // written.
        final byte[] out = new byte[outBuffPosn];
        System.arraycopy(outBuff, 0, out, 0, outBuffPosn);
        return out;
    }

    /**
     * Base64编码
     */
    public static String encode(byte[] source, String enc) throws UnsupportedEncodingException {
        int len43 = source.length * 4 / 3;
        // Room for the 4/3 growth, one newline per 76 output characters, and a padded tail of up
        // to four characters.
        byte[] outBuff = new byte[len43 + ((len43 / 76) + 3)];

        int outBuffPosn = 0;
        int s = 0;
        int inBuffLength = source.length - source.length % 3;
        for (int i = 0; i < inBuffLength; i = i + 3) {
                outBuff[outBuffPosn++] = ALPHABET[(source[i] & 0xff) >> 2];
                outBuff[outBuffPosn++] = ALPHABET[((source[i] & 0x3) << 4) | ((source[i + 1] & 0xff) >> 4)];
                outBuff[outBuffPosn++] = ALPHABET[(((source[i + 1] & 0xf)) << 2) | ((source[i + 2] & 0xff) >> 6)];
                outBuff[outBuffPosn++] = ALPHABET[(source[i + 2] & 0x3f)];

            // Inserts a newline after each 76 output characters; s counts the newlines already
            // written so they are not counted toward the line length. A newline only ever follows
            // a full group, never the padded tail.
            if (((outBuffPosn - s) % 76 == 0) && (outBuffPosn != 0)) {
                outBuff[outBuffPosn++] = (byte) '\n';
                s++;
            }
        }
        // One leftover byte gives two characters plus "=="; two leftover bytes give three
        // characters plus "=".
        switch (source.length % 3) {
            case 0:
                // nothing left to do
                break;
            case 1:
                outBuff[outBuffPosn++] = ALPHABET[(source[inBuffLength] & 0xff) >> 2];
                outBuff[outBuffPosn++] = ALPHABET[(source[inBuffLength] & 0x3) << 4];
                outBuff[outBuffPosn++] = '=';
                outBuff[outBuffPosn++] = '=';
                break;
            case 2:
                outBuff[outBuffPosn++] = ALPHABET[(source[inBuffLength] & 0xff) >> 2];
                outBuff[outBuffPosn++] = ALPHABET[((source[inBuffLength] & 0x3) << 4) | ((source[inBuffLength + 1] & 0xff) >> 4)];
                outBuff[outBuffPosn++] = ALPHABET[((source[inBuffLength + 1] & 0xf) << 2)];
                outBuff[outBuffPosn++] = '=';
                break;
            default:
            	break;
        }
        // enc names the charset used to turn the output bytes into a String; an unknown name
        // throws UnsupportedEncodingException.
        return new String(outBuff, 0, outBuffPosn, enc);
    }

}
