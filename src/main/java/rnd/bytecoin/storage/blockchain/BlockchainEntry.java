/*
 * Holds one block with its transactions and chain metadata (height, total transaction size,
 * cumulative difficulty, coins generated so far), and turns that record into bytes and back. The
 * constructor checks that index 0 of the transaction list equals the block's base transaction,
 * then sums the serialized transaction lengths into the size field. readFrom consumes fields in
 * the same order toByteArray writes them. getGenesis builds the first entry from a classpath
 * resource.
 */
package rnd.bytecoin.storage.blockchain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.structure.Output;

public class BlockchainEntry {

    private final Block block;
    private final Varint height;
    private final Varint txSize;
    private final Varint cumulativeDiff;
    private final Varint alreadyGeneratedCoins;
    private final List<Transaction> transactionList;

    /**
     * Rejects an empty list, or one whose first transaction differs from the block's base
     * transaction. The list is stored as given, not copied.
     */
    public BlockchainEntry(Block block, List<Transaction> transactionList, Varint height, Varint cumulativeDiff, Varint alreadyGeneratedCoins) {
        if (transactionList.size() < 1) {
            throw new IllegalArgumentException("Transaction list is to small.");
        }
        if (!block.getBaseTransaction().equals(transactionList.get(0))) {
            throw new IllegalArgumentException("Transaction list must contain basic transaction at index [0].");
        }
        this.block = block;
        this.transactionList = transactionList;
        this.height = height;
        this.cumulativeDiff = cumulativeDiff;
        this.alreadyGeneratedCoins = alreadyGeneratedCoins;
        int txSize = 0;
        // For example, transactions of 120 and 300 serialized bytes give a txSize of 420.
        for (Transaction tx : transactionList) {
            txSize += tx.toByteArray().length;
        }
        this.txSize = Varint.valueOf(txSize);
    }

    public Block getBlock() {
        return block;
    }

    public List<Transaction> getTransactionList() {
        // Returns a copy, so callers cannot change the stored list through it.
        return new ArrayList<>(transactionList);
    }

    public Varint getHeight() {
        return height;
    }

    public Varint getTxSize() {
        return txSize;
    }

    public Varint getCumulativeDiff() {
        return cumulativeDiff;
    }

    public Varint getAlreadyGeneratedCoins() {
        return alreadyGeneratedCoins;
    }

    /**
     * The write order must match readFrom: block, height, txSize, difficulty, coins, a transaction
     * count, then each transaction.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            block.writeTo(out);
            height.writeTo(out);
            txSize.writeTo(out);
            cumulativeDiff.writeTo(out);
            alreadyGeneratedCoins.writeTo(out);

            Varint.valueOf(transactionList.size()).writeTo(out);
            for (Transaction tx : transactionList) {
                tx.writeTo(out);
            }
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream is not expected to raise IOException.
            throw new IllegalStateException("Cannot happen.");
        }
        return out.toByteArray();
    }

    /**
     * Recomputes the same sum the constructor stores in txSize, returned as a plain int.
     */
    public int getBlockTxSize() {
        int txSize = 0;
        for (Transaction transaction : transactionList) {
            txSize += transaction.toByteArray().length;
        }
        return txSize;
    }

    public static BlockchainEntry readFrom(InputStream in) throws IOException {
        Block block = Block.readFrom(in);
        Varint height = Varint.read(in);
        // stored tx size is skipped; the constructor recomputes it
        Varint.read(in);
        Varint difficulty = Varint.read(in);
        Varint alreadyGenCoins = Varint.read(in);

        // The count sizes the list and sets how many transactions are read next. The constructor
        // then checks the first one against the block.
        int txNum = Varint.read(in).getIntValue();
        ArrayList<Transaction> transactions = new ArrayList<>(txNum);
        for (int i = 0; i < txNum; i++) {
            transactions.add(Transaction.readFrom(in));
        }
        return new BlockchainEntry(block, transactions, height, difficulty, alreadyGenCoins);
    }

    public static BlockchainEntry getGenesis() {
        Block genesis;
        try (InputStream in = BlockchainEntry.class.getResourceAsStream("/genesis.block")) {
            genesis = Block.readFrom(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read genesis block from classpath.", e);
        }

        // Height is zero and cumulative difficulty is one. Generated coins are the sum of the base
        // transaction's outputs, so outputs of 10 and 5 give 15.
        Transaction baseTransaction = genesis.getBaseTransaction();
        Output[] outputs = baseTransaction.getPrefix().getOutputs();
        long genCoins = 0;
        for (Output output : outputs) {
            genCoins += output.getAmount();
        }
        return new BlockchainEntry(genesis, Arrays.asList(baseTransaction), Varint.ZERO, Varint.valueOf(1L), Varint.valueOf(genCoins));
    }
}
