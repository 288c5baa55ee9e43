/*
 * Decodes big-endian values from one static 10 KB buffer. read fills the buffer with an exact byte
 * count and resets the cursor. nextInt then consumes 4 bytes at a time from that cursor, while
 * getShort reads at a fixed offset without moving it. readAll instead returns a whole resource as
 * its own exact-length array.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads big-endian data through one shared buffer. */
public final class DataReader {
    public static final byte[] buffer = new byte[10240];
    private static int position;

    /** Reads exactly n bytes into the buffer and rewinds it. */
    public static final void read(final InputStream in, final int n) throws IOException {
        int done = 0;
        while (done < n) {
            // n must not exceed the buffer's 10240 bytes.
            final int got = in.read(DataReader.buffer, done, n - done);
            if (got < 0) {
                throw new EOFException();
            }
            done += got;
        }
        DataReader.position = 0;
    }

    /** The whole resource, for the text files and the sounds. */
    static final byte[] readAll(final String name) throws IOException {
        final InputStream in = App.openResource(name);
        // available() is only a first guess, so 1024 spare bytes are added. For example, 3000
        // available gives 4024, and a full array doubles to 8048.
        byte[] data = new byte[in.available() + 1024];
        int size = 0;
        int n;
        while ((n = in.read(data, size, data.length - size)) > 0) {
            size += n;
            if (size == data.length) {
                final byte[] grown = new byte[size * 2];
                System.arraycopy(data, 0, grown, 0, size);
                data = grown;
            }
        }
        in.close();
        final byte[] result = new byte[size];
        System.arraycopy(data, 0, result, 0, size);
        return result;
    }

    public static final short getShort(final int offset) {
        // Bytes 0xFF 0xFE give 0xFFFE, which the cast makes -2.
        return (short)((DataReader.buffer[offset] & 0xFF) << 8 | DataReader.buffer[offset + 1] & 0xFF);
    }

    public static final int nextInt() {
        final byte[] b = DataReader.buffer;
        final int p = DataReader.position;
        DataReader.position += 4;
        return (b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | b[p + 3] & 0xFF;
    }
}
