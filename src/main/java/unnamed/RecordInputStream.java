package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record input stream implementation.
 * Input stream that delegates to a pipe buffer for data reading.
 */
public final class RecordInputStream extends InputStream {

    private PipeBuffer buffer;

    /**
     * Every read, available and close call goes to this one PipeBuffer, created here with a null
     * argument.
     */
    public RecordInputStream() {
        buffer = new PipeBuffer(null);
    }

    public final int read() {
        return buffer.readByte();
    }

    public final int read(byte[] bytes, int offset, int length) {
        return buffer.read(bytes, offset, length);
    }

    public final int read(byte[] bytes) throws IOException {
        throw new IOException("Not implemented");
    }

    public final int available() {
        return buffer.available();
    }

    public final void close() {
        buffer.close();
    }
}
