/*
 * Checks the byte codecs in X, which read and write fixed-size integers least significant byte
 * first, and VariableIntEncoder, whose encoded length grows with the value. Decoding reads from a
 * Text and moves its start past each value, so consecutive values can be read back in order.
 */
package st.ata.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CodecTest {
    @Test
    void xCodecsAreLittleEndian() {
        byte[] sig = {(byte) 0xcf, (byte) 0xad, 0x12, (byte) 0xfe};
        // Bytes cf ad 12 fe read least significant first give 0xfe12adcf; the first two bytes
        // alone give the short 0xadcf.
        assertEquals(0xfe12adcf, X.decodeInt(sig, 0));
        assertEquals((short) 0xadcf, X.decodeShort(sig, 0));
        byte[] b = new byte[12];
        X.encodeInt(b, 0, -2);
        X.encodeLong(b, 4, 0x8123456789abcdefL);
        assertEquals(-2, X.decodeInt(b, 0));
        assertEquals(0x8123456789abcdefL, X.decodeLong(b, 4));
        // The long's lowest byte, 0xef, is written first, at offset 4.
        assertEquals((byte) 0xef, b[4]);
    }

    @Test
    void variableIntsRoundTripAndAdvance() {
        int[] v = {0, 1, 127, 128, 16383, 16384, Integer.MAX_VALUE, -1};
        byte[] b = new byte[5 * v.length];
        int pos = 0;
        for (int i = 0; i < v.length; i++) pos = VariableIntEncoder.encode(b, pos, v[i]);
        // Sizes as asserted: 0, 1 and 127 take 1 byte; 128 and 16383 take 2; 16384 takes 3;
        // Integer.MAX_VALUE and -1 take 5 each.
        assertEquals(1 + 1 + 1 + 2 + 2 + 3 + 5 + 5, pos);
        Text t = new Text(b, 0, pos);
        for (int i = 0; i < v.length; i++) assertEquals(v[i], VariableIntEncoder.decode(t));
        assertEquals(pos, t.start);
    }
}
