/*
 * Static helpers that apply currency rules to chain data. They choose the window of blocks that
 * feeds the difficulty calculation, for the main chain or for a main prefix joined to an
 * alternative branch. They also sum transaction inputs and outputs to derive fees and newly
 * emitted coins, and compute the transaction size median. A block template is built whose base
 * transaction pays the reward in outputs produced by splitToSum.
 */
package rnd.bytecoin.storage.common;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rnd.bytecoin.storage.blockchain.BlockchainEntry;
import rnd.bytecoin.storage.blockchain.BlockchainStorage;
import rnd.bytecoin.storage.blockchain.EmptyBlockchainStorageException;
import rnd.cryptonote.core.currency.BrokenRuleException;
import rnd.cryptonote.core.currency.CurrencyRules;
import rnd.cryptonote.core.currency.TimeAndDifficulty;
import rnd.cryptonote.core.currency.impl.BdcCurrencyRules;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.block.structure.Header;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.TransactionException;
import rnd.cryptonote.core.data.tx.extra.ExtraInfo;
import rnd.cryptonote.core.data.tx.structure.GenInput;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.Target;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;
import rnd.cryptonote.core.data.tx.structure.TransactionPrefix;
import rnd.cryptonote.core.keyset.KeySetOps;
import rnd.cryptonote.crypto.sig.key.KeyPair;

public class BlockchainUtils {
    private BlockchainUtils() {
    }

    public static final int UNLOCK_BASE_HEIGHT = 10;
    /**
     * Shared rule set used by both nextDifficulty methods; the other methods take their rules as a
     * parameter.
     */
    public static final CurrencyRules CURRENCY_RULES = new BdcCurrencyRules();

    public static long nextDifficulty(BlockchainStorage storage) throws EmptyBlockchainStorageException, BrokenRuleException {
        final long height = storage.top().getHeight().getValue();

        // A chain whose top is at height 0 or 1 gets difficulty 1 without consulting the rules.
        if (height < 2) {
            return 1;
        }

        // Starts window plus lag blocks below the top and keeps only the first window entries, so
        // the newest blocks stay out of the calculation; with window 10 and lag 2 at height 50,
        // fetching starts at 38 and, if 13 entries come back, only the first 10 are used.
        final long fromHeight = Math.max(0, height - CURRENCY_RULES.getDifficultyWindow() - CURRENCY_RULES.getDifficultyLag());
        List<BlockchainEntry> blockchainEntries = storage.fromHeight(fromHeight);
        final int cutIndex = Math.min(blockchainEntries.size(), CURRENCY_RULES.getDifficultyWindow());
        if (cutIndex != blockchainEntries.size()) {
            blockchainEntries = blockchainEntries.subList(0, cutIndex);
        }

        return CURRENCY_RULES.computeDifficulty(convert(blockchainEntries));
    }

    public static long nextDifficulty(BlockchainStorage storage, BlockchainEntry fromEntry, List<BlockchainEntry> altChain)
            throws EmptyBlockchainStorageException, BrokenRuleException {
        final int altChainLen = altChain.size();
        final long storageHeight = storage.top().getHeight().getValue();
        final long fromBlockHeight = fromEntry.getHeight().getValue();
        // Number of main-chain blocks above the fork block; that many entries are cut from the end
        // of the fetched list so the branch can take their place.
        final int toRemove = (int) (storageHeight - fromBlockHeight);

        if (fromBlockHeight + altChainLen < 2) {
            return 1;
        }

        // The window is measured from the height the alternative top would have: with top 100,
        // fork at 95 and a branch of 3, fetching is based on height 98, five entries are dropped
        // from the end and the three branch entries are appended.
        long fromHeight = Math.max(0, fromBlockHeight + altChainLen - CURRENCY_RULES.getDifficultyWindow() - CURRENCY_RULES.getDifficultyLag());
        final List<BlockchainEntry> entries = storage.fromHeight(fromHeight);
        for (int i = 0; i < toRemove; i++) {
            entries.remove(entries.size() - 1);
        }
        entries.addAll(altChain);

        final int cutIndex = Math.min(entries.size(), CURRENCY_RULES.getDifficultyWindow());
        final List<BlockchainEntry> toSave;
        if (cutIndex != entries.size()) {
            toSave = entries.subList(0, cutIndex);
        } else {
            toSave = entries;
        }

        return CURRENCY_RULES.computeDifficulty(convert(toSave));
    }

    public static long computeNewEmittedCoins(List<Transaction> transactions) {
        if (transactions.size() < 1) {
            throw new IllegalArgumentException("Invalid transaction list size: " + transactions.size());
        }

        // The first transaction is taken as the base and every other one adds inputs minus outputs
        // as fee; base outputs of 105 with fees of 5 give 100 new coins.
        final Transaction base = transactions.get(0);
        transactions = transactions.subList(1, transactions.size());
        long txFee = 0;
        for (Transaction tx : transactions) {
            long outputSum = computeTxOutputsAmount(tx);
            long inputSum = computeTxInputsAmount(tx);
            txFee += inputSum - outputSum;
        }

        return computeTxOutputsAmount(base) - txFee;
    }

    public static long computeTxOutputsAmount(Transaction transaction) {
        return computeOutputsAmount(transaction.getPrefix().getOutputs());
    }

    public static long computeOutputsAmount(Output[] outputs) {
        long sum = 0;
        for (Output out : outputs) {
            sum += out.getAmount();
        }

        return sum;
    }

