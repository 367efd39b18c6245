/*
 * UTFFileType.fromStream reads a leading byte order mark from a PushbackInputStream and returns
 * the matching encoding, defaulting to UTF8. check builds the stream and compares the result, then
 * reads whatever is left to confirm that the mark was consumed and every other byte is still
 * there.
 */
package vue.exam.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import org.junit.Test;

public class UTFFileTypeTest {

    private static void check(UTFFileType expected, int[] input, int... rest) throws IOException {
        byte[] bytes = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            // The cast keeps the low 8 bits, so 0xEF becomes the byte -17.
            bytes[i] = (byte) input[i];
        }
        // The pushback buffer of 4 bounds how many bytes fromStream can unread after peeking.
        PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream(bytes), 4);
        assertEquals(expected, UTFFileType.fromStream(in));
        byte[] left = in.readAllBytes();
        byte[] want = new byte[rest.length];
        for (int i = 0; i < rest.length; i++) {
            want[i] = (byte) rest[i];
        }
        assertArrayEquals(want, left);
    }

    @Test
    public void detectsByteOrderMarkAndSkipsIt() throws IOException {
        check(UTFFileType.UTF8, new int[] {0xEF, 0xBB, 0xBF, 0x41, 0x42}, 0x41, 0x42);
        // Only the two-byte mark is consumed, so the 0x00 0x41 that follow remain.
        check(UTFFileType.UTF16BE, new int[] {0xFE, 0xFF, 0x00, 0x41}, 0x00, 0x41);
        check(UTFFileType.UTF16LE, new int[] {0xFF, 0xFE, 0x41}, 0x41);
    }

    @Test
    public void defaultsToUtf8AndKeepsAllBytes() throws IOException {
        // Without a mark, every byte remains, including for input shorter than a mark and for an
        // empty stream.
        check(UTFFileType.UTF8, new int[] {0x41, 0x42, 0x43, 0x44, 0x45}, 0x41, 0x42, 0x43, 0x44, 0x45);
        check(UTFFileType.UTF8, new int[] {0x41}, 0x41);
        check(UTFFileType.UTF8, new int[0]);
    }
}
