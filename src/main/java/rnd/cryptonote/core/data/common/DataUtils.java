package rnd.cryptonote.core.data.common;

import java.util.Arrays;

/**
 * Common data processing routines.
 */
public class DataUtils {

  /**
   * Unpacks key offsets from storage format to ready to use format.
   * @param packedKeyOffsets compacted id storage-ready format of key offsets.
   * @return key offsets replaced with absolute ids.
   */
  public static long[] unpackKeyOffsets(long[] packedKeyOffsets) {
    if (packedKeyOffsets.length < 1) throw new IllegalArgumentException();
    long[] result = new long[packedKeyOffsets.length];
    result[0] = packedKeyOffsets[0];
    for (int i = 1; i < packedKeyOffsets.length; i++) {
      result[i] = packedKeyOffsets[i] + result[i - 1];
    }
    return result;
  }

  /**
   * Packs key offsets from their readable representation to storage format.
   * @param keyOffsets key offsets in readable format (absolute id).
   */
  public static void packKeyOffsets(long[] keyOffsets) {
    Arrays.sort(keyOffsets);
    for (int i = keyOffsets.length - 1; i > 0; i--) {
      keyOffsets[i] -= keyOffsets[i - 1];
    }
  }

}