    public static long computeTxInputsAmount(Transaction transaction) {
        return computeInputsAmount(transaction.getPrefix().getInputs());
    }

    public static long computeInputsAmount(Input[] inputs) {
        long sum = 0;
        for (Input in : inputs) {
            switch (in.getType()) {
                case TXIN_GEN: {
                    break;
                }
                case TXIN_TO_KEY: {
                    sum += ((ToKeyInput) in).getAmount();
                    break;
                }
                // Any other input type is rejected instead of being counted as zero.
                default: {
                    throw new IllegalArgumentException("Unknown tx input type: " + in.getType());
                }
            }
        }

        return sum;
    }

    public static List<TimeAndDifficulty> convert(List<BlockchainEntry> entries) {
        List<TimeAndDifficulty> list = new ArrayList<TimeAndDifficulty>(entries.size());
        for (BlockchainEntry entry : entries) {
            // Each block contributes its header timestamp and its cumulative difficulty as given
            // by getIntValue.
            list.add(new TimeAndDifficulty(entry.getBlock().getHeader().getTimestamp(), entry.getCumulativeDiff().getIntValue()));
        }
        return list;
    }


    public static int computeTxSizeMedian(BlockchainStorage blockchainStorage, CurrencyRules currencyRules)
            throws EmptyBlockchainStorageException {
        final long currentHeight = blockchainStorage.top().getHeight().getValue();
        final List<BlockchainEntry> blockchainEntries =
                blockchainStorage.fromHeight(Math.max(-1, currentHeight - currencyRules.txSizeMedianBlocksCount()));

        // The median is taken over every transaction of these blocks, base transactions included.
        return computeTxSizeMedian(currentHeight, blockchainEntries, currencyRules);
    }

    public static int computeTxSizeMedian(long height, List<BlockchainEntry> entries, CurrencyRules currencyRules) {
        List<Transaction> allTxs = new LinkedList<Transaction>();
        for (BlockchainEntry blockchainEntry : entries) {
            allTxs.addAll(blockchainEntry.getTransactionList());
        }

        // A chain with few or small transactions never yields less than the rules' lower bound for
        // this height.
        return Math.max(currencyRules.computeTxSizeMedian(allTxs), currencyRules.getTxSizeMedianLowerBound(height));
    }

    public static Block createBlockTemplate(long height, long alreadyGenCoins, byte[] prevBlockId,
                                            List<Transaction> transactions, CurrencyRules currencyRules,
                                            KeyPair keyPair, KeySetOps keySetOps) {
        //base reward
        long baseReward = currencyRules.computeBaseReward(alreadyGenCoins);
        // The list holds only user transactions here; their inputs minus outputs are the fees
        // added to the base reward.
        long txFees = 0;
        for (Transaction transaction : transactions) {
            txFees += computeTxInputsAmount(transaction) - computeTxOutputsAmount(transaction);
        }
        long totalReward = baseReward + txFees;

        // The total is split into amounts that sum to it, and output i pays a key derived from
        // keyPair with index i; a total of zero or less makes splitToSum throw.
        final long[] rewards = splitToSum(totalReward);
        final Output[] outputs = new Output[rewards.length];
        {
            for (int i = 0; i < rewards.length; i++) {
                outputs[i] = new Output(rewards[i],
                        new Target(Target.Type.TXOUT_TO_KEY, keySetOps.calculateToAddressKeys(keyPair, i).getEncoded()), i);
            }
        }

        // The base transaction unlocks UNLOCK_BASE_HEIGHT blocks after height, has one generation
        // input for height and carries the public key of keyPair in its extra field.
        final TransactionPrefix baseTxPrefix = new TransactionPrefix(height + UNLOCK_BASE_HEIGHT,
                new Input[]{new GenInput(height)}, outputs, new ExtraInfo(keyPair.getPublicKey().getEncoded(), null, 0).toByteArray());

        Transaction baseTx;
        try {
            baseTx = Transaction.createBaseTransaction(baseTxPrefix);
        } catch (TransactionException e) {
            // Rethrown unchecked, so a failing base transaction reaches callers as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }

        List<byte[]> txIds = new ArrayList<byte[]>(transactions.size());
        for (Transaction transaction : transactions) {
            txIds.add(transaction.getId());
        }

        // The header timestamp is the current time in seconds; the block keeps the base
        // transaction and only the ids of the other transactions.
        return new Block(new Header(Block.MAJOR_VERSION, Block.MINOR_VERSION, System.currentTimeMillis() / 1000, prevBlockId), baseTx, txIds);
    }

    public static long[] splitToSum(long sum) {
        if (sum <= 0) {
            throw new IllegalArgumentException("Cannot break up value: " + sum);
        }

        // Everything below one million stays in one piece and each decimal digit above it becomes
        // its own amount; 12,345,678 gives [345678, 2000000, 10000000], smallest first, with zero
        // digits skipped.
        long n = 1000000;
        long m = n;
        long curSum = sum;
        List<Long> longs = new ArrayList<Long>(20);
        long e = curSum % n;
        if (e != 0) {
            longs.add(e);
        }
        curSum /= n;
        n = 10;
        while (curSum != 0) {
            long next = curSum % n;
            if (next != 0) {
                longs.add(next * m);
            }
            curSum /= n;
            m *= n;
        }
        long[] result = new long[longs.size()];
        int i = 0;
        for (Long l : longs) {
            result[i++] = l;
        }

        return result;
    }
}
