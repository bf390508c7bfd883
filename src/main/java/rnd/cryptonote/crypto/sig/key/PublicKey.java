package rnd.cryptonote.crypto.sig.key;

import java.util.Arrays;

import net.i2p.crypto.eddsa.math.GroupElement;

/**
 * A point of the Ed25519 curve: its 32-byte encoding and the point, ready for double scalar multiplication.
 */
public class PublicKey implements Key {
	private final byte[] encoded;
	private final GroupElement point;

	PublicKey(byte[] encoded, GroupElement point) {
		this.encoded = encoded;
		this.point = point;
	}

	@Override
	public byte[] getEncoded() {
		return encoded;
	}

	GroupElement getPoint() {
		return point;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PublicKey && Arrays.equals(encoded, ((PublicKey) o).encoded);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoded);
	}
}
