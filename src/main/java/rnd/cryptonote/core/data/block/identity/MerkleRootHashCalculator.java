/*
 * Computes a Merkle root over transaction ids using heap-style node indices, where h(1) is the
 * root and node i has children 2i and 2i+1. The constructor sizes the tree once with findM, and
 * each internal node hashes the concatenation of its two children with one reused Keccak instance.
 */
package rnd.cryptonote.core.data.block.identity;

import rnd.cryptonote.crypto.Utils;
import rnd.cryptonote.crypto.hash.keccak.Keccak1600;

/**
 * Computes Merkle root hash of transactions within a block.
 */
public class MerkleRootHashCalculator {
  private int n;
  private int m;

  private byte[][] txIds;
  private final Keccak1600 keccak1600 = new Keccak1600();

  public MerkleRootHashCalculator(byte[][] txIds) {
    this.txIds = txIds;
    this.n = txIds.length;
    findM(n);
  }

  public byte[] rootHash() {
    return h(1);
  }

  /**
   * Sets m to the largest power of two not above n, e.g. n=3 gives 2 and n=4 gives 4; n of 0 or 1
   * leaves m at 1.
   */
  private void findM(int n) {
    m = 1;
    int nextM = 1;
    while (nextM < n) {
      m = nextM;
      nextM *= 2;
    }
    m = nextM > n ? m : nextM;
  }

  private byte[] h(int index) {
    // For n=3, m=2: nodes 1 and 3 are internal, node 2 maps to tx 0, and nodes 6 and 7 map to tx 1
    // and tx 2, so the root is H(tx0 || H(tx1 || tx2)); with n=1, node 1 is tx 0 itself.
    if ((1 <= index && index <= m - 1) || (3 * m - n <= index && index <= 2 * m - 1)) {
      return H(Utils.concat(h(2 * index), h(2 * index + 1)));
    } else if (m <= index && index <= 3 * m - n - 1) {
      return tx(index - m);
    } else if (6 * m - 2 * n <= index && index <= 4 * m - 1) {
      return tx(index - 4 * m + n);
    }
    throw new IllegalStateException("Cannot happen.");
  }

  private byte[] H(byte[] bytes) {
    // Reset clears the previous digest's state; both child hashes are finished before update runs,
    // so recursive calls never overlap on the shared instance.
    keccak1600.reset();
    keccak1600.update(bytes);
    return keccak1600.digest();
  }

  private byte[] tx(int index) {
    return txIds[index];
  }

}
