package base;

/**
 * Base of the app.arrays holders: each one keeps a copy of one array.
 */
public abstract class ArrayHolder {

    /**
     * True for a holder of shorts, false for one of bytes.
     */
    protected final boolean shorts;

    protected ArrayHolder(boolean shorts) {
        this.shorts = shorts;
    }
}
