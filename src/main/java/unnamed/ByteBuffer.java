/*
 * ByteArrayOutputStream that hands out its backing array and lets callers set how many bytes count
 * as written, so data can be read or trimmed without copying.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import calrarel.CalraRel;

/** Variant of {@link ByteArrayOutputStream} exposing internal buffer. */
public final class ByteBuffer extends ByteArrayOutputStream {

    static {
        CalraRel.classLoaded("dr");
    }

    public ByteBuffer(int initialSize) {
        super(initialSize);
    }

    public ByteBuffer() {
    }

    public final byte[] getBuffer() {
        // The live array, which can be longer than size() and is swapped for a new one when a
        // write needs to grow it.
        return this.buf;
    }

    public final void setCount(int count) {
        // Sets the size that toByteArray and later writes work from; shrinking it drops the tail
        // on the next write.
        this.count = count;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dr");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
