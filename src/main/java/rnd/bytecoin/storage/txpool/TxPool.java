/*
 * Declares a pool of transactions that can be added singly or in bulk, removed or fetched by id,
 * and listed, with listing optionally emptying the pool.
 */
package rnd.bytecoin.storage.txpool;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.transaction.InvalidTransactionException;

import rnd.bytecoin.storage.common.NothingFoundException;
import rnd.cryptonote.core.data.tx.Transaction;

public interface TxPool {

    boolean put(Transaction tx) throws InvalidTransactionException;

    Set<Transaction> putAll(Collection<Transaction> txs);    

    boolean remove(byte[] txId);

    Transaction get(byte[] txId) throws NothingFoundException;

    List<Transaction> all(boolean clearPool);
}
