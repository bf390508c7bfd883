/*
 * Holds a scalar's byte encoding. Keys compare and hash by byte content, so they work as map or
 * set keys.
 */
package rnd.cryptonote.crypto.sig.key;

import java.util.Arrays;

/**
 * A scalar modulo the Ed25519 group order, 32 bytes little-endian.
 */
public class PrivateKey implements Key {
	private final byte[] encoded;

	public PrivateKey(byte[] encoded) {
		this.encoded = encoded;
	}

	@Override
	public byte[] getEncoded() {
		return encoded;
	}

	@Override
	public boolean equals(Object o) {
		// Distinct arrays with the same bytes count as equal.
		return o instanceof PrivateKey && Arrays.equals(encoded, ((PrivateKey) o).encoded);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoded);
	}
}
