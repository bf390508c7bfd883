/*
 * Keeps pending transactions in memory, keyed by the hex form of their id, behind one read-write
 * lock. Calls that change the map (put, putAll, remove, and all with clearing) take the write
 * lock; get and plain all take the read lock. Each insertion goes through putInternal, which
 * refuses a transaction whose key-image input matches one in a different pooled transaction.
 */
package rnd.bytecoin.storage.txpool.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.transaction.InvalidTransactionException;

import rnd.bytecoin.storage.common.NothingFoundException;
import rnd.bytecoin.storage.txpool.TxPool;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.KeyImage;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;
import rnd.cryptonote.crypto.Utils;

public class TxPoolImpl implements TxPool {

    /**
     * Held for the span of each public call, so concurrent get and plain all calls can overlap
     * while any change runs alone.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Maps the hex id from asHex to its transaction; HashMap is not thread-safe, so each access
     * must hold lock.
     */
    private final Map<String, Transaction> memory = new HashMap<>();

    @Override
    public boolean put(Transaction tx) throws InvalidTransactionException {
        try {
            lock.writeLock().lock();
            // Returns true when added and false when the id was already pooled; a key-image clash
            // leaves the pool unchanged and propagates as InvalidTransactionException.
            return putInternal(tx);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Set<Transaction> putAll(Collection<Transaction> txs) {
        try {
            Set<Transaction> rejected = new HashSet<>();
            // The whole batch runs under one write lock, so no reader sees a partly applied batch.
            lock.writeLock().lock();
            for (Transaction tx : txs) {
                try {
                    // The boolean result is dropped, so a transaction whose id is already pooled
                    // is neither added nor reported in rejected.
                    putInternal(tx);
                } catch (InvalidTransactionException e) {
                    // TODO log here.
                    rejected.add(tx);
                }
            }
            return rejected;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean remove(byte[] txId) {
        try {
            lock.writeLock().lock();
            Transaction removed = memory.remove(asHex(txId));
            // True only if the id was present before this call.
            return removed != null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Transaction get(byte[] txId) throws NothingFoundException {
        try {
            lock.readLock().lock();
            String key = asHex(txId);
            Transaction transaction = memory.get(key);
            if (transaction == null) {
                throw new NothingFoundException("No transaction found: " + key);
            }
            return transaction;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<Transaction> all(boolean clearPool) {
        // Clearing the pool modifies it, so it needs the write lock.
        Lock usedLock = clearPool ? lock.writeLock() : lock.readLock();
        try {
            usedLock.lock();
            // The copy is taken before clearing, so the returned list still holds the transactions
            // after memory is emptied; keeping the write lock across copy and clear lets no put
            // slip in between and be lost.
            ArrayList<Transaction> transactions = new ArrayList<>(memory.values());
            if (clearPool) {
                memory.clear();
            }
            return transactions;
        } finally {
            usedLock.unlock();
        }
    }

    /**
     * Caller must hold the write lock. Only ToKeyInput pairs are compared; other input kinds never
     * clash. Cost grows with pool size times the product of the two input counts.
     */
    private boolean putInternal(Transaction tx) throws InvalidTransactionException {
        String id = asHex(tx.getId());
        Input[] newTxInputs = tx.getPrefix().getInputs();
        for (Transaction transaction : memory.values()) {
            // Skipping an equal transaction lets a resubmission reach the id check below and
            // return false instead of clashing with its own key images.
            if (transaction.equals(tx)) {
                continue;
            }
            Input[] poolingInputs = transaction.getPrefix().getInputs();
            for (Input poolingInput : poolingInputs) {
                for (Input newTxInput : newTxInputs) {
                    if (poolingInput instanceof ToKeyInput && newTxInput instanceof ToKeyInput) {
                        KeyImage poolingKeyImage = ((ToKeyInput) poolingInput).getKeyImage();
                        KeyImage newKeyImage = ((ToKeyInput) newTxInput).getKeyImage();
                        if (poolingKeyImage.equals(newKeyImage)) {
                            throw new InvalidTransactionException("At least one pooling transaction input intersects with some new transaction input.");
                        }
                    }
                }
            }
        }
        // An existing id is kept as is, not replaced.
        if (!memory.containsKey(id)) {
            memory.put(id, tx);
            return true;
        }
        return false;
    }

    private String asHex(byte[] bytes) {
        // A string key is used because byte arrays in a HashMap compare by identity, not content.
        return Utils.bytesToHex(bytes);
    }
}
