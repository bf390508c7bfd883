/*
 * Builds and checks CryptoNote-style ring signatures. Both methods hash the Keccak digest of the
 * prefix followed by two points per ring member. A signature is valid when its challenges c_i add
 * up to the scalar derived from that hash, which the signer can force only in the one slot whose
 * private key it holds.
 */
package rnd.cryptonote.crypto.sig;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import rnd.cryptonote.crypto.hash.keccak.Keccak1600;
import rnd.cryptonote.crypto.sig.key.KeyFactory;
import rnd.cryptonote.crypto.sig.key.KeyHashProvider;
import rnd.cryptonote.crypto.sig.key.KeyImageProviderImpl;
import rnd.cryptonote.crypto.sig.key.PrivateKey;
import rnd.cryptonote.crypto.sig.key.PublicKey;

/**
 * CryptoNote ring signature: c_0 || r_0 || c_1 || r_1 ..., 64 bytes a ring member.
 */
public class Signature {
	private final KeyHashProvider keyHashProvider = new KeyImageProviderImpl();

	public byte[] generateSignature(byte[] prefix, PublicKey[] publicKeys, int secretIndex, PrivateKey secretKey) {
		PublicKey keyImage = KeyFactory.combine(secretKey.getEncoded(), hashPoint(publicKeys[secretIndex]),
				KeyFactory.ZERO, KeyFactory.BASE);
		ByteArrayOutputStream hashData = new ByteArrayOutputStream();
		hashData.writeBytes(prefixHash(prefix));
		byte[] signature = new byte[64 * publicKeys.length];
		byte[] sum = KeyFactory.ZERO;
		// One-time nonce for the signer's slot: its points k·G and k·Hp(P_s) stand where each
		// decoy's points are built from a random c and r.
		byte[] k = KeyFactory.randomScalar();
		for (int i = 0; i < publicKeys.length; i++) {
			PublicKey hashPoint = hashPoint(publicKeys[i]);
			if (i == secretIndex) {
				hashData.writeBytes(KeyFactory.combine(k, KeyFactory.BASE, KeyFactory.ZERO, KeyFactory.BASE).getEncoded());
				hashData.writeBytes(KeyFactory.combine(k, hashPoint, KeyFactory.ZERO, KeyFactory.BASE).getEncoded());
			} else {
				byte[] c = KeyFactory.randomScalar();
				byte[] r = KeyFactory.randomScalar();
				hashData.writeBytes(KeyFactory.combine(c, publicKeys[i], r, KeyFactory.BASE).getEncoded());
				hashData.writeBytes(KeyFactory.combine(c, keyImage, r, hashPoint).getEncoded());
				sum = KeyFactory.multiplyAndAdd(c, KeyFactory.ONE, sum);
				System.arraycopy(c, 0, signature, 64 * i, 32);
				System.arraycopy(r, 0, signature, 64 * i + 32, 32);
			}
		}
		// c_s = H − Σc_i over the decoys, so all challenges sum to the hash. r_s = k − c_s·x then
		// makes c_s·P_s + r_s·G = k·G, the point hashed for that slot.
		byte[] c = KeyFactory.multiplyAndAdd(sum, KeyFactory.negate(KeyFactory.ONE), KeyFactory.hashToScalar(hashData.toByteArray()));
		byte[] r = KeyFactory.multiplyAndAdd(KeyFactory.negate(c), secretKey.getEncoded(), k);
		System.arraycopy(c, 0, signature, 64 * secretIndex, 32);
		System.arraycopy(r, 0, signature, 64 * secretIndex + 32, 32);
		return signature;
	}

	public boolean verifySignature(byte[] prefix, PublicKey[] publicKeys, byte[] keyImage, byte[] signature) {
		// Each member takes 64 bytes, so a ring of 3 keys needs exactly 192 bytes, and the key
		// image must be a 32-byte encoding.
		if (signature.length != 64 * publicKeys.length || keyImage.length != 32) {
			return false;
		}
		PublicKey keyImagePoint;
		try {
			keyImagePoint = KeyFactory.point(keyImage);
		} catch (IllegalArgumentException e) {
			return false;
		}
		// (l-1)·I + I = l·I must be the identity: a small-order part added to I would give the same key another image
		if (!Arrays.equals(KeyFactory.combine(KeyFactory.negate(KeyFactory.ONE), keyImagePoint, KeyFactory.ONE, keyImagePoint).getEncoded(),
				KeyFactory.ONE)) {
			return false;
		}
		ByteArrayOutputStream hashData = new ByteArrayOutputStream();
		hashData.writeBytes(prefixHash(prefix));
		byte[] sum = KeyFactory.ZERO;
		for (int i = 0; i < publicKeys.length; i++) {
			byte[] c = Arrays.copyOfRange(signature, 64 * i, 64 * i + 32);
			byte[] r = Arrays.copyOfRange(signature, 64 * i + 32, 64 * i + 64);
			// Unreduced scalars are refused, so c and c plus the group order cannot both be
			// accepted.
			if (!KeyFactory.isReduced(c) || !KeyFactory.isReduced(r)) {
				return false;
			}
			hashData.writeBytes(KeyFactory.combine(c, publicKeys[i], r, KeyFactory.BASE).getEncoded());
			hashData.writeBytes(KeyFactory.combine(c, keyImagePoint, r, hashPoint(publicKeys[i])).getEncoded());
			sum = KeyFactory.multiplyAndAdd(c, KeyFactory.ONE, sum);
		}
		// Valid only when the stored c_i sum to the hash of the rebuilt points.
		return Arrays.equals(sum, KeyFactory.hashToScalar(hashData.toByteArray()));
	}

	private PublicKey hashPoint(PublicKey publicKey) {
		return KeyFactory.point(keyHashProvider.hash(publicKey));
	}

	private static byte[] prefixHash(byte[] prefix) {
		Keccak1600 keccak = new Keccak1600();
		keccak.update(prefix);
		return keccak.digest();
	}
}
