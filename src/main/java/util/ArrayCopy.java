package util;

/**
 * Copies of arrays, so that a holder never shares its array with a caller.
 */
public final class ArrayCopy {

    private ArrayCopy() {
    }

    public static byte[] copyBytes(byte[] array) {
        return array.clone();
    }

    public static short[] copyShorts(short[] array) {
        return array.clone();
    }
}
