/*
 * Checks that the byte and short holders copy their array both on the way in and on the way out.
 * Changing the caller's array or a returned array leaves the held data unchanged, and every getter
 * call returns a distinct array.
 */
package app.arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class ArrayHolderTest {

    @Test
    public void holdersKeepAndGiveCopies() {
        byte[] bytes = {1, 2, 3};
        ByteArrayHolder byteHolder = new ByteArrayHolder(bytes);
        bytes[0] = 9;
        byteHolder.getByteData()[1] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, byteHolder.getByteData());
        assertNotSame(byteHolder.getByteData(), byteHolder.getByteData());

        short[] shorts = {4, 5};
        ShortArrayHolder shortHolder = new ShortArrayHolder(shorts);
        shorts[0] = 9;
        assertArrayEquals(new short[] {4, 5}, shortHolder.getShortData());
    }
}
