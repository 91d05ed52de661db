package org.brotli.wrapper.enc;

import androidx.core.util.Pools$SimplePool;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;

import kotlin.io.ExposingBufferByteArrayOutputStream;

/**
 * Adapts an Encoder to OutputStream; bytes go into the encoder's input buffer, and the destination
 * is wrapped as a channel.
 */
public final class BrotliOutputStream extends OutputStream {
    public final Encoder encoder;

    public BrotliOutputStream(ExposingBufferByteArrayOutputStream destination, Pools$SimplePool pool) throws IOException {
        this.encoder = new Encoder(Channels.newChannel(destination), pool);
    }

    public final void close() throws IOException {
        this.encoder.close();
    }

    public final void flush() throws IOException {
        Encoder encoder = this.encoder;
        if (encoder.closed) {
            throw new IOException("write after close");
        }
        // The closed check comes first, so a flush after close throws instead of reaching the
        // encoder.
        encoder.encode(2);
    }

    public final void write(byte[] data, int offset, int length) throws IOException {
        Encoder encoder = this.encoder;
        boolean closed = encoder.closed;
        ByteBuffer buffer = encoder.inputBuffer;
        if (closed) {
            throw new IOException("write after close");
        }
        // Bytes are copied only on rounds where encode(1) returns true. Each copy is capped by the
        // buffer's remaining space, so long input takes several rounds. A zero length does
        // nothing.
        while (length > 0) {
            if (encoder.encode(1)) {
                int chunkSize = Math.min(length, buffer.remaining());
                buffer.put(data, offset, chunkSize);
                offset += chunkSize;
                length -= chunkSize;
            }
        }
    }

    public final void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    public final void write(int data) throws IOException {
        Encoder encoder = this.encoder;
        if (encoder.closed) {
            throw new IOException("write after close");
        }
        // Spins until encode(1) reports true, then stores only the low 8 bits of data.
        while (!encoder.encode(1)) {
        }
        ByteBuffer buffer = encoder.inputBuffer;
        buffer.put((byte) data);
    }
}
