/*
 * Builds and parses the tagged byte layout of a transaction's extra field. Tag 0x1 is followed by
 * a 32-byte public key, tag 0x2 by a one-byte length and that many nonce bytes, and tag 0x0 by
 * zero bytes up to the end. parse walks the buffer with a shared Pointer that holds the read
 * offset and collects each field found, then wraps them in an ExtraInfo. toByteArray writes the
 * fields back in key, nonce, padding order.
 */
package rnd.cryptonote.core.data.tx.extra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ExtraInfo {

    public static final byte TX_PK_FIELD_TAG = 0x1;
    public static final byte EXTRA_NONCE_TAG = 0x2;
    public static final byte PADDING_TAG = 0x0;

    private final byte[] txPubKey;
    private final byte[] extraNonce;
    private final int paddingBytesCount;

    public ExtraInfo(byte[] txPubKey) {
        this(txPubKey, null, 0);
    }

    public ExtraInfo(byte[] txPubKey, byte[] extraNonce, int paddingBytesCount) {
        this.txPubKey = txPubKey;
        this.extraNonce = extraNonce;
        this.paddingBytesCount = paddingBytesCount;
    }

    /**
     * A null buffer gives an instance with no key, no nonce and zero padding. An empty array gives
     * the same result because the read loop never runs.
     */
    public static ExtraInfo parse(byte[] extra) {
        if (extra == null) {
            return new ExtraInfo(null, null, 0);
        }

        Pointer pointer = new Pointer();
        readObjects(extra, pointer);

        return new ExtraInfo(pointer.publicKey, pointer.extraNonce, pointer.padBytesCount);
    }

    public byte[] getTxPubKey() {
        return txPubKey;
    }

    public byte[] getExtraNonce() {
        return extraNonce;
    }

    public int getPaddingBytesCount() {
        return paddingBytesCount;
    }

    /**
     * Padding is written last because parse treats everything after a padding tag as padding. The
     * nonce length goes out as one byte, since out.write keeps only the low eight bits;
     * readExtraNonce reads it back as unsigned.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            if (txPubKey != null) {
                out.write(TX_PK_FIELD_TAG);
                out.write(txPubKey);
            }

            if (extraNonce != null) {
                out.write(EXTRA_NONCE_TAG);
                out.write(extraNonce.length);
                out.write(extraNonce);
            }

            // paddingBytesCount counts only the zero bytes after the tag. A count of 3 writes the
            // 0x00 tag plus three 0x00 bytes, four bytes in all, and parse returns 3 again.
            if (paddingBytesCount > 0) {
                byte[] padding = new byte[paddingBytesCount];
                out.write(PADDING_TAG);
                out.write(padding);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot happen.");
        }

        return out.toByteArray();
    }

    /**
     * Each case steps past the tag byte first, so the reader starts at the field's body, and each
     * reader leaves pointer.from at the next tag. Any byte other than the three tags stops parsing
     * with IllegalArgumentException.
     */
    private static void readObjects(byte[] buff, Pointer pointer) {
        while (pointer.from < buff.length) {
            switch (buff[pointer.from]) {
                case PADDING_TAG:
                    ++pointer.from;
                    readPadding(buff, pointer);
                    break;

                case TX_PK_FIELD_TAG:
                    ++pointer.from;
                    readPubKey(buff, pointer);
                    break;

                case EXTRA_NONCE_TAG:
                    ++pointer.from;
                    readExtraNonce(buff, pointer);
                    break;

                default:
                    throw new IllegalArgumentException("Cannot parse extra. Unknown tag detected: " + buff[pointer.from]);
            }
        }
    }

    /**
     * Parse state shared by the readers. It holds the fields found so far, with null meaning not
     * yet seen, and from, the offset of the next unread byte.
     */
    private static class Pointer {
        private byte[] publicKey = null;
        private byte[] extraNonce = null;

        private int padBytesCount = 0;

        private int from = 0;
    }

    /**
     * A key seen twice is rejected. The key is always 32 bytes after the tag: with the tag at
     * offset 0, bytes 1 to 32 are copied and parsing resumes at 33.
     */
    private static void readPubKey(byte[] buff, Pointer pointer) {
        if (pointer.publicKey != null) {
            throw new IllegalArgumentException("Public key info met more then once.");
        }

        int from = pointer.from;
        int to = from + 32;
        pointer.from = to;

        checkBounds(buff, from, to, "Cannot read public key in extra.");

        pointer.publicKey = Arrays.copyOfRange(buff, from, to);
    }

    private static void readExtraNonce(byte[] buff, Pointer pointer) {
        if (pointer.extraNonce != null) {
            throw new IllegalArgumentException("Extra nonce info met more then once.");
        }
        // The length byte itself must exist before it is read.
        if (pointer.from >= buff.length) {
            throw new IllegalArgumentException("Cannot read extra nonce.");
        }

        int from = pointer.from + 1;
        // Masking makes the length unsigned, from 0 to 255. With the length byte 0x08 at offset p,
        // the nonce is bytes p+1 to p+8 and the next tag is read at p+9.
        int to = from + (0xFF & buff[pointer.from]);
        pointer.from = to;
        checkBounds(buff, from, to, "Cannot read extra nonce.");

        pointer.extraNonce = Arrays.copyOfRange(buff, from, to);
    }

    private static void checkBounds(byte[] buff, int from, int to, String messageOnFailure)
        throws IllegalArgumentException {

        if (from < 0 || from > buff.length || to > buff.length) {
            throw new IllegalArgumentException(messageOnFailure);
        }
    }

    /**
     * Padding always ends the buffer, so a later key or nonce tag shows up here as a nonzero byte
     * and is rejected. A further 0x00 byte simply counts as padding.
     */
    private static void readPadding(byte[] buff, Pointer pointer) {
        int nilBytesCount = 0;

        // padding takes up the rest of the buffer and must be all zeros
        for (int i = pointer.from; i < buff.length; i++) {
            if (buff[i] != 0x0) {
                throw new IllegalArgumentException("Invalid extra padding met.");
            }
            nilBytesCount++;
        }

        pointer.from = buff.length;
        pointer.padBytesCount = nilBytesCount;
    }
}
