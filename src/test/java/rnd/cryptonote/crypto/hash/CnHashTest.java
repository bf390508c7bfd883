/*
 * Compares CnHash.hash of two ASCII strings, and a Keccak1600 digest of empty input, with fixed
 * hex strings. Each digest is turned to hex with Utils.bytesToHex.
 */
package rnd.cryptonote.crypto.hash;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import rnd.cryptonote.crypto.Utils;
import rnd.cryptonote.crypto.hash.keccak.Keccak1600;

public class CnHashTest {

    @Test
    public void cryptoNightVectors() {
        assertEquals("2f8e3df40bd11f9ac90c743ca8e32bb391da4fb98612aa3b6cdc639ee00b31f5",
                Utils.bytesToHex(CnHash.hash("de omnibus dubitandum".getBytes(StandardCharsets.US_ASCII))));
        assertEquals("a084f01d1437a09c6985401b60d43554ae105802c5f5d8a9b3253649c0be6605",
                Utils.bytesToHex(CnHash.hash("This is a test".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void keccak256OfEmptyInput() {
        Keccak1600 keccak = new Keccak1600();
        // An empty update is made before digest, so a zero-length update must be accepted and must
        // not change the result.
        keccak.update(new byte[0]);
        assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470", Utils.bytesToHex(keccak.digest()));
    }
}
