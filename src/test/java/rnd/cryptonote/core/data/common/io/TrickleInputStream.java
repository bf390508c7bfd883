package rnd.cryptonote.core.data.common.io;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Hands out at most one byte a read, as a network stream may.
 */
public class TrickleInputStream extends FilterInputStream {

    public TrickleInputStream(byte[] bytes) {
        super(new ByteArrayInputStream(bytes));
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Caps each bulk read at one byte, so code that expects a full buffer fails in tests. A
        // zero len still reads nothing.
        return super.read(b, off, Math.min(len, 1));
    }
}
