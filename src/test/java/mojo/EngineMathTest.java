/*
 * Pins the results of the engine's drawing math on fixed inputs: a curve built from bytes in the
 * layout Curve.read takes, the fixed-point tangent and sine, and text wrapping and range measuring
 * against a font whose widths are easy to add up.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/** The engine's own computations for drawing: curves, fixed-point math, text wrapping, quad indices. */
public class EngineMathTest {
    /** A font whose 'w' is 20 pixels wide and every other character 10. */
    static final TextWrapper FONT = new TextWrapper() {
        public int getLineHeight() { return 0; }
        public int measureChars(char[] chars, int offset, int count) {
            int width = 0;
            // Widths are summed from offset, so measureRange's offset shows in the total: 'a' and
            // 'b' give 20, where 'w' and 'w' would give 40.
            for (int i = offset; i < offset + count; i++) width += chars[i] == 'w' ? 20 : 10;
            return width;
        }
        public int getLastLineTrim() { return 0; }
        public int getLeading() { return 0; }
        public TextWriter createFont() { return null; }
    };

    @Test
    public void smoothCurveMeetsItsKeysOnEveryChannel() throws Exception {
        // Mode 1, keys at 0, 10 and 20, two channels rising in straight lines.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] keys = { 0, 10, 20 };
        int[] data = { 0, 0, 65536, 655360, 131072, 1310720 };
        // Layout: a short count and the int keys, then a short count and the int values, two per
        // key (one per channel), then two single bytes.
        out.writeShort(keys.length);
        for (int k : keys) out.writeInt(k);
        out.writeShort(data.length);
        for (int d : data) out.writeInt(d);
        out.writeByte(2);
        out.writeByte(1);
        Curve curve = new Curve();
        curve.read(new DataReader(bytes.toByteArray(), 0, bytes.size()));

        int[] at = new int[2];
        curve.sampleInto(5, at);
        // At 5, halfway between the first two keys, both channels sit at half the second key's
        // values, just as a straight line gives.
        assertArrayEquals(new int[] { 32768, 327680 }, at);
        curve.sampleInto(15, at);
        // At 15 the first channel reads 106496 rather than the straight-line midpoint 98304,
        // because the smooth mode bends between keys; at 20 it still lands exactly on the last
        // key.
        assertArrayEquals(new int[] { 106496, 1064960 }, at);
        curve.sampleInto(20, at);
        assertArrayEquals(new int[] { 131072, 1310720 }, at);
    }

    @Test
    public void fixedMathUsesItsArgumentAndAFullTurn() {
        assertEquals(0, FixedMath.approxTan(0));
        assertEquals(99669, FixedMath.approxTan(65536));
        // Adding one full turn to the angle must leave the sine unchanged.
        assertEquals(FixedMath.sin(102944), FixedMath.sin(102944 + FixedMath.fullTurn(1)));
    }

    @Test
    public void textWrapsAfterALongWordAndMeasuresFromTheOffset() {
        // Every letter here is 10 wide, so "abcdefgh" (80) overflows 50 but stays whole on its own
        // line, while "ab cd" measures exactly 50 and stays together.
        assertEquals("abcdefgh\nab cd", FONT.wrapText(50, "abcdefgh ab cd"));
        assertEquals(20, FONT.measureRange(new StrBuilder("wwab"), 2, 2));
    }
}
