/*
 * Adapts the i2p EdDSA Ed25519 curve and scalar operations to CryptoNote keys. Every point goes
 * through point(), which decodes the 32 bytes and keeps both the encoding and a precomputed P3
 * form. combine computes a·A + b·B, and callers get a single multiplication by passing ZERO as b.
 * Scalars are 32-byte little-endian values reduced modulo the group order l. Reduction takes
 * 64-byte input, so 32-byte values are padded with ZERO. Private keys must already be reduced, and
 * hashToScalar reduces a Keccak-256 digest.
 */
package rnd.cryptonote.crypto.sig.key;

import java.security.SecureRandom;
import java.util.Arrays;

import net.i2p.crypto.eddsa.math.Curve;
import net.i2p.crypto.eddsa.math.GroupElement;
import net.i2p.crypto.eddsa.math.ScalarOps;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import rnd.cryptonote.crypto.Utils;
import rnd.cryptonote.crypto.hash.keccak.Keccak1600;

/**
 * Keys on the Ed25519 curve and the group and scalar arithmetic that CryptoNote builds on them.
 */
public class KeyFactory {
	private static final EdDSANamedCurveSpec ED25519 = EdDSANamedCurveTable.getByName("Ed25519");
	private static final Curve CURVE = ED25519.getCurve();
	private static final ScalarOps SCALAR_OPS = ED25519.getScalarOps();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static final byte[] ZERO = new byte[32];
	/**
	 * Scalar 1 in 32-byte little-endian form.
	 */
	public static final byte[] ONE = Utils.hexToBytes("0100000000000000000000000000000000000000000000000000000000000000");
	/**
	 * Scalar 8, the cofactor used in key derivation.
	 */
	public static final byte[] EIGHT = Utils.hexToBytes("0800000000000000000000000000000000000000000000000000000000000000");
	private static final byte[] MINUS_ONE = Utils.hexToBytes("ecd3f55c1a631258d69cf7a2def9de1400000000000000000000000000000010");

	/**
	 * The base point G.
	 */
	public static final PublicKey BASE = point(ED25519.getB().toByteArray());

	public PrivateKey generatePrivateKey() {
		return new PrivateKey(randomScalar());
	}

	public PublicKey generatePublicKey(PrivateKey privateKey) {
		// Computes a·G + 0·G = a·G.
		return combine(privateKey.getEncoded(), BASE, ZERO, BASE);
	}

	public KeyPair generateKeyPair() {
		PrivateKey privateKey = generatePrivateKey();
		return new KeyPair(privateKey, generatePublicKey(privateKey));
	}

	public PrivateKey decodePrivateKey(byte[] encoded) throws InvalidKeyException {
		if (encoded == null || encoded.length != 32) {
			throw new InvalidKeyException("Illegal private key length.");
		}
		// Only values below l come back from reduction unchanged, so larger encodings are
		// rejected.
		if (!isReduced(encoded)) {
			throw new InvalidKeyException("Private key is not reduced modulo the group order.");
		}
		return new PrivateKey(encoded);
	}

	public PublicKey decodePublicKey(byte[] encoded) throws InvalidKeyException {
		if (encoded == null || encoded.length != 32) {
			throw new InvalidKeyException("Illegal public key length.");
		}
		try {
			return point(encoded);
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException("Public key is not a curve point.");
		}
	}

	/**
	 * @param encoded 32-byte point encoding.
	 * @return the point.
	 * @throws IllegalArgumentException when the bytes are no curve point.
	 */
	public static PublicKey point(byte[] encoded) {
		GroupElement decoded = new GroupElement(CURVE, encoded);
		// Adding the decoded point to the identity gives a P3 point with precomputed doubles,
		// which the double-scalar multiplication in combine relies on.
		GroupElement point = CURVE.getZero(GroupElement.Representation.P3).add(decoded.toCached()).toP3PrecomputeDouble();
		return new PublicKey(encoded, point);
	}

	/**
	 * @return a·A + b·B.
	 */
	public static PublicKey combine(byte[] a, PublicKey pointA, byte[] b, PublicKey pointB) {
		// The multiplication is called on B with A and both scalars; the result is re-encoded and
		// decoded again through point().
		return point(pointB.getPoint().doubleScalarMultiplyVariableTime(pointA.getPoint(), a, b).toByteArray());
	}

	public static boolean isReduced(byte[] scalar) {
		// Pads to the 64 bytes reduce expects; the result equals the input only when the input is
		// already below l.
		return Arrays.equals(scalar, SCALAR_OPS.reduce(Utils.concat(scalar, ZERO)));
	}

	public static byte[] randomScalar() {
		// Reducing 64 random bytes modulo l gives a close-to-uniform scalar.
		byte[] bytes = new byte[64];
		RANDOM.nextBytes(bytes);
		return SCALAR_OPS.reduce(bytes);
	}

	/**
	 * @return Hs(data): Keccak-256 of the data modulo the group order.
	 */
	public static byte[] hashToScalar(byte[] data) {
		Keccak1600 keccak = new Keccak1600();
		keccak.update(data);
		// Pads the 32-byte digest with 32 zero bytes to form the 64-byte input for reduce.
		return SCALAR_OPS.reduce(Utils.concat(keccak.digest(), ZERO));
	}

	/**
	 * @return a·b + c modulo the group order.
	 */
	public static byte[] multiplyAndAdd(byte[] a, byte[] b, byte[] c) {
		// All three arguments are 32-byte little-endian scalars.
		return SCALAR_OPS.multiplyAndAdd(a, b, c);
	}

	/**
	 * @return -a modulo the group order.
	 */
	public static byte[] negate(byte[] a) {
		return SCALAR_OPS.multiplyAndAdd(a, MINUS_ONE, ZERO);
	}
}
