/*
 * Input stream whose reads are served by an Engine: a read registers the request, asks the owner
 * to fill it and waits in 1000 ms steps until the engine clears data to mark it complete. The
 * public fields are shared with the engine, which writes the result count into length and sets
 * aborted, eof, timedOut and status. Closing and cancelling are sent to the engine as commands on
 * this stream's handle.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import calrarel.CalraRel;

/** InputStream whose reads are filled by the owning engine; a read waits until its data has arrived. */
public final class ChunkedInputStream extends InputStream {
    public byte[] data;
    public Engine owner;
    public int status;
    public int handle;
    public boolean aborted;
    public boolean eof;
    public boolean timedOut;
    public int offset;
    public int length;
    public int mark;
    private byte[] singleByte = new byte[1];

    static {
        CalraRel.classLoaded("dy");
    }

    public final int getStatus() {
        // Adds bit 16 when Engine.extendedStatus is set, so status 1 reads as 17.
        return this.status | (Engine.extendedStatus ? 16 : 0);
    }

    public final int read() throws IOException {
        // -1 when the engine supplied no byte (the end); else the byte masked to 0 through 255 so
        // high bytes are not returned as negative numbers.
        return this.read(this.singleByte, 0, 1) <= 0 ? -1 : this.singleByte[0] & 255;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        this.offset = offset;
        this.length = length;
        this.data = buffer;
        // The request fields must be set before registering, since the engine reads them to serve
        // the read.
        Engine.register(this);

        while (!this.aborted || this.data == null) {
            if (this.data == null) {
                // A null data field means the engine finished the request; length then holds the
                // number of bytes it supplied.
                return this.length;
            }

            this.owner.fill(this);
            // Waits at most 1000 ms per round, then asks the owner to fill again.
            Engine.waitOn(this, 1000);
        }

        // Reached only after an abort while the request is still open.
        throw new IOException();
    }

    public final void close() throws IOException {
        // Sends command 6 for this stream's handle to the owner.
        this.owner.sendCommand(this.handle, 6);
    }

    public final void abort(boolean alsoClose) throws IOException {
        this.aborted = true;
        if (alsoClose) {
            this.close();
        }
    }

    public final void cancel() throws IOException {
        this.close();
        // Status 32 is set after the close command, and then the engine is reset.
        this.status = 32;
        Engine.reset(true);
    }

    public final void notifyReader() {
        this.owner.wake();
    }

    public final boolean isPending() {
        return this.owner.busy;
    }

    public final String getErrorMessage() {
        // A timeout is reported as "Timeout" in preference to the owner's error message.
        return this.timedOut ? "Timeout" : this.owner.errorMessage;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dy");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
