/*
 * Looks up a stored output by amount and index, signalling absence through NothingFoundException.
 */
package rnd.bytecoin.storage.common;

import rnd.cryptonote.core.data.tx.structure.Output;

public interface OutputProvider {

    Output findOutput(long amount, long index) throws NothingFoundException;
}
