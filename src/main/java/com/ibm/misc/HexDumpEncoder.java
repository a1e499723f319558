/*
 * Builds each row in one pass over up to 16 bytes, collecting the character column in its own
 * buffer and appending it after the hex; an empty array gives an empty string.
 */
package com.ibm.misc;

/**
 * Formats bytes as a hex dump: a line per 16 bytes with the offset, the bytes
 * in hex and the bytes as characters ('.' where not printable).
 */
public class HexDumpEncoder {

    public String encodeBuffer(byte[] buf) {
        StringBuffer sb = new StringBuffer();
        for (int off = 0; off < buf.length; off += 16) {
            String offset = Integer.toHexString(off).toUpperCase();
            // Pads to four digits: offset 32 gives "20", shown as "0020"; offsets of 0x10000 and
            // up print unpadded.
            sb.append("0000".substring(Math.min(4, offset.length()))).append(offset).append(": ");
            StringBuffer chars = new StringBuffer();
            for (int i = off; i < off + 16; i++) {
                // The extra space splits the hex column into two groups of eight.
                if (i == off + 8)
                    sb.append(' ');
                if (i < buf.length) {
                    int b = buf[i] & 0xff;
                    sb.append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                      .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16))).append(' ');
                    chars.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    // A short last row gets three spaces per missing byte, which keeps the
                    // character column aligned.
                    sb.append("   ");
                }
            }
            sb.append(' ').append(chars).append('\n');
        }
        return sb.toString();
    }
}
